package com.garsanex.android.islandcn.enchant;

import java.util.HashMap;

public class EnchantFactory {
    /**
     * Raw Class map from effect key to enchant class, filled once by the static block when the
     * class loads.
     */
    private static HashMap<String, Class> cls = new HashMap<String, Class>();

    static {
        cls.put("enchantProfit", EnchantProfit.class);
        cls.put("enchantCollectTime", CollectTimeEnchant.class);
        cls.put("enchantDestroyChance", DestroyChanceEnchant.class);
        cls.put("enchantRepairCost", EnchantRepairCost.class);
        cls.put("enchantExp", EnchantExp.class);
        cls.put("enchantProfitProbability", EnchantProfitProbability.class);
        cls.put("enchantExpPercent", EnchantExpPercent.class);
        cls.put("enchantEnergyReduction", EnchantEnergyReduction.class);
        cls.put("enchantEnergyIncrease", EnchantEnergyIncrease.class);
        cls.put("enchantStaffReduction", EnchantStaffReduction.class);
        cls.put("enchantMultiple", EnchantMultiple.class);
        cls.put("enchantSlotIncrease", EnchantSlotIncrease.class);
    }

    public static BaseEnchant create(String key) {
        // An unknown key returns null.
        Class enchantClass = cls.get(key);
        if (enchantClass != null) {
            try {
                // Each class needs a public no-argument constructor; any reflection failure is
                // printed and returns null.
                return (BaseEnchant)enchantClass.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
