/*
 * Wraps one condition entry from a quest's config. The constructor resolves its "restriction"
 * either to a shared ConditionGroup named by a string or to a private group built from an inline
 * map. The first condition in that group acts as the requirement that supplies the type, counts
 * and reward. isSatisfied and getProgressCount find the owning Quest through ServiceLocator and
 * subtract the baselines that Quest.initStartValues stored under restrictionKey.
 */
package com.garsanex.android.islandcn.quest;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.condition.Condition;
import com.garsanex.android.islandcn.condition.ConditionGroup;

import java.util.HashMap;

public class QuestCondition {
	private HashMap<String, Object> data;
    private int index;
    private String questId;
    private String restrictionKey;
    private ConditionGroup restrictionSet;

    public static QuestCondition create(HashMap<String, Object> data, String questId, int index) {
        return new QuestCondition(data, questId, index);
    }

    public QuestCondition(HashMap<String, Object> data, String questId, int index) {
        this.data = data;
        this.questId = questId;
        this.index = index;

        // Any value that is not a String, including a missing one, takes the inline branch below.
        if (this.data.get("restriction") instanceof String) {
            restrictionKey = (String) this.data.get("restriction");

            restrictionSet = ConditionGroup.loadGroup(restrictionKey);
        }
        else {
            // Inline groups get a synthetic key from the quest id and index; for example, quest
            // "q1" with index 0 gives "$q10".
            restrictionKey = "$" + questId + index;
            restrictionSet = ConditionGroup.create((HashMap<String, Object>)this.data.get("restriction"));
        }
    }

    public HashMap<String, Object> getData()
    {
        return data;
    }

    public String getIconPath()
    {
        String iconName = (String) data.get("icon");
        // A missing or empty icon name falls back to the default quest icon.
        if (iconName == null || iconName.length() == 0)
            return "icons/quests/npc-icon-default.png";
        else
            return "icons/quests/" + iconName;
    }

    public String getDescription() {
        // For example, quest "q1" with index 2 looks up "q1_cond_2_desc".
        return IslandGameManager.localize(String.format("%s_cond_%d_desc", questId, index));
    }

    public String getLongDescription() {
        return IslandGameManager.localize(String.format("%s_cond_%d_longdesc", questId, index));
    }

    public String getCounterType() {
        return (String) data.get("counter_type");
    }

    public String getQuestId() {
        return questId;
    }

    public int getIndex() {
        return index;
    }

    public int getCounterValue() {
        Condition condition = getRequirement();
        return condition != null ? condition.getRequiredCount() : 0;
    }

    /**
     * Progress is the current value minus the quest's baseline, capped at the condition's
     * getValue. For example, current 15, start 10 and value 3 give min(5, 3) = 3. There is no
     * floor, so a value below the baseline gives a negative number. Without a requirement or
     * owning quest the result is 0.
     */
    public long getProgressCount() {
        long remainingCount = 0;
        Condition condition = getRequirement();
        if (condition != null) {
            Quest quest = ServiceLocator.getFriendList().getQuest(questId);
            if (quest != null) {
                remainingCount = Math.min(condition.getCurrentValue() - quest.getStartValue(getRestrictionKey()), condition.getValue());
            }
        }
        return remainingCount;
    }

    /**
     * The result defaults to true when the owning quest or group is missing. Otherwise every
     * condition in the group must pass, and the loop stops at the first failure.
     */
    public boolean isSatisfied() {
        boolean result = true;
        Quest quest = ServiceLocator.getFriendList().getQuest(questId);
        if (quest != null) {
            ConditionGroup group = getRestriction();
            if (group != null) {
                for (Condition restriction : group.getConditions()) {
                    // Counted conditions are measured relative to the values stored when the quest started.
                    if (restriction.getType().equals("building") || CommonUtils.toBoolean(data.get("save_start_value"))) {
                        long value = restriction.getCurrentValue() - quest.getStartValue(restrictionKey);
                        String restrictionName = restriction.getSubType();
                        // A positive baseline under the subtype exists for "resource_diff"
                        // requirements, and in that case the counter's growth since the start is
                        // also subtracted. For example, current 50 and start 30 give 20; a counter
                        // now at 8 that started at 5 takes away 3, so the threshold sees 17.
                        if (quest.getStartValue(restriction.getSubType()) > 0) {
                            value -= AchievementManager.getInstance().getCounter(restrictionName) - quest.getStartValue(restrictionName);
                        }
                        result = restriction.meetsThreshold(value);
                    } else {
                        result = restriction.isSatisfied();
                    }
                    if (!result)
                        break;
                }
            }
        }
        return result;
    }

