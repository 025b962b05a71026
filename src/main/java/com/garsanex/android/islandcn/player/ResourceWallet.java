/*
 * Holds a map's staff and energy counters and the floating chest's appear and expire times, and
 * leaves the money to subclasses through add, canAdd and the two getAmount methods. The used
 * amounts record the negative of the changes passed in. The has checks add a change of that same
 * sign to the free amount. saveState writes all six fields under fixed keys, and loadState reads
 * them back under the same keys.
 */
package com.garsanex.android.islandcn.player;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.r.CounterSource;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * A map's counters. The money is the player's, reached through the four methods each map
 * supplies; the staff and energy counts and the timer of the floating chest belong to the map and
 * are saved with it (saveState/loadState). Staff and energy in use go up when a building's
 * negative staff or energy is applied, so changeStaff(-5) takes five more staff.
 */
public abstract class ResourceWallet implements CounterSource {
    private int totalStaff;
    private int usedStaff;
    private int energyLimit;
    private int energyUsed;
    private long appearTime;
    private long expireTime;

    public abstract void add(long value);

    public abstract boolean canAdd(long value);

    public abstract long getAmount();

    /** The money for reaching the given level. */
    public abstract long getAmount(int level);

    @Override
    public void changeStaff(int staff) {
        // A positive value, as when staff is given back, lowers usedStaff again.
        usedStaff -= staff;
    }

    @Override
    public void changeTotalStaff(int staff) {
        totalStaff += staff;
    }

    @Override
    public int getTotalStaff() {
        return totalStaff;
    }

    @Override
    public int getUsedStaff() {
        return usedStaff;
    }

    /** Whether the free staff covers the building's (negative) staff. */
    @Override
    public boolean hasStaff(int staff) {
        // Example: total 10, used 7 and staff -3 give 10 - 7 - 3 = 0, which passes; -4 gives -1,
        // which fails.
        return totalStaff - usedStaff + staff >= 0;
    }

    @Override
    public void changeEnergyUse(int energy) {
        // The same sign rule as changeStaff applies, so a negative energy change adds to
        // energyUsed.
        energyUsed -= energy;
    }

    @Override
    public void changeEnergyProduction(int energy) {
        energyLimit += energy;
    }

    @Override
    public int getEnergyLimit() {
        return energyLimit;
    }

    @Override
    public int getEnergyUsed() {
        return energyUsed;
    }

    /** Whether the free energy covers the (negative) change. */
    @Override
    public boolean hasEnergy(int energy) {
        // Example: limit 20, used 15 and change -6 give -1, so there is not enough energy.
        return energyLimit - energyUsed + energy >= 0;
    }

    /** A new map's counters: the given staff, nothing in use and no energy yet. */
    public void initialize(int staff) {
        // Clears the counters but leaves the chest times untouched; scheduleNext sets those.
        totalStaff = staff;
        usedStaff = 0;
        energyLimit = 0;
        energyUsed = 0;
    }

    /**
     * Plans the next chest: it appears chestAppearDelay seconds from now and floats for
     * chestLifeTime seconds (both from the config).
     */
    public void scheduleNext() {
        long now = (long) TimeManager.getTime();
        // Example: now 1000, delay 600 and life 120 give appear 1600 and expire 1720.
        appearTime = now + CommonUtils.toLong(ServiceLocator.getValueProvider().getValue("chestAppearDelay"));
        expireTime = appearTime + CommonUtils.toLong(ServiceLocator.getValueProvider().getValue("chestLifeTime"));
    }

    /** After a clock change the chest is planned again from the current time. */
    @Override
    public void reset() {
        scheduleNext();
    }

    public long getAppearTime() {
        return appearTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public HashMap<String, Object> saveState() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        state.put("totalStaff", Integer.valueOf(totalStaff));
        state.put("usedStaff", Integer.valueOf(usedStaff));
        state.put("energyLimit", Integer.valueOf(energyLimit));
        state.put("energyUsed", Integer.valueOf(energyUsed));
        // The chest times are stored under "chest"-prefixed keys, which differ from the field
        // names.
        state.put("chestAppearTime", Long.valueOf(appearTime));
        state.put("chestExpireTime", Long.valueOf(expireTime));
        return state;
    }

    public void loadState(HashMap<String, Object> state) {
        // Reads exactly the keys saveState writes, so renaming a key means changing both methods.
        totalStaff = CommonUtils.toInt(state.get("totalStaff"));
        usedStaff = CommonUtils.toInt(state.get("usedStaff"));
        energyLimit = CommonUtils.toInt(state.get("energyLimit"));
        energyUsed = CommonUtils.toInt(state.get("energyUsed"));
        appearTime = CommonUtils.toLong(state.get("chestAppearTime"));
        expireTime = CommonUtils.toLong(state.get("chestExpireTime"));
    }
}
