/*
 * Keeps the two plist files as static maps, each read once under the class lock on first use and
 * kept for the life of the process. Every getter calls load() first, so it works without
 * getInstance(). Each returns the object stored under its key, cast without a check, or null when
 * the key is absent. A file that can't be read is logged and replaced by an empty map, so every
 * getter then returns null instead of throwing.
 */
package com.garsanex.android.islandcn;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.utils.g;

/**
 * The game's data tables: resources, reward tables, condition groups, islands, packs, visitors,
 * trader and blueprints come from config/game_data.plist; getConfig() is the root of
 * config/config.plist. Both files are read once, on the first call that needs them.
 */
public class GameData {
    private static GameData instance;
    private static HashMap<String, Object> data;
    private static HashMap<String, Object> config;

    public static synchronized GameData getInstance() {
        // The instance has no state and all data is static, so getInstance() mainly makes sure
        // game_data.plist is loaded.
        load();
        if (instance == null)
            instance = new GameData();
        return instance;
    }

    public static synchronized void load() {
        if (data == null) {
            data = g.a(new GameFileStream("config/game_data.plist", 0).getStream());
            // An empty map is kept, so later calls don't try the read again.
            if (data == null) {
                Log.e("GameData", "config/game_data.plist can't be read");
                data = new HashMap<String, Object>();
            }
        }
    }

    public static synchronized HashMap<String, Object> getConfig() {
        // Independent of load(): reading the config never reads game_data.plist.
        if (config == null) {
            config = g.a(new GameFileStream("config/config.plist", 0).getStream());
            if (config == null) {
                Log.e("GameData", "config/config.plist can't be read");
                config = new HashMap<String, Object>();
            }
        }
        return config;
    }

    /**
     * "desc" holds the description of each resource type; each resource name also has an entry
     * of its own (category, amounts).
     */
    public static HashMap<String, Object> getResourceData() {
        load();
        return (HashMap<String, Object>) data.get("resources");
    }

    /** The resources that can be bought, each a dict with "name" and its price "money2". */
    public static ArrayList<Object> getResourceList() {
        load();
        return (ArrayList<Object>) data.get("resource_list");
    }

    /** The money2 price of one unit of the named resource, 0 when it is not in the list. */
    public static int getPrice(String resourceName) {
        ArrayList<Object> list = getResourceList();
        if (list != null) {
            // A linear scan in which the first entry with a matching name wins. For example, an
            // entry {name: "wood", money2: 5} makes getPrice("wood") return 5, and a null name
            // always gives 0.
            for (Object item : list) {
                HashMap<String, Object> resource = (HashMap<String, Object>) item;
                if (resourceName != null && resourceName.equals(resource.get("name")))
                    return CommonUtils.toInt(resource.get("money2"));
            }
        }
        return 0;
    }

    /** The named reward table ("items", optional "restrictions"), null when there is none. */
    public static RewardTable getRewardTable(String name) {
        load();
        HashMap<String, Object> tables = (HashMap<String, Object>) data.get("rewards");
        // Null when there is no "rewards" dict or no table of that name.
        HashMap<String, Object> tableData = tables == null ? null : (HashMap<String, Object>) tables.get(name);
        if (tableData == null)
            return null;
        // A new table is parsed on every call, so callers never share one.
        RewardTable table = new RewardTable();
        table.parse(tableData, name);
        return table;
    }

    public static HashMap<String, Object> getConditionGroups() {
        load();
        return (HashMap<String, Object>) data.get("condition_groups");
    }

    public static HashMap<String, Object> getBlueprints() {
        load();
        return (HashMap<String, Object>) data.get("blueprints");
    }

    public static ArrayList<Object> getIslands() {
        load();
        return (ArrayList<Object>) data.get("islands");
    }

    public static ArrayList<Object> getEventItems() {
        load();
        return (ArrayList<Object>) data.get("event_items");
    }

    public static HashMap<String, Object> getVisitorTemplates() {
        load();
        return (HashMap<String, Object>) data.get("visitors");
    }

    public static ArrayList<Object> getPacks() {
        load();
        return (ArrayList<Object>) data.get("packs");
    }

    public static HashMap<String, Object> getTraderSettings() {
        load();
        return (HashMap<String, Object>) data.get("trader");
    }
}
