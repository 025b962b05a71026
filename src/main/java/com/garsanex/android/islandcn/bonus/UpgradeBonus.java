/*
 * Grants one upgrade to a building the player picks. loadAsync registers a "NotifySelectBuilding"
 * listener, then posts "ActionSelectBuilding" with a filter built on canUpgrade that shows hints.
 * On a notification carrying "placed", upgrade checks the building again, has the building
 * registry apply the upgrade and calls onComplete. It then unregisters the listener and clears the
 * stored fields, so each loadAsync handles one selection.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.buildings.AdminBuilding;

import java.util.HashMap;

public class UpgradeBonus implements RewardSource {
    @Override
    public String getName() {
        return "upgradeBonus";
    }

    @Override
    public void loadFrom(HashMap<String, Object> data) {

    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }

    private RewardCallback callback;
    private NotificationListener listener;
    /**
     * Last accepted building. It only stops the "upgradeError" hint from showing once a match has
     * occurred.
     */
    private Building selectedBuilding;

    /**
     * The check is repeated because the notified building need not be the one the filter accepted.
     * Cleanup runs even when nothing was upgraded, and in that case the callback is not called.
     */
    private void upgrade(Building building) {
        if (building != null && canUpgrade(building)) {
            ServiceLocator.getSceneHost().getBuildingRegistry().applyUpgradeExp(building);

            if (callback != null) {
                callback.onComplete();
            }
        }

        NotificationCenter.getInstance().removeListener(listener);
        callback = null;
        listener = null;
        selectedBuilding = null;
    }

    /**
     * Rules out buildings needing upgrade resources or piastres, admin buildings and complete
     * ones, on top of canUpgrade. Admin buildings are excluded even though their own canUpgrade
     * can be true.
     */
    private boolean canUpgrade(Building building) {
        return building.canUpgrade()
                && !building.hasUpgradeResources()
                && !building.usesPiastres()
                && !(building instanceof AdminBuilding)
                && !CompletionCheck.isComplete(building);
    }

    @Override
    public void loadAsync(HashMap<String, Object> params, RewardCallback callback) {
        this.callback = callback;

        final BuildPlacementLayer.BuildingFilter filter = new BuildPlacementLayer.BuildingFilter() {
            @Override
            public boolean matches(Building building) {
                boolean can = canUpgrade(building);
                if (can) {
                    selectedBuilding = building;
                    IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("upgradeHint"));
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("upgradeError"));
                }
                return can;
            }
        };

        this.listener = new NotificationListener("NotifySelectBuilding") {
            @Override
            public void onNotification(Object sender, Object userData) {
                HashMap data = (HashMap) userData;

                // Without "placed" the notification is ignored and the session stays open.
                if (data != null && data.containsKey("placed")) {
                    Building building = (Building) data.get("building");
                    upgrade(building);
                }
            }
        };

        // The listener is registered before the selection request is posted, so the resulting
        // notification is not missed.
        NotificationCenter.getInstance().addListener(this.listener);

        org.cocos2d.g.c.g().d().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShop().setVisible(true);
                IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("selectBuildingHint"));
                NotificationCenter.getInstance().postNotification("ActionSelectBuilding", null, filter);
            }
        });
    }

    @Override
    public int toInt(Object params) {
        return 0;
    }

    @Override
    public void setParam(Object p) {

    }

}
