/*
 * Tracks achievement progress: achievement definitions are read once from
 * "config/achievements.plist", named counters are stored in a CounterStorage, and the set of
 * unlocked ids is kept alongside them. Counter writers (addToCounter, setCounter,
 * updateCounterMax) all end in onCounterChanged, which checks only the achievements indexed under
 * that counter, unlocks those whose target and restrictions are met, and reports each unlock and
 * the new counter value to the single AchievementListener. On every "NotifyGameUpdated"
 * notification the manager recomputes the "count_now_" building counters, re-evaluates every
 * indexed counter, updates the event-completion counter and applies the birthday conversion. save
 * and load round-trip the unlocked ids and counter values. Query methods filter achievements by
 * the not_count and not_show flags, keep one entry per group and sort by the order field.
 */
package com.garsanex.android.islandcn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.condition.ConditionGroup;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.cocos2d.g.c;
import org.cocos2d.utils.g;

public class AchievementManager {
    /**
     * Created when the class loads, so the config file is read and the update listener registered
     * before any getInstance call returns.
     */
    private static AchievementManager sharedInstance = new AchievementManager();
    /**
     * Keyed by achievement id; filled once in the constructor and only read afterwards.
     */
    private HashMap<String, AchievementData> achievements;
    /**
     * Reverse index from counter name to the ids whose "counter" key names it; lets
     * onCounterChanged skip achievements that cannot be affected.
     */
    private HashMap<String, HashSet<String>> dependentsByCounter;
    private CounterStorage counters = new CounterStorage();
    private NotificationListener updateListener;
    private AchievementListener listener;
    /**
     * Count of shown (not not_show) achievements without not_count; notCountCount counts the shown
     * ones with it.
     */
    private int regularCount = 0;
    private int notCountCount = 0;
    /**
     * Number of achievements per group key, where an achievement without a group counts as its own
     * group under its id.
     */
    private HashMap<String, Integer> counterTotals = new HashMap<String, Integer>();

    public interface AchievementListener {
        void onCounterUpdated(String counterName, long value);

        void onAchievementUnlocked(String uid, AchievementData data);
    }

    public void setListener(AchievementListener listener) {
        this.listener = listener;
    }

    public static class AchievementData {
        public boolean notCount;
        public int weight;
        public String[] restrictions;
        public int soundId;
        public String counter;
        public boolean equal;
        public String format;
        public int primaryReward;
        public int secondaryReward;
        public boolean hideProgress;
        public int experience;
        public boolean isNew;
        public int level;
        public int order;
        public boolean hidden;
        public int value;
        public String group;
        public boolean notShown;
        public boolean hasNewerAchievement = false;

        /**
         * Copies one plist entry into typed fields, mapping config keys to fields, for example
         * "money1" to primaryReward, "exp" to experience and "not_show" to notShown; restrictions
         * stays null when the key is absent.
         */
        public static AchievementData fromMap(HashMap<String, Object> map) {
            AchievementData data = new AchievementData();
            data.notCount = CommonUtils.toBoolean(map.get("not_count"));
            data.weight = CommonUtils.toInt(map.get("weight"));

            ArrayList<String> restrictions = (ArrayList<String>) map.get("restrictions");
            if (restrictions != null) {
                data.restrictions = new String[restrictions.size()];
                restrictions.toArray(data.restrictions);
            }

            data.soundId = CommonUtils.toInt(map.get("sound_id"));
            data.counter = (String) map.get("counter");
            data.equal = CommonUtils.toBoolean(map.get("equal"));
            data.format = (String) map.get("format");
            data.primaryReward = CommonUtils.toInt(map.get("money1"));
            data.secondaryReward = CommonUtils.toInt(map.get("money2"));
            data.hideProgress = CommonUtils.toBoolean(map.get("hideprogress"));
            data.experience = CommonUtils.toInt(map.get("exp"));
            data.isNew = CommonUtils.toBoolean(map.get("new"));

            data.level = CommonUtils.toInt(map.get("level"));
            data.order = CommonUtils.toInt(map.get("order"));
            // Only the presence of "hidden" matters here; its value is ignored, unlike the boolean
            // keys read through CommonUtils.toBoolean.
            data.hidden = map.containsKey("hidden");
            data.value = CommonUtils.toInt(map.get("value"));
            data.group = (String) map.get("group");
            data.notShown = CommonUtils.toBoolean(map.get("not_show"));
            data.hasNewerAchievement = CommonUtils.toBoolean(map.get("has_newer_achievement"));
            return data;
        }
    }

