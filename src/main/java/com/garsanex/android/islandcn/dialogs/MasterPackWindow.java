/*
 * Shows a timed sale dialog that lists a pack's items from a data map, with a countdown and a buy
 * button for one in-app code. showWindow checks the static isShowing flag and defers construction
 * through c.g().d().post. The constructor fills the texts, builds one row per entry of "items"
 * through createItemView, and starts a one-second ticker that updates the timer text and dismisses
 * the dialog at zero. It then shows the dialog at once, or after a background price lookup behind
 * a wait window. Dismissal stops the ticker and clears isShowing through c.g().d().a, while the
 * failure and wait-cancel paths clear it directly. The data map is shared state: it caches "price"
 * and gets "windowBlocked" once a purchase starts.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class MasterPackWindow
{
    private Dialog  dialog;
    private TextView    timerView;
    /**
     * Seconds left on the sale countdown; tick decrements it on the executor thread and clamps it
     * at zero.
     */
    private long remainingSeconds;
    /**
     * Single-thread executor that drives tick once per second; it is shut down on dismiss, on
     * purchase failure and on wait cancel.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Set by showWaitDialog and nulled by hideWaitDialog, so null means no wait window is up.
     */
    private BlockWindow waitDialog;
    /**
     * Static guard shared by all instances, so only one pack window is open or queued at a time.
     */
    private static boolean  isShowing = false;

    /**
     * The flag is set before the runnable is posted, so a second call that arrives before
     * construction runs is also dropped.
     */
    public static void showWindow(final HashMap<String, Object> data, final long seconds) {
        if (isShowing) {
            return;
        }
        isShowing = true;
        Runnable process = new Runnable() {
            @Override
            public void run() {

                new MasterPackWindow(data, seconds);
            }
        };

        c.g().d().post(process);

    }

    /**
     * Runs once from the constructor and then each second on the executor thread, so view changes
     * go through runOnUiThread on the Activity that c.g().b() returns. At zero it stops the
     * executor and dismisses the dialog, which triggers the dismiss listener. The catch also
     * covers the first call from the constructor, when timer has not been assigned yet.
     */
    private void tick() {
        remainingSeconds--;
        // The clamp keeps an extra late tick from going negative: 0 stays 0.
        remainingSeconds = Math.max(remainingSeconds, 0);
        if (remainingSeconds <= 0) {
            try {
                timer.shutdownNow();
            }catch (Exception e){

            }
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        } else {

            String timeText;

            // Counts over a day use TimeFormatter with the flag set, so 90000 s takes this branch,
            // while 86400 s or 3600 s go to CommonUtils.formatDuration.
            if ((int)remainingSeconds > 24*60*60) {
                timeText = TimeFormatter.format((int) remainingSeconds, true);
            } else {
                timeText = CommonUtils.formatDuration((int) remainingSeconds);
            }

            // Copied into a final local so the UI-thread runnable can capture it.
            final String timeText1 = timeText;
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerView.setText(String.format("%s.", timeText1));
                }
            });
        }
    }
    /**
     * Expects the keys "title", "sale_desc", "bubble_text_sale", "inappcode" and
     * "bubble_text_price", an optional "price", and a non-null "items" list. A missing text key
     * leaves the layout's default text in place.
     */
    public MasterPackWindow(final HashMap<String, Object> data, long seconds) {
        Activity activity = c.g().b();

        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.master_pack_view);
        // Common teardown for every dismissal path: it stops the ticker and passes the isShowing
        // reset to c.g().d().a, so a new window can be requested afterwards.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                timer.shutdownNow();
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        isShowing = false;
                    }
                });
            }
        });

        TextView    tv = (TextView)dialog.findViewById(R.id.textView1);
        String  title = (String)data.get("title");
        if (title != null) {
            tv.setText(title);
        }
        tv = (TextView)dialog.findViewById(R.id.sale_desc);
        title = (String) data.get("sale_desc");
        if (title != null) {
            tv.setText(title);
        }
        tv = (TextView)dialog.findViewById(R.id.price1);
        title = (String)data.get("bubble_text_sale");
        if (title != null) {
            tv.setText(title);
        }
        timerView = (TextView)dialog.findViewById(R.id.timer_view);
        Button  closeButton = (Button)dialog.findViewById(R.id.but_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        Button buyButton = (Button)dialog.findViewById(R.id.btn_buy);
        final String  inAppCode = (String)data.get("inappcode");
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "windowBlocked" lives in the shared data map, so it also blocks the button if
                // the same map is shown again; the tap then only logs.
                if(data.containsKey("windowBlocked"))
                {
                    Log.e("MasterPackWindow","Buy-button is blocked");
                }
                else {
                    // Connection is checked first and billing availability second, and each
                    // failure shows its own alert. Every branch closes the dialog afterwards.
                    if (ServiceLocator.getNetworkSender().isConnected()) {
                        if (PurchaseManager.getInstance().isAvailable()) {
                            PurchaseManager.getInstance().purchase(inAppCode);
                            data.put("windowBlocked",true);
                            ServiceLocator.getGameController().onPurchaseStarted(inAppCode);
                        }else{
                            String error = c.a.getString(R.string.error);
                            String close = c.a.getString(R.string.buttonCloseText);
                            String  stUnavailable = IslandGameManager.localizeId(R.string.google_play_unavailable);

                            AlertDialogHelper.show(error,stUnavailable,close,null);
                        }
                    } else {
                        String error = c.a.getString(R.string.errorConnection);
                        String close = c.a.getString(R.string.buttonCloseText);

                        AlertDialogHelper.show(error,c.a.getString(R.string.networkErrorTextPurchaseWindow),close,null);
                    }
                    close();
                }
            }
        });
        final LinearLayout  container = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        ArrayList<HashMap<String, Object>>  items = (ArrayList<HashMap<String, Object>>)data.get("items");
        Iterator<HashMap<String, Object>>   iter = items.iterator();

        // Rows are appended in list order, one per item map.
        while (iter.hasNext()) {
            HashMap<String, Object> iterator = iter.next();
            View      v = createItemView(iterator);
            container.addView(v);
        }
        // Ticking once here fills the timer text before the first scheduled tick a second later; a
        // count of 3600 displays as formatDuration(3599).
        remainingSeconds = seconds;
        tick();
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // A price format without "%s" is shown as it stands; one with "%s" needs "price", taken
        // from the map or from a lookup.
        final TextView bubbleTextPriceView = (TextView)dialog.findViewById(R.id.price2);
        final String  priceFormat = (String)data.get("bubble_text_price");

        if (priceFormat != null) {
            if (!priceFormat.contains("%s")) {
                bubbleTextPriceView.setText(priceFormat);
                dialog.show();

            } else {
                // A cached "price", such as the one written by an earlier lookup below, skips the
                // fetch.
                if (data.containsKey("price")) {
                    String price = (String)data.get("price");
                    bubbleTextPriceView.setText(String.format(priceFormat, price));
                    dialog.show();
                } else {
                    // Error codes passed on to WindowUtils.showConnectionError are 0 when offline,
                    // 2 when billing is unavailable, and 1 when the lookup returns fewer prices
                    // than codes. On these paths the dialog is not shown.
                    if (!ServiceLocator.getNetworkSender().isConnected()) {
                        onPurchaseFailed(0);
                    } else if (!PurchaseManager.getInstance().isAvailable()) {
                        onPurchaseFailed(2);
                    } else {
                        final ArrayList<String>  codes = new ArrayList<String>();
                        codes.add(inAppCode);

                        // The wait window is up before the thread starts, so the posted result can
                        // tell cancellation from completion by waitDialog.
                        showWaitDialog();

                        final Thread t = new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                ArrayList<String>  prices = PurchaseManager.getInstance().getPrices(codes);
                                // A result shorter than the request counts as failure: 0 prices
                                // for 1 code gives failed.
                                final boolean failed = prices.size() != codes.size();
                                String  pr = "";
                                if (prices.size() > 0) {
                                    pr = prices.get(0);
                                    data.put("price",pr);
                                }
                                final String    price = pr;

                                // The result returns through c.g().d().post, the same route
                                // showWindow uses for construction, instead of touching waitDialog
                                // and the views from the fetch thread.
                                c.g().d().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The wait dialog is gone only if it was cancelled.
                                        if (waitDialog == null) {
                                            return;
                                        }
                                        if (failed) {
                                            onPurchaseFailed(1);
                                        } else {
                                            String  buttonText = String.format(priceFormat, price);
                                            bubbleTextPriceView.setText(buttonText);
                                            hideWaitDialog();
                                            dialog.show();
                                        }
                                    }
                                });

                            }
                        });
                        t.start();
                    }
                }
            }

        } else {
            dialog.show();

        }
    }

    /**
     * Shared exit for the price path. It shows the error, removes any wait window, stops the
     * ticker and clears isShowing directly, because the dialog has not been shown at this point.
     */
    private void onPurchaseFailed(int error) {
        WindowUtils.showConnectionError(error);
        hideWaitDialog();
        timer.shutdownNow();
        isShowing = false;
    }

    /**
     * Inflates a masterpack_cell row and fills its icon, caption and count from the item's "type",
     * "name" and "count". The icon's click listener opens an info window chosen by type. A null
     * type gives no icon, no caption and no listener.
     */
    private View createItemView(HashMap<String, Object>  data) {
        RelativeLayout  v = null;

        Activity activity = c.g().b();

        LayoutInflater  i = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        v = (RelativeLayout)i.inflate(R.layout.masterpack_cell, null, false);

        ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
        Bitmap      bmp = null;

        View.OnClickListener listener = null;

        final String  type = (String)data.get("type");
        final String  name = (String)data.get("name");
        // Parsed through CommonUtils.toInt for the blueprint windows; the count label below reads
        // the raw value separately.
        final int count = CommonUtils.toInt(data.get("count"));
        String  imageName = null;
        String  caption = null;
        int partIndex = 0;
        // for a blueprint part the info window is opened by the blueprint's name
        String  targetName = name;

        ImageView   im = (ImageView)v.findViewById(R.id.imageView3);
        try {
            if (type != null)
            {
                // contains("blueprint") matches both "blueprint" and "blueprint_part"; the part
                // case is then split off by exact match.
                if(type.contains("blueprint"))
                {
                    BlueprintManager    bm = ServiceLocator.getSessionInfo().getBlueprintParts();
                    if(type.equals("blueprint_part"))
                    {
                        // The parsed entry supplies the blueprint name and the part number, which
                        // the icon, the caption and the click listener all use.
                        BlueprintEntry blueprintEntry = bm.parseItem(name);

                        partIndex = blueprintEntry.getNumber();
                        final String blueprintName = blueprintEntry.getBlueprintName();
                        targetName = blueprintName;
                        bmp = bm.createShopIcon(blueprintName,String.valueOf(partIndex), false, false);
                        caption = bm.getShortDescription(blueprintName, partIndex);
                    }
                    else
                    {
                        bmp = bm.createShopIcon(name,null, false, false);
                        caption = bm.getBlueprintName(name);
                    }
                }
                else if (type.equals("building"))
                {
                    caption = IslandGameManager.localize(name);
                    // A NullPointerException from the building-icon lookup is logged and leaves
                    // bmp null, so the row still gets its caption.
                    try {
                        bmp = BitmapFactory.decodeStream(GraphicsUtils.openBuildingIcon(name));
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }

                }
                else if (type.equals("stat")) {
                    caption = IslandGameManager.localize(name);
                    // Stat icons come from the assets root as "big_<name>.png"; the fallback types
                    // use "icons/" plus the resource manager's icon path.
                    String imageName1 = "big_" + name + ".png";
                    imageName = imageName1;
                    try {
                        bmp = BitmapFactory.decodeStream(c.a.getAssets().open(imageName));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    caption = rm.getLocalizedName(name);
                    imageName = "icons/" + rm.getIconPath(name);
                    try {
                        bmp = BitmapFactory.decodeStream(c.a.getAssets().open(imageName));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            im.setImageBitmap(bmp);
        }
        catch (Exception exc)
        {
            // Any other failure while picking the icon is logged with imageName, which is still
            // null for blueprint and building rows.
            Log.e("MasterPack", "icon lost: " + imageName);
        }


        final TextView  labelNameView = (TextView)v.findViewById(R.id.label_name);
        labelNameView.setText(caption);
        TextView  labelCountView = (TextView)v.findViewById(R.id.label_count);
        // The cast requires "count" to be stored as an Integer here, while the parse above accepts
        // any form toInt handles.
        String  textValue = String.valueOf((Integer)data.get("count"));
        if (textValue != null) {
            labelCountView.setText(String.valueOf(textValue));
        }

        if (type != null) {
            // Blueprint rows open BlueprintWindow with the blueprint name; part rows also pass the
            // parsed part index.
            if (type.contains("blueprint")) {
                final String blueprintName = targetName;
                final int shortNumber = partIndex;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (type.equals("blueprint")) {
                            BlueprintWindow.show(blueprintName, count, false);
                        } else if (type.equals("blueprint_part")) {
                            BlueprintWindow.show(blueprintName, shortNumber, count, false);
                        }
                    }
                };
            } else if (!type.equals("stat")) {
                final String bName = name;
                if (type.equals("building")) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BuildingInfoDialog.showWithFlag(bName, true, true);
                        }
                    };
                } else if (type.equals("cert")) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Certificates named "build_..." open building info for the rest of
                            // the name: "build_farm" becomes "farm" once the 6-character prefix is
                            // dropped.
                            if (bName.startsWith("build_")) {
                                BuildingInfoDialog.showWithFlag(bName.substring(6), true, true);
                            } else {
                                WindowUtils.showItemInfo(bName);
                            }
                        }
                    };
                } else {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WindowUtils.showItemInfo(bName);
                        }
                    };
                }
            }
        }

        im.setOnClickListener(listener);

        return  v;
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener does the rest of the teardown.
     */
    public void close()
    {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }
    /**
     * Creates the wait window only once. Cancelling it stops the ticker and clears isShowing
     * directly, because the pack dialog may not have been shown yet, and then dismisses.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            String  waitText = c.g().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new BlockWindow(new BlockWindow.CancelCallback() {
                @Override
                public void onCancel() {
                    hideWaitDialog();
                    SoundPlayer.play(R.raw.mouse_click);
                    timer.shutdownNow();
                    isShowing = false;
                    dialog.dismiss();
                }
            },waitText);
        }
    }

    /**
     * Can be called repeatedly. Nulling the field is what the posted price result checks.
     */
    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.close();
            waitDialog = null;
        }
    }
}
