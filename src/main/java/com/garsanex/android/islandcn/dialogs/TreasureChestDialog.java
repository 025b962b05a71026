/*
 * Shows the final award of a treasure map as a chest dialog: a chest image, a title, a description
 * and a row for every entry in the reward table named by the award's "bonus" key. The opened and
 * completed flags pick the chest icon, the texts and the button label. When the chest is completed
 * but not yet opened, a button press rolls the rewards, spawns them as drops at an admin building
 * and marks the map's award opened. A static isShowing flag blocks a second dialog until the
 * dismiss listener clears it.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardEntry;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.RuinsBuilding;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

public class TreasureChestDialog {

	/**
	 * The flag is set before posting, so repeated taps before the Runnable runs open only one
	 * dialog; the constructor runs inside the Runnable posted through c.g().d().
	 */
	public static void show(final HashMap<String, Object> award, final boolean opened, final boolean completed) {
		if (!isShowing) {
			isShowing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new TreasureChestDialog(award, opened, completed);
                }
            });
		}
	}

	private Dialog dialog;
	private HashMap<String, Object> awardData;

	/**
	 * Set by show and reset only after dismissal, through a Runnable queued in the dismiss
	 * listener.
	 */
	private static boolean isShowing = false;

	public TreasureChestDialog(final HashMap<String, Object> award, final boolean opened, final boolean completed) {
		awardData = award;
        Activity act = c.g().b();

		dialog = new Dialog(act, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.treasure_map_final_award_view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
                // The reset is queued through c.g().d().a instead of done inline, so show stays
                // blocked until that Runnable has run.
                c.g().d().a(new Runnable() {
                    public void run() {
                        isShowing = false;
                    }
                });
			}
		});

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
		TextView descriptionText = (TextView) dialog.findViewById(R.id.textView2);
        TextView tv = (TextView) dialog.findViewById(R.id.your_reward_text);
        String award_name = (String)awardData.get("name");
        TextView titleText = (TextView) dialog.findViewById(R.id.textView1);
        // Localization keys come from the award name, e.g. name "gold" gives "gold_title", and
        // "gold_description" once the chest is opened or completed.
        titleText.setText(IslandGameManager.localize(award_name + "_title"));
        String name;
        // The award map may override either chest icon; otherwise the default file names are used,
        // and both are loaded under "icons/chests/". A failed load leaves the image view as the
        // layout defines it.
        if(opened || completed) {
            name = awardData.containsKey("opened_chest_icon") ? (String)awardData.get("opened_chest_icon") : "event_metalchest_01.png";
            tv.setText(IslandGameManager.localizeId(R.string.did_and_got_award_text));
            descriptionText.setText(IslandGameManager.localize(award_name + "_description"));
        } else {
            name = awardData.containsKey("closed_chest_icon") ? (String)awardData.get("closed_chest_icon") : "event_metalchest_02.png";
            descriptionText.setText(IslandGameManager.localizeId(R.string.final_prize_click_alert));
        }
        Bitmap image_object = null;
        try {
            InputStream inputStream = c.g().b().getAssets().open("icons/chests/" + name);
            image_object = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(image_object != null)
            imageView.setImageBitmap(image_object);

        closeButton = (Button) dialog.findViewById(R.id.btn_close);
        // opened uses the close text; completed but not opened uses the complete text; neither
        // uses OK. The brown background applies only to an opened chest that is not completed.
        String text = opened ? IslandGameManager.localizeId(R.string.buttonCloseText) : IslandGameManager.localizeId(completed ? R.string.button_complete_text : R.string.buttonOkText);
        closeButton.setText(text);
        if(opened && !completed)
            closeButton.setBackgroundResource(R.drawable.button_brown);

        Button but_cancel = (Button) dialog.findViewById(R.id.but_cancel);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Rewards are rolled only for a completed chest that is not yet opened. Both
                // buttons share this listener, so the cancel button grants them as well. The
                // treasure map then keeps its award opened.
                if(!opened && completed) {
                    String rewardMode = (String) award.get("bonus");
                    flyRewards(rewardMode);
                    ServiceLocator.getGameController().getTreasureMaps().setAwardOpened();
                }
                // Every press ends here, with a click sound and dismissal; dismissal then queues
                // the flag reset.
                close();
			}
		};
		closeButton.setOnClickListener(listener);
        but_cancel.setOnClickListener(listener);
        // The list previews every entry of the reward table in table order, not the rolled result,
        // which flyRewards computes separately.
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        String bonus_mode = (String) award.get("bonus");
        RewardTable table = GameData.getRewardTable(bonus_mode);
        ArrayList rewards = table.getItems();
        for(Object reward:rewards) {
            layout.addView(createRewardView((RewardEntry)reward));
        }
		dialog.show();
    }
    /**
     * grantRewards rolls the same table and returns the items actually granted, which are then
     * spawned as drops from the centre of the admin building's main sprite.
     */
    private void flyRewards(String type) {
        RewardTable table = GameData.getRewardTable(type);
        ArrayList<RewardItem> done = ServiceLocator.getDataStore().grantRewards(table);
        j entryPoint;
        // Prefers the "admin" building as the drop origin and otherwise uses "admin2", which is
        // cast to RuinsBuilding.
        if (ServiceLocator.getSceneHost().getBuildingList().findById("admin") != null)
            entryPoint = ((AdminBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("admin")).getMainSprite();
        else
            entryPoint = ((RuinsBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("admin2")).getMainSprite();
        // The origin is the position offset by half the content size, e.g. a sprite at (100, 200)
        // sized 64x32 gives (132, 216).
        float dX = entryPoint.getContentSize().a / 2;
        float dY = entryPoint.getContentSize().b / 2;
        e pos = e.c(entryPoint.getPosition().a + dX, entryPoint.getPosition().b + dY);
        ServiceLocator.getSceneHost().spawnDrops(done, pos);
    }

    Button closeButton;

    /**
     * Currency keys share the "big_" icon naming and localized names, and their rows get no info
     * action.
     */
    private boolean isCurrencyKey(String key) {
        return key.equals("money2") || key.equals("money1") || key.equals("exp");
    }
    /**
     * Inflates one reward row and fills the icon, name and count for the entry's type. The icon,
     * the small info image and the row's info action all branch on the same checks: blueprint,
     * then currency, then building, then everything else.
     */
    private View createRewardView(final RewardEntry entry) {
        final boolean isBlueprint = entry.getType().equals("blueprint");
        Activity act = c.g().b();
        LayoutInflater inflater = (LayoutInflater) act.getApplicationContext().getSystemService(act.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        final String value = entry.getValue();
        final String type = entry.getType();
        ImageView imageView;
        imageView = (ImageView) rl.findViewById(R.id.imageView3);

        // Icon source by type: blueprints use one fixed file, "exp" maps to big_xp.png, and money1
        // maps to big_money1.png. Buildings are opened through GraphicsUtils.openBuildingIcon, and
        // other types use "icons/" plus the ResourceManager path. Any failure is logged and leaves
        // the image empty; for buildings the logged name is null.
        String filename = null;
        try {
            if(isBlueprint) {
                filename = "icons/resources/blueprint/aqua_price.png";
            } else if(isCurrencyKey(type)) {
                if (type.equals("exp"))
                    filename = "big_xp.png";
                else
                    filename = "big_" + type + ".png";
            } else if(type.equals("building")) {
                // building icons are opened below without an asset path
            } else {
                filename = "icons/" + resourceManager.getIconPath(value);
            }
            if(type.equals("building")) {
                InputStream ims = GraphicsUtils.openBuildingIcon(value);
                Bitmap image_object = BitmapFactory.decodeStream(ims);
                imageView.setImageBitmap(image_object);
            } else {
                InputStream ims = c.a.getAssets().open(filename);
                Bitmap image_object = BitmapFactory.decodeStream(ims);
                imageView.setImageBitmap(image_object);
            }
        } catch (Exception e) {
            Log.e("MasterPack", "icon lost: " + filename);
        }
        TextView textView = (TextView) rl.findViewById(R.id.TextView1);
        // Name lookup follows the same order: blueprint and building localize the value, "exp"
        // localizes "xp", other currencies localize their key, and the rest use the
        // ResourceManager's localized name.
        String resourceName = isBlueprint ? IslandGameManager.localize(value) :
                isCurrencyKey(type) ? (type.equals("exp") ? IslandGameManager.localize("xp") : IslandGameManager.localize(type)) :
                        type.equals("building") ? IslandGameManager.localize(value) :
                                resourceManager.getLocalizedName(value);
        textView.setText(resourceName);
        textView = (TextView) rl.findViewById(R.id.textView2);
        // The count text comes from entry.rollCount() passed through CommonUtils.toInt.
        String cntStr = String.valueOf(CommonUtils.toInt(Integer.valueOf(entry.rollCount())));
        if (cntStr!= null) {
            textView.setText(String.valueOf(cntStr));
        }
        final ImageView iconInfo = (ImageView) rl.findViewById(R.id.imageView2);
        // For currencies the info image is set INVISIBLE, so it keeps its space in the row but
        // shows nothing and has no action. A cert whose value starts with "build_" opens building
        // info for the rest of the value, e.g. "build_hut" opens "hut".
        final View.OnClickListener action;
        if(isBlueprint) {
            action = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WindowUtils.showBlueprintInfo(value);
                }
            };
            iconInfo.setVisibility(View.VISIBLE);
        }
        else if(isCurrencyKey(type)) {
            action = null;
            iconInfo.setVisibility(View.INVISIBLE);
        }
        else if(type.equals("building")) {
            action = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuildingInfoDialog.showWithFlag(value, true, true);
                }
            };
            iconInfo.setVisibility(View.VISIBLE);
        }
        else if(type.equals("cert")) {
            action = new View.OnClickListener() {
                public void onClick(View view) {
                    if(value.startsWith("build_"))
                        BuildingInfoDialog.showWithFlag(value.substring(6), true, true);
                    else
                        WindowUtils.showItemInfo(value);
                }
            };
            iconInfo.setVisibility(View.VISIBLE);
        }
        else {
            action = new View.OnClickListener() {
                public void onClick(View view) {
                    WindowUtils.showItemInfo(value);
                }
            };
            iconInfo.setVisibility(View.VISIBLE);
        }
        // The icon and the info image share one listener; for currencies null is set, so taps do
        // nothing.
        iconInfo.setOnClickListener(action);
        imageView.setOnClickListener(action);
        return rl;
    }

    /**
     * Called by both buttons' listener after any reward granting; dismissal then runs the dismiss
     * listener.
     */
    public void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

}
