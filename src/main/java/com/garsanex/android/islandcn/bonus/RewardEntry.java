/*
 * Holds one row of a reward table. parse fills it from a config map, and roll turns it into zero
 * or more RewardItems. A roll must pass the probability check and then every restriction group. It
 * then draws a count and branches on the lower-cased type: plain counted items, blueprint parts
 * chosen from session blueprint data, random scrolls of a level, or a nested reward table rolled
 * count times. Weight is not used here; RewardTable reads it to decide whether the entry is always
 * rolled or competes in a weighted pick.
 */
package com.garsanex.android.islandcn.bonus;

import android.util.Log;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.condition.ConditionGroup;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class RewardEntry {

    private String type;
    private String value;
    /**
     * Compared against Math.random() in [0, 1), so 1.0 always passes and 0 never does.
     */
    private double probability = 1.0;
    private int minCount = 1;
    private int maxCount = 1;
    /**
     * RewardTable rolls entries whose weight is at most 0.0001 unconditionally; a positive weight
     * makes the entry a weighted candidate.
     */
    private double weight = 0;
    private boolean special;
    private HashMap<String, Object> params;
    private ArrayList<String> restrictions;


    /**
     * A missing "type" key throws NullPointerException at the toLowerCase call. Missing count keys
     * reset to 1, weight to 0 and probability to 1.0, so reparsing an entry leaves no stale
     * values. restrictions and params are assigned by reference through unchecked casts.
     */
    public void parse(HashMap<String, Object> data) {
        type = (String) data.get("type");
        // roll compares against lower-case literals, so config casing does not matter here.
        // setType does not lower-case, though, and a mixed-case value set that way matches no
        // branch.
        type = type.toLowerCase();
        value = (String) data.get("value");

        Object precount = data.get("min_count");
        if (precount != null) {
            minCount = CommonUtils.toInt(precount);
        } else {
            minCount = 1;
        }

        precount = data.get("max_count");
        if (precount != null) {
            maxCount = CommonUtils.toInt(precount);
        } else {
            maxCount = 1;
        }
        precount = data.get("weight");
        if (precount != null) {
            weight = CommonUtils.toDouble(precount);
        } else {
            weight = 0;
        }
        precount = data.get("probability");
        if (precount != null) {
            probability = CommonUtils.toDouble(precount);
        } else {
            probability = 1.0;
        }
        this.restrictions = (ArrayList<String>) data.get("restrictions");
        this.params = (HashMap<String,Object>) data.get("params");
    }

    public double getWeight() {
        return weight;
    }

    public ArrayList<RewardItem> roll() {
        ArrayList<RewardItem> res = new ArrayList<RewardItem>();

        // Restrictions are loaded and checked only when the probability roll passes.
        if (!rollProbability()) {
            return res;
        }

        if (!checkRestrictions()) {
            return res;
        }

        // Its meaning depends on the branch. It is the amount for resource, cert, recipe, money
        // and exp; the count field for blueprint types; the number of draws for rand_scroll; and
        // the number of table rolls for bonus.
        int count = rollCount();
        Random r = new Random();
        if (type.equals("resource") || type.equals("cert") || type.equals("recipe")) {
            res.add(new RewardItem(type, count, value));
        } else if (type.equals("blueprint")) {
            // A number of 0 marks a whole blueprint rather than a part.
            res.add(new RewardItem(type, 0, value, count));
        } else if (type.equals("blueprint_part")) {
            // A valid fixed part number from params wins; -1 means a random part is chosen below.
            int num = resolvePartNumber();
            if (num == -1) {
                BlueprintManager blueprints = ServiceLocator.getSessionInfo().getBlueprintParts();
                int count2 = blueprints.getPartCount(value);
                // For these two names, a part is picked only among missing parts, and with none
                // missing no item is added. Other names pick uniformly from 1 to partCount, e.g.
                // partCount 5 gives nextInt(5) + 1, so 1 to 5. partCount must be positive, because
                // Random.nextInt rejects a bound of zero or less.
                if (value.equals("wonder") || value.equals("base")) {
                    ArrayList<Integer> parts = blueprints.getMissingParts(value);
                    if (parts.size() > 0) {
                        num = parts.get(new Random().nextInt(parts.size()));
                    }
                } else {
                    num = r.nextInt(count2) + 1;
                }
            }
            if (num != -1) {
                res.add(new RewardItem(type, num, value, count));
            }
        } else if (type.equals("rand_blueprint_part")) {
            BlueprintManager blueprints = ServiceLocator.getSessionInfo().getBlueprintParts();
            // Candidates are the params "blueprints" maps whose "name" appears in this list. When
            // none qualify, a name is drawn uniformly from the list itself.
            ArrayList<String> list = blueprints.getNamesByFlags(false, false);
            ArrayList array = new ArrayList();
            ArrayList l = params != null ? (ArrayList)params.get("blueprints") : null;
            if (l != null) {
                for (Object e : l) {
                    String name = (String)((HashMap)e).get("name");
                    if (list.contains(name)) {
                        array.add(e);
                    }
                }
            }

            if (array.size() > 0) {
                int number = 1;
                HashMap pdata = (HashMap)array.get(ArrayUtils.pickWeightedIndex(array));
                String name = (String)pdata.get("name");
                ArrayList parts = (ArrayList) pdata.get("parts");
                int count2 = blueprints.getPartCount(name);
                // The weighted index into "parts" is zero-based, so index 2 means part 3. That
                // part is kept only if the blueprint has at least 3 parts.
                number = ArrayUtils.pickWeightedIndex(parts) + 1;
                if (number >= 1 && number <= count2) {
                    res.add(new RewardItem(type, number, name, count));
                }
            } else if (list.size() > 0) {
                String name = list.get(r.nextInt(list.size()));
                int count2 = blueprints.getPartCount(name);
                int number = new Random().nextInt(count2) + 1;
                if (number >= 1 && number <= count2) {
                    res.add(new RewardItem(type, number, name, count));
                }
            }
        } else if (type.equals("rand_scroll")) {
            // value holds the scroll level. An unparsable or negative level yields no items.
            int res_level = -1;
            try {
                res_level = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                Log.e(getClass().getName(), "rand_scroll : error parsing scroll level : " + value);
            }

            if (res_level >= 0) {
                ArrayList<String> list = ServiceLocator.getSessionInfo().getResources().getRollsOfLevel(res_level);
                list = removeExcluded(list);
                //List should not be empty
                if (list.size() > 0) {
                    Random random = new Random();
                    HashMap<String, Integer> _tempScrollAmountHash = new HashMap<String, Integer>();

                    // There are count draws with replacement, tallied per name, and each distinct
                    // scroll yields one item whose number is its tally. For example, count 3
                    // drawing a, b, a gives (a, 2) and (b, 1), in HashMap order.
                    for (int i = 0; i < count; i++) {
                        String scrollName = list.get(random.nextInt(list.size()));
                        Integer curValue = _tempScrollAmountHash.get(scrollName);
                        if (curValue == null) {
                            _tempScrollAmountHash.put(scrollName, 1);
                        } else {
                            _tempScrollAmountHash.put(scrollName, curValue.intValue() + 1);
                        }
                    }

                    Set<String> keys = _tempScrollAmountHash.keySet();
                    for (String scrollName : keys) {
                        res.add(new RewardItem(type, _tempScrollAmountHash.get(scrollName).intValue(), scrollName));
                    }

                }
            }
        } else if (type.equals("money1")) {
            res.add(new RewardItem(type, count));
        } else if (type.equals("money2")) {
            res.add(new RewardItem(type, count));
        } else if (type.equals("bonus")) {
            // The table is looked up and rolled once per count, and all its items are appended
            // flat.
            for (int i = 0; i < count; i++) {
                RewardTable table = RewardTable.loadTable(value);
                ArrayList<RewardItem> bonusItems = table.roll();
                res.addAll(bonusItems);
            }

        } else if (type.equals("exp")) {
            res.add(new RewardItem(type, count));
        }
        // A type matching no branch ends here with an empty list.
        return res;
    }

    private ArrayList<String> removeExcluded(ArrayList<String> list)
    {
    	// List.remove(Object) drops the first match and ignores names that are absent. The list
    	// passed in is changed in place.
    	list.remove("roll_sell_2");
    	list.remove("roll_time_4");
    	list.remove("roll_economy_4");
    	list.remove("roll_profit_4");

    	return list;
    }

    /**
     * Returns params "blueprint_part_num" only when it lies in 1 to getPartCount(value). Anything
     * else gives -1, which makes roll fall back to a random part.
     */
    public int resolvePartNumber() {
        if (params != null) {
            Number num = (Number)params.get("blueprint_part_num");
            if (num != null) {
                int number = num.intValue();
                BlueprintManager blueprints = ServiceLocator.getSessionInfo().getBlueprintParts();
                int count = blueprints.getPartCount(value);
                if (number >= 1 && number <= count) {
                    return number;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * With min 2 and max 2 this returns 2. With min 3 and max 1, which inverts the range, it
     * returns 1. Otherwise CommonUtils.randomInt draws from the range.
     */
    public int rollCount() {
        int c = maxCount - minCount;
        if (c == 0) {
            return maxCount;
        } else if (c < 0) {
            return 1;
        }
        return CommonUtils.randomInt(minCount, maxCount + 1);
    }

    /**
     * Each string is loaded as a named ConditionGroup, and the first unmet group fails the entry.
     * A null list passes.
     */
    private boolean checkRestrictions() {

        if (restrictions != null) {
            for (String restictionData : restrictions) {
                ConditionGroup restriction = ConditionGroup.loadGroup(restictionData);
                if (!restriction.isMet()) { // нашли невыполненное условие => награду выдать нельзя
                    return false;
                }
            }
        }

        return true;
    }

    private boolean rollProbability() {
        return Math.random() < probability;

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * params is created on first use, so entries built without parse can still carry a fixed
     * blueprint_part_num.
     */
    public void putParam(String name, Object value) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        params.put(name, value);
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

}
