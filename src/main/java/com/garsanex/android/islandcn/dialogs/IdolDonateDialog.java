/*
 * Lets the player choose a coin donation in steps of 1000 between 10000 and their balance rounded
 * down to a thousand, capped at 16000000, and hands the chosen amount to a DonationCallback.
 * show() opens at most one dialog at a time, setting a static flag and calling d.b().a(false) and
 * c.g().p(). onDismissed clears the flag and calls c.g().q() and d.b().a(true). The seek bar
 * position p maps to 10000 + 1000 * p; the plus and minus buttons only move the bar, and its
 * change listener updates the amount, the labels and the button states.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class IdolDonateDialog
{
    private long donationAmount;
    private long maxDonation;
    private SeekBar donateSeekBar;
    private TextView donateSumText;
    private TextView donateTotalText;
    /**
     * Static guard so only one dialog can be open; onDismissed is the only place that resets it.
     */
    private static boolean isOpen = false;
    private Dialog dialog;
    private DonationCallback callback;
    private Button decButton;
    private Button incButton;

    public static void show(DonationCallback callback)
    {
        if(!isOpen)
        {
            isOpen = true;
            d.b().a(false);
            c.g().p();
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new IdolDonateDialog(callback);
                }
            });
        }
    }

    /**
     * Players with fewer than 10000 coins get an alert instead of the dialog, and onDismissed runs
     * at once so the flag and the calls made in show() are undone.
     */
    private IdolDonateDialog(DonationCallback callback)
    {
        if(ServiceLocator.getSessionInfo().getMoney1() < 10000)
        {
            Resources res = c.g().b().getResources();
            AlertDialogHelper.show(res.getString(R.string.idolName), res.getString(R.string.idolDisabledDesc), res.getString(R.string.buttonOkText), null);
            onDismissed();
            return;
        }

        dialog = new  Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.idol_view);

        this.callback = callback;

        ((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissWithClick();
            }
        });

        ((Button)dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDonation();
            }
        });

        incButton = ((Button)dialog.findViewById(R.id.inc_1));
        incButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                increaseDonation();
            }
        });

        decButton = ((Button)dialog.findViewById(R.id.dec_1));
        decButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decreaseDonation();
            }
        });

        ImageView idolImage = (ImageView) dialog.findViewById(R.id.ImageView01);
        Bitmap b=null;
        try
        {
            float scale = c.g().b().getResources().getDisplayMetrics().density;
            b = BitmapFactory.decodeStream(c.a.getAssets().open("glassAvatar.png"));

        } catch (Exception e) {}
        if(b!=null) idolImage.setImageBitmap(b);

        donateSeekBar = (SeekBar) dialog.findViewById(R.id.donateSeekBar);

        long coins = ServiceLocator.getSessionInfo().getMoney1();

        // Rounds the balance down to a thousand, e.g. 23456 coins give 23000.
        maxDonation = coins - ((coins) % 1000);
        maxDonation = Math.min(maxDonation, 16000000);

        // Steps above the 10000 minimum, e.g. 23000 gives (23000 - 10000) / 1000 = 13. The
        // 16000000 cap allows at most 15990 steps.
        long maxSteps = (maxDonation - 10000) / 1000;
        donateSeekBar.setMax((int) maxSteps);

        // With nothing to choose, the seek bar thumb is replaced by an empty image
        if(maxSteps == 0){
            b = null;
            try {
                b = BitmapFactory.decodeStream(c.a.getAssets().open("empty.png"));
                b = Bitmap.createScaledBitmap(b, 61, 69, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (b != null)
                donateSeekBar.setThumb(new BitmapDrawable(b));
        }

        donateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setDonation(progress);
            }
        });

        donateSumText = (TextView) dialog.findViewById(R.id.donateSumText);
        donateTotalText = (TextView) dialog.findViewById(R.id.donateSumText2);

        // Starts at the minimum of 10000 and sets the initial button states.
        setDonation(0);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        dialog.show();
    }

    private void dismissWithClick()
    {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * The callback gets the current amount only on confirm; closing the dialog any other way calls
     * nothing.
     */
    private void confirmDonation()
    {
        if (callback != null) callback.onDonate(donationAmount);
        dialog.dismiss();
    }

    /**
     * Moves the bar one step up unless that would pass the maximum, e.g. from 22000 with a maximum
     * of 23000 it sets progress 13. The bar's change listener then updates the amount.
     */
    private void increaseDonation()
    {
        long newDonation = donationAmount + 1000;
        if (newDonation <= maxDonation)
        {
            int value = (int) ((newDonation - 10000) / 1000);
            donateSeekBar.setProgress(value);
        }
    }

    /**
     * Moves the bar one step down, but never below the 10000 minimum (progress 0).
     */
    private void decreaseDonation()
    {
        long newDonation = donationAmount - 1000;
        if (newDonation >= 10000)
        {
            int value = (int) ((newDonation - 10000) / 1000);
            donateSeekBar.setProgress(value);
        }
    }

    /**
     * Converts a bar position to coins, e.g. progress 5 gives 15000, refreshes both labels and
     * re-evaluates the plus and minus buttons.
     */
    private void setDonation(int value)
    {
        donationAmount = 10000 + (value * 1000);
        String text = c.g().b().getString(R.string.yourDonationText);
        donateSumText.setText(text);
        donateTotalText.setText(donationAmount+"");
        updateButtons();
    }

    /**
     * Disables minus at the minimum and plus at the maximum; with 0 steps both are disabled.
     */
    private void updateButtons()
    {
        boolean minimum = donationAmount <= 10000;
        boolean maximum = donationAmount >= maxDonation;

        decButton.setEnabled(!minimum);
        incButton.setEnabled(!maximum);
    }

    /**
     * Runs from the dialog's dismiss listener, or directly when the balance is too low, and passes
     * true to d.b().a where show() passed false.
     */
    private void onDismissed()
    {
        isOpen = false;
        c.g().q();
        d.b().a(true);
    }

    public interface DonationCallback
    {
        public void onDonate(long amount);
    }
}
