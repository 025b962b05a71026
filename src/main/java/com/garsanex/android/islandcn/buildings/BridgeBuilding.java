/*
 * The bridge as an ActivatableBuilding whose quests come from a BridgeActivator notifier. The
 * broken bridge starts its repair quest in updateState, and activate opens map 1 and notifies
 * listeners. Between stages, energyCount grows through takeEnergy and reduceStateTime and is saved
 * under "mEnergyCount". nextStage raises upgradeLevel and restarts the count at 0.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.bridge.BridgeActivator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * The bridge to the second part of the island, repaired and upgraded through its quests. Like the
 * pharos it cannot be sold, upgraded, moved or broken through the usual paths; energyCount, exposed
 * through getCount, counts the energy put into the current stage. Activating it posts
 * NotifyBridgeIsActive, which opens the first region of the bridge chain on the second map.
 */
public class BridgeBuilding extends ActivatableBuilding implements Countable {
    private int energyCount;

    public BridgeBuilding(CityMap map, String id) {
        super(map, id);
    }

    @Override
    public int getCount() {
        return energyCount;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> res = super.toSaveMap();
        res.put("mEnergyCount", energyCount);
        return res;
    }

    @Override
    public void loadFromMap(HashMap<String, Object> map) {
        super.loadFromMap(map);
        if (map.containsKey("mEnergyCount")) {
            // A save without the key leaves energyCount as it was, which is 0 for a new object;
            // the stored value must be an Integer for the cast to work.
            energyCount = (Integer) map.get("mEnergyCount");
        }
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canRelocate() {
        return false;
    }

    /** A tap goes to onUpdate (the bridge quests), not to the building dialog. */
    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isProducing() {
        return false;
    }

    @Override
    public boolean isWaitingForWarehouse() {
        return false;
    }

    @Override
    protected QuestListener createNotifier() {
        return new BridgeActivator(grid, this);
    }

    @Override
    public void flipDecorations() {
        // Here flipDecorations opens the friend list's quest view for the notifier's title.
        ServiceLocator.getFriendList().showQuestsFor(buffNotifier.getTitleText());
    }

    /**
     * Once the tutorial is over, the broken bridge starts its repair quest, as the pharos does;
     * the quest tracker starts a quest only once.
     */
    @Override
    public void updateState() {
        super.updateState();
        // All four conditions must hold: state 2, not yet activated, tutorial completed and no
        // visit to another player's island, so a visit elsewhere never starts the quest.
        if (state == 2 && !activated && Tutorial.getInstance().isCompleted()
                && !ServiceLocator.getGameController().isVisitingOther()) {
            ServiceLocator.getFriendList().startQuest("quest_bridge_repair1");
        }
    }

    /** The repaired bridge opens the second part of the island, as the activated pharos does. */
    public void activate() {
        // activated is set before setState(3) and the map activation, so isBuilt is already true
        // for anything those calls or the notification reach.
        activated = true;
        setState(3);
        ServiceLocator.getGameController().activateMap(1);
        NotificationCenter.getInstance().postNotification("NotifyBridgeIsActive", null, null);
    }

    public boolean isBuilt() {
        return activated;
    }

    public void nextStage() {
        upgradeLevel++;
        // Each stage starts with no energy: at stage 1 with a count of 5, nextStage gives stage 2
        // with a count of 0.
        energyCount = 0;
    }

    public void resetEnergyCount() {
        energyCount = 0;
    }

    /**
     * Spends one energy only when it can be spent; returns whether energyCount went up.
     */
    public boolean takeEnergy() {
        // When tryUseActionEnergy refuses, the not-enough-energy window shows and the count stays
        // unchanged.
        if (ServiceLocator.getSessionInfo().tryUseActionEnergy(-1L)) {
            energyCount++;
            return true;
        }
        WindowUtils.showNotEnoughEnergy();
        return false;
    }

    public void reduceStateTime(int bonus) {
        // Adds the bonus straight to energyCount, with no energy spent and no upper bound: a bonus
        // of 3 on a count of 2 gives 5.
        energyCount += bonus;
    }
}
