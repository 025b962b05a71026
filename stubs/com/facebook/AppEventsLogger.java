/*
 * Stand-in for the app events logger of the Facebook SDK 3: events are accepted and recorded in
 * the log; nothing is sent.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logEvent(String eventName) {
        Log.d(TAG, packageName + ": " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.d(TAG, packageName + ": purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters);
    }
}
