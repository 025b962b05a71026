/*
 * Schedules notifications as one-time or repeating RTC_WAKEUP alarms whose broadcast Intent
 * carries the id, icon, texts and timeout; AlarmReceiver rebuilds the notification from these
 * extras when an alarm fires. Both sides share a SharedPreferences file. "active" decides whether
 * a firing alarm shows anything. "lastId" keeps the highest regular id handed out, so
 * cancelScheduled can reach alarms set in earlier runs. "told_<kind>" records the app version each
 * one-shot kind was last scheduled for.
 */
package com.garsanex.android.common.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;

/**
 * Local notifications shown while the player is away: each schedule sets an alarm through
 * AlarmManager, and AlarmReceiver posts the notification through NotificationManager when it
 * fires, provided the notifier is active (the game is in the background).
 */
public class LocalNotifier {
    private static final String PREFS_NAME = "LocalNotifier";
    private static final String CHANNEL_ID = "game";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TICKER = "ticker";
    private static final String EXTRA_ICON = "icon";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_TIMEOUT = "timeout";
    // Ids of the one-shot kinds; other notifications are numbered from FIRST_ID.
    private static final int NEW_VERSION_ID = 1;
    private static final int SHARE_ID = 2;
    private static final int EVENT_ID = 3;
    /**
     * Regular ids start here, so they never collide with the fixed one-shot ids 1 to 3.
     */
    private static final int FIRST_ID = 10;

    private final Context context;
    /**
     * Starts at FIRST_ID for every new instance and after cancelScheduled. Reusing an id replaces
     * the pending alarm that had it, because the PendingIntents match.
     */
    private int nextId = FIRST_ID;

    public LocalNotifier(Activity activity) {
        // Only the application Context is kept, so alarms and preferences do not hold on to the
        // activity.
        context = activity.getApplicationContext();
    }

    /**
     * The game is open: notifications still in the status bar are removed.
     */
    public void start() {
        // cancelAll removes shown notifications only; pending alarms will still fire.
        manager(context).cancelAll();
    }

    /**
     * The game stops. Nothing is cancelled: the alarms are meant for the time away, and
     * cancelScheduled clears them when the player is back.
     */
    public void stop() {
    }

    /**
     * Alarms that fire while the notifier is not active show nothing.
     */
    public void setActive(boolean active) {
        // Kept in preferences instead of a field because AlarmReceiver reads it in onReceive,
        // where no LocalNotifier instance is at hand.
        prefs(context).edit().putBoolean("active", active).commit();
    }

