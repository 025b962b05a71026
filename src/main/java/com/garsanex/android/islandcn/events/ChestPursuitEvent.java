/*
 * Runs a timed chest-pursuit event on the player's home map. Walkers and occasional bosses spawn
 * at the pier and walk toward the admin building, and clicking them spends energy and may drop
 * points into a session counter. While the event runs, listed buildings get discounted prices,
 * which are restored when it ends, and the pier boat can show an event skin. setStatus drives the
 * lifecycle: it registers notification listeners, applies or restores prices, and starts or ends
 * the pursuit. Two single-thread executors time walker and boss spawns, and the shared options map
 * holds state that must persist: bought chests, next boss time, click counts and the
 * analytics-sent flag.
 */
package com.garsanex.android.islandcn.events;

import android.util.Log;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.BoatActor;
import com.garsanex.android.islandcn.BuildingList;
import com.garsanex.android.islandcn.DisplayConstants;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.BadgeTask;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.HealthBar;
import com.garsanex.android.islandcn.building.PersonController;
import com.garsanex.android.islandcn.building.WalkerAnimations;
import com.garsanex.android.islandcn.dialogs.ChestPursuitWindow;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.buildings.PierBuilding;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The ConditionalEvent side is served by getConditions, which reports the current points counter
 * and the bought chests. The PersonController.Listener side is met through the walker and boss
 * objects handed to the staff manager.
 */
public class ChestPursuitEvent extends EventAction implements PersonController.Listener, ConditionalEvent
{
    /**
     * Created in setStatus(0) and recreated in setStatus(4). It routes pack purchases to
     * onPackBought.
     */
    private NotificationListener packBoughtNotifier;
    /**
     * Re-applies discounts and restarts the pursuit after a map load if the event is still active,
     * and otherwise reverts the boat skin.
     */
    private NotificationListener mapLoadedNotifier;
    /**
     * Clears walkers and bosses before an island switch, which also stops both spawn timers.
     */
    private NotificationListener islandLoadingNotifier;
    private ScheduledThreadPoolExecutor pendingExecutor;
    /**
     * Recreated on every scheduleWalkers call, after the old one is shut down, so only the latest
     * batch of walker spawns stays pending.
     */
    private ScheduledThreadPoolExecutor walkerExecutor;
    /**
     * Non-null while a boss roll is pending. scheduleBossTimer creates a new one only when this is
     * null, and rescheduleBoss and stopExecutors reset it to null. That makes it the guard against
     * running two boss timers at once.
     */
    private volatile ScheduledThreadPoolExecutor bossExecutor;
    /**
     * Id of the session counter that collects drop points and is reset when the event ends. It is
     * replaced by options.points_id when one is stored.
     */
    private String pointsId = "simple_points";
    /**
     * Walkers live on the map. Each is added only after its first update succeeds, and removed
     * when it is clicked or reports it should be removed.
     */
    private ArrayList<BadgeTask> walkers = new ArrayList<BadgeTask>();
    /**
     * Live bosses. scheduleBossTimer and rescheduleBoss subtract this list's size from boss.count
     * to decide whether another boss may come.
     */
    private ArrayList<HealthBar> bosses = new ArrayList<HealthBar>();
    private String walkerBadgeImage;
    private String bossBadgeImage;
    private String pursuitImage;
    /**
     * Incremented only when a walker click actually produces a point drop, and mirrored into
     * options.walkersClickedCount so it survives reloads.
     */
    private int walkersClicked;
    
    public ChestPursuitEvent(int id, HashMap<String, Object> parameters)
    {
        super(id, parameters);
        
        // The first construction with no stored points id seeds the default counter with the
        // session's chest-pursuit points value. It then stores the id in options so later
        // constructions skip this seeding, and fills the default localized texts into parameters.
        if (options.get("points_id") == null) {
            int pointsChapterId = CommonUtils.toInt(ServiceLocator.getSessionInfo().getChestPursuitPoints());
            ServiceLocator.getSessionInfo().addCounter(pointsChapterId, pointsId);
            options.put("points_id", pointsId);
            
            parameters.put("points_name", IslandGameManager.localize("simple_points_name"));
            parameters.put("points_name_2", IslandGameManager.localize("simple_points_name2"));
            parameters.put("not_enough_points_alert", IslandGameManager.localize("cantBuyChestPursuitText"));
            parameters.put("slider_window_text", IslandGameManager.localize("pursuitpointsDesc"));
            parameters.put("complete_event_alert", IslandGameManager.localize("chestpursuitShutdown2"));
        } else {
            pointsId = (String) options.get("points_id");
        }
        
        // A non-empty style builds every image name from it. For example, style "gold" gives
        // "chestpursuit_walkers_gold_badge.png", "chestpursuit_walkers_gold_boss_badge.png" and
        // "pursuit_gold.png". Without a style, walkers and bosses share the diamond badge.
        if (parameters.containsKey("style") && !parameters.get("style").equals("")) {
            String style = (String) parameters.get("style");
            walkerBadgeImage = "chestpursuit_walkers_" + style + "_badge.png";
            bossBadgeImage = "chestpursuit_walkers_" + style + "_boss_badge.png";
            pursuitImage = "pursuit_" + style + ".png";
        } else {
            bossBadgeImage = "chestpursuit_walkers_diamond_badge.png";
            walkerBadgeImage = "chestpursuit_walkers_diamond_badge.png";
            pursuitImage = "pursuit_diamond.png";
        }
        
        // Restores the drop-click count saved earlier by onWalkerClicked.
        if (parameters.containsKey("walkersClickedCount")) {
            walkersClicked = CommonUtils.toInt(parameters.get("walkersClickedCount"));
        } else {
            walkersClicked = 0;
        }
    }
    
