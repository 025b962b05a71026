/*
 * Shows a purchase list of buildings, each sold under its own in-app id, from an info map holding
 * "title", "text", "buildings" and optionally cached "local_prices". With a non-empty cache the
 * rows are built and the dialog is shown at once. Otherwise the code checks connectivity and
 * purchase availability, fetches prices on a background thread and stores them back into the info
 * map so a later open skips the fetch. The dialog is then shown only if the price count matches
 * the id count. A static active flag allows one window at a time; it is cleared on dismiss, on
 * every error path and when the wait window is cancelled.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class BestOfBestWindow {
    /**
     * Same map passed to the constructor; populateList rereads its "buildings" list on each
     * rebuild, so "bought" or "rejected" keys put into those entries later take effect on the next
     * update.
     */
    private HashMap<String, Object> data;
    /**
     * Guards show() so only one window can be pending or open; set in show(), cleared by the
     * dismiss listener, handleError and the wait-window cancel callback.
     */
    private static boolean active = false;
    /**
     * Number of rows added by the last populateList; static, so it is shared by all instances.
     */
    private static int itemCount = 0;
    private BlockWindow waitDialog;
    private final Dialog dialog;
    /**
     * Maps each in-app id to its display price string; buildCell falls back to a placeholder for
     * any id missing here.
     */
    private HashMap<String, Object> localPrices = new HashMap<String, Object>();
    /**
     * Registered in the constructor and removed together with closeListener in the dismiss
     * listener, through c.g().d().a.
     */
    private NotificationListener updateListener;
    private NotificationListener closeListener;

    public BestOfBestWindow(final HashMap<String, Object> info)
    {
        data = info;

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.best_of_best_view);

        // Cleanup runs on every dismissal, including the one populateList triggers when no rows
        // remain, so neither listener outlives the dialog and show() can open a new window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                c.g().d().a(new Runnable() {

                    @Override
                    public void run() {

                        NotificationCenter.getInstance().removeListener(updateListener);
                        NotificationCenter.getInstance().removeListener(closeListener);
                        active = false;
                    }
                });
            }
        });

        // Both close controls only dismiss; all cleanup lives in the dismiss listener.
        Button button = (Button)dialog.findViewById(R.id.button_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

         button = (Button)dialog.findViewById(R.id.close_window);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView title = (TextView)dialog.findViewById(R.id.title);
        // A missing or empty title falls back to the localized default; the main text below
        // follows the same rule.
        String tmp = (String)info.get("title");
        if (tmp == null || tmp.equals(""))
            title.setText(IslandGameManager.localizeId(R.string.botb_title_default));
        else
            title.setText(tmp);

        TextView text = (TextView)dialog.findViewById(R.id.mainText);
        tmp = (String)info.get("text");
        if (tmp == null || tmp.equals(""))
            text.setText(IslandGameManager.localizeId(R.string.botb_text_default));
        else
            text.setText(tmp);



        // Rebuilds the rows whenever "notifyUpdateWindow" is posted, which drops newly bought or
        // rejected buildings and may dismiss the window.
        updateListener = new NotificationListener("notifyUpdateWindow") {
            @Override
            public void onNotification(Object sender, Object param) {
                populateList();
            }
        };

        closeListener = new NotificationListener("ActionCloseWindow") {
            @Override
            public void onNotification(Object sender, Object param) {
                // The param is cast to String; only the value "eventWindow" closes this window,
                // any other value is ignored.
                String s = (String)param;
                if ( s.equals("eventWindow") )
                    dialog.dismiss();
            }
        };

        NotificationCenter.getInstance().addListener(closeListener);
        NotificationCenter.getInstance().addListener(updateListener);

        // A "local_prices" map that is present but empty counts as no cache and leads to a fresh
        // fetch.
        if (info.containsKey("local_prices") && ((HashMap<String, Object>) info.get("local_prices")).keySet().size() > 0) {
            localPrices = (HashMap<String, Object>) info.get("local_prices");
            populateList();
            dialog.show();
        } else {
           // Without a connection, error 0 is reported and the dialog is never shown; handleError
           // clears active.
           if(!ServiceLocator.getNetworkSender().isConnected()) {
               handleError(0);
               return;
           }

            // If the purchase service is unavailable, error 2 is reported instead and nothing is
            // fetched.
            if (PurchaseManager.getInstance().isAvailable()) {
                final ArrayList<String> inappIds = new ArrayList<String>();

                // Collects the in-app ids in "buildings" order; prices are matched back to ids by
                // this same index.
                for (HashMap<String, Object> obj : (ArrayList<HashMap<String, Object>>)info.get("buildings"))
                    inappIds.add((String)obj.get("inapp"));


                // The wait window stays up while the price request runs on the worker thread
                // started below.
                showWaitDialog();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // getPrices runs on this worker thread, and its result is read as being in
                        // the same order as inappIds.
                        ArrayList<String> prices = PurchaseManager.getInstance().getPrices(inappIds);

                        // A size mismatch, e.g. three ids but two prices, aborts the window with
                        // error 1 once back on the posted runnable.
                        boolean showError = (prices.size() != inappIds.size());

                        // Pairs prices with ids by index: ids ["a","b"] with prices ["$1","$2"]
                        // give {a=$1, b=$2}.
                        localPrices = new HashMap<String, Object>();

                        for ( int i = 0; i < prices.size(); i++)
                            localPrices.put(String.valueOf(inappIds.get(i)), prices.get(i));

                        // Writing the prices into the caller's info map lets a later show() with
                        // that same map take the cached branch.
                        info.put("local_prices", localPrices);

                        final boolean _showError = showError;
                        // Error handling, list building and showing the dialog happen in a
                        // runnable passed to c.g().d().post, not on this worker thread.
                        c.g().d().post(new Runnable() {
                            @Override
                            public void run() {

                                if (_showError) {
                                    handleError(1);
                                }
                                else {
                                    populateList();
                                    hideWaitDialog();
                                    dialog.show();
                                }
                            }
                        });
                    }
                }).start();
            }
            else handleError(2);
        }
    }

    public static void show(final HashMap<String, Object> info)
    {
        // active is set before posting, so calls made before the constructor runs are dropped
        // rather than queued.
        if (!active) {
            active = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new BestOfBestWindow(info);
                }
            });
        }
    }


    /**
     * Clears and rebuilds every row from "buildings", skipping each entry that has a "bought" or
     * "rejected" key whatever its value; if no row is added, the dialog is dismissed, e.g. after
     * the last building has been bought.
     */
    private void populateList()
    {
        itemCount = 0;

        LinearLayout buySetList = (LinearLayout) dialog.findViewById(R.id.buy_set_list);
        buySetList.removeAllViews();

        for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>)data.get("buildings")) {
            if (!item.containsKey("bought") && !item.containsKey("rejected")) {
                View row = buildCell(item);
                buySetList.addView(row);
                itemCount++;
            }
        }


            if(itemCount == 0)
                dialog.dismiss();
    }

    /**
     * Error codes used here are 0 for no connection, 1 for a price count mismatch and 2 for
     * purchases unavailable; closes any wait window and clears active so show() can open a window
     * again, while the main dialog stays unshown.
     */
    private void handleError(int error)
    {
        WindowUtils.showConnectionError(error);
        hideWaitDialog();
        active = false;
    }

    /**
     * Inflates one row from "name", "inapp" and "pending"; a pending row is greyed out and only
     * shows a warning on tap, any other row shows its cached price and starts a purchase after a
     * confirmation alert.
     */
    public View buildCell(HashMap<String, Object> info) {
        View view = null;
        final String buildingName = (String) info.get("name");
        final String inapp = (String) info.get("inapp");
        final boolean pending = info.containsKey("pending");

        LayoutInflater inflater = (LayoutInflater) c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.best_of_best_cell, null, false);

        TextView tmp;
        tmp = (TextView) view.findViewById(R.id.label_name);
        TextView label_price = (TextView) view.findViewById(R.id.label_price);
        final ImageView image = (ImageView) view.findViewById(R.id.image);
        final RelativeLayout imageContainer = (RelativeLayout) view.findViewById(R.id.layout_price);

        final String cellName = IslandGameManager.localize(buildingName);
        tmp.setText(cellName);
        View.OnClickListener onClickListener = null;
        if (pending) {

            // Saturation 0 renders the border, background and price icon in greyscale.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            ImageView borderImage = (ImageView) view.findViewById(R.id.borderImage);
            ImageView imageBg = (ImageView) view.findViewById(R.id.imageBg);
            ImageView iconPrice = (ImageView) view.findViewById(R.id.iconPrice);

            borderImage.setColorFilter(filter);
            imageBg.setColorFilter(filter);
            iconPrice.setColorFilter(filter);

            label_price.setText(IslandGameManager.localizeId(R.string.pendingText));

            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialogHelper.show(
                            IslandGameManager.localizeId(R.string.warningTitleText),
                            IslandGameManager.localizeId(R.string.building_bought_alert),
                            IslandGameManager.localizeId(R.string.buttonOkText), null);

                }
            };
        } else {
           final String priceText;

            // Placeholder shown when no price is cached for this id.
            String prTemp = "$$";

            if(localPrices != null && localPrices.containsKey(inapp))
                prTemp = (String) localPrices.get(inapp);

            // Kept final because the click listener and its confirmation message capture it.
            priceText = prTemp;

            label_price.setText(priceText);

            onClickListener = new View.OnClickListener() {
                // Per-row flag that blocks a second confirmation while one is open; reset by
                // ignoreCallback or at the end of the buy callback.
                boolean pressed = false;

                @Override
                public void onClick(View view) {
                    if (pressed)
                        return;

                    pressed = true;

                    final String tmpTitle = IslandGameManager.localizeId(R.string.warningTitleText);
                    final String tmpMsg = String.format(IslandGameManager.localizeId(R.string.buy_best_building_alert), cellName, priceText);
                    final String tmpBtnOk = IslandGameManager.localizeId(R.string.buttonBuyText);
                    final String tmpBtnCancel = IslandGameManager.localizeId(R.string.cancelText);

                    // Passed both for the cancel button and as the last argument of
                    // AlertDialogHelper.show, so pressed resets on either path.
                    AlertDialogHelper.Callback ignoreCallback = new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            pressed = false;
                        }
                    };

                    AlertDialogHelper.show(tmpTitle, tmpMsg, tmpBtnOk, new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            // Connection and purchase availability are checked again at tap time;
                            // on success purchase and onPurchaseStarted receive the same in-app
                            // id, otherwise a matching error alert is shown.
                            if(ServiceLocator.getNetworkSender().isConnected())
                            {
                                if (PurchaseManager.getInstance().isAvailable()) {
                                    PurchaseManager.getInstance().purchase(inapp);
                                    ServiceLocator.getGameController().onPurchaseStarted(inapp);
                                }
                                else {
                                    final String errorTitle = c.a.getString(R.string.error);
                                    final String btnCloseText = c.a.getString(R.string.buttonCloseText);

                                    AlertDialogHelper.show(errorTitle, IslandGameManager.localizeId(R.string.google_play_unavailable), btnCloseText, null);
                                }
                            }
                            else {
                                final String errorTitle = c.a.getString(R.string.errorConnection);
                                final String errorMsg = c.a.getString(R.string.networkErrorTextPurchaseWindow);
                                final String closeTmp = c.a.getString(R.string.buttonCloseText);

                                AlertDialogHelper.show(errorTitle, errorMsg, closeTmp, null);
                            }

                            pressed = false;
                        }
                    }, tmpBtnCancel, ignoreCallback, ignoreCallback);
                }
            };
        }

        // Both the image and the price container react to taps with the listener chosen in the
        // branches above.
        if (onClickListener != null) {
            image.setOnClickListener(onClickListener);
            imageContainer.setOnClickListener(onClickListener);
        }

        // Any IOException is only printed; a failure while loading the lock image also skips
        // setting the building icon for this row.
        try {

            if ( isLevelLocked(buildingName)) {

                InputStream is = c.a.getAssets().open("build_lock.png");
                Bitmap hhh = BitmapFactory.decodeStream(is);
                ImageView logo = (ImageView) view.findViewById(R.id.image_left_top_corner);
                logo.setImageBitmap(hhh);
            }
            image.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(buildingName)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The info icon has its own listener, so it works for pending rows as well.
        ImageView img = (ImageView) view.findViewById(R.id.infoIcon);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show info window
                BuildingInfoDialog.showWithFlags(buildingName, true, true, true);
            }
        });

        // setPadding takes pixel values, not dp.
        view.setPadding(7, 0, 7, 0);

        view.setTag(inapp);

        return view;
    }

    /**
     * Locked when the building's storage "level" is above the player's session level, e.g.
     * required level 12 with the player at 10.
     */
    private boolean isLevelLocked(String buildingName) {
        HashMap<String, Object> hashMap = ServiceLocator.getStorageRegistry().getBuilding(buildingName);
        int level = CommonUtils.toInt(hashMap.get("level"));
        return ServiceLocator.getSessionInfo().getLevel() < level;
    }

    /**
     * Creates the wait window only when none exists; BlockWindow shows itself in its constructor,
     * so repeated calls do not stack windows.
     */
    private void showWaitDialog() {

        if (waitDialog == null) {

            final String pleaseWait = c.g().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new BlockWindow(new BlockWindow.CancelCallback() {

                // Cancelling the wait abandons the whole window: active is cleared and the main
                // dialog is dismissed, whose listener then removes the notification listeners.
                @Override
                public void onCancel() {

                    hideWaitDialog();
                    SoundPlayer.play(R.raw.mouse_click);
                    active = false;
                    dialog.dismiss();
                }
            }, pleaseWait);
        }
    }

    /**
     * Nulling the field makes repeated calls no-ops and lets showWaitDialog create a fresh window.
     */
    private void hideWaitDialog()
    {
        if (waitDialog != null) {
            waitDialog.close();
            waitDialog = null;
        }
    }
}
