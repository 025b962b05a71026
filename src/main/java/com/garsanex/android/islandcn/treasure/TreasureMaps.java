/*
 * Holds one TreasureMapActivator and its registration state, and listens on NotificationCenter for
 * NotifyCheckTreasureMaps to run check. check registers the activator with
 * ServiceLocator.getFriendList() and, once the tutorial is done, starts the first step named by
 * the treasureMapQuest value. isCompleted reads the same value together with the active quests.
 * The icon and the award flag are the only state that save writes and load restores; registered is
 * kept only in memory.
 */
package com.garsanex.android.islandcn.treasure;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.bridge.TreasureMapActivator;
import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * The treasure maps. Their steps are quests whose activator is "treasure_map"; this keeps that
 * activator registered with the quest tracker while a map is loaded, and the icon the tracker
 * last gave it (the icon of the current step), and whether the map's final award was taken.
 */
public class TreasureMaps {
    private TreasureMapActivator activator = new TreasureMapActivator();
    /**
     * Cleared by onMapUnload; reset leaves it as it is.
     */
    private boolean registered = false;
    private String icon;
    private boolean awardOpened;

    private NotificationListener checkListener = new NotificationListener("NotifyCheckTreasureMaps") {
        @Override
        public void onNotification(Object sender, Object data) {
            check();
        }
    };

    public TreasureMaps() {
        // Every NotifyCheckTreasureMaps notification runs check, so check has to tolerate repeats:
        // the flag guards registration, and repeated starts are left to the tracker.
        NotificationCenter.getInstance().addListener(checkListener);
    }

    public void reset() {
        icon = null;
        awardOpened = false;
    }

    /**
     * Run when the island is ready: registers the activator once per loaded map, so the tracker
     * shows the running treasure steps, and after the tutorial starts the map's first step
     * (config "treasureMapQuest"; the next steps follow as the next quests). The tracker starts a
     * quest only once.
     */
    public void check() {
        // Without a tracker, check neither registers nor starts a step, and a later notification
        // tries again.
        if (!registered && ServiceLocator.getFriendList() != null) {
            ServiceLocator.getFriendList().addListener(activator);
            registered = true;
        }
        String firstStep = (String) ServiceLocator.getValueProvider().getValue("treasureMapQuest");
        if (registered && firstStep != null && Tutorial.getInstance().isCompleted()) {
            ServiceLocator.getFriendList().startQuest(firstStep);
        }
    }

    /**
     * The tracker forgets its activators when a map unloads; the next check registers again.
     */
    public void onMapUnload() {
        registered = false;
    }

    public void updateIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The map is completed once its first step has finished and none of its steps runs (the next
     * step starts as its predecessor finishes).
     */
    public boolean isCompleted() {
        String firstStep = (String) ServiceLocator.getValueProvider().getValue("treasureMapQuest");
        // A missing treasureMapQuest value means there is no map, so it never counts as completed.
        if (firstStep == null || !ServiceLocator.getFriendList().isQuestFinished(firstStep)) {
            return false;
        }
        for (Quest quest : ServiceLocator.getFriendList().getActiveQuests()) {
            // Any active quest that is a treasure-map step keeps the map open.
            if (!quest.isNotTreasureMap()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAwardOpened() {
        return awardOpened;
    }

    public void setAwardOpened() {
        awardOpened = true;
    }

    public void load(HashMap<String, Object> data) {
        // A null map leaves the current values, e.g. those left by reset.
        if (data != null) {
            icon = (String) data.get("icon");
            // Only the key's presence matters, matching save, which writes awardOpened only when
            // it is true.
            awardOpened = data.containsKey("awardOpened");
        }
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Absent values are left out, so an empty map loads back as no icon and no award.
        if (icon != null) {
            result.put("icon", icon);
        }
        if (awardOpened) {
            result.put("awardOpened", true);
        }
        return result;
    }
}
