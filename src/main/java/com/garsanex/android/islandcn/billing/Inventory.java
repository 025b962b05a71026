/*
 * Holds purchases that code in the billing package adds through addPurchase; getPurchases returns
 * the live list rather than a copy, so callers see later additions.
 */
package com.garsanex.android.islandcn.billing;

import java.util.ArrayList;

/**
 * Оплаченные и ещё не израсходованные покупки
 */
public class Inventory {
    private ArrayList<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public ArrayList<Purchase> getPurchases() {
        return purchases;
    }
}