    @Override
    public String getName()
    {
        return "chestPursuit";
    }
    
    @Override
    public void setStatus(int status)
    {
        // Status 0 starts the event: optional zombie sounds, event boat skin, listener
        // registration, discounts and spawning.
        if (status == 0) {
            if (options.containsKey("style") && options.get("style").equals("zombie")) {
                SoundPlayer.play(R.raw.fireball);
                SoundPlayer.play(R.raw.zombie_cry);
            }
            refreshBoat(false);
            
            packBoughtNotifier = new NotificationListener("NotifyChestPursuitPackBought") {
                @Override
                public void onNotification(Object sender, Object data) {
                    ChestPursuitEvent.this.onPackBought(data);
                }
            };
            mapLoadedNotifier = new NotificationListener("NotifyMapLoaded") {
                @Override
                public void onNotification(Object sender, Object data) {
                    // The boat is only touched on the player's own first map (not visiting, map
                    // index 0), matching where walkers and bosses may appear.
                    if (ServiceLocator.getGameController().isVisitingOther() == false && ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
                        ChestPursuitEvent.this.refreshBoat(false);
                    }
                    // If the event is no longer active, the map load shows the default boat
                    // instead. When the home map loads, refreshBoat can therefore run twice, first
                    // with the event skin and then with the default.
                    if(ServiceLocator.getItemRegistry().findActiveById(eventId) != null) {
                        ChestPursuitEvent.this.applyBuildingDiscounts();
                        ChestPursuitEvent.this.activatePursuit();
                    } else {
                        ChestPursuitEvent.this.refreshBoat(true);
                    }
                }
            };
            islandLoadingNotifier = new NotificationListener("NotifyIslandLoading") {
                @Override
                public void onNotification(Object sender, Object data) {
                    ChestPursuitEvent.this.clearWalkers();
                    ChestPursuitEvent.this.clearBosses();
                }
            };
            
            // Listeners are added only after all three are built. The discounts and pursuit start
            // right after, so a later map load re-applies them through mapLoadedNotifier.
            NotificationCenter.getInstance().addListener(islandLoadingNotifier);
            NotificationCenter.getInstance().addListener(packBoughtNotifier);
            NotificationCenter.getInstance().addListener(mapLoadedNotifier);
        
            applyBuildingDiscounts();
            activatePursuit();
        } else if (status == 1 || status == 2) {
            restoreBuildingPrices();
            NotificationCenter.getInstance().removeListener(packBoughtNotifier);
            NotificationCenter.getInstance().removeListener(mapLoadedNotifier);
            ServiceLocator.getSessionInfo().resetCounter(pointsId);
            endPursuit();
            refreshBoat(true);
        } else if (status == 4) {
            // Status 4 ends the pursuit but keeps listening for pack purchases. The old listener
            // is removed first so a repeated status 4 does not register a duplicate and record
            // each purchase twice.
            if (packBoughtNotifier != null) {
                NotificationCenter.getInstance().removeListener(packBoughtNotifier);
            }
            packBoughtNotifier = new NotificationListener("NotifyChestPursuitPackBought") {
                @Override
                public void onNotification(Object sender, Object data) {
                    ChestPursuitEvent.this.onPackBought(data);
                }
            };
            NotificationCenter.getInstance().addListener(packBoughtNotifier);
            
            restoreBuildingPrices();
            endPursuit();
            refreshBoat(true);
            // Posting with null data asks the chest window to refresh so it shows the ended state.
            NotificationCenter.getInstance().postNotification("ActionUpdateChestPursuitWindow", null, null);
            
            // The logs_sent flag in options limits these two analytics events to one send per
            // event, even if status 4 is set again. Missing counters are logged as 0.
            if(!options.containsKey("logs_sent")){
                int wakersClickedCount = 0;
                
                if(options.containsKey("walkersClickedCount")){
                    wakersClickedCount = CommonUtils.toInt(options.get("walkersClickedCount"));
                }
                
                int  totalMoney2 = 0;             

                if(options.containsKey("totalMoney2ForEnergy")){
                   totalMoney2 = CommonUtils.toInt(options.get("totalMoney2ForEnergy"));  
                }
  
                Analytics.getInstance().logEvent("event_chestpursuit_total_walkers_clicked", "count", wakersClickedCount, "points_id", pointsId);
                Analytics.getInstance().logEvent("event_chestpursuit_total_money2_for_energybar_refilling", "count", totalMoney2, "points_id", pointsId);

                options.put("logs_sent", true);
            }
        }
    }
    
