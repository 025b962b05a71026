/*
 * Enchant for buildings that use energy. Applying it triggers an electricity refresh, and its
 * event handler lowers energy production by an amount derived from the building's current
 * production and its summed bonus percent.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Building;

public class EnchantEnergyIncrease extends BaseEnchant {

    public EnchantEnergyIncrease() {
        key = "enchantEnergyIncrease";
    }

    @Override
    public boolean canApply(Building building) {
        // Only buildings in state 3 that report energy use qualify.
        return building.getState() == 3 && building.hasEnergyUse();
    }

    @Override
    public void applyEnchant(Building building, int pos) {
        super.applyEnchant(building, pos);
        ServiceLocator.getGameController().updateElectricity();
    }

    @Override
    public void onEvent(String event,Object params) {
        final Building building = (Building)params;
        final int energyCost = building.getEnergyProduction();
        final float bonus = sumEffect(params) / 100f;

        if (bonus != 0) {
            // Divides production by one plus the bonus and negates the result. For example, with
            // production 120 and sumEffect 50, the bonus is 0.5 and 120 / 1.5 = 80, so
            // changeEnergyProduction receives -80. The int cast drops any fraction.
            int delta = -((int)(energyCost / (1.0f + bonus)));
            ServiceLocator.getCounterSource().changeEnergyProduction(delta);
        }
    }

    @Override
    public void onEventValue(Object params)
    {
        super.onEventValue(params);
    }
}
