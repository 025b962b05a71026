package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.quest.QuestListener;

import java.util.ArrayList;

/**
 * Reached through ServiceLocator.getFriendList(), which is null until registered.
 */
public interface FriendList {
    void addQuest(Quest quest);
    ArrayList<String> getFriendIds();
    /**
     * Returns a boolean, while addListener returns nothing.
     */
    boolean removeListener(QuestListener listener);
    /**
     * Quest operations from here down are keyed by a String questId.
     */
    void startQuest(String questId);
    void finishQuest(String questId);
    boolean isActive(String questId);
    ArrayList<Quest> getPlayers();
    void addListener(QuestListener listener);
    boolean checkStatus(String questId, String key, String expected);
    boolean checkProgress(String questId, int current, int required);
    void removeQuest(String questId);
    Quest getQuest(String questId);
    void resetQuest(String questId);
    boolean isFinished(String questId);
    void activate(String questId);

    void deactivate(String questId);

    void complete(String questId);
}
