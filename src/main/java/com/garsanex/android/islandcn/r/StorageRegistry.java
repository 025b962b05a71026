package com.garsanex.android.islandcn.r;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Reached through ServiceLocator.getStorageRegistry(), which is null until registered.
 */
public interface StorageRegistry {
    int getCount(String key);
    Set<String> getIds();
    Set<String> getAllIds();
    HashMap<String, Object> getStorage(String key);
    boolean hasStorage(String key);
    Set<String> getKeys();
    void clear();
    Set<String> getNames();
    /**
     * getItems, getPending and getRemoved return ArrayList<Object>, so callers must cast each
     * element.
     */
    ArrayList<Object> getItems();
    ArrayList<Object> getPending();
    ArrayList<Object> getRemoved();
}
