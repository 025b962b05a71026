/*
 * An administrative building with up to 85 upgrade levels. Its per-level staff counts, upgrade
 * costs and upgrade times are parsed from three property strings. Income is a base of 10 plus
 * staff for every reached level, adjusted by active "global_staff" bonuses. Each level-up adds
 * that level's adjusted staff to a total counter and switches the sprite variant to one of four
 * level bands. The constructor registers three notification listeners that removeFromMap removes.
 * A single static buff bubble listing the active buffs is drawn above the sprite.
 */
package com.garsanex.android.islandcn.buildings;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.BuildingInfoBar;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdminBuilding extends Building {
    /**
     * staffData is indexed by level minus one. upgradeCosts and upgradeTimes are indexed by the
     * current level, i.e. the cost and time of going from that level to the next.
     */
    private ArrayList<Integer> staffData;
    private ArrayList<Integer> upgradeCosts;
    private ArrayList<Integer> upgradeTimes;

    private NotificationListener newGameListener;
    private NotificationListener mapLoadedListener;
    /**
     * Static, so all instances share it. Adding from one building removes the bubble another
     * building created.
     */
    protected static BuildingInfoBar buffBubble;
    protected org.cocos2d.l.e bubbleOffset = org.cocos2d.l.e.a(5, 0);
    private NotificationListener buffCompleteListener;
    /**
     * Screen density read at construction and used as the bubble's scale.
     */
    float density =
            org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().density;

    // переопределить конструктор
    public AdminBuilding(CityMap map, String prototype) {
        super(map, prototype);  // обязательно сделать этот вызов

        staffData = CommonUtils.parseIntList((String) properties.get("array_staff_data"));                    // рабочие места по уровням
        upgradeCosts = CommonUtils.parseIntList((String) properties.get("upgrade_cost_data"));                // стоимости для апгрейдов
        upgradeTimes = CommonUtils.parseIntList((String) properties.get("upgrade_time_data"));                // время для апгрейдов

        // Buff completion and map load both rebuild the buff bubble, but only in phase 0. A new
        // game removes it. The three listeners go when the building leaves the map.
        buffCompleteListener = new NotificationListener("NotifyBuffComplete") {
            @Override
            public void onNotification(Object sender, Object userData) {
                getOrigPrice();
            }
        };
        NotificationCenter.getInstance().addListener(buffCompleteListener);

        mapLoadedListener = new NotificationListener("NotifyMapLoaded") {
            @Override
            public void onNotification(Object sender, Object userData) {
                getOrigPrice();
            }
        };
        NotificationCenter.getInstance().addListener(mapLoadedListener);

        newGameListener = new NotificationListener("ActionNewGame") {
            @Override
            public void onNotification(Object sender, Object userData) {
                removeBuffBubble();
            }
        };
        NotificationCenter.getInstance().addListener(newGameListener);
    }

    @Override
    public void loadFromMap(HashMap<String, Object> dict) {
        super.loadFromMap(dict);  // обязательно сделать этот вызов
        getBaseCost();
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        NotificationCenter.getInstance().removeListener(buffCompleteListener);
        NotificationCenter.getInstance().removeListener(mapLoadedListener);
        NotificationCenter.getInstance().removeListener(newGameListener);
    }

    public boolean clearAnimSprites() {
        return false;
    }

    @Override
    public boolean isSolid() {
        return false;
    }

    @Override
    public boolean isWaitingForWarehouse() {
        return false;
    }

    @Override
    public boolean isProducing() {
        return false;
    }

    @Override
    public boolean canRelocate() {
        return false;
    }                                                     // проапгрейдить здание нельзя

    // upgrades

    @Override
    public int getMaxUpgradeLevel() {
        return 85;
    }                                     // указать максимальный уровень

    @Override
    public boolean canUpgrade() {
        // Besides the level cap, no upgrade is allowed until the tutorial is completed.
        return upgradeLevel < getMaxUpgradeLevel() && Tutorial.getInstance().isCompleted();                          // можно проапгрейдить здание
    }

    @Override
    public int getUpgradeTime() {
        // The stored time is divided by the bonus multiplier and truncated: 3601 with multiplier
        // 2.0 gives 1800.
        return (int) (upgradeTimes.get(upgradeLevel) / ServiceLocator.getGameController().getBonusMultiplier());
    }

    @Override
    public int getUpgradeCost() {
        // The cost of the next upgrade. The list needs an entry for every level that can still be
        // upgraded from, 0 through 84.
        return upgradeCosts.get(upgradeLevel);
    }

    // специфичные методы для определенных зданий

    public int getStaffCount(int level) {
        // Levels are 1-based here: getStaffCount(1) reads index 0, and level 0 has no entry.
        return staffData.get(level - 1);
    }

    /**
     * Example: level 2 with staff 5 and 7 gives 22. A 50 percent "global_staff" bonus makes it 33,
     * and a flat bonus of 4 gives 37. Each step truncates to int.
     */
    public int calculateIncome() {
        int income = 10;
        for (int i = 1; i <= upgradeLevel; ++i) {
            income += getStaffCount(i);
        }
        income = (int) (income * (1.0f + ServiceLocator.getDataStore().getActiveBonusTotal("global_staff") / 100.0f));
        income = (int) (income + ServiceLocator.getDataStore().getActiveBonusTotalByType("global_staff_add", "add"));
        return income;
    }

    @Override
    public void levelUp() {
        super.levelUp();

        // Adds to the total staff only the staff count of the level read after super.levelUp(),
        // without the base 10. It uses the same percent and flat bonus as calculateIncome.
        int oldIncome = (int) (getStaffCount(upgradeLevel) * (1.0f + ServiceLocator.getDataStore().getActiveBonusTotal("global_staff") / 100.0f));
        oldIncome = (int) (oldIncome + ServiceLocator.getDataStore().getActiveBonusTotalByType("global_staff_add", "add"));

        // The counter is set to the new level itself, not incremented.
        AchievementManager.getInstance().setCounter(upgradeLevel, "count_admin_upgrade_level");

        ServiceLocator.getCounterSource().changeTotalStaff(oldIncome);
        // Refreshes the sprite variant, since the new level may cross into another band.
        getBaseCost();
    }

    // переопределить базовое имя
    @Override
    public String getBaseName() {
        return getLevelName();
    }

    public String getLevelName() {
        int level = super.getUpgradeLevel();
        String name = "";

        // Bands are 0–19, 20–39, 40–59 and 60–85. A level above 85 matches none and yields an
        // empty name.
        if (level < 20) {
            name = "admin";
        } else if (level >= 20 && level < 40) {
            name = "admin_02";
        } else if (level >= 40 && level < 60) {
            name = "admin_03";
        } else if (level >= 60 && level <= 85) {
            name = "admin_04";
        }

        return name;
    }

    public String getNextLevelName() {
        int level = super.getUpgradeLevel();
        String name = "";

        // At the cap the level is not advanced, so level 85 returns its own band. Level 19 becomes
        // 20 and returns "admin_02".
        if (level != 85) ++level;

        if (level < 20) {
            name = "admin";
        } else if (level >= 20 && level < 40) {
            name = "admin_02";
        } else if (level >= 40 && level < 60) {
            name = "admin_03";
        } else if (level >= 60 && level <= 85) {
            name = "admin_04";
        }

        return name;
    }

    @Override
    public String getIcon() {
        return getLevelName();
    }

    /**
     * Applies the name from getLevelName as the sprite variant. It runs after loading and after
     * each level-up.
     */
    private void getBaseCost() {
        String name = getLevelName();
        setVariant(name);
    }

    @Override
    public long getTotalUpgradeCost() {
        // Sums the costs of every upgrade already taken, indices 0 to upgradeLevel − 1. For
        // example, costs 100, 200, 300 at level 2 give 300.
        int targetLevel = upgradeLevel;
        int totalCost = 0;
        for (int i = 0; i < targetLevel; i++)
            totalCost += upgradeCosts.get(i);
        return totalCost;
    }

    public void addBuffBubble() {
        // Any existing bubble is removed first, so at most one is on the map. With no active
        // buffs, the method ends with no bubble shown.
        removeBuffBubble();

        String[] fileName = new String[4];                              // фон подсказки для нескольких значков
        fileName[0] = "admin_buff_bubble_left.png";
        fileName[1] = "admin_buff_bubble_fill.png";
        fileName[2] = "admin_buff_bubble_center.png";
        fileName[3] = "admin_buff_bubble_right.png";

        HashSet<String> resultList = new HashSet<String>(ServiceLocator.getSessionInfo().getBuffs().getActiveBuffs().keySet());
        if (resultList == null || resultList.size() <= 0) return;

        int startX = BuildingInfoBar.iconStartX;
        // 18 units per buff icon plus the start margin on both sides. For example, 3 buffs with a
        // margin of 4 give 62.
        int width = resultList.size() * 18 + startX * 2;

        buffBubble = new BuildingInfoBar(fileName, width, resultList);
        buffBubble.setTag(1);
        buffBubble.setAnchorPoint(0.5f, 0.5f);
        buffBubble.setScale(density);

        // Like the badge formula but shifted left by half the bubble width. The width / 2 uses
        // integer division.
        float x = sprite.getPosition().a
                + sprite.getContentSizeRef().a / 2
                + buffBubble.getContentSizeRef().a / 2
                + bubbleOffset.a - width / 2;
        float y = sprite.getPosition().b
                + bubbleOffset.b
                + sprite.getContentSizeRef().b;

        buffBubble.setPosition(x, y);

        org.cocos2d.g.g layer = ServiceLocator.getResourceCache().getNode("map");

        buffBubble.setVertexZ(99);
        layer.addChild(buffBubble, 5);

        grid.getMapLayer().addTouchable(buffBubble, true);
        grid.addTicker(buffBubble);
        Log.e("buffs", "addAnnotation");
    }

    public void removeBuffBubble() {
        if (buffBubble != null) {
            buffBubble.removeFromParentAndCleanup(true);
            grid.getMapLayer().removeTouchable(buffBubble);
            grid.removeTicker(buffBubble);
            buffBubble = null;
        }
    }

    /**
     * Rebuilds the bubble only on the player's own island. During a visit an existing bubble is
     * left as is.
     */
    private void getOrigPrice() {
        if (!ServiceLocator.getGameController().isVisitingOther()) {
            addBuffBubble();
        }
    }


}
