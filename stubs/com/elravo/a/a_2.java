/*
 * Stand-in for the maker's stats SDK under the build-obfuscated name the game calls
 * (com.elravo.a.a_2), which no registry serves. It keeps the session and timed-event state it is
 * told and records each call in the log; nothing is sent.
 */
package com.elravo.a;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class a_2 {
    private static final String TAG = "Stats";

    private static String appKey;
    private static boolean inSession = false;
    private static final HashMap<String, Long> timedEvents = new HashMap<String, Long>();

    /** init */
    public static synchronized void a(Context context, int mode, String key) {
        appKey = key;
        Log.d(TAG, "init " + context.getPackageName() + ", mode " + mode + ", key " + key);
    }

    /** start session */
    public static synchronized void d() {
        inSession = true;
        Log.d(TAG, "session started for " + appKey);
    }

    /** end session */
    public static synchronized void e() {
        inSession = false;
        timedEvents.clear();
        Log.d(TAG, "session ended for " + appKey);
    }

    /** event with a parameter */
    public static synchronized void a(String eventId, String param) {
        Log.d(TAG, "event " + eventId + " (" + param + ")" + (inSession ? "" : ", outside a session"));
    }

    /** event */
    public static synchronized void a(String eventId) {
        Log.d(TAG, "event " + eventId + (inSession ? "" : ", outside a session"));
    }

    /** start of a timed event */
    public static synchronized void a(String eventId, long param) {
        timedEvents.put(eventId, System.currentTimeMillis());
        Log.d(TAG, "timed event " + eventId + " started (" + param + ")");
    }

    /** end of a timed event */
    public static synchronized void b(String eventId, long param) {
        Long started = timedEvents.remove(eventId);
        String took = started == null ? "not started" : (System.currentTimeMillis() - started) + " ms";
        Log.d(TAG, "timed event " + eventId + " ended (" + param + "), " + took);
    }

    /** level reached */
    public static synchronized void a(int level) {
        Log.d(TAG, "level " + level);
    }

    /** purchase */
    public static synchronized void a(long gems, String currency, String transactionId, long items, String product) {
        Log.d(TAG, "purchase " + transactionId + ": " + items + " x " + product + " for " + gems + " " + currency);
    }

    /** progress */
    public static synchronized void a(long progress, long diff, boolean b, boolean b1) {
        Log.d(TAG, "progress " + progress + " (" + diff + ") " + b + " " + b1);
    }
}