    /**
     * Ids that have been unlocked; load may replace this set with the HashSet from the save data
     * itself.
     */
    Set<String> unlocked = new HashSet<String>(10);

    public static AchievementManager getInstance() {
        return sharedInstance;
    }

    public int getCounterTotal(String group) {
        return counterTotals.get(group);
    }

    /**
     * Builds all three indexes in one pass over the config. Example: entries a1 and a2 with group
     * "fisher" and counter "count_fish", plus ungrouped b1, give counterTotals {fisher=2, b1=1}
     * and dependentsByCounter {count_fish=[a1,a2]}.
     */
    public AchievementManager() {
        HashMap<String, Object> configData = g.a(new GameFileStream("config/achievements.plist", 0).getStream());

        achievements = new HashMap<String, AchievementData>();
        dependentsByCounter = new HashMap<String, HashSet<String>>();
        for (String id : configData.keySet()) {
            AchievementData data = AchievementData.fromMap((HashMap<String, Object>) configData.get(id));
            achievements.put(id, data);

            boolean isNotCount = data.notCount;
            boolean isHidden = data.notShown;

            if (!isHidden) {
                if (isNotCount) {
                    notCountCount++;
                } else {
                    regularCount++;
                }
            }

            String groupKey = data.group != null ? data.group : id;
            if (counterTotals.containsKey(groupKey)) {
                int oldValue = counterTotals.get(groupKey);
                counterTotals.put(groupKey, oldValue + 1);
            } else {
                counterTotals.put(groupKey, 1);
            }

            String counter = data.counter;
            if (counter != null) {
                HashSet<String> dependents = dependentsByCounter.get(counter);
                if (dependents == null) {
                    dependents = new HashSet<String>(3);
                    dependentsByCounter.put(counter, dependents);
                }

                dependents.add(id);
            }
        }

        // Order matters: count_now_ counters are recomputed first so that refreshAllCounters
        // checks achievements against current building counts, and the event-completion counter is
        // derived afterwards.
        updateListener = new NotificationListener("NotifyGameUpdated") {
            @Override
            public void onNotification(Object sender, Object data) {
                updateCountNowCounters();
                refreshAllCounters();
                updateCompleteEventCounter();
                checkBirthdayAchievement();
            }
        };
        NotificationCenter.getInstance().addListener(updateListener);
    }

    public void reset() {
        counters.clearValues();
        unlocked.clear();
    }

    /**
     * unlocked is copied into a new HashSet so later unlocks do not change the map already handed
     * out for saving.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> saveData = new HashMap<String, Object>();
        saveData.put("achievements", new HashSet<String>(unlocked));
        saveData.put("counters", counters.getValues());
        return saveData;
    }

    /**
     * Accepts unlocked ids stored either as a HashSet or as an ArrayList; any other type leaves
     * the current set untouched.
     */
    public void load(HashMap<String, Object> saveData) {
        if (saveData == null) {
            return;
        }

        Object achievementsData = saveData.get("achievements");
        if (achievementsData instanceof HashSet) {
            unlocked = (HashSet<String>) achievementsData;
        } else if (achievementsData instanceof ArrayList) {
            ArrayList<String> achievements = (ArrayList<String>) achievementsData;
            unlocked = new HashSet<String>(10);

            for (String a : achievements) {
                unlocked.add(a);
            }
        }

        HashMap<String, Object> counters = (HashMap<String, Object>) saveData.get("counters");
        this.counters.setValues(counters);

        // Each counter key in the map returned by takeCountNow is re-evaluated, and
        // count_now_solarplant is always re-evaluated, so achievements that the loaded values
        // already satisfy unlock right after loading.
        HashMap<String, Object> starters = this.counters.takeCountNow();

        if (starters != null) {
            for (java.util.Map.Entry<String, Object> elem : starters.entrySet()) {
                String key = elem.getKey();
                onCounterChanged(key);
            }
        }

        onCounterChanged("count_now_solarplant");
    }

