// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): the unobfuscated director facade used by the bridge files.
package org.cocos2d.nodes;

import android.app.Activity;

public class CCDirector {
    private static final CCDirector shared = new CCDirector();

    public static CCDirector sharedDirector() {
        return shared;
    }

    /** The same Activity as org.cocos2d.g.c.a. */
    public Activity getActivity() {
        return org.cocos2d.g.c.a;
    }
}
