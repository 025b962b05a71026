/*
 * Stand-in for the base service of the Google Cloud Messaging client (GCM is shut down and its
 * gcm.jar is on no registry), in the package the Funzay code takes it from. It hands the intents
 * that GCMRegistrar sends (the registration id) and received messages to the app's hooks.
 */
package com.elravo.fzmobile.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected String[] getSenderIds(Context context) {
        return senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /**
     * @return true to retry the operation that failed
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * Only registrations and messages reach the hooks here; the GCM client's base service also
     * calls onUnregistered, onError and onDeletedMessages, and retries failed registrations by the
     * answer of onRecoverableError.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