    /**
     * Adds the id and notifies the listener once; a repeat call for an unlocked id does nothing.
     */
    public void unlock(String uid) {
        if (isUnlocked(uid)) {
            return;
        }

        unlocked.add(uid);

        AchievementData data = getAchievement(uid);
        if (listener != null) {
            listener.onAchievementUnlocked(uid, data);
        }
    }

    /**
     * Same as unlock but without calling the listener.
     */
    public void markUnlocked(String uid) {
        if (unlocked.contains(uid)) {
            return;
        }

        unlocked.add(uid);
    }

    public AchievementData getAchievement(String uid) {
        return achievements.get(uid);
    }

    public boolean isUnlocked(String uid) {
        return unlocked.contains(uid);
    }

    /**
     * Every restriction id names a ConditionGroup, and all of them must be met; the loop stops at
     * the first unmet group. No restrictions means met.
     */
    private boolean areRestrictionsMet(String uid) {
        String[] restrictions = getAchievement(uid).restrictions;
        if (restrictions == null) {
            return true;
        }

        for (String restrictionGroupUID : restrictions) {
            ConditionGroup restrictionGroup = ConditionGroup.loadGroup(restrictionGroupUID);
            if (!restrictionGroup.isMet()) {
                return false;
            }
        }

        return true;
    }

    /**
     * First collects every ready dependent, then sorts them by order, adds them to unlocked and
     * only then notifies, so the listener sees unlocks in ascending order with all of them already
     * recorded. Example: counter value 5 with dependents a (value 5, equal), b (value 10) and c
     * (value 3) unlocks a and c. onCounterUpdated fires even when no achievement depends on the
     * counter.
     */
    public void onCounterChanged(String counterName) {
        long counterValue = counters.getValue(counterName);
        HashSet<String> dependents = dependentsByCounter.get(counterName);
        if (dependents != null) {
            ArrayList<String> readyForUnlock = null;
            Iterator<String> iterator = dependents.iterator();
            while (iterator.hasNext()) {
                String uid = iterator.next();
                // Achievements that are already unlocked or flagged has_newer_achievement are
                // never unlocked through a counter.
                if (isUnlocked(uid) || isHidden(uid)) {
                    continue;
                }

                AchievementData data = getAchievement(uid);
                long targetValue = data.value;
                boolean isMet;
                // With "equal" the counter must hit the target exactly, so a counter that jumps
                // past it never unlocks that achievement; otherwise any value at or above the
                // target counts.
                if (data.equal) {
                    isMet = (counterValue == targetValue);
                } else {
                    isMet = (counterValue >= targetValue);
                }
                if (isMet && areRestrictionsMet(uid)) {
                    if (readyForUnlock == null) {
                        readyForUnlock = new ArrayList<String>(10);
                    }

                    readyForUnlock.add(uid);
                }
            }

            if (readyForUnlock != null) {
                Collections.sort(readyForUnlock, new AchievementComparator());

                ArrayList<String> actuallyUnlocked = new ArrayList<String>(10);
                for (String uid : readyForUnlock) {
                    if (!isUnlocked(uid)) {
                        unlocked.add(uid);
                        actuallyUnlocked.add(uid);
                    }
                }

                if (listener != null) {
                    for (String uid : actuallyUnlocked) {
                        AchievementData data = getAchievement(uid);
                        listener.onAchievementUnlocked(uid, data);
                    }
                }
            }
        }

        if (listener != null) {
            listener.onCounterUpdated(counterName, counterValue);
        }
    }

    public void forceUnlock(String uid) {
        if (isUnlocked(uid)) {
            return;
        }

        unlocked.add(uid);

        AchievementData data = getAchievement(uid);
        if (listener != null) {
            listener.onAchievementUnlocked(uid, data);
        }
    }

    /**
     * Returns has_newer_achievement, not the "hidden" or not_show flags.
     */
    public boolean isHidden(String uid) {
        return achievements.get(uid).hasNewerAchievement;
    }

