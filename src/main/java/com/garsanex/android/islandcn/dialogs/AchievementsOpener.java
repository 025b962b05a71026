/*
 * Builds the achievements dialog by posting buildWindow as a Runnable through c.g().d(). open sets
 * the static showing flag, and the dialog's dismiss listener clears it, so each open is paired
 * with one dismissal. buildWindow takes the pending ids followed by the not-counted ids and
 * inflates one cell per id. fillRow fills each cell from AchievementManager: the icon named by
 * getIconId, a caption and description looked up by resource name, and a counter suffix.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import java.util.ArrayList;

import org.cocos2d.g.c;

/**
 * The achievements window: one row per achievement group (the tier the player is working on, or
 * the last one once all are reached), counted achievements first, then the special ones, each in
 * config order. A row has the achievement icon, its caption and description, and the counter
 * progress; rows not reached yet are dimmed. Only one window is open at a time.
 */
public class AchievementsOpener {
    /**
     * True from the moment open posts the build until the dialog is dismissed; calls to open in
     * between are ignored.
     */
    private static boolean showing = false;

    public static void open() {
        if (!showing) {
            // Set before posting, so a second open that arrives before the Runnable runs still
            // sees true.
            showing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    buildWindow();
                }
            });
        }
    }

    private static void buildWindow() {
        final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.achievements_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showing = false;
            }
        });

        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        AchievementManager manager = AchievementManager.getInstance();
        ArrayList<String> ids = manager.getPendingAchievements();
        // The not-counted ids are appended after the pending ones, so their rows come last.
        ids.addAll(manager.getNotCountAchievements());

        LinearLayout itemsLayout = (LinearLayout) dialog.findViewById(R.id.itemsLayout);
        LayoutInflater inflater = dialog.getLayoutInflater();
        for (String id : ids) {
            View row = inflater.inflate(R.layout.achievements_cell, itemsLayout, false);
            fillRow(row, id);
            itemsLayout.addView(row);
        }

        dialog.show();
    }

    private static void fillRow(View row, String id) {
        AchievementManager manager = AchievementManager.getInstance();
        AchievementManager.AchievementData data = manager.getAchievement(id);
        boolean unlocked = manager.isUnlocked(id);
        // An ungrouped achievement uses level 1 of 1, and getIconId then strips no level digit.
        int level = 1;
        int total = 1;
        if (data.group != null) {
            level = data.level;
            total = manager.getCounterTotal(data.group);
        }

        ((ImageView) row.findViewById(R.id.image)).setImageBitmap(manager.createIcon(getIconId(id, total), level, total, unlocked));

        Resources res = c.a.getResources();
        String caption = id;
        String description = "";
        try {
            // Names are built as "achi_<id>_caption" and "achi_<id>_desc", and the description is
            // a format string filled with data.value. A failed lookup logs the id and keeps
            // whatever defaults are still unset: the raw id as the caption and an empty
            // description.
            caption = res.getString(res.getIdentifier("achi_" + id + "_caption", "string", c.a.getPackageName()));
            description = String.format(res.getString(res.getIdentifier("achi_" + id + "_desc", "string", c.a.getPackageName())), data.value);
        } catch (Exception e) {
            Log.e("AchievementsOpener", "lost text: " + id);
        }
        // The counter progress is shown until the achievement is reached, e.g. "(3/10)".
        if (!unlocked && !data.hideProgress && data.counter != null) {
            // The count is capped at the target, so a counter of 12 for a value of 10 shows
            // "(10/10)".
            description = description + " (" + CommonUtils.formatNumber(Math.min(manager.getCounter(data.counter), data.value)) + "/" + data.value + ")";
        }
        ((TextView) row.findViewById(R.id.title_text)).setText(caption);
        ((TextView) row.findViewById(R.id.info_text)).setText(description);

        if (!unlocked) {
            row.setAlpha(0.5f);
        }
    }

    /**
     * The icon is named like the award window names it: a grouped achievement drops its trailing
     * level digit ("builder3" gives "builder"), keeping a "_part1"/"_part2" suffix after it
     * ("fisher2_part1" gives "fisher_part1").
     */
    private static String getIconId(String id, int total) {
        String base = id;
        String part = "";
        // Six characters is the length of "_part1" or "_part2", so base is the id without the
        // suffix.
        if (id.endsWith("_part1") || id.endsWith("_part2")) {
            base = id.substring(0, id.length() - 6);
            part = id.substring(id.length() - 6);
        }
        // Only one trailing digit is stripped, and only when the group has more than one tier:
        // "builder12" with a total of 3 gives "builder1".
        if (total > 1 && base.length() > 0 && Character.isDigit(base.charAt(base.length() - 1))) {
            base = base.substring(0, base.length() - 1);
        }
        return base + part;
    }
}
