/*
 * Holds one quest's definition, read from a config map by load, together with the player's
 * progress: state, the new flag, start time and a map of start values. initStartValues takes
 * snapshots of current counters into that map, and QuestCondition later measures progress against
 * them through getStartValue. saveToMap and restoreFromMap persist only the id, state, new flag,
 * start time and start values, so the definition fields come only from load. areConditionsMet and
 * checkRestrictions are the gates that read the loaded conditions and restrictions.
 */
package com.garsanex.android.islandcn.quest;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.condition.Condition;
import com.garsanex.android.islandcn.condition.ConditionGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class Quest {
	private String questId;
	private String questHumanName;
	private String activator;
    private String startAction;
    private String finishAction;
    private String nextQuest;
    private String sound;
    private String buttonTextId;

    /**
     * Starts at 0; isStarted counts only 2 and 3 as started.
     */
    private int state;
    private boolean isNew;
    private long startTime;
    private String needCenteredOnScene;
    private String questStageTitle;

    private boolean postToFacebook;
    private boolean postToTwitter;

    private boolean finishManually;

    private HashMap<String, Object> startActionParams;
    private ArrayList<QuestCondition> conditions;
    private ArrayList<HashMap<String, Object>> awards;
    private HashMap<String, Object> startValues;
    private ArrayList<String> dominateOnAnother;
    private ArrayList<String> restrictions;

	public Quest() {
        postToFacebook = false;
        postToTwitter = false;
        finishManually = false;
        questStageTitle = null;
        state = 0;
        isNew = true;
	}

	/**
	 * Each value is cast unchecked from the map, so an absent key leaves its field null. A value
	 * of the wrong type throws ClassCastException here or at its first use.
	 */
	public void load(HashMap<String, Object> properties, String name) {
        questId = name;

        activator = (String) properties.get("activator");
        questStageTitle = (String) properties.get("questStageTitle");
        awards = (ArrayList<HashMap<String, Object>>)properties.get("awards");
        dominateOnAnother = (ArrayList<String>)properties.get("dominateOnAnother");

        needCenteredOnScene = (String)properties.get("needCenteredOnScene");

        // questHumanName changes only when the key exists, so a missing key keeps any earlier
        // value.
        if (properties.containsKey("questHumanName"))
            questHumanName = (String)properties.get("questHumanName");

        if (getActivator() == null)
            Log.w("IslandActivity", "Loading quest error: activator not specified for quest " + name);

        Object object = properties.get("conditions");
        // With no "conditions" entry the field stays null, and areConditionsMet then treats the
        // quest as met.
        if (object != null) {
            ArrayList<HashMap<String, Object>> conditionData = (ArrayList<HashMap<String, Object>>) object;
			ArrayList<QuestCondition> conditions = new ArrayList<QuestCondition>();
			int sz = conditionData.size();
			for (int i = 0; i < sz; i++) {
				HashMap<String, Object> data = conditionData.get(i);
				QuestCondition cond = QuestCondition.create(data, questId, i);
				if (cond != null) {
					conditions.add(cond);
				}
				else {
                    Log.w("IslandActivity", "Loading quest error: condition loading error");
				}
			}
			// The new list is assigned only once it is complete, so it replaces any list from an
			// earlier load as a whole.
			this.conditions = conditions;
        } else {
            Log.w("IslandActivity", "Loading quest error: conditions not specified for quest " + name);
        }

        nextQuest = (String) properties.get("next_quest");
        startAction = (String) properties.get("start_action");
        finishAction = (String) properties.get("finish_action");
        // Only the presence of each key counts here: even a false value turns the flag on. The
        // same applies to finishManually below.
        postToFacebook = properties.containsKey("post_to_facebook");
        postToTwitter = properties.containsKey("post_to_twitter");
        buttonTextId = (String) properties.get("button_text_id");
        // The id is localized once, here, so getButtonTextId returns display text rather than the
        // key.
        if (buttonTextId != null)
            buttonTextId = IslandGameManager.localize(buttonTextId);

        finishManually = properties.containsKey("finishManually");
        startActionParams = (HashMap<String, Object>) properties.get("start_action_params");
        restrictions = (ArrayList<String>) properties.get("restrictions");
        Object soundName = properties.get("sound");
        // "quest" is the default, and only a String value overrides it.
        sound = "quest";
        if (soundName != null && soundName instanceof String) {
            sound = (String) soundName;
        }

	}    	

	/**
	 * Each named restriction group is loaded and every condition in it is tested on its current
	 * value minus the start value stored under the group name. For example, current 12 with start
	 * 10 tests 2. The first failure returns false, and with no restrictions the result is true.
	 */
	public boolean checkRestrictions() {
		if (restrictions != null) {
            for(String restName : restrictions) {
            	ConditionGroup restriction = ConditionGroup.loadGroup(restName);
            	for(Condition condition : restriction.getConditions()) {
                    if(!condition.meetsThreshold(condition.getCurrentValue() - getStartValue(restName)))
                    	return false;
                }
            }
        }
        return true;
	}

    public void setState(int state) {
        this.state = state;
    }
	
	/**
	 * Only conditions of type "building", or those with save_start_value, get a baseline under
	 * their restriction key. A key that already exists is skipped, so calling this again, or after
	 * restoreFromMap, keeps the original baseline and the progress made since. Conditions of type
	 * "resource_diff" also record the achievement counter under their requirement key, and
	 * startTime is set only while it is still 0.
	 */
	public void initStartValues() {
        for (QuestCondition cond : conditions) {
            if (cond.getRequirementType().equals("building") || cond.hasSaveStartValue()) {
                String key = cond.getRestrictionKey();
                if (startValues == null) {
                    startValues = new HashMap<String, Object>();
                } else if (startValues.containsKey(key)) {
                    continue;
                }
                long value = cond.getRequirement().getCurrentValue();
                startValues.put(key, value);

                if (cond.getRequirementType().equals("resource_diff")) {
                    String keyReq = cond.getRequirementKey();
                    long valueReq = AchievementManager.getInstance().getCounter(keyReq);
                    startValues.put(keyReq, valueReq);
                }
            }
        }
        if (startTime == 0)
            startTime = (long) TimeManager.getTime();
    }
	
	public String getStartAction() {
		return startAction;
	}

	public HashMap<String, Object> getStartActionParams() {
		return startActionParams;
	}

	public String getFinishAction() {
		return finishAction;
	}

	public String getActivator() {
		return activator;
	}

	public int getState() {
        return state;
	}
	
	/**
	 * Every condition must be satisfied; an empty or null list counts as met.
	 */
	public boolean areConditionsMet(){
		if (conditions != null){
			for (QuestCondition condition : conditions){
				if (!condition.isSatisfied())
					return false;
			}			
		}
		return true;
	}

	public String getNextQuest(){
		return nextQuest;
	}
	
	public boolean hasNextQuest(){
		return nextQuest != null;
	}
	
	public String getQuestId() {
		return questId;
	}
	
	public boolean isPostToFacebook(){
		return postToFacebook;
	}

	public boolean isPostToTwitter(){
		return postToTwitter;
	}		

	public String getButtonTextId(){		
		return buttonTextId;
	}

    public void applyConditionRewards(){
        for (QuestCondition condition : conditions) {
            condition.applyReward();
		}
    }

    public ArrayList<QuestCondition> getConditions(){
    	return conditions;
    }

    public String getDescription() {
        // The key is built from the quest id, so quest "q1" looks up "q1_desc"; the hint and
        // complete texts below work the same way.
        return IslandGameManager.localize(getQuestId() + "_desc");
    }

    public String getHint() {
        return IslandGameManager.localize(getQuestId() + "_hint");
    }

    public String getCompleteText(){
        return IslandGameManager.localize(getQuestId() + "_complete");
    }
    
    public String getSound(){
    	return sound;
    }
    
    public String getStageTitleText() {
        // The leading space lets the result be appended straight after another title; without a
        // stage title the result is empty.
        return (questStageTitle == null) ? "" : " " + IslandGameManager.localize(questStageTitle);
    }

    /**
     * "state" must be present and hold an Integer, or the unboxing fails. startValues are replaced
     * only when saved ones exist, so an earlier baseline survives an entry without them.
     */
    public void restoreFromMap(HashMap<String, Object> map) {
        questId = (String)map.get("name");
        state = (Integer)map.get("state");
        if (map.containsKey("mIsNew"))
            isNew = CommonUtils.toBoolean(map.get("mIsNew"));
        Object val = map.get("startValues");
        if (val != null)
            startValues = (HashMap<String, Object>)val;
        startTime = CommonUtils.toLong(map.get("mStartTime"));
    }

    /**
     * The live startValues map is put into the result, not a copy, so changes made later are
     * visible through the returned map.
     */
    public HashMap<String, Object> saveToMap () {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", questId);
        result.put("state", state);
        result.put("mIsNew", isNew);
        result.put("mStartTime", startTime);
        if (startValues != null)
            result.put("startValues", startValues);
        return result;
    }

    public boolean isRunOnActivatorLaunched() {
        // Only the presence of the key in the start action parameters matters, not its value.
        return getStartActionParams() != null && getStartActionParams().containsKey("runOnActivatorLaunched");
    }

    public boolean isFinishManually() {
        return finishManually;
    }

    public boolean isStarted() {
        return state == 2 || state == 3;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Values are read as Number because initStartValues stores Long while restored maps may hold
     * other numeric types. A missing map or key gives 0, which makes progress absolute.
     */
    public long getStartValue(String key) {
        if (startValues != null) {
            Number value = (Number) startValues.get(key);
            if (value != null)
                return value.longValue();
        }
        return 0;
    }

    public Object getStoredValue(String key) {
        return (startValues == null || !startValues.containsKey(key)) ? null : startValues.get(key);
    }

    /**
     * Writes into the same map that saveToMap persists and getStartValue reads, so a numeric value
     * stored under a restriction key changes that condition's baseline.
     */
    public void putStoredValue(String key, Object value) {
        if (startValues == null)
            startValues = new HashMap<String, Object>();
        startValues.put(key, value);
    }

    public ArrayList<HashMap<String, Object>> getAwards() {
        return awards != null ? awards : null;
    }

    /**
     * Produces one entry per condition, in list order, taken from each condition's restriction
     * group states.
     */
    public HashMap<String, Object> toConditionsMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        ArrayList<Object> conditionsMap = new ArrayList<Object>();
        result.put("name", questId);
        result.put("startTime", startTime);
        for (QuestCondition condition : conditions) {
            conditionsMap.add(condition.getRestrictionActivator());
        }
        result.put("conditions", conditionsMap);
        return result;
    }

    public boolean isNotTreasureMap() {
        // The result is true for every activator other than "treasure_map".
        return !activator.equals("treasure_map");
    }

    public String getNeedCenteredOnScene() {
        return needCenteredOnScene;
    }
}
