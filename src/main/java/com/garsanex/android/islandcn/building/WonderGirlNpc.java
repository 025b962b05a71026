/*
 * Quest NPC for the world wonder line; like AlbertNpc it registers with the friend list as a
 * QuestListener and, when idle in placement mode 0, asks for the quests under its title key. Both
 * that key and the body size depend on player level, tutorial completion and two quests, so
 * getTitleText and getBodySize read the same state. Once the intro quest is finished an idle tick
 * also grants one "base" blueprint part if none is owned. checkCondition opens dialogs for
 * "buyRequiredItems:", and the "getAway" text action removes the NPC from the map.
 */
package com.garsanex.android.islandcn.building;

import android.util.Log;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.r.FriendList;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BlueprintWindow;
import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.dialogs.ResourceSliderDialog;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.quest.QuestTracker;

import org.cocos2d.l.f;

public class WonderGirlNpc extends Npc implements QuestListener {
    /**
     * Both sizes are shared static instances; getBodySize returns one of them.
     */
    private static final TilePoint smallSize = new TilePoint(35, 52);
    private static final TilePoint largeSize = new TilePoint(36, 58);

    public WonderGirlNpc(CityMap cityMap) {
        super(cityMap, "world_wonder_girl");
        f originalFrame = sprite.k();
        sprite.a(f.a(originalFrame.a.a, originalFrame.a.b - 1, originalFrame.b.a, originalFrame.b.b + 2));
        // The size is chosen only here, so quest changes after construction do not resize this
        // NPC.
        setPosition(getBodySize());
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

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled)
            showActiveMarker();
        else
            hideMarker();
    }

    @Override
    public String getAvatarPath() {
        return "girlAvatar.png";
    }

    @Override
    public void setIcon(String icon) {
    }

    @Override
    public String getName() {
        return IslandGameManager.localize("girlName");
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getSubtitle() {
        return IslandGameManager.localize("girlName");
    }

    /**
     * Examples: level 7 with quest_between_tutor_and_7lvl_4 unfinished and stage 1 active and
     * unfinished gives "world_wonder_girl"; level 5 after the tutorial with that quest unfinished
     * gives "world_wonder_girl_first_quest"; once that quest is finished, or before the tutorial
     * ends, the plain key is returned.
     */
    @Override
    public String getTitleText() {
        FriendList friendList = ServiceLocator.getFriendList();

        if (ServiceLocator.getSessionInfo().getLevel() >= 7 && !friendList.isQuestFinished("quest_between_tutor_and_7lvl_4") && friendList.isQuestActive("quest_world_wonder_stage_1") && !friendList.isQuestFinished("quest_world_wonder_stage_1")) {
            return "world_wonder_girl";
        } else {
            if (Tutorial.getInstance().isCompleted() && !friendList.isQuestFinished("quest_between_tutor_and_7lvl_4")) {
                return "world_wonder_girl_first_quest";
            } else {
                return "world_wonder_girl";
            }
        }
    }

    public static TilePoint getBodySize() {
        // getFriendList must return a QuestTracker or this cast throws. The second check uses
        // isQuestCompleted, whereas getTitleText uses isQuestFinished.
        QuestTracker friendList = (QuestTracker) ServiceLocator.getFriendList();

        // smallSize results when the level 7 stage 1 case of getTitleText holds or the intro quest
        // is finished; every other state, including a finished tutorial with the intro quest open,
        // gives largeSize.
        if (ServiceLocator.getSessionInfo().getLevel() >= 7 && !ServiceLocator.getFriendList().isQuestFinished("quest_between_tutor_and_7lvl_4") && ServiceLocator.getFriendList().isQuestActive("quest_world_wonder_stage_1") && !ServiceLocator.getFriendList().isQuestFinished("quest_world_wonder_stage_1"))
            return smallSize;

        if (friendList.isQuestFinished("quest_between_tutor_and_7lvl_4"))
            return smallSize;

        return largeSize;
    }

    @Override
    public void onIdle() {
        if (BuildPlacementLayer.getInstance().getMode() == 0) {
            // The part is added only when the count is 0, so repeated idle ticks add nothing once
            // one is owned.
            if (ServiceLocator.getFriendList().isQuestFinished("quest_between_tutor_and_7lvl_4")) {
                BlueprintManager blueprints = ServiceLocator.getSessionInfo().getBlueprintParts();
                if (blueprints.getItemCount("base") == 0)
                    blueprints.addItem("base", 1, 1);
            }

            FriendList friendList = ServiceLocator.getFriendList();
            // Which quests show depends on getTitleText at the time of the tick.
            friendList.showQuestsFor(getTitleText());
        }
    }

    @Override
    public void setText(String key, String value) {
        // Apart from logging, only "buildWorldWonder" and "getAway" do anything: the first shows the
        // wonder dialog, the second makes the NPC leave the map.
        if (key != null) {
            Log.v("wonder girl", "action = " + key);
            if (key.equals("addPersonWithBlueprint")) {
                Log.v("wonder girl", "addPersonWithBlueprint");
            } else if (key.equals("buildWorldWonder")) {
                Log.v("wonder girl", "buildWorldWonder");
                BuildingInfoDialog.showSimple("world_wonder");
            } else if (key.equals("personWithFirstQuest")) {
                Log.v("wonder girl", "startFirstQuest");
            } else if (key.equals("buyRequiredItems:")) {
            } else if (key.equals("buildWorldWonder")) {
                BuildingInfoDialog.showSimple("world_wonder");
            } else if (key.equals("getAway")) {
                leave();
            }
        }
    }

    @Override
    public boolean checkCondition(QuestCondition condition, int questId) {
        String action = condition.getAction();

        Log.v(getClass().getName(), "wondergirl:doActionFromCondition:" + action);
        boolean result = false;

        if (action.equals("buyRequiredItems:")) {
            handleRewardAction(condition);
            result = true;
        }

        if (action.equals("showArrowOnTreasureMap")) {
            // The requirement key must contain both "open_window" and "treasure_map".
            if (condition.getRequirementKey().contains("open_window") && condition.getRequirementKey().contains("treasure_map"))
                IslandScene.getInstance().getPanel().showTutArrow();
        }

        return result;
    }

    /**
     * The first three branches match AlbertNpc.handleBuyRequiredItems; "counter" is handled only
     * here.
     */
    private void handleRewardAction(QuestCondition condition) {
        if (condition.getRequirementType().equals("resource")) {
            String resourceName = condition.getRequirementKey();
            int resourceId = GameData.getPrice(resourceName);
            int resourceCount = (int) ServiceLocator.getSessionInfo().getResources().getCount(resourceName);
            ResourceSliderDialog.show(resourceName, resourceId, 1, resourceCount);
        } else if (condition.getRequirementType().equals("building")) {
            BuildingInfoDialog.showSimple(condition.getRequirementKey());
        } else if (condition.getRequirementType().equals("blueprint_part")) {
            BlueprintWindow.show(condition.getRequirementKey());
        } else if (condition.getRequirementType().equals("counter")) {
            String buildingName = null;
            boolean addParam = true;
            Integer paramLength = null;

            // "building_base" is tested first. Both branches clear addParam, so the loop skips the
            // first part and drops the last paramLength parts. Example: "count_farm_building_base"
            // splits into four parts and keeps only part 1, "farm"; "x_bakery_after_quest_start"
            // keeps part 1 of five, "bakery".
            if (condition.getRestrictionKey().contains("building_base")) {
                addParam = false;
                paramLength = 2;
            } else if (condition.getRestrictionKey().contains("after_quest_start")) {
                addParam = false;
                paramLength = 3;
            }

            // A restriction key containing neither marker opens no dialog.
            if (paramLength != null) {
                String[] params = condition.getRestrictionKey().split("_");
                StringBuilder builder = new StringBuilder(20);

                for (int i = addParam ? 0 : 1; i < params.length - paramLength; i++)
                    builder.append(params[i]);

                buildingName = builder.toString();
                BuildingInfoDialog.showSimple(buildingName);
            }
        }
    }

    /**
     * Unlike AlbertNpc's activateCraft, the NPC is also removed from the grid, not only from touch
     * handling.
     */
    private void leave() {
        detach();

        grid.getMapLayer().removeTouchable(this);
        grid.removeObject(this);
    }
}
