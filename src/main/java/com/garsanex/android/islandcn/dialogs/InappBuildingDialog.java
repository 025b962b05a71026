/*
 * Shows a timed in-app offer for a building: a countdown, the store price on the buy button and a
 * discount or bonus line. When no product id maps to the item, it falls back to a plain building
 * info dialog. show() sets a static flag and builds the dialog inside a posted Runnable, and the
 * constructor starts a single-thread executor that calls tick() every second. tick() shares
 * secondsLeft and timer with the constructor and the dismiss listener, and closes the dialog at
 * zero. Dismissing stops the executor and clears the static state so show() can run again.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.Purchases;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.events.ItemCatalog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class InappBuildingDialog {

    private static volatile InappBuildingDialog sInstance = null;
    /**
     * True from show() until dismissal, or until the fallback branch clears it; while it is true,
     * further show() calls are ignored.
     */
    private static volatile boolean sShowing = false;

    private Dialog dialog;
    private TextView timerView;

    private ScheduledThreadPoolExecutor timer;
    /**
     * Boxed, and written from the executor thread in tick().
     */
    private Long secondsLeft;

    public static void show(final long secondsLeft, final String building, final HashMap<String, Object> options) {
        if (sShowing) {
            return;
        }

        sShowing = true;
        c.g().d().post(new Runnable() {
            public void run() {
                sInstance = new InappBuildingDialog(secondsLeft, building, options);
            }
        });
    }

    public InappBuildingDialog(long secondsLeft, String building, final HashMap<String, Object> options) {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.inapp_building_view);
        // Every dismissal, whether from close(), the buy button or the countdown reaching zero,
        // passes through here, and this is where the executor is stopped and sInstance and
        // sShowing are reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (timer != null) {
                        timer.shutdownNow();
                    }
                } catch (Exception e) {
                }
                sInstance = null;
                sShowing = false;
            }
        });

        ItemCatalog itemCatalog = (ItemCatalog) ServiceLocator.getItemRegistry().findByName("inapp_piaster_building").getHandler();
        // The item id is the storage registry's price for the building unless the caller passes
        // "money2", which overrides it; the id is later used to look up the product id, the
        // discount and the bonus.
        int itemId = ServiceLocator.getStorageRegistry().getMoney2Price(building);
        if (options.containsKey("money2")) {
            itemId = ((Number)options.get("money2")).intValue();
        }


        final ImageView buildingImage = (ImageView) dialog.findViewById(R.id.buildingImage);
        Button close = (Button) dialog.findViewById(R.id.button_close);
        TextView buildingNameText = (TextView) dialog.findViewById(R.id.buildingName);
        TextView upText = (TextView) dialog.findViewById(R.id.textView_up);
        Button ignoreBut = (Button) dialog.findViewById(R.id.button_ignore);
        final Button buyBut = (Button) dialog.findViewById(R.id.buttonBuy);
        timerView = (StrokedTextView) dialog.findViewById(R.id.timerTextView);
        TextView discountPercentView = (TextView) dialog.findViewById(R.id.textView_down);
        ImageView divCommasImage = (ImageView) dialog.findViewById(R.id.imageView1);

        boolean disableBuy = false;

        // "windowBlocked" is also set by the buy handler below, so a caller that reopens the offer
        // with the same options map gets a disabled buy button.
        if (options.containsKey("windowBlocked")) {
            disableBuy = (Boolean) options.get("windowBlocked");
        }
        buyBut.setEnabled(!disableBuy);

        this.secondsLeft = secondsLeft;

        // Called once before scheduling so the text is filled at once; it already subtracts a
        // second, so 60 shows 59, and a value of 1 or less starts closing the dialog on this first
        // call.
        tick();

        // The first run comes after one second, then one every second, on the executor's own
        // thread.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        try {
            buildingImage.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(building)));
        } catch (Exception e) {
            Log.e("InappBuildingWondow", "Icon lost");
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        String itemName = ItemCatalog.getProductId(itemId);
        // With no product id the offer cannot be bought, so the info dialog is shown instead and
        // this one is never shown; sShowing is therefore cleared here rather than by the dismiss
        // listener.
        if (itemName == null) {
            BuildingInfoDialog.showSimple(building);
            sShowing = false;
        } else {
            Object price = Purchases.getInstance().getInfo(itemName).get("price");
            if(price != null) {
                buyBut.setText(price + " $");
            } else {
                buyBut.setText("");
            }


            int discount = ItemCatalog.getDiscountPercent(itemId);
            TextView vDiscount = (TextView) dialog.findViewById(R.id.textView_down_discount);

            // Below 10 percent the line shows the item's bonus amount together with the commas
            // image; from 10 up it shows the percentage, so 25 gives "25%".
            if (discount < 10) {
                discountPercentView.setText(R.string.inapp_down_text2);
                vDiscount.setText(String.valueOf(ItemCatalog.getBonusAmount(itemId)));
                divCommasImage.setVisibility(View.VISIBLE);
            } else {
                discountPercentView.setText(R.string.inapp_down_text);
                vDiscount.setText(discount + "%");
                divCommasImage.setVisibility(View.GONE);
            }

            buildingNameText.setText(IslandGameManager.localize(building));
            String text = String.format(IslandGameManager.localizeId(R.string.inapp_up_text), IslandGameManager.localize(building), String.valueOf(discount));
            // The localized template is filled with the building name and the discount, then
            // parsed as HTML; LinkMovementMethod makes any links in it clickable.
            upText.setMovementMethod(LinkMovementMethod.getInstance());
            upText.setText(Html.fromHtml(text));

            ignoreBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            final int itemIdFinal = itemId;
            buyBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the checks, so both error alerts and the
                    // purchase flow run without it.
                    dialog.dismiss();
                    if (!ServiceLocator.getNetworkSender().isConnected()) {
                        String title = c.a.getString(R.string.errorConnection);
                        String buttonText = c.a.getString(R.string.buttonCloseText);
                        AlertDialogHelper.show(title, c.a.getString(R.string.networkErrorTextPurchaseWindow), buttonText, null);
                        return;
                    }

                    if (PurchaseManager.getInstance().isAvailable()) {
                        String id = ItemCatalog.getProductId(itemIdFinal);
                        PurchaseManager.getInstance().purchase(id);
                        // Records the block in the caller's options map before the purchase is
                        // reported as started.
                        options.put("windowBlocked", true);
                        buyBut.setEnabled(false);
                        ServiceLocator.getGameController().onPurchaseStarted(id);
                    } else {
                        String title = c.a.getString(R.string.error);
                        String buttonText = c.a.getString(R.string.buttonCloseText);
                        AlertDialogHelper.show(title, IslandGameManager.localizeId(R.string.google_play_unavailable), buttonText, null);
                    }
                }
            });

            dialog.show();
        }
    }

    public void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    // Counts the remaining time down by one second; closes the dialog once it reaches zero.
    private void tick() {
        // Clamped so the countdown never goes below zero.
        secondsLeft -= 1;
        secondsLeft = Math.max(secondsLeft, 0L);

        // The executor and the views are handled inside runOnUiThread because tick() runs on the
        // executor thread; shutdownNow stops further ticks before close() runs.
        if (secondsLeft == 0) {
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                    timer.shutdownNow();
                    timer = null;
                    close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            });
        } else {
            String remainTime;
            // More than a day (86400 seconds) left, for example 90000, uses TimeFormatter with its
            // flag set; anything up to a day uses CommonUtils.formatDuration.
            if (secondsLeft.intValue() > 86400) {
                remainTime = TimeFormatter.format(secondsLeft.intValue(), true);
            } else {
                remainTime = CommonUtils.formatDuration(secondsLeft.intValue());
            }
            final String text = IslandGameManager.localizeId(R.string.remain) + ": " + remainTime;

            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerView.setText(text);
                }
            });
        }

    }

}
