/*
 * Keeps running quests by id in start order and finished quest ids in a list, building Quest
 * objects from the definitions file that is loaded once and shared. Every change goes through
 * startQuest, completeQuest, failQuest, removeQuest or update, and each ends by refreshing the
 * registered activators. Activators are matched by their title text against a quest's activator
 * id. A quest whose activator is not registered still runs but shows no marker and cannot run
 * condition actions. save and load write and read the running quests' maps and the finished ids.
 */
package com.garsanex.android.islandcn.quest;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.dialogs.QuestWindow;
import com.garsanex.android.islandcn.dialogs.QuestWindowCell;
import com.garsanex.android.islandcn.r.FriendList;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The player's quests: the definitions from config/quests.plist, the running quests, the ids of
 * the finished ones, and the activators (quest listeners) that show a quest's marker on the map.
 * State 2 is a running quest; a quest that finishes manually moves to 3 once its conditions are
 * met and waits for the player to press "complete" in its window.
 */
public class QuestTracker implements FriendList {
    /**
     * Shared by all trackers and parsed on the first lookup; if parsing gives null, the next
     * lookup tries again.
     */
    private static HashMap<String, Object> definitions;

    /**
     * Insertion order decides which quest an activator shows when it has several running.
     */
    private LinkedHashMap<String, Quest> activeQuests = new LinkedHashMap<String, Quest>();
    /**
     * completeQuest adds only ids it has just removed from the running map, and startQuest refuses
     * finished ids, so an id is added at most once unless removeQuest forgets it.
     */
    private ArrayList<String> finishedQuests = new ArrayList<String>();
    /**
     * When two activators share a title text, findListener returns the one registered first.
     */
    private ArrayList<QuestListener> listeners = new ArrayList<QuestListener>();
    /** The marker state each activator was last given, so that it is told only of changes. */
    private HashMap<QuestListener, String> shownMarkers = new HashMap<QuestListener, String>();

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> getDefinition(String questId) {
        if (definitions == null) {
            definitions = org.cocos2d.utils.g.a(new GameFileStream("config/quests.plist", 0).getStream());
        }
        return definitions != null ? (HashMap<String, Object>) definitions.get(questId) : null;
    }

    private static Quest createQuest(String questId) {
        HashMap<String, Object> properties = getDefinition(questId);
        if (properties == null) {
            // A missing definition is logged and gives null, and every caller then skips that
            // quest.
            Log.w("QuestTracker", "no definition for quest " + questId);
            return null;
        }
        Quest quest = new Quest();
        quest.load(properties, questId);
        return quest;
    }

    public void reset() {
        activeQuests.clear();
        finishedQuests.clear();
        // Refreshing makes the activators drop the markers of the cleared quests.
        refreshListeners();
    }

    /**
     * Reads the map written by save. A null map (a profile without quests) leaves the tracker
     * empty. Quests whose definition is gone are dropped.
     */
    @SuppressWarnings("unchecked")
    public void load(HashMap<String, Object> data) {
        activeQuests.clear();
        finishedQuests.clear();
        if (data != null) {
            ArrayList<Object> finished = (ArrayList<Object>) data.get("finished");
            if (finished != null) {
                for (Object id : finished) {
                    finishedQuests.add((String) id);
                }
            }
            ArrayList<Object> active = (ArrayList<Object>) data.get("active");
            if (active != null) {
                for (Object entry : active) {
                    HashMap<String, Object> map = (HashMap<String, Object>) entry;
                    // Each entry is rebuilt from its definition by its "name" key, then
                    // restoreFromMap lays the saved progress over it.
                    Quest quest = createQuest((String) map.get("name"));
                    if (quest != null) {
                        quest.restoreFromMap(map);
                        activeQuests.put(quest.getQuestId(), quest);
                    }
                }
            }
        }
        refreshListeners();
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        ArrayList<Object> active = new ArrayList<Object>();
        for (Quest quest : activeQuests.values()) {
            active.add(quest.saveToMap());
        }
        result.put("active", active);
        // The finished list is copied, so later changes to the tracker do not alter a map already
        // saved.
        result.put("finished", new ArrayList<String>(finishedQuests));
        return result;
    }

    /**
     * Checks every running quest. A met quest completes at once, or waits in state 3 when it
     * finishes manually.
     */
    public void update() {
        // Iterates a copy because completeQuest removes quests and may start the next one. A quest
        // started that way is not in the copy and is first checked on the next update.
        for (Quest quest : new ArrayList<Quest>(activeQuests.values())) {
            // Only state 2 is checked, so a quest waiting in state 3 is neither moved again nor
            // completed twice.
            if (quest.getState() == 2 && quest.areConditionsMet() && quest.checkRestrictions()) {
                if (quest.isFinishManually()) {
                    quest.setState(3);
                } else {
                    completeQuest(quest.getQuestId());
                }
            }
        }
        refreshListeners();
    }

