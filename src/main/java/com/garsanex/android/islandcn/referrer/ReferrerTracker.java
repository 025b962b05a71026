/*
 * Reports a goal number to the offer wall's event tracker as a string event name. The stored
 * install referrer is added as a "referrer" parameter when one was saved. Nothing is sent when the
 * offer wall has no instance.
 */
package com.garsanex.android.islandcn.referrer;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsanex.offerwall.OfferWall;

import java.util.Hashtable;

/**
 * Reports goals the player reaches (5: level 3) to the offer wall's event tracker, under the goal's
 * number, with the install referrer kept in the offer wall's preferences.
 */
public class ReferrerTracker {

    public static void trackGoal(Context context, int goal) {
        OfferWall offerWall = OfferWall.getInstance();
        // Without an initialised offer wall there is nowhere to report to.
        if (offerWall == null) {
            return;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        SharedPreferences preferences = context.getSharedPreferences("OfferWallPrefrences", Context.MODE_PRIVATE);
        String referrer = preferences.getString("Referrer", null);
        // Without a stored referrer the event still goes out with empty parameters, and the check
        // also matters because Hashtable rejects null values.
        if (referrer != null) {
            params.put("referrer", referrer);
        }
        offerWall.trackEvent(String.valueOf(goal), params);
    }
}
