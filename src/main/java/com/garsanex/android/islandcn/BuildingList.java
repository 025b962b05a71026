/*
 * Keeps map buildings of one type in a list and looks them up by id, returning the first match or
 * null. removeAll also takes each building off the map before clearing, while remove only drops
 * the list entry.
 */
package com.garsanex.android.islandcn;

import java.util.ArrayList;

public class BuildingList<T extends MapBuilding> {

    private ArrayList<T> items;

    public BuildingList() {
        items = new ArrayList<T>(100);
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void add(T item) {
        items.add(item);
    }

    public void remove(T item) {
        items.remove(item);
    }

    public void removeAll() {
        for (T item : items) {
            item.removeFromMap();
        }
        items.clear();
    }

    public T findById (String id) {
        for (T item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }

        return null;
    }

}
