/*
 * Enchant for buildings without energy use; applying it and receiving an event both just trigger a
 * full electricity recalculation in the game controller.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantEnergyReduction extends BaseEnchant {

    public EnchantEnergyReduction() {
        key = "enchantEnergyReduction";
    }

    @Override
    public boolean canApply(Building building) {
        // Requires state 3, a building that CompletionCheck does not report complete, enchanting
        // not disabled, and no energy use.
        return building.getState() == 3 && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled() &&
        !building.hasEnergyUse();
    }

    @Override
    public void applyEnchant(Building building, int pos) {
        super.applyEnchant(building, pos);
        ServiceLocator.getGameController().updateElectricity();
    }

    @Override
    public void onEvent(String event,Object params) {
        // Ignores both the event and its params and recomputes electricity for the whole game.
        ServiceLocator.getGameController().updateElectricity();
    }

    @Override
    public void onEventValue(Object params)
    {
        super.onEventValue(params);
    }
}