    @Override
    public String getIconName()
    {
        return "events/event_chestpursuit.png";
    }
    
    @Override
    public void open()
    {
        // Passes the remaining time in seconds. The end time is compared with the current time
        // divided by 1000; for example, an end of 5000 at a now of 4400 seconds gives 600.
        ChestPursuitWindow.open((eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis() / 1000L), options, eventId);
    }
    
    public void onPackBought(Object data)
    {
        // The notification data must be a HashMap, or the cast throws.
        HashMap<String, Object> params = (HashMap<String, Object>)data;
        
        // Purchases are only recorded when their points_id matches this event's counter, so packs
        // from another pursuit with a different id are ignored.
        if (params.containsKey("points_id") && ((String)params.get("points_id")).equals(pointsId)) {
            addBoughtChest(CommonUtils.toInt(params.get("id")));
            
            if(params.containsKey("style") && ((String)params.get("style")).equals("liberty")){
                AchievementManager.getInstance().addToCounter(1L, "count_chests_of_liberty");
            }
        }
    }
    
    private void addBoughtChest(int id)
    {
        // The list is created on the first purchase. Repeated ids are appended again, not merged.
        ArrayList<Integer> boughtArray = (ArrayList<Integer>)options.get("bought");
        
        if (boughtArray == null) {
            boughtArray = new ArrayList<Integer>();
        }
        
        boughtArray.add(id);
        options.put("bought", boughtArray);
        
        // Unlike the status-4 refresh, this one sends the whole options map, including the updated
        // bought list, to the window.
        NotificationCenter.getInstance().postNotification("ActionUpdateChestPursuitWindow", null, options);
    }
    
    @Override
    public Object getConditions()
    {
        ArrayList<Object> container = new ArrayList<Object>();
        HashMap<String, Object> conditions = new HashMap<String, Object>();
        
        // The default counter is reported under the key "pursuitPoints", and any custom counter
        // under its own id. chestsBought is null until a chest has been bought.
        String var = (pointsId.equals("simple_points")) ? "pursuitPoints" : pointsId;
        int value = ServiceLocator.getSessionInfo().getCounter(pointsId);
        
        conditions.put(var, value);
        conditions.put("chestsBought", (ArrayList<Integer>)options.get("bought"));
        container.add(conditions);
        
        return container;
    }
    
    private void applyBuildingDiscounts()
    {
        ArrayList<HashMap<String, Object>> buildings = null;
        
        // A "buildings" entry of the wrong type makes the cast fail, and the method then leaves
        // all prices unchanged.
        try {
            buildings = (ArrayList<HashMap<String, Object>>)options.get("buildings");
        } catch (Exception e) {
            return;
        }
        
        for (HashMap<String, Object> buildingsInfo : buildings) {
            String building = (String)buildingsInfo.get("name");
            HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding(building);
            
            if (buildingInfo == null) {
                continue;
            }
            
            // A building that already carries a discount is restored first. This way the new
            // discount is taken from the original price and does not compound on an already
            // reduced one.
            if (buildingInfo.containsKey("discount")) {
                restoreBuildingPrice(building);
            }
            
            int discount = 0;
            
            // The discount may arrive as a String or an Integer. Any other type leaves it at 0,
            // which rewrites the price to its current value and still records the discount keys.
            Object discountValue = buildingsInfo.get("discount");
            
            if (discountValue instanceof String) {
                discount = Integer.parseInt((String)discountValue);
            } else if (discountValue instanceof Integer) {
                discount = CommonUtils.toInt(discountValue);
            }
            
            // Only discounts above 100 are skipped, so a price can never be pushed below zero.
            if (discount > 100) {
                continue;
            }
            
            Integer something1 = CommonUtils.toInt(buildingInfo.get("money1"));
            Integer something2 = CommonUtils.toInt(buildingInfo.get("money2"));
            int fieldType = 1;
            
            // Buildings priced only in the second currency (money1 missing or 0) are discounted on
            // money2, and fieldType records which field was changed.
            if (something1 == null || something1 == 0) {
                something1 = something2;
                fieldType = 2;
                
                if (something1 == null) {
                    continue;
                }
            }
            
            // Rounds to the nearest whole price. For example, money1 250 at discount 20 gives
            // round(250 × 0.8) = 200, and money2 40 at discount 25 gives 30.
            int discountedPrice = (int)Math.round(something1.floatValue() * (1.0d - (double)discount/100));
            
            // origPrice, priceType and discount are the markers that restoreBuildingPrice relies
            // on to undo this change.
            buildingInfo.put("origPrice", something1);
            buildingInfo.put("priceType", fieldType);
            buildingInfo.put((fieldType == 1) ? "money1" : "money2", discountedPrice);
            buildingInfo.put("discount", discount);
        }
    }
    
