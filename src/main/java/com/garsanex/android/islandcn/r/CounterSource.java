package com.garsanex.android.islandcn.r;

/**
 * Reached through ServiceLocator.getCounterSource(), which is null until registered. The current
 * map's player.ResourceWallet fills it: money goes through add/canAdd/getAmount, which each map
 * supplies; staff and energy are counted by the wallet itself.
 */
public interface CounterSource {
    /**
     * The amount is a signed change: a cost is passed as a negative value.
     */
    void add(long value);
    boolean canAdd(long value);
    long getAmount();
    long getAmount(int counterType);
    void reset();
    void changeStaff(int staff);
    void changeTotalStaff(int staff);
    int getTotalStaff();
    int getUsedStaff();
    boolean hasStaff(int staff);
    void changeEnergyUse(int energy);
    void changeEnergyProduction(int energy);
    int getEnergyLimit();
    int getEnergyUsed();
    boolean hasEnergy(int energy);
}
