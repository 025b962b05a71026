/*
 * Static helpers that don't depend on one another: duration text, date text, weighted random picks
 * and image sharing. Both pickers work the same way. They sum the weights, draw a number below the
 * sum, and subtract weights in list order until the draw goes negative.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.garsanex.android.common.CommonUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Formatting and picking helpers. Durations under a day are formatted by
 * CommonUtils.formatDuration; format(seconds, withHours) is the form for longer ones.
 */
public class TimeFormatter {

    /**
     * Whole days, then the hours left when withHours is set: 93600 gives "1d 2h", or "1d".
     */
    public static String format(int seconds, boolean withHours) {
        // Remainders are dropped, not rounded: 3599 seconds gives 0 days and 0 hours.
        int days = seconds / 86400;
        int hours = (seconds % 86400) / 3600;
        String day = IslandGameManager.localizeId(R.string.dayChar);
        if (!withHours)
            return days + day;
        return String.format("%d%s %d%s", days, day, hours, IslandGameManager.localizeId(R.string.hourChar));
    }

    /** A date and time, in the device's short style, from milliseconds since the epoch. */
    public static String format(long millis) {
        // Uses the default locale and time zone in force at each call.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Picks one resource of a resource group (a dict of resource name -> {"amount", optional
     * "probability"}, as ResourceManager.getFormattedTime hands it), each as likely as its
     * "probability" (all alike when none has one); null for a missing or empty group.
     */
    public static String format(HashMap<String, Object> group) {
        if (group == null || group.isEmpty())
            return null;
        ArrayList<String> names = new ArrayList<String>(group.keySet());
        double total = 0;
        for (String name : names)
            total += CommonUtils.toDouble(((HashMap<String, Object>) group.get(name)).get("probability"));
        // With no weights, or all zero, each name is equally likely.
        if (total <= 0)
            return names.get((int) (Math.random() * names.size()));
        // Example: weights a=1, b=3 give a total of 4; a draw of 2.5 leaves 1.5 after a and -1.5
        // after b, so b is picked. The walk follows the map's key order.
        double draw = Math.random() * total;
        for (String name : names) {
            draw -= CommonUtils.toDouble(((HashMap<String, Object>) group.get(name)).get("probability"));
            if (draw < 0)
                return name;
        }
        // Reached only if rounding leaves the draw at zero or above after every weight; the last
        // name is taken.
        return names.get(names.size() - 1);
    }

    /**
     * Picks one of the given persons, each as likely as the "probability" of its template, and
     * returns its template index; -1 when there is no one to pick.
     */
    public static int pickPersonIndex(ArrayList<HashMap<String, Object>> templates, ArrayList<Integer> persons) {
        if (persons == null || persons.isEmpty())
            return -1;
        double total = 0;
        for (int pid : persons)
            total += CommonUtils.toDouble(templates.get(pid).get("probability"));
        if (total <= 0)
            return persons.get((int) (Math.random() * persons.size()));
        double draw = Math.random() * total;
        for (int pid : persons) {
            draw -= CommonUtils.toDouble(templates.get(pid).get("probability"));
            if (draw < 0)
                return pid;
        }
        return persons.get(persons.size() - 1);
    }

    /**
     * Offers the picture to any app that takes an image: it is stored in the media store and sent
     * through the system's share chooser.
     */
    public static void shareBitmap(final Bitmap bitmap) {
        // The insert and the chooser run inside runOnUiThread, so this may be called from any
        // thread.
        final Activity activity = org.cocos2d.g.c.g().b();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "island", null);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                // If the media store refused the image, the chooser still opens, with no
                // attachment.
                if (path != null)
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                activity.startActivity(Intent.createChooser(intent, null));
            }
        });
    }
}
