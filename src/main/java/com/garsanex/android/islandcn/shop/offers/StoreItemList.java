/*
 * Builds the sorted list of shop items by looking up each name in the storage registry and
 * skipping items whose pack the session lacks. Each remaining item gets an offer subtype chosen
 * from its data keys, prices scaled by the economyBonus handler value, a lock state from listing
 * and level, and its discount. The list is then sorted by OfferComparator.
 */
package com.garsanex.android.islandcn.shop.offers;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.dialogs.shop.Offer;
import com.garsanex.android.islandcn.dialogs.shop.OfferProvider;
import com.garsanex.android.islandcn.dialogs.shop.items.BaseOffer;
import com.garsanex.android.islandcn.dialogs.shop.items.BlueprintOffer;
import com.garsanex.android.islandcn.dialogs.shop.items.ResourceOffer;
import com.garsanex.android.islandcn.dialogs.shop.items.StageResourceOffer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class StoreItemList implements OfferProvider {
    private ArrayList<Offer> offers;

    public StoreItemList(ArrayList<String> shopItems) {
        offers = new ArrayList<>(shopItems.size());
        loadOffers(shopItems);
        // Sorting happens once, after every offer is loaded; Collections.sort is stable, so offers
        // that compare equal keep the order of shopItems.
        Collections.sort(offers, new OfferComparator());
    }

    private void loadOffers(ArrayList<String> shopItems) {
        for (final String itemName: shopItems) {
            // Every name is expected to have a registry entry, since its fields are read with no
            // null check.
            HashMap<String, Object> itemInfo = ServiceLocator.getStorageRegistry().getBuilding(itemName);
            String requiredPack = (String) itemInfo.get("pack");

            if ( requiredPack == null || ServiceLocator.getSessionInfo().getContent().hasPack(requiredPack) ) {
                String itemIconName = (String) itemInfo.get("icon");
                String itemTitle = IslandGameManager.localize(itemName);
                int itemBasePriceAward = itemInfo.get("money1") != null ? (Integer) itemInfo.get("money1") : 0;
                int itemBasePriceCash  = itemInfo.get("money2") != null ? (Integer) itemInfo.get("money2") : 0;
                // Bit flags from the base prices: award only gives 1, cash only gives 2, both give
                // 3, and neither gives 0.
                int itemPriceType = 0;

                if (itemBasePriceAward > 0) {
                    itemPriceType |= 1;
                }

                if (itemBasePriceCash > 0) {
                    itemPriceType |= 2;
                }

                // An item is locked unless it is both listed (buildable for money1 or money2) and
                // unlocked (the player has its level). The level is only asked for listed items.
                boolean isLocked = (ServiceLocator.getStorageRegistry().getMoney1Buildable().contains(itemName) || ServiceLocator.getStorageRegistry().getMoney2Buildable().contains(itemName)) ? false : true;


                if (!isLocked) {
                    isLocked = ServiceLocator.getSessionInfo().getLevel() >= CommonUtils.toInt(itemInfo.get("level")) ? false : true;
                }


                // size has no default, so each item entry needs it; level falls back to 0 when
                // absent.
                int itemSize    = (Integer) itemInfo.get("size");
                int itemLevel   = 0;
                if (itemInfo.get("level") != null) {
                    itemLevel = (Integer) itemInfo.get("level");
                }
                // Create item instance
                BaseOffer oSO = null;

                // The first matching key decides the subtype, in the order resources, blueprint,
                // stage_resources; an item with none of them gets a plain BaseOffer.
                if (itemInfo.containsKey("resources")) {
                    oSO = new ResourceOffer();
                } else if (itemInfo.containsKey("blueprint")) {
                    oSO = new BlueprintOffer();
                } else if (itemInfo.containsKey("stage_resources")){
                    oSO = new StageResourceOffer();
                } else {
                    oSO = new BaseOffer();
                }

                // Calculate prices
                float priceFactor = 1 - ServiceLocator.getDataStore().getHandlerValue("economyBonus", (Object) null)/100f;
                // With economyBonus 10 the factor is 0.9, so base prices 150 and 7 become 135.0
                // and 6.3 and round to 135 and 6; a bonus of 0 leaves prices unchanged.
                int mm1 = Math.round(itemBasePriceAward * priceFactor);
                int mm2 = Math.round(itemBasePriceCash * priceFactor);
                // Initialize offer
                oSO.setName(itemName);
                oSO.setIcon(itemIconName);
                oSO.setTitle(itemTitle);
                oSO.setPriceAward(mm1);
                oSO.setPriceCash(mm2);
                oSO.setPriceExtra(0);
                // The price type was worked out from the base prices, not the rounded ones.
                oSO.setPriceType(itemPriceType);
                oSO.setBought(false);
                oSO.setLocked( isLocked );
                oSO.setSize(itemSize);
                oSO.setLevel(itemLevel);

                if (itemInfo.containsKey("discount")) {
                    oSO.setDiscount((Integer) itemInfo.get("discount"));
                }

                // Add item to list
                offers.add(oSO);
            }
        }
    }

    // Sorts by level first, then by award price and then by cash price
    private class OfferComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareOffers((Offer)o,(Offer)o1);
        }

        /**
         * Levels decide first: a lower s1 level gives -1 and a higher one gives 1. On equal
         * levels, an award offer against a cash offer compares award prices and then cash prices;
         * otherwise s1's own currency is compared. For example, two level 3 award offers priced
         * 100 and 50 give 1, so the 50 offer sorts first.
         */
        public int compareOffers(Offer s1, Offer s2)
        {
            int resinfo = -1;
            if (s1.getLevel() >= s2.getLevel()) {
                resinfo = 1;
                if (s1.getLevel()==s2.getLevel())
                {
                    if ((s1.getPriceAward()>0 && s2.getPriceCash()>0) || (s1.getPriceCash()>0 && s2.getPriceAward()>0))	resinfo = s1.getPriceAward()!=s2.getPriceAward() ? Integer.compare(s1.getPriceAward(), s2.getPriceAward()) : Integer.compare(s1.getPriceCash(), s2.getPriceCash());
                    else if (s1.getPriceAward()>0) {
                        // Award prices sort ascending, then cash prices. An unpriced offer sorts
                        // before a priced one, and two unpriced offers compare equal.
                        if (s1.getPriceAward()<s2.getPriceAward())	resinfo = -1;
                        else if (s1.getPriceAward()>s2.getPriceAward())	resinfo = 1;
                        else	resinfo = 0;
                    } else if (s1.getPriceCash()>0) {
                        if (s1.getPriceCash()<s2.getPriceCash())	resinfo = -1;
                        else if (s1.getPriceCash()>s2.getPriceCash())	resinfo = 1;
                        else	resinfo = 0;
                    } else resinfo = (s2.getPriceAward()>0 || s2.getPriceCash()>0) ? -1 : 0;
                }
            }
            return resinfo;
        }
    }

    @Override
    public ArrayList<Offer> getOffers() {
        return offers;
    }
}
