/*
 * Builds and shows a modal event window that compares the player's count of one resource against
 * six chest costs, then shows prices, take labels, a progress bar and bought marks. The static
 * show method gates creation with the shared isShowing flag and defers the constructor into a
 * Runnable handed to post. The constructor reads the params keys "resource", "title", "text",
 * "chests" and the optional "bought", parses the costs, wires taps to DonatPursuitPackWindow.show
 * and registers two NotificationCenter listeners that either dismiss the window or rerun update.
 * update, refreshChests and updateProgress each re-read the resource count from ServiceLocator and
 * depend on the cost fields, so the costs must be parsed before any of them runs.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.g.c;

public class DonatPursuitDialog {
    /**
     * Static, so it is shared by every instance; show refuses to build a new window while it is
     * true, and each dismiss, cancel or close path sets it back to false.
     */
    private static boolean isShowing = false;
    /**
     * Recounted from zero on every update that carries a "bought" list; reaching 6 closes the
     * window.
     */
    private int boughtCount = 0;
    /**
     * Costs are indexed by the chest's "id" value (1 to 6), not by its list position; a chest
     * whose id never appears keeps cost 0, which every non-negative point count meets.
     */
    private int cost1 = 0;
    private int cost2 = 0;
    private int cost3 = 0;
    private int cost4 = 0;
    private int cost5 = 0;
    private int cost6 = 0;
    private Dialog dialog;
    private String resourceName;
    private TextView chest1Price;
    private TextView chest2Price;
    private TextView chest3Price;
    private TextView chest4Price;
    private TextView chest5Price;
    private TextView chest6Price;
    private ImageView chest1Image;
    private ImageView chest2Image;
    private ImageView chest3Image;
    private ImageView chest4Image;
    private ImageView chest5Image;
    private ImageView chest6Image;
    private TextView pointsText;
    private ProgressBar progressBar;
    private Button closeButton;
    private NotificationListener closeAction;
    private NotificationListener updateAction;
    private CountdownTimerView popup;
    private StrokedTextView finishedText;

    /**
     * Fills the views from params, wires every tap and both notification listeners, attaches the
     * countdown and shows the dialog only after all of that is done.
     */
    public DonatPursuitDialog(long time, final HashMap<String, Object> params) {
        // The object returned by c.g().b() serves as the Dialog's Context, and the same object's
        // assets are used later to load the chest images.
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.donatpursuit_view);

        // Both the dismiss and the cancel path clear isShowing, so a back press or an outside tap
        // still lets a later show call build a new window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                isShowing = false;
            }
        });

        closeButton = (Button) dialog.findViewById(R.id.close_window);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                close();
            }
        });

        Button okButton = (Button) dialog.findViewById(R.id.button_close);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                close();
            }
        });

        // resourceName must be assigned before any points lookup, because the label,
        // refreshChests, updateProgress and update all count this resource.
        resourceName = (String) params.get("resource");
        finishedText = (StrokedTextView) dialog.findViewById(R.id.finished_text);
        finishedText.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        // The maximum of 100 matches the 0 to 100 scale that updateProgress computes.
        progressBar.setMax(100);

        StrokedTextView title = (StrokedTextView) dialog.findViewById(R.id.title);
        title.setText((String) params.get("title"));

        TextView message = (TextView) dialog.findViewById(R.id.event_description);
        // The description is parsed as HTML, so tags in the "text" value render as formatting
        // rather than literal text.
        message.setText(Html.fromHtml((String) params.get("text")));

        pointsText = (TextView) dialog.findViewById(R.id.points);
        // Read once here for the first label and the price rule below; update re-reads it every
        // time it runs.
        long myPoints = ServiceLocator.getSessionInfo().getResources().getCount(resourceName);
        pointsText.setText(String.format("%s %d", IslandGameManager.localizeId(R.string.youHaveTextText), myPoints));

        // Cost parsing must finish before the price loop and before refreshChests and
        // updateProgress, which compare points against these fields.
        ArrayList chests_params = (ArrayList) params.get("chests");
        Iterator<HashMap<String, Object>> iterator = chests_params.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> curChestParams = iterator.next();
            // An id outside 1 to 6 is ignored, and if two entries share an id, the later entry's
            // cost wins.
            switch (CommonUtils.toInt(curChestParams.get("id"))) {
                case 1:
                    cost1 = CommonUtils.toInt(curChestParams.get("cost"));
                    break;
                case 2:
                    cost2 = CommonUtils.toInt(curChestParams.get("cost"));
                    break;
                case 3:
                    cost3 = CommonUtils.toInt(curChestParams.get("cost"));
                    break;
                case 4:
                    cost4 = CommonUtils.toInt(curChestParams.get("cost"));
                    break;
                case 5:
                    cost5 = CommonUtils.toInt(curChestParams.get("cost"));
                    break;
                case 6:
                    cost6 = CommonUtils.toInt(curChestParams.get("cost"));
                    break;
            }
        }

        chest1Price = (TextView) dialog.findViewById(R.id.chest1_price);
        chest2Price = (TextView) dialog.findViewById(R.id.chest2_price);
        chest3Price = (TextView) dialog.findViewById(R.id.chest3_price);
        chest4Price = (TextView) dialog.findViewById(R.id.chest4_price);
        chest5Price = (TextView) dialog.findViewById(R.id.chest5_price);
        chest6Price = (TextView) dialog.findViewById(R.id.chest6_price);

        // Prices are shown for affordable chests and the next two after the last affordable one
        int[] chestCosts = new int[] {cost1, cost2, cost3, cost4, cost5, cost6};
        TextView[] priceTextViews = new TextView[] {chest1Price, chest2Price, chest3Price, chest4Price, chest5Price, chest6Price};
        // Index of the last chest seen so far that is affordable. With costs 10, 20, 30, 40, 50,
        // 60 and 25 points, chests 1 and 2 show prices (maxCostId becomes 1), chests 3 and 4 show
        // prices as 1 and 2 steps past it, and chests 5 and 6 keep "???". With no affordable
        // chest, it stays -1, so only chests 1 and 2 show prices.
        int maxCostId = -1;
        for (int i = 0; i < priceTextViews.length; i++) {
            priceTextViews[i].setText("???");
            // Costs are not assumed to ascend; a cheaper chest later in the list moves maxCostId
            // forward again and reopens the two-step window after it.
            if (chestCosts[i] <= myPoints) {
                priceTextViews[i].setText(String.valueOf(chestCosts[i]));
                maxCostId = i;
            } else {
                if (i - maxCostId <= 2) {
                    priceTextViews[i].setText(String.valueOf(chestCosts[i]));
                }
            }
        }

        // Sets the default background for all six labels; refreshChests then switches the
        // affordable ones to the full background.
        chest1Price.setBackgroundResource(R.drawable.score);
        chest2Price.setBackgroundResource(R.drawable.score);
        chest3Price.setBackgroundResource(R.drawable.score);
        chest4Price.setBackgroundResource(R.drawable.score);
        chest5Price.setBackgroundResource(R.drawable.score);
        chest6Price.setBackgroundResource(R.drawable.score);

        chest1Image = (ImageView) dialog.findViewById(R.id.chest1_image);
        chest2Image = (ImageView) dialog.findViewById(R.id.chest2_image);
        chest3Image = (ImageView) dialog.findViewById(R.id.chest3_image);
        chest4Image = (ImageView) dialog.findViewById(R.id.chest4_image);
        chest5Image = (ImageView) dialog.findViewById(R.id.chest5_image);
        chest6Image = (ImageView) dialog.findViewById(R.id.chest6_image);

        // Array order must match chestImageViews below, because index i pairs each closed-chest
        // image with chest view i.
        String[] imagePaths = new String[] {"icons/chests/event_leatherchest_02.png",
                                            "icons/chests/event_woodenchest_02.png",
                                            "icons/chests/event_chest6_closed.png",
                                            "icons/chests/event_chest5_closed.png",
                                            "icons/chests/event_metalchest_02.png",
                                            "icons/chests/event_goldenchest_02.png"};
        ImageView[] chestImageViews = new ImageView[] {chest1Image, chest2Image, chest3Image, chest4Image, chest5Image, chest6Image};
        for (int i = 0; i < chestImageViews.length; i++) {
            Bitmap image = null;
            try {
                // If the asset cannot be opened, image stays null, and setImageBitmap(null) leaves
                // that chest view without a picture.
                image = BitmapFactory.decodeStream(c.g().b().getAssets().open(imagePaths[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
            chestImageViews[i].setImageBitmap(image);
        }

        // Bought marks are applied only when params carries a "bought" list; update(null) still
        // refreshes the points label, the chests and the progress bar.
        if (params.containsKey("bought")) {
            update(params);
        } else {
            update(null);
        }
        // These run directly in the constructor, so the labels and bar are filled from the parsed
        // costs regardless of when the Runnable posted by update runs.
        refreshChests();
        updateProgress();

        Button infoButton = (Button) dialog.findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {

                 // Both the info button and the event icon open the bank through BankNavigator and
                 // then close this window, which plays the click sound and clears isShowing.
                 BankNavigator.open();
                 close();
             }
        });

        ImageView eventIcon = (ImageView) dialog.findViewById(R.id.event_icon);
        eventIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BankNavigator.open();
                close();
            }
        });

        // Click targets are taken by list position 0 to 5, while costs were matched by "id"; the
        // list must hold at least six entries, or ArrayList.get throws IndexOutOfBoundsException.
        ArrayList chestsList = (ArrayList) params.get("chests");
        final HashMap<String, Object> chest1 = (HashMap<String, Object>) chestsList.get(0);
        final HashMap<String, Object> chest2 = (HashMap<String, Object>) chestsList.get(1);
        final HashMap<String, Object> chest3 = (HashMap<String, Object>) chestsList.get(2);
        final HashMap<String, Object> chest4 = (HashMap<String, Object>) chestsList.get(3);
        final HashMap<String, Object> chest5 = (HashMap<String, Object>) chestsList.get(4);
        final HashMap<String, Object> chest6 = (HashMap<String, Object>) chestsList.get(5);

        // The image and the price label of each chest open the same pack window with the chest's
        // map, the resource name and its opened-chest image; update turns both off once the chest
        // is bought.
        chest1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest1, resourceName, "icons/chests/event_leatherchest_01.png");
            }
        });

        chest2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest2, resourceName, "icons/chests/event_woodenchest_01.png");
            }
        });

        chest3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest3, resourceName, "icons/chests/event_chest6_opened.png");
            }
        });

        chest4Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest4, resourceName, "icons/chests/event_chest5_opened.png");
            }
        });

        chest5Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest5, resourceName, "icons/chests/event_metalchest_01.png");
            }
        });

        chest6Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest6, resourceName, "icons/chests/event_goldenchest_01.png");
            }
        });

        chest1Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest1, resourceName, "icons/chests/event_leatherchest_01.png");
            }
        });

        chest2Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest2, resourceName, "icons/chests/event_woodenchest_01.png");
            }
        });

        chest3Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest3, resourceName, "icons/chests/event_chest6_opened.png");
            }
        });

        chest4Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest4, resourceName, "icons/chests/event_chest5_opened.png");
            }
        });

        chest5Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest5, resourceName, "icons/chests/event_metalchest_01.png");
            }
        });

        chest6Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DonatPursuitPackWindow.show(chest6, resourceName, "icons/chests/event_goldenchest_01.png");
            }
        });

        // Listens for "ActionCloseDonatPursuit" and dismisses this window only if its dialog is
        // currently showing.
        closeAction = new NotificationListener("ActionCloseDonatPursuit") {
            @Override
            public void onNotification(Object param1, Object param2) {

                if (!dialog.isShowing()) {
                    return;
                }
                isShowing = false;
                dialog.dismiss();
            }
        };

        // Listens for "ActionUpdateDonatPursuitWindow" and passes the second notification argument
        // to update, which expects null or a map that may contain "bought".
        updateAction = new NotificationListener("ActionUpdateDonatPursuitWindow") {
            @Override
            public void onNotification(Object param1, Object param2) {

                if (!dialog.isShowing()) {
                    return;
                }
                update(param2);
            }
        };

        NotificationCenter.getInstance().addListener(closeAction);
        NotificationCenter.getInstance().addListener(updateAction);

        // Attaches a countdown for the given time to this dialog, with opaque yellow given as the
        // colour argument.
        popup = new CountdownTimerView(dialog, time, Color.argb(255, 255, 255, 0), 15, null, false, true, false);

        // The dialog is shown last, so every view and listener is in place before the first tap or
        // notification can arrive.
        dialog.show();
    }

    /**
     * Builds at most one window at a time; a call made while isShowing is true is dropped, not
     * queued.
     */
    public static void show(final long time, final HashMap<String, Object> params) {

        if (!isShowing) {
            // The flag is set before posting, so a second call that arrives before the Runnable
            // runs is also refused.
            isShowing = true;

            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new DonatPursuitDialog(time, params);
                }
            });
        }
    }

    /**
     * Plays the click sound before dismissing. The flag is cleared here as well as in the dismiss
     * listener, so it is false after close returns.
     */
    private void close() {

        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
        isShowing = false;
    }

    /**
     * Redraws the points label, the chest labels, the progress bar and the bought marks inside a
     * Runnable passed to post; param2 may be null, and then only the first three are redrawn.
     */
    public void update(final Object param2) {

        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                // The count is read inside the Runnable, so it reflects the value at the moment
                // the Runnable runs, not the moment update was called.
                long myPoints = ServiceLocator.getSessionInfo().getResources().getCount(resourceName);
                String popupText = String.format("%s %d", IslandGameManager.localizeId(R.string.youHaveTextText), myPoints);
                pointsText.setText(popupText);
                // refreshChests runs before the bought marks, so a bought chest ends with the done
                // text and full background even when it is also affordable.
                refreshChests();
                updateProgress();

                // Casting null succeeds, which is why the null check can come after the cast.
                HashMap<String, Object> params = (HashMap<String, Object>) param2;

                if (param2 != null && params.containsKey("bought")) {
                    ArrayList bought = (ArrayList) params.get("bought");
                    // Recounted from zero, so repeated updates with the same list do not add up.
                    boughtCount = 0;
                    // contains uses equals, so only list elements equal to Integer 1 match; an
                    // element of another numeric type with the same value does not.
                    if (bought.contains(1)) {
                        chest1Price.setText(R.string.done_spec_char);
                        chest1Price.setBackgroundResource(R.drawable.score_full);
                        chest1Price.setClickable(false);
                        chest1Price.setTextSize(17.0f);
                        chest1Image.setClickable(false);
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/event_leatherchest_01.png"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The null check keeps the closed-chest image when the opened one cannot
                        // be loaded.
                        if (image != null) {
                            chest1Image.setImageBitmap(image);
                        }

                        boughtCount += 1;
                    }
                    if (bought.contains(2)) {
                        chest2Price.setText(R.string.done_spec_char);
                        chest2Price.setBackgroundResource(R.drawable.score_full);
                        chest2Price.setClickable(false);
                        chest2Price.setTextSize(17.0f);
                        chest2Image.setClickable(false);
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/event_woodenchest_01.png"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (image != null) {
                            chest2Image.setImageBitmap(image);
                        }

                        boughtCount += 1;
                    }
                    if (bought.contains(3)) {
                        chest3Price.setText(R.string.done_spec_char);
                        chest3Price.setBackgroundResource(R.drawable.score_full);
                        chest3Price.setClickable(false);
                        chest3Price.setTextSize(17.0f);
                        chest3Image.setClickable(false);
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/event_chest6_opened.png"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (image != null) {
                            chest3Image.setImageBitmap(image);
                        }

                        boughtCount += 1;
                    }
                    if (bought.contains(4)) {
                        chest4Price.setText(R.string.done_spec_char);
                        chest4Price.setBackgroundResource(R.drawable.score_full);
                        chest4Price.setClickable(false);
                        chest4Price.setTextSize(17.0f);
                        chest4Image.setClickable(false);
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/event_chest5_opened.png"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (image != null) {
                            chest4Image.setImageBitmap(image);
                        }

                        boughtCount += 1;
                    }
                    if (bought.contains(5)) {
                        chest5Price.setText(R.string.done_spec_char);
                        chest5Price.setBackgroundResource(R.drawable.score_full);
                        chest5Price.setClickable(false);
                        chest5Price.setTextSize(17.0f);
                        chest5Image.setClickable(false);
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/event_metalchest_01.png"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (image != null) {
                            chest5Image.setImageBitmap(image);
                        }

                        boughtCount += 1;
                    }
                    if (bought.contains(6)) {
                        chest6Price.setText(R.string.done_spec_char);
                        chest6Price.setBackgroundResource(R.drawable.score_full);
                        chest6Price.setClickable(false);
                        chest6Price.setTextSize(17.0f);
                        chest6Image.setClickable(false);
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/event_goldenchest_01.png"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (image != null) {
                            chest6Image.setImageBitmap(image);
                        }

                        boughtCount += 1;
                    }

                    // All chests taken: nothing left to show
                    if (boughtCount == 6 && dialog.isShowing()) {
                        // close also plays the click sound and clears isShowing; the isShowing
                        // check above keeps a second full update from dismissing twice.
                        close();
                    }
                }
            }
        });

    }

    /**
     * Restyles each price label by comparing the current count with its cost: cost met or exceeded
     * means full background, white text with a black shadow and the take label; otherwise the
     * default background and brown text without a shadow.
     */
    private void refreshChests() {

        long myPoints = ServiceLocator.getSessionInfo().getResources().getCount(resourceName);
        // The comparison is inclusive, so points exactly equal to cost1 already count as
        // affordable.
        if (myPoints >= cost1) {
            chest1Price.setBackgroundResource(R.drawable.score_full);
            chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest1Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
            chest1Price.setText(R.string.soc_action_take);
            chest1Price.setTextSize(11.0f);
        } else {
            // The else branch leaves the text as it was, so an unaffordable chest keeps its price
            // or "???" from the constructor, or whatever text was set on it last.
            chest1Price.setBackgroundResource(R.drawable.score);
            chest1Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest1Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (myPoints >= cost2) {
            chest2Price.setBackgroundResource(R.drawable.score_full);
            chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest2Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
            chest2Price.setText(R.string.soc_action_take);
            chest2Price.setTextSize(11.0f);
        } else {
            chest2Price.setBackgroundResource(R.drawable.score);
            chest2Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest2Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (myPoints >= cost3) {
            chest3Price.setBackgroundResource(R.drawable.score_full);
            chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest3Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
            chest3Price.setText(R.string.soc_action_take);
            chest3Price.setTextSize(11.0f);
        } else {
            chest3Price.setBackgroundResource(R.drawable.score);
            chest3Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest3Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (myPoints >= cost4) {
            chest4Price.setBackgroundResource(R.drawable.score_full);
            chest4Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest4Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
            chest4Price.setText(R.string.soc_action_take);
            chest4Price.setTextSize(11.0f);
        } else {
            chest4Price.setBackgroundResource(R.drawable.score);
            chest4Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest4Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (myPoints >= cost5) {
            chest5Price.setBackgroundResource(R.drawable.score_full);
            chest5Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest5Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
            chest5Price.setText(R.string.soc_action_take);
            chest5Price.setTextSize(11.0f);
        } else {
            chest5Price.setBackgroundResource(R.drawable.score);
            chest5Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest5Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (myPoints >= cost6) {
            chest6Price.setBackgroundResource(R.drawable.score_full);
            chest6Price.setTextColor(Color.argb(255, 255, 255, 255));
            chest6Price.setShadowLayer(2.0f, 0, 0, Color.argb(255, 0, 0, 0));
            chest6Price.setText(R.string.soc_action_take);
            chest6Price.setTextSize(11.0f);
        } else {
            chest6Price.setBackgroundResource(R.drawable.score);
            chest6Price.setTextColor(Color.argb(255, 87, 41, 0));
            chest6Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
    }

    // Maps the current points onto the progress bar segments between the chest costs
    private void updateProgress() {

        // Stays 0.0 only if none of the branches below matches.
        double percent = 0.0;
        double curPoints = Long.valueOf(ServiceLocator.getSessionInfo().getResources().getCount(resourceName)).doubleValue();

        // Inside the first band the bar fills to at most 2; for example, cost1 = 100 and 50 points
        // give 50 / 100 * 2 = 1.0. If cost1 is 0 and the count is 0, 0.0 / 0 gives NaN, and the
        // int cast below turns it into 0.
        if (curPoints <= cost1) {
            percent = curPoints / cost1 * 2.0;
        } else if ((curPoints > cost1) && (curPoints <= cost2)) {
            // Each later band starts at a fixed base and adds a fraction of its own width; for
            // example, cost1 = 100, cost2 = 300 and 200 points give 15 + 100 / 200 * 4 = 17.
            percent = 15.0 + (curPoints - cost1) / (cost2 - cost1) * 4.0;
        } else if ((curPoints > cost2) && (curPoints <= cost3)) {
            percent = 31.0 + (curPoints - cost2) / (cost3 - cost2) * 4.0;
        } else if ((curPoints > cost3) && (curPoints <= cost4)) {
            percent = 48.0 + (curPoints - cost3) / (cost4 - cost3) * 3.0;
        } else if ((curPoints > cost4) && (curPoints <= cost5)) {
            percent = 64.0 + (curPoints - cost4) / (cost5 - cost4) * 3.0;
        } else if ((curPoints > cost5) && (curPoints < cost6)) {
            // This band excludes cost6 itself, so reaching exactly cost6 falls through to the full
            // bar below.
            percent = 80.0 + (curPoints - cost5) / (cost6 - cost5) * 4.0;
        } else if (curPoints >= cost6) {
            percent = 100.0;
        }

        // The cast truncates toward zero, so 16.9 becomes 16 and a value from the last band such
        // as 83.99 becomes 83.
        progressBar.setProgress((int) percent);
    }

}
