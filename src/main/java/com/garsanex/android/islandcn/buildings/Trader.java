/*
 * Runs the trader's stay-and-voyage cycle as a two-timer state machine. activate sets state 3 and
 * starts the first stay. update, called from updateState, compares the current time with
 * departureTime while on the island and with returnTime while away; at each switch it flips
 * onIsland, clears the shop on leaving and starts the other timer. Each switch calls resetTimer
 * before startTimer, so only one time is set at once. generateShopItems builds a new item list
 * from the catalog without storing it, and all timer, flag and item state goes into the save map.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.bridge.TraderActivator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.trader.TraderWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The trader's ship. Once activated by its quest it stays at the island for a while with a shop of
 * items, sails away and comes back with new ones. Times are in seconds of TimeManager.getTime();
 * the stay and away durations come from the "trader" settings of the game data.
 */
public class Trader extends ActivatableBuilding {
    /**
     * Starts true, so the first timer that activate starts on a new trader is a stay.
     */
    private boolean onIsland = true;
    /**
     * Absolute times in seconds, with 0 meaning not running; startTimer sets departureTime only
     * while onIsland and returnTime only while away.
     */
    private double departureTime;
    private double returnTime;
    /**
     * Set by setFastReturn or recalcTime and cleared on every return, so the shortening applies to
     * one voyage only.
     */
    private boolean fastReturn;
    private ArrayList<Object> shopItems = new ArrayList<Object>();

    public Trader(CityMap map, String id) {
        super(map, id);
    }

    @Override
    protected QuestListener createNotifier() {
        return new TraderActivator(grid, this);
    }

    /**
     * A tap on the activated trader opens its shop.
     */
    @Override
    public void flipDecorations() {
        openTrade();
    }

    public void openTrade() {
        TraderWindow.open(this);
    }

    public void activate() {
        activated = true;
        setState(3);
        // Both times at zero means no cycle has run yet or it was reset; a loaded save with a
        // timer running keeps its times instead of restarting the stay.
        if (departureTime == 0 && returnTime == 0) {
            startTimer(getStayDuration());
        }
    }

    public void setActive(boolean value) {
        activated = value;
    }

    public boolean isOnIsland() {
        return onIsland;
    }

    public void setOnIsland(boolean onIsland) {
        this.onIsland = onIsland;
    }

    public double getCurrentTime() {
        return TimeManager.getTime();
    }

    /**
     * Starts the stay when the trader is at the island and the voyage when he is away.
     */
    public void startTimer(int seconds) {
        // The timer chosen depends on onIsland, so when switching, setOnIsland must come before
        // startTimer, as it does in update.
        if (onIsland) {
            departureTime = getCurrentTime() + seconds;
        } else {
            returnTime = getCurrentTime() + seconds;
        }
    }

    public void resetTimer() {
        departureTime = 0;
        returnTime = 0;
    }

    public int getDepartureTime() {
        return (int) departureTime;
    }

    public int getReturnTime() {
        return (int) returnTime;
    }

    private HashMap<String, Object> getSettings() {
        return GameData.getTraderSettings();
    }

    public int getStayDuration() {
        return CommonUtils.toInt(getSettings().get("stayTime"));
    }

    /**
     * With fast return the voyage is shorter by the percent of the leo return buff.
     */
    public int getAwayDuration() {
        int duration = CommonUtils.toInt(getSettings().get("awayTime"));
        if (fastReturn) {
            int percent = ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_leo_time_to_return_buff");
            // Multiplying before dividing keeps integer precision. For example, awayTime 3600 with
            // a 25 percent buff gives 3600 * 75 / 100 = 2700; a buff of 100 or more clamps to 0,
            // and the voyage ends at once.
            duration = duration * Math.max(0, 100 - percent) / 100;
        }
        return duration;
    }

    public void setFastReturn(boolean fastReturn) {
        this.fastReturn = fastReturn;
    }

    /**
     * The leo return buff has just started: a trader already away comes back sooner.
     */
    public void recalcTime() {
        if (!onIsland && ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_leo_time_to_return_buff") > 0) {
            fastReturn = true;
            // The min keeps an already earlier return: with 1000 s left and a shortened voyage of
            // 2700 s, returnTime stays as it was.
            returnTime = Math.min(returnTime, getCurrentTime() + getAwayDuration());
        }
    }

    /**
     * The items he sold are gone with him; new ones are made when he is back.
     */
    public void onDeparture() {
        shopItems.clear();
    }

