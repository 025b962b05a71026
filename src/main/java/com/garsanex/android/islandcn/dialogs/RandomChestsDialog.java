/*
 * Shows a chest-pack dialog, at most one at a time. Its title, text and icon come from a settings
 * map, with fallbacks chosen by imageIndex. A horizontal strip lists the pack's item codes, each
 * with its own icon and info tap. The take button goes through a static purchase lock to an
 * affordability check and then RandomChestsEvent.applyRandomBonus. A "NotifyRandomChestPackBought"
 * listener relabels the button while the dialog is open and is removed on dismiss. The arrow
 * images are greyed with a zero-saturation filter when the strip is at either end.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;
import com.garsanex.android.islandcn.events.RandomChestsEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class RandomChestsDialog {
    /**
     * Set by show before construction is posted and cleared only by the dismiss listener; show
     * does nothing while it is true.
     */
    private static boolean isShowing = false;
    /**
     * Static, so it spans dialog instances. It is set when take is pressed and cleared by a
     * refused affordability check or by resetPurchaseLock.
     */
    private static boolean purchaseInProgress;

    /**
     * Keys read: title, text, icon, price, free_chest, free_chest_given and list.
     */
    private HashMap<String, Object> options;
    private Dialog dialog;
    private NotificationListener boughtListener;
    /**
     * Read from "price" through CommonUtils.toLong; shown on the button and charged unless the
     * chest is free.
     */
    private long price;
    /**
     * Same view as the strip filled below; the scroll code measures item widths from it.
     */
    private LinearLayout itemsLayout = null;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Builds and shows the dialog in one step, so it must run where a Dialog may be created; show
     * posts it for that reason.
     */
    public RandomChestsDialog(HashMap<String, Object> settings, int imageIndex) {
        options = settings;

        Activity game = c.g().b();
        dialog = new Dialog(game, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.random_chests_pack_view);
        // Unregistering here keeps a closed dialog from being relabelled by later notifications.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                RandomChestsDialog.isShowing = false;
                if (boughtListener != null) {
                    NotificationCenter.getInstance().removeListener(boughtListener);
                }
            }
        });

        Button closeButton = (Button)dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        String title = (String) options.get("title");
        TextView dialogTitle = (TextView)dialog.findViewById(R.id.title);
        // A non-empty title wins. Otherwise imageIndex 1 picks the second default name and any
        // other index picks the first.
        if (title != null && !title.equals("")) {
            dialogTitle.setText((String) settings.get("title"));
        } else {
            switch (imageIndex) {
                case 0:
                    dialogTitle.setText(IslandGameManager.localizeId(R.string.random_chest_default_name_1));
                    break;
                case 1:
                    dialogTitle.setText(IslandGameManager.localizeId(R.string.random_chest_default_name_2));
                    break;
                default:
                    dialogTitle.setText(IslandGameManager.localizeId(R.string.random_chest_default_name_1));
                    break;
            }
        }

        TextView dialogText = (TextView)dialog.findViewById(R.id.event_description);
        String text = (String) options.get("text");
        if (text != null && !text.equals("")) {
            dialogText.setText(text);
        }

        ImageView eventImageView = (ImageView)dialog.findViewById(R.id.event_icon);
        Bitmap bitmap = null;
        String image = (String) options.get("icon");
        // Example: with no icon, imageIndex 0 loads "icons/chests/magician_hat_1.png". A failed
        // load keeps the layout's image.
        if (image != null && !image.equals("")) {
            try {
                bitmap = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/chests/" + image));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                bitmap = BitmapFactory.decodeStream(c.g().b().getAssets().open(String.format("icons/chests/magician_hat_%d.png", imageIndex + 1)));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (bitmap != null) {
            eventImageView.setImageBitmap(bitmap);
        }

        this.price = CommonUtils.toLong(settings.get("price"));
        Button button = (Button)dialog.findViewById(R.id.btn_take);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!purchaseInProgress) {
                    purchaseInProgress = true;

                    long originalPrice = price;
                    // Free means "free_chest" is present and "free_chest_given" is absent or
                    // false, for example {free_chest, free_chest_given=true} pays full price. The
                    // second value must be a Boolean or the cast fails.
                    boolean isFree = options.containsKey("free_chest");
                    if (isFree) {
                        isFree = !(options.containsKey("free_chest_given") ? ((Boolean) options.get("free_chest_given")).booleanValue() : false);
                    }

                    if (isFree) {
                        originalPrice = 0;
                    }

                    // A free chest is still checked with zero, and applyRandomBonus charges the
                    // price. Only a refused check releases the lock here.
                    if (!ServiceLocator.getSessionInfo().canAffordMoney2(-originalPrice)) {
                        WindowUtils.showNotEnoughMoney(1);
                        purchaseInProgress = false;
                    }
                    else {
                        RandomChestsEvent.applyRandomBonus(originalPrice, options);
                    }
                }
            }
        });

        LinearLayout itemLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        // "list" must hold item-code strings; if it is missing, the strip stays empty.
        ArrayList<String> items = (ArrayList<String>) options.get("list");
        if (items != null) {
            for (String code : items) {
                itemLayout.addView(createCell(code));
            }
        }

        itemsLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);

        leftArrow = (ImageView)dialog.findViewById(R.id.arrowLeft);
        rightArrow = (ImageView)dialog.findViewById(R.id.arrowRight);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollLeft(scrollView);

            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollRight(scrollView);
            }

        });

        // Zero saturation draws the arrow in grey. The left arrow starts grey because the strip
        // begins at scroll 0.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        leftArrow.setColorFilter(filter);

        // Re-tints the arrows on every touch and returns false so the scroll view still scrolls.
        // The end test assumes equal item widths, for example 5 items 100 px wide in a 300 px view
        // reach the right end at scrollX 200.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (itemsLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(filter);
                        rightArrow.setColorFilter(null);
                    } else if (scrollView.getScrollX()+scrollView.getWidth() >= itemsLayout.getChildAt(0).getWidth() *
                            itemsLayout.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(filter);
                    }
                    else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }

                }


                return false;
            }
        });

        // updateButtonText re-reads options each time, so a change to the free keys shows up after
        // a purchase.
        boughtListener = new NotificationListener("NotifyRandomChestPackBought") {
            @Override
            public void onNotification(Object sender, Object info) {
                updateButtonText();
            }
        };

        NotificationCenter.getInstance().addListener(boughtListener);

        // Sets the label once before the first notification can arrive.
        updateButtonText();

        dialog.show();

    }

    /**
     * Static entry point. The flag is set before the post so a second call made before
     * construction runs is ignored.
     */
    public static void show(final HashMap<String, Object> settings, final int imageIndex) {
        if (!isShowing) {
            isShowing = true;

            Runnable runnable = new Runnable() {
                public void run() {
                    new RandomChestsDialog(settings, imageIndex);
                }
            };

            c.g().d().post(runnable);
        }
    }

    /**
     * Uses the ResourceManager type when there is one. For null or "none": currencies become
     * "stat" with "exp" renamed to "xp". A code whose text after the last underscore is an integer
     * becomes "blueprint_part". Anything else becomes "blueprint". The type then picks the icon
     * source and the info handler.
     */
    private View createCell(String code) {
        LayoutInflater inflater = (LayoutInflater)c.g().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.random_chests_pack_cell, null, false);
        ResourceManager rm = ServiceLocator.getSessionInfo().getResources();

        Bitmap bitmap = null;
        int index = -1;
        ImageView icon = (ImageView)itemView.findViewById(R.id.imageView3);

        String type = rm.getType(code);
        if (type == null || type.equals("none")) {
            if (isCurrency(code)) {
                if (code.equals("exp")) {
                    code = "xp";
                }

                type = "stat";
            } else if (code.contains("_")) {
                // Example: "ship_3" parses "3" and becomes blueprint_part; "big_ship" throws
                // NumberFormatException and becomes blueprint.
                int pos = code.lastIndexOf("_") + 1;
                try {
                    Integer.parseInt(code.substring(pos));
                    type = "blueprint_part";
                }
                catch (Exception e) {
                    e.printStackTrace();
                    type = "blueprint";
                }
            } else {
                type = "blueprint";
            }
        }

        if (type.contains("blueprint")) {
            BlueprintManager manager = ServiceLocator.getSessionInfo().getBlueprintParts();

            if (type.equals("blueprint_part")) {
                // parseItem splits the code into blueprint name and part number. code then holds
                // just the name, so the info tap opens that blueprint at that part.
                BlueprintEntry entry = manager.parseItem(code);
                index = entry.getNumber();

                code = entry.getBlueprintName();
                bitmap = manager.createShopIcon(code, String.valueOf(index), false, false);
            } else {
                bitmap = manager.createShopIcon(code, null, false, false);
            }
        }
        else if (type.equals("building")) {
            try {
                // A NullPointerException while decoding the building icon leaves the cell without
                // an icon.
                bitmap = BitmapFactory.decodeStream(GraphicsUtils.openBuildingIcon(code));
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        else {
            String path;
            // Example: stat "money1" loads "big_money1.png" from the asset root. Other types load
            // "icons/" plus the resource manager's icon path.
            if (type.equals("stat")) {
                path = new StringBuilder().append("big_").append(code + ".png").toString();
            } else if (!type.equals("blueprint")) {
                path = "icons/" + rm.getIconPath(code);
            } else {
                path = null;
            }

            try {
                bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        }

        ImageView infoIcon = (ImageView)itemView.findViewById(R.id.imageView2);
        View.OnClickListener listener = null;

        // stat hides the info icon but keeps its space and gets no handler. For cert, a "build_"
        // prefix opens building info for the rest of the code, for example "build_mill" opens
        // "mill".
        if (type != null) {
            if (type.contains("blueprint")) {
                infoIcon.setVisibility(View.VISIBLE);

                final String iconType = type;
                final String name = code;
                final int position = index;
                listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (iconType.equals("blueprint")) {
                            BlueprintWindow.show(name, 1);
                        } else if (iconType.equals("blueprint_part")) {
                            BlueprintWindow.show(name, position, 1);
                        }
                    }
                };
            }
            else if (type.equals("stat")) {
                infoIcon.setVisibility(View.INVISIBLE);
            }
            else if (type.equals("building")) {
                infoIcon.setVisibility(View.VISIBLE);

                final String iname = code;
                listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        BuildingInfoDialog.showWithFlag(iname, true, true);
                    }
                };
            }
            else if (type.equals("cert")) {
                infoIcon.setVisibility(View.VISIBLE);

                final String iname = code;
                listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (iname.startsWith("build_")) {
                            String buildingName = iname.substring("build_".length());
                            BuildingInfoDialog.showWithFlag(buildingName, true, true);
                        }
                        else {
                            WindowUtils.showItemInfo(iname);
                        }
                    }
                };
            }
            else {
                infoIcon.setVisibility(View.VISIBLE);

                final String iname = code;
                listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(iname);
                    }
                };
            }
        }

        // The item icon and the info icon share one handler, so a tap on either does the same
        // thing.
        if (listener != null) {
            infoIcon.setOnClickListener(listener);
            icon.setOnClickListener(listener);
        }

        return itemView;
    }

    /**
     * Covers both "exp" and "xp", since createCell renames "exp" before building the stat path.
     */
    private boolean isCurrency(String code) {
        return code.equals("exp") || code.equals("xp") || code.equals("money1") ||
                code.equals("money2");
    }

    /**
     * Snaps back to the previous item boundary. With 100 px items, scrollX 250 goes to 200 and 200
     * goes to 100, while 0 stays put. The arrows are then re-tinted with the same test as the
     * touch listener.
     */
    private void scrollLeft(HorizontalScrollView scrollView) {
        int scrollX = scrollView.getScrollX();

        if (itemsLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int itemWidth = itemsLayout.getChildAt(0).getWidth();
            int delta = scrollX % itemWidth;

            if (delta != 0) {
                scrollView.scrollTo(scrollX - delta, scrollView.getScrollY());
            } else if (delta == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX - itemWidth, scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= itemWidth *
                    itemsLayout.getChildCount()) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps forward to the next item boundary, so delta is always between 1 and itemWidth. With
     * 100 px items, scrollX 250 goes to 300 and 200 goes to 300. HorizontalScrollView.scrollTo
     * clamps at the end of the content.
     */
    private void scrollRight(HorizontalScrollView scrollView) {
        int scrollX = scrollView.getScrollX();

        if (itemsLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int itemWidth = itemsLayout.getChildAt(0).getWidth();
            int delta = itemWidth - scrollX % itemWidth;

            if (delta != 0) {
                scrollView.scrollTo(scrollX + delta, scrollView.getScrollY());
            } else if (delta == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX + itemWidth, scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= itemWidth *
                    itemsLayout.getChildCount()) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * The free label, with the currency icon hidden, appears only when "free_chest" is present and
     * "free_chest_given" is absent. Otherwise the price is formatted into
     * random_chests_open_button2.
     */
    private void updateButtonText() {
        TextView textView = (TextView)dialog.findViewById(R.id.btn_close_text);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.buy_for_icon);

        String text;
        if (options.containsKey("free_chest") &&
                !options.containsKey("free_chest_given")) {
            text = IslandGameManager.localizeId(R.string.random_chests_open_button_free);
            imageView.setVisibility(View.GONE);
        } else {

            text = String.format(IslandGameManager.localizeId(R.string.random_chests_open_button2), price);
            imageView.setVisibility(View.VISIBLE);
        }

        textView.setText(text);
    }

    /**
     * Static so the purchase flow can release the lock without a dialog reference; after an
     * accepted take, this is the only release.
     */
    public static void resetPurchaseLock() {
        purchaseInProgress = false;
    }
}
