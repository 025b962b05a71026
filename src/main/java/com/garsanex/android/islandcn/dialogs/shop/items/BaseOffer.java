/*
 * Holds one building's shop data, which is filled by setters and read through the Offer getters.
 * The name is the building key that the subclasses pass on to their windows. purchase() opens the
 * building's card, or its locked card when the building is locked, and subclasses replace it to
 * open their own window.
 */
package com.garsanex.android.islandcn.dialogs.shop.items;

import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.dialogs.shop.Offer;

/**
 * A building of the shop, keyed by its id. Buying it shows the building's card, whose Buy button
 * checks the price and closes the shop to place the building; the price is paid when the
 * placement is confirmed. A locked building shows its locked card instead.
 */
public class BaseOffer implements Offer {
    private String name;
    private String icon;
    private String title;
    private int priceAward;
    private int priceCash;
    private int priceExtra;
    private int priceType;
    /**
     * Reported as isBuilt().
     */
    private boolean bought;
    private boolean locked;
    /**
     * Stored here but never read in this class.
     */
    private int size;
    private int level;
    private int discount;

    public String getKey() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getIconName() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getPriceAward() {
        return priceAward;
    }

    public void setPriceAward(int priceAward) {
        this.priceAward = priceAward;
    }

    @Override
    public int getPriceCash() {
        return priceCash;
    }

    public void setPriceCash(int priceCash) {
        this.priceCash = priceCash;
    }

    public void setPriceExtra(int priceExtra) {
        this.priceExtra = priceExtra;
    }

    @Override
    public int getPriceFlags() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    @Override
    public boolean isBuilt() {
        return bought;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The discount percent also names the sale badge, so 30 shows "sale/sale_30.png".
     */
    @Override
    public int getCornerIconId() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        // A null discount becomes 0, which means no sale badge.
        this.discount = discount != null ? discount : 0;
    }

    @Override
    public void purchase() {
        // A locked building opens the locked card and returns before the normal card.
        if (locked) {
            BuildingInfoDialog.showLocked(name, false);
            return;
        }
        BuildingInfoDialog.showSimple(name);
    }
}
