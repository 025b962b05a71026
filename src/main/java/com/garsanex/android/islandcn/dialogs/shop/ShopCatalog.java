/*
 * Maps a shop tab number to its provider of offers. The regions tab and the packs tab have their
 * own lists. Any other tab number is turned into a group index and gets the names of that unlock
 * group, read from the storage registry.
 */
package com.garsanex.android.islandcn.dialogs.shop;

import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.dialogs.ShopDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.shop.offers.PackOfferList;
import com.garsanex.android.islandcn.shop.offers.RegionOfferList;
import com.garsanex.android.islandcn.shop.offers.StoreItemList;

import java.util.ArrayList;

/**
 * The shop's tabs. Tab 4 sells regions and tab 7 packs; the other six tabs (0 to 3, 5 and 6) sell
 * the buildings of the shop groups of config/map1_shop.plist, group i filling the i-th of them.
 * Each call builds the tab afresh, so prices and locks are current.
 */
public class ShopCatalog {
    /**
     * Regions and packs are matched by these values before any group is chosen.
     */
    private static final int REGIONS_TAB = ShopDialog.tabValues[4];
    private static final int PACKS_TAB = ShopDialog.tabCategoryC;

    @SuppressWarnings("unchecked")
    public OfferProvider getCategory(int tab) {
        if (tab == REGIONS_TAB) {
            return new RegionOfferList(ServiceLocator.getGridState().getRegions());
        }
        if (tab == PACKS_TAB) {
            return new PackOfferList(GameData.getPacks());
        }
        // Tabs after the regions tab move one group back: tab 5 shows group 4.
        int group = tab > REGIONS_TAB ? tab - 1 : tab;
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> groups = ServiceLocator.getStorageRegistry().getUnlockGroups();
        // A missing list or a group past its end gives a tab with no buildings, not an error.
        if (groups != null && group < groups.size()) {
            for (Object name : (ArrayList<Object>) groups.get(group)) {
                names.add((String) name);
            }
        }
        return new StoreItemList(names);
    }
}
