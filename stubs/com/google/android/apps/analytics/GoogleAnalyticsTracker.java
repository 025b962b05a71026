/*
 * Stand-in for the Google Analytics v1 tracker (libGoogleAnalytics.jar), which no registry serves.
 * Calls are accepted and recorded in the log; the items of a transaction are held until
 * trackTransactions records them. Nothing is sent.
 */
package com.google.android.apps.analytics;

import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance;

    private final ArrayList<Item> items = new ArrayList<Item>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public void trackEvent(String category, String action, String label, int value) {
        // Only logs; the real tracker stores the event until dispatch sends it to Google
        // Analytics.
        Log.d(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
    }

    public synchronized void addItem(Item item) {
        items.add(item);
    }

    public synchronized void trackTransactions() {
        for (Item item : items) {
            Log.d(TAG, "transaction item " + item);
        }
        items.clear();
    }
}
