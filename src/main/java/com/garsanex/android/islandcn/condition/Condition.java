/*
 * Decides whether one game requirement, described by a parsed configuration map, currently holds.
 * computeCurrentValue reads a number from game state according to `type` (and usually `subType`
 * and `params`). meetsThreshold compares that number with a target built from getValue plus an
 * optional calendar-based adjustment, using the named comparison, and then applies `inverse`.
 * getCurrentValue recomputes on every call unless a `recalcTrigger` is configured; in that case
 * the value is cached and refreshed only when that notification fires. isSatisfied is the entry
 * point for callers, toStateMap reports progress, and the protected helpers count buildings either
 * in the live scene or in saved map data.
 */
package com.garsanex.android.islandcn.condition;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.r.SceneHost;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.buildings.Countable;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.quest.Quest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Condition
{
    /**
     * Selects which branch of computeCurrentValue supplies the current value; types with no branch
     * there, including "counter_per_day", yield 0.
     */
    private String type;
    private String subType;
    /**
     * Fixed target; defaults to 1 when the map has no "value" entry, and is ignored when valueMap
     * is set.
     */
    private long value;
    /**
     * Set only when "value" is itself a map; getValue then derives the target from an achievement
     * counter instead of the fixed number.
     */
    private HashMap<String, Object> valueMap;
    private String comparison;
    /**
     * Stays null when "params" is absent or not a map, so every reader here checks it before use.
     */
    private HashMap<String, Object> params;
    private boolean inverse;
    /**
     * Its presence switches getCurrentValue from always recomputing to caching, and it names the
     * notification that refreshes the cache.
     */
    private String recalcTrigger;
    private NotificationListener listener;
    private Long cachedValue;

    public Condition(HashMap<String, Object> params)
    {
        this.type = (String)params.get("type");

        Object subType = params.get("sub_type");
        if(subType != null)
            this.subType = (String)subType;

        Object inverse = params.get("inverse");
        if(inverse != null)
            this.inverse = (boolean)inverse;

        // A map value means a counter-based target, a non-null scalar is converted to long, and a
        // missing entry leaves the default target of 1.
        Object val = params.get("value");
        if(val instanceof HashMap)
        {
            //noinspection unchecked
            valueMap = (HashMap<String, Object>)val;
        }
        else if(val != null)
        {
            this.value = CommonUtils.toLong(val);
        }
        else
            this.value = 1;

        // Without a "condition" entry the comparison is exact equality.
        Object comp = params.get("condition");
        if(comp != null)
            this.comparison = (String)comp;
        else
            this.comparison = "equal";

        Object paramsObj = params.get("params");
        if (paramsObj instanceof HashMap)
        {
            //noinspection unchecked
            this.params = (HashMap<String, Object>)paramsObj;
        }

        // The listener writes directly into cachedValue, so a cached condition's current value
        // changes only when this notification arrives after the first read.
        recalcTrigger = (String)params.get("recalcTrigger");
        if(recalcTrigger != null)
        {
            listener = new NotificationListener(recalcTrigger)
            {
                @Override
                public void onNotification(Object sender, Object params)
                {
                    cachedValue = computeCurrentValue();
                }
            };
            NotificationCenter.getInstance().addListener(listener);
        }
    }

    public String getType()
    {
        return type;
    }

    public String getSubType()
    {
        return subType;
    }

    public String getParam(String name)
    {
        if(params.containsKey(name))
            return (String) params.get(name);

        return null;
    }

    /**
     * With valueMap set, the target is a counter plus a shift: for {type: counter, name: "x",
     * shift: 2} and counter x at 5, the target is 7.
     */
    public long getValue()
    {
        return valueMap == null ? value : getCounterValue();
    }

    private long getCounterValue()
    {
        long res = 0;

        // Any valueMap type other than "counter" gives a target of 0.
        if(((String)valueMap.get("type")).equals("counter"))
        {
            String counterName = (String)valueMap.get("name");
            int shift = CommonUtils.toInt(valueMap.get("shift"));
            res = AchievementManager.getInstance().getCounter(counterName) + shift;
        }

        return res;
    }

    public boolean isSatisfied()
    {
        boolean isValueReached = meetsThreshold(getCurrentValue());

        // For "counter_per_day", a first success adds 1 to the `subType` counter and the threshold
        // is checked again. Each call therefore has a side effect, and the second result is the
        // one returned.
        if(type.equals("counter_per_day") && isValueReached)
        {
            AchievementManager.getInstance().addToCounter(1, subType);
            isValueReached = meetsThreshold(getCurrentValue());
        }

        return isValueReached;
    }

    /**
     * Uses the configured part number only if it is at least 1 and the stock of parts for
     * `subType` covers it; otherwise it uses 1. Example: blueprint_part_num 3 with 2 parts in
     * stock gives 1.
     */
    private int getBlueprintPartNum()
    {
        int partNum = 1;

        Object value = params != null ? params.get("blueprint_part_num") : null;
        if(value != null)
        {
            int tmp = CommonUtils.toInt(value);
            int partsInStock = ServiceLocator.getSessionInfo().getBlueprintParts().getPartTotal(subType);
            partNum = tmp >= 1 && partsInStock >= tmp ? tmp : 1;
        }

        return  partNum;
    }

    /**
     * Without a trigger, the cache is overwritten on every call and never serves stale data. With
     * a trigger, the value is computed once on the first read, and after that only the
     * notification listener changes it.
     */
    public long getCurrentValue()
    {
        if(cachedValue == null || recalcTrigger == null)
            cachedValue = computeCurrentValue();
        return cachedValue;
    }

    private long computeCurrentValue()
    {
        long res = 0;
        if (type.equals("level"))
            res = ServiceLocator.getSessionInfo().getLevel();
        else if (type.equals("money1"))
            res = ServiceLocator.getSessionInfo().getMoney1();
        else if (type.equals("money2"))
            res = ServiceLocator.getSessionInfo().getMoney2();
        else if (type.equals("exp"))
            res = ServiceLocator.getSessionInfo().getExp();
        else if (type.equals("event"))
            res = isHolidayActive() ? 1 : 0;
        else if (type.equals("resource"))
            res = ServiceLocator.getSessionInfo().getResources().getCount(subType);
        else if (type.equals("time"))
            res = getTimeSinceEvent();
        else if (type.equals("building"))
        {
            // Built-building totals come from achievement counters named "count_total_" plus the
            // sub type, not from the current scene.
            String achievementName = "count_total_" + subType;
            res = AchievementManager.getInstance().getCounter(achievementName);
        }
        else if (type.equals("buildingsNow"))
            res = countBuildingsNow();
        else if (type.equals("game_counter"))
            res = CounterStorage.getInstance().getValue(subType);
        else if (type.equals("counter"))
            res = AchievementManager.getInstance().getCounter(subType);
        else if (type.equals("blueprint"))
            res = ServiceLocator.getSessionInfo().getBlueprintParts().getUniqueCount(subType);
        else if(type.equals("blueprint_part"))
            res = ServiceLocator.getSessionInfo().getBlueprintParts().getItemCount(subType);
        else if(type.equals("concrete_blueprint_part"))
            res = ServiceLocator.getSessionInfo().getBlueprintParts().countItem(subType, getBlueprintPartNum());
        else if(type.equals("active_quest"))
            res = ServiceLocator.getFriendList().isQuestActive(getSubType()) ? 1 : 0;
        else if(type.equals("finished_quest"))
            res = ServiceLocator.getFriendList().isQuestFinished(getSubType()) ? 1 : 0;
        else if(type.equals("energy_consumer"))
        {
            // A part_num of -1 (the default) means the map currently shown.
            int partNum = -1;
            if (params != null)
            {
                Number partNumNumber = (Number) params.get("part_num");
                if (partNumNumber != null)
                    partNum = partNumNumber.intValue();
            }

            int count = 0;
            // For the current map, the live building's Countable count is used. For any other map,
            // the saved "mEnergyCount" entry of the first building with that name is used, and 0
            // if nothing is found.
            if(partNum == -1 || partNum == ServiceLocator.getGameController().getCurrentMapIndex())
            {
                Building currenBuilding = (Building) ServiceLocator.getSceneHost().getBuildingList().findById(subType);
                if (currenBuilding instanceof Countable)
                    count = ((Countable) currenBuilding).getCount();
            }
            else
            {
                ArrayList<HashMap<String, Object>> buildings = getBuildings(partNum);
                HashMap<String, Object> b = buildings != null ? findBuildingByName(buildings, subType) : null;
                if (b != null)
                {
                    Number roomsCount = (Number) b.get("mEnergyCount");
                    if (roomsCount != null)
                        count = roomsCount.intValue();
                }
            }

            res = count;
        }
        else if (type.equals("unique"))
            res = isUniqueSatisfied() ? 1 : 0;
        else if (type.equals("energy_buildings"))
        {
            // The part number defaults to 0. countEnergyBuildings returns 0 whenever that part is
            // not the current city.
            int partNum = 0;
            ArrayList<String> excludes = null;
            if(params != null)
            {
                Integer num = (Integer)params.get("part_num");
                if(num != null)
                    partNum = num;

                excludes = (ArrayList<String>)params.get("excludes");
            }

            res = countEnergyBuildings(partNum, excludes);
        }
        else if(type.equals("inTraderList"))
        {
            Trader trader = (Trader)ServiceLocator.getSceneHost().getBuildingList().findById("trader");

            // The result is 1 when the trader's list status matches "exist". With exist true and
            // the sub type listed, it is 1; with exist false and the sub type absent, it is also
            // 1. A missing trader counts as not listed.
            boolean expected = false;
            if(params != null)
                expected = (boolean)params.get("exist");

            boolean inList = trader != null && trader.isInList(getSubType());
            boolean actualValue = expected ? inList : !inList;
            res = actualValue ? 1 : 0;
        }
        else if(type.equals("resource_diff"))
        {
            String questName = (String)params.get("quest_name");
            Quest earlierStartedQuest = ServiceLocator.getFriendList().getQuest(questName);
            // A quest that cannot be found ends the computation at 0 without touching the
            // counters.
            if(earlierStartedQuest == null)
                return 0;

            long harvestedCount = AchievementManager.getInstance().getCounter("count_" + getParam("res_name") + "_collected");
            long requiredCount = AchievementManager.getInstance().getCounter(getSubType());

            long questHarvestCount = earlierStartedQuest.getStartValue(getSubType());
            // The current value is the resources-collected counter minus the `subType` counter
            // plus the quest's start value, clamped at 0. Example: 50 collected, counter 30 and
            // start value 5 give 25.
            res = harvestedCount - requiredCount + questHarvestCount;
            res = res < 0 ? 0 : res;
        }

        return res;
    }

    /**
     * Returns the saved "buildings" list of the given map part, or null when the controller has no
     * data for that part.
     */
    private ArrayList<HashMap<String, Object>> getBuildings(int partNum)
    {
        HashMap<String, Object> regionInfo = ServiceLocator.getGameController().getMapData(partNum);
        if(regionInfo == null)
            return null;

        return (ArrayList<HashMap<String, Object>>)regionInfo.get("buildings");
    }

    /**
     * Returns the first entry whose "name" equals the given name, or null if none does.
     */
    private HashMap<String, Object> findBuildingByName(ArrayList<HashMap<String, Object>> buildings, String name)
    {
        for (HashMap<String, Object> building : buildings)
        {
            if (!name.equals((String) building.get("name")))
                continue;
            return building;
        }
        return null;
    }

    /**
     * A null sub type always counts 0. The current city counts live buildings with a matching id,
     * skipping those in states 1 and 6. Other parts count saved entries by name, with no state
     * filter.
     */
    private int countBuildingsNow()
    {
        int count = 0;

        if(subType != null)
        {
            int partNum = 0;
            if(params != null)
            {
                Integer partNumInteger = (Integer)params.get("part_num");
                if(partNumInteger != null)
                    partNum = partNumInteger;
            }

            if (ServiceLocator.getSceneHost().getCityIndex() == partNum)
            {
                for (Building building : ServiceLocator.getSceneHost().getBuildingList().getItems())
                {
                    if (!building.getId().equals(subType) ||
                            building.getState() == 1 ||
                            building.getState() == 6)
                        continue;
                    count++;
                }
            }
            else
            {
                ArrayList<HashMap<String, Object>> buildings = getBuildings(partNum);
                if(buildings != null)
                {
                    for (HashMap<String, Object> b : buildings)
                    {
                        String name = (String) b.get("name");
                        if (name != null && subType.equals(name))
                            count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * "unique" and "event" always produce 0 or 1, so they report 1 as the requirement. Other types
     * report the unadjusted getValue truncated to int, without the calendar adjustment that
     * meetsThreshold applies.
     */
    public int getRequiredCount()
    {
        if(type.equals("unique") || type.equals("event"))
            return 1;

        return (int)getValue();
    }

    /**
     * An unrecognised sub type is never satisfied. The trader and pier checks require the building
     * to exist and be in state 3.
     */
    private boolean isUniqueSatisfied()
    {
        boolean res = false;

        if(subType.equals("trader_working"))
        {
            Building trader = (Building)ServiceLocator.getSceneHost().getBuildingList().findById("trader");
            if(trader != null)
                res = trader.getState() == 3;
        }
        else if(subType.equals("pier_working"))
        {
            Building pier = (Building)ServiceLocator.getSceneHost().getBuildingList().findById("pier");
            if(pier != null)
                res = pier.getState() == 3;
        }
        else if(subType.equals("only_static_buildings"))
        {
            int partNum = 0;
            if(params != null)
            {
                Integer tmp =  (Integer)params.get("part_num");
                if(tmp != null)
                    partNum = tmp;
            }
            res = hasNoBlockingBuildings(partNum);
        }
        else if(subType.equals("energy_buildings"))
        {
            int partNum = 0;
            ArrayList<String> excludes = null;
            if(params != null)
            {
                Integer num = (Integer)params.get("part_num");
                if(num != null)
                    partNum = num;

                excludes = (ArrayList<String>)params.get("excludes");
            }
            res = hasEnoughBuildings(partNum, excludes);
        }

        return res;
    }

    /**
     * Returns false outright for any part other than the current city, and true for a target of 0
     * without scanning. Otherwise it counts buildings that exist, have positive energy use and are
     * not excluded, and it stops as soon as the count reaches the target.
     */
    protected boolean hasEnoughBuildings(int partNum, ArrayList<String> excludes)
    {
        SceneHost sceneHost = ServiceLocator.getSceneHost();
        if (sceneHost.getCityIndex() != partNum)
            return false;

        if (getValue() == 0)
            return true;

        int count = 0;

        for (Building b : sceneHost.getBuildingList().getItems())
        {
        	if(!b.hasBuilding() || b.getEnergyUse() <= 0)
        		continue;
        	
        	if(excludes != null && excludes.contains(b.getId()))
        		continue;

            count++;
            if (count >= getValue())
                return true;
        }
        return false;
    }

    /**
     * Applies the same filter as hasEnoughBuildings but counts every match. Other parts are not
     * read from saved data and give 0.
     */
    protected int countEnergyBuildings(int partNum, ArrayList<String> excludes)
    {
        SceneHost sceneHost = ServiceLocator.getSceneHost();
        if (sceneHost.getCityIndex() != partNum)
            return 0;
        
        int count = 0;
        for (Building b : sceneHost.getBuildingList().getItems())
        {
        	if(!b.hasBuilding() || b.getEnergyUse() <= 0)
        		continue;
        	
        	if(excludes != null && excludes.contains(b.getId()))
        		continue;

            count++;
        }
        return count;
    }

    /**
     * In the current city, any existing building whose registry entry lacks "nowarehouse" blocks.
     * In saved data, an entry blocks when its registry entry has "building" but not "nowarehouse".
     * A part with no saved data counts as unblocked.
     */
    protected boolean hasNoBlockingBuildings(int partNum)
    {
        if(ServiceLocator.getSceneHost().getCityIndex() == partNum)
        {
            for (Building b : ServiceLocator.getSceneHost().getBuildingList().getItems())
            {
                if(!b.hasBuilding() || ServiceLocator.getStorageRegistry().getBuilding(b.getId()).containsKey("nowarehouse"))
                    continue;

                return false;
            }
        }
        else
        {
            ArrayList<HashMap<String, Object>> buildings = getBuildings(partNum);
            if(buildings == null)
                return true;
            for(HashMap<String, Object> buildingInfo : buildings)
            {
                String name = (String)buildingInfo.get("name");
                HashMap<String, Object> bi = ServiceLocator.getStorageRegistry().getBuilding(name);
                if(bi.containsKey("building") && !bi.containsKey("nowarehouse"))
                    return false;
            }
        }

        return true;
    }


    private boolean applyInverse(boolean res)
    {
        return inverse ? !res : res;
    }

    /**
     * The named event must exist in the item registry, and every configured param must match its
     * options.
     */
    private boolean checkEvent()
    {
        GameEvent event = ServiceLocator.getItemRegistry().findByName(subType);
        if (event == null)
            return false;

        return matchesParams(event);
    }

    /**
     * Returns Long.MAX_VALUE unless "since" is "event_activation" and the named event exists. With
     * that value, "greater" comparisons pass and "less" comparisons fail.
     */
    private long getTimeSinceEvent()
    {
        long time = Long.MAX_VALUE;

        if (params != null)
        {
            String since = (String) params.get("since");
            if (since != null && since.equals("event_activation"))
            {
                String eventId = (String) params.get("event");
                if (eventId != null)
                {
                    GameEvent event = ServiceLocator.getItemRegistry().findByName(eventId);
                    if (event == null)
                        time = Long.MAX_VALUE;
                    else
                        time = (long)TimeManager.getTime() - event.getActivationTime() / 1000;
                }
            }
        }

        return time;
    }

    /**
     * Every param key must appear in the event's options with the same runtime class and an equal
     * value. An Integer 1 therefore does not match a Long 1, and null params match any event.
     */
    protected boolean matchesParams(GameEvent event)
    {
        if (params != null)
        {
            for (String key : params.keySet())
            {
                Object eventValue = event.getOptions().get(key);
                if (eventValue == null)
                    return false;

                Object expectedValue = params.get(key);
                if(!eventValue.getClass().equals(expectedValue.getClass()))
                    return false;

                if(!eventValue.equals(expectedValue))
                    return false;
            }
        }

        return true;
    }

    /**
     * "none" requires all controller flags to be clear, while the holiday sub types each test one
     * bit (1, 2 or 4). Any other sub type is looked up as a game event.
     */
    private boolean isHolidayActive()
    {
        boolean res = true;

        if (subType.equals("none"))
            res = ServiceLocator.getGameController().getFlags() == 0;
        else if (subType.equals("halloween"))
            res = (ServiceLocator.getGameController().getFlags() & 1) != 0;
        else if (subType.equals("thanksgiving_day"))
            res = (ServiceLocator.getGameController().getFlags() & 2) != 0;
        else if (subType.equals("xmas"))
            res = (ServiceLocator.getGameController().getFlags() & 4) != 0;
        else
            res = checkEvent();

        return res;
    }

    /**
     * Deterministic from today's date: factor = (today / (actual maximum / 2) − 1) × maxPerc. In a
     * 30-day month, day 15 gives 0, day 30 gives maxPerc and day 1 about −0.93 × maxPerc. Day of
     * week is shifted to 0–6, so Sunday gives −maxPerc. Other subjects give 0.
     */
    private double computeRandomFactor(String subj, double maxPerc)
    {
        double factor = 0;
        boolean isDayOfMonth = subj.equals("dayOfMonth");
        boolean isDayOfWeek = subj.equals("dayOfWeek");

        if(isDayOfMonth || isDayOfWeek)
        {
            Calendar calendar = Calendar.getInstance();
            int period = isDayOfMonth ? Calendar.DAY_OF_MONTH : Calendar.DAY_OF_WEEK;

            double average = calendar.getActualMaximum(period) / 2.0;
            double today = calendar.get(period);
            today = isDayOfWeek ? today - 1 : today;

            factor = ((today / average) - 1) * maxPerc;
        }

        return factor;
    }

    /**
     * The adjustment applies only when "randomize" has both "subj" and "maxPerc". Example: target
     * 100 with maxPerc 0.2 on day 30 of a 30-day month gives 100 + round(20) = 120.
     */
    private long getRandomizedValue()
    {
        long res = getValue();
        if(params != null)
        {
            HashMap<String, Object> random = (HashMap<String, Object>)params.get("randomize");
            if(random != null)
            {
                String subj = (String)random.get("subj");
                Number maxPerc = (Number)random.get("maxPerc");

                if(subj != null && maxPerc != null)
                {
                    double factor = computeRandomFactor(subj, maxPerc.doubleValue());
                    res = res + Math.round(res * factor);
                }
            }
        }
        return res;
    }

    /**
     * An unknown comparison name yields false before inversion, so with `inverse` set it yields
     * true.
     */
    public boolean meetsThreshold(long currentValue)
    {
        long targetValue = getRandomizedValue();
        boolean res = true;
        if (comparison.equals("greater"))
            res = currentValue > targetValue;
        else if (comparison.equals("less"))
            res = currentValue < targetValue;
        else if (comparison.equals("equal"))
            res = currentValue == targetValue;
        else if (comparison.equals("equal_or_greater"))
            res = currentValue >= targetValue;
        else if (comparison.equals("equal_or_less"))
            res = currentValue <= targetValue;
        else if (comparison.equals("not_equal"))
            res = currentValue != targetValue;
        else
            res = false;

        return applyInverse(res);
    }

    /**
     * Uses the key "subtype" rather than the config key "sub_type". "current" follows the caching
     * rules of getCurrentValue.
     */
    public HashMap<String, Object> toStateMap()
    {
        HashMap<String, Object> stateMap = new HashMap<>();

        stateMap.put("type", type);
        stateMap.put("subtype", subType);
        stateMap.put("current", getCurrentValue());
        stateMap.put("required", getRequiredCount());

        return stateMap;
    }
}
