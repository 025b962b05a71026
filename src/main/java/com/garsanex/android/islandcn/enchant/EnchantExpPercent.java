/*
 * Percent-experience enchant. It sums its own bonus values over the resources in a building's
 * slots and scales the total by the enchantMultiple effect.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantExpPercent extends BaseEnchant
{
    public EnchantExpPercent() {
        key = "enchantExpPercent";
    }

    @Override
    public boolean canApply(Building building) {
        // Eligible only in state 3 with positive profit, no piastres, not complete per
        // CompletionCheck and enchanting not disabled.
        return building.getState() == 3 && building.getProfit() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }

    @Override
    public int sumEffect(Object value) {
        String[] sourses = null;

        // A Building contributes its slot names and a String[] is used as is. Anything else, or
        // missing slots, leaves the sum at 0.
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
                    // Adds each resource's summed value times 100, rounded, so 0.25 becomes 25.
                    // Null or "empty" entries add nothing.
                    effect += (int) Math.round(ServiceLocator.getGameState().sumValue(resources, key) * 100);
                }

                float multipler = ServiceLocator.getGameState().getEffectValue("enchantMultiple", sourses);
                // Scales by the multiplier percent: a sum of 40 with a multiplier of 150 gives 60.
                effect = Math.round(effect * (multipler / 100f));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return effect;
    }
}
