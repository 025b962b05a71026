/*
 * Shows a dialog listing discount packs as tappable cells, each of which opens a
 * DiscountPackDialog for that pack. The static show method checks and sets isShown, then hands
 * construction to c.g().d(). The constructor fills the views, registers two NotificationCenter
 * listeners and shows the dialog. An update notification carrying the matching target id rebuilds
 * the pack list through onUpdate, and a close notification dismisses the dialog. Dismissal runs
 * the final dismiss listener, which clears isShown and unregisters both listeners so a later show
 * can open a new instance.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.DiscountPack;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class ResourcesDiscountDialog {

    private Dialog dialog;
    private NotificationListener closeListener;
    /**
     * Selects which update notifications apply to this dialog, and is passed to DiscountPackDialog
     * when a pack is opened.
     */
    private int targetId = 0;
    /**
     * Static, so one flag covers every instance: show sets it before the dialog exists and the
     * dismiss listener clears it.
     */
    private static boolean isShown = false;
    private NotificationListener updateListener;

    public ResourcesDiscountDialog(ActionCallback callback, HashMap<String, Object> data, int id) {

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.resources_discount);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        isShown = false;
                    }
                });
            }
        });
        this.targetId = id;

        TextView title = (TextView) dialog.findViewById(R.id.textView1);
        // data must hold String values under "title" and "text"; a value of another type makes
        // this cast throw ClassCastException.
        title.setText((String)data.get("title"));

        TextView text = (TextView) dialog.findViewById(R.id.resDiscountText);
        text.setText((String)data.get("text"));

        Button close = (Button)dialog.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });

            }
        });

        // Cancel calls dismiss directly rather than handing it to c.g().d() as the close button
        // does.
        Button cancel = (Button)dialog.findViewById(R.id.but_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Ignore hands the caller's callback to c.g().d() and then dismisses, so the click sound
        // and listener removal run in the same way as for the other buttons.
        Button ignore = (Button)dialog.findViewById(R.id.buttonignore);
        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        callback.execute();
                    }
                });

                dismiss();
            }
        });

        // This is the listener that stays in effect. It clears the single-instance flag and drops
        // the close and update listeners.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShown = false;
                NotificationCenter.getInstance().removeListener(closeListener);
                NotificationCenter.getInstance().removeListener(updateListener);
            }
        });


        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        // Unchecked cast; a missing "packs" key adds no cells and does not fail. Each raw pack map
        // goes through DiscountPack and its toMap result feeds createCell.
        ArrayList<HashMap<String, Object>> packsListData = (ArrayList<HashMap<String, Object>>) data.get("packs");
        if (packsListData != null) {
            for (int i = 0; i < packsListData.size(); i++) {
                final HashMap<String, Object> cell = (new DiscountPack(packsListData.get(i))).toMap();
                View view = createCell(callback, cell);
                layout.addView(view);
            }
        }
        // The first notification argument is a target id and the second the new data. For example,
        // with targetId 3, a notification whose first argument converts to 3 rebuilds the list,
        // and any other id is ignored.
        updateListener = new NotificationListener("ActionUpdateResourcesDiscountWindow") {
            @Override
            public void onNotification(Object paramObject1, Object paramObject2) {
                int targetId=CommonUtils.toInt(paramObject1);
                if(ResourcesDiscountDialog.this.targetId == targetId)
                    onUpdate(callback, paramObject2);
            }
        };
        // Both listeners are registered here and removed only by the dismiss listener, so every
        // path out of this dialog must go through a dismissal.
        NotificationCenter.getInstance().addListener(updateListener);

        // Any NotifyRDWarehouseWindow notification closes this dialog whatever its arguments. It
        // calls dialog.dismiss directly, so no click sound plays.
        closeListener = new NotificationListener("NotifyRDWarehouseWindow") {
            @Override
            public void onNotification(Object o, Object o1) {
                if (dialog != null)
                    dialog.dismiss();
            }
        };
        NotificationCenter.getInstance().addListener(closeListener);
        dialog.show();
    }

    /**
     * Clears every cell, then rebuilds from data["packs"]. If packs is missing or empty the dialog
     * is dismissed instead and the layout stays empty. object must be a HashMap or the cast
     * throws.
     */
    private void onUpdate(ActionCallback callback, Object object) {
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        layout.removeAllViews();
        HashMap<String, Object> data = (HashMap<String, Object>) object;
        ArrayList<HashMap<String, Object>> packsData = (ArrayList<HashMap<String, Object>>) data.get("packs");
        if (packsData != null) {
            if (packsData.size() == 0)
                dialog.dismiss();
            else {
                for (int i = 0; i < packsData.size(); i++) {
                    final HashMap<String, Object> cell = (new DiscountPack(packsData.get(i))).toMap();
                    View view = createCell(callback, cell);
                    layout.addView(view);
                }
            }
        } else
            dialog.dismiss();
    }


    /**
     * Inflates one shop_cell for a pack. It hides the sale and price-type views, shows the Buy
     * label and an xN count, and loads the icon from assets under xmas/. Tapping the cell opens
     * that pack in its own dialog.
     */
    private View createCell(ActionCallback callback, final HashMap<String, Object> pack) {

        View retval = ((LayoutInflater) c.g().b().getApplicationContext().getSystemService("layout_inflater")).inflate(R.layout.shop_cell, null, false);

        RelativeLayout tableCell = (RelativeLayout) retval.findViewById(R.id.table_cell);
        tableCell.setClickable(true);
        tableCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPack(pack);
            }
        });


        RelativeLayout saleLayout = (RelativeLayout) retval.findViewById(R.id.saleLayout);
        saleLayout.setVisibility(View.GONE);


        TextView nameText = (TextView) retval.findViewById(R.id.label_name);
        // This text is replaced further down by the pack's caption, which is the value left on
        // screen.
        nameText.setText((String) pack.get("Title"));

        ImageView imageView = (ImageView)retval.findViewById(R.id.image);

        Bitmap bitmap =null;
        // A missing or unreadable icon is only logged; the cell keeps the layout's default image
        // and is still returned.
        try {
            AssetManager assetManager = c.a.getAssets();
            InputStream buf;
            buf = assetManager.open("xmas/"+(String) pack.get("icon"));
            bitmap = BitmapFactory.decodeStream(buf);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("ResourcesDiscount","icon lost: "+"xmas/"+(String) pack.get("icon"));
        }

        ImageView priceType = (ImageView)retval.findViewById(R.id.price_type);
        priceType.setVisibility(View.GONE);
        TextView priceText = (TextView)retval.findViewById(R.id.label_price);
        priceText.setText(R.string.buttonBuyText);

        TextView nameLabel = (TextView) retval.findViewById(R.id.label_name);
        String label = (String) pack.get("caption");
        nameLabel.setText(label);

        StrokedTextView countLabel = (StrokedTextView) retval.findViewById(R.id.item_count);
        countLabel.setVisibility(View.VISIBLE);
        // The count is concatenated as is, so a count of 5 shows as x5 and a missing key shows as
        // xnull.
        countLabel.setText("x" + pack.get("count"));

        retval.setPadding(7, 7, 7, 7);
        return retval;
    }



    /**
     * Plays the click sound before dismissing. Notification-driven closes call dialog.dismiss
     * directly and make no sound.
     */
    public void dismiss() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    public void openPack(HashMap<String,Object> data) {
        DiscountPackDialog.show(data,false,null,null,targetId);

    }

    /**
     * The flag is set before construction is handed off, so a second call arriving before the
     * first dialog exists is ignored; two quick calls create one dialog.
     */
    public static void show(final ActionCallback callback, final HashMap<String, Object> data,final int id) {

        if (!isShown) {
            isShown = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new ResourcesDiscountDialog(callback, data, id);
                }
            });
        }

    }

    /**
     * Run when the ignore button is pressed.
     */
    public interface ActionCallback {
        void execute();
    }
}
