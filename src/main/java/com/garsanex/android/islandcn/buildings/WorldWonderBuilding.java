/*
 * Models the world wonder: a building that advances through stages 0 to 4 and, while in state 3,
 * crafts one of three chests for the player to open. A craft starts when the player confirms the
 * first chest's offer (setActiveCraft). updateState marks it ready once the elapsed state time
 * reaches that craft's configured time. getUpgradePayTime then shows the chest dialog, whose
 * callbacks either drop the chest's rewards at the sprite's centre or store the chest as a
 * resource. Energy is a separate counter that is cleared whenever the stage advances, and stage,
 * energy and the active craft are written to and read back from the save map.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.bridge.WorldWonderActivator;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.dialogs.ChestBonusPrizeDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.quest.QuestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldWonderBuilding extends ActivatableBuilding implements Countable {
    /**
     * Set by beginCraft once the craft time has run out and cleared by either chest dialog
     * callback; while true a tap shows the chest dialog instead of starting a craft.
     */
    private boolean craftReady;
    /**
     * Number of the running craft, 1-based into chestIds (1 small to 3 large); 0 means no craft.
     * It also selects the craftN_time property and the value getDestroyTime returns.
     */
    private int activeCraft;
    /**
     * Construction stage from 0 to 4; 4 means the wonder is finished, which allows relocation and
     * selects the plain world_wonder name.
     */
    private int stage;

    /**
     * Static, so every instance shares it: nonzero while a chest dialog from getUpgradePayTime is
     * open, which blocks a second dialog until a callback resets it.
     */
    private static byte bonusRunning;
    /**
     * Chest ids indexed by craft number minus one; dropBonus loads the reward table named "bonus_"
     * plus the id, and the index also names the analytics item.
     */
    public static String[] chestIds = new String[]{"ww_chest_small", "ww_chest_medium", "ww_chest_large"};
    /**
     * Counter reported by getCount; raised by getOrigPrice and addEnergy, lowered by
     * reduceStateTime, and reset to 0 on every stage advance and on completion.
     */
    private int energy;

    public WorldWonderBuilding(CityMap world, String buildingId) {
        super(world, buildingId);
        // Passes the build-quest badge image to loadConfig, then updateOffset places the badge for
        // stage 0, since the fields start at zero.
        loadConfig("quest_badge_build.png");
        updateOffset();
    }

    @Override
    protected QuestListener createNotifier() {
        return new WorldWonderActivator(this);
    }

    public boolean clearAnimSprites(){
        return false;
    }

    @Override
    public boolean canRelocate(){
        // Only the finished wonder at stage 4 may be moved.
        return (stage >= 4);
    }

    @Override
    public boolean canUpgrade(){
        return false;
    }

    @Override
    public boolean isSolid(){
        return false;
    }

    @Override
    public boolean isProducing(){
        return false;
    }

    @Override
    public boolean isWaitingForWarehouse(){
        return false;
    }

    /** A tap goes to onUpdate (the chest or the wonder's quests), not to the building dialog. */
    @Override
    public boolean isClickable(){
        return false;
    }

    @Override
    public void flipDecorations(){
        // A tap opens the chest dialog when a craft is ready, offers the first chest's craft when
        // none runs, otherwise the info dialog.
        SoundPlayer.play(R.raw.mouse_click);
        if(craftReady)
            getUpgradePayTime();
        else if (activeCraft == 0)
            WindowUtils.showChestBonusDialog(chestIds[0], new WindowUtils.Callback() {
                @Override
                public void onConfirm() {
                    // Confirming the offer starts craft 1 and puts the building in state 3, where
                    // updateState times the craft.
                    setActiveCraft(1);
                }
            }, null, 0);
        else {
            BuildingInfoDialog.show(getId());
        }
    }

    private void updateOffset() {
        // Stage 0 uses a vertical badge offset of -110 and every later stage uses -70; the badge
        // is then repositioned to match.
        if (stage == 0) {
            badgeOffset = org.cocos2d.l.e.a(0.0f, -110.0f);
        } else {
            badgeOffset = org.cocos2d.l.e.a(0.0f, -70.0f);
        }

        updateBadgePosition();
    }

    public int getBaseCost(){
        // Returns the active craft number, or 0 when no craft runs.
        return activeCraft;
    }

    public boolean getOrigPrice() {
           boolean result = false;
        // When the session allows the change of -1 to action energy, that change is applied and
        // this building's energy rises by one, returning true; otherwise the not-enough-energy
        // window shows and nothing changes.
        if (ServiceLocator.getSessionInfo().canUseActionEnergy(-1)) {
            this.energy++;
            ServiceLocator.getSessionInfo().addActionEnergy(-1);
            result = true;
        } else {
            WindowUtils.showNotEnoughEnergy();
        }

        return result;
    }

    public void reduceStateTime(int value){
        // Subtracts only when energy covers the value: with energy 3, a value of 2 leaves 1, while
        // a value of 5 leaves 3 unchanged.
        if (value <= energy)
            energy -= value;
    }

    public void addEnergy(int count) {
        // No bound check is made, so a negative count lowers energy.
        energy +=count;
    }

    @Override
    public int getCount() {
        return energy;
    }

    public void getPiastresExchangeRateLuxury() {
        // Advances one stage and never goes past 4. Completion side effects (wonder blueprint, energy
        // reset, activation, achievement) run only on the step that reaches 4.
        if (stage < 4)
        {
            stage++;
            // Clears energy for the new stage on every step, not only the final one.
            getPiastresExchangeRate();
            if (stage == 4)
            {
                ServiceLocator.getSessionInfo().getBlueprintParts().addAllParts("wonder", 1);
                energy = 0;
                activated = true;
                AchievementManager.getInstance().setCounter(1, "count_wonder_completed");
            }
            // Re-applies the current state so the setState override runs again; in state 3 that
            // starts the stage-1 quest unless the player is visiting another island.
            setState(state);
        }

        // Runs even when the stage is already 4, so the badge offset is refreshed on every call.
        updateOffset();
    }

    public void getPiastresExchangeRate(){
        energy = 0;
    }

    public int getPriceFactor(){
        // Reads the craft duration from the property for the active craft: craft 2 reads
        // "craft2_time", and with no craft the key is "craft0_time".
        String key = String.format("craft%d_time", activeCraft);
        return CommonUtils.toInt(properties.get(key));
    }

    public int getDestroyTime()
    {
        // Maps the craft number to a value: 2 gives 9, 3 gives 15, and any other number, including
        // 0 and 1, gives 4.
        int result = 4;

        switch (activeCraft)
        {
            case 2: result = 9; break;
            case 3: result = 15; break;
        }
        return result;
    }

    public int getStateDuration() {
        // Remaining craft time is the configured time minus the elapsed state time, floored at 0;
        // with a time of 60, 45 elapsed gives 15 and 70 elapsed gives 0.
        return Math.max(getPriceFactor() - (int)getStateElapsed(), 0);
    }

    public void getUpgradePayTime() {
        // Does nothing without a ready craft, or while a chest dialog from any instance is already
        // open.
        if (activeCraft == 0 || !craftReady)
            return;

        if (bonusRunning != 0)
            return;

        // Clamps craft numbers above 3 to the last chest so the index below stays in range; 0 has
        // already returned above.
        if (activeCraft > chestIds.length)
            activeCraft = chestIds.length;

        final String chestName = chestIds[activeCraft - 1];
        // Set before the dialog opens so repeated taps cannot open another one; both callbacks
        // reset it.
        bonusRunning = 1;
        // The first callback opens the chest now and drops its rewards at the sprite's centre; the
        // second keeps the chest as a resource. Both clear the craft and remove the badge. The
        // last argument here is 1, where flipDecorations passes 0.
        WindowUtils.showChestBonusDialog(chestName, new WindowUtils.Callback() {
            @Override
            public void onConfirm() {
                float x = sprite.getPositionRef().a;
                float y = sprite.getPositionRef().b;
                org.cocos2d.l.e position = org.cocos2d.l.e.a((float) (x + sprite.getContentSizeRef().a * 0.5),
                        (float) (y + sprite.getContentSizeRef().b * 0.5));
                craftReady = false;
                activeCraft = 0;
                removeBadge();
                bonusRunning = 0;
                // The craft is cleared before dropBonus runs, so the game save that dropBonus ends
                // with records the finished craft.
                dropBonus(chestName, position);
            }
        }, new WindowUtils.Callback() {
            @Override
            public void onConfirm() {
                // Keeping the chest adds one item with that chest id to the resources, and no
                // reward table is rolled.
                ServiceLocator.getSessionInfo().getResources().addResource(chestName, 1L);
                craftReady = false;
                activeCraft = 0;
                removeBadge();
                bonusRunning = 0;
            }
        }, 1);
    }

    /**
     * Rolls and grants the chest's reward table, may add one money2, shows the prize dialog and
     * saves the game. With a null position, the dialog's close handler spawns no drops.
     */
    public static void dropBonus(final String bonusName, final org.cocos2d.l.e position)
    {
        RewardTable rewardTable = RewardTable.loadTable("bonus_" + bonusName);
        final ArrayList<RewardItem> rewards = ServiceLocator.getDataStore().grantRewards(rewardTable);
        // Value the drop counter will hold after this drop: the stored count plus one.
        int counterValueComplete = CommonUtils.toInt(CounterStorage.getInstance().getValue("ww_new_drop_count")) + 1;
        boolean addMoneyReward = false;
        // One money2 is added on drops 1, 5, 15, 30 and 60, then on every hundredth drop; for
        // example, drop 45 gets none and drop 300 gets one.
        if (counterValueComplete < 100)
        {
            switch (counterValueComplete)
            {
                case 1:
                case 5:
                case 15:
                case 30:
                case 60:
                    addMoneyReward = true;
                    break;
            }
        }
        else if (counterValueComplete % 100 == 0)
        {
            addMoneyReward = true;
        }

        // The counter advances on every drop, rewarded or not, after the check above.
        CounterStorage.getInstance().addValue(1, "ww_new_drop_count");

        if (addMoneyReward)
        {
            // Money is granted directly and also added to the list, so the dialog and the spawned
            // drops both include it.
            ServiceLocator.getSessionInfo().addMoney2(1);
            rewards.add(new RewardItem("money2", 1));
        }

        ChestBonusPrizeDialog.show(rewards, bonusName, new ChestBonusPrizeDialog.PrizeCloseListener() {
            @Override
            public void onClose() {
                int index = 0;

                // an unknown chest falls back to the last index
                for (int i=0; i<WorldWonderBuilding.chestIds.length; i++)
                {
                    index = i;
                    if (WorldWonderBuilding.chestIds[i].equals(bonusName))
                    {
                        break;
                    }
                }

                index += 1; //Number should start from 1

                // Logs the 1-based chest number, so "ww_chest_medium" is logged as 2.
                Analytics.getInstance().logEvent("ww_open_bonus", "itemId", index);

                if (position != null)
                {
                    ServiceLocator.getSceneHost().spawnDrops(rewards, position);
                }

            }
        });

        // Saves as soon as the dialog is shown, without waiting for it to close.
        ServiceLocator.getGameController().saveGame();
    }

    public boolean getRepairSpeedup(){
       // True whenever a craft has been chosen, whether or not it is ready.
       return this.activeCraft != 0;
    }

    @Override
    public void setState(int newState) {
        super.setState(newState);

        // Entering state 3 on the player's own island starts the first stage quest.
        if (newState == 3 && !ServiceLocator.getGameController().isVisitingOther()) {
            ServiceLocator.getFriendList().startQuest("quest_world_wonder_stage_1");
        }
    }

    @Override
    public void updateState() {
        // On another player's island neither the base update nor craft timing runs.
        if (ServiceLocator.getGameController().isVisitingOther())
            return;

        super.updateState();

        switch (state) {
            case 3:
                // Marks the craft ready once elapsed time reaches the craft time; the craftReady
                // check keeps this from repeating on later ticks.
                if ((activeCraft != 0) && !craftReady && (getStateElapsed() >= getPriceFactor())) {
                    beginCraft();
                }
                break;
        }
    }

    public void skipCraftTime()
    {
        // Moves the state start time back by the remaining time so elapsed equals the craft time,
        // then marks the craft ready; with a time of 60 and 20 elapsed, the start moves 40
        // earlier.
        int duration = getPriceFactor() - (int)getStateElapsed();

        if (duration > 0)
            stateStartTime -= duration;
        beginCraft();
    }

    public void beginCraft()
    {
        craftReady = true;
        // createBadge2 builds the pulsing badge only if none is currently shown.
        createBadge2();
    }

    public boolean isCraftReady() {
        return craftReady;
    }

    @Override
    public String getConstructingState()
    {
        // Stages 0 to 3 map to world_wonder_stage1 to world_wonder_stage4, and stage 4 maps to
        // world_wonder; getPlace and getBaseName return the same name.
        if (stage == 4) {
            return "world_wonder";
        } else {
            return "world_wonder_stage" + (stage + 1);
        }
    }



    @Override
    public String getPlace(){
        return getConstructingState();
    }

    @Override
    public String getBaseName(){
        return getConstructingState();
    }

    private void createBadge2() {
        if (badgeView == null) {
            badgeView = new Badge("badge_world_wonder.png");
            badgeView.setListener(new ActionListener() {
                @Override
                public void onClick() {
                    // A click on the badge is routed to onUpdate.
                    onUpdate();
                }
                @Override
                public void onShouldBeRemoved() {
                }
            });

            updateBadgePosition();

            org.cocos2d.a.f.v seq = org.cocos2d.a.f.v.a(
            org.cocos2d.a.f.u.b(0.25f, 1.1f),
            org.cocos2d.a.f.u.b(0.25f, 0.9f));
            badgeView.runAction(org.cocos2d.a.a.d.a(seq));

            // Adds the badge to the map node at z-order 5, registers it as touchable on the map
            // layer and adds it to the grid's tickers.
            ServiceLocator.getResourceCache().getNode("map").addChild( badgeView, 5 );
            grid.getMapLayer().addTouchable(badgeView, true);
            grid.addTicker(badgeView);
        }
    }

    public void setActiveCraft(int craftId)
    {
        // Puts the building into state 3, where updateState times the craft against the chosen
        // craft's configured time.
        setState(3);
        activeCraft = craftId;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> data = super.toSaveMap();

        // These key names must match the ones loadFromMap reads.
        data.put("mEnergyCount", energy);
        data.put("mStage", stage);
        data.put("mActiveCraft", activeCraft);
        return data;
    }

    @Override
    public void loadFromMap(HashMap<String, Object> data) {
        // Own fields are read before super.loadFromMap, and each key must hold an Integer, since a
        // missing key fails on unboxing.
        energy = (Integer)data.get("mEnergyCount");
        stage = (Integer)data.get("mStage");
        activeCraft = (Integer)data.get("mActiveCraft");

        super.loadFromMap(data);

        // A save whose stage-5 quest is already finished but whose stage is below 4 is completed
        // here, with the same side effects as the final stage step.
        if (ServiceLocator.getFriendList().isQuestFinished("quest_world_wonder_stage_5")
                && stage < 4) {
            stage = 4;
            getPiastresExchangeRate();
            if (stage == 4)
            {
                ServiceLocator.getSessionInfo().getBlueprintParts().addAllParts("wonder", 1);
                energy = 0;
                activated = true;
                AchievementManager.getInstance().setCounter(1, "count_wonder_completed");
            }
            setState(state);
        }

        updateOffset();
    }

    /**
     * Forces completion at once: stage 4, the wonder blueprint, an energy reset, activation,
     * removal of all five stage quests and the achievement counter, then the current state is
     * re-applied.
     */
    public void completeWonder() {
        stage = 4;
        ServiceLocator.getSessionInfo().getBlueprintParts().addAllParts("wonder", 1);
        energy = 0;
        activated = true;
        ServiceLocator.getFriendList().removeQuest("quest_world_wonder_stage_1");
        ServiceLocator.getFriendList().removeQuest("quest_world_wonder_stage_2");
        ServiceLocator.getFriendList().removeQuest("quest_world_wonder_stage_3");
        ServiceLocator.getFriendList().removeQuest("quest_world_wonder_stage_4");
        ServiceLocator.getFriendList().removeQuest("quest_world_wonder_stage_5");
        AchievementManager.getInstance().setCounter(1, "count_wonder_completed");

        setState(state);
    }

    @Override
    public void removeFromMap()
    {
        super.removeFromMap();
        // Also unregisters the "world_wonder" friend-list listener when the building leaves the
        // map.
        ServiceLocator.getFriendList().removeListener("world_wonder");
    }


}
