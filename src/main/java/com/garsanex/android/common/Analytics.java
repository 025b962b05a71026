/*
 * Queues analytics events in memory and mirrors the queue, together with the set of tutorial steps
 * already reported, into SharedPreferences so that both survive a restart. init must run first: it
 * gives the singleton an application Context and reloads what was stored. Until then store does
 * nothing, so anything logged earlier lives only in memory. logEvent adds to the queue, and
 * sendQueued writes every queued event to the log and empties the queue. onSave, onPause and reset
 * persist the current state, and every public method locks the singleton.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Game analytics. Events are queued with their parameters and time, kept in the preferences
 * across restarts, and handed on by sendQueued. The analytics service itself is outside the
 * project (stand-in): handing on writes each event to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final String PREFS_NAME = "Analytics";

    private static Analytics instance;

    private Context context;
    /**
     * Each entry holds "event" (the name), "time" (TimeManager.getUnixTime when logged) and
     * "params" (a map built from the paired arguments).
     */
    private final ArrayList<HashMap<String, Object>> queue = new ArrayList<HashMap<String, Object>>();
    // Tutorial steps already reported in this game; reset starts a new game.
    private final HashSet<Integer> tutorialSteps = new HashSet<Integer>();
    /**
     * Zero means no session is open; onPause logs sessionEnd only while it is set.
     */
    private long sessionStart;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public static void init(Context context) {
        Analytics analytics = getInstance();
        synchronized (analytics) {
            // The application Context is kept instead of the caller's, so the singleton does not
            // keep an Activity alive.
            analytics.context = context.getApplicationContext();
            analytics.restore();
        }
    }

    /**
     * Parameters come in name and value pairs: logEvent("egi", "type", "blueprint", "cost", 5).
     * A name without a value is kept with a null value.
     */
    public synchronized void logEvent(String name, Object... params) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("event", name);
        event.put("time", TimeManager.getUnixTime());
        HashMap<String, Object> values = new HashMap<String, Object>();
        // Walks the arguments two at a time: ("type", "blueprint", "cost") gives type=blueprint at
        // i=0, then cost at i=2, whose i+1=3 is past the end. Names pass through String.valueOf.
        for (int i = 0; i < params.length; i += 2) {
            values.put(String.valueOf(params[i]), i + 1 < params.length ? params[i + 1] : null);
        }
        event.put("params", values);
        queue.add(event);
    }

    /**
     * Each step is reported once per game.
     */
    public synchronized void trackTutorialStep(int step) {
        // HashSet.add returns false for a step already present, so a repeat neither logs nor
        // stores anything.
        if (tutorialSteps.add(step)) {
            logEvent("tutorialStep", "step", step);
            // Stored at once so that a step reported just before a crash is not reported again
            // after a restart.
            store();
        }
    }

    public synchronized void startSession() {
        sessionStart = TimeManager.getUnixTime();
        logEvent("sessionStart");
    }

    public synchronized void sendQueued() {
        for (HashMap<String, Object> event : queue) {
            Log.i(TAG, event.get("event") + " " + event.get("params") + " at " + event.get("time"));
        }
        // The queue is emptied before store, so the empty queue replaces the stored one; otherwise
        // restore would bring back events already handed on.
        queue.clear();
        store();
    }

    public synchronized void onSave() {
        store();
    }

    public synchronized void onPause() {
        // Example: a session started at 1000 and paused at 1600 logs length 600 in TimeManager's
        // units. Resetting to 0 makes a second onPause without startSession log nothing.
        if (sessionStart != 0) {
            logEvent("sessionEnd", "length", TimeManager.getUnixTime() - sessionStart);
            sessionStart = 0;
        }
        store();
    }

    public synchronized void reset() {
        tutorialSteps.clear();
        store();
    }

    private void store() {
        // Before init there is no Context for reaching the preferences, so nothing is written.
        if (context == null) {
            return;
        }
        JSONArray events = new JSONArray();
        for (HashMap<String, Object> event : queue) {
            events.put(new JSONObject(event));
        }
        JSONArray steps = new JSONArray();
        for (Integer step : tutorialSteps) {
            steps.put(step);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString("queue", events.toString());
        editor.putString("tutorialSteps", steps.toString());
        // commit writes synchronously, so the data is on disk when store returns.
        editor.commit();
    }

    private void restore() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        try {
            // A missing key reads as an empty array, so the first start restores nothing.
            JSONArray events = new JSONArray(prefs.getString("queue", "[]"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject json = events.getJSONObject(i);
                HashMap<String, Object> event = new HashMap<String, Object>();
                event.put("event", json.optString("event"));
                event.put("time", json.optLong("time"));
                event.put("params", json.opt("params"));
                queue.add(event);
            }
            JSONArray steps = new JSONArray(prefs.getString("tutorialSteps", "[]"));
            for (int i = 0; i < steps.length(); i++) {
                tutorialSteps.add(steps.getInt(i));
            }
        } catch (Exception e) {
            Log.w(TAG, "stored events dropped", e);
        }
    }
}
