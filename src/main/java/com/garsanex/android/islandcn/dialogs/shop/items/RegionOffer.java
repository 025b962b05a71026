/*
 * Starts a region purchase on the grid state, from the region's place in the region list and the
 * payment index.
 */
package com.garsanex.android.islandcn.dialogs.shop.items;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * A region: index is its position in the region list and payment index 0 pays money1, 1 money2.
 * A bought or locked region does nothing.
 */
public class RegionOffer extends BaseOffer {
    private int regionId;
    private int index;
    private int paymentIndex;

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPaymentIndex(int paymentIndex) {
        this.paymentIndex = paymentIndex;
    }

    @Override
    public void purchase() {
        if (isBuilt() || isLocked()) {
            return;
        }
        // The shop is hidden before the purchase is started.
        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
        ServiceLocator.getGridState().buyRegion(index, paymentIndex);
    }
}
