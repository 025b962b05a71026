/*
 * Handles push-messaging callbacks. Registration events and errors are logged. A message carrying
 * text from the expected sender becomes a status-bar notification that opens the app's launch
 * activity, and any other message is ignored. Sender ids are read from the property store in
 * IoHelper.
 */
package com.elravo.fzmobile.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.helpers.IoHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {
	
	private final Logger logger = Logger.getLogger(this.getClass().getName());

	public static final String SENDER_EXTRA = "sender";
	public static final String MESSAGE_TEXT_EXTRA = "fzmessage";
	public static final String SENDER_FUNZAY = "funzay";

	public GCMIntentService() { super(""); }

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMRegistrar.setRegisteredOnServer(context, false);
		logger.log(Level.FINE,"Device registered in GCM with id "+registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		logger.log(Level.FINE,"Device unregistered in GCM");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A message is shown only when both extras are present and the sender extra equals
		// SENDER_FUNZAY exactly; anything else is dropped without a log entry.
		if (intent.hasExtra(MESSAGE_TEXT_EXTRA) && intent.hasExtra(SENDER_EXTRA) &&
				SENDER_FUNZAY.equals(intent.getStringExtra(SENDER_EXTRA))) {

			String message = intent.getStringExtra(MESSAGE_TEXT_EXTRA);
			logger.log(Level.INFO, "Got GCM message "+message);
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
					getBaseContext().getPackageName());
			// NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP
			// reuses the activity if it is already on top.
			launchIntent.addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// The notification's time is set one second ahead of the current time.
			Notification notification = new Notification(
					getBaseContext().getApplicationInfo().icon, message, System
							.currentTimeMillis() + 1000);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one pending
			// intent, which is updated in place.
			PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification
					.setLatestEventInfo(
							this,
							getBaseContext().getApplicationInfo().loadLabel(
									getPackageManager()), message, contentIntent);
			// AUTO_CANCEL removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS
					| Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// A random id between 0 and Integer.MAX_VALUE normally makes each message a separate
			// entry instead of replacing the previous one.
			notificationManager.notify((int)Math.round(Math.random()*Integer.MAX_VALUE), notification);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		logger.log(Level.INFO, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		logger.log(Level.INFO,"Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// A single sender id, read from the shared preferences through IoHelper under
		// gcm_sender_id.
		return new String[]{IoHelper.getProperty(context, "gcm_sender_id","")};
	}
}
