/*
 * Enchant that grows a building's slot list when applied and shrinks it when the enchant resource
 * is removed again. Slot sizes come from the bonus configuration of the resource whose name is
 * stored in its params.
 */
package com.garsanex.android.islandcn.enchant;

import android.util.Log;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Building;

public class EnchantSlotIncrease extends BaseEnchant {

    public EnchantSlotIncrease() {
        key = "enchantSlotIncrease";
    }

    @Override
    public boolean canApply(Building building) {
        return building.getState() == 3 && building.canEnchantSlots() && !building.hasEnergyUse();
    }

    @Override
    public void applyEnchant(Building building, int pos) {
        super.applyEnchant(building, pos);

        // canApply is checked again after the base apply. The count comes from slots_count and
        // falls back to the length of the slots array; if both give 0, nothing is resized.
        if (building != null && canApply(building)) {
            if (building.getSlots() != null) {
                int count = getSlotsCount();
                if (count == 0) {
                    int[] slots = getSlots();
                    if (slots != null) {
                        count = slots.length;
                    }
                }

                if (count > 0) {
                    building.getSlots().resize(count, false, true);
                }
            }
        }
    }

    @Override
    public void onEvent(String event, Object params) {
        super.onEvent(event, params);

        if (params instanceof Building) {
            Log.w("", "Remove To Warehouse " + event + " from " + key);
            Building building = (Building)params;

            // Here the event is the resource name, as EnchantManager.applyResource passes it, so
            // the count is looked up for that resource. Resizing by the negated count shrinks the
            // slots.
            int count = ServiceLocator.getGameState().getSlotsCount(event, key);

            if (count > 0) {
                building.getSlots().resize(-count, true, false);
            }
        }

    }

    public int[] getSlots() {
        int[] slots = null;
        // resourcesName is the key that EnchantManager.registerBonuses adds to each bonus map.
        // Without it no lookup happens and null is returned.
        if (params != null && params.containsKey("resourcesName")) {
            String resources = (String)params.get("resourcesName");

            slots = ServiceLocator.getGameState().getSlots(resources, key);
        }

        return slots;
    }

    public int getSlotsCount() {
        int count = 0;
        // Same lookup as getSlots, but returns slots_count, and 0 when params lack resourcesName.
        if (params != null && params.containsKey("resourcesName")) {
            String resources = (String)params.get("resourcesName");

            count = ServiceLocator.getGameState().getSlotsCount(resources, key);
        }

        return count;
    }
}
