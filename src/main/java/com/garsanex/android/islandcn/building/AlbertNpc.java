/*
 * Quest-giving character on the city map that registers itself with the friend list as a
 * QuestListener when it is built. When idle in placement mode 0 it asks the friend list to show
 * the quests filed under "albert". checkCondition, the QuestListener hook, handles two actions:
 * "buyRequiredItems:" opens a dialog chosen by requirement type, and "actionPlaceBuilding" closes
 * other windows and then requests placement of the named building. The "activateCraft" text action
 * starts the craft quest once and takes the NPC out of touch handling.
 */
package com.garsanex.android.islandcn.building;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.r.FriendList;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BlueprintWindow;
import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.dialogs.ResourceSliderDialog;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.l.f;

public class AlbertNpc extends Npc implements QuestListener {
    public static final TilePoint bodySize = new TilePoint(42, 72);

    public AlbertNpc(CityMap cityMap) {
        super(cityMap, "albert");
        // Reads sprite.k(), rebuilds it through f.a with the second value lowered by 1 and the
        // fourth raised by 2, and sets it back; WonderGirlNpc makes the same change.
        f original = sprite.k();
        sprite.a(f.a(original.a.a, original.a.b - 1, original.b.a, original.b.b + 2));
        setPosition(bodySize);
        FriendList friendList = ServiceLocator.getFriendList();
        friendList.addListener(this);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible)
            showMarker();
        else
            hideMarker();
    }

    /**
     * Disabling calls the same hideMarker as setVisible(false), and neither override calls Npc's
     * own version.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled)
            showActiveMarker();
        else
            hideMarker();
    }

    @Override
    public String getAvatarPath() {
        return "npc_albert.png";
    }

    @Override
    public void setIcon(String icon) {
    }

    @Override
    public String getName() {
        return IslandGameManager.localize("albert_name");
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getSubtitle() {
        // The subtitle is the localized name, identical to getName, so it differs per language.
        return IslandGameManager.localize("albert_name");
    }

    @Override
    public String getTitleText() {
        return "albert";
    }

    /**
     * Only the key is read and the value is ignored; a null key does nothing, and keys other than
     * "activateCraft" are only logged.
     */
    @Override
    public void setText(String key, String value) {
        if (key != null) {
            Log.v("albert", "action = " + key);
            if (key.equals("activateCraft")) {
                FriendList friendList = ServiceLocator.getFriendList();
                // Starts the quest only if it is neither active nor finished, so repeating the
                // action never restarts it.
                if (!(friendList.isQuestFinished("quest_craft_building") || friendList.isQuestActive("quest_craft_building")))
                    friendList.startQuest("quest_craft_building");
                // The NPC is detached and dropped from the map layer's touchables but stays in the
                // grid, unlike WonderGirlNpc.leave, which also calls grid.removeObject.
                detach();
                grid.getMapLayer().removeTouchable(this);
            }
        }
    }

    @Override
    public void onIdle() {
        // In any placement mode other than 0 an idle tick does nothing.
        if (BuildPlacementLayer.getInstance().getMode() == 0) {
            FriendList friendList = ServiceLocator.getFriendList();
            friendList.showQuestsFor(getTitleText());
        }

    }

    /**
     * The counter argument is not read. True means the action was recognised, even when the
     * handler then does nothing, as when canBuild fails or the requirement type matches no branch.
     */
    @Override
    public boolean checkCondition(QuestCondition condition, int counter) {
        boolean result = true;
        String action = condition.getAction();

        if (action.equals("buyRequiredItems:")) {
            handleBuyRequiredItems(condition);
        } else if (action.equals("actionPlaceBuilding")) {
            handlePlaceBuilding(condition);
        } else {
            result = false;
        }

        return result;
    }

    private void handlePlaceBuilding(QuestCondition condition) {
        final String name = condition.getRequirementKey();
        if (ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(name)) {
            SoundPlayer.play(R.raw.mouse_click);
            NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
            NotificationCenter.getInstance().postNotification("ActionValentineWindowHide", null, null);
            NotificationCenter.getInstance().postNotification("ActionCloseChestPursuit", null, null);
            // The name is captured as a final local; ActionPlaceBuilding is posted from inside the
            // callback, after the three close notifications have already gone out.
            org.cocos2d.opengl.h.a().a(new org.cocos2d.opengl.h.a_2() {
                @Override
                public void a(GL10 gl10) {
                    NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, name);
                }
            });
        }
    }

    private void handleBuyRequiredItems(QuestCondition condition) {
        if (condition.getRequirementType().equals("resource")) {
            String resourceName = condition.getRequirementKey();
            int resourceId = GameData.getPrice(resourceName);
            // The owned count is cast to int and passed along with 1; the value from getPrice is
            // passed as the resource id.
            int resourceCount = (int) ServiceLocator.getSessionInfo().getResources().getCount(resourceName);
            ResourceSliderDialog.show(resourceName, resourceId, 1, resourceCount);
        } else if (condition.getRequirementType().equals("building")) {
            BuildingInfoDialog.showSimple(condition.getRequirementKey());
        } else if (condition.getRequirementType().equals("blueprint_part")) {
            BlueprintWindow.show(condition.getRequirementKey());
        }
    }
}
