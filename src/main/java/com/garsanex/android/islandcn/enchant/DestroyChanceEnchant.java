/*
 * Destroy-chance enchant: accepts only solid buildings in state 3 that use neither piastres nor
 * energy, are not complete and allow enchants; it sums effects with the base method.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.bonus.CompletionCheck;

public class DestroyChanceEnchant extends BaseEnchant {
    public DestroyChanceEnchant() {
        super();
        key = "enchantDestroyChance";
    }

    @Override
    public boolean canApply(Building building) {
        return building.getState() == 3 && building.isSolid() && !building.usesPiastres() && !CompletionCheck.isComplete(building)  && !building.isEnchantDisabled() && !building.hasEnergyUse();
    }
}