    private void restoreBuildingPrices()
    {
        ArrayList<HashMap<String, Object>> buildings = null;
        
        try {
            buildings = (ArrayList<HashMap<String, Object>>)options.get("buildings");
        } catch (Exception e) {
            return;
        }
        
        // Every listed building is passed on. Buildings that were never discounted have no
        // origPrice and are left as they are.
        for (HashMap<String, Object> buildingWithDiscount : buildings) {
            restoreBuildingPrice((String)buildingWithDiscount.get("name"));
        }
    }
    
    private void restoreBuildingPrice(String building)
    {
        HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding(building);
        
        if (buildingInfo == null) {
            return;
        }
        
        Integer originalPrice = CommonUtils.toInt(buildingInfo.get("origPrice"));
        
        // Without origPrice there is nothing to undo, so calling this twice or on a building that
        // was never discounted changes nothing.
        if (originalPrice == null) {
            return;
        }
        
        Integer price1 = CommonUtils.toInt(buildingInfo.get("money1"));
        Integer fieldType = CommonUtils.toInt(buildingInfo.get("priceType"));
        
        // priceType tells which field was discounted. If it is missing, a zero or missing money1
        // is taken to mean the price lives in money2, which mirrors the test in
        // applyBuildingDiscounts.
        if (fieldType != null) {
            if (fieldType == 1) {
                buildingInfo.put("money1", originalPrice);
            } else {
                buildingInfo.put("money2", originalPrice);
            }
        } else {
            if (price1 == null || price1 == 0) {
                buildingInfo.put("money2", originalPrice);
            } else {
                buildingInfo.put("money1", originalPrice);
            }
        }
        
        // The three markers are removed so a later applyBuildingDiscounts starts from a plain
        // price.
        buildingInfo.remove("origPrice");
        buildingInfo.remove("discount");
        buildingInfo.remove("priceType");
    }
    
    public void checkWalkers()
    {
        // Walkers are refilled only once the last one is gone, not after each removal.
        if (walkers.size() == 0) {
            ensureWalkers();
        }
        
        if (bosses.size() == 0) {
            
        }
    }
    
