/*
 * Multiplier enchant: its summed effect is a percentage that the profit and experience enchants
 * apply to their own sums.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantMultiple extends BaseEnchant {

    public EnchantMultiple() {
        key = "enchantMultiple";
    }

    @Override
    public boolean canApply(Building building) {
        return building.getState() == 3 && building.getProfit() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }

    @Override
    public int sumEffect(Object value) {
        int effect = super.sumEffect(value);

        // A zero sum becomes 100, the neutral multiplier, so other bonuses stay unchanged (x * 100
        // / 100 = x).
        return effect == 0 ? 100 : effect;
    }
}
