package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.building.Footprint;

import java.util.ArrayList;

/**
 * Reached through ServiceLocator.getGridState(), which is null until registered.
 */
public interface GridState {
    boolean isFree(int x, int y);
    int getRow(int id);
    boolean isValid(int id);
    void setFlag(int id, boolean value);
    boolean isEmpty();
    /**
     * Cells are addressed either by x and y or by an int id, and each method fixes which form it
     * takes.
     */
    int getCellIndex(int x, int y);
    ArrayList<Object> getColumn(int x);
    void reset();
    int getSize();
    void setCell(int id, int value);
    char getCharAt(int id, int row);
    boolean isSet(int id);
    int getHeight();
    Footprint getFootprint();
    int getMaxX();
    ArrayList<Object> getAll();
    boolean isDirty();
    int getMinY();
    int getMaxY();
    int getWidth();
    ArrayList<Object> getBlocked();
    int getMinX();
    int getCount();
}
