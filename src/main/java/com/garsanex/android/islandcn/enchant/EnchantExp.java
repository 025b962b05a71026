/*
 * Experience enchant that sums the experience bonus percent over a building's slot contents and
 * then scales the sum by the enchantMultiple effect value.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantExp extends BaseEnchant {

    public EnchantExp() {
        key = "enchantExp";
    }

    @Override
    public boolean canApply(Building building) {
        // Same eligibility rule as the profit enchants: state 3, positive profit, no piastres, not
        // complete and not disabled.
        return building.getState() == 3 && building.getProfit() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }

    @Override
    public int sumEffect(Object value) {
        String[] sourses = null;

        // Accepts either a Building, whose slot names are used, or a String[] of resource names.
        // Any other value, or a building without slots, yields 0.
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
                    // Each resource's bonus is a fraction that is multiplied by 100 and rounded to
                    // whole percent. Null and "empty" slots are skipped.
                    effect += (int) Math.round(ServiceLocator.getGameState().sumValue(resources, key) * 100);
                }

                float multipler = ServiceLocator.getGameState().getEffectValue("enchantMultiple", sourses);
                // Worked example: slots a, empty, b with values 0.1 and 0.05 give 10 + 5 = 15. A
                // multiplier of 200 turns that into 30, and a multiplier of 100 leaves it
                // unchanged.
                effect = Math.round(effect * (multipler / 100f));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return effect;
    }


}
