/*
 * Player session and progress, reached through ServiceLocator.getSessionInfo(), which is null
 * until setSessionInfo runs and again after reset(). It covers experience and levels, two
 * currencies with long amounts, action energy, flags, named counters, social account ids and
 * per-service level-up options. It also gives access to the content, buff, resource and blueprint
 * managers.
 */
package com.garsanex.android.islandcn.r;

import android.content.Context;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.islandcn.BuffManager;
import com.garsanex.android.islandcn.PackManager;
import com.garsanex.android.islandcn.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;

public interface SessionInfo {
    PackManager getContent();
    HashMap<String, Object> getSocialGroups();
    String getFacebookUserId();
    String getTwitterUserId();
    void setFacebookUserId(String uid);
    void setTwitterUserId(String uid);
    boolean applyCounters(HashMap<String, Object> counters);
    void loadCounters(HashMap<String, Object> counters);
    ArrayList<Integer> getRandomEventCollectAmounts();
    ArrayList<Integer> getRandomEventRepairAmounts();
    long getExp();
    long getExpToNextLevel();
    void addExpToNextLevel();
    void addExp(long exp);
    float getLevelProgress();
    int getLevel();
    long getBucksBonus(int level);
    long getPiastresBonus(int level);
    long getMoney1();
    void addMoney1(long money1);
    boolean canAffordMoney1(long money1);
    long getMoney2();
    boolean canAffordMoney2(long money2);
    void addMoney2(long money2);
    void removeFlag(int flag);
    void addFlag(int flag);
    int getFlags();
    /**
     * getLevelForExp maps experience to a level and getExpForLevel maps a level back to
     * experience, with levels as int and experience as long.
     */
    int getLevelForExp(long exp);
    int getLevelCount();
    long getExpForLevel(int level);
    BuffManager getBuffs();
    ResourceManager getResources();
    BlueprintManager getBlueprintParts();
    void connectFacebook();
    void connectTwitter();
    void connectOrkut();
    void connectVK();
    void setLevelUpTwitterChecked(boolean levelUpChecked);
    long getMaxActionEnergy();
    void clampActionEnergy();
    long getActionEnergy();
    void addActionEnergy(long energy);
    boolean tryUseActionEnergy(long energy);
    boolean canUseActionEnergy(long energy);
    void refillActionEnergy();
    void stopEnergyTimer();
    long getEnergyTimeLeft();
    boolean isLevelUpOrkutChecked();
    void setLevelUpOrkutChecked(boolean levelUpChecked);
    boolean isLevelUpVKChecked();
    void setLevelUpVKChecked(boolean isLevelUp);
    void setSecondIslandValid(boolean valid);
    boolean isSecondIslandValid();
    void generateSaveId(Context context);
    String getSaveId();
    /**
     * Deprecated, so each call site draws a compiler warning. It returns a long, while getCounter
     * returns an int.
     */
    @Deprecated
    long getChestPursuitPoints();
    /**
     * Named counters take an int amount and a string name, while money and experience use long
     * amounts, so large values belong on the long-typed calls.
     */
    void addCounter(int amount, String counterName);
    boolean canAffordCounter(int amount, String counterName);
    int getCounter(String counter);
    void resetCounter(String counter);
    boolean applyReward(HashMap<String, Object> reward);
}
