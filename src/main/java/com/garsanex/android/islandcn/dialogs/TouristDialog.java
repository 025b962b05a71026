/*
 * Builds and shows a single modal dialog with a title, an image, a description, and rows for two
 * currencies, experience, energy and up to two or three resources; each row is shown only when its
 * amount applies. The static entry points first check and set the shared isShowing flag and call
 * d.b().a(false). They then post the constructor through c.g().d(), so building the view happens
 * later inside that Runnable. The dismiss listener clears the flag and calls d.b().a(true), which
 * undoes both steps however the dialog closes. When a ButtonCallback is given, its
 * onAgree/onDisagree results decide whether a button press closes the dialog.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class TouristDialog {

    /**
     * Delegates to showFull with two resource slots and the default localized button labels; the
     * energy row stays hidden on this path.
     */
    public static void show(String title, String ingame_icon, String text, int money1, int money2, int xp, ArrayList<HashMap<String, Object>> resources, ButtonCallback callback) {
        showFull(title, ingame_icon, text, money1, money2, xp, resources, callback, false, null, null);
    }
    /**
     * Wraps one resource into the list form the constructor reads, e.g. ("wood", 5) becomes
     * [{name=wood, count=5}], and passes energy through so the energy row can appear; the call is
     * dropped while another tourist dialog is showing.
     */
    public static void showWithResource(final String title, final String ingame_icon, final String text, final int money1, final int money2, final int xp, final String resourceName, final int resourceCount, final int energy, final ButtonCallback callback) {
        // The flag is set before posting, so a second call that arrives before the Runnable runs
        // is ignored; only the dismiss listener clears it.
        if(!isShowing) {
            isShowing = true;
            // Paired with d.b().a(true) in the dismiss listener, so each accepted show call is
            // balanced by one dismissal.
            d.b().a(false);
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> resource = new HashMap<>();
                    resource.put("name", resourceName);
                    resource.put("count", resourceCount);
                    ArrayList<HashMap<String, Object>> resources = new ArrayList<>();
                    resources.add(resource);
                    new TouristDialog(title, ingame_icon, text, money1, money2, xp, resources, energy, "", callback, false, null, null);
                }
            });
        }
    }
    /**
     * three_resources adds a third resource slot; a null agree_text or disagree_text falls back to
     * the localized "agreeText" or "disagreeText" keys.
     */
    public static void showFull(final String title, final String ingame_icon, final String text, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final ButtonCallback callback, final boolean three_resources, final String agree_text, final String disagree_text) {
        if(!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    // Energy is passed as 0 and target_island as empty, so the energy row is
                    // hidden for this path.
                    new TouristDialog(title, ingame_icon, text, money1, money2, xp, resources, 0, "", callback, three_resources, agree_text, disagree_text);
                }
            });
        }
    }

    private Dialog dialog;
    private ButtonCallback callback;
    /**
     * Static, so it is shared by every instance: it is set by the entry points and reset on
     * dismissal, and volatile makes each read see the latest write.
     */
    private static volatile boolean isShowing = false;

    /**
     * image may be an asset path (String) or a Bitmap; any other type leaves the layout's image
     * untouched. target_island is not read here.
     */
    public TouristDialog(String name, Object image, String desc, int money1, int money2, int xp, ArrayList<HashMap<String, Object>> resources, int action_energy, String target_island, final ButtonCallback callback, boolean three_resources, String agree_text, String disagree_text) {
        this.callback = callback;

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.tourist_view);

        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        title.setText(name);

        // Without a callback both choice buttons get no listeners and keep the labels from the
        // layout, so only the close button and back dismiss the dialog.
        if(callback != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.textView6);
            TextView tv2 = (TextView) dialog.findViewById(R.id.TextView01);
            Button butFirst = (Button) dialog.findViewById(R.id.but_first);
            if(agree_text != null)
                tv.setText(agree_text);
            else
                tv.setText(IslandGameManager.localize("agreeText"));
            Button butSecond = (Button) dialog.findViewById(R.id.but_second);
            if(disagree_text != null)
                tv2.setText(disagree_text);
            else
                tv2.setText(IslandGameManager.localize("disagreeText"));
            butFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playClickSound();

                    // close starts as true, so a callback that returns false keeps the dialog open
                    // after the press, e.g. when the agree action cannot go ahead.
                    boolean close = true;
                    if(callback != null)
                        close = callback.onAgree();

                    if(close)
                        dialog.dismiss();
                }
            });
            butSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playClickSound();
                    boolean close = true;
                    if(callback != null)
                        close = callback.onDisagree();

                    if(close)
                        dialog.dismiss();
                }
            });
        }

        ImageView image_view = (ImageView) dialog.findViewById(R.id.image);

        TextView textInfo = (TextView) dialog.findViewById(R.id.text_info);
        textInfo.setText(desc);

        // A String is opened as an asset through c.a; a missing file prints the stack trace and
        // leaves the image empty without aborting the dialog.
        if(image instanceof String) {
            try {
                InputStream ims = c.a.getAssets().open((String)image);
                Bitmap image_object = BitmapFactory.decodeStream(ims);
                image_view.setImageBitmap(image_object);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(image instanceof Bitmap) {
            try {
                image_view.setImageBitmap((Bitmap)image);
            } catch (Exception e1) {
            }
        }

        RelativeLayout layout_money1 = (RelativeLayout) dialog.findViewById(R.id.layout_money1);
        TextView money_text1 = (TextView) dialog.findViewById(R.id.text_money1);
        RelativeLayout layout_money2 = (RelativeLayout) dialog.findViewById(R.id.layout_money2);
        TextView money_text2 = (TextView) dialog.findViewById(R.id.text_money2);
        RelativeLayout layout_xp = (RelativeLayout) dialog.findViewById(R.id.layout_xp);
        TextView xp_text = (TextView) dialog.findViewById(R.id.text_xp);
        RelativeLayout layout_energy = (RelativeLayout) dialog.findViewById(R.id.layout_energy);
        TextView energy_text = (TextView) dialog.findViewById(R.id.text_energy);
        ImageView image_energy = (ImageView) dialog.findViewById(R.id.image_energy);

        // Visibility rules differ per row: xp and money2 show only when positive, while money1
        // shows whenever it is nonzero. A negative money1 is painted red, so -50 appears as a red
        // "-50" and 0 hides the row.
        if(xp > 0) {
            layout_xp.setVisibility(View.VISIBLE);
            xp_text.setText("" + String.valueOf(xp));
        } else {
            layout_xp.setVisibility(View.GONE);
        }
        if(money1 != 0) {
            layout_money1.setVisibility(View.VISIBLE);
            money_text1.setText("" + String.valueOf(money1));
            if(money1 < 0)
                money_text1.setTextColor(Color.RED);
        } else
            layout_money1.setVisibility(View.GONE);

        if(money2 > 0) {
            layout_money2.setVisibility(View.VISIBLE);
            money_text2.setText("" + String.valueOf(money2));
        } else
            layout_money2.setVisibility(View.GONE);

        // Slots are filled in list order and capped at the slot count, so five entries with
        // three_resources false fill only two slots. Each entry needs an Integer "count" and a
        // String "name". A zero count leaves that slot's visibility as the layout defines it.
        if(resources != null) {
            int[] resource_layouts;
            int resource_count = 0;
            if(three_resources) {
                resource_layouts = new int[]{R.id.layout_resources, R.id.layout_resources2, R.id.layout_resources3};
                resource_count = Math.min(resource_layouts.length, resources.size());

            } else {
                resource_layouts = new int[]{R.id.layout_resources, R.id.layout_resources2};
                resource_count = Math.min(resource_layouts.length, resources.size());
            }
            for (int i = 0; i < resource_count; i += 1) {
                RelativeLayout layout = (RelativeLayout) dialog.findViewById(resource_layouts[i]);
                HashMap<String, Object> obj = resources.get(i);
                int count = (Integer) obj.get("count");
                if (count != 0) {
                    String resource_type = (String) obj.get("name");
                    layout.setVisibility(View.VISIBLE);
                    bindResource(layout, count, resource_type);
                }
            }
        }
        // The energy icon is loaded from assets only when the row is shown; a load failure is
        // logged and the row still shows its number.
        if(action_energy > 0) {
            try {
                InputStream ims = c.a.getAssets().open("action_energy_drop.png");
                Bitmap image_object = BitmapFactory.decodeStream(ims);
                image_energy.setImageBitmap(image_object);
            } catch (Exception e) {
                Log.e("AwardsWindow", "icon lost");
            }
            layout_energy.setVisibility(View.VISIBLE);
            energy_text.setText("" + String.valueOf(action_energy));
        } else
            layout_energy.setVisibility(View.GONE);

        Button button_close = (Button) dialog.findViewById(R.id.but_close);
        // cancel() rather than dismiss() runs the cancel listener for the click sound, and
        // cancelling also dismisses, which triggers the dismiss listener.
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Runs on every dismissal, whether from agree, disagree, the close button or back, so the
        // flag reset and the a(true) call cannot be skipped by any of those paths.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
                d.b().a(true);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The click is queued through c.g().d().a rather than played inline, unlike the
                // agree/disagree handlers, which play it directly.
                c.g().d().a(new Runnable() {
                    public void run() {
                        playClickSound();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Resolves the type's large icon path through the session's ResourceManager under "icons/" and
     * trims transparent borders before display. A failed load is logged with the path and leaves
     * the image empty, and the count is still written, in red when negative.
     */
    private void bindResource(RelativeLayout layout, int count, String type) {
        TextView text = (TextView) layout.findViewById(R.id.text_resources);
        ImageView image_view = (ImageView) layout.findViewById(R.id.image_resources);
        String file_name = "icons/" + ServiceLocator.getSessionInfo().getResources().getLargeIconPath(type);

        try {
            InputStream ims = c.a.getAssets().open(file_name);
            Bitmap image_object = BitmapFactory.decodeStream(ims);
            image_object = GraphicsUtils.trimTransparent(image_object);
            image_view.setImageBitmap(image_object);
        } catch (Exception e) {
            Log.e("AwardsWindow", "icon lost: " + file_name);
        }
        text.setText(String.valueOf(count));

        if(count < 0)
            text.setTextColor(Color.RED);
    }

    private void playClickSound() { SoundPlayer.play(R.raw.mouse_click); }


    /**
     * Each method returns whether the dialog should close after the press; true dismisses it.
     */
    public interface ButtonCallback {
        boolean onAgree();
        boolean onDisagree();
    }
}
