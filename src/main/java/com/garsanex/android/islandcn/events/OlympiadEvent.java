/*
 * Runs a staged event in which building the structures listed in the "olympiad" config advances a
 * stage index stored under "currentStage" in the event options. The current stage sets how many
 * badge-carrying walkers are spawned on a path from the pier to the admin building. Tapping a
 * walker spends action energy, grants the stage's reward table as drops, and removes the walker.
 * setStatus(0) subscribes to boat-arrival, building-built and island-loading notifications and
 * starts the event; any other status unsubscribes and tears down walkers, executors, game flag 2
 * and the "olympiad" social save data. On another player's island, the walker count follows a
 * per-session friend visit schedule from the config instead.
 */
package com.garsanex.android.islandcn.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.BuildingList;
import com.garsanex.android.islandcn.DisplayConstants;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.BadgeTask;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.PersonController;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.HolidayProgressWindow;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.social.SocialNetworkClient;
import com.garsanex.android.islandcn.buildings.PierBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OlympiadEvent extends EventAction implements PersonController.Listener, EventHandler {
	/**
	 * Loaded once when the class initializes and shared by every instance; every stage lookup
	 * below reads it.
	 */
	private static HashMap<String, Object> olympiadConfig = (HashMap<String, Object>)GameData.getConfig().get("olympiad");

	/**
	 * Walkers currently on the scene; emptied on stage change, island loading and stop.
	 */
	private ArrayList<BadgeTask> walkers = new ArrayList<BadgeTask>();
	/**
	 * Replaced on each scheduleWalkerSpawns call; shutting it down cancels pending spawns.
	 */
	private ScheduledThreadPoolExecutor walkerExecutor;
	private ScheduledThreadPoolExecutor stopExecutor;
	private Random random = new Random(System.currentTimeMillis());
	private NotificationListener boatArrivedListener;
	private NotificationListener placeBuildingListener;
	private NotificationListener islandLoadingListener;
	private NotificationListener buildingBuiltListener;

    /**
     * No listeners are registered here; setStatus(0) does that.
     */
    public OlympiadEvent(int eventId0, HashMap<String, Object> options0) {
		super(eventId0, options0);
	}

    @Override
    public String getName() {
        return "olympiad";
    }

    @Override
    public void setStatus(int status) {
        switch (status) {
            case 0: {
                boatArrivedListener = new NotificationListener("NotifyBoatArrived") {
                    @Override
                    public void onNotification(Object sender, Object info) {
                        // On the player's own island each boat arrival re-shows the pier badge and
                        // re-runs startEvent; visitors are updated in both cases.
                        if (!ServiceLocator.getGameController().isVisitingOther()){
                            showPierBadge();
                            startEvent();
                        }
                        updateVisitors();
                    }
                };
                NotificationCenter.getInstance().addListener(boatArrivedListener);
                placeBuildingListener = new NotificationListener("NotifyPlaceBuilding") {
                    @Override
                    public void onNotification(Object sender, Object info) {
                    }
                };
                NotificationCenter.getInstance().addListener(placeBuildingListener);
                buildingBuiltListener = new NotificationListener("NotifyBuildingBuilt") {
                    @Override
                    public void onNotification(Object obj, Object info) {
                        // The notification info must be the Building that was built.
                        onBuildingBuilt((Building)info);
                    }
                };
                NotificationCenter.getInstance().addListener(buildingBuiltListener);
                islandLoadingListener = new NotificationListener("NotifyIslandLoading") {
                    @Override
                    public void onNotification(Object sender, Object info) {
                        // Walkers and pending spawns are dropped whenever an island loads.
                        clearWalkers();
                    }
                };
                NotificationCenter.getInstance().addListener(islandLoadingListener);
                startEvent();
                break;
            }
            default: {
                // Status 2 also resets the delayed olympic-building counter; every non-zero status
                // performs the teardown.
                if (status == 2) {
                    ServiceLocator.getSessionInfo().resetCounter("buildings_olympic_set_delayed");
                }
                NotificationCenter.getInstance().removeListener(boatArrivedListener);
                NotificationCenter.getInstance().removeListener(placeBuildingListener);
                NotificationCenter.getInstance().removeListener(buildingBuiltListener);
                stopEvent();
                break;
            }
        }
    }

    private int findStageIndex(String building) {
        ArrayList stages = (ArrayList) olympiadConfig.get("stages");
        // Scans from the last stage down, so a building listed in several stages maps to the
        // highest index, e.g. stages [a, b, a] with "a" gives 2; an unlisted building gives -1.
        for (int i = stages.size() - 1; i >= 0; --i) {
            HashMap<String, Object> stageConfig = (HashMap<String, Object>) stages.get(i);
            String b = (String) stageConfig.get("building");
            if (building.equals(b)) return i;
        }
        return -1;
    }

    private void onBuildingBuilt(Building building) {
        int stage = findStageIndex(building.getId());
        int currentStage = getCurrentStage();
        // Only a stage at or beyond the current one advances, to stage + 1; with current stage 1,
        // building stage 2's building calls setStage(3), while stage 0's building changes nothing.
        if (stage != -1 && stage >= currentStage) {
            setStage(stage + 1, true);
        }
    }

    private boolean advanceStageIfBuilt() {
        int stageCount = getStageCount();
        BuildingList<Building> buildings = ServiceLocator.getSceneHost().getBuildingList();
        // The highest-index stage building present on the island decides; lower stages are not
        // checked once one is found. It returns true when setStage was called.
        for (int i = stageCount - 1; i >= 0; --i) {
            Building b = (Building)buildings.findById(getStageBuilding(i));
            if (b != null) {
                boolean updated = false;
                if (i >= getCurrentStage()) {
                    setStage(i + 1, true);
                    updated = true;
                }
                return updated;
            }
        }
        return false;
    }

    private void setStage(int newStage, boolean notify) {
        int currentStage = getCurrentStage();
        ArrayList<Object> stages = (ArrayList<Object>) olympiadConfig.get("stages");
        if (newStage != currentStage) {
            // Clamped to the last index, e.g. with 3 stages a request for 3 becomes 2. The clamp
            // comes after the equality test, so a request past the end at the last stage still
            // clears and, if notify is set, respawns walkers.
            if (newStage >= stages.size()) {
                newStage = stages.size() - 1;
            }
            Log.v(getClass().getName(), "new stage = " + String.valueOf(newStage));
            // Stored in the options map, where getCurrentStage reads it back, defaulting to 0.
            options.put("currentStage", newStage);
            // Clearing also shuts down pending spawns before updateVisitors schedules the new
            // stage's count.
            clearWalkers();
            if (notify) {
                updateVisitors();
            }
        }
    }

    private void clearWalkers() {
        PersonController walkerController = ServiceLocator.getSceneHost().getStaffManager();
        // Each walker is destroyed and removed from the scene before the list is emptied.
        for (BadgeTask walker : walkers) {
            walker.destroy();
            walkerController.removeFromScene(walker);
        }
        walkers.clear();
        shutdownExecutors();
    }
    
    private void updateVisitors() {
		if (!ServiceLocator.getGameController().isVisitingOther()) {
			spawnWalkers();
		} else {
            visitFriend();
		}
	}

    /**
     * Creates the "olympiad" entry in the social custom data on first use; the returned map is the
     * stored one, so writes to it land in that data.
     */
    private HashMap<String, Object> getOlympiadSaveData() {
        SocialNetworkClient socialService = ServiceLocator.getSocialService();
        HashMap<String, Object> socialData = (HashMap<String, Object>)socialService.getCustomData();
        HashMap<String, Object> olympiadSaveData = (HashMap<String, Object>)socialData.get("olympiad");
        if (olympiadSaveData == null) {
            olympiadSaveData = new HashMap<String, Object>();
            socialService.getCustomData().put("olympiad", olympiadSaveData);
        }
        return olympiadSaveData;
    }

	private void visitFriend() {
        SocialNetworkClient socialService = ServiceLocator.getSocialService();
        String clientId = ServiceLocator.getGameController().getSaveName();
        // Only runs when the current save belongs to a friend.
        if(clientId != null && socialService.isFriend(clientId)) {
            int idx = 0;
            int timeInterval = (int)olympiadConfig.get("friendVisitorPeriod");
            ArrayList<Object> friendOrders = (ArrayList<Object>)olympiadConfig.get("friendOrders");
            ArrayList<String> olympiadFriendVisitors;
            int strategyNum = 0;
            HashMap<String, Object> olympiadSaveData = getOlympiadSaveData();
            Double sessionStart = (Double)olympiadSaveData.get("friendVisitorSessionStart");
            // Starts a new session when none exists or friendVisitorPeriod has elapsed since its
            // start: index 0, a random row of friendOrders, and an empty visited list. Otherwise
            // the index advances, unless it already reached the last index or this friend was
            // already visited in the session.
            if (sessionStart == null || sessionStart + timeInterval <= TimeManager.getTime()) {
                olympiadSaveData.put("friendVisitorSessionStart", TimeManager.getTime());
                olympiadSaveData.put("lastIdx", idx);
                strategyNum = this.random.nextInt(friendOrders.size());
                olympiadSaveData.put("strategyNum", strategyNum);
                olympiadFriendVisitors = new ArrayList<String>();
                olympiadSaveData.put("visitedFriends", olympiadFriendVisitors);
            } else {
                idx = (int)olympiadSaveData.get("lastIdx");
                // The bound uses the length of row 0 for every strategy row.
                int max = ((ArrayList<Object>)friendOrders.get(0)).size() - 1;
                if (idx >= max) return;
                olympiadFriendVisitors = (ArrayList<String>)olympiadSaveData.get("visitedFriends");
                if (olympiadFriendVisitors != null && olympiadFriendVisitors.contains(clientId)) return;
                olympiadSaveData.put("lastIdx", ++idx);
                strategyNum = (int)olympiadSaveData.get("strategyNum");
            }
            olympiadFriendVisitors.add(clientId);
            // The entry at [strategy row][index] is the walker count, e.g. friendOrders
            // [["2","3"]] on a new session yields 2.
            int visitorNum = CommonUtils.toInt((Object) (String) ((ArrayList)friendOrders.get(strategyNum)).get(idx));
            scheduleWalkerSpawns(visitorNum);
        }
	}

    private int getCurrentStage() {
        Integer stage = (Integer)options.get("currentStage");
        return (stage == null ? 0 : stage);
    }

    private HashMap<String, Object> getStageConfig(int stage) {
        ArrayList<Object> stages = (ArrayList<Object>) olympiadConfig.get("stages");
        return (stage < stages.size() ? (HashMap) stages.get(stage) : null);
    }

    private int getStageCount() {
        ArrayList<Object> stages = (ArrayList<Object>) olympiadConfig.get("stages");
        return stages.size();
    }

    private String getStageBuilding(int stage) {
        return (String)getStageConfig(stage).get("building");
    }

    private int getStageMenCount(int stage) {
        return (Integer)getStageConfig(stage).get("menCount");
    }

	private void spawnWalkers() {
		// Only the shortfall is scheduled, e.g. menCount 5 with 2 walkers schedules 3; zero or
		// negative schedules nothing.
		int n = getStageMenCount(getCurrentStage()) - walkers.size();
        scheduleWalkerSpawns(n);
	}

    private void scheduleWalkerSpawns(int n) {
        // Cancels the previous schedule so that only the latest batch of spawns runs.
        if (walkerExecutor != null) {
            try {
                walkerExecutor.shutdownNow();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        walkerExecutor = new ScheduledThreadPoolExecutor(1);
        // Spawns are staggered one second apart (0 s, 1 s, 2 s, ...), and each re-checks capacity
        // when it runs because walkers may have been added or removed in between.
        for (int i = 0; i < n; ++i) {
            walkerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.g.c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            if (hasWalkerCapacity()) spawnWalker();
                        }
                    });
                }
            }, i*1000, TimeUnit.MILLISECONDS);
        }
    }

	private void spawnWalker() {
		BuildingList<Building> buildings = ServiceLocator.getSceneHost().getBuildingList();
		final PierBuilding pier = (PierBuilding)buildings.findById("pier");
		final Building admin = (Building)buildings.findById("admin");
		// Nothing spawns without a pier or without a path from the pier to the admin building.
		if (pier != null) {
			final BadgeTask walker = new BadgeTask(pier.getGrid(), DisplayConstants.iconSizeMedium, false);
			MoveTask moveTask = pier.getGrid().findPathBetween(pier, admin, 1);
			if (moveTask !=null) {
				walker.setPath(moveTask);
				// The walker is put on the scene and tracked only if its first update succeeds;
				// otherwise it is just logged.
				if (walker.update(0.1f)) {
					walker.setBadge(pickBadge());
					walker.setGroupKey("olympiad_default");
					PersonController walkerController = ServiceLocator.getSceneHost().getStaffManager();
					// A tap grants the reward; onShouldBeRemoved removes the walker without one.
					walker.setActionListener(new ActionListener() {
						@Override
						public void onClick() {
							onWalkerFinished(walker);
						}

						@Override
						public void onShouldBeRemoved() {
							removeWalker(walker);
						}
					});
					walkerController.addTouristToScene(walker);
					walkers.add(walker);
				} else {
					Log.e(getClass().getName(), "could not add walker!");
				}
			}
		}
	}

	private void onWalkerFinished(final BadgeTask walker) {
		// The reward is given only if tryUseActionEnergy(-1L) succeeds; otherwise the
		// not-enough-energy window shows and the walker stays.
		if (ServiceLocator.getSessionInfo().tryUseActionEnergy(-1L)) {
			RewardTable table = RewardTable.loadTable(getBonusName());
			ArrayList<RewardItem> rewards = ServiceLocator.getDataStore().grantRewards(table);
			if (rewards != null) {
				org.cocos2d.l.e pos = walker.getSpritePosition();
				org.cocos2d.l.g size = walker.getSprite().getContentSize();
				// Drops spawn at the sprite's centre: position (100, 50) with size (40, 60) gives
				// (120, 80).
				org.cocos2d.l.e realPos = org.cocos2d.l.e.c(pos.a + size.a/2, pos.b + size.b/2);
				ServiceLocator.getSceneHost().spawnDrops(rewards, realPos);
			}
			SoundPlayer.play(R.raw.olympic_sound);
			removeWalker(walker);
		} else {
			WindowUtils.showNotEnoughEnergy();
		}

	}
	
	private void removeWalker(final BadgeTask walker) {
		final PersonController walkerController = ServiceLocator.getSceneHost().getStaffManager();
		// The badge is cleared and the walker untracked at once; applyVisitorEffect runs inside
		// the callback handed to playLeaveAnimation.
		walker.setBadge((String)null);
		walkers.remove(walker);
		walkerController.playLeaveAnimation(walker, org.cocos2d.a.e.d.a(new org.cocos2d.a.a_2() {
			@Override
			public void a() {
				ServiceLocator.getSceneHost().getStaffManager().applyVisitorEffect(walker);
			}
		}));
	}
	
	private String pickBadge() {
		ArrayList<String> badges = (ArrayList<String>)getStageConfig(getCurrentStage()).get("badges");
		// Picks a badge uniformly from the current stage's list, which must be non-empty.
		return badges.get(random.nextInt(badges.size()));
	}

	private String getBonusName() {
		return (String)getStageConfig(getCurrentStage()).get("bonus");
	}

	private boolean hasWalkerCapacity() {
        HashMap<String, Object> stageConfig = getStageConfig(getCurrentStage());
		int menCount = (Integer)stageConfig.get("menCount");
		// The check uses <=, so it passes while the walker count is at most menCount.
		return (walkers.size() <= menCount);
	}

	private void showPierBadge() {
		BuildingList<Building> buildings = ServiceLocator.getSceneHost().getBuildingList();
		PierBuilding pier = (PierBuilding)buildings.findById("pier");
		// The badge is added only on the player's own island and only if the pier has none, so
		// repeated boat arrivals do not stack badges.
		if (!ServiceLocator.getGameController().isVisitingOther() && !pier.hasBadge()) {
			pier.setBadge("events/olympic_pier_badge.png", false, new ActionListener() {
				@Override
				public void onClick() {
					// Visiting status is checked again at tap time, since the island may have
					// changed since the badge was set.
					if (!ServiceLocator.getGameController().isVisitingOther())
						HolidayProgressWindow.show(eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000L, eventManager.getEvent(eventId).getActivationTime()/1000L, eventManager.getEvent(eventId).getTimeEnd(), "olympiad", true,true);
				}
				@Override
				public void onShouldBeRemoved() {}
			});
			pier.getBadgeSprite().runAction(org.cocos2d.a.a.d.a(org.cocos2d.a.f.v.a(org.cocos2d.a.f.u.b(0.4f, 0.82f), org.cocos2d.a.f.u.b(0.4f, 1.0f))));
		}
	}
	
	private void startEvent() {
		SoundPlayer.loadSound(R.raw.olympic_sound);
		// Flag 2 is set here and cleared in stopEvent.
		ServiceLocator.getGameController().setFlag(2);
		registerWalkerListener();
		// Catches the stage up to buildings that already exist on the island.
		advanceStageIfBuilt();
	}
	
	private void stopEvent() {
		PierBuilding pier = (PierBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("pier");
		if (pier != null)
			pier.setBadge(null, false, null);
		shutdownExecutors();
		clearWalkers();
		ServiceLocator.getGameController().deactivateFlag(2);
        // Dropping the saved olympiad data means the next friend visit starts a new session.
        HashMap<String, Object> socialData = ServiceLocator.getSocialService().getCustomData();
        if (socialData != null)
            socialData.remove("olympiad");
	}

    private void shutdownExecutors() {
        if (stopExecutor != null) {
            try {
                stopExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        if (walkerExecutor != null) {
            try {
                walkerExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
    }

	private void registerWalkerListener() {
		ServiceLocator.getSceneHost().getStaffManager().setListener(this);
	}

    @Override
    public String getIconName() {
        return "events/event_olympiad.png";
    }

	@Override
    public void open() {
        // The remaining time uses wall-clock seconds, and the activation time is divided by 1000
        // before display.
        HolidayProgressWindow.show(eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000L, eventManager.getEvent(eventId).getActivationTime()/1000L, eventManager.getEvent(eventId).getTimeEnd(), "olympiad", true,true);
    }
}
