/*
 * show passes the window's construction to c.g().d().post, guarded by the static isShowing flag.
 * The constructor builds and shows a Dialog in code: a scrolling column of rows above a close
 * button. Rows come from ServiceLocator.getItemRegistry().getEventsByType(0), skipping events that
 * are not displayable or have no handler. Tapping a row dismisses the dialog and hands the opening
 * of the event to c.g().d().a.
 */
package com.garsanex.android.islandcn.windows;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;

import java.util.ArrayList;

/**
 * The list of all active events, opened from the event column when it has more events than it
 * shows. Each row has the event's icon, name and time left; tapping a row opens that event.
 */
public class AllEventsWindow {
    /**
     * Static, so it is shared by all instances; only the dismiss listener clears it.
     */
    private static boolean isShowing = false;

    private Dialog dialog;

    /**
     * Only one window at a time; the flag is set before posting and cleared on dismiss.
     */
    public static void show() {
        if (!isShowing) {
            isShowing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new AllEventsWindow();
                }
            });
        }
    }

    private AllEventsWindow() {
        Activity activity = c.g().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        // Every way of closing, whether the close button, a row tap or back, passes through
        // dismiss and clears the flag.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                isShowing = false;
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);

        ArrayList<GameEvent> events = ServiceLocator.getItemRegistry().getEventsByType(0);
        // Seconds since the epoch, taken once so every row measures from the same moment.
        long now = System.currentTimeMillis() / 1000;
        for (final GameEvent event : events) {
            // Hidden events and events without a handler get no row, since a tap opens the event
            // through its handler.
            if (!event.isDisplayable() || event.getHandler() == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(8, 8, 8, 8);

            ImageView icon = new ImageView(activity);
            icon.setImageBitmap(event.getIcon());
            // 64 by 64 raw pixels, not scaled for screen density.
            row.addView(icon, new LinearLayout.LayoutParams(64, 64));

            TextView name = new TextView(activity);
            // The server's title option wins; otherwise the localized key is the type plus
            // "_eventName", e.g. type "sale" gives "sale_eventName".
            String title = (String) event.getOptions().get("title");
            if (title == null) {
                title = IslandGameManager.localize(event.getType() + "_eventName");
            }
            // Events without an end time show no countdown.
            if (event.getTimeEnd() > 0) {
                // The time left is clamped at 0, e.g. an end 90 seconds ahead formats 90 and a
                // past end formats 0. The text is set once and does not tick while the window is
                // open.
                title = title + "\n" + CommonUtils.formatDuration((int) Math.max(event.getTimeEnd() - now, 0));
            }
            name.setText(title);
            name.setPadding(8, 0, 0, 0);
            row.addView(name);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes first; marking the event as seen and opening it are handed
                    // on through c.g().d().a.
                    dialog.dismiss();
                    c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            event.setNew(false);
                            event.getHandler().open();
                        }
                    });
                }
            });
            rows.addView(row);
        }

        // Height 0 with weight 1 gives the scroll view all the space left after the close button.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button close = new Button(activity);
        close.setText(R.string.buttonCloseText);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close);

        dialog.setContentView(root);
        dialog.show();
    }
}
