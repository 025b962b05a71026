/*
 * Supplies one shop cell's title, icon, prices, badge and state, and runs its purchase when
 * tapped.
 */
package com.garsanex.android.islandcn.dialogs.shop;

/**
 * One cell of the shop. Prices are in money1 (award) and money2 (cash); the price type is a bit
 * set, 1 for an award price and 2 for a cash price. The corner icon id picks the sale badge
 * "sale/sale_<id>.png", 0 for none.
 */
public interface Offer {
    String getTitle();
    String getIconName();
    int getPriceAward();
    int getPriceCash();
    /**
     * Both bits set, 3, means the offer has an award price and a cash price.
     */
    int getPriceFlags();
    int getLevel();
    int getCornerIconId();
    boolean isBuilt();
    boolean isLocked();
    void purchase();
}
