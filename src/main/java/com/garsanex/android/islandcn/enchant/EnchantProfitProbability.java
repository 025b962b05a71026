/*
 * Profit-probability enchant that adds only an eligibility rule to its base behaviour.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantProfitProbability extends BaseEnchant {

    public EnchantProfitProbability() {
        key = "enchantProfitProbability";
    }

    @Override
    public boolean canApply(Building building) {
        // Same rule as the profit enchant: state 3, positive profit, no piastres, not complete and
        // not disabled.
        return building.getState() == 3 && building.getProfit() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }
}
