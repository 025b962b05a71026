/*
 * Staff enchant that refreshes staff and bank when applied and, on its event, lowers staff by its
 * summed percent of the building's staff count.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.building.Building;

public class EnchantStaffReduction extends BaseEnchant {

    public EnchantStaffReduction() {
        key = "enchantStaffReduction";
    }

    @Override
    public boolean canApply(Building building) {
        // Checks only state 3, completion and the disabled flag, with no profit, piastre or energy
        // test.
        return building.getState() == 3 && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }

    @Override
    public void applyEnchant(Building building, int pos) {
        super.applyEnchant(building, pos);

        ServiceLocator.getGameController().updateStaffAndBank();
    }

    @Override
    public void onEvent(String event,Object params) {
        final Building building = (Building)params;
        final int staffCost = building.getStaff();
        final float bonus = sumEffect(params) / 100f;

        if (bonus != 0) {
            // For example, 40 staff and a sumEffect of 25 give 40 * 0.25 = 10, so changeStaff
            // receives -10. The int cast drops fractions.
            int delta = (int)(staffCost * bonus);
            ServiceLocator.getCounterSource().changeStaff(-delta);
        }
    }
}