    public void addToCounter(long deltaValue, String counterName) {
        counters.addValue(deltaValue, counterName);
        onCounterChanged(counterName);
    }

    public void setCounter(long value, String counterName) {
        counters.setValue(value, counterName);
        onCounterChanged(counterName);
    }

    /**
     * Drops the stored value without calling onCounterChanged, so no achievement check or listener
     * call follows.
     */
    public void resetCounter(String counterName) {
        counters.removeValue(counterName);
    }

    /**
     * Stores the value only if it beats the current one (per updateMax), then re-evaluates as the
     * other writers do.
     */
    public void updateCounterMax(long value, String counterName) {
        counters.updateMax(value, counterName);
        onCounterChanged(counterName);
    }

    public long getCounter(String counterName) {
        return counters.getValue(counterName);
    }

    public int getRegularCount() {
        return regularCount;
    }

    public int getNotCountCount() {
        return notCountCount;
    }

    /**
     * Input must be sorted by order. For each group it keeps the first locked id; if every id of
     * the group is unlocked, later ids keep overwriting it, so the last one is kept. Example:
     * group ids of order 1 and 2 unlocked, 3 and 4 locked gives id 3; all four unlocked gives id
     * 4. Results come from HashMap values, so their order is lost.
     */
    private ArrayList<String> uniqueByGroup(ArrayList<String> sorted) {
        TreeSet<String> sawGroups = new TreeSet<String>();
        HashMap<String, String> groupToIDs = new HashMap<String, String>();

        for (String uid : sorted) {
            boolean unlocked = this.unlocked.contains(uid);
            AchievementData data = getAchievement(uid);
            String group = data.group != null ? data.group : uid;
            if (!sawGroups.contains(group)) {
                groupToIDs.put(group, uid);
                if (!unlocked) {
                    sawGroups.add(group);
                }
            }
        }

        ArrayList<String> result = new ArrayList<String>();
        for (String uid: groupToIDs.values()) {
            result.add(uid);
        }

        return result;
    }

    /**
     * Shown achievements without not_count, reduced to one per group; the second sort is needed
     * because uniqueByGroup returns them unordered.
     */
    public ArrayList<String> getPendingAchievements() {
        ArrayList<String> tmpResult = new ArrayList<String>();
        Iterator<String> iterator = achievements.keySet().iterator();
        while (iterator.hasNext()) {
            String uid = iterator.next();
            final AchievementData data = achievements.get(uid);
            boolean isNotCount = data.notCount;
            boolean isHidden = data.notShown;
            if (!isNotCount && !isHidden) {
                tmpResult.add(uid);
            }
        }

        String[] sortedList = new String[tmpResult.size()];
        sortedList = tmpResult.toArray(sortedList);

        Arrays.sort(sortedList, new AchievementComparator());
        ArrayList<String> result = new ArrayList<String>(Arrays.asList(sortedList));

        result = uniqueByGroup(result);

        Collections.sort(result, new AchievementComparator());
        return result;
    }

    /**
     * Same as getPendingAchievements but for shown achievements that have not_count set.
     */
    public ArrayList<String> getNotCountAchievements() {
        ArrayList<String> tmpResult = new ArrayList<String>();
        Iterator<String> iterator = achievements.keySet().iterator();
        while (iterator.hasNext()) {
            String uid = iterator.next();
            final AchievementData data = achievements.get(uid);
            boolean isNotCount = data.notCount;
            boolean isHidden = data.notShown;
            if (isNotCount && !isHidden) {
                tmpResult.add(uid);
            }
        }

        String[] sortedList = new String[tmpResult.size()];
        sortedList = tmpResult.toArray(sortedList);

        Arrays.sort(sortedList, new AchievementComparator());

        ArrayList<String> result = new ArrayList<String>(Arrays.asList(sortedList));
        result = uniqueByGroup(result);

        Collections.sort(result, new AchievementComparator());

        return result;
    }

    public void revoke(String uid) {
        if (unlocked.contains(uid)) {
            unlocked.remove(uid);
        }
    }

