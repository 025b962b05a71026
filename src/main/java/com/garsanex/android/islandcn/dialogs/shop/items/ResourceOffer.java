/*
 * Opens the resources window for this building.
 */
package com.garsanex.android.islandcn.dialogs.shop.items;

import com.garsanex.android.islandcn.dialogs.ResourcesInfoDialog;

/**
 * A building that needs resources besides money: its resources window lists them and starts the
 * placement once they are held.
 */
public class ResourceOffer extends BaseOffer {

    @Override
    public void purchase() {
        ResourcesInfoDialog.show(getKey());
    }
}
