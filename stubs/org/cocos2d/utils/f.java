// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): geometry string parser.
package org.cocos2d.utils;

import org.cocos2d.l.e;

public class f {
    /** Parses "{x, y}" into a point. */
    public static e a(String s) {
        String[] parts = s.replace("{", "").replace("}", "").split(",");
        return e.c(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
    }
}
