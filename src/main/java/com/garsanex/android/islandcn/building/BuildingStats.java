/*
 * Computes a building's luxury from its saved map alone, reading the type's properties from the
 * storage registry and the rates from the value provider. getLuxury adds the getPrice result at
 * the luxury rate to one upgrade cost per saved level. toInt turns saved numbers or numeric text
 * into int and treats anything else as 0.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Figures of buildings that are only saved data, such as the buildings of an island part that is
 * not loaded.
 */
public class BuildingStats {

    /**
     * The luxury of a saved building, the sum Building.getTotalCost gives for a live one: its price
     * at the luxury rate plus what its upgrades below the saved level cost. Unknown buildings count
     * 0.
     */
    public static int getLuxury(HashMap<String, Object> buildingData) {
        HashMap<String, Object> properties = ServiceLocator.getStorageRegistry().getBuilding((String) buildingData.get("name"));
        if (properties == null) {
            return 0;
        }

        ArrayList<Integer> upgradeCost = null;
        try {
            // A missing or unparsable upgrade_cost is swallowed and leaves null, so every level
            // falls back to the formula below.
            upgradeCost = CommonUtils.parseIntList((String) properties.get("upgrade_cost"));
        } catch (Exception e) {
        }

        double upgrades = 0;
        int upgradeLevel = toInt(buildingData.get("upgradelevel"));
        // Each level below upgradelevel adds its listed cost. Past the end of the list, it adds a
        // quarter of the piastre-rate price times the multiplier to the power of the level index:
        // price 400, multiplier 2 and index 3 add 400 * 0.25 * 8 = 800.
        for (int i = 0; i < upgradeLevel; i++) {
            if (upgradeCost != null && i < upgradeCost.size()) {
                upgrades += upgradeCost.get(i);
            } else {
                double multiplier = (Double) ServiceLocator.getValueProvider().getValue("defaultUpgradeCost");
                upgrades += getPrice(properties, "piastresExchangeRate") * 0.25 * Math.pow(multiplier, i);
            }
        }

        // The upgrade total is truncated to long before it is added to the price.
        return (int) (getPrice(properties, "piastresExchangeRateLuxurity") + (long) upgrades);
    }

    /**
     * baseCost, else origPrice (at the piastre rate when there is no money1 price), else money1,
     * else money2 at the given rate, as Building.getCost counts them.
     */
    private static long getPrice(HashMap<String, Object> properties, String money2Rate) {
        // Each fallback runs only while the price is still 0: baseCost 0 and origPrice 5 with no
        // money1 give 5 times piastresExchangeRate.
        long price = toInt(properties.get("baseCost"));
        if (price == 0) {
            price = toInt(properties.get("origPrice"));
            if (price != 0 && toInt(properties.get("money1")) == 0) {
                price *= (Integer) ServiceLocator.getValueProvider().getValue("piastresExchangeRate");
            }
        }
        if (price == 0) {
            price = toInt(properties.get("money1"));
        }
        if (price == 0) {
            // money2 is widened to long before it is multiplied by the rate, so the product does
            // not overflow int.
            price = (long) toInt(properties.get("money2")) * (Integer) ServiceLocator.getValueProvider().getValue(money2Rate);
        }
        return price;
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