    /**
     * Returns unlocked ids with not_count set, sorted by order.
     */
    public ArrayList<String> getUnlockedAchievements() {
        ArrayList<String> tmpResult = new ArrayList<String>();
        Iterator<String> it = unlocked.iterator();
        while (it.hasNext()) {
            String uid = it.next();
            final AchievementData data = achievements.get(uid);
            if (data.notCount) {
                tmpResult.add(uid);
            }
        }

        String[] result = new String[tmpResult.size()];
        result = tmpResult.toArray(result);

        Arrays.sort(result, new AchievementComparator());
        return new ArrayList<String>(Arrays.asList(result));
    }

    /**
     * Returns unlocked ids without not_count, sorted by order; it reads the unlocked set just as
     * getUnlockedAchievements does.
     */
    public ArrayList<String> getLockedAchievements() {
        ArrayList<String> tmpResult = new ArrayList<String>();
        Iterator<String> it = unlocked.iterator();
        while (it.hasNext()) {
            String uid = it.next();
            final AchievementData data = achievements.get(uid);
            if (!data.notCount) {
                tmpResult.add(uid);
            }
        }

        String[] result = new String[tmpResult.size()];
        result = tmpResult.toArray(result);

        Arrays.sort(result, new AchievementComparator());
        return new ArrayList<String>(Arrays.asList(result));
    }

    public String getIconFileName(String uid) {
        return String.format("%s.png", uid);
    }

    /**
     * Returns the live set, so changes made by callers change this manager's state.
     */
    public Set<String> getUnlockedSet() {
        return unlocked;
    }

    public HashMap<String, Object> getCounters() {
        return counters.getValues();
    }

    /**
     * Re-evaluates every counter that at least one achievement depends on, which also sends
     * onCounterUpdated for each.
     */
    public void refreshAllCounters() {
        for (String entry : dependentsByCounter.keySet()) {
            onCounterChanged(entry);
        }
    }

