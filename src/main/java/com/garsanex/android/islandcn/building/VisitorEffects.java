/*
 * Static builders of tap effects for visitors. Each builder puts the caller's reward action last
 * in the chain, so moving it earlier would hand out the reward before the effect shows.
 * createDefaultEffect takes no visitor, and createLeaveAction takes no reward at all.
 */
package com.garsanex.android.islandcn.building;

import org.cocos2d.a.a.a_2;
import org.cocos2d.a.a.b;
import org.cocos2d.a.e.d;
import org.cocos2d.a.f.h;
import org.cocos2d.a.f.r;
import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;
import org.cocos2d.a.f.w;

/**
 * Actions a visitor runs when it is tapped: each effect plays on the visitor's node and then runs
 * the given action, which hands out the reward. The leave action fades the visitor out.
 */
public class VisitorEffects {

    public static a_2 createFlowerEffect(BadgeTask visitor, d action) {
        // A short bloom: the visitor swells and settles back.
        return v.a(u.b(0.15f, 1.25f), u.b(0.15f, 1.0f), action);
    }

    public static a_2 createFireEffect(BadgeTask visitor, d action) {
        // A flicker: the visitor dims twice.
        return v.a(h.a(0.1f, 120), h.a(0.1f, 255), h.a(0.1f, 120), h.a(0.1f, 255), action);
    }

    public static a_2 createSnowEffect(BadgeTask visitor, d action) {
        // A shiver: the visitor squeezes sideways and back.
        return v.a(u.b(0.1f, 0.8f, 1.1f), u.b(0.1f, 1.1f, 0.9f), u.b(0.1f, 1.0f, 1.0f), action);
    }

    public static a_2 createZombieKillEffect(BadgeTask visitor, d action) {
        // The zombie topples over while it shrinks.
        return v.a(w.a(r.a(0.3f, 90.0f), u.b(0.3f, 0.7f)), action);
    }

    public static a_2 createDefaultEffect(d action) {
        // Even the default still chains a step before the reward rather than returning the reward
        // on its own.
        return v.a(u.b(0.1f, 1.0f), action);
    }

    public static b createLeaveAction() {
        return h.a(0.5f, 0);
    }
}
