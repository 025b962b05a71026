/*
 * Opens the multistage building window for this building.
 */
package com.garsanex.android.islandcn.dialogs.shop.items;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.dialogs.MultistageBuildingWindow;

/**
 * A building raised in stages (its "stage_resources" setting): the stage window lists the
 * resources of the first stage and builds it.
 */
public class StageResourceOffer extends BaseOffer {

    @Override
    public void purchase() {
        // The description text comes from the key plus "_desc".
        MultistageBuildingWindow.showWindow(getKey(), IslandGameManager.localize(getKey() + "_desc"));
    }
}
