/*
 * Opens the chest bonus dialog for the named item. Confirming drops its bonus, removes one unit of
 * it from resources, and then reloads the building and resource refreshers and the warehouse list.
 * The expiry value is stored but takes no part in execute.
 */
package com.garsanex.android.islandcn.actions.impl;

import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.buildings.WorldWonderBuilding;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.dialogs.actions.refreshers.BuildingRefresher;
import com.garsanex.android.islandcn.dialogs.actions.refreshers.ResourceRefresher;
import com.garsanex.android.islandcn.r.ServiceLocator;

public class TimedAction extends BaseAction {
    private long m_tExpiry;

    @Override
    public void execute()
    {
        final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        String name = getName();
        WindowUtils.showChestBonusDialog(name, new WindowUtils.Callback() {
            // Per-dialog flag so repeated confirm calls on the same callback spend only one unit.
            boolean done = false;
            @Override
            public void onConfirm() {
                if (!done) {
                    done = true;
                    WorldWonderBuilding.dropBonus(name, null);
                    resourceManager.addResource(getName(), -1L);
                    // Reloads run after the resource change so the lists show the lowered count.
                    BuildingRefresher.reload();
                    ResourceRefresher.reload();
                    WarehouseDialog.refreshList();
                }
            }
        }, null, 2);
    }

    public long getExpiry() {
        return m_tExpiry;
    }

    public void setExpiry(long m_tExpiry) {
        this.m_tExpiry = m_tExpiry;
    }
}
