/*
 * Keeps a map of named counters, read as longs, behind a lazily created shared instance, though
 * the public constructor also allows separate instances. setValues takes over a loaded map and
 * pulls out entries saved under the count_now_%@ prefix, which takeCountNow hands over once.
 */
package com.garsanex.android.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CounterStorage {
    private static CounterStorage instance;

    /**
     * The game's own counters (saved as gameCounters), apart from the stores other classes make.
     */
    public static synchronized CounterStorage getInstance() {
        if (instance == null) {
            instance = new CounterStorage();
        }
        return instance;
    }

    public void clearValues() {
        values.clear();
    }
	private HashMap<String, Object> values;
    private HashMap<String, Object> countNow = null;

    /**
     * Returns the renamed count_now entries and clears them, so a second call returns null until
     * setValues finds more.
     */
    public HashMap<String, Object> takeCountNow() {
        HashMap<String, Object> rslt = countNow;
        countNow = null;
        return rslt;
    }

    public CounterStorage() {
        values = new HashMap<String, Object>(10);
	}
	/**
	 * The given map is kept and edited in place, so the caller's map shows the renames and all
	 * later updates.
	 */
	public void setValues(HashMap<String, Object> values) {
		this.values = values;

        // keys stored as count_now_%@<name> are renamed to count_now_<name>
        // and also kept aside for takeCountNow()
        HashSet<String> removeKeys = null;

        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            if (entry.getKey().startsWith("count_now_%@")) {
                // The prefix is 12 characters, so count_now_%@coins becomes count_now_coins.
                String fixedKey = "count_now_" + entry.getKey().substring(12);

                if (countNow == null) countNow = new HashMap<String, Object>();

                countNow.put(fixedKey, entry.getValue());

                if (removeKeys == null) removeKeys = new HashSet<String>();

                removeKeys.add(entry.getKey());
            }
        }

        // Keys are removed only after the loop, since removing them while iterating the entry set
        // would throw ConcurrentModificationException.
        if (removeKeys != null) {
            for (String key : removeKeys) {
                this.values.remove(key);
            }
        }

        if (countNow != null) {
            for (Map.Entry<String, Object> entry : countNow.entrySet()) {
                this.values.put(entry.getKey(), entry.getValue());
            }
        }
	}
	public HashMap<String, Object> getValues() {
		return this.values;
	}

	/**
	 * Stores val only when it is larger than the current value, so the counter keeps the highest
	 * value seen.
	 */
	public void updateMax(long val, String valName) {
		long counter = CommonUtils.toLong(values.get(valName));
		if (counter < val) {
			values.put(valName, val);
		}
	}

    public void addValue(long v, String valName) {
        long counter = CommonUtils.toLong(values.get(valName));
        counter += v;
        values.put(valName, counter);
    }

    public void setValue(long v, String valName) {
        values.put(valName, v);
    }

    public void removeValue(String s) {
        if (values.containsKey(s)) {
            values.remove(s);
        }
    }

    public long getValue(String s) {
        return CommonUtils.toLong(values.get(s));
    }
}
