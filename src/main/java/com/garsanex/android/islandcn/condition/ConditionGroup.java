/*
 * Combines several Conditions into one requirement, joined with "and" or "or" logic. A group is
 * built either from a named entry in GameData's condition groups or from a given map, and each
 * entry in its "items" list becomes a Condition. Building a group therefore registers listeners
 * for any conditions that have a recalcTrigger. isMet sends the call to allMet or anyMet, which
 * call isSatisfied in list order. getCounterPerDayNames scans every configured group without
 * building any Conditions.
 */
package com.garsanex.android.islandcn.condition;

import com.garsanex.android.islandcn.GameData;

import java.util.ArrayList;
import java.util.HashMap;

public class ConditionGroup
{
    private String logicType;
    private ArrayList<Condition> conditions = new ArrayList<>();

    public static ConditionGroup loadGroup(String groupName)
    {
        HashMap<String, Object> data = GameData.getConditionGroups();
        //noinspection unchecked
        return create((HashMap<String, Object>)data.get(groupName));
    }

    public static ConditionGroup create(HashMap<String, Object> data)
    {
        ConditionGroup group = new ConditionGroup();
        group.parse(data);
        return group;
    }

    /**
     * Every group must have an "items" list. The sub types of all "counter_per_day" conditions are
     * collected, and duplicates are kept.
     */
    public static ArrayList<String> getCounterPerDayNames()
    {
        ArrayList<String> result = new ArrayList<>();

        HashMap<String, Object> groups = GameData.getConditionGroups();
        for(String groupName : groups.keySet())
        {
            //noinspection unchecked
            HashMap<String, Object> group = (HashMap<String, Object>)groups.get(groupName);
            //noinspection unchecked
            for(HashMap<String, Object> conditionData : (ArrayList<HashMap<String,Object>>)group.get("items"))
            {
                if(((String)conditionData.get("type")).equals("counter_per_day"))
                    result.add((String)conditionData.get("sub_type"));
            }
        }

        return result;
    }

    /**
     * The logic type is lowercased, so "AND" works, and it defaults to "and". Conditions are
     * appended, so parsing twice accumulates items.
     */
    public void parse(HashMap<String, Object> groupData)
    {
        Object logic = groupData.get("logic_type");
        if(logic != null)
            logicType = ((String)logic).toLowerCase();
        else
            logicType = "and";

        //noinspection unchecked
        for(HashMap<String, Object> conditionData : (ArrayList<HashMap<String,Object>>)groupData.get("items"))
        {
            final Condition condition = new Condition(conditionData);
            conditions.add(condition);
        }
    }

    /**
     * Any logic type other than "and" or "or" is never met.
     */
    public boolean isMet()
    {
        if(logicType.equals("and"))
            return allMet();
        else if(logicType.equals("or"))
            return anyMet();
        return false;
    }

    /**
     * Stops at the first failure, so later conditions are not evaluated, including their
     * counter_per_day counter updates. An empty group is met.
     */
    public boolean allMet()
    {
        for(Condition c : conditions)
        {
            if(!c.isSatisfied())
                return false;
        }
        return true;
    }

    /**
     * Stops at the first success. An empty group is never met.
     */
    public boolean anyMet()
    {
        for(Condition c : conditions)
        {
            if(c.isSatisfied())
                return true;
        }
        return false;
    }

    /**
     * Returns the live list, so changes by callers affect later evaluations.
     */
    public ArrayList<Condition> getConditions()
    {
        return conditions;
    }

    public ArrayList<Object> getStates()
    {
        ArrayList<Object> result = new ArrayList<>();
        for(Condition condition : conditions)
        {
            result.add(condition.toStateMap());
        }

        return result;
    }
}
