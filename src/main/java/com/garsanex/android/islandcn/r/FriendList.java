package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.quest.QuestListener;

import java.util.ArrayList;

/**
 * Reached through ServiceLocator.getFriendList(), which is null until registered. Implemented by
 * quest.QuestTracker; quests are keyed by their id, activators (quest listeners) by their title
 * text.
 */
public interface FriendList {
    void startQuest(String questId);
    void completeQuest(String questId);
    void failQuest(String questId);
    void updateQuest(String questId);
    void removeQuest(String questId);
    Quest getQuest(String questId);
    boolean isQuestActive(String questId);
    boolean isQuestFinished(String questId);
    boolean isQuestStep(String questId, String step, String buildingId);
    boolean completeAction(String questId, int conditionIndex, int actionType);
    ArrayList<Quest> getActiveQuests();
    ArrayList<String> getCompletedIds();
    void addListener(QuestListener listener);
    boolean hasListener(QuestListener listener);
    /**
     * Returns a boolean, while addListener returns nothing.
     */
    boolean removeListener(String activatorId);
    void showQuestsFor(String activatorId);
}
