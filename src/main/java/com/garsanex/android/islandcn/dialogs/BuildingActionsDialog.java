/*
 * Shows a modal dialog offering three speed-up actions for one building and passes the chosen
 * action to the building registry. show() allows only one dialog at a time through the static
 * sDialogShown flag. It calls d.b().a(false) and c.g().p(), then posts the dialog's construction
 * through c.g().d(). The constructor builds the content, adds one action cell per option through
 * addActionView, and starts a Countdown from the building's remaining time; when that countdown
 * finishes, it dismisses the dialog. Each dismissal runs onDialogDismissed through c.g().d().a,
 * which clears the flag, stops the countdown and makes the matching calls d.b().a(true) and
 * c.g().q().
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.Countdown;
import com.garsanex.android.islandcn.DisplayConstants;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class BuildingActionsDialog {

    /**
     * Static, so it guards across instances: while it is true, further show() calls do nothing,
     * and only onDialogDismissed resets it.
     */
    private static boolean sDialogShown = false;

    private Dialog dialog;
    /**
     * Assigned near the end of the constructor, so it can still be null, which is why
     * onDialogDismissed checks it.
     */
    private Countdown countdown;

    /**
     * The flag is set before construction is posted, so a second call that arrives before the
     * posted Runnable runs is already rejected.
     */
    public static void show(final Building building) {

        if (!sDialogShown) {
            sDialogShown = true;

            d.b().a(false);
            c.g().p();
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new BuildingActionsDialog(building);
                }
            });
        }
    }


    /**
     * Reached from the dismiss listener. The flag check makes the body run once per shown dialog,
     * so d.b().a(true) and c.g().q() are called once to match the calls made in show().
     */
    private void onDialogDismissed() {
        if (sDialogShown) {
            sDialogShown = false;
            if (countdown != null) {
                countdown.stop();
            }
            d.b().a(true);
            c.g().q();
        }
    }

    private BuildingActionsDialog(final Building building) {

        dialog = new Dialog(c.g().b(),R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_actions);
        // Routing cleanup through the dismiss listener covers every way out: cancel() from the
        // close button, and dismiss() from an action or the countdown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        onDialogDismissed();
                    }
                });
            }
        });
        Button but = (Button) dialog.findViewById(R.id.but_close);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                // Dialog.cancel() also fires the dismiss listener, so onDialogDismissed runs for
                // the close button too.
                dialog.cancel();
            }
        });
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(IslandGameManager.localizeId(R.string.speedupUpgrade));


        // the clicked action is identified by the id of the button's parent cell
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (building != null)
                {
                    SoundPlayer.play(R.raw.mouse_click);
                    switch (((View)v.getParent()).getId())
                    {
                        // These ids match the viewId values passed to addActionView below: 1 calls
                        // instantSpeedup, 2 calls speedup and 3 calls speedupAlt. Any other id
                        // makes no registry call but still dismisses the dialog.
                        case 1:
                            ServiceLocator.getSceneHost().getBuildingRegistry().instantSpeedup(building);
                            break;
                        case 2:
                            ServiceLocator.getSceneHost().getBuildingRegistry().speedup(building);
                            break;
                        case 3:
                            ServiceLocator.getSceneHost().getBuildingRegistry().speedupAlt(building);
                            break;
                    }
                    // Reached only when building is non-null; with a null building, a tap does
                    // nothing, not even dismiss.
                    dialog.dismiss();
                }

            }
        };

        LinearLayout topLayout = (LinearLayout)dialog.findViewById(R.id.actions_layout);

        // Each price is cast to long before formatting. Every icon passed here is a drawable id
        // rather than -1, so all three cells show a price icon.
        addActionView(topLayout,1, R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint,
                CommonUtils.formatNumberSpaced((long) building.getTimeTier()), R.drawable.piastr_small, listener);

        addActionView(topLayout,2, R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint,
                CommonUtils.formatNumberSpaced((long) building.getAlternateCost()), R.drawable.dollars_small, listener);

        addActionView(topLayout,3, R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint,
                CommonUtils.formatNumberSpaced((long) building.getFullRepairCost()), R.drawable.dollars_small, listener);

        // The remaining time is truncated to an int through Double.intValue, e.g. 90.7 becomes 90.
        // onFinish posts the dismissal through c.g().d() instead of calling it directly.
        countdown = new Countdown(new Double (building.getRemainingTime()).intValue(), true, new Countdown.CountdownListener() {
            @Override
            public void onTick() {
                Log.d("timer", String.format("%d", (int) building.getRemainingTime()));
            }

            @Override
            public void onFinish() {
                c.g().d().post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * Inflates one action cell and sets viewId as the cell's own id, which lets the shared
     * listener tell the cells apart through the button's parent. Passing -1 for dollars hides the
     * price icon, and a null or empty priceText hides the price label.
     */
    private void addActionView(LinearLayout topLayout, int viewId, int image, int text, String priceText, int dollars, View.OnClickListener listener)
    {
        LayoutInflater layoutInflater = dialog.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.building_view_action,topLayout,false);
        RelativeLayout relativeLayout = (RelativeLayout)view;
        relativeLayout.setId(viewId);
        Button but = (Button)view.findViewById(R.id.actionImage);
        but.setBackgroundResource(image);
        but.setOnClickListener(listener);
        TextView textView = (TextView)view.findViewById(R.id.actionText);
        textView.setText(text);
        ImageView imageView = (ImageView)view.findViewById(R.id.priceImage);
        if (dollars == -1)
        {
            imageView.setVisibility(View.GONE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(dollars);
        }

        TextView textView2 = (TextView)view.findViewById(R.id.actionTextPrice);
        if (TextUtils.isEmpty(priceText))
            textView2.setVisibility(View.GONE);
        else
        {
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(priceText);
        }

        // Only when both the icon and the price are hidden are the bottom area's margins and size
        // reset, with the size scaled by DisplayConstants.density.
        if (dollars == -1 && TextUtils.isEmpty(priceText))
        {
            RelativeLayout relativeLayout2 = (RelativeLayout)view.findViewById(R.id.bottomLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)relativeLayout2.getLayoutParams();
            params.setMargins(0,2,0,0);
            params.height = (int) (DisplayConstants.density * -2.0F);
            params.width = (int) (DisplayConstants.density * -2.0F);
            relativeLayout2.setLayoutParams(params);
        }

        // Cells are appended in call order, so the constructor's order 1, 2, 3 is also the
        // on-screen order.
        topLayout.addView(view);
    }
}
