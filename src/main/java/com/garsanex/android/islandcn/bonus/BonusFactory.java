/*
 * Builds RewardSource objects from a type key. A static table maps each key to a class, which
 * create instantiates reflectively through its public no-argument constructor. Note that the key
 * "extendWarehouse" maps to WarehouseBonus.
 */
package com.garsanex.android.islandcn.bonus;

import java.util.HashMap;

public class BonusFactory {

    private static HashMap<String, Class> BONUS_CLASSES;
    static {
        BONUS_CLASSES = new HashMap<String, Class>();
        BONUS_CLASSES.put("economyBonus", EconomyBonus.class);
        BONUS_CLASSES.put("timeBonus", TimeBonus.class);
        BONUS_CLASSES.put("profitBonus", ProfitBonus.class);
        BONUS_CLASSES.put("destroyBonus", DestroyBonus.class);
        BONUS_CLASSES.put("repairBonus", RepairBonus.class);
        BONUS_CLASSES.put("upgradeBonus", UpgradeBonus.class);
        BONUS_CLASSES.put("sellBonus", SellBonus.class);
        BONUS_CLASSES.put("collectCashBonus", CollectCashBonus.class);
        BONUS_CLASSES.put("relocateBonus", RelocateBonus.class);
        BONUS_CLASSES.put("extendWarehouse", WarehouseBonus.class);
        BONUS_CLASSES.put("restoreEnergyBonus", RestoreEnergyBonus.class);
    }

    /**
     * An unknown key returns null. So does any instantiation failure, including a missing
     * constructor, a throwing constructor or a class that does not implement RewardSource, after
     * the stack trace is printed. Callers must check for null.
     */
    public static RewardSource create(String type) {
        Class clsBonus = BONUS_CLASSES.get(type);
        if (clsBonus != null) {
            try {
                return (RewardSource) clsBonus.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