    /**
     * Sails away when the stay is over and comes back when the voyage is.
     */
    public void update() {
        // Nothing moves before activation, so a saved cycle stays frozen while the trader is
        // inactive.
        if (!activated) {
            return;
        }
        double now = getCurrentTime();
        // The departureTime > 0 check keeps a trader with no stay timer on the island; while he is
        // away, any returnTime not after now, including 0, brings him back.
        if (onIsland && departureTime > 0 && now >= departureTime) {
            resetTimer();
            setOnIsland(false);
            onDeparture();
            startTimer(getAwayDuration());
        } else if (!onIsland && now >= returnTime) {
            resetTimer();
            fastReturn = false;
            setOnIsland(true);
            // fastReturn is cleared before the next voyage is timed, so that voyage is full length
            // unless the buff is applied again.
            startTimer(getStayDuration());
        }
    }

    /**
     * Once the tutorial is over, the broken trader starts his repair quest, as the bridge does;
     * the quest tracker starts a quest only once.
     */
    @Override
    public void updateState() {
        super.updateState();
        if (state == 2 && !activated && Tutorial.getInstance().isCompleted()
                && !ServiceLocator.getGameController().isVisitingOther()) {
            ServiceLocator.getFriendList().startQuest("quest_trader_repair1");
        }
        update();
    }

    public ArrayList<Object> getShopItems() {
        return shopItems;
    }

    public void setShopItems(ArrayList<Object> items) {
        shopItems = items;
    }

    /**
     * One item from each resource section of the trader catalog and one blueprint part, none of
     * them sold yet. The prices ("resources") are the catalog's.
     */
    public ArrayList<Object> generateShopItems() {
        ArrayList<Object> items = new ArrayList<Object>();
        HashMap<String, Object> catalog = GameData.getTraderSettings();
        ArrayList<ArrayList<HashMap<String, Object>>> sections = (ArrayList<ArrayList<HashMap<String, Object>>>) catalog.get("resources");
        for (ArrayList<HashMap<String, Object>> section : sections) {
            // Empty sections are skipped and add no item.
            if (section.size() > 0) {
                // Picks a uniform random index from 0 to size-1 and clones the entry, so marking
                // it sold never touches the catalog map; the clone is shallow, so nested values
                // are still shared.
                HashMap<String, Object> item = (HashMap<String, Object>) section.get((int) (Math.random() * section.size())).clone();
                // The sold flag is the string "false", not a Boolean.
                item.put("sold", "false");
                items.add(item);
            }
        }

        ArrayList<HashMap<String, Object>> blueprints = (ArrayList<HashMap<String, Object>>) catalog.get("blueprint");
        if (blueprints != null && blueprints.size() > 0) {
            HashMap<String, Object> item = (HashMap<String, Object>) blueprints.get((int) (Math.random() * blueprints.size())).clone();
            // A part out of the blueprint's "parts", numbered from 1.
            int parts = Math.max(1, CommonUtils.toInt(item.get("parts")));
            item.put("isBlueprint", true);
            item.put("partNum", String.valueOf(1 + (int) (Math.random() * parts)));
            item.put("sold", "false");
            items.add(item);
        }
        return items;
    }

    public boolean isInList(String name) {
        // Matches on each item's "name" entry; name must not be null, since equals is called on
        // it, and every item must be a HashMap.
        for (Object item : shopItems) {
            if (name.equals(((HashMap<String, Object>) item).get("name"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> map = super.toSaveMap();
        map.put("traderOnIsland", onIsland);
        map.put("traderDepartureTime", departureTime);
        map.put("traderReturnTime", returnTime);
        map.put("traderFastReturn", fastReturn);
        map.put("traderItems", shopItems);
        return map;
    }

    @Override
    public void loadFromMap(HashMap<String, Object> dict) {
        super.loadFromMap(dict);
        // Saves from before the trader came have none of these keys and keep the defaults.
        if (dict.containsKey("traderOnIsland")) {
            // Only traderOnIsland is checked; the other four keys are read as if present with it,
            // and the times may come back as any Number type.
            onIsland = (Boolean) dict.get("traderOnIsland");
            departureTime = ((Number) dict.get("traderDepartureTime")).doubleValue();
            returnTime = ((Number) dict.get("traderReturnTime")).doubleValue();
            fastReturn = (Boolean) dict.get("traderFastReturn");
            shopItems = (ArrayList<Object>) dict.get("traderItems");
        }
    }
}