    public void onMapLoaded() {
        update();
    }

    /**
     * The activators are objects of the map being unloaded; the next map's objects register
     * their own.
     */
    public void onMapUnloading() {
        // Forgetting the remembered markers makes the next map's activators get their full state
        // when they register.
        listeners.clear();
        shownMarkers.clear();
    }

    public ArrayList<String> getActiveQuestIds() {
        return new ArrayList<String>(activeQuests.keySet());
    }

    /**
     * A running or finished quest is not started again.
     */
    @Override
    public void startQuest(String questId) {
        // Repeated starts are ignored, so a start action is never shown twice for a running quest.
        if (activeQuests.containsKey(questId) || finishedQuests.contains(questId)) {
            return;
        }
        Quest quest = createQuest(questId);
        if (quest == null) {
            return;
        }
        quest.setState(2);
        quest.initStartValues();
        activeQuests.put(questId, quest);

        QuestListener listener = findListener(quest.getActivator());
        // The start action text goes to the activator only when both exist; without an activator
        // the quest still starts.
        if (listener != null && quest.getStartAction() != null) {
            listener.setText(quest.getStartAction(), questId);
        }
        refreshListeners();
    }

    /**
     * Takes the condition costs, shows the reward window (its OK button grants the awards), tells
     * the game controller, and starts the next quest of the chain.
     */
    @Override
    public void completeQuest(String questId) {
        // Removing first means a second call for the same id, or an unknown id, returns at once.
        Quest quest = activeQuests.remove(questId);
        if (quest == null) {
            return;
        }
        // The costs are taken here at once, before the window is even shown.
        quest.applyConditionRewards();
        finishedQuests.add(questId);

        QuestListener listener = findListener(quest.getActivator());
        if (listener != null && quest.getFinishAction() != null) {
            listener.setText(quest.getFinishAction(), questId);
        }

        // Passes no hint, where showQuestsFor passes the quest's hint; the avatar comes from the
        // activator when one is registered.
        QuestWindow window = new QuestWindow(getTitle(quest), quest.getCompleteText(), null,
                listener != null ? listener.getAvatarPath() : null, quest.getAwards());
        window.setQuest(quest);
        window.setReward(true);
        if (listener != null) {
            window.setNpcName(listener.getName());
        }
        window.requestShow();

        // The controller is told before the chained quest starts.
        ServiceLocator.getGameController().onQuestCompleted(questId);
        if (quest.hasNextQuest()) {
            // The chained quest goes through startQuest, so it is skipped if it already runs or
            // has finished.
            startQuest(quest.getNextQuest());
        }
        refreshListeners();
    }

    /**
     * The quest stops without its award and may be started again.
     */
    @Override
    public void failQuest(String questId) {
        // The id is not added to the finished list, which is why startQuest accepts it again.
        if (activeQuests.remove(questId) != null) {
            refreshListeners();
        }
    }

    @Override
    public void updateQuest(String questId) {
        refreshListeners();
        // Conditions are not checked here, only markers refreshed and open windows asked to
        // redraw; update does the checking.
        NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
    }

    /**
     * Forgets the quest whether it runs or has finished.
     */
    @Override
    public void removeQuest(String questId) {
        // Removing the id from both collections lets startQuest start it afresh later.
        activeQuests.remove(questId);
        finishedQuests.remove(questId);
        refreshListeners();
    }

    /**
     * Only running quests are returned; a finished or unknown id gives null.
     */
    @Override
    public Quest getQuest(String questId) {
        return activeQuests.get(questId);
    }

    @Override
    public boolean isQuestActive(String questId) {
        return activeQuests.containsKey(questId);
    }

    @Override
    public boolean isQuestFinished(String questId) {
        return finishedQuests.contains(questId);
    }

