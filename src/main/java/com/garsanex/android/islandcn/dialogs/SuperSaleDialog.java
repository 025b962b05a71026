/*
 * Shows a sale dialog with the discount percent and a countdown. The static show() sets the
 * isShowing guard before it posts construction through c.g().d(), so calls made while a dialog is
 * pending or open are ignored. The constructor wires both buttons and runs one tick synchronously,
 * so the timer text is filled before show(). It then ticks every second on a one-thread executor.
 * The dismiss listener clears the guard and stops that executor, so closing by either button or by
 * the countdown ends both.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class SuperSaleDialog
{
    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
    private TextView timerText;
    private ScheduledThreadPoolExecutor ticker;
    private long remainingSeconds;

    private static boolean isShowing = false;

    public static void show(final int salePercent, final long remSeconds)
    {
        if (!isShowing)
        {
            isShowing = true;
            c.g().d().post(new Runnable()
            {
                @Override
                public void run()
                {
                    final SuperSaleDialog dialog = new SuperSaleDialog(salePercent, remSeconds);
                }
            });
        }
    }

    /**
     * Decrements first and clamps at zero, so a remSeconds of 60 shows 59 right away. At zero the
     * dialog is dismissed and the text is still updated to the formatted zero through
     * runOnUiThread.
     */
    private void tick()
    {
        remainingSeconds = remainingSeconds - 1;
        remainingSeconds = Math.max(remainingSeconds, 0);
        if (remainingSeconds <= 0)
        {
            dialog.dismiss();
        }

        final String s = TimeFormatter.format((int) remainingSeconds, true);
        c.g().b().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                timerText.setText(s);
            }
        });
    }

    public SuperSaleDialog(int salePercent, long remSeconds)
    {
        dialog.setContentView(R.layout.super_sale_region);
        Button btnClose = (Button) dialog.findViewById(R.id.but_close);
        Button btnShop = (Button) dialog.findViewById(R.id.goshopButton);

        remainingSeconds = remSeconds;

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCloseClick();
            }
        });

        btnShop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onShopClick();
            }
        });

        timerText = (TextView) dialog.findViewById(R.id.region_disc_timer);
        tick();
        // Repeats start after 1000 ms because the constructor already ran the first tick.
        ticker = new ScheduledThreadPoolExecutor(1);
        ticker.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                isShowing = false;
                ticker.shutdownNow();
            }
        });

        TextView salePercentText = (TextView) dialog.findViewById(R.id.region_disc_sale_saze);
        salePercentText.setText(Integer.toString(salePercent) + "%");

        dialog.show();
    }

    private void onCloseClick()
    {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Unlike close, this plays no click sound; it selects tab 4 on the city controller and then
     * dismisses.
     */
    private void onShopClick()
    {
        IslandScene.getInstance().getCityController().selectTab(4);
        dialog.dismiss();
    }
}
