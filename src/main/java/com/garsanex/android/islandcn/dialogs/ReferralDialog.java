/*
 * Holds referral offers in a static queue until a "NotifySetParam" notification supplies a
 * parameter, and that parameter decides their fate. An Integer causes one dialog to be shown for
 * each queued offer before the queue is emptied. A Double causes the queue to be dropped. register
 * must run before enqueue, because register creates the list and the listener. Each dialog shows
 * the offer's fields, falling back to localized strings, and its yes button opens offer.appUrl
 * with an ACTION_VIEW intent.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.R;
import com.garsanex.offerwall.Offer;

import java.util.ArrayList;

import org.cocos2d.g.c;

public class ReferralDialog
{
    /**
     * Created by register. enqueue, clearQueue and flushQueue change it under the class lock.
     */
    private static volatile ArrayList<PendingReferral> pendingReferrals;
    /**
     * Nothing shown here clears this value once it is set, so after an Integer arrives, each later
     * enqueue flushes at once.
     */
    private static volatile Object pendingParam;

    private static NotificationListener paramListener;

    public static void register()
    {
        pendingReferrals = new ArrayList<PendingReferral>();

        // Listen for NotifySetParam notifications
        paramListener = new NotificationListener("NotifySetParam")
        {
            @Override
            public void onNotification(Object sender, Object param)
            {
                // The notification's sender argument, not its param argument, is what gets stored
                // as the pending param.
                ReferralDialog.onParamSet(sender);
            }
        };

        NotificationCenter.getInstance().addListener(paramListener);
    }

    private static class PendingReferral
    {
        private Offer offer;
        private Drawable icon;

        public PendingReferral(Offer offer, Drawable icon)
        {
            this.offer = offer;
            this.icon = icon;
        }

        public Offer getOffer()
        {
            return offer;
        }

        public Drawable getIcon()
        {
            return icon;
        }
    }

    /**
     * Flushing right after adding means an offer enqueued after the param arrives is handled
     * without waiting for another notification.
     */
    public static synchronized void enqueue(Offer offer, Drawable icon)
    {
        pendingReferrals.add(new PendingReferral(offer, icon));

        // Flush now in case the param was already set
        flushQueue();
    }

    public static void onParamSet(Object param)
    {
        pendingParam = param;
        flushQueue();
    }

    private static synchronized void clearQueue()
    {
        pendingReferrals.clear();
    }

    /**
     * A null param leaves the queue waiting, and a param that is neither Integer nor Double also
     * leaves it unchanged. For an Integer, the list is read when the posted Runnable runs, so
     * offers added before then are shown as well, and the queue is cleared afterwards.
     */
    private static synchronized void flushQueue()
    {
        if (pendingParam != null)
        {
            if (pendingParam instanceof Integer)
            {
                c.g().d().post(new Runnable() {
                    @Override
                    public void run() {

                        for (PendingReferral pendingReferral : pendingReferrals)
                        {
                            new ReferralDialog(pendingReferral.getOffer(), pendingReferral.getIcon());
                        }

                        clearQueue();
                    }
                });
            }
            else if (pendingParam instanceof Double)
            {
                // Drop the pending referrals without showing them
                pendingReferrals.clear();
            }
        }
    }

    /**
     * The instance is not stored anywhere; it only builds, wires and shows its own Dialog.
     */
    private ReferralDialog(final Offer offer, Drawable  icon)
    {
        final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.referral_view);

        Button butClose = (Button) dialog.findViewById(R.id.but_close);
        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        TextView gameView = (TextView) dialog.findViewById(R.id.txt_game);
        TextView costView = (TextView) dialog.findViewById(R.id.txt_cost_value);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        TextView installView = (TextView) dialog.findViewById(R.id.txt_title);
        ImageView iconView = (ImageView) dialog.findViewById(R.id.img_icon);

        if(icon != null) {
            iconView.setBackgroundDrawable(icon);
        }

        String yes;
        // The button text is the offer's own buttonText, or the ref_button string, with the amount
        // appended when it is positive; for example, an amount of 50 appends " 50". With no
        // positive amount, imageView1 is hidden.
        if(offer.buttonText != null && !offer.buttonText.equals("")) {
            yes = offer.buttonText;
        }
        else {
            yes = c.a.getString(R.string.ref_button);
        }

        if(offer.amount > 0) {
            yes += " " +String.valueOf(offer.amount);
        }
        else {
            View bonusView = dialog.findViewById(R.id.imageView1);
            bonusView.setVisibility(View.GONE);
        }
        btnYes.setText(yes);

        // A null name or cost leaves the layout's text, while a null title or terms falls back to
        // localized strings.
        if(offer.name!=null) {
            gameView.setText(offer.name);
        }
        if(offer.cost!=null) {
            costView.setText(offer.cost);
        }
        if(offer.windowTitle!=null) {
            titleView.setText(offer.windowTitle);
        }
        else {
            titleView.setText(c.a.getString(R.string.ref_header));
        }
        if(offer.terms!=null) {
            installView.setText(offer.terms);
        }
        else {
            installView.setText(c.a.getString(R.string.ref_install));
        }

        final String url = offer.appUrl;
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The yes button opens the offer URL with ACTION_VIEW and then dismisses the
                // dialog.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                c.a.startActivity(browserIntent);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        // Cancelling the dialog dismisses it through its DialogInterface.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                dialogInterface.dismiss();
            }
        });
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