    public String getRequirementType() {
        Condition requirement = getRequirement();
        return (requirement != null) ? requirement.getType() : null;
    }

    public boolean hasSaveStartValue() {
        return CommonUtils.toBoolean(data.get("save_start_value"));
    }

    public String getRequirementKey() {
        Condition requirement = getRequirement();
        return (requirement != null) ? requirement.getSubType() : null;
    }

    public String getRequirementValue(String name) {
        Condition requirement = getRequirement();
        return (requirement != null) ? requirement.getParam(name) : null;
    }

    public String getType() {
        String result = (String) data.get("type");
        if (result == null || result.length() == 0)
            result = "basic";
        return result;
    }

	private ConditionGroup getRestriction(){
		return restrictionKey != null ? restrictionSet : null;
	}

    /**
     * The requirement is the group's first condition, or null when the group has no conditions.
     */
    public Condition getRequirement(){
    	ConditionGroup group = getRestriction();
        return group != null && group.getConditions() != null && group.getConditions().size() > 0 ?
        		group.getConditions().get(0) : null;
    }

    public String getRestrictionKey() {
        return restrictionKey;
    }

    /**
     * Consumes what the requirement asked for. A "resource" requirement removes its value,
     * narrowed to int and then widened to long, from the subtype's resource, and "money1" adds the
     * negated value. A "blueprint_part" requirement calls collectBlueprint with the subtype unless
     * it is marked not consumable. Any other type does nothing.
     */
    public void applyReward(){
    	Condition requirement = getRequirement();
        if (requirement != null){
            if (requirement.getType().equals("resource")){
                ServiceLocator.getSessionInfo().getResources().removeResource(requirement.getSubType(), (long)(int)requirement.getValue());
            }
            else if (requirement.getType().equals("money1")){
                ServiceLocator.getSessionInfo().addMoney1(-requirement.getValue());
            }else if (requirement.getType().equals("blueprint_part")){
                if(!isNotConsumable())
					ServiceLocator.getSessionInfo().getBlueprintParts().collectBlueprint(getRequirement().getSubType());
            }
        }
    }
    
    public String getAction(){
    	Object obj = data.get("action");
    	return (obj != null) ? (String)(obj) : "";
    }

    public boolean shouldCloseWindow(){
        Object obj = data.get("closeQuestWindow");
        // A present value must be a Boolean, or the cast throws; notConsumable below follows the
        // same rule.
        return (obj != null) ? ((Boolean)obj).booleanValue() : false;
    }

    public boolean isNotConsumable() {
        Object obj = data.get("notConsumable");
        return (obj != null) ? ((Boolean)obj).booleanValue() : false;
    }
    
    public String getSecondAction(){
    	Object obj = data.get("second_action");
    	return (obj != null) ? (String)(obj) : "";	
	}
    
    public String getActionText(){
    	Object obj = data.get("actionText");
    	return (obj != null) ? (String)(obj) : "";	
	}
    
    public String getActionSound(){
    	Object obj = data.get("action_sound");
    	// A missing or non-String value falls back to "mouse_click".
    	return (obj != null && obj instanceof String) ? (String)(obj) : "mouse_click";
	}

    public String getProgressFormat() {
        return (String) data.get("progressFormat");
    }

    /**
     * Returns the group's states, which Quest.toConditionsMap collects once for each condition.
     */
    public Object getRestrictionActivator() {
        ConditionGroup group = getRestriction();
        return group.getStates();
    }
}
