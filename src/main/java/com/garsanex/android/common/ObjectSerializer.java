/*
 * Gson deserializer that rebuilds any JSON tree by recursion, passing the same type and context
 * down to every child.
 */
package com.garsanex.android.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * How Gson reads untyped JSON for the game: objects become HashMap and arrays ArrayList, all the
 * way down, as the callers cast them; whole numbers become Integer, or Long when they do not fit,
 * so server codes such as "error" can be read as Integer; numbers with a fraction or an exponent
 * stay Double.
 */
public class ObjectSerializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                // Each child is handled by this method directly, never by the context, so every
                // level of nesting gets the same conversion.
                map.put(entry.getKey(), deserialize(entry.getValue(), typeOfT, context));
            }
            return map;
        }
        if (json.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(deserialize(item, typeOfT, context));
            }
            return list;
        }
        if (json.isJsonNull()) {
            // JSON null becomes a Java null, both as a map value and in a list.
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isString()) {
            return value.getAsString();
        }
        // The number's text is inspected instead of a parsed double, so large whole numbers are
        // not rounded.
        String text = value.getAsString();
        // No point and no exponent marks a whole number. "42" becomes Integer 42, and "3000000000"
        // is above Integer.MAX_VALUE (2147483647), so it becomes a Long.
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long number = Long.parseLong(text);
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    return Integer.valueOf((int) number);
                }
                return Long.valueOf(number);
            } catch (NumberFormatException e) {
                return new BigDecimal(text);
            }
        }
        // With a point or an exponent the value is a Double: "1.5" gives 1.5 and "2e3" gives
        // 2000.0.
        return Double.valueOf(text);
    }
}
