/*
 * Holds a named list of RewardEntry rows, obtained through GameData by name. roll first checks the
 * table-level restrictions. It then rolls every entry with a weight of at most 0.0001, and picks
 * at most one positive-weight entry in proportion to its weight.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.condition.ConditionGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardTable {

    protected ArrayList<RewardEntry> items = new ArrayList<RewardEntry>();
    private String name;

    public static RewardTable loadTable(String name) {
        return GameData.getRewardTable(name);
    }

    /**
     * Clearing first means a reparse replaces the entries. A missing "items" key throws
     * NullPointerException in the loop.
     */
    public void parse(HashMap<String, Object> d, String name) {
        this.name = name;
        items.clear();
        ArrayList itemsRawData = (ArrayList) d.get("items");
        for (Object od : itemsRawData) {
            HashMap o1 = (HashMap) od;
            RewardEntry etry1 = new RewardEntry();
            etry1.parse(o1);
            items.add(etry1);
        }

        // Kept as raw objects because each one may be a group name or an inline condition map.
        restrictions = (ArrayList<Object>) d.get("restrictions");

    }

    /**
     * "Тянет" вещи.
     */
    public ArrayList<RewardItem> roll() {
        ArrayList<RewardItem> res = new ArrayList<RewardItem>();
        if (!checkRestrictions()) { // не удовлтеворяет условиям
            return res;
        }

        double totalProb = 0;
        for (RewardEntry e : items) {
            double w = e.getWeight();
            totalProb += w;
            if (w <= 0.0001) { // не пытаемся выбрать такие
                res.addAll(e.roll());
            }
        }
        // выбираем одну вещь на основании веса
        if (totalProb <= 0) {
            return res;
        }
        // With weights 0, 1 and 3, the first entry is always rolled and total is 4. randval below
        // 1 picks the second entry and randval from 1 to 4 picks the third, so 25% and 75%.
        double randval = Math.random()*totalProb;
        double curSum = 0;
        for (RewardEntry e : items) {
            if (e.getWeight() > 0) { // вес больше нуля => это кандидат
                double dif = curSum + e.getWeight();
                // Each candidate owns the half-open slice [curSum, dif); break ensures only one
                // weighted entry pays out.
                if (curSum <= randval && randval < dif) { // попал
                    res.addAll(e.roll());
                    break;
                }
                curSum = dif;
            }
        }

        return res;
    }

    /**
     * Strings are loaded as named groups and maps are built inline. The first unmet group blocks
     * the whole table.
     */
    private boolean checkRestrictions() {
        if (restrictions != null) {
            for (Object restrictionData : restrictions) {
                ConditionGroup restriction = null;
                if (restrictionData instanceof String) {
                    restriction = ConditionGroup.loadGroup(((String) restrictionData));
                } else {
                    restriction = ConditionGroup.create((HashMap<String, Object>) restrictionData);
                }
                if (!restriction.isMet()) { // нашли невыполненное условие => награду выдать нельзя
                    return false;
                }
            }
        }

        return true;
    }

    private ArrayList<Object> restrictions;

    public void addItem(RewardEntry re) {
        items.add(re);
    }

    /**
     * Returns the live list that addItem appends to.
     */
    public ArrayList<RewardEntry> getItems() {
        return items;
    }

}
