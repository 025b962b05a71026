/*
 * Sells a pack of recipes: the price is taken from the session and the recipe count is added to
 * the resource named by the offer's key. Open windows are then told to update.
 */
package com.garsanex.android.islandcn.dialogs.shop.items;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

/**
 * A pack of recipes: paid in money1 when it has an award price, otherwise in money2, it adds its
 * recipe count of the pack's resource. Without the money the bank opens.
 */
public class PackOffer extends BaseOffer {
    private int recipeCount;

    public void setRecipeCount(int recipeCount) {
        this.recipeCount = recipeCount;
    }

    @Override
    public void purchase() {
        SessionInfo session = ServiceLocator.getSessionInfo();
        boolean paid = false;
        // An offer with an award price is never paid in cash; if money1 is short, the bank opens.
        if (getPriceAward() > 0) {
            // The check uses the negated price, the same change that addMoney1 then applies.
            if (session.canAffordMoney1(-getPriceAward())) {
                session.addMoney1(-getPriceAward());
                paid = true;
            }
        } else if (session.canAffordMoney2(-getPriceCash())) {
            session.addMoney2(-getPriceCash());
            paid = true;
        }
        if (!paid) {
            BankNavigator.open();
            return;
        }
        // The recipes are added only once the price is paid.
        session.getResources().addResource(getKey(), recipeCount);
        // Open windows are told to update so they show the new count.
        NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
    }
}
