/*
 * Shows a modal slider for buying a quantity of one resource with money2, where slider progress p
 * stands for p+1 units and cost is kept at (p+1)*pricePerUnit. The static show() sets
 * sliderShowing and posts construction through c.g().d(). Repeat calls are dropped until the
 * dismiss listener clears the flag. The constructor fills text, icon and slider bounds, picks a
 * starting quantity from limit and the player's money2, and wires the +1/-1, buy and close
 * buttons. buy() checks funds and then asks for confirmation; only the confirm callback spends
 * cost, adds the units and dismisses the slider.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import org.cocos2d.g.c;

import java.io.InputStream;

public class ResourceSliderDialog
{
    /**
     * Set by show() before posting and cleared only in the dismiss listener, so calls made while a
     * slider is queued or on screen are dropped. Being volatile, a write made on one thread is
     * seen by show() calls on another.
     */
    private static volatile boolean sliderShowing = false;
    Dialog dialog = null;
    /**
     * Total price of the current selection, rewritten on every progress change; buy() and the
     * confirm callback both read it, so the amount charged is the value cost holds when the
     * callback runs.
     */
    int cost = 0;
    /**
     * Prevents a second confirmation dialog while one is open; each of the three callbacks passed
     * to AlertDialogHelper.show resets it.
     */
    private boolean purchasing = false;
    private String buyTextFormat;

	public ResourceSliderDialog(final String resName, final int pricePerUnit, final int limit, final int maxCount) {
	    Activity activity = c.g().b();
		dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.slider_window);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sliderShowing = false;
            }
        });

        TextView name = (TextView) dialog.findViewById(R.id.name);
        final TextView price = (TextView) dialog.findViewById(R.id.price);
        TextView discription = (TextView) dialog.findViewById(R.id.desciption);
        ImageView icon = (ImageView) dialog.findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider);
        final TextView textCount = (TextView) dialog.findViewById(R.id.count);
        RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.main_layout);
        // 128 is half of the 0-255 alpha range, so the window background is drawn
        // semi-transparent.
        rl.getBackground().setAlpha(128);


        final Button buttonIncOne = (Button) dialog.findViewById(R.id.inc_1);
        final Button buttonDecOne = (Button) dialog.findViewById(R.id.dec_1);

        String actionResourceKey = "res_" + resName + "_shortdesc";

        // When localize() returns the key itself, the translation is treated as missing and the
        // description is left blank instead of showing the raw key.
        String res = IslandGameManager.localize("res_" + resName + "_shortdesc");
        if (res.equals(actionResourceKey))
            res = "";
        discription.setText(res);

        ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
        String fullIconPath = String.format("icons/%s", rm.getLargeIconPath(resName));
        name.setText(IslandGameManager.localize(rm.getNameKey(resName)));


        // Progress runs 0..max and stands for 1..max+1 units, so max is maxCount-1; for example
        // maxCount 10 gives max 9 and a top choice of 10. With maxCount 0 or less the layout's own
        // max is kept.
        if (maxCount > 0)
            slider.setMax(maxCount-1);
        textCount.setText(String.valueOf(slider.getProgress()+1) + " " + IslandGameManager.localizeId(R.string.soc_pcsText));

        buyTextFormat = activity.getResources().getString(R.string.buy_for_text);
        // The assignment inside the call sets cost for the starting progress, so cost matches the
        // label before any slider move; with progress 0 and pricePerUnit 50 it is 50.
        price.setText(String.format(buyTextFormat, cost = (slider.getProgress()+1)*pricePerUnit));

        // An exception while opening or decoding the asset is only logged, and the icon view keeps
        // whatever the layout gave it.
        try {
            InputStream stream = c.a.getAssets().open(fullIconPath);
            Bitmap bitmap      = BitmapFactory.decodeStream(stream);
            icon.setImageBitmap(bitmap);
        }
        catch (Exception e){
            Log.e("sliderWindow","icon lost");
        }

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Runs for every change, whether from a drag, the +1/-1 buttons or setProgress in
                // the constructor, so cost and both labels always follow the slider.
                cost = (progress+1)*pricePerUnit;
                textCount.setText(String.valueOf(progress+1) + " " + IslandGameManager.localizeId(R.string.soc_pcsText));

                price.setText(String.format(buyTextFormat, cost));

                // Enables only the step buttons that stay within 0..max; the <= test treats any
                // progress at or past max as the top end.
                if (slider.getMax() <= progress){
                    buttonIncOne.setEnabled(false);
                    buttonDecOne.setEnabled(true);
                }
                else if (progress == 0){
                    buttonIncOne.setEnabled(true);
                    buttonDecOne.setEnabled(false);
                }
                else {
                    buttonIncOne.setEnabled(true);
                    buttonDecOne.setEnabled(true);
                }
            }
        });

        // A positive limit picks the starting quantity. If limit units cost more than the player's
        // money2, it starts at the most they can pay for; otherwise it starts at limit, capped at
        // the slider's top. Example: money 230, price 50, limit 10 gives 230 < 500, so progress
        // 230/50-1 = 3, i.e. 4 units. With money 1000 and max 9 it gives min(9, 9) = 9.
        if (limit > 0){
            int money = (int)ServiceLocator.getSessionInfo().getMoney2();
            if (money < limit * pricePerUnit)
                slider.setProgress(money/pricePerUnit-1);
            else
                slider.setProgress(Math.min(slider.getMax(), limit - 1));
        }
        // Repeats the button rule for the starting state, because setProgress does not call the
        // listener when the value is unchanged or when limit is not positive. Here -1 is enabled
        // only when progress is above 0.
        int progress = slider.getProgress();
        if (slider.getMax() <= progress){
            buttonIncOne.setEnabled(false);
            buttonDecOne.setEnabled(progress > 0);
        }
        else if (progress == 0){
            buttonIncOne.setEnabled(true);
            buttonDecOne.setEnabled(false);
        }
        else {
            buttonIncOne.setEnabled(true);
            buttonDecOne.setEnabled(true);
        }

        buttonIncOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SeekBar clamps setProgress to 0..max, and the step buttons are disabled at the
                // ends, so stepping cannot leave that range.
                int cur = slider.getProgress() + 1;
                slider.setProgress(cur);
            }
        });

        buttonDecOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cur = slider.getProgress() - 1;
                slider.setProgress(cur);
            }
        });

        Button buyButton = (Button) dialog.findViewById(R.id.buy_res);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Converts progress back to a unit count; cost already holds its price from the
                // listener.
                buy(resName, slider.getProgress()+1);
            }
        });

        Button close = (Button) dialog.findViewById(R.id.button_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
	}

    /**
     * Construction is posted rather than done directly, and the flag is set before posting, so a
     * second call made before the dialog appears is dropped.
     */
    public static void show(final String resName, final int pricePerUnit, final int limit, final int maxCount){
        if (!sliderShowing){
            sliderShowing = true;

            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new ResourceSliderDialog(resName, pricePerUnit, limit,  maxCount);
                }
            });
        }
    }

    private void buy(final String resName, final int number) {
        // canAffordMoney2 receives the negated cost, the same signed change that addMoney2 later
        // applies. On failure only the not-enough-money window opens and the slider stays up.
        if(!ServiceLocator.getSessionInfo().canAffordMoney2(-cost))
            WindowUtils.showNotEnoughMoney(1);
        else if (!purchasing) {
            purchasing = true;
            Activity activity = c.g().b();
            final String title = activity.getString(R.string.resourcesBuyingTitle);
            final String yes = activity.getString(R.string.buttonOkText);
            final String no = activity.getString(R.string.buttonCancelText);
            String resStrings = IslandGameManager.localize(ServiceLocator.getSessionInfo().getResources().getNameKey(resName));
            // The message is filled with the localized resource name, the unit count and cost, in
            // that order.
            String message = String.format(activity.getString(R.string.resourcesBuyingText),
                    resStrings, number, cost);
            AlertDialogHelper.show(title, message, yes, new AlertDialogHelper.Callback(){

                @Override
                public void onClick() {
                    // Confirm path: charges cost, logs the purchase, adds number units and posts
                    // NotifyUpdateWindows. It then clears purchasing and dismisses the slider,
                    // which also resets sliderShowing through the dismiss listener.
                    SoundPlayer.play(R.raw.click_to_collect_profit);
                    ServiceLocator.getSessionInfo().addMoney2(-cost);
                    Analytics.getInstance().logEvent("egi", "type", "resource", "cost", cost, "itemId", resName);
                    ServiceLocator.getSessionInfo().getResources().addResource(resName, number);
                    NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);

                    purchasing = false;
                    dialog.dismiss();
                }
            }, no, new AlertDialogHelper.Callback(){
                @Override
                public void onClick() {
                    purchasing = false;
                }
            }, new AlertDialogHelper.Callback(){
                @Override
                public void onClick() {
                    purchasing = false;
                }
            });
        }
    }
}
