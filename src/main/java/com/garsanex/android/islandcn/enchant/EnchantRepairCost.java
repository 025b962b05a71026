/*
 * Repair-cost enchant that adds only an eligibility rule to its base behaviour.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantRepairCost extends BaseEnchant
{

    public EnchantRepairCost() {
        key = "enchantRepairCost";
    }

    @Override
    public boolean canApply(Building building) {
        // Unlike the profit enchants, it needs a positive repair cost rather than positive profit.
        return building.getState() == 3 && building.getRepairCost() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }
}
