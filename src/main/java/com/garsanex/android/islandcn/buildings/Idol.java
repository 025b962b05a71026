/*
 * Models an idol building that takes money donations, grants a bonus reward for each one and moves
 * through a set of state symbols as its energy grows. flipDecorations opens the donation dialog,
 * and its callback posts donateMoney. donateMoney charges the session, updates the donation
 * counters and grants the "bonus_idol" reward, then either plays a timed animation that spawns the
 * drops when it ends or spawns them at once. busy blocks new donations until the animation
 * finishes, and useCount, energy, the unlock flag and the donation timestamp are saved and
 * restored.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.dialogs.IdolDonateDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.quest.QuestListener;
import org.cocos2d.l.e;
import org.cocos2d.l.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Idol extends ActivatableBuilding implements Countable {
    /**
     * Number of donations made so far; at zero the badge is kept up, and the first donation
     * removes it.
     */
    private int useCount; 
    private int energy;
    private boolean unlocked;
    /**
     * Start of the current daily donation window, in TimeManager time.
     */
    private double donateTimestamp;

    /**
     * Drops from the last donation, kept until applyPendingDrops spawns them and clears the field.
     */
    private ArrayList<RewardItem> drops;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * True while the donation animation plays; flipDecorations ignores taps during that time.
     */
    private boolean busy;

    public Idol(CityMap grid, String type) {
        super(grid, type);
        badgeOffset = e.c(15, 15);
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> result = super.toSaveMap();
        result.put("mUseCount", useCount);
        result.put("mEnergyCount", energy);
        result.put("mIsUnlocked", unlocked);
        result.put("mDonateCounterTimestamp", donateTimestamp);
        return result;
    }
    
    @Override
    public void loadFromMap(HashMap<String, Object> buildingsMap) {
        super.loadFromMap(buildingsMap);
        // Each saved field is optional and keeps its default value when it is absent.
        if (buildingsMap.containsKey("mUseCount")) {
            useCount = (Integer) buildingsMap.get("mUseCount");
        }
        if (buildingsMap.containsKey("mEnergyCount")) {
            energy = (Integer) buildingsMap.get("mEnergyCount");
        }
        if (buildingsMap.containsKey("mIsUnlocked")) {
            unlocked = (Boolean) buildingsMap.get("mIsUnlocked");
        }

        donateTimestamp = CommonUtils.toDouble(buildingsMap.get("mDonateCounterTimestamp"));

        updateStateSymbol();
        
        // The badge is shown for an unlocked, activated idol that has never received a donation,
        // unless the player is visiting another map.
        if (unlocked && activated && useCount == 0 && !ServiceLocator.getGameController().isVisitingOther()) {
        	ServiceLocator.getGameController().postToGl( new Runnable() {
        		@Override
        		public void run() {
        			showBadge();
        		}
        	});
        }
    }

    public boolean clearAnimSprites() {
        return false;
    }

    @Override
    public boolean isSolid() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canRelocate() {
        return false;
    }

    @Override
    public boolean isProducing() {
        return false;
    }

    @Override
    public boolean isWaitingForWarehouse() {
        return false;
    }

    @Override
    protected QuestListener createNotifier() {
        return new com.garsanex.android.islandcn.bridge.IdolQuestListener(this);
    }

    public void addEnergyStep() {
        energy++;
        // The symbol is recomputed only when energy reaches a multiple of energyPerState, since
        // only then can the symbol index change.
        if (energy % getEnergyPerState() == 0) {
            updateStateSymbol();
        }
    }

    /**
     * Adds stateTime straight to energy, which can move the idol forward several symbols at once.
     */
    public void reduceStateTime(int stateTime) {
        energy += stateTime;
        updateStateSymbol();
    }

    @Override
    public void flipDecorations() {
        if (!busy) {
            if (useCount == 0) {
            	ServiceLocator.getGameController().postToGl( new Runnable() {
            		@Override
            		public void run () {
            			removeBadge();
            			showBadge();
            		}
            	});
            }
            
            // The donated amount reaches donateMoney through a posted runnable rather than being
            // handled directly inside the dialog callback.
            IdolDonateDialog.show(new IdolDonateDialog.DonationCallback() {
                @Override
                public void onDonate(final long amount) {
                	org.cocos2d.g.c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            donateMoney(amount);
                        }
                    });
                }

            });
        }
    }

    @Override
    public void onUpdate() {
        // Playing the locked sound depends on activated, while running the superclass update
        // depends on unlocked; the two flags are set separately.
        if (!activated) {
            SoundPlayer.play(R.raw.idol_locked);
        }

        if (unlocked) {
            super.onUpdate();
        }
    }

    public boolean isSellable() {
        return false;
    }

    @Override
    public int getCount() {
        return energy;
    }

    public void setUnlocked(boolean _unlocked) {
        unlocked = true;
    }

    public void markBuilt() {
        activated = true;
        ServiceLocator.getGameController().postToGl( new Runnable() {
    		@Override
    		public void run() {
    			playBadgeAnimation();
    		}
    	});
    }

    public boolean isBuilt() {
        return activated;
    }

    public void setActive(boolean value) {
        activated = value;
    }
    
    private void donateMoney(long value) {
    	SessionInfo session = ServiceLocator.getSessionInfo();

        // Both the check and the charge receive the negated amount; when the check fails, nothing
        // is recorded or granted.
        if (!session.canAffordMoney1(-value)) {
            WindowUtils.showNotEnoughMoney(0);
            return;
        }

        session.addMoney1(-value);
        // idol_applied_money1 holds the last donation and idol_summ_applied_money1 the running
        // total.
        AchievementManager.getInstance().setCounter(value, "idol_applied_money1");
        AchievementManager.getInstance().addToCounter(value, "idol_summ_applied_money1");

        // the donation counter starts over once a day has passed since the last reset
        long donateCount = AchievementManager.getInstance().getCounter("idol_donate_count");
        // The timestamp moves only on a reset, so the window runs from the first donation after
        // that reset: donations at t and t + 100 count 1 and 2, and one at t + 86401 starts again
        // at 1.
        if (TimeManager.getTime() - donateTimestamp > (60 * 60 * 24)) {
            donateTimestamp = TimeManager.getTime();
            donateCount = 1;
        } else {
            donateCount++;
        }

        AchievementManager.getInstance().setCounter(donateCount, "idol_donate_count");

        RewardTable reward = RewardTable.loadTable("bonus_idol");
        drops = ServiceLocator.getDataStore().grantRewards(reward);

        useCount++;
        // Only the first donation removes the badge and refreshes the quest.
        if (useCount == 1) {
        	org.cocos2d.g.c.g().d().a(new Runnable() {
                @Override
                public void run() {
                	removeBadge();
                    ServiceLocator.getGameController().refreshAlbertQuest();
                }
            });
        }

        AchievementManager.getInstance().addToCounter(1, "idol_use_count_reload");
        AchievementManager.getInstance().setCounter(useCount, "idol_use_count");
        // Without a ready resource cache the animation is skipped and the drops are spawned
        // immediately.
        if (ServiceLocator.getResourceCache().isReady()) {
            playAnimation();
        } else {
            applyPendingDrops();
        }

        SoundPlayer.play(R.raw.idol_active);
    }
    
    private HashMap<String, Object> getIdolConfig() {
    	return (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("idol");
    }
    
    private int getEnergyPerState() {
    	return (Integer)getIdolConfig().get("energyPerState");
    }
    
    private ArrayList<String> getStateSymbols() {
    	return (ArrayList<String>)getIdolConfig().get("stateSymbols");
    }

    private void updateStateSymbol() {
    	ArrayList<String> symbols = getStateSymbols();
        // The symbol index is energy divided by energyPerState, capped at the last symbol: with 10
        // per state and 4 symbols, energy 25 picks index 2 and energy 50 stays at 3.
        setVariant(symbols.get(Math.min(energy / getEnergyPerState(), symbols.size() - 1)));
    }

    private void playAnimation() {
        setVariant("idol_animated");
        busy = true;

        // A single-thread scheduler fires once after 2600 ms and posts the finishing step. That
        // step spawns the drops, puts the state symbol back in place of the animated variant,
        // clears busy and shuts the scheduler down.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                org.cocos2d.g.c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        applyPendingDrops();
                        updateStateSymbol();
                        busy = false;
                        if (scheduler != null) {
                            scheduler.shutdown();
                        }
                        scheduler = null;
                    }
                });
            }
        }, 2600, TimeUnit.MILLISECONDS);
    }

    protected void applyPendingDrops() {
        if (drops != null) {
            e pos = sprite.getPosition();
            g size = sprite.getContentSize();
            // Drops are spawned at the sprite position offset by half its content size, and the
            // field is then cleared so that a second call spawns nothing.
            e dropPosition = e.c(pos.a + size.a / 2, pos.b + size.b / 2);
            grid.spawnDrops(drops, dropPosition);
            drops = null;
        }
    }

    @Override
    public void removeFromMap() {
        // Shutting the scheduler down at once drops a pending delayed animation task.
        if (scheduler != null) {
            try {
                scheduler.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getUseCount() {
        return useCount;
    }
}
