/*
 * Shows a countdown dialog for a building on sale. show guards with the static flag and posts the
 * constructor. The constructor fills in the name and icon, wires the close and buy buttons, and
 * starts a one-thread scheduled executor that calls tick every second. tick lowers secondsLeft and
 * posts either the new text or, at zero, the dismissal to the UI thread; dismissing shuts the
 * executor down and clears the flag. Buy marks the shared options map as blocked before starting
 * the purchase, so a later window for the same options opens with Buy disabled.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

/**
 * Countdown window of an event that sells one building for the in-app product options
 * "inappcode" (the pearl caravan). The event gives the building when the purchase arrives; the
 * window closes itself when the time runs out.
 */
public class EventTimerWindow {
    /**
     * Set before the post and cleared on dismiss, so only one window is open at a time.
     */
    private static boolean showing = false;
    private Dialog dialog;
    private TextView timerText;
    /**
     * Counted down by tick and never below 0; after the first call, only the executor thread
     * writes it.
     */
    private long secondsLeft;
    /**
     * Stopped by the dismiss listener, which ends the ticking once the window closes.
     */
    private ScheduledThreadPoolExecutor ticker;

    public static void show(final int secondsLeft, final String building, final HashMap<String, Object> options) {
        if (!showing) {
            showing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    // The new window object is kept only through the listeners and the executor
                    // task it sets up.
                    new EventTimerWindow(secondsLeft, building, options);
                }
            });
        }
    }

    private EventTimerWindow(long seconds, String building, final HashMap<String, Object> options) {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.event_timer_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (ticker != null) {
                    ticker.shutdownNow();
                }
                showing = false;
            }
        });

        ((TextView) dialog.findViewById(R.id.buildingName)).setText(IslandGameManager.localize(building));
        try {
            ImageView image = (ImageView) dialog.findViewById(R.id.buildingImage);
            image.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(building)));
        } catch (Exception e) {
            Log.e("EventTimerWindow", "Icon lost");
        }

        dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // A purchase under way (options "windowBlocked", kept by the event) leaves Buy disabled.
        final Button buyButton = (Button) dialog.findViewById(R.id.buttonBuy);
        buyButton.setEnabled(!Boolean.TRUE.equals(options.get("windowBlocked")));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window closes before any check, so each outcome leaves only the alert or the
                // purchase flow on screen.
                dialog.dismiss();
                if (!ServiceLocator.getNetworkSender().isConnected()) {
                    AlertDialogHelper.show(c.a.getString(R.string.errorConnection), c.a.getString(R.string.networkErrorTextPurchaseWindow),
                            c.a.getString(R.string.buttonCloseText), null);
                } else if (!PurchaseManager.getInstance().isAvailable()) {
                    AlertDialogHelper.show(c.a.getString(R.string.error), IslandGameManager.localizeId(R.string.google_play_unavailable),
                            c.a.getString(R.string.buttonCloseText), null);
                } else {
                    // Written into the caller's map, the same object the event passed in, so the
                    // block outlasts this window.
                    options.put("windowBlocked", true);
                    PurchaseManager.getInstance().purchase((String) options.get("inappcode"));
                }
            }
        });

        timerText = (TextView) dialog.findViewById(R.id.timerTextView);
        secondsLeft = seconds;
        // The first tick runs at once so the timer text is set before the window shows.
        tick();
        // A single thread is enough; ticks run one second apart after a one-second delay, on that
        // thread rather than the UI thread.
        ticker = new ScheduledThreadPoolExecutor(1);
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    private void tick() {
        // Decrements before showing, so a start of 90 first shows 89, and a start of 1 or less
        // reaches 0 on the first tick and closes the window.
        secondsLeft = Math.max(secondsLeft - 1, 0);
        // At zero the executor keeps firing until the dismiss listener shuts it down; each further
        // tick stays at 0 and posts another dismissal.
        if (secondsLeft == 0) {
            // UI changes are posted with runOnUiThread because, after the first call, tick runs on
            // the executor thread.
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        } else {
            // The text is built on the ticking thread and only setText is posted; formatDuration
            // gets the seconds as an int.
            final String text = IslandGameManager.localizeId(R.string.remain) + ": " + CommonUtils.formatDuration((int) secondsLeft);
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(text);
                }
            });
        }
    }
}
