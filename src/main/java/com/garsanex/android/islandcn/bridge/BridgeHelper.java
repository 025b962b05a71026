/*
 * Static helpers used by the bridge quest listener. completeRequirement and refundRequirement pick
 * the dialog through which the player can meet a quest condition. collectProfits marks free staff
 * bubbles of one level with an icon and runs a callback when a marked bubble is tapped. rollEnergy
 * either offers to buy an energy roll or asks to use one, running the given callback on
 * confirmation. The caller handles the follow-up, such as keeping its pending flag from
 * collectProfits' result.
 */
package com.garsanex.android.islandcn.bridge;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.StatusBubbleNode;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.dialogs.BlueprintWindow;
import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.dialogs.MapEffects;
import com.garsanex.android.islandcn.dialogs.ResourceSliderDialog;
import com.garsanex.android.islandcn.quest.QuestCondition;

import org.cocos2d.l.e;
import org.cocos2d.l.g;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class BridgeHelper {

    private static long lastTime = 0;

    /**
     * Checks requirement types in order: resources open a capped slider, buildings and count_now_
     * counters open a blueprint window or building info, blueprint parts open their window, and
     * the count_water_regions key selects city tab 4. Anything else does nothing.
     */
    public static void completeRequirement(QuestCondition condition) {
        if (condition.getRequirementType().equals("resource")) {
            String resName = condition.getRequirementKey();
            int resourceIndex = GameData.getPrice(resName);
            int neededCount = (int) (condition.getCounterValue() - condition.getProgressCount());
            int maxCount = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resourceIndex);

            // For example, needing 30 with a cap of 10 offers 10, and needing 3 offers 3.
            int resCount = neededCount >= maxCount ? maxCount : neededCount;
            ResourceSliderDialog.show(resName, resourceIndex, resCount, resCount);
        } else if (condition.getRequirementType().equals("building")) {
            String buildingType = condition.getRequirementKey();

            HashMap<String, Object> data = ServiceLocator.getStorageRegistry().getBuilding(buildingType);
            if (data.containsKey("blueprint")) {
                BlueprintWindow.show((String) data.get("blueprint"));
            } else {
                BuildingInfoDialog.show(buildingType);
            }
        } else if (condition.getRequirementType().equals("counter") && condition.getRequirementKey().startsWith("count_now_")) {
            // substring(10) drops the 10-character "count_now_" prefix, so "count_now_farm"
            // becomes "farm".
            String buildingType = condition.getRequirementKey().substring(10);

            HashMap<String, Object> data = ServiceLocator.getStorageRegistry().getBuilding(buildingType);
            if (data.containsKey("blueprint")) {
                BlueprintWindow.show((String) data.get("blueprint"));
            } else {
                BuildingInfoDialog.show(buildingType);
            }
        } else if (condition.getRequirementType().equals("blueprint_part")) {
            BlueprintWindow.show(condition.getRequirementKey());
        } else if (condition.getRequirementKey().equals("count_water_regions")) {
            IslandScene.getInstance().getCityController().selectTab(4);
        }
    }

    /**
     * Unlike completeRequirement, buildings always get the info dialog without a blueprint check,
     * and there are no counter or water-region cases.
     */
    public static void refundRequirement(QuestCondition condition) {
        if (condition.getRequirementType().equals("resource")) {
            String resName = condition.getRequirementKey();
            int resourceIndex = GameData.getPrice(resName);
            int maxCount = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resourceIndex);
            int resCount = (int) (condition.getCounterValue() - condition.getProgressCount());
            resCount = resCount >= maxCount ? maxCount : resCount;
            ResourceSliderDialog.show(resName, resourceIndex, resCount, resCount);
        } else if (condition.getRequirementType().equals("building")) {
            BuildingInfoDialog.show(condition.getRequirementKey());
        } else if (condition.getRequirementType().equals("blueprint_part")){
            BlueprintWindow.show(condition.getRequirementKey());
        }
    }

    interface Callback {
        void call();
    }

    // Shows the icon on up to the given amount of free staff bubbles of the level; returns false when none is free
    static boolean collectProfits(int buildingLevel, final String iconPath, int amount, final Callback callback){
        ServiceLocator.getSceneHost().getStaffManager().clearBadges(buildingLevel);

        ArrayList<StatusBubbleNode> bubbles = ServiceLocator.getSceneHost().getStaffManager().getStaffs();

        ArrayList<StatusBubbleNode> candidates = null;
        for (final StatusBubbleNode bubble : bubbles) {
            // A bubble counts as free when its sprite is hidden and its text is null.
            // setText(iconPath) below marks it as taken until it is clicked.
            if (bubble.getLevel() == buildingLevel &&
                    !bubble.isSpriteVisible() && bubble.getText() == null) {
                if (candidates == null) {
                    candidates = new ArrayList<StatusBubbleNode>();
                }
                candidates.add(bubble);
            }
        }


        boolean result;
        // candidates stays null when no bubble qualifies, which gives false. Otherwise the result
        // is true even when amount is 0 and nothing is marked.
        if (candidates == null) {
            result = false;
        } else {
            // Shuffling makes the marked bubbles a random subset of the free ones.
            Collections.shuffle(candidates);
            for (int i = 0; i < amount && i < candidates.size(); ++i) {
                final StatusBubbleNode bubble = candidates.get(i);

                bubble.setSpriteName(iconPath);
                bubble.setSpriteVisible(true);
                bubble.setText(iconPath);
                bubble.setCallback(new ActionListener() {
                    @Override
                    public void onClick() {
                        // The click clears the marking and unregisters the touch before the
                        // callback runs, so the bubble is free again for the next collectProfits
                        // call.
                        bubble.setSpriteVisible(false);
                        bubble.setSpriteName((String) null);
                        bubble.setText((String) null);
                        ServiceLocator.getSceneHost().getMapLayer().removeTouchable(bubble);

                        callback.call();

                        SoundPlayer.play(R.raw.click_to_collect_profit);
                        e bubblePos = bubble.getNode().getPositionRef();
                        g bubbleSizeRef = bubble.getNode().getContentSizeRef();
                        MapEffects.playStarsEffect(e.c(bubblePos.a, bubblePos.b + bubbleSizeRef.b + 23));
                    }

                    @Override
                    public void onShouldBeRemoved() {
                    }
                });
                ServiceLocator.getSceneHost().getMapLayer().addTouchable(bubble, true);
            }

            result = true;
        }
        return result;
    }

    /**
     * With no roll_energy_20 owned, it opens a slider to buy one and returns. Otherwise it builds
     * a confirmation dialog whose OK button runs okCallback, while cancel has no callback.
     */
    public static void rollEnergy(AlertDialogHelper.Callback okCallback) {
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        long count = resourceManager.getCount("roll_energy_20");
        int energy = resourceManager.getRollEnergyAmount("roll_energy_20");

        if (count <= 0) {
            // price comes from the money2 field of the roll_energy_20 entry in the resource list.
            // It stays 0 if no entry has that name, and it is then passed where the slider expects
            // a resource index.
            int price = 0;
            ArrayList<Object> items = GameData.getResourceList();
            for (Object item : items) {
                HashMap<String, Object> ditem = (HashMap<String, Object>) item;
                if (((String)ditem.get("name")).equals("roll_energy_20")) {
                    price = CommonUtils.toInt(ditem.get("money2"));
                    break;
                }
            }
            ResourceSliderDialog.show("roll_energy_20", price, 1, ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(price));
            return;
        }

        Resources res = org.cocos2d.g.c.g().b().getResources();
        String title = res.getString(R.string.warningTitleText);
        String cancel = res.getString(R.string.buttonCancelText);
        String ok = res.getString(R.string.buttonUseText);
        String text = res.getString(R.string.useEnergizerQuestion);
        // Highlight the amount when an energy buff is active
        if (ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_roll_energy_amount_buff", "add") != 0 ||
                ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_roll_energy_amount_buff", "mult") / 100.0f != 0) {
            text = String.format(text, String.format("<font color='#0E760E'><b>%1$s</b></font>", String.valueOf(energy)));
        } else {
            text = String.format(text, String.valueOf(energy));
        }

        // An IOException from opening the icon asset is printed and not rethrown.
        try {
            AlertDialogHelper alert = new AlertDialogHelper(title, text, ok, okCallback, cancel, null, null, false);
            alert.setImage(BitmapFactory.decodeStream(res.getAssets().open(resourceManager.getConditionIconPath("roll_energy_20"))));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
