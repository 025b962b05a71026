/*
 * Shows at most one countdown dialog at a time and keeps its time-left text in step with a
 * one-second timer until the time runs out or the user leaves. show sets a static flag and hands
 * construction to c.g().d().post. The constructor wires both buttons, paints the first value,
 * starts a single-thread scheduler whose ticks update the label through the activity's UI thread,
 * and shows the dialog. Any dismissal stops the scheduler and clears the flag through c.g().d().a.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SocialDialog;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class CountdownDialog {
    /**
     * Static guard shared by every instance: set in show before the dialog exists and cleared only
     * from the dismiss listener, so calls to show while it is true are dropped.
     */
    private static boolean isShowing = false;

    private Dialog dialog;
    private TextView timerText;
    private ScheduledThreadPoolExecutor ticker;
    /**
     * Written by tick on the scheduler thread and read by the runnable that formats it on the UI
     * thread.
     */
    private long remainingSeconds;

    public static void show(final long remainingSeconds) {
        if (!isShowing) {
            isShowing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new CountdownDialog(remainingSeconds);
                }
            });
        }

    }

    public CountdownDialog(long remainingSeconds) {
        Activity activity = c.g().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.march8_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops further ticks so no update or second dismiss is queued after the dialog
                // has closed.
                if (ticker != null) {
                    ticker.shutdownNow();
                }
                c.g().d().a(
                        new Runnable() {
                            @Override
                            public void run() {
                                isShowing = false;
                            }
                        }
                );
            }
        });

        ((Button) dialog.findViewById(R.id.but_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        ((Button) dialog.findViewById(R.id.btn_buy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a player id the social dialog opens straight on tab 1; otherwise the
                // island-name dialog comes first and the default social dialog opens from its
                // callback.
                if(ServiceLocator.getSocialService().hasPlayerId()) {
                    SocialDialog.showTab(1);
                }
                else {
                    IslandNameDialog.show(new IslandNameDialog.DoneCallback() {
                        @Override
                        public void onDone() {
                            SocialDialog.showDefault();
                        }
                    });
                }
                // Runs in both branches, so the countdown closes as soon as the buy path starts,
                // without the click sound that close plays.
                dialog.dismiss();
            }
        });
        
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);

        this.remainingSeconds = remainingSeconds;
        // The first tick already decrements, so a dialog built with 90 seconds shows 89 before any
        // scheduled tick runs.
        tick();

        // One worker thread whose first run comes one second after this point and then every
        // second; each run calls tick off the UI thread.
        ticker = new ScheduledThreadPoolExecutor(1);
        ticker.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                },
                1000, 1000, TimeUnit.MILLISECONDS
        );

        dialog.show();
    }

    private void tick() {
        // Clamped at zero so a zero or negative start ends the countdown on the first tick instead
        // of showing a negative time.
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0);
        if (remainingSeconds <= 0) {
            try {
                ticker.shutdownNow();
            }
            catch (Exception e){}
            // Dismiss goes through the UI thread because tick normally runs on the scheduler
            // thread.
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
        else {
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String timeLeftText;
                    // Above 86400 seconds, one day, TimeFormatter is used: 90000 goes to
                    // TimeFormatter.format, while 86400 or less goes to
                    // CommonUtils.formatDuration.
                    if ((int)remainingSeconds > 86400) {
                        timeLeftText = TimeFormatter.format((int) remainingSeconds, true);
                    } else {
                        timeLeftText = CommonUtils.formatDuration((int) remainingSeconds);
                    }
                    timerText.setText(IslandGameManager.localizeId(R.string.time_left_text) + " " + timeLeftText);
                }
            });
        }
    }

    public void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();

    }
}
