/*
 * Island grid and region state, reached through ServiceLocator.getGridState(), which is null until
 * setGridState runs and again after reset(). Cells are read by x,y coordinates and regions by int
 * id. Ground and water regions have separate first-locked lookups, and unlock state is read and
 * written per region.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.building.Footprint;

import java.util.ArrayList;

public interface GridState {
    int getRegionType(int regionId);
    void loadRegionLists();
    int getSpacing();
    int getPadding();
    char getCell(int x, int y);
    int getWidth();
    int getHeight();
    int getCellType(int x, int y);
    int getWaterStartId();
    boolean isUnlocked(int regionId);
    boolean isUnlockable(int regionId);
    void setUnlocked(int regionId, boolean notify);
    ArrayList<Integer> getUnlockedRegions();
    void setUnlockedRegions(ArrayList<Integer> list);
    ArrayList<Object> getRegions();
    /**
     * Takes both the active region and the candidate region, so whether a purchase is allowed
     * depends on the pair, not on one id alone.
     */
    boolean canBuyRegion(int activeRegion, int region);
    void buyRegion(int regionId, int costType);
    Footprint getRegionConfig();
    int getFirstLockedGroundRegion();
    int getFirstLockedWaterRegion();
    int getFreeGroundSlot();
    boolean isVisible();
    boolean isInteractive();
    ArrayList<Object> getAvailableRegionIds();
    ArrayList<Object> getBorderRegions(int regionId);
}
