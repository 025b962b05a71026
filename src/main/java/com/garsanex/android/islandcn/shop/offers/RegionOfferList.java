/*
 * Turns region cost entries into shop offers, up to two per entry: an award offer from money1 and
 * a cash offer from money2. Both take the bought and unlockable state from the grid state for the
 * region id, but they lock under different rules.
 */
package com.garsanex.android.islandcn.shop.offers;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.dialogs.shop.Offer;
import com.garsanex.android.islandcn.dialogs.shop.OfferProvider;
import com.garsanex.android.islandcn.dialogs.shop.items.RegionOffer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;

import java.util.ArrayList;
import java.util.HashMap;

public class RegionOfferList implements OfferProvider {
    private ArrayList<Offer> offers;

    public RegionOfferList(ArrayList<Object> costsInfo) {
        offers = new ArrayList<>( costsInfo.size() );
        loadRegionOffers(costsInfo);
    }

    private void loadRegionOffers(ArrayList<Object> costsInfo) {
        // Starts at -1 and is incremented before use, so the index is the entry's position in
        // costsInfo, counting entries that produce no offer.
        int iCurIndex = -1;
        for (HashMap costInfo: (ArrayList<HashMap>) (ArrayList) costsInfo) {
            String regionIcon = (String) costInfo.get("icon");
            iCurIndex++;
            String regionTitle = c.g().b().getString(R.string.region, (Integer) costInfo.get( "index" ));
            int no  = (costInfo.get("money1") != null ? (Integer) costInfo.get("money1") : 0);
            int re = (costInfo.get("money2") != null ? (Integer) costInfo.get("money2") : 0);
            int iRegionId = (costInfo.get("region_id") != null ? (Integer) costInfo.get("region_id") : 0);
            int iUnlockRequiredLevel = (costInfo.get("level") != null ? (Integer) costInfo.get("level") : 0);
            boolean isBought = ServiceLocator.getGridState().isUnlocked(iRegionId);
            // blockStatus is 0 when the region can be unlocked and 1 otherwise.
            int blockStatus = ServiceLocator.getGridState().isUnlockable(iRegionId) ? 0 : 1;
            // The award offer is locked while the region is not bought and either the player's
            // level is below the required level or the region is blocked; a level 4 player facing
            // a level 6 region is locked even if it is unlockable.
            boolean tryUnlock =  ((ServiceLocator.getSessionInfo().getLevel() < iUnlockRequiredLevel) || blockStatus != 0) && !isBought;
            // The cash offer ignores level and locks only for a blocked region that is not bought,
            // which matches its level being set to 0.
            boolean confirmBuy = blockStatus != 0 && !isBought;

            if (no > 0) {
                RegionOffer offer = new RegionOffer();
                offer.setRegionId(iRegionId);
                offer.setIcon(regionIcon);
                offer.setTitle(regionTitle);
                offer.setPriceAward(no);
                offer.setPriceCash(0);
                offer.setBought(isBought);
                offer.setLocked(tryUnlock);
                offer.setLevel(iUnlockRequiredLevel);
                offer.setIndex(iCurIndex);
                offer.setPaymentIndex(0);

                offers.add(offer);
            }

            if (re > 0) {
                RegionOffer offer = new RegionOffer();
                offer.setRegionId(iRegionId);
                offer.setIcon(regionIcon);
                offer.setTitle(regionTitle);
                offer.setPriceAward(0);
                offer.setPriceCash(re);
                offer.setPriceType(2);
                offer.setBought(isBought);
                offer.setLocked(confirmBuy);
                offer.setLevel(0);
                offer.setIndex(iCurIndex);
                // Payment index 0 marks the award offer and 1 the cash offer for the same region
                // index.
                offer.setPaymentIndex(1);

                // Only the cash offer takes the entry's discount.
                if (costInfo.containsKey("discount")) {
                    offer.setDiscount((Integer) costInfo.get("discount"));
                }

                offers.add(offer);
            }
        }
    }

    @Override
    public ArrayList<Offer> getOffers() {
        return offers;
    }
}
