/*
 * Stand-in for the client helper of Google Cloud Messaging (GCM is shut down and its gcm.jar is on
 * no registry), in the package the Funzay code takes it from. It keeps the registration state in
 * the app's preferences; register makes a registration id for the sender ids and hands it to the
 * app's GCMIntentService as the push service would. Nothing is sent.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String TAG = "GCMRegistrar";
    private static final String PREFS = "gcm_registrar";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stand-in serves every device, so this never throws UnsupportedOperationException
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The stand-in needs no receiver or permission in the manifest
     */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        // The GCM library throws IllegalArgumentException when no sender id is given; here an
        // empty list still gets an id.
        String regId = "standin:" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
        getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
        Log.d(TAG, "registered " + regId);

        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, GCMRegistrar.class.getPackage().getName() + ".GCMIntentService");
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "Registration not handed to the app's service", e);
        }
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        // The GCM library drops the id after the app's version changes; this stub keeps it.
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The GCM library lets this flag expire after a while; here it never expires.
        return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }
}
