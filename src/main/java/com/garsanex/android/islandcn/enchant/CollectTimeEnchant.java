/*
 * Collect-time enchant: accepts only buildings in state 3 that have profit above zero, do not use
 * piastres, are not complete and allow enchants. It scales its summed slot effect by the
 * enchantMultiple effect of the same slot names.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.bonus.CompletionCheck;
import com.garsanex.android.islandcn.r.ServiceLocator;

public class CollectTimeEnchant extends BaseEnchant {
    public CollectTimeEnchant() {
        super();
        key = "enchantCollectTime";
    }

    @Override
    public boolean canApply(Building building) {
        return building.getState() == 3 && building.getProfit() > 0 && !building.usesPiastres() && !CompletionCheck.isComplete(building) && !building.isEnchantDisabled();
    }

    @Override
    public int sumEffect(Object object) {
        String[] enchantNames = null;

        if (object instanceof Building) {
            if (((Building)object).getSlots() != null)
                enchantNames = ((Building) object).getSlots().getNames();
        } else if (object instanceof String[])
            enchantNames = (String[]) object;

        int result = 0;

        if (enchantNames != null && enchantNames.length > 0) {
            try {
                for (int i = 0; i < enchantNames.length; i++) {
                    String enchantName = enchantNames[i];

                    if (enchantName != null && !enchantName.equals("empty"))
                        result += (int)Math.round(Double.valueOf(ServiceLocator.getGameState().sumValue(enchantName, key)).doubleValue() * 100.0);
                }

                // Scales the sum by the multiple effect read as a percentage, rounded, so a sum of
                // 20 with a multiple of 150 gives 30. Because this runs inside the try, a failure
                // here returns the unscaled sum.
                result = Math.round(ServiceLocator.getGameState().getEffectValue("enchantMultiple", enchantNames)/100.f * result);
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
