/*
 * Builds the hit reaction for a HealthBar walker as one chain that ends in the caller's action.
 */
package com.garsanex.android.islandcn.building;

import org.cocos2d.a.a.a_2;
import org.cocos2d.a.e.d;
import org.cocos2d.a.f.h;
import org.cocos2d.a.f.l;
import org.cocos2d.a.f.v;

/**
 * Actions of walkers that take hits.
 */
public class WalkerAnimations {

    /**
     * The walker's sprite jerks back and flashes, then the given action runs.
     */
    public static a_2 createHitAction(HealthBar walker, d action) {
        l knock = l.a(0.1f, org.cocos2d.l.e.c(0.0f, 6.0f));
        // The knock step runs first and knock.d() runs after the two middle steps, with the
        // caller's action last.
        return v.a(knock, h.a(0.1f, 100), h.a(0.1f, 255), knock.d(), action);
    }
}