    /**
     * Orders ids by ascending "order" field, looking up data through the shared instance.
     */
    private class AchievementComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            return compareByOrder((String) object1, (String) object2);
        }

        public int compareByOrder(String a1, String a2) {
            AchievementManager.AchievementData data1 = AchievementManager.getInstance().getAchievement(a1);
            AchievementManager.AchievementData data2 = AchievementManager.getInstance().getAchievement(a2);

            return data1.order - data2.order;
        }
    }

    /**
     * Runs on every game update: a recorded "birthday_completed" is removed and
     * "birthday13_cake_completed" is recorded in its place without a listener call.
     */
    public void checkBirthdayAchievement() {
        if (isUnlocked("birthday_completed")) {
            revoke("birthday_completed");

            if (!isUnlocked("birthday13_cake_completed")) {
                markUnlocked("birthday13_cake_completed");
            }
        }
    }

    /**
     * Draws up to three 84x84 layers scaled to the full rect: background, icon, then level number.
     * Example: imageN "fisher", level 3, maxLevel 5 loads achi_back3, icon84_fisher and achi_num3;
     * at level 5 it uses achi_back7 and skips the number. A failed asset load is only printed, and
     * the partly drawn bitmap is still returned.
     */
    public Bitmap createIcon(String imageN, int level, int maxLevel, boolean isOpened) {
        int width = 84;
        int height = 84;

        Bitmap png = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(png);
        Rect rect = new Rect(0, 0, width, height);
        Bitmap imageBack;
        Bitmap image;
        Bitmap number;
        try {
            if (level == maxLevel) {
                imageBack = BitmapFactory.decodeStream(c.a.getAssets().open("icons84/background/achi_back7.png"));
            }
            else {
                imageBack = BitmapFactory.decodeStream(c.a.getAssets().open("icons84/background/achi_back" + level + ".png"));
            }

            canvas.drawBitmap(imageBack, null, rect, null);
            // Each source bitmap is recycled right after drawing; only the composed result stays
            // alive.
            imageBack.recycle();

            if (imageN.equals("achievements")) {
                image = BitmapFactory.decodeStream(c.a.getAssets().open("icons84/achi_icon/icon84_" + imageN + level + ".png"));
            }
            else {
                image = BitmapFactory.decodeStream(c.a.getAssets().open("icons84/achi_icon/icon84_" + imageN + ".png"));
            }

            canvas.drawBitmap(image, null, rect, null);
            image.recycle();

            if (level < maxLevel) {
                number = BitmapFactory.decodeStream(c.a.getAssets().open("icons84/number/achi_num" + level + ".png"));
                canvas.drawBitmap(number, null, rect, null);
                number.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return png;
    }

    /**
     * These building ids never get their count_now_ counter recomputed.
     */
    private boolean isExcludedAchievement(String bname) {
        if (bname.equals("admin") || bname.equals("admin2") || bname.equals("pier") || bname.equals("hotel_atlass") || bname.equals("bridge") || bname.equals("pharos") || bname.equals("trader") || bname.equals("idol")) {
            return true;
        }
        return false;
    }

    /**
     * For each stored counter named count_now_<id> whose id is known to the storage registry and
     * not excluded, counts scene buildings with that id whose state is neither 1 nor 6, plus
     * entries named <id> in place 1's map "buildings" list. Example: two farms in state 2, one in
     * state 1 and one map entry named farm give 3.
     */
    public void updateCountNowCounters() {
        for (String s : counters.getValues().keySet()) {
            if (s.startsWith("count_now_")) {
                String bname = (String) s.substring("count_now_".length(), s.length());
                if (ServiceLocator.getStorageRegistry().getBuilding(bname) == null) {
                    continue;
                }

                if (isExcludedAchievement(bname)) {
                    continue;
                }

                int currentCount = 0;
                ArrayList<Building> buildings = ServiceLocator.getSceneHost().getBuildingList().getItems();
                for (Building b : buildings) {
                    if (b.getId().equals(bname) && (b.getState() != 1) && (b.getState() != 6)) {
                        currentCount++;
                    }
                }

                ArrayList<HashMap<String, Object>> buildings_order = getBuildingsList(1);

                if (buildings_order != null) {
                    for (HashMap<String, Object> building : buildings_order) {
                        String key = (String) building.get("name");

                        if (key != null) {
                            if (bname.equals(key)) {
                                currentCount++;
                            }
                        }
                    }
                }
                // Through setCounter, so achievements depending on this counter are checked at
                // once.
                setCounter(currentCount, s);
                Log.v("setCounter", s + ":" + String.valueOf(currentCount));
            }

        }
    }

    /**
     * True whenever the key is present in the counter map, whatever its value.
     */
    public boolean hasCounter(String name) {
        HashMap<String, Object> counters = getCounters();
        if (counters.containsKey(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the game controller has no map data for the place.
     */
    private ArrayList<HashMap<String, Object>> getBuildingsList(int place_id) {
        HashMap<String, Object> building_data = ServiceLocator.getGameController().getMapData(place_id);
        return building_data != null ? (ArrayList<HashMap<String, Object>>) building_data.get("buildings") : null;
    }

    /**
     * Counts how many of the nineteen event buildings have a positive total counter and only ever
     * raises count_complete_event. Example: four positive with 6 stored leaves 6; with 3 stored it
     * sets 4 and checks dependent achievements.
     */
    private void updateCompleteEventCounter() {
        int result = 0;

        if (getInstance().getCounter("count_total_hw_roller_coaster") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_tg_building_big_turkey") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_xmas_castle_2") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_VD_castle") > 0) {
            result++;
        }
        if (getInstance().getCounter("count_total_sp_treasure") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_easter_main_bunny") > 0) {
            result++;
        }
        if (getInstance().getCounter("count_total_olympic_statue") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_birthday_cake") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_comic_book_store") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_hw_roller_coaster_12") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_tg_building_big_turkey_12") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_xmas_castle_2_12") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_christmas_building") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_supercup_stadium") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_VD_castle_13") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_easter_palace") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_spacestation") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_dino_park") > 0) {
            result++;
        }

        if (getInstance().getCounter("count_total_birthday_tigertrampoline") > 0) {
            result++;
        }

        if (result > getInstance().getCounter("count_complete_event")) {
            getInstance().setCounter(result, "count_complete_event");
        }
    }

}
