/*
 * Two entry points into PurchaseGiftWindow.show that differ only in the page type they pass, 1 or
 * 2.
 */
package com.garsanex.android.islandcn.dialogs;

/**
 * Opens the bank, the window that sells money for real payment (PurchaseGiftWindow). Type 1 of
 * that window lists money1 (dollar) products and type 2 money2 (piastre) products.
 */
public class BankNavigator {

    /**
     * The bank at its money1 page, as the "add money" and deposit buttons want it.
     */
    public static void open() {
        PurchaseGiftWindow.show(1);
    }

    public static void openMoney2Bank() {
        PurchaseGiftWindow.show(2);
    }
}
