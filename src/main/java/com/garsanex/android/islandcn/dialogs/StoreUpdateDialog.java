/*
 * Shows a countdown dialog with a purchase button; it updates a timer label once a second and
 * closes itself when the count reaches zero. show() allows one dialog at a time through the
 * showing flag, which only the dismiss listener clears. The constructor calls tick() once, then
 * starts a single-thread executor that calls tick() every 1000 ms. tick() sends every view change
 * through runOnUiThread and stops the executor at zero; dismissal also stops it.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.billing.PurchaseManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class StoreUpdateDialog
{
    /**
     * Set by show() before posting and cleared only on dismiss, so repeat calls are dropped until
     * then.
     */
    private static boolean showing = false;
    private Dialog dialog;
    private TextView timerText;
    /**
     * Drops by one per tick and is clamped at zero.
     */
    private long secondsLeft;
    private ScheduledThreadPoolExecutor ticker;

    public static void show(final long secondsLeft){
        if (!showing){
            showing = true;

            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new StoreUpdateDialog(secondsLeft);
                }
            });
        }
    }

    /**
     * Example with seconds 3: the constructor's call shows 2, the tick at 1 s shows 1, and the
     * tick at 2 s reaches 0, stops the executor and dismisses.
     */
    private void tick(){
        secondsLeft--;
        secondsLeft = Math.max(secondsLeft, 0);

        if (secondsLeft <= 0){
            // Any exception from shutdownNow is swallowed so the dismiss below is still queued.
            try {
                ticker.shutdownNow();
            }
            catch (Exception e) {}

            c.g().b().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            // The label is built on the calling thread, and only the setText is handed to
            // runOnUiThread.
            final String timer = " " + CommonUtils.formatDuration((int)secondsLeft);
            c.g().b().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    timerText.setText(timer);

                }
            });
        }
    }

    public StoreUpdateDialog(long seconds) {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.store_update_view);

        Button closeBtn =  (Button) dialog.findViewById(R.id.cancel_event_button);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                showing = false;
                // The null check covers dismissal before the executor exists; shutdownNow stops
                // further ticks after a manual close.
                if (ticker != null) {
                    ticker.shutdownNow();
                }
            }}
        );

        Button buyBtn =  (Button) dialog.findViewById(R.id.buy_event_cert);
        buyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                // Starts the purchase through PurchaseManager, then dismisses the dialog straight
                // away.
                PurchaseManager.getInstance().purchase("com.elravo.islandhd.bonuspack1");
                dialog.dismiss();
            }
        });

        Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        timerText = (TextView)dialog.findViewById(R.id.region_disc_timer);

        secondsLeft = seconds;
        // This first tick runs synchronously so timerText is filled before the dialog shows; it
        // already reads one second below seconds.
        tick();

        // One thread at a fixed 1000 ms rate. It stops in tick() when the count reaches zero,
        // or when the dialog is dismissed.
        ticker = new ScheduledThreadPoolExecutor(1);
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }
}
