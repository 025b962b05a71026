// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): property-list reader, handing the parsing on to dd-plist.
package org.cocos2d.utils;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a plist (XML, binary or ASCII) into plain Java values: dict HashMap&lt;String, Object&gt;,
 * array ArrayList&lt;Object&gt;, string String, integer Integer (Long when it does not fit), real
 * Double, true/false Boolean. A null stream or an unreadable plist gives null.
 */
public class g {
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> a(InputStream in) {
        Object root = parse(in);
        return root instanceof HashMap ? (HashMap<String, Object>) root : null;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Object> b(InputStream in) {
        Object root = parse(in);
        return root instanceof ArrayList ? (ArrayList<Object>) root : null;
    }

    private static Object parse(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return convert(PropertyListParser.parse(in));
        } catch (Exception ex) {
            Log.w("cocos2d", "unreadable plist: " + ex);
            return null;
        }
    }

    private static Object convert(NSObject o) {
        if (o instanceof NSDictionary) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) o).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (o instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) o).getArray()) {
                list.add(convert(item));
            }
            return list;
        }
        if (o instanceof NSNumber) {
            NSNumber n = (NSNumber) o;
            if (n.isBoolean()) {
                return n.boolValue();
            }
            if (n.isInteger()) {
                long v = n.longValue();
                if (v == (int) v) {
                    return Integer.valueOf((int) v);
                }
                return Long.valueOf(v);
            }
            return n.doubleValue();
        }
        if (o instanceof NSString) {
            return ((NSString) o).getContent();
        }
        if (o instanceof NSData) {
            return ((NSData) o).bytes();
        }
        if (o instanceof NSDate) {
            return ((NSDate) o).getDate();
        }
        return o == null ? null : o.toJavaObject();
    }
}
