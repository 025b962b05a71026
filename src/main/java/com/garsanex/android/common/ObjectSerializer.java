package com.garsanex.android.common;

import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * How Gson reads numbers into untyped values (HashMap and ArrayList contents): whole numbers
 * become Integer, or Long when they do not fit, so server codes such as "error" can be read as
 * Integer; numbers with a fraction or an exponent stay Double.
 */
public class ObjectSerializer implements ToNumberStrategy {
    @Override
    public Number readNumber(JsonReader in) throws IOException {
        String text = in.nextString();
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long value = Long.parseLong(text);
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return Integer.valueOf((int) value);
                }
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                return new BigDecimal(text);
            }
        }
        return Double.valueOf(text);
    }
}
