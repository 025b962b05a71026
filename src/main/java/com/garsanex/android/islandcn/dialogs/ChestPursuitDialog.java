/*
 * Builds and shows a modal list of the actions that earn points in a "chestPursuit" event: an
 * optional walkers cell, an optional boss cell, then one cell per building taken from the supplied
 * data map. show() guards against duplicates with a static flag and defers construction to a
 * posted Runnable; the constructor checks that the event id exists, inflates the cells, wires the
 * close buttons and registers a notification listener. Every close path (buttons, cancel, dismiss,
 * the "ActionCloseChestPursuit" notification) clears the static flag, and the dismiss listener
 * also unregisters the notification listener. Building cells read prices, discounts and lock
 * levels from the storage registry, and tourist cells take their texts from the data map or from
 * localized fallback keys.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2d.g.c;

public class ChestPursuitDialog {
    // Flag to prevent multiple dialogs opening
    private static boolean sDialogShown = false;
    /**
     * Created once per instance in the constructor; every listener and close() dismiss this same
     * dialog.
     */
    private Dialog dialog;
    /**
     * Event payload shared by both cell builders; the keys read from it are "buildings",
     * "walkers", "boss", the title and message keys, "style", "points_name" and "points_name_2".
     */
    private HashMap<String, Object> data;

    /**
     * Kept in a field so the dismiss listener can unregister the same instance; that listener
     * reads the field when the dialog is dismissed, which is after the assignment near the end of
     * the constructor.
     */
    private NotificationListener closeEventHandler;

    // Creates dialog when called
    public static void show(final HashMap<String, Object> data, final int eventId) {
        // The flag is set here, before the Runnable runs, so a second call made before the first
        // dialog exists still returns early.
        if (sDialogShown)
            return;
        sDialogShown = true;
        c.g().d().post(
                new Runnable() {
                    @Override
                    public void run() {
                        new ChestPursuitDialog(data, eventId);
                    }
                }
        );
    }

    /**
     * Every exit has to leave sDialogShown in a consistent state: the early return when the event
     * is missing clears it, and after show() the dismiss, cancel and close paths clear it.
     */
    public ChestPursuitDialog(final HashMap<String, Object> data, int eventId) {
        dialog = new Dialog(c.g().b(),
                R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.chestpursuitbuildings_view);
        this.data = data;

        GameEvent event = null;
        List<GameEvent> events = ServiceLocator.getItemRegistry().getEventsByName("chestPursuit", true);
        // The loop has no break, so if several events share the id the last one wins; the event is
        // only used to decide whether to continue.
        for (GameEvent e : events) {
            if (e.getId() == eventId) {
                event = e;
            }
        }

        if (event == null) {
            sDialogShown = false;
            return;
        }

        // Creates reference to list of buildings if there are any
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) data
                .get("buildings");

        // Creates reference to title and text strings if they
        // exist
        String title = (String) data.get("building_title");
        String text = (String) data.get("building_text");

        // Creates title and text views to set related strings
        // to
        TextView dialogTitle = (TextView) dialog
                .findViewById(R.id.title);
        TextView dialogText = (TextView) dialog
                .findViewById(R.id.text);

        // Sets title and text in the title and text views
        dialogTitle.setText(title);
        dialogText.setText(text);

        // Dismisses the dialog if there are no buildings
        if (buildings == null) {
            dialog.dismiss();
        }

        // Resets the shown flag when the dialog is dismissed or
        // cancelled
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogBox) {
                sDialogShown = false;
                NotificationCenter.getInstance().removeListener(closeEventHandler);
            }
        });
        // Only clears the flag; unregistering closeEventHandler is left to the dismiss listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sDialogShown = false;
            }
        });

        Button closeButton = (Button) dialog
                .findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button cancelButton = (Button) dialog
                .findViewById(R.id.but_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Sets and fills list of buildings with cells
        LinearLayout list = (LinearLayout) dialog
                .findViewById(R.id.linearLayout1);

        HashMap<String, Object> walkers = (HashMap<String, Object>) data.get("walkers");
        // A section gets a cell only when its "count" is non-zero, and "point_drop" and "energy"
        // must be Strings holding integers, otherwise the cast or Integer.valueOf throws. The
        // walkers cell is added before the boss cell, and both come before the building cells.
        if (walkers != null && CommonUtils.toInt(walkers.get("count")) != 0)
            list.addView(createTouristCell(Integer.valueOf((String) walkers.get("point_drop")), Integer.valueOf((String) walkers.get("energy")), false));

        HashMap<String, Object> boss = (HashMap<String, Object>) data.get("boss");
        if (boss != null && CommonUtils.toInt(boss.get("count")) != 0)
            list.addView(createTouristCell(Integer.valueOf((String) boss.get("point_drop")), Integer.valueOf((String) boss.get("energy")), true));

        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                list.addView(createBuildingCell(buildings.get(i)));
            }
        }

        // Closes dialog when the close notification is sent
        closeEventHandler = new NotificationListener(
                "ActionCloseChestPursuit") {
            @Override
            public void onNotification(final Object sender,
                                 final Object notificationData) {
                sDialogShown = false;
                dialog.dismiss();
            }
        };
        // Registration comes last, after all cells are built, so the handler is only added for a
        // dialog that is about to be shown.
        NotificationCenter.getInstance().addListener(closeEventHandler);

        dialog.show();
    }

    /**
     * The click sound plays first, then the dismiss listener runs, which also unregisters the
     * notification listener.
     */
    private void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
        sDialogShown = false;
    }

    /**
     * Each call inflates its own cell view. pointsCount becomes the "+N" badge and energyCount the
     * price next to the energy icon.
     */
    private View createTouristCell(int pointsCount, int energyCount, boolean isBoss) {
        View view;

        LayoutInflater inflater = (LayoutInflater) c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.chestpursuitbuildings_cell, null, false);

        final String title;
        final String message;
        // Chooses the data keys for the title and message. A boss cell uses the boss keys only
        // when "boss_title" exists; otherwise it falls through to the walkers keys if
        // "walkers_title" exists, else to the fixed "tourists" / "touristsPursuitInfo2" keys. For
        // example, a boss cell whose data has only "walkers_title" shows the walkers texts.
        if (data.containsKey("boss_title") && isBoss) {
            title = "boss_title";
            message = "boss_message";
        }
        else if (data.containsKey("walkers_title")) {
            title = "walkers_title";
            message = "walkers_message";
        }
        else {
            title = "tourists";
            message = "touristsPursuitInfo2";
        }

        String titleLabel;
        // When the data map has no value for the chosen key, the key itself is passed to the
        // localizer, so the fixed fallback keys only ever resolve this way.
        if (data.get(title) == null) {
            titleLabel = IslandGameManager.localize(title);
        }
        else {
            titleLabel = (String)data.get(title);
        }

        RelativeLayout cellView = (RelativeLayout) view.findViewById(R.id.table_cell);
        cellView.setClickable(true);
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alertTitle;
                if (data.get(title) == null) {
                    alertTitle = IslandGameManager.localize(title);
                }
                else {
                    alertTitle = (String)data.get(title);
                }

                // Both branches run the message through String.format with "points_name" as the
                // single argument, so a message containing %s gets the points name inserted. For
                // example, "Earn %s here" with points_name "pearls" becomes "Earn pearls here".
                String alertMessage;
                if (data.get(message) == null) {
                    alertMessage = IslandGameManager.localize(message);
                    alertMessage = String.format(alertMessage, data.get("points_name"));
                }
                else {
                    alertMessage = (String)data.get(message);
                    alertMessage = String.format(alertMessage, data.get("points_name"));
                }

                AlertDialogHelper.show(alertTitle, alertMessage, IslandGameManager.localize("buttonOkText"), null);
            }
        });

        ImageView saleImage = (ImageView) view.findViewById(R.id.image_sale);
        saleImage.setVisibility(View.GONE);

        TextView nameText = (TextView) view.findViewById(R.id.label_name);
        nameText.setText(titleLabel);

        String style;
        // An empty "style" counts as no style, which selects the diamond assets below. For
        // example, style "gold" selects pursuit_gold.png, and no style selects
        // pursuit_diamond.png.
        if (data.containsKey("style") && !data.get("style").equals(""))
            style = (String) data.get("style");
        else
            style = null;

        String resourceImage;
        if (style == null || style.equals(""))
            resourceImage = "pursuit_diamond.png";
        else
            resourceImage = String.format("pursuit_%s.png", style);

        ImageView buildingImage = (ImageView) view
                .findViewById(R.id.image);

        try {
            // Boss cells add a suffix to the style before choosing the tourist icon. For example,
            // style "gold" gives tourist_gold_boss.png for the boss and tourist_gold.png for
            // walkers.
            if (isBoss)
                style += "_boss";

            String tourist;
            if (style == null)
                tourist = "tourist_diamond.png";
            else
                tourist = String.format("tourist_%s.png", style);

            // Loads tourist icon from assets
            InputStream _trashInput = c.a
                    .getAssets().open(tourist);

            Bitmap _pixels = BitmapFactory.decodeStream(_trashInput);

            buildingImage.setImageBitmap(_pixels);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageView img5 = (ImageView) view.findViewById(R.id.image_resource);
        try {
            // Loads resource icon from assets
            InputStream _trashInput = c.g().b().getAssets().open(resourceImage);

            Bitmap _pixels = BitmapFactory.decodeStream(_trashInput);

            img5.setImageBitmap(_pixels);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageView priceTypeImage = (ImageView) view
                .findViewById(R.id.price_type);
        // Tourist cells always show the price as energy, unlike building cells, which choose a
        // currency.
        priceTypeImage.setBackgroundResource(R.drawable.energy);

        TextView priceText = (TextView) view.findViewById(R.id.label_price);
        priceText.setText(String.valueOf(energyCount));

        ImageView actionImage = (ImageView) view
                .findViewById(R.id.image_action);
        actionImage.setVisibility(View.GONE);

        StrokedTextView pursuitpointsText = (StrokedTextView)view.findViewById(R.id.pursuitpoints_count);
        // For example, pointsCount 15 is shown as "+15".
        pursuitpointsText.setText(String.format("+%1$d", pointsCount));

        // The padding is in pixels, not dp, and building cells use the same value.
        view.setPadding(7, 7, 7, 7);
        return view;
    }

    // Creates a building cell
    @SuppressWarnings("unchecked")
    private View createBuildingCell(final HashMap< String, Object> info) {
        View view;

        final String _buildingName = String
                .valueOf(info.get("name"));

        final String pointName = (String) data.get("points_name_2");

        // The copy receives "points_name_2" without writing it into the map held in the data's
        // "buildings" list. clone() is shallow, so nested values are still shared.
        final HashMap<String, Object> buildingInfo = (HashMap<String, Object>)info.clone();
        buildingInfo.put("points_name_2", pointName);

        // Inflates cell template
        LayoutInflater inflater = (LayoutInflater) c
                .g().b().getApplicationContext()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.chestpursuitbuildings_cell,
                null, false);

        RelativeLayout cellView = (RelativeLayout) view
                .findViewById(R.id.table_cell);
        cellView.setClickable(true);
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingInfoDialog.showWithOptions(_buildingName, buildingInfo);
            }
        });

        ImageView saleImage = (ImageView) view.findViewById(R.id.image_sale);

        HashMap<String, Object> buildInfo = ServiceLocator.getStorageRegistry().getBuilding(_buildingName);
        // The sale badge appears only for a positive "discount", which must be stored as an
        // Integer. If no bitmap could be loaded, the badge is still made visible but keeps the
        // image from the layout.
        if (buildInfo.containsKey("discount") && (Integer) buildInfo.get("discount") > 0) {
            saleImage.setVisibility(View.VISIBLE);

            Bitmap _pixels = loadSaleBitmap((Integer) buildInfo.get("discount"));
            if (_pixels != null)
                saleImage.setImageBitmap(_pixels);
        } else {
            saleImage.setVisibility(View.GONE);
        }

        // Sets the title to the localized building name
        TextView nameText = (TextView) view.findViewById(R.id.label_name);
        nameText.setText(localize(_buildingName));

        ImageView buildingImage = (ImageView) view
                .findViewById(R.id.image);

        try {
            buildingImage.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(_buildingName)));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ImageView img4 = (ImageView) view
                .findViewById(R.id.price_type);

        // For example, money1 = 0 and money2 = 5 give type 2 (piastre icon) and the text "5",
        // while money1 = 30 gives type 1 (dollar icon) and "30".
        int _type = getPriceType(_buildingName);
        switch (_type) {
            case 1:
                img4.setBackgroundResource(R.drawable.dollars_small);
                break;
            case 2:
                img4.setBackgroundResource(R.drawable.piastr_small);
                break;
            default:
                img4.setVisibility(View.GONE);
                break;
        }

        TextView priceText = (TextView) view.findViewById(R.id.label_price);
        priceText.setText(getPriceText(_buildingName));

        ImageView img6 = (ImageView) view
                .findViewById(R.id.image_action);


        // String.valueOf turns a missing action into "null"; an action that matches none of the
        // branches leaves the icon with the background from the layout.
        String action = String.valueOf(info.get("action"));
        if (action.equals("build")) {
            img6.setBackgroundResource(R.drawable.chestpursuit_build);
        } else if (action.equals("collect")) {
            img6.setBackgroundResource(R.drawable.chestpursuit_profit);
        } else if (action.equals("upgrade")) {
            img6.setBackgroundResource(R.drawable.chestpursuit_upgrade);
        } else if (action.equals("repair")) {
            img6.setBackgroundResource(R.drawable.chestpursuit_repair);
        } else if (action.equals("destroy")) {
            img6.setBackgroundResource(R.drawable.chestpursuit_destroy);
        }

        Bitmap _pixels = null;
        // The lock overlay is set only for locked buildings. If decoding fails, the lock image is
        // set to null.
        if (isLocked(_buildingName)) {
            try {
                InputStream _trashInput = c.a
                        .getAssets().open("build_lock.png");

                _pixels = BitmapFactory.decodeStream(_trashInput);
            } catch (IOException e) {
                e.printStackTrace();
            }

            ImageView lock = (ImageView) view.findViewById(R.id.image_lock);
            lock.setImageBitmap(_pixels);
        }

        String style;
        if (data.containsKey("style") && !data.get("style").equals(""))
            style = (String) data.get("style");
        else
            style = null;

        String resourceImage;
        if (style == null || style.equals(""))
            resourceImage = "pursuit_diamond.png";
        else
            resourceImage = String.format("pursuit_%s.png", style);

        ImageView img5 = (ImageView) view.findViewById(R.id.image_resource);
        try {
            // Loads resource icon from assets
            InputStream _trashInput = c.g().b().getAssets().open(resourceImage);

            _pixels = BitmapFactory.decodeStream(_trashInput);

            img5.setImageBitmap(_pixels);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StrokedTextView pursuitpointsText = (StrokedTextView)view.findViewById(R.id.pursuitpoints_count);
        // "points" must be a String holding an integer; for example, "10" is shown as "+10".
        pursuitpointsText.setText(String.format("+%1$d", Integer.valueOf((String) info.get("points"))));

        view.setPadding(7, 7, 7, 7);
        return view;
    }

    private String localize(String key) {
        return IslandGameManager.localize(key);
    }

    /**
     * Dollars win only when they are positive; otherwise the piastre amount is shown, or an empty
     * string if neither is set. This matches the choice in getPriceType, which treats a missing or
     * zero money1 as piastres.
     */
    private String getPriceText(String name) {
        HashMap<String, Object> info = ServiceLocator.getStorageRegistry().getBuilding(name);

        Object dollars = info.get("money1");
        if (dollars != null && (Integer) dollars > 0) {
            return "" + (Integer) dollars;
        } else {
            Object piastres = info.get("money2");
            if (piastres != null) {
                return "" + (Integer) piastres;
            } else
                return "";
        }
    }

    /**
     * Returns 2 when money1 is missing or zero, else 1, so getPriceType itself never returns the
     * other values the caller's switch handles.
     */
    private int getPriceType(String name) {
        HashMap<String, Object> info = ServiceLocator.getStorageRegistry().getBuilding(name);

        Object dollars = info.get("money1");
        if (dollars == null || (Integer) dollars == 0) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Tries the discount-specific image first; for example, 20 gives "sale/sale_20.png". Any
     * exception or a failed decode falls back to "sale/sale.png", and if that also fails the
     * result is null, which the caller checks.
     */
    private Bitmap loadSaleBitmap(int discount) {
        Bitmap pixels = null;

        String path = String.format("sale/sale_%d.png", discount);

        try {
            InputStream trashInput = c.a.getAssets().open(path);
            pixels = BitmapFactory.decodeStream(trashInput);
        } catch (Exception e) {
            pixels = null;
        }

        if (pixels == null) {
            try {
                InputStream trashInput = c.a.getAssets().open("sale/sale.png");
                pixels = BitmapFactory.decodeStream(trashInput);
            } catch (Exception e) {
                pixels = null;
            }
        }

        return pixels;
    }

    /**
     * A missing "level" is converted by CommonUtils.toInt. For example, a player at level 4 sees a
     * building that requires level 5 as locked, while at level 5 it is unlocked.
     */
    private boolean isLocked(String name) {
        // Creates integer for build lock requirement
        int lockRequirement = CommonUtils.toInt(ServiceLocator.getStorageRegistry().getBuilding(name).get("level"));
        // Checks if player level is less than required amount
        int level = ServiceLocator.getSessionInfo().getLevel();
        return level < lockRequirement;
    }
}
