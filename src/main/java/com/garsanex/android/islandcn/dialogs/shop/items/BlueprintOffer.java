/*
 * Opens the blueprint window for the blueprint named in the building's settings.
 */
package com.garsanex.android.islandcn.dialogs.shop.items;

import com.garsanex.android.islandcn.dialogs.BlueprintWindow;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * A building built from a blueprint (its "blueprint" setting): the blueprint window shows the
 * parts collected and sells the missing ones.
 */
public class BlueprintOffer extends BaseOffer {

    @Override
    public void purchase() {
        // The building's settings are looked up by this offer's key.
        BlueprintWindow.show((String) ServiceLocator.getStorageRegistry().getBuilding(getKey()).get("blueprint"));
    }
}
