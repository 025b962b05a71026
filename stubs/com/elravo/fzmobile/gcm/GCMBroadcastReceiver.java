/*
 * Stand-in for the broadcast receiver of the Google Cloud Messaging client (GCM is shut down and
 * its gcm.jar is on no registry), in the package the Funzay code takes GCM from. The push service
 * broadcasts registrations and messages to it (the manifest declares it with the GCM permission,
 * actions and category); it hands each one to the app's GCMIntentService, which sits in this
 * package rather than in the application's.
 */
package com.elravo.fzmobile.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, GCMBroadcastReceiver.class.getPackage().getName() + ".GCMIntentService");
        // Unlike the GCM library, the service is started here without first taking a wake lock.
        context.startService(service);
        setResult(Activity.RESULT_OK, null, null);
    }
}