    /**
     * True while the quest runs and one of its conditions is the given step for the building.
     * Example: step "building_base" and building "mill" match the restriction key
     * "A_mill_building_base".
     */
    @Override
    public boolean isQuestStep(String questId, String step, String buildingId) {
        Quest quest = activeQuests.get(questId);
        if (quest != null && quest.getConditions() != null) {
            // Only the end of each restriction key is compared, so any prefix before the building
            // id matches.
            String suffix = "_" + buildingId + "_" + step;
            for (QuestCondition condition : quest.getConditions()) {
                if (condition.getRestrictionKey().endsWith(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs a condition's action (actionType 0 the main one, otherwise the second) through the
     * quest's activator, then checks the quests again.
     */
    @Override
    public boolean completeAction(String questId, int conditionIndex, int actionType) {
        Quest quest = activeQuests.get(questId);
        // A quest that is not running, or has no conditions, gives false.
        if (quest == null || quest.getConditions() == null) {
            return false;
        }
        QuestListener listener = findListener(quest.getActivator());
        // Without a registered activator nothing can run the action, so the call gives false.
        if (listener == null) {
            return false;
        }
        for (QuestCondition condition : quest.getConditions()) {
            // The first condition with the given index is used; if none matches, the result is
            // false.
            if (condition.getIndex() == conditionIndex) {
                boolean result = listener.checkCondition(condition, actionType);
                if (result) {
                    // Only a successful action calls update, which may complete the quest or move
                    // it to state 3 before true is returned.
                    update();
                }
                return result;
            }
        }
        return false;
    }

    @Override
    public ArrayList<Quest> getActiveQuests() {
        return new ArrayList<Quest>(activeQuests.values());
    }

    @Override
    public ArrayList<String> getCompletedIds() {
        return new ArrayList<String>(finishedQuests);
    }

    @Override
    public void addListener(QuestListener listener) {
        // A repeated registration keeps one entry but forgets its remembered marker, so the
        // activator is told its full state right away.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        shownMarkers.remove(listener);
        refreshListener(listener);
    }

    @Override
    public boolean hasListener(QuestListener listener) {
        return listeners.contains(listener);
    }

    @Override
    public boolean removeListener(String activatorId) {
        QuestListener listener = findListener(activatorId);
        // Removes only the first activator with that title text and gives false when none is
        // registered.
        return listener != null && listeners.remove(listener);
    }

    /**
     * Queues one quest window per running quest of the activator.
     */
    @Override
    public void showQuestsFor(String activatorId) {
        // Windows are still shown when no activator is registered, just without an avatar or NPC
        // name.
        QuestListener listener = findListener(activatorId);
        for (Quest quest : new ArrayList<Quest>(activeQuests.values())) {
            if (activatorId.equals(quest.getActivator())) {
                ArrayList<QuestWindowCell> cells = new ArrayList<QuestWindowCell>();
                if (quest.getConditions() != null) {
                    for (QuestCondition condition : quest.getConditions()) {
                        cells.add(new QuestWindowCell(condition));
                    }
                }
                QuestWindow window = new QuestWindow(getTitle(quest), quest.getDescription(), quest.getHint(),
                        listener != null ? listener.getAvatarPath() : null);
                window.setQuest(quest);
                window.setEntries(cells);
                // The quest's own button text id is used when it has one; otherwise the standard
                // OK text.
                window.setOkText(quest.getButtonTextId() != null ? quest.getButtonTextId() : IslandGameManager.localizeId(R.string.buttonOkText));
                if (listener != null) {
                    window.setNpcName(listener.getName());
                }
                window.requestShow();
            }
        }
    }

    private String getTitle(Quest quest) {
        // The localized quest id with the stage title text appended.
        return IslandGameManager.localize(quest.getQuestId()) + quest.getStageTitleText();
    }

    private QuestListener findListener(String activatorId) {
        if (activatorId != null) {
            for (QuestListener listener : listeners) {
                if (activatorId.equals(listener.getTitleText())) {
                    return listener;
                }
            }
        }
        return null;
    }

    private void refreshListeners() {
        // Iterates a copy so the listener list may change while the activators are being told.
        for (QuestListener listener : new ArrayList<QuestListener>(listeners)) {
            refreshListener(listener);
        }
    }

    /**
     * The marker shows while the activator has a running quest, and is active (pulsing) while one
     * of them is new or ready to be completed. Its icon is that of the quest's first condition.
     * An activator is told only when that changes, as its badge may also show other things.
     */
    private void refreshListener(QuestListener listener) {
        Quest shown = null;
        boolean active = false;
        for (Quest quest : activeQuests.values()) {
            // A quest with a null activator belongs to no activator.
            if (quest.getActivator() != null && quest.getActivator().equals(listener.getTitleText())) {
                if (shown == null) {
                    shown = quest;
                }
                if (quest.isNew() || quest.getState() == 3) {
                    active = true;
                }
            }
        }
        // Example: running quest "q1" that is new gives "q1/true"; an activator without quests
        // gives "/false".
        String marker = (shown == null ? "" : shown.getQuestId()) + "/" + active;
        // put returns the marker given before, or null the first time, so an unchanged marker
        // returns here without calling the activator.
        if (marker.equals(shownMarkers.put(listener, marker))) {
            return;
        }
        listener.setVisible(shown != null);
        listener.setEnabled(active);
        // Without conditions on the shown quest, the activator keeps whatever icon it had.
        if (shown != null && shown.getConditions() != null && shown.getConditions().size() > 0) {
            listener.setIcon(shown.getConditions().get(0).getIconPath());
        }
    }
}
