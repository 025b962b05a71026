/*
 * Profit enchant that totals its bonus percent across the resources in a building's slots and
 * scales that total by the enchantMultiple effect value.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantProfit extends BaseEnchant {

    public EnchantProfit() {
        key = "enchantProfit";
    }

    @Override
    public boolean canApply(Building building) {
        // Requires state 3, positive profit, no piastres, not complete per CompletionCheck and
        // enchanting not disabled.
        return building.getState() == 3 && building.getProfit() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }

    @Override
    public int sumEffect(Object value) {
        String[] sourses = null;

        // Building values provide their slot names and String[] values are taken directly. Other
        // inputs, or a building with null slots, return 0.
        if (value instanceof Building) {
            Building building = (Building) value;

            if (building.getSlots() != null) {
                sourses =building.getSlots().getNames();
            }
        } else if (value instanceof String[]) {
            sourses = (String[])value;
        }

        int effect = 0;
        if (sourses != null && sourses.length > 0) {
            try {
                String resources;
                for (int i = 0; i < sourses.length; i++) {
                    resources = sourses[i];

                    if (resources == null || resources.equals("empty")) continue;
                    // Converts each resource's bonus fraction to rounded whole percent and skips
                    // null or "empty" entries, so 0.12 contributes 12.
                    effect += (int) Math.round(ServiceLocator.getGameState().sumValue(resources, key) * 100);
                }

                float multipler = ServiceLocator.getGameState().getEffectValue("enchantMultiple", sourses);
                // Applies the multiplier percent: a sum of 20 at 250 gives 50.
                effect = Math.round(effect * (multipler / 100f));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return effect;
    }

}
