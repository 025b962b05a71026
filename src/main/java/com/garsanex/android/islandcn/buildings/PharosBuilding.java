/*
 * Models a fixed map building that moves from broken to repaired to activated, and then through
 * upgrade stages that set the building limit of map 1. While state is 2, updateState marks it
 * repaired once the repair conditions hold and starts the repair quest; until then a tap opens a
 * window explaining the lock. activate sets state 3, activates map 1 and applies the stage's
 * limit, and nextStage raises the level and applies it again. Variant names and per-stage limits
 * come from the "pharos" value of the fallback provider, and energyCount is reset whenever a limit
 * is applied.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.bridge.PharosActivator;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.dialogs.QuestWindow;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.quest.QuestListener;

import org.cocos2d.l.e;

import java.util.ArrayList;
import java.util.HashMap;

public class PharosBuilding extends ActivatableBuilding implements Countable
{
    private boolean repaired;
    private int energyCount;
    /**
     * Both listeners are registered in the constructor; removeFromMap unregisters only
     * unlockListener.
     */
    private NotificationListener unlockListener;
    private NotificationListener upgradeListener;

    public PharosBuilding(CityMap map, String type)
    {
        super(map, type);

        badgeOffset = e.c(15.0f, 15.0f);

        unlockListener = new NotificationListener("NotifyRegionUnlocked")
        {
            @Override
            public void onNotification(Object sender, Object data)
            {
                onRegionUnlocked(data);
            }
        };
        NotificationCenter.getInstance().addListener(unlockListener);

        // Counts coffee and sushi buildings that reach upgrade level 5 toward two achievement
        // counters; other ids and levels are ignored. The data must be a Building.
        upgradeListener = new NotificationListener("NotifyBuildingUpgrade"){
            @Override
            public void onNotification(Object sender, final Object data)
            {
                Building b = (Building)data;
                if (b.getUpgradeLevel() == 5)
                {
                    if (b.getId().equals("coffee"))
                    {
                        AchievementManager.getInstance().addToCounter(1L,"count_coffee_upgraded");
                    }
                    else if (b.getId().equals("sushi"))
                    {
                        AchievementManager.getInstance().addToCounter(1L,"count_sushi_upgraded");
                    }
                }
            }
        };
        NotificationCenter.getInstance().addListener(upgradeListener);
    }

    @Override
    public int getCount()
    {
        return energyCount;
    }

    @Override
    public HashMap<String, Object> toSaveMap()
    {
        HashMap<String, Object> res = super.toSaveMap();
        res.put("mIsUnlocked", repaired);
        res.put("mEnergyCount", energyCount);
        return res;
    }
    @Override
    public void loadFromMap(HashMap<String, Object> map)
    {
        super.loadFromMap(map);
        // mEnergyCount is unboxed from Integer, so it must be present. mIsUnlocked is optional and
        // leaves repaired unchanged when absent.
        energyCount = (Integer)map.get("mEnergyCount");
        if (map.containsKey("mIsUnlocked"))
        {
            repaired = (Boolean)map.get("mIsUnlocked");
        }
        // Runs after the superclass load, so getState and getUpgradeLevel already hold the saved
        // values.
        updateSymbol();
        // if repaired and activated
        if (repaired && activated)
        {
            ServiceLocator.getGameController().isVisitingOther();
        }
    }

    public boolean canSell()
    {
        return false;
    }

    @Override
    public boolean isSolid()
    {
        return false;
    }

    @Override
    public boolean canUpgrade()
    {
        return false;
    }
    @Override
    public boolean canRelocate()
    {
        return false;
    }
    @Override
    public boolean isBroken()
    {
        return false;
    }
    @Override
    public boolean isProducing()
    {
        return false;
    }

    @Override
    public boolean isWaitingForWarehouse()
    {
        return false;
    }

    @Override
    public boolean isMovable()
    {
        return false;
    }

    @Override
    public void removeFromMap()
    {
        super.removeFromMap();
        NotificationCenter.getInstance().removeListener(unlockListener);
    }

    @Override
    protected QuestListener createNotifier()
    {
        return new PharosActivator(this);
    }

    /** A tap goes to onUpdate (the repair window, then the pharos quests), not to the building dialog. */
    @Override
    public boolean isClickable()
    {
        return false;
    }

    @Override
    public void flipDecorations()
    {
        // Lists the friend-list quests for the title text of buffNotifier.
        ServiceLocator.getFriendList().showQuestsFor(buffNotifier.getTitleText());
    }

    @Override
    public void onUpdate()
    {
        // Before repair, every tap gets the lock window; after repair the superclass handles the
        // tap.
        if (repaired)
        {
            super.onUpdate();
        }
        else
        {
            String titleText = IslandGameManager.localize("questPharosRepairStart");
            String text = IslandGameManager.localize("secondPartLockedTextPharos");
            QuestWindow window = new QuestWindow(titleText, text, null, "islanderAvatar.png");
            window.setNpcName(IslandGameManager.localize("islanderName"));
            window.requestShow();
        }
    }
    private HashMap<String,Object> getPharosData()
    {
        return (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("pharos");
    }
    private String getBrokenSymbol()
    {
        return (String)getPharosData().get("brokenSymbol");
    }

    private ArrayList<String> getStateSymbols()
    {
        return (ArrayList<String>)getPharosData().get("stateSymbols");
    }

    public void updateSymbol()
    {
        ArrayList<String> stateSymbols = getStateSymbols();
        // State 2 uses the broken name. Otherwise the upgrade level indexes stateSymbols, and a
        // level past the end leaves the variant unchanged: with 4 names, level 4 sets nothing.
        if (getState() == 2)
        {
            setVariant(getBrokenSymbol());
        }
        else
        {
            int stage = getUpgradeLevel();
            if (stage < stateSymbols.size())
            {
                setVariant(stateSymbols.get(stage));
            }
        }
    }

    private boolean isRepairAvailable()
    {
        return ServiceLocator.getGameController().isMapAvailable(1, 0) && ServiceLocator.getGridState().isUnlocked(2);
    }
    @Override
    public void updateState()
    {
        super.updateState();
        switch(state)
        {
            case 2:
                // The repaired flag makes this run once: the repair quest starts only when map 1
                // is available and its region 2 is unlocked.
                if (!repaired && isRepairAvailable())
                {
                    markRepaired();
                    ServiceLocator.getFriendList().startQuest("quest_pharos_repair1");
                }
                break;
            default:
                break;
        }
    }

    public void markRepaired()
    {
        repaired = true;
    }
    private int getMapLimit()
    {
        ArrayList<Integer> limits = (ArrayList<Integer>)getPharosData().get("mapLimits");
        // The level is clamped to the last entry, so with limits [10, 20, 30] level 5 uses 30.
        int index = Math.min(upgradeLevel, limits.size() - 1);
        return limits.get(index);
    }
    public void activate()
    {
        activated = true;
        setState(3);
        ServiceLocator.getGameController().activateMap(1);
        applyMapLimit();

        // Activation sets the stage counter to 1; nextStage later sets it to the new upgrade
        // level.
        AchievementManager.getInstance().setCounter(1L, "count_pharos_stage");
        NotificationCenter.getInstance().postNotification("NotifyPharosIsActive", null, null);
    }
    private void applyMapLimit()
    {
        // energyCount is zeroed on every limit change, so energy gathered for one stage never
        // carries into the next. The variant update is posted through postToGl rather than run
        // here.
        energyCount = 0;
        ServiceLocator.getGameController().setBuildingsLimit(1,getMapLimit(),4);
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                updateSymbol();
            }
        };
        ServiceLocator.getGameController().postToGl(r);
    }

    public void resetEnergyCount()
    {
        energyCount = 0;
    }
    public void nextStage()
    {
        upgradeLevel++;
        applyMapLimit();
        AchievementManager.getInstance().setCounter(upgradeLevel, "count_pharos_stage");
    }

    private void onRegionUnlocked(Object data)
    {
        int mapId = ((Number)data).intValue();
        if (activated && repaired)
        {
            switch(mapId)
            {
                default:
                    break;
            }
        }
    }


    public boolean takeEnergy()
    {
        boolean addEnergy = false;
        // Each successful call spends one action energy and adds one to energyCount. Otherwise the
        // not-enough-energy window is shown and false is returned.
        if (ServiceLocator.getSessionInfo().canUseActionEnergy(-1L))
        {
            energyCount++;
            ServiceLocator.getSessionInfo().addActionEnergy(-1L);
            addEnergy = true;
        }
        else
        {
            WindowUtils.showNotEnoughEnergy();
        }
        return addEnergy;
    }

    public void reduceStateTime(int bonus)
    {
        // Adds the bonus straight to energyCount, so a negative bonus lowers it.
        energyCount += bonus;
    }

    @Override
    public void decrementBrokenCount()
    {
    }

    @Override
    public void incrementBrokenCount()
    {
    }

    public boolean isActive()
    {
        return activated;
    }

    public void setStage(int stage)
    {
        // Unlike nextStage, this sets the level without applying the map limit or updating the
        // achievement counter.
        upgradeLevel = stage;
    }

    public void setActive( boolean value )
    {
        activated = value;
    }
}
