// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): log macro.
package org.cocos2d.b;

import android.util.Log;

public class a_2 {
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
