/*
 * Static accessors for the identifiers attached to server requests and support contacts. Each
 * forwards to DeviceIdentifier with the given Context, except getSupportId, which first looks for
 * the id stored for the portal.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;

import com.elravo.device.DeviceIdentifier;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.helpers.IoHelper;

/**
 * The ids the game sends with its requests, taken from com.elravo.device.DeviceIdentifier.
 */
public class DeviceIds {
    /**
     * The hash of the device's own ids (ANDROID_ID, IMEI, serial), sent as "uniq".
     */
    public static String getUniqueId(Context context) {
        return DeviceIdentifier.getDeviceHash(context);
    }

    /**
     * The random UUID kept in the app's storage and shared with the maker's other apps, sent as
     * "guid".
     */
    public static String getGuid(Context context) {
        return DeviceIdentifier.getUdid(context);
    }

    /**
     * ANDROID_ID, the prefix of every save id.
     */
    public static String getDeviceId(Context context) {
        return DeviceIdentifier.getAndroidId(context);
    }

    /**
     * The id the player quotes to support: the one FunzayHelper stores for the portal, or the guid
     * before the portal has been started.
     */
    public static String getSupportId(Activity activity) {
        // getGuid is computed up front and handed to IoHelper.getProperty as the fallback value,
        // for when nothing is stored under FzController.SUPPORT_ID_KEY.
        return IoHelper.getProperty(activity, FzController.SUPPORT_ID_KEY, getGuid(activity));
    }
}
