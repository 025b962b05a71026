/*
 * Shortens the current timed state of a building the player picks. loadAsync keeps the params and
 * callback and registers a "NotifySelectBuilding" listener. It then posts "ActionSelectBuilding"
 * with a filter that accepts only buildings in certain states and shows hints. On a notification
 * carrying "placed", speedUp advances the building, calls onComplete, then unregisters the
 * listener and clears all stored fields. The reward size comes from the stored params through
 * toInt, so params must stay set until speedUp runs.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.building.Building;

import java.util.HashMap;

/**
 * Ускоряет строительство/производство на выбранном здании
 */
public class TimeBonus implements RewardSource {
    @Override
    public String getName() {
        return "timeBonus";
    }

    @Override
    public void loadFrom(HashMap<String, Object> data) {
    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }

    private HashMap<String, Object> params;
    private RewardCallback callback;
    private NotificationListener listener;
    /**
     * Last accepted building. It only suppresses the "speedupError" hint after a first match.
     */
    private Building selectedBuilding;

    @Override
    public void loadAsync(HashMap<String, Object> params, RewardCallback callback) {
        this.params = params;
        this.callback = callback;

        final BuildPlacementLayer.BuildingFilter filter = new BuildPlacementLayer.BuildingFilter() {
            @Override
            public boolean matches(Building building) {
                boolean can = canSpeedUp(building);
                if (can) {
                    selectedBuilding = building;
                    IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("speedupHint"));
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("speedupError"));
                }
                return can;
            }
        };

        listener = new NotificationListener("NotifySelectBuilding") {
            @Override
            public void onNotification(Object sender, Object userData) {
                HashMap data = (HashMap) userData;

                // Notifications without "placed" are ignored, and the listener stays registered.
                if (data != null && data.containsKey("placed")) {
                    Building building = (Building) data.get("building");
                    speedUp(building);
                }
            }
        };

        NotificationCenter.getInstance().addListener(listener);

        org.cocos2d.g.c.g().d().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShop().setVisible(true);
                IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("selectBuildingHint"));
                NotificationCenter.getInstance().postNotification("ActionSelectBuilding", null, filter);
            }
        });
    }

    /**
     * Only states 1, 4, 5 and 7 can be sped up. Any other state is rejected both by the filter and
     * again in speedUp.
     */
    private boolean canSpeedUp(Building building) {
        int state = building.getState();
        return state == 1
                || state == 5
                || state == 7
                || state == 4;
    }

    /**
     * Cleanup runs even when the building is null or no longer qualifies. That attempt then ends
     * without onComplete.
     */
    private void speedUp(Building building) {
        if (building != null && canSpeedUp(building)) {
            int value = toInt(building);
            // The advance is capped at the remaining time: value 600 with 120 seconds left
            // advances by 120.
            building.advanceStateStart(Math.min(value, building.getRemainingTime()));

            if (callback != null) {
                callback.onComplete();
            }
        }

        NotificationCenter.getInstance().removeListener(listener);
        // After this, toInt returns 0, because it reads the cleared params.
        params = null;
        callback = null;
        listener = null;
        selectedBuilding = null;
    }

    /**
     * The argument is ignored; the amount comes from the params stored by loadAsync. They must
     * hold an Integer under "value". A missing key fails on unboxing, and another number type
     * fails the cast.
     */
    @Override
    public int toInt(Object params) {
        int value = 0;
        if (this.params != null) {
            value = (Integer) this.params.get("value");
        }
        return value;
    }

    @Override
    public void setParam(Object p) {

    }

}