    /**
     * Cancels every alarm set by the schedules and removes shown notifications.
     */
    public void cancelScheduled() {
        SharedPreferences prefs = prefs(context);
        // Defaults to FIRST_ID - 1 when nothing was scheduled, so the loop then covers only the
        // ids below FIRST_ID.
        int lastId = prefs.getInt("lastId", FIRST_ID - 1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Starting at NEW_VERSION_ID cancels the one-shot alarms as well as every regular id up to
        // the stored lastId, including ids from earlier runs.
        for (int id = NEW_VERSION_ID; id <= lastId; id++) {
            // Extras take no part in matching, so a fresh Intent to AlarmReceiver with the same id
            // finds the scheduled PendingIntent.
            alarms.cancel(pendingIntent(new Intent(context, AlarmReceiver.class), id));
        }
        // lastId and nextId are reset together, so the next schedule uses id 10 again.
        prefs.edit().putInt("lastId", FIRST_ID - 1).commit();
        nextId = FIRST_ID;
        manager(context).cancelAll();
    }

    /**
     * The texts of a kind of notification, as string resource names: the title under
     * notify_<name>Title and the text under notify_<name>Text.
     */
    public HashMap<String, Object> getTemplate(String name) {
        // Only resource names are built, not the texts. getTemplate("harvest") gives title
        // "notify_harvestTitle" and text "notify_harvestText".
        HashMap<String, Object> template = new HashMap<String, Object>();
        template.put("title", "notify_" + name + "Title");
        template.put("text", "notify_" + name + "Text");
        return template;
    }

    public void schedule(String ticker, int icon, String title, String text, long delay) {
        // A showTime of 0 is never after a non-negative delay, so the notification stays until it
        // is dismissed.
        schedule(ticker, icon, title, text, delay, 0L);
    }

    /**
     * Shows the notification delay ms from now and removes it again showTime ms from now. A
     * showTime not after delay keeps it until the player removes it.
     */
    public void schedule(String ticker, int icon, String title, String text, long delay, long showTime) {
        // A negative delay drops the request before an id is used up.
        if (delay < 0L) {
            return;
        }
        // The timeout counts from when the notification appears. Delay 60000 with showTime 90000
        // gives 30000 ms on screen; showTime 60000 gives 0, meaning no timeout.
        long timeout = showTime > delay ? showTime - delay : 0L;
        setAlarm(nextId(), ticker, icon, title, text, delay, 0L, timeout);
    }

    public void scheduleRepeating(String ticker, int icon, String title, String text, long delay, long interval) {
        // No timeout is set. An interval of 0 or less makes setAlarm set a single alarm instead.
        setAlarm(nextId(), ticker, icon, title, text, delay, interval, 0L);
    }

    /**
     * Told once for each version of the game, as soon as the player has left it.
     */
    public void scheduleNewVersion(String ticker, int icon, String title, String text) {
        scheduleOnce(NEW_VERSION_ID, "newVersion", ticker, icon, title, text);
    }

    public void scheduleShare(String ticker, int icon, String title, String text) {
        scheduleOnce(SHARE_ID, "share", ticker, icon, title, text);
    }

    public void scheduleEvent(String ticker, int icon, String title, String text) {
        scheduleOnce(EVENT_ID, "event", ticker, icon, title, text);
    }

    /**
     * A kind without a title and a text has nothing to tell and is not shown.
     */
    private void scheduleOnce(int id, String kind, String ticker, int icon, String title, String text) {
        // A kind whose title and text are both null or empty returns before the version is
        // recorded, so it can still be scheduled later in the same version.
        if ((title == null || title.length() == 0) && (text == null || text.length() == 0)) {
            return;
        }
        // The version code, or -1 when it cannot be read, is compared as a string with the one
        // stored for this kind.
        String version = String.valueOf(versionCode());
        SharedPreferences prefs = prefs(context);
        // If the stored version matches, nothing is scheduled; an update with a different
        // versionCode gets through.
        if (version.equals(prefs.getString("told_" + kind, null))) {
            return;
        }
        // The version is recorded before the alarm is set. The fixed id means a later schedule of
        // this kind replaces its alarm instead of adding one.
        prefs.edit().putString("told_" + kind, version).commit();
        // A delay of 0 makes the alarm due at once, and it shows only if the notifier is active at
        // that moment.
        setAlarm(id, ticker, icon, title, text, 0L, 0L, 0L);
    }

    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any failure to look up the package yields -1.
            return -1;
        }
    }

    private int nextId() {
        // Post-increment returns the current id and moves on. lastId only ever grows here: after
        // ids 10, 11 and 12 it holds 12 for cancelScheduled.
        int id = nextId++;
        SharedPreferences prefs = prefs(context);
        if (id > prefs.getInt("lastId", FIRST_ID - 1)) {
            prefs.edit().putInt("lastId", id).commit();
        }
        return id;
    }

    private void setAlarm(int id, String ticker, int icon, String title, String text, long delay, long interval, long timeout) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TICKER, ticker);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_TIMEOUT, timeout);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time, now plus delay ms, as RTC_WAKEUP expects; the alarm also wakes the
        // device.
        long at = System.currentTimeMillis() + delay;
        // A positive interval makes the alarm repeat; anything else sets a single alarm.
        if (interval > 0L) {
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, at, interval, pendingIntent(intent, id));
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, at, pendingIntent(intent, id));
        }
    }

    private PendingIntent pendingIntent(Intent intent, int id) {
        // The id is the request code, so each id gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // writes the new extras into an existing PendingIntent with that id.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts the notification an alarm carries. Tapping it opens the game.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An alarm that fires while the notifier is inactive is dropped; a one-time alarm does
            // not come back.
            if (!prefs(context).getBoolean("active", false)) {
                return;
            }
            NotificationManager manager = manager(context);
            Notification.Builder builder;
            // From Android 8 a notification needs a channel, named here by the app's label.
            // Creating a channel that already exists does not make a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
                long timeout = intent.getLongExtra(EXTRA_TIMEOUT, 0L);
                // setTimeoutAfter exists only from Android 8, so a timeout is applied only on
                // those versions.
                if (timeout > 0L) {
                    builder.setTimeoutAfter(timeout);
                }
            } else {
                builder = new Notification.Builder(context);
            }
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the notification is then shown without a tap action.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
            }
            builder.setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
                    .setTicker(intent.getStringExtra(EXTRA_TICKER))
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_TEXT))
                    .setAutoCancel(true);
            // The alarm's id is used as the notification id, so a repeating alarm or a reused id
            // replaces its earlier notification instead of stacking another.
            manager.notify(intent.getIntExtra(EXTRA_ID, 0), builder.build());
        }
    }
}