    /**
     * shutdownNow drops spawns that have not yet run. The boss executor is set to null so
     * scheduleBossTimer can start a fresh timer later.
     */
    private void stopExecutors()
    {
        if (pendingExecutor != null) {
            try {
                pendingExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        
        if (walkerExecutor != null) {
            try {
                walkerExecutor.shutdownNow();
            } catch (Exception e) {
            }
            walkerExecutor = null;
        }
        
        if (bossExecutor != null) {
            try {
                bossExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            bossExecutor = null;
        }
    }
    
    private void scheduleWalkers(int count)
    {
        // A previous batch still waiting is cancelled, so overlapping calls do not stack spawns.
        if (walkerExecutor != null) {
            try {
                walkerExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        walkerExecutor = new ScheduledThreadPoolExecutor(1);
        
        // one walker every six seconds
        for (int i = 0; i < count; i++) {
            walkerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // The map and the walker slot are both checked when each task fires, not when
                    // it is scheduled. Spawns that come due while visiting another island or after
                    // the walker limit is reached are therefore skipped.
                    if (ServiceLocator.getGameController().isVisitingOther() == false && ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
                        org.cocos2d.g.c.g().d().a(new Runnable() {
                            @Override
                            public void run() {
                                if (hasWalkerSlot()) {
                                    spawnWalker();
                                }
                            }
                        });
                    }
                }
            }, i * 6000, TimeUnit.MILLISECONDS);
        }
    }
    
    private void scheduleBoss(int when)
    {
        if (bossExecutor != null) {
            // The absolute due time in seconds is stored in options, so scheduleBossTimer can
            // resume the same countdown after a reload instead of starting the full interval
            // again. Nothing is scheduled if the boss executor has been set to null.
            options.put("nextBossTime", new Double((System.currentTimeMillis() / 1000L) + when));
            bossExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.g.c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            // The pending time is cleared when the roll fires, whether or not a
                            // boss spawns.
                            options.remove("nextBossTime");
                            HashMap<String, Object> boss = (HashMap<String, Object>)options.get("boss");
                            
                            boolean spawnBoss = false;
                            
                            if (boss != null) {
                                // The boss probability is stored as a string. Math.random returns
                                // values in [0, 1), so "1" always spawns, "0.25" spawns about a
                                // quarter of the time, and a failed roll waits a full interval for
                                // the next try.
                                float probability = Float.valueOf((String)boss.get("probability"));
                                
                                spawnBoss = (float) Math.random() <= probability;
                            }
                            
                            if (spawnBoss) {
                                spawnBoss();
                            } else {
                                rescheduleBoss(false);
                            }
                        }
                    });
                }
            }, when, TimeUnit.SECONDS);
        }
    }
    
    private void clearWalkers()
    {
        // Visitors are removed from the staff manager before the list is cleared. stopExecutors
        // also cancels the boss timer here, so clearing walkers stops every pending spawn.
        PersonController personController = ServiceLocator.getSceneHost().getStaffManager();
        
        for (BadgeTask badgeTask : walkers) {
            personController.removeVisitor(badgeTask);
        }
        
        walkers.clear();
        stopExecutors();
    }
    
    private void clearBosses()
    {
        PersonController personController = ServiceLocator.getSceneHost().getStaffManager();
        
        for (HealthBar healthBar : bosses) {
            personController.removeVisitor(healthBar);
        }
        
        bosses.clear();
        // Also stops the walker timer, so either clear call halts all spawning.
        stopExecutors();
    }

    private void activatePursuit()
    {
        SoundPlayer.play(R.raw.olympic_sound);
        // Flag 2 is set here and cleared again in endPursuit.
        ServiceLocator.getGameController().setFlag(2);
        
        ensureWalkers();
        scheduleBossTimer();
    }

    private void endPursuit()
    {
        // Clears the pier's boat task and listener before the walkers and bosses are taken off the
        // map.
        PierBuilding pier = (PierBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("pier");
        
        if (pier != null) {
            pier.setBoatTask((String)null, (ActionListener)null);
        }
        
        stopExecutors();
        clearWalkers();
        clearBosses();
        
        ServiceLocator.getGameController().deactivateFlag(2);
        
        // Removes the event's entry from the social service's custom data, if that data exists.
        HashMap<String, Object> socialStateData = ServiceLocator.getSocialService().getCustomData();
        if (socialStateData != null) {
            socialStateData.remove("chestPursuit");
        }
    }
    
    private void spawnBoss()
    {
        BuildingList<Building> buildings = ServiceLocator.getSceneHost().getBuildingList();
        final PierBuilding pier = (PierBuilding)buildings.findById("pier");
        Building admin = buildings.findById("admin");
        
        if (pier != null) {
            // The model comes from the boss type table and is -1 when no types are configured.
            int index = rollTypeIndex("boss");
            final PersonController personController = ServiceLocator.getSceneHost().getStaffManager();
            
            HealthBar.HealthBarListener listener = new HealthBar.HealthBarListener() {
                @Override
                public void onDied(final HealthBar healthBar) {
                    // After the leave animation, the callback refreshes the bar, rolls the drop,
                    // updates the achievement and frees the boss slot.
                    personController.playLeaveAnimation(healthBar, org.cocos2d.a.e.d.a(new org.cocos2d.a.a_2() {
                        @Override
                        public void a() {
                            healthBar.updateBarScale();
                            
                            // Drops and the achievement counter are only handled for a non-empty
                            // style. Without one, a killed boss gives no points.
                            if (options.containsKey("style") && !options.get("style").equals("")) {
                                HashMap<String, Object> dropProperties = (HashMap<String, Object>)options.get("boss");
                                
                                // A drop happens when a uniform roll falls under boss.chance. For
                                // example, with chance "0.3", a roll of 0.12 drops and a roll of
                                // 0.5 does not.
                                double bossKillCriteria = Double.valueOf((String)dropProperties.get("chance"));
                                double dropRandom = new Random().nextDouble();
                                boolean isDrop = (dropRandom < bossKillCriteria);
                                
                                if (isDrop) {
                                    org.cocos2d.l.e container = healthBar.getSpritePosition();
                                    
                                    org.cocos2d.l.g badgeSize = healthBar.getSprite().getContentSize();
                                    // Moves the drop point from the sprite's position to its
                                    // centre. For example, a position of (100, 40) with a size of
                                    // (30, 20) gives (115, 50).
                                    container = org.cocos2d.l.e.c(container.a + badgeSize.a / 2.0F, container.b + badgeSize.b / 2.0F);
                                    int count = Integer.parseInt(String.valueOf(dropProperties.get("point_drop")));
                                    ServiceLocator.getSceneHost().spawnMoneyDrop(count, container, pursuitImage);
                                    ServiceLocator.getSessionInfo().addCounter(count, pointsId);
                                }
                                
                                if(options.containsKey("style")){
                                    String achieveName = (String)options.get("style");
                                    
                                    AchievementManager.getInstance().addToCounter(1L, "count_" + achieveName + "_boss_clicked");
                                }
                            }
                            
                            healthBar.setBadge((String)null);
                            bosses.remove(healthBar);
                            // Freeing the slot lets a new boss timer start, but only if no boss
                            // executor is still pending.
                            scheduleBossTimer();
                        }
                    }));
                    
                }
                
                @Override
                public void onHit(final HealthBar healthBar) {
                    // Plays the hit animation and rescales the health bar once it completes.
                    org.cocos2d.a.a.a_2 action = WalkerAnimations.createHitAction(healthBar, org.cocos2d.a.e.d.a(new org.cocos2d.a.a_2() {
                        @Override
                        public void a() {
                            healthBar.updateBarScale();
                        };
                    }));
                    
                    healthBar.getSprite().runAction(action);
                }
            };
            
            final HealthBar healthBar = new HealthBar(pier.getGrid(), DisplayConstants.iconSizeMedium, false, index, listener);
            // The hit points come from rollBossHp, so each boss needs a random number of paid
            // clicks to defeat.
            healthBar.setMaxHp(rollBossHp());
            
            MoveTask moveTask = pier.getGrid().findPathBetween(pier, admin, 1);
            
            if (moveTask != null) {
                healthBar.setPath(moveTask);
                
                // If the first update fails, the boss is logged and dropped without entering the
                // bosses list, so no slot is used.
                if (!healthBar.update(0.1f)) {
                    Log.e(getClass().getName(), "could not add walker!");
                } else {
                    healthBar.setBadge(bossBadgeImage);
                    String bossSource = "";
                    if(options.containsKey("style")){
                        bossSource = (String)options.get("style");
                    }
                    // Any style other than zombie, including none, groups the boss under
                    // "chestPursuit_default".
                    bossSource = (bossSource.equals("zombie") ? "_zombie" : "_default");
                    healthBar.setGroupKey("chestPursuit" + bossSource);
                    

                    healthBar.setActionListener(new ActionListener() {
                        @Override
                        public void onClick() {
                            onBossClicked(healthBar);
                        }
                        
                        @Override
                        public void onShouldBeRemoved() {
                            bosses.remove(healthBar);
                            personController.removeVisitor(healthBar);
                            scheduleBossTimer();
                        }
                    });
                    
                    personController.addVisitor(healthBar);
                    bosses.add(healthBar);
                    // After a successful spawn, the next boss is queued if more are allowed;
                    // otherwise the boss executor is shut down.
                    rescheduleBoss(true);
                }
            }
        }
    }
    
    private void spawnWalker()
    {
        BuildingList<Building> buildings = ServiceLocator.getSceneHost().getBuildingList();
        final PierBuilding pier = (PierBuilding)buildings.findById("pier");
        Building admin = buildings.findById("admin");
        
        if (pier != null) {
            
            // Returns a model taken from the walker types, or -1 when there are none.
            int index = rollTypeIndex("walkers");
            
            final BadgeTask badgeTask = new BadgeTask(pier.getGrid(), DisplayConstants.iconSizeMedium, false, index);
            
            MoveTask moveTask = pier.getGrid().findPathBetween(pier, admin, 1);
            
            if (moveTask != null) {
                badgeTask.setPath(moveTask);
                
                // A walker whose first update fails is logged and never tracked, so it takes no
                // slot.
                if (!badgeTask.update(0.1f)) {
                    Log.e(getClass().getName(), "could not add walker!");
                } else {
                    badgeTask.setBadge(walkerBadgeImage);
                    String walkerSource = "";
                    if (options.containsKey("style")) {
                        walkerSource = (String)options.get("style");
                    }
                    walkerSource = (walkerSource.equals("zombie") ? "_zombie" : "_default");
                    badgeTask.setGroupKey("chestPursuit" + walkerSource);
                    

                    final PersonController personController = ServiceLocator.getSceneHost().getStaffManager();
                    badgeTask.setActionListener(new ActionListener() {
                        @Override
                        public void onClick() {
                            onWalkerClicked(badgeTask);
                        }
                        
                        @Override
                        public void onShouldBeRemoved() {
                            walkers.remove(badgeTask);
                            personController.removeVisitor(badgeTask);
                            checkWalkers();
                        }
                    });
                    
                    personController.addVisitor(badgeTask);
                    walkers.add(badgeTask);
                }
            }
        }
    }
    
    private boolean hasWalkerSlot()
    {
        HashMap<String, Object> walkersConfig = (HashMap<String, Object>)options.get("walkers");
        // Returns true while the number of live walkers is at most walkers.count. It is checked
        // just before each scheduled spawn.
        int walkersCount = CommonUtils.toInt(walkersConfig.get("count"));
        
        return walkers.size() <= walkersCount;
    }
    
    private void onWalkerClicked(final BadgeTask walker)
    {
        int energyCost = CommonUtils.toInt(((HashMap<String, Object>)options.get("walkers")).get("energy"));
        
        // The energy cost is passed negated to tryUseActionEnergy. A false result shows the
        // not-enough-energy window and leaves the walker in place.
        if (ServiceLocator.getSessionInfo().tryUseActionEnergy(-energyCost)) {
            ServiceLocator.getSceneHost().getStaffManager().playLeaveAnimation(walker, org.cocos2d.a.e.d.a(new org.cocos2d.a.a_2() {
                @Override
                public void a() {
                    walker.setBadge((String)null);
                    
                    HashMap<String, Object> dropProperties = (HashMap<String, Object>)options.get("walkers");
                    // The chance is stored as a string. For example, with chance "0.4", a roll of
                    // 0.37 drops walkers.point_drop points at the walker's centre and counts the
                    // click.
                    double bossKillCriteria = Double.valueOf((String)dropProperties.get("chance"));
                    double dropRandom = new Random().nextDouble();
                    boolean isDrop = (dropRandom < bossKillCriteria);
                    
                    if (isDrop) {
                        org.cocos2d.l.e container = walker.getSpritePosition();
                        
                        org.cocos2d.l.g badgeSize = walker.getSprite().getContentSize();
                        container = org.cocos2d.l.e.c(container.a + badgeSize.a / 2.0F, container.b + badgeSize.b / 2.0F);
                        int count = Integer.parseInt(String.valueOf(dropProperties.get("point_drop")));
                        ServiceLocator.getSceneHost().spawnMoneyDrop(count, container, pursuitImage);
                        ServiceLocator.getSessionInfo().addCounter(count, pointsId);
                        walkersClicked++;
                        options.put("walkersClickedCount", walkersClicked);
                    }
                    
                    // The clicked walker leaves the tracked list after its animation, and a new
                    // batch is scheduled once all walkers are gone.
                    walkers.remove(walker);
                    checkWalkers();
                }
            }));
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
    }
    
    private void onBossClicked(HealthBar healthBar)
    {
        int energyCost = CommonUtils.toInt(((HashMap<String, Object>)options.get("boss")).get("energy"));
        
        if (ServiceLocator.getSessionInfo().tryUseActionEnergy(-energyCost)) {
            // Each paid click removes one hit point, and the death path runs through the
            // listener's onDied.
            healthBar.takeHit(false);
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
    }
    
    private void ensureWalkers()
    {
        if (ServiceLocator.getGameController().isVisitingOther() == false) {
            if (ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
                int walkersCount = CommonUtils.toInt(((HashMap<String, Object>)options.get("walkers")).get("count"));
                // Schedules only the missing walkers. For example, with a count of 5 and 2 alive,
                // three spawns are queued six seconds apart.
                scheduleWalkers(walkersCount - walkers.size());
            }
        }
    }
    
    private void scheduleBossTimer()
    {
        if (ServiceLocator.getGameController().isVisitingOther() == false && ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
            if (options.containsKey("boss")) {
                // The free boss slots are boss.count minus live bosses. A new timer only starts
                // when there is no pending one and at least one slot is free.
                int bossCount = CommonUtils.toInt(((HashMap<String, Object>)options.get("boss")).get("count")) - bosses.size();
                
                if ((bossExecutor == null) && (bossCount > 0)) {
                    
                    int interval;
                    
                    // A stored due time is resumed. For example, a due time of 1000 with the clock
                    // at 970 waits 30 seconds, and a due time already passed waits 0 and fires at
                    // once.
                    if (options.containsKey("nextBossTime")) {
                        
                        double schedule = CommonUtils.toDouble(options.get("nextBossTime"));
                        double seconds = schedule - (System.currentTimeMillis() / 1000L);
                        Log.v("stamp", String.valueOf(seconds));
                        interval = (int)seconds;
                        
                        if (interval < 0) {
                            interval = 0;
                        }
                    } else {
                        interval = CommonUtils.toInt(((HashMap<String, Object>)options.get("boss")).get("interval"));
                    }
                    
                    bossExecutor = new ScheduledThreadPoolExecutor(1);
                    scheduleBoss(interval);
                }
            }
        }
    }
    
    // Picks a type whose probability lies closest above a random roll; falls back to the most probable type.
    private int rollTypeIndex(String role)
    {
        // Each type draws its own roll, and types whose probabilities tie for the smallest margin
        // are chosen between at random. The return value is the type's "model" field, not its list
        // position, and -1 when the role defines no types. For example, probabilities 0.5 and 0.3
        // with rolls 0.2 and 0.1 give margins 0.3 and 0.2, so the second type wins. If neither
        // roll falls under its probability, the first type is used as the most probable one.
        if (((HashMap<String, Object>)options.get(role)).containsKey("types")) {
            ArrayList<Object> types = (ArrayList<Object>)((HashMap<String, Object>)options.get(role)).get("types");
            
            ArrayList<Integer> lowestIndex = new ArrayList<Integer>();
            
            int index = 0;
            float higherProbability = 0;
            float currentLowestDiff = 1;
            
            for (int i = 0; i < types.size(); i++) {
                HashMap<String, Object> typeIndex = (HashMap<String, Object>)types.get(i);
                float probability = CommonUtils.toFloat(typeIndex.get("probability"));
                float type = (float)Math.random();
                
                if (type < probability) {
                    float difference = probability - type;
                    
                    if (difference < currentLowestDiff) {
                        lowestIndex.clear();
                        lowestIndex.add(CommonUtils.toInt(i));
                        currentLowestDiff = difference;
                    } else if (difference == currentLowestDiff) {
                        lowestIndex.add(i);
                    }
                }
                
                if (probability > higherProbability) {
                    index = i;
                    higherProbability = probability;
                }
            }
            
            if (lowestIndex.size() > 0) {
                int randomIndex = new Random().nextInt(lowestIndex.size());
                int r = lowestIndex.get(randomIndex);
                index = CommonUtils.toInt(((HashMap<String, Object>)types.get(r)).get("model"));
            } else {
                index = CommonUtils.toInt(((HashMap<String, Object>)types.get(index)).get("model"));
            }
            
            return index;
        } 
            return -1;
    }
    
    private int getBossCount()
    {
        // Reads boss.count through a cast to String, so this path expects the count to be stored
        // as a string.
        return CommonUtils.toInt((Object) (String) ((HashMap<String, Object>)options.get("boss")).get("count"));
    }
    
    private void rescheduleBoss(boolean steps)
    {
        // When no slot is left, the executor is shut down and set to null, so a later
        // scheduleBossTimer call can start over once a boss dies or leaves.
        int bossCount = getBossCount() - bosses.size();
        
        if (bossCount > 0) {
            int interval = CommonUtils.toInt(((HashMap<String, Object>)options.get("boss")).get("interval"));
            scheduleBoss(interval);
        } else {
            try {
                bossExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            bossExecutor = null;
        }
    }
    
    public int rollBossHp()
    {
        int hpMin = CommonUtils.toInt(((HashMap<String, Object>)options.get("boss")).get("hp_min"));
        int hpMax = CommonUtils.toInt(((HashMap<String, Object>)options.get("boss")).get("hp_max"));
        Random random = new Random();
        // The result lies between hp_min and hp_max − 1. For example, a minimum of 5 and a maximum
        // of 10 gives 5 to 9. hp_max must be greater than hp_min, because nextInt rejects a bound
        // that is zero or negative.
        int clicks = random.nextInt(hpMax - hpMin) + hpMin;
        
        return clicks;
    }
    
    private void updateBoat(boolean defaultSkin)
    {
        // Chooses between the skin saved in options and "boat.png", and applies it through
        // setSkinWhenFree.
        final String savedSkin = (String)options.get("boat");
        PierBuilding pier = (PierBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("pier");
        
        if (pier != null) {
            BoatActor boat = pier.getBoat();
            
            if (boat != null) {
                if(defaultSkin == false) {
                    boat.setSkinWhenFree(savedSkin);
                } else {
                    boat.setSkinWhenFree("boat.png");
                }
                
                // An empty listener replaces whatever listener the boat had, so clicks on it do
                // nothing here.
                ActionListener listener = new ActionListener() {
                    @Override
                    public void onShouldBeRemoved() {
                    }
                    
                    @Override
                    public void onClick() {
                    }
                };
                
                boat.setListener(listener);
            }
        }
    }
    
    private void refreshBoat(boolean defaultSrkin)
    {
        // Nothing changes unless the event configures a non-empty boat skin. Without one, even a
        // request for the default skin leaves the boat as it is.
        if (options.containsKey("boat") && !options.get("boat").equals("")) {
            updateBoat(defaultSrkin);
        }
    }
}
