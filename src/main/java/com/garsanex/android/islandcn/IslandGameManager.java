/*
 * Runs the island game: it owns the player's progress, the island parts with their saved data,
 * purchases and the save file, and other code reaches it as the GameController through
 * ServiceLocator. The maps table holds each part serialized under "mapN" and its activation meta
 * under "mapNMeta". Only the part at currentMapIndex lives in currentMap. Switching parts
 * serializes the live map into the table, has mapFactories build the other part and loads it.
 * Loading runs applyGameState, then applyProfileParts, then switchMap, load and loadState, and
 * saving runs buildSaveState. Purchases go from onPurchased into the payments list, which
 * sendPendingPayments uploads and onPaymentsSynced marks as sent. While visitingOther is set, the
 * live map is never written back into the table, and most counter updates are skipped until
 * returnToHome reloads map0.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.garsanex.android.common.Action;
import com.garsanex.android.common.ActionManager;
import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CheatDetector;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.DeviceIds;
import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.ServerRequest;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.common.notify.LocalNotifier;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.BonusManager;
import com.garsanex.android.islandcn.bonus.ItemReward;
import com.garsanex.android.islandcn.building.AlbertNpc;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingStats;
import com.garsanex.android.islandcn.building.ChestManager;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.ExpansionState;
import com.garsanex.android.islandcn.building.TouchHandler;
import com.garsanex.android.islandcn.building.WonderGirlNpc;
import com.garsanex.android.islandcn.condition.ConditionGroup;
import com.garsanex.android.islandcn.r.CounterSource;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.StorageRegistry;
import com.garsanex.android.islandcn.dialogs.ActionDispatcher;
import com.garsanex.android.islandcn.dialogs.BlockWindow;
import com.garsanex.android.islandcn.dialogs.BuyGiftHelper;
import com.garsanex.android.islandcn.dialogs.MarathonBonusDialog;
import com.garsanex.android.islandcn.dialogs.ReferralDialog;
import com.garsanex.android.islandcn.dialogs.ScreenshotDialog;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.christmas.ChristmasEventLauncher;
import com.garsanex.android.islandcn.dialogs.halloween.HalloweenTrigger;
import com.garsanex.android.islandcn.thanksgiving.ThanksgivingTrigger;
import com.garsanex.android.islandcn.enchant.EnchantManager;
import com.garsanex.android.islandcn.events.Advertising;
import com.garsanex.android.islandcn.events.EventManager;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.events.QuestActionHandler;
import com.garsanex.android.islandcn.events.RecalcActionHandler;
import com.garsanex.android.islandcn.events.ResendStatRequestActionHandler;
import com.garsanex.android.islandcn.events.ResetFlagsActionHandler;
import com.garsanex.android.islandcn.events.ResetTimeCheatActionHandler;
import com.garsanex.android.islandcn.loader.BuildingFactory;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.BridgeBuilding;
import com.garsanex.android.islandcn.buildings.CraftBuilding;
import com.garsanex.android.islandcn.buildings.Idol;
import com.garsanex.android.islandcn.buildings.PharosBuilding;
import com.garsanex.android.islandcn.map.IslandMapFactory;
import com.garsanex.android.islandcn.map2.Map2Scene;
import com.garsanex.android.islandcn.player.PlayerProgress;
import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.quest.QuestTracker;
import com.garsanex.android.islandcn.r.FriendList;
import com.garsanex.offerwall.Offer;
import com.garsanex.offerwall.OfferListener;
import com.garsanex.offerwall.OfferWall;
import com.garsanex.offerwall.Transaction;
import com.garsanex.android.islandcn.graphics.ScreenshotNode;
import com.garsanex.android.islandcn.social.Facebook3;
import com.garsanex.android.islandcn.social.SocialNetworkClient;
import com.garsanex.android.islandcn.social.SocialSharing;
import com.garsanex.android.islandcn.treasure.TreasureMaps;
import com.garsanex.android.islandcn.util.AnalyticsWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Besides GameController, it receives achievement counter changes and unlocks, billing results,
 * and the observer callbacks onShow, onHide and onUserReward, so all of these land on the same
 * manager state.
 */
public class IslandGameManager implements com.elravo.fzmobile.fzview.observer.FzObserver,
        AchievementManager.AchievementListener, PurchaseManager.PurchaseListener, GameController {

    /**
     * Selectors for getCounter. sendProfileToServer uses every one except COUNTER_FRIENDS to fill
     * the profile it sends.
     */
    private static final int COUNTER_BUILDINGS = 0;
    private static final int COUNTER_EXP = 1;
    private static final int COUNTER_MONEY = 2;
    private static final int COUNTER_AWARDS = 3;
    private static final int COUNTER_FRIENDS = 4;
    private static final int COUNTER_ACCURACY = 5;

    /**
     * Bit in flags that loadProfileAndNotify sets when loadServerFailed is 2. While it is set,
     * every profile that sendProfileToServer builds carries restore=1. It is saved with the other
     * flags as _specialFlags.
     */
    private static final int GID_FLAG_REFRESH_PROFILE = 0x10;

    /**
     * Set in the constructor from the installed app. buildSaveState writes it as the save
     * "version", and checkVersion compares a visited island's version against it.
     */
    private static int appVersionCode;

    /** The island is only valid if there is 2nd part and buildings in it. */
    public static boolean islandPartValid = true;
    /**
     * Checked first in saveGame; while true, no save is written no matter what the other
     * conditions are.
     */
    public static volatile boolean saveLocked = false;

    /** game data for player being visited */
    private String islandName;
    /**
     * Save data of the island being visited. loadIsland sets it and returnToHome clears it.
     * loadMap reads it to load the visited island's other part instead of serializing the live
     * one.
     */
    private HashMap<String, Object> pendingGameData;
    /**
     * The open blocking progress window, or null. showLoadingThenLoad only opens a new one when
     * this is null, and hideLoading closes it and sets it back to null.
     */
    private BlockWindow loadingOverlay;
    /**
     * Gift rewards keyed by product id, supplied through setGifts. depositMoney grants the
     * matching entry's rewards, and startNewGame drops the table.
     */
    private HashMap<String, ItemReward> shopItems;
    /**
     * Single-thread scheduler that ticks the part-switch countdown once a second. startPeriodTimer
     * creates it; stopPeriodTimer, or the countdown reaching zero, shuts it down and clears it.
     */
    private ScheduledThreadPoolExecutor periodExecutor;
    /** Counts how much time left to switch to 2nd part of an island */
    private long secondsLeft;
    /**
     * True once a profile has loaded or a new game has started. Until then saveGame,
     * sendProfileToServer and uploadSaveIfNeeded do nothing, so an empty state is never written or
     * sent.
     */
    private boolean gameLoaded;
    /**
     * The payment upload in flight. While it is non-null, sendPendingPayments returns at once, so
     * only one upload runs at a time; success and failure both end by clearing it.
     */
    private ServerRequest pendingRequest;

    /**
     * Stored in the profile, so the unlock-regions warning appears at most once per profile, not
     * once per launch.
     */
    boolean unlockRegionDialogShown;

    /**
     * True while another player's island is fetched, and while returnToHome reloads the own
     * island. saveGame skips while it is set.
     */
    public volatile boolean loading;

    /* Marathon award support */
    int lastMarathonTime;
    /**
     * Index into the configured marathonBonus list of the day to award next. lastMarathonTime
     * holds the game-time seconds of the last award. Both are saved as lastMarathon and
     * marathonDay.
     */
    int marathonDay;

    /**
     * Layer the map factories build into. It must be set through setMapController before the first
     * switchMap, which calls resetLayers on it.
     */
    private GridLayer mapController;
    /**
     * The live part. Counter updates read its Building objects directly and read every other part
     * from the serialized maps table.
     */
    private CityMap currentMap;
    /**
     * Set by markSaveNeeded and cleared when uploadSaveIfNeeded pushes the save to the social
     * server. It is written both into the state and into the top-level save.
     */
    private boolean needUploadSave;
    /**
     * True while another player's island is shown. It stops the live map from being serialized
     * into the own maps table and skips the own counter updates.
     */
    private boolean visitingOther = false;
    /**
     * Set by showLoadingDelayed and cleared by hideLoading or when the overlay opens. The delayed
     * showLoadingThenLoad opens the overlay only if this is still set, so a load that ends within
     * one second never shows it.
     */
    private volatile boolean pendingSwitch = false;
    /**
     * True from startPeriodTimer until stopPeriodTimer. The countdown reads it when it reaches
     * zero.
     */
    private volatile boolean periodActive = false;
    private boolean ratePromptEnabled = true;
    /** Is the Funzay view in the foreground. */
    private boolean foreground = false;
    /**
     * Camera position and scale for each of the two parts, taken just before leaving a part and
     * restored on return. A null slot makes loadMap center on the admin or bridge building
     * instead. Indices past 1 are never stored.
     */
    private CameraState[] savedCameras = new CameraState[2];

    /** Map meta and state by its name like map0, map1 etc */
    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
    /**
     * Notification callbacks keyed by building name. refreshNotifications calls each one so it can
     * schedule its own local notification; registering a name again replaces the earlier callback.
     */
    private HashMap<String, GameController.Callback> notifiers = new HashMap<String, GameController.Callback>();

    /**
     * Last value given to setHintValue.
     */
    private int hintValue;
    /**
     * Set to 1 here and exposed only through getBonusMultiplier.
     */
    private float bonusMultiplier;
    /**
     * Multiplier for purchased amounts. onProductProvided scales a currency pack's base and bonus
     * counts by it, and recordPayment stores it as "mult" unless the product is custom.
     * startNewGame resets it to 1.
     */
    private float zoom;
    /**
     * Part index of currentMap. A value of -1 makes switchMap rebuild even when the target index
     * matches, which is why every loader sets it to -1 before switching.
     */
    private int currentMapIndex;
    /**
     * Special flag bits, saved as _specialFlags. GID_FLAG_REFRESH_PROFILE is the only bit this
     * class reads.
     */
    private int flags;

    /** Player data */
    private PlayerProgress playerStats;
    /**
     * One factory per part index, used directly by index in switchMap and loadMapFromSave: index 0
     * builds the main island and index 1 the second part.
     */
    private ArrayList<BuildingFactory> mapFactories;
    /**
     * Local profile storage: it loads, saves and backs up the profile, and reports first run and
     * version change.
     */
    private SaveManager saveStorage;
    /**
     * Every recorded purchase with its receipt data, plus "sent"=true once the server has accepted
     * it. It is saved with the profile and accessed under synchronized(this). hasOrder scans it to
     * drop repeated orders.
     */
    private ArrayList<HashMap<String, Object>> payments;
    /**
     * Bonus handlers. ServiceLocator returns this object as the data store, and the energy, staff
     * and achievement calculations read their bonus totals from it.
     */
    private BonusManager bonuses;
    private EnchantManager enchants;
    private EventManager events;
    private ChestManager chests;
    private ExpansionState expansion;
    private Advertising advertising;
    private SocialNetworkClient socialManager;
    private QuestTracker questTracker;
    private TreasureMaps treasureMaps;

    /**
     * Listeners registered in the constructor, one per notification name, for time cheats, server
     * messages and the start and end of social requests.
     */
    private NotificationListener timecheatListener;
    private NotificationListener showMessageListener;
    private NotificationListener socRequestStartedListener;
    private NotificationListener socRequestFinishedListener;

    /**
     * Per-product data for custom purchases: an Integer amount for type 2, or an event pack map
     * with "items" for type 5. The profile replaces it on load when it has the key.
     */
    private HashMap<String, Object> piastrePurchases;
    /**
     * Local notifier. onResume cancels and deactivates it, refreshNotifications schedules and
     * activates it, and stopNotifications stops it.
     */
    private LocalNotifier notificationManager;
    /**
     * Cheat detector whose values are saved as "cd". applyPlatformFlags turns its detected bits
     * into player flags, and startNewGame clears it.
     */
    private CheatDetector cooldowns;

    /**
     * Builds every manager and registers most of them with ServiceLocator. It also registers the
     * handlers for actions that come from the server and the listeners for notifications, and
     * counts one launch. No map is built here: currentMapIndex stays -1 until a profile loads or a
     * new game starts.
     */
    public IslandGameManager() {
        Activity activity = org.cocos2d.g.c.g().b();
        appVersionCode = CommonUtils.getAppVersionCode(activity);

        PurchaseManager.getInstance().addListener(this);
        hintValue = 0;
        bonusMultiplier = 1.0f;
        zoom = 1.0f;
        // -1 means no part is built yet, so the first switchMap always creates one.
        currentMapIndex = -1;
        flags = 0x0;
        playerStats = new PlayerProgress();
        mapFactories = new ArrayList<BuildingFactory>();
        // The order of the adds fixes the part index that switchMap, loadMap and loadMapFromSave
        // use.
        mapFactories.add(new IslandMapFactory());
        mapFactories.add(new Map2Scene());
        saveStorage = new SaveManager(activity, "IslandDemoAppDelegate");
        // Each construction counts one launch in counter_launch_times.
        AchievementManager.getInstance().addToCounter(1L, "counter_launch_times");
        payments = new ArrayList<HashMap<String, Object>>();
        bonuses = new BonusManager();
        // Other code reads bonus totals through ServiceLocator.getDataStore(), which now returns
        // this BonusManager.
        ServiceLocator.setDataStore(bonuses);
        enchants = new EnchantManager();
        ServiceLocator.setGameState(enchants);
        events = new EventManager();
        ServiceLocator.setItemRegistry(events);
        chests = new ChestManager();
        chests.init();
        expansion = new ExpansionState();
        expansion.init();
        advertising = new Advertising();
        // The network sender is this Advertising object. send("m") after a purchase and send("s")
        // in sendSocialPing both go through it.
        ServiceLocator.setNetworkSender(advertising);
        // Commands the server hands back (through the network sender) run here.
        ActionManager actionManager = ActionManager.getInstance();
        // Each handler runs one kind of command that the server sends back.
        actionManager.register(new QuestActionHandler());
        actionManager.register(new RecalcActionHandler());
        actionManager.register(new ResetFlagsActionHandler());
        actionManager.register(new ResendStatRequestActionHandler());
        actionManager.register(new ResetTimeCheatActionHandler());
        socialManager = new SocialNetworkClient();
        ServiceLocator.setSocialService(socialManager);
        // Analytics is started before the quest tracker and the other managers are made.
        Analytics.init(org.cocos2d.g.c.a);

        // The quest tracker is also registered as ServiceLocator's friend list, so quest checks
        // elsewhere in this class go through the same object.
        questTracker = new QuestTracker();
        ServiceLocator.setFriendList(questTracker);
        treasureMaps = new TreasureMaps();
        // Named event triggers go to the ActionDispatcher, which is registered as the message
        // sink.
        ActionDispatcher actionDispatcher = new ActionDispatcher();
        ServiceLocator.setMessageSink(actionDispatcher);
        actionDispatcher.register("halloween", new HalloweenTrigger());
        actionDispatcher.register("thanksgiving_day", new ThanksgivingTrigger());
        actionDispatcher.register("xmas", new ChristmasEventLauncher());
        // Shows the time-cheat warning with the current cheat count each time
        // NotificationTimecheatDetected is posted.
        timecheatListener = new NotificationListener("NotificationTimecheatDetected") {
            @Override
            public void onNotification(Object sender, Object info) {
                WindowUtils.showTimeCheatWarning(TimeManager.getInstance().getCheatsCount());
            }
        };
        NotificationCenter.getInstance().addListener(timecheatListener);
        showMessageListener = new NotificationListener("ActionShowMessage") {
            @Override
            public void onNotification(Object sender, Object info) {
                // The info must be a HashMap with text and title keys; see showMessage.
                showMessage((HashMap<String, Object>) info);
            }
        };
        NotificationCenter.getInstance().addListener(showMessageListener);
        socRequestStartedListener = new NotificationListener("ActionSocRequestStarted") {
            @Override
            public void onNotification(Object sender, Object info) {
                // Arms the overlay to show after one second. info becomes its cancel action, so it
                // must be an Action or null.
                showLoadingDelayed(null, info);
            }
        };
        NotificationCenter.getInstance().addListener(socRequestStartedListener);
        socRequestFinishedListener = new NotificationListener("ActionSocRequestFinished") {
            @Override
            public void onNotification(Object sender, Object info) {
                // A non-null info only adjusts the open overlay, and only Boolean true does
                // anything. A null info closes the overlay.
                if (info != null) {
                    // 4 hides the cancel button of the loading overlay
                    if (info instanceof Boolean && (Boolean) info && loadingOverlay != null) {
                        // Value 4 is passed to setCancelVisibility, which hides the overlay's
                        // cancel button.
                        loadingOverlay.setCancelVisibility(4);
                    }
                } else {
                    // Should close progress action and cancel network request
                    hideLoading();
                }
            }
        };
        NotificationCenter.getInstance().addListener(socRequestFinishedListener);
        // Starts empty until a profile supplies the purchase data.
        piastrePurchases = new HashMap<String, Object>();
        notificationManager = new LocalNotifier(activity);
        // Notifier is started at once; onResume and stopNotifications control it from here on.
        notificationManager.start();
        // The cheat detector gets its values from the profile's "cd" entry in loadState.
        cooldowns = new CheatDetector(org.cocos2d.g.c.a);
    }

    @Override
    public boolean getRatePromptEnabled() {
        return ratePromptEnabled;
    }

    @Override
    public void setRatePromptEnabled(boolean enabled) {
        ratePromptEnabled = enabled;
    }

    @Override
    public void setMapController(GridLayer mapController) {
        this.mapController = mapController;
    }

    @Override
    public boolean isVisitingOther() {
        return visitingOther;
    }

    @Override
    public SaveManager getSaveStorage() {
        return saveStorage;
    }

    @Override
    public CheatDetector getCooldowns() {
        return cooldowns;
    }

    @Override
    public ChestManager getChests() {
        return chests;
    }

    @Override
    public ExpansionState getExpansion() {
        return expansion;
    }

    @Override
    public HashMap<String, Object> getPiastrePurchases() {
        return piastrePurchases;
    }

    /**
     * Part 0 always counts as activated. Other parts need an "activated" key in their meta,
     * whatever its value, which is why deactivateMap removes the key rather than storing false.
     */
    @Override
    public boolean isMapActivated(int mapIndex) {
        HashMap<String, Object> map = getMapMeta(mapIndex);
        return (map != null && map.containsKey("activated")) || mapIndex == 0;
    }

    /**
     * Same rule as isMapActivated, using the activatedWaterRegion key.
     */
    @Override
    public boolean isWaterRegionActivated(int mapIndex) {
        HashMap<String, Object> map = getMapMeta(mapIndex);
        return (map != null && map.containsKey("activatedWaterRegion")) || mapIndex == 0;
    }

    @Override
    public void setBuildingsLimit(int mapIndex, int limit, int index) {
        // Stored in the part's meta under buildingsLimit_r plus the index; the meta is created if
        // missing. For example, part 1 with index 2 writes map1Meta["buildingsLimit_r2"].
        getMapMeta(mapIndex).put("buildingsLimit_r" + String.valueOf(index), limit);
    }

    /**
     * True when a serialized part is stored under "map" plus mapIndex.
     */
    private boolean hasMap(int mapIndex, int index) {
        HashMap<String, Object> meta = maps.get("map" + mapIndex);
        return (meta != null);
    }

    /**
     * Part 0 is always available. Another part needs activation and a valid second part. After
     * that, index 0 is always available and any other index needs the part's serialized map.
     */
    @Override
    public boolean isMapAvailable(int mapIndex, int index) {
        if (mapIndex == 0) {
            return true;
        }
        if (!isMapActivated(mapIndex) || !islandPartValid)
            return false;
        else {
            if (index == 0)
                return true;
            return hasMap(mapIndex, index);
        }
    }

    @Override
    public boolean isSoundEnabled() {
        return islandPartValid;
    }

    @Override
    public void activateMap(int mapIndex) {
        getMapMeta(mapIndex).put("activated", true);
    }

    @Override
    public void deactivateMap(int mapIndex) {
        getMapMeta(mapIndex).remove("activated");
    }

    @Override
    public void activateWaterRegion(int mapIndex) {
        getMapMeta(mapIndex).put("activatedWaterRegion", true);
    }

    @Override
    public void deactivateWaterRegion(int mapIndex) {
        getMapMeta(mapIndex).remove("activatedWaterRegion");
    }

    /**
     * Returns map meta data. Creates new map metadata if it doesn't exist.
     *
     * @param mapIndex
     *            map index
     * @return map meta data
     */
    private HashMap<String, Object> getMapMeta(int mapIndex) {
        // Meta shares the maps table with the serialized parts but uses keys like map1Meta, so it
        // is saved and restored along with them.
        final String key = String.format("map%dMeta", Integer.valueOf(mapIndex));
        HashMap<String, Object> result = maps.get(key);
        if (result == null) {
            result = new HashMap<String, Object>();
            maps.put(key, result);
        }
        return result;
    }

    @Override
    public void clearSavedCamera(int mapIndex) {
        // Indices beyond the two camera slots are ignored.
        if (mapIndex < savedCameras.length)
            savedCameras[mapIndex] = null;
    }

    /** Switches to the other island part, asking to repair an invalid second part first. */
    @Override
    public boolean switchMap() {
        // Stays true unless the switch is refused or handed to the repair dialog.
        boolean enabled = true;
        // This test is true only when the target is part 1, which means leaving part 0 on the own
        // island. Leaving part 1, or any switch while visiting, goes straight to loadMap(false).
        if (!visitingOther && (currentMapIndex + 1) % 2 == 1) {
            if (!islandPartValid) {
                // While the placement layer is in a non-zero mode, the switch to an invalid part 1
                // is refused without a dialog.
                if (BuildPlacementLayer.getInstance().getMode() != 0) {
                    enabled = false;
                } else {
                    // Repair rebuilds part 1 from defaults and restores unlocks from quests. Not
                    // repairing loads the saved part as it is. Either button runs the switch later
                    // through switchIslandAsync.
                    AlertDialogHelper.Callback repair = new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            switchIslandAsync(true);
                        }
                    };

                    AlertDialogHelper.Callback notRepair = new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            switchIslandAsync(false);
                        }
                    };

                    AlertDialogHelper.show(localize("warningTitleText"), localize("non_valid_second_island_apply_repair"),
                            localize("non_valid_repair_button_text"), repair, localize("non_valid_not_repair_button_text"),
                            notRepair, null);
                    // The dialog switches later, so the caller learns that nothing switched yet.
                    enabled = false;
                }
            } else {
                loadMap(false);
            }
        } else {
            loadMap(false);
        }
        // False means refused or waiting for the dialog. True means loadMap has already been
        // called, though loadMap itself returns early before the tutorial is completed.
        return enabled;
    }

    @Override
    public void switchIslandAsync(final boolean repair) {
        // Hands loadMap(repair) to a callback that receives the GL10 context, so the rebuild runs
        // there and not inside the dialog's click handler.
        org.cocos2d.opengl.h.a().a(new org.cocos2d.opengl.h.a_2() {
            @Override
            public void a(GL10 gl) {
                loadMap(repair);
            }
        });
    }

    /**
     * Handles switching between 1st and 2nd part of an island.
     * @param preferFirstPart if true the 2nd part is loaded from defaults and repaired
     */
    public void loadMap(boolean preferFirstPart) {
        // No part switch happens before the tutorial is completed.
        if (!Tutorial.getInstance().isCompleted())
            return;
        // Parts alternate: -1 goes to 0, 0 to 1, and 1 to 0.
        int newMapIndex = (currentMapIndex + 1) % 2;
        org.cocos2d.c.d.b().a(false);

        // Opens the overlay only if the load is still running after showLoadingDelayed's
        // one-second delay.
        showLoadingDelayed(org.cocos2d.g.c.g().b().getString(R.string.otherPartLoadingText), null);
        // Started here, before the load, so the stopPeriodTimer() after the load always finds it.
        startPeriodTimer();
        // On the own island the live part is serialized before it is replaced. While visiting, the
        // visited island's save provides the other part instead.
        if (!visitingOther) {
            NotificationCenter.getInstance().postNotification("NotifyIslandLoading", null, null);
            // Serialized first because switchMap disposes currentMap.
            HashMap<String, Object> oldMapData = currentMap.save();

            // The live map must report the same part index the manager tracks. A mismatch aborts
            // before the maps table is overwritten.
            if (currentMapIndex != currentMap.getCityIndex()) {
                String message = String.format("wrong map idx's: %d != %d",
                        Integer.valueOf(currentMapIndex), Integer.valueOf(currentMap.getCityIndex()));
                throw new GameStateException(message);
            }
            maps.put("map" + currentMapIndex, oldMapData);

            // Stores the camera of the part being left, so switching back restores the same view.
            if (currentMapIndex < savedCameras.length) {
                CraftActions localMapController = IslandScene.getInstance().getSceneLayer();
                savedCameras[currentMapIndex] = new CameraState();
                savedCameras[currentMapIndex].position = localMapController.getPosition();
                savedCameras[currentMapIndex].scale = localMapController.getScale();
            }

            // A fresh default part is built when nothing is stored for the target, or when the
            // target is part 1 and repair was asked for. For example, going from 0 to 1 with
            // preferFirstPart true ignores the stored map1.
            boolean loadDefault = true;
            if (maps.containsKey("map" + newMapIndex) && !(newMapIndex == 1 && preferFirstPart))
                loadDefault = false;

            // currentMapIndex is the new index from here on.
            switchMap(newMapIndex, loadDefault);

            // A stored part is loaded into the newly built map, after the same index check.
            if (!loadDefault) {
                if (newMapIndex != currentMap.getCityIndex()) {
                    String message = String.format(
                            "wrong map idx's: %d != %d", Integer.valueOf(newMapIndex),
                            Integer.valueOf(currentMap.getCityIndex()));
                    throw new GameStateException(message);
                }
                currentMap.load(maps.get("map" + newMapIndex));
            } else {
                // A fresh part is synced with the main city. The repair path then restores the
                // regions and buildings that completed quests call for.
                currentMap.syncWithMainCity();
                if (preferFirstPart)
                    applyQuestUpgrades();
            }

            // Part 0 refreshes the wonder quests, and part 1 takes the configured second-part
            // mode.
            if (currentMapIndex == 0) {
                updateWonderQuests();
            } else if (currentMapIndex == 1) {
                currentMap.setMode(GameConfig.secondPartMode);
            }

            // Restores the saved camera, or centers on admin for part 0 and bridge for part 1 on
            // the first visit.
            if (currentMapIndex < savedCameras.length) {
                String bName = (currentMapIndex == 0) ? "admin" : "bridge";
                CraftActions localMapController = IslandScene.getInstance().getSceneLayer();
                if (savedCameras[currentMapIndex] == null) {
                    localMapController.centerOnBuilding((Building) currentMap.getBuildingList().findById(bName));
                } else {
                    localMapController.setScale(savedCameras[currentMapIndex].scale);
                    localMapController.setPosition(savedCameras[currentMapIndex].position);
                    localMapController.updateZoomIndex();
                }
            }

            // Recomputes bonuses, luxury and admin counters for the newly loaded part.
            updateFlagsAll();
            // Each switch counts as a bridge transfer once part 1 has been activated.
            if (isMapActivated(1)) {
                AchievementManager.getInstance().addToCounter(1L, "count_bridge_transfers");
            }

            // Listeners receive the new part index as the notification's info.
            NotificationCenter.getInstance().postNotification("NotifyMapLoaded", null, Integer.valueOf(currentMapIndex));
            questTracker.onMapLoaded();
        } else if (pendingGameData != null) {
            BridgeBuilding bridge = (BridgeBuilding) currentMap.getBuildingList().findById("bridge");
            if (bridge != null) {
                bridge.resetEnergyCount();
            }
            // loadMapFromSave shows a warning and leaves the map unchanged when the visited save
            // has no such part.
            loadMapFromSave(pendingGameData, newMapIndex);
        }
        // The overlay and the countdown are closed on both paths.
        hideLoading();
        stopPeriodTimer();
        org.cocos2d.c.d.b().a(true);
    }

    /** Repairs the 2nd island part according to the quests the player has already done. */
    private void applyQuestUpgrades() {
        // The stored part 1 is dropped whatever happens next. The freshly built live part takes
        // its place the next time it is serialized.
        ServiceLocator.getGameController().getMaps().remove("map1");
        // Goes on only on part 1, and only while the second part is invalid both here and in the
        // session info.
        if (getCurrentMapIndex() != 1 || islandPartValid || ServiceLocator.getSessionInfo().isSecondIslandValid())
            return;
        // Each completed bridge or pharos quest calls setUnlocked(n, false) for the regions its
        // stage covers. For example, quest_bridge_upgrade2_3 covers regions 2 to 4, and
        // quest_bridge_upgrade3_5 covers regions 2 to 8.
        for (String key : ServiceLocator.getFriendList().getCompletedIds()) {
            if (key.equals("quest_bridge_upgrade1_3")) {
                ServiceLocator.getGridState().setUnlocked(1, false);
                // After the first bridge stage, region 2 is touched only if it is not unlocked yet
                // and a pharos repair quest is active.
                if (!ServiceLocator.getGridState().isUnlocked(2)) {
                    if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_repair1")
                            || ServiceLocator.getFriendList().isQuestActive("quest_pharos_repair2")
                            || ServiceLocator.getFriendList().isQuestActive("quest_pharos_repair3")) {
                        ServiceLocator.getGridState().setUnlocked(2, false);
                    }
                }
            }
            if (key.equals("quest_bridge_upgrade2_3")) {
                ServiceLocator.getGridState().setUnlocked(2, false);
                ServiceLocator.getGridState().setUnlocked(3, false);
                ServiceLocator.getGridState().setUnlocked(4, false);
            }
            if (key.equals("quest_bridge_upgrade3_5")) {
                ServiceLocator.getGridState().setUnlocked(2, false);
                ServiceLocator.getGridState().setUnlocked(3, false);
                ServiceLocator.getGridState().setUnlocked(4, false);
                ServiceLocator.getGridState().setUnlocked(5, false);
                ServiceLocator.getGridState().setUnlocked(6, false);
                ServiceLocator.getGridState().setUnlocked(7, false);
                ServiceLocator.getGridState().setUnlocked(8, false);
            }
            if (key.equals("quest_pharos_repair3")) {
                ServiceLocator.getGridState().setUnlocked(2, false);
            }
        }

        // Active quests of a stage get the same region calls as finished ones. An active pharos
        // repair quest also marks the pharos building repaired.
        for (Quest quest : ServiceLocator.getFriendList().getActiveQuests()) {
            if (quest.getQuestId().equals("quest_bridge_upgrade2_1") || quest.getQuestId().equals("quest_bridge_upgrade2_2")
                    || quest.getQuestId().equals("quest_bridge_upgrade2_3")) {
                ServiceLocator.getGridState().setUnlocked(2, false);
                ServiceLocator.getGridState().setUnlocked(3, false);
                ServiceLocator.getGridState().setUnlocked(4, false);
            }
            if (quest.getQuestId().equals("quest_bridge_upgrade3_1") || quest.getQuestId().equals("quest_bridge_upgrade3_2")
                    || quest.getQuestId().equals("quest_bridge_upgrade3_3") || quest.getQuestId().equals("quest_bridge_upgrade3_4")
                    || quest.getQuestId().equals("quest_bridge_upgrade3_5")) {
                ServiceLocator.getGridState().setUnlocked(2, false);
                ServiceLocator.getGridState().setUnlocked(3, false);
                ServiceLocator.getGridState().setUnlocked(4, false);
                ServiceLocator.getGridState().setUnlocked(5, false);
                ServiceLocator.getGridState().setUnlocked(6, false);
                ServiceLocator.getGridState().setUnlocked(7, false);
                ServiceLocator.getGridState().setUnlocked(8, false);
            }

            if (quest.getQuestId().equals("quest_pharos_repair1") || quest.getQuestId().equals("quest_pharos_repair2")
                    || quest.getQuestId().equals("quest_pharos_repair3")) {
                ServiceLocator.getGridState().setUnlocked(2, false);
                PharosBuilding pharos = (PharosBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("pharos");
                if (pharos != null) {
                    pharos.markRepaired();
                }
            }
        }

        // With the pharos_stage1 achievement, the pharos is both marked repaired and activated.
        if (AchievementManager.getInstance().isUnlocked("pharos_stage1")) {
            PharosBuilding pharos = (PharosBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("pharos");
            if (pharos != null) {
                pharos.markRepaired();
                pharos.activate();
            }
        }

        // Opens chest region 1, respawns the chests and unlocks expansion zone "1", then refreshes
        // the city controller so the scene reflects the changes.
        ServiceLocator.getGameController().getChests().openRegion(1);
        ServiceLocator.getGameController().getChests().respawn();
        ServiceLocator.getGameController().getExpansion().unlockZone("1");

        IslandScene.getInstance().getCityController().refresh();

        // Marked valid in both places, so neither the switch dialog nor this repair runs again for
        // this profile.
        islandPartValid = true;
        ServiceLocator.getSessionInfo().setSecondIslandValid(true);
        // Energy and staff are recomputed because the repair changed which buildings count.
        updateElectricity();
        updateStaffAndBank();

        // Uses up one waterChest2ndPart event if there is one, and marks the save for upload.
        GameEvent chest = ServiceLocator.getItemRegistry().findByName("waterChest2ndPart");
        if (chest != null) {
            ServiceLocator.getItemRegistry().decrement(chest.getId());
            markSaveNeeded();
        }
    }

    /**
     * Replaces the live map only when the index differs: it disposes the old map, tells the quest
     * tracker and treasure maps, has the factory build a new map (clear=true for defaults),
     * attaches the quest ticker and publishes the map as ServiceLocator's scene host. Saved state
     * is not applied here; callers call load afterwards.
     */
    public void switchMap(int index, boolean clear) {
        if (currentMapIndex != index) {
            currentMapIndex = index;
            mapController.resetLayers();
            if (currentMap != null) {
                currentMap.dispose();
            }
            questTracker.onMapUnloading();
            treasureMaps.onMapUnload();
            currentMap = mapFactories.get(index).create(mapController, clear);
            // Each update of the map runs questTracker.update; the tick and destroy hooks do
            // nothing.
            currentMap.addTicker(new TouchHandler() {
                @Override
                public void update() {
                    questTracker.update();
                }

                @Override
                public void onTick(float scale) {
                }

                @Override
                public void destroy() {
                }
            });
            // Published before NotifyMapSwitched, so listeners that ask ServiceLocator already get
            // the new map.
            ServiceLocator.setSceneHost(currentMap);
            NotificationCenter.getInstance().postNotification("NotifyMapSwitched", null, currentMap);
        }
    }

    /**
     * Returns map data.
     * @param mapIndex
     *            map index
     * @return map data
     */
    @Override
    public HashMap<String, Object> getMapData(int mapIndex) {
        return maps.get("map" + mapIndex);
    }

    @Override
    public HashMap<String, HashMap<String, Object>> getMaps() {
        return maps;
    }

    @Override
    public HashMap<String, Object> getGuestMap() {
        // The guest entry is created on first use. removeGuestMap drops it when a visit starts and
        // when it ends.
        HashMap<String, Object> d = maps.get("guest");
        if (d == null) {
            d = new HashMap<String, Object>();
            maps.put("guest", d);
        }
        return d;
    }

    public void removeGuestMap() {
        maps.remove("guest");
    }

    @Override
    public void openRatingMarket() {
        // Opens this app's store page. Writing rateItUsed stops shouldPromptRate from ever asking
        // again; the press is also counted in counter_rate_game.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + org.cocos2d.g.c.a.getPackageName()));
        org.cocos2d.g.c.a.startActivity(intent);
        SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rateItUsed", true);
        editor.commit();
        CounterStorage.getInstance().addValue(1L, "counter_rate_game");
    }

    @Override
    public void checkUnlockRegions() {
        // The warning is shown at most once; see canShowUnlockRegions for the conditions.
        if (canShowUnlockRegions())
            showUnlockRegionsWarning();
    }

    public static String localize(String key) {
        // Looks the string up by its resource name, not its id.
        return CommonUtils.getStringByName(org.cocos2d.g.c.a, key);
    }

    public static String localizeId(int keyId) {
        return CommonUtils.getStringById(org.cocos2d.g.c.a, keyId);
    }

    public void showMessage(HashMap<String, Object> map) {
        // Literal text and title win over the textId and titleId keys, which are localized by
        // resource name. If either is still null, no dialog opens. For example, {textId:"x",
        // title:"T"} shows localized x under T.
        String text = (String) map.get("text");
        String title;
        if (text == null) {
            text = (String) map.get("textId");
            if (text != null)
                text = localize(text);
        }

        title = (String) map.get("title");
        if (title == null) {
            title = (String) map.get("titleId");
            if (title != null)
                title = localize(title);
        }

        if (text == null || title == null)
            return;

        AlertDialogHelper.show(title, text, org.cocos2d.g.c.g().b().getString(R.string.buttonCloseText), null);
    }

    /** Shows progress overlay with given text and runs the action from loadCallback when progress is cancelled.
     *
     * @param loadingText text that will be displayed in progress overlay
     * @param loadCallback action to run on cancel, may be null
     */
    private void showLoadingThenLoad(final String loadingText, final Object loadCallback) {
        // Opens only if no overlay is up and the delayed request is still pending. A hideLoading
        // in the meantime clears pendingSwitch and cancels this.
        if (loadingOverlay == null && pendingSwitch) {
            BlockWindow.CancelCallback onCancel = null;
            if (loadCallback != null) {
                // Cancel clears loading and the overlay field, then runs the callback. A callback
                // that is not an Action fails the cast when cancel is pressed.
                onCancel = new BlockWindow.CancelCallback() {
                    @Override
                    public void onCancel() {
                        loading = false;
                        final Action action = (Action) loadCallback;
                        loadingOverlay = null;
                        if (action != null)
                            action.execute();
                    }
                };
            }
            // The pending request is used up here, so a second delayed call cannot open another
            // overlay.
            pendingSwitch = false;
            loadingOverlay = new BlockWindow(onCancel, loadingText);
        }
    }

    private void hideLoading() {
        // Clearing pendingSwitch also stops a delayed overlay that has not opened yet.
        pendingSwitch = false;
        if (loadingOverlay != null) {
            loadingOverlay.close();
            loadingOverlay = null;
        }
    }

    public void showRateDialog() {
        String title = org.cocos2d.g.c.a.getString(R.string.rateTitleText);
        String rateText = org.cocos2d.g.c.a.getString(R.string.rateText);
        String cancelText = org.cocos2d.g.c.a.getString(R.string.buttonNoThanksText);
        AlertDialogHelper.Callback useCallback = new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                openRatingMarket();
            }
        };
        AlertDialogHelper.show(title, rateText, org.cocos2d.g.c.a.getString(R.string.buttonRateItText), useCallback,
                cancelText, null);
        // Stores the game time of this prompt as rateItLastTry, which shouldPromptRate uses to
        // wait 48 hours.
        int tnow = (int) TimeManager.getTime();
        SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rateItLastTry", tnow);
        editor.commit();
    }

    /**
     * True when fewer than 7 prompts have been shown, the store page was never opened, the level
     * is at least 3, and more than 172800 s have passed since the last try. For example, with the
     * last try at 1000, a time of 173801 prompts and 173800 does not.
     */
    private boolean shouldPromptRate() {
        boolean promptAgain = false;
        SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
        int rateCount = preferences.getInt("rateItCount", 0);
        boolean rateItUsed = preferences.getBoolean("rateItUsed", false);

        int levelThreshold = 3;
        if (rateCount < 7 && !rateItUsed) {
            if (playerStats.getLevel() >= levelThreshold) {
                int tnow = (int) TimeManager.getTime();
                int tlast = preferences.getInt("rateItLastTry", 0);
                int askInterval = 48 * 60 * 60; // seconds
                promptAgain = (tnow > tlast + askInterval);
            }
        }
        return promptAgain;
    }

    /** Checks if its ok to show rate dialog. If so then shows rate dialog. */
    private void checkRatePrompt() {
        // After an app update, the shown count is capped at 5, which leaves at least two more
        // prompts before the limit of 7.
        if (saveStorage.isVersionChanged()) {
            SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
            // An upgrade occurred, decrease times shown
            int maxRates = 5;
            int rateCount = preferences.getInt("rateItCount", 0);
            rateCount = Math.min(maxRates, rateCount);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("rateItCount", rateCount);
            editor.commit();
        }

        // The prompt is counted before the dialog opens, so a prompt that is dismissed still uses
        // one of the 7.
        boolean promptAgain = shouldPromptRate();
        if (promptAgain) {
            SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
            int rateCount = preferences.getInt("rateItCount", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("rateItCount", rateCount + 1);
            editor.commit();
            showRateDialog();
        }
    }

    /**
     * Due once more than a day has passed since the last award. After more than two days the
     * streak also restarts at day 0. For example, with the last award at 0, a time of 90000 is due
     * and keeps the day, and 200000 is due and resets it.
     */
    private boolean isMarathonBonusDue() {
        if (!Tutorial.getInstance().isCompleted())
            return false;
        boolean result = false;
        int now = (int) TimeManager.getTime();
        if (now > lastMarathonTime + 48 * 60 * 60) { // 2 days is too much
            marathonDay = 0; // start over
            result = true;
        } else if (now > lastMarathonTime + 1 * 24 * 60 * 60) { // 1 day has passed
            result = true;
        }
        return result;
    }

    /**
     * Pays today's marathon entry and shows the dialog with every day's amount and the two
     * multiplier rows, then stamps the time and moves to the next day. Callers check
     * isMarathonBonusDue first; see tryGrantMarathon.
     */
    public void grantMarathonBonus() {
        ArrayList<HashMap<String, Object>> bonusDays = (ArrayList<HashMap<String, Object>>) ServiceLocator
                .getValueProvider().getValue("marathonBonus");
        // Past the end of the configured list, the streak wraps to day 0.
        if (marathonDay >= bonusDays.size()) {
            marathonDay = 0;
        }
        HashMap<String, Object> marathon = bonusDays.get(marathonDay);
        // Factors are indexed by level. Levels past the list use the last factor: level 12 with 10
        // factors uses index 9.
        ArrayList<Integer> levels = playerStats.getMarathonLevelKoefs();
        int factor = levels.get(Math.min(playerStats.getLevel(), levels.size() - 1)).intValue();
        // Only money1 is scaled by the level factor; money2 is taken as configured.
        int money1 = ((Integer) marathon.get("money1")).intValue() * factor;
        int money2 = (Integer) marathon.get("money2");
        boolean primeActive;
        int mult;
        // Flag 0x200 starts mult at 2 and flag 0x100 adds one more, so mult is 1, 2 or 3. For
        // example, money1 100 with factor 2 gives 200, and with both flags set 600 is credited.
        if ((playerStats.getFlags() & 0x200) > 0) {
            primeActive = true;
            mult = 2;
        } else {
            primeActive = false;
            mult = 1;
        }
        boolean zoomActive;
        if ((playerStats.getFlags() & 0x100) > 0) {
            mult++;
            zoomActive = true;
        } else {
            zoomActive = false;
        }

        int totalMoney1 = money1 * mult;
        int totalMoney2 = money2 * mult;

        // money1 is added through the counter source and money2 to the player stats.
        ServiceLocator.getCounterSource().add((long) totalMoney1);
        playerStats.addMoney2((long) totalMoney2);

        // make days list
        ArrayList<Object> days = new ArrayList<Object>(bonusDays.size());
        // Each day row shows money1 scaled by the factor, or falls back to the unscaled money2
        // with moneyType 1 when that is not positive. Days up to and including today are marked
        // got.
        for (int i = 0; i < bonusDays.size(); i++) {
            HashMap<String, Object> bonus = bonusDays.get(i);
            boolean got = marathonDay >= i;
            int money = ((Integer) bonus.get("money1")).intValue() * factor;
            int moneyType;
            if (money <= 0) {
                money = (Integer) bonus.get("money2");
                moneyType = 1;
            } else {
                moneyType = 0;
            }
            HashMap<String, Object> element = new HashMap<String, Object>();
            element.put("got", got);
            element.put("moneyType", moneyType);
            element.put("money", money);
            days.add(element);
        }

        // make bonus list
        if (money1 != 0) {
            // The multiplier rows show the amount before multiplying, each marked got when its
            // flag is set. The currency of today's entry picks the dialog type.
            HashMap<String, Object> obj1 = new HashMap<String, Object>();
            obj1.put("got", primeActive);
            obj1.put("moneyType", 0);
            obj1.put("money", money1);

            HashMap<String, Object> obj2 = new HashMap<String, Object>();
            obj2.put("got", zoomActive);
            obj2.put("moneyType", 0);
            obj2.put("money", money1);

            ArrayList<Object> list = new ArrayList<Object>();
            list.add(obj1);
            list.add(obj2);
            MarathonBonusDialog.show(totalMoney1, MarathonBonusDialog.MoneyType.MONEY_TYPE1, 0, days, list);
        } else {
            HashMap<String, Object> obj1 = new HashMap<String, Object>();
            obj1.put("got", primeActive);
            obj1.put("moneyType", 1);
            obj1.put("money", money2);

            HashMap<String, Object> obj2 = new HashMap<String, Object>();
            obj2.put("got", zoomActive);
            obj2.put("moneyType", 1);
            obj2.put("money", money2);

            ArrayList<Object> list = new ArrayList<Object>();
            list.add(obj1);
            list.add(obj2);
            MarathonBonusDialog.show(totalMoney2, MarathonBonusDialog.MoneyType.MONEY_TYPE2, 0, days, list);
        }

        // The stamp and the next day are saved with the profile, so the streak survives restarts.
        lastMarathonTime = (int) TimeManager.getTime();
        marathonDay++;
    }

    /**
     * Called on load and on resume, so a day's award is paid at most once.
     */
    private void tryGrantMarathon() {
        if (isMarathonBonusDue()) {
            grantMarathonBonus();
        }
    }

    private void showUnlockRegionsWarning() {
        String title = org.cocos2d.g.c.g().b().getString(R.string.warningTitleText);
        String message = org.cocos2d.g.c.g().b().getString(R.string.warningUnlockRegions);
        String cancelText = org.cocos2d.g.c.g().b().getString(R.string.buttonCloseText);
        AlertDialogHelper.show(title, message, cancelText, null);
        // The flag is saved, so the warning never shows again for this profile.
        unlockRegionDialogShown = true;
    }

    /**
     * Only once, only while region 2 is not unlocked, and only after at least 30
     * count_build_building.
     */
    private boolean canShowUnlockRegions() {
        if (unlockRegionDialogShown)
            return false;
        if (ServiceLocator.getGridState().isUnlocked(2))
            return false;
        if ((int) AchievementManager.getInstance().getCounter("count_build_building") >= 30)
            return true;
        else
            return false;
    }

    @Override
    public void updatePayableBuildings() {
        // Rebuilt from nothing each time: every state-3 building adds its bonuses. Live buildings
        // use getBonuses(), and stored parts use the bonuses listed in their building definitions.
        bonuses.clearAll();
        for (Building building : currentMap.listBuildings()) {
            int state = building.getState();
            if (state == 3) {
                bonuses.addPendingBonuses((ArrayList) building.getBonuses());
            }
        }

        HashMap<String, Object> data;
        // Stored parts are read here whether or not they are activated; parts never stored are
        // skipped.
        for (int i : currentMap.getCityIds()) {
            if (i != currentMap.getCityIndex()) {
                data = ServiceLocator.getGameController().getMapData(i);
                if (data == null)
                    continue;
                for (HashMap<String, Object> buildingData : (ArrayList<HashMap<String, Object>>) data.get("buildings")) {
                    int state = (Integer) buildingData.get("state");
                    if (state == 3) {
                        HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding((String) buildingData.get("name"));
                        if (buildingInfo == null)
                            continue;
                        ArrayList<String> buildingBonuses = (ArrayList<String>) buildingInfo.get("bonuses");
                        if (buildingBonuses == null)
                            continue;
                        bonuses.addPendingBonuses((ArrayList) buildingBonuses);
                    }
                }
            }
        }
    }

    public long getLuxuryLevel() {
        // Zero is taken to mean not computed yet, so a true total of zero is recomputed on every
        // call.
        if (AchievementManager.getInstance().getCounter("count_luxury_level") == 0L)
            updateLuxuryLevel();
        return AchievementManager.getInstance().getCounter("count_luxury_level");
    }

    /** Updates luxury level counter */
    public void updateLuxuryLevel() {
        // Sums the total cost of the live part's buildings when that part is activated, the luxury
        // of buildings in the other activated stored parts, and the building being placed.
        long currentLuxuryLevel = 0L;
        /** Current level */
        if (isMapActivated(currentMap.getCityIndex())) {
            for (Building b : currentMap.listBuildings()) {
                currentLuxuryLevel += b.getTotalCost();
            }
        }
        /** Other levels */
        for (int i : currentMap.getCityIds()) {
            if (i != currentMap.getCityIndex() && isMapActivated(i)) {
                HashMap<String, Object> mapData = getMapData(i);
                if (mapData != null) {
                    ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) mapData
                            .get("buildings");
                    for (HashMap<String, Object> buildingData : buildings) {
                        currentLuxuryLevel += BuildingStats.getLuxury(buildingData);
                    }
                }
            }
        }
        Building activeBuilding = BuildPlacementLayer.getInstance().getBuilding();
        if (activeBuilding != null)
            currentLuxuryLevel += activeBuilding.getTotalCost();
        // Stored as a counter that getLuxuryLevel, COUNTER_BUILDINGS and the profile read.
        AchievementManager.getInstance().setCounter(currentLuxuryLevel, "count_luxury_level");
    }

    public void resetBrokenBuildings() {
        // Zeroes count_broken_buildings, then calls incrementBrokenCount on each state-2 building
        // of the live part.
        AchievementManager.getInstance().setCounter(0L, "count_broken_buildings");
        for (Building b : currentMap.listBuildings()) {
            int state = b.getState();
            if (state == 2) {
                b.incrementBrokenCount();
            }
        }
    }

    /** Recalculates the energy counters. */
    @Override
    public void updateElectricity() {
        // Totals production (maxEnergy) and consumption (minEnergy) over the live part, the other
        // activated stored parts and the objects in the stats store, then moves both counters by
        // the difference from their current values.
        int maxEnergy = 0;
        int minEnergy = 0;

        for (Building building : currentMap.listBuildings()) {
            // Negative energy is consumption. A building with non-negative energy adds its
            // production unless it is in state 1.
            if (building.getEnergy() < 0) {
                minEnergy += -building.getEnergy();
            } else {
                int state = building.getState();
                if (state != 1) {
                    maxEnergy += building.getEnergyProduction();
                }
            }
        }

        for (int i : currentMap.getCityIds()) {
            if (i != currentMap.getCityIndex() && isMapActivated(i)) {
                /** Other level */
                HashMap<String, Object> mapData = getMapData(i);
                if (mapData == null)
                    continue;
                ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) mapData
                        .get("buildings");
                for (HashMap<String, Object> data : buildings) {
                    // Unnamed entries in a stored part are skipped.
                    if (!data.containsKey("name"))
                        continue;
                    // A stored building produces its base energy plus upgradelevel times
                    // upgrade_energy. For example, base energy 0 plus level 2 times 10 gives 20;
                    // an enchant of 50 makes 30, global mult 10 makes 33, and add 2 makes 35.
                    int upgradeLevel = data.containsKey("upgradelevel") ? ((Integer) data.get("upgradelevel")).intValue() : 0;
                    HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding((String) data.get("name"));
                    int buildingEnergy = buildingInfo.containsKey("energy") ? (Integer) buildingInfo.get("energy") : 0;
                    int upgradeEnergy = buildingInfo.containsKey("upgrade_energy")
                            ? CommonUtils.toInt(buildingInfo.get("upgrade_energy")) : 0;
                    if (buildingEnergy < 0) {
                        minEnergy += -buildingEnergy;
                        continue;
                    }
                    // Energy 0 adds nothing either way.
                    if (buildingEnergy > 0) {
                        int energy = buildingEnergy + upgradeLevel * upgradeEnergy;
                        if (data.containsKey("slots")) {
                            Object temp = data.get("slots");
                            if (temp instanceof String[]) {
                                String[] upgradeSlots = (String[]) temp;
                                // Only slots stored as a String[] are enchanted; any other form
                                // leaves the energy unchanged.
                                energy = (int) ((ServiceLocator.getGameState().getEffectValue("enchantEnergyIncrease", upgradeSlots)
                                        / 100.0f + 1.0f) * energy);
                            }
                        }
                        float energyAdd = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "add");
                        maxEnergy += (int) ((int) (energy * (ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "mult")
                                / 100.0f + 1.0f)) + energyAdd);
                    }
                }
            }
        }

        // Each stored object adds its definition energy, negated, to consumption.
        for (HashMap<String, Object> buildingData : ServiceLocator.getStatsStore().getObjects()) {
            HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding((String) buildingData.get("name"));
            if (buildingInfo.containsKey("energy"))
                minEnergy += -CommonUtils.toInt(buildingInfo.get("energy"));
        }

        // The absolute global_absolute_electricity bonus is added to production after all
        // buildings.
        int totalEnergy = (int) ((float) ServiceLocator.getDataStore().getActiveBonusTotalByType("global_absolute_electricity", "add")
                + maxEnergy);

        CounterSource counter = ServiceLocator.getCounterSource();
        // The counters take deltas. For example, a limit of 40 and a total of 55 changes
        // production by +15. Use is changed by -(minEnergy - used).
        counter.changeEnergyProduction(totalEnergy - counter.getEnergyLimit());
        counter.changeEnergyUse(-(minEnergy - counter.getEnergyUsed()));
    }

    @Override
    public void updateStaffAndBank() {
        // Accumulates minus each building's staff value, in the same way as minEnergy in
        // updateElectricity.
        int staff = 0;

        AdminBuilding admin = (AdminBuilding) currentMap.getBuildingList().findById("admin");
        CounterSource counter = ServiceLocator.getCounterSource();
        // A live admin sets total staff from its income, again applied as a delta.
        if (admin != null) {
            counter.changeTotalStaff(admin.calculateIncome() - counter.getTotalStaff());
        }
        for (Building b : currentMap.listBuildings()) {
            staff += -b.getStaff();
            // count_bank_perfect_upgrade is added once, the first time any bank at upgrade level 5
            // is found, whether live, stored or in the stats store.
            if (!AchievementManager.getInstance().hasCounter("count_bank_perfect_upgrade")
                    && b.getId().equals("bank") && b.getUpgradeLevel() == 5) {
                AchievementManager.getInstance().addToCounter(1L, "count_bank_perfect_upgrade");
            }
        }

        ServiceLocator.getGameState();

        for (int i : currentMap.getCityIds()) {
            if (i != currentMap.getCityIndex() && isMapActivated(i)) {
                /** Other level */
                HashMap<String, Object> mapData = getMapData(i);
                if (mapData == null)
                    continue;
                ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) mapData
                        .get("buildings");
                for (HashMap<String, Object> data : buildings) {
                    if (!data.containsKey("name")) {
                        continue;
                    }
                    // An admin in a stored part sets total staff to 10 plus the first upgradelevel
                    // entries of array_staff_data. For example, 5,5,10 at level 2 gives 20,
                    // global_staff 50 makes 30, and global_staff_add is added after that.
                    if (data.get("name").equals("admin")) {
                        int levelUpgrade = data.containsKey("upgradelevel") ? ((Integer) data.get("upgradelevel")).intValue() : 0;
                        HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding((String) data.get("name"));
                        if (buildingInfo.containsKey("array_staff_data")) {
                            ArrayList<Integer> staffData = CommonUtils.parseIntList((String) buildingInfo.get("array_staff_data"));
                            int adminStaff = 10;
                            for (int level = 1; level <= levelUpgrade; level++) {
                                adminStaff += staffData.get(level - 1).intValue();
                            }
                            counter.changeTotalStaff((int) ((float) (int) ((ServiceLocator.getDataStore().getActiveBonusTotal("global_staff")
                                    / 100.0f + 1.0f) * adminStaff)
                                    + ServiceLocator.getDataStore().getActiveBonusTotalByType("global_staff_add", "add"))
                                    - counter.getTotalStaff());
                        }
                    }
                    if (!AchievementManager.getInstance().hasCounter("count_bank_perfect_upgrade")
                            && data.containsKey("name") && data.get("name").equals("bank")
                            && data.containsKey("upgradelevel")
                            && CommonUtils.toInt(data.get("upgradelevel")) == 5) {
                        AchievementManager.getInstance().addToCounter(1L, "count_bank_perfect_upgrade");
                    }
                    // Every named stored building adds its definition staff, reduced by
                    // enchantStaffReduction for its slots. Slots that are not a String[] count as
                    // none.
                    int baseStaff = CommonUtils.toInt(ServiceLocator.getStorageRegistry().getBuilding((String) data.get("name")).get("staff"));
                    Object temp;
                    String[] slots;
                    if (data.containsKey("slots") && (temp = data.get("slots")) instanceof String[]) {
                        slots = (String[]) temp;
                    } else {
                        slots = null;
                    }
                    staff += -Building.applyEnchant(baseStaff, slots, "enchantStaffReduction");
                }
            }
        }
        // Stats store objects add their definition staff and can also award the perfect bank
        // counter.
        for (HashMap<String, Object> tempBuilding : ServiceLocator.getStatsStore().getObjects()) {
            HashMap<String, Object> buildingInfo = ServiceLocator.getStorageRegistry().getBuilding((String) tempBuilding.get("name"));
            if (buildingInfo.containsKey("staff")) {
                staff += -CommonUtils.toInt(buildingInfo.get("staff"));
            }
            if (!AchievementManager.getInstance().hasCounter("count_bank_perfect_upgrade")
                    && tempBuilding.containsKey("name") && tempBuilding.get("name").equals("bank")
                    && tempBuilding.containsKey("upgradelevel")
                    && CommonUtils.toInt(tempBuilding.get("upgradelevel")) == 5) {
                AchievementManager.getInstance().addToCounter(1L, "count_bank_perfect_upgrade");
                if (!AchievementManager.getInstance().hasCounter("count_bank_perfect_upgrade")) {
                }
            }
        }

        // Used staff is changed by -(staff - used), the same delta form as energy use.
        counter.changeStaff(-(staff - counter.getUsedStaff()));
    }

    public boolean isBuildingActive(Building building) {
        return building.isProducing();
    }

    /** Updates number of ready-to-get-coins-buildings counter */
    public void updatePayableCount() {
        int count = 0;

        for (Building b : currentMap.listBuildings()) {
            // Only live buildings that have accumulated profit and are producing are counted;
            // stored parts are not.
            if (b.getAccumulatedProfit() > 0 && isBuildingActive(b)) {
                ++count;
            }
        }
        AchievementManager.getInstance().setCounter(count, "count_can_pay_buildings");
    }

    public void updateAdminCounters() {
        // On part 0, the admin's upgrade level is copied into count_admin_upgrade_level.
        if (getCurrentMapIndex() == 0) {
            AchievementManager.getInstance().setCounter(((AdminBuilding) currentMap.getBuildingList().findById("admin")).getUpgradeLevel(),
                    "count_admin_upgrade_level");
        }
        // For unit sizes 0 to 4, count_now_buildings_<part+1>_<size> is filled only while it reads
        // negative. The first match calls addToCounter(0) and each match adds 1, so a counter is
        // counted at most once per session.
        for (int i = 0; i < 5; ++i) {
            String name = "count_now_buildings_" + String.valueOf(currentMapIndex + 1) + "_" + String.valueOf(i);
            if (AchievementManager.getInstance().getCounter(name) < 0L) {
                for (Building building : ServiceLocator.getSceneHost().getBuildingList().getItems()) {
                    if (building.getUnitSize() == i) {
                        if (AchievementManager.getInstance().getCounter(name) < 0L) {
                            AchievementManager.getInstance().addToCounter(0L, name);
                        }
                        AchievementManager.getInstance().addToCounter(1L, name);
                    }
                }
            }
        }
    }

    /**
     * deactivateFlag clears the given bits and setFlag sets them; a mask can hold several bits.
     */
    @Override
    public void deactivateFlag(int flag) {
        flags &= ~flag;
    }

    @Override
    public void setFlag(int flag) {
        flags |= flag;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * 0 when payments is null.
     */
    @Override
    public int getPaymentCount() {
        if (payments != null)
            return payments.size();
        else
            return 0;
    }

    /**
     * Adds purchased money and shows either the gift dialog for the shop item or a plain deposit message.
     */
    public void depositMoney(int sumPlus, int moneyType, String productID, String orderID) {
        String paramsName;
        // moneyType 2 credits money2; every other value credits money1.
        if (moneyType == 2) {
            playerStats.changeMoney2(sumPlus, true);
            paramsName = "money2";
        } else {
            paramsName = "money1";
            playerStats.changeMoney1(sumPlus, true);
        }
        // Analytics gets the raw amount and the currency name.
        AnalyticsWrapper.trackPurchase(0, "", orderID, sumPlus, paramsName);

        ItemReward item;
        ArrayList<RewardItem> resultGifts;
        // Gifts come only when setGifts supplied an entry for this product. count_bonus_bank is
        // counted only while no luckyStar event exists.
        if (shopItems != null && (item = shopItems.get(productID)) != null) {
            resultGifts = bonuses.grantRewards(item);
            if (ServiceLocator.getItemRegistry().findByName("luckyStar") == null) {
                AchievementManager.getInstance().addToCounter(1L, "count_bonus_bank");
            }
        } else {
            resultGifts = null;
        }
        // With at least one gift the gift dialog shows the amount. Otherwise a plain alert shows
        // the deposited sum.
        if (resultGifts != null && resultGifts.size() > 0) {
            String title = org.cocos2d.g.c.g().b().getResources().getString(
                    moneyType == 2 ? R.string.addedGoldenPiastresWithGiftText
                            : R.string.addedIslandBucksWithGiftText);
            BuyGiftHelper.show(productID, String.format(title, Integer.valueOf(sumPlus)), resultGifts, false);
        } else {
            String text = org.cocos2d.g.c.a.getString(R.string.depositMoneyText);
            int stringId = moneyType == 2 ? R.string.addedGoldenPiastresText : R.string.addedIslandBucksText;
            AlertDialogHelper.show(text, org.cocos2d.g.c.a.getString(stringId, Integer.valueOf(sumPlus)),
                    org.cocos2d.g.c.a.getString(R.string.buttonOkText), null);
        }
    }

    @Override
    public void onPurchaseStarted(String productId) {
    }

    @Override
    public void onPurchaseFailed() {
    }

    /**
     * Handles a completed store purchase. It ignores an order id that is already recorded, records
     * the receipt, grants the product and reports the item to analytics, then asks for an upload
     * of unsent payments. Recording comes before granting, so the saveGame inside
     * onProductProvided already stores this payment.
     */
    @Override
    public void onPurchased(String productId, String orderId, long purchaseDate, String purchaseData,
                            String signedData, String signature) {
        // The same order delivered again grants nothing.
        if (hasOrder(orderId)) {
            return;
        }

        recordPayment(productId, orderId, purchaseDate, signedData, signature);

        onProductProvided(productId, orderId);

        HashMap<String, Object> info = Purchases.getInstance().getInfo(productId);
        double price = 0.0;
        String purchaseType;
        // Unknown products are reported with price 0 and type "0".
        if (info != null) {
            price = ((Number) info.get("price")).doubleValue();
            purchaseType = String.valueOf(CommonUtils.toInt(info.get("type")));
        } else {
            purchaseType = "0";
        }

        GoogleAnalyticsTracker.getInstance().addItem(new Item.Builder(orderId, productId, price, 1L).setItemName(productId).setItemCategory(purchaseType).build());
        GoogleAnalyticsTracker.getInstance().trackTransactions();

        Facebook3.logPurchase(price, productId);

        // The payments go to the server after the product is granted and saved.
        postPaymentSync();
    }

    private boolean hasOrder(String orderId) {
        // Linear scan by "orderid"; a null orderId never matches.
        for (HashMap<String, Object> data : payments) {
            String dataId = (String) data.get("orderid");
            if (dataId != null && dataId.equals(orderId)) {
                return true;
            }
        }

        return false;
    }

    protected void recordPayment(String productId, String orderID, long purchaseDate, String signedData,
                                 String signature) {
        // Keeps the player's exp, money and multiplier at purchase time with the receipt. Custom
        // products store a mult of 1 because onProductProvided does not scale their amounts.
        HashMap<String, Object> purchase = new HashMap<String, Object>(10);
        purchase.put("date", purchaseDate);
        purchase.put("orderid", orderID);
        purchase.put("exp", ServiceLocator.getSessionInfo().getExp());
        purchase.put("money1", ServiceLocator.getSessionInfo().getMoney1());
        purchase.put("money2", ServiceLocator.getSessionInfo().getMoney2());
        HashMap<String, Object> purchaseInfo = Purchases.getInstance().getInfo(productId);
        float multiplier = zoom;
        purchase.put("mult", purchaseInfo != null && purchaseInfo.containsKey("custom") ? 1.0f : multiplier);
        purchase.put("time", (int) AchievementManager.getInstance().getCounter("summ_online_time"));

        // When the price cannot be read, "price" is left out; copyField later sends it as an empty
        // string.
        try {
            HashMap<String, Object> info = Purchases.getInstance().getInfo(productId);
            if (info != null) {
                purchase.put("price", ((Number) info.get("price")).doubleValue());
            }
        } catch (Exception e) {
        }

        purchase.put("productid", productId);
        purchase.put("signature", signature);
        purchase.put("signedData", signedData);
        // payments is also iterated by the sync code, so appends take the same lock.
        synchronized (this) {
            payments.add(purchase);
        }
    }

    /**
     * Missing fields are sent as "", so every upload entry has the same keys.
     */
    private void copyField(HashMap<String, Object> dest, HashMap<String, Object> source, String field) {
        if (source.containsKey(field))
            dest.put(field, source.get(field));
        else
            dest.put(field, "");
    }

    /** Payments without an order id are identified as "unknown_<date>". */
    private String orderIdOrUnknown(String orderId, Object date) {
        // For example, an empty id with date 1234 becomes "unknown_1234", and one with no numeric
        // date becomes "unknown_nodate". onPaymentsSynced builds ids the same way, so the server's
        // accepted list matches.
        if (orderId == null || orderId.length() == 0) {
            if (date != null && date instanceof Number)
                orderId = "unknown_" + String.valueOf(((Number) date).longValue());
            else
                orderId = "unknown_" + "nodate";
        }
        return orderId;
    }

    /**
     * Collects up to 20 unsent payments, serializes them with Gson, URL-encodes the JSON as the
     * data parameter and starts one request to the social server URL. Success goes to
     * onPaymentsSynced. Failure only clears pendingRequest, so the next postPaymentSync tries
     * again.
     */
    private void sendPendingPayments() {
        if (pendingRequest != null)
            return; // Request already sent
        ArrayList<HashMap<String, Object>> notSent = new ArrayList<HashMap<String, Object>>();
        synchronized (this) {
            for (HashMap<String, Object> payment : payments) {
                // Payments the server has already accepted are skipped.
                Boolean sent = (Boolean) payment.get("sent");
                if (sent != null && sent)
                    continue;
                HashMap<String, Object> sendPayment = new HashMap<String, Object>();
                sendPayment.put("orderID", orderIdOrUnknown((String) payment.get("orderid"), payment.get("date")));
                sendPayment.put("playTime", payment.get("time"));
                sendPayment.put("packName", payment.get("productid"));
                sendPayment.put("purchaseDate", payment.get("date"));
                sendPayment.put("exp", payment.get("exp"));
                copyField(sendPayment, payment, "money1");
                copyField(sendPayment, payment, "money2");
                copyField(sendPayment, payment, "mult");
                copyField(sendPayment, payment, "price");
                copyField(sendPayment, payment, "currency");
                copyField(sendPayment, payment, "signature");
                copyField(sendPayment, payment, "signedData");
                if (payment.containsKey("amountGJB"))
                    copyField(sendPayment, payment, "amountGJB");
                // At most 20 per request. The rest go out with the follow-up sync that
                // onPaymentsSynced schedules after a success.
                if (notSent.size() < 20) // Do not send unlimited amounts of data
                    notSent.add(sendPayment);
                else
                    break;
            }
        }
        if (notSent.size() > 0) {
            // If encoding fails, the data parameter is sent empty.
            String json = new com.google.gson.Gson().toJson(notSent);
            String encodedJsonString = "";
            try {
                encodedJsonString = URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuilder postString = new StringBuilder(200);
            postString.append("staticAndroid");
            postString.append("&data=").append(encodedJsonString);
            String url = socialManager.getServerUrl();
            SocialManager.Callback callback = new SocialManager.Callback() {
                @Override
                public void onSuccess(Object payload) {
                    onPaymentsSynced(payload);
                }

                @Override
                public void onFailure() {
                    clearPendingRequest();
                }
            };
            // Stored so later calls wait until this request succeeds or fails.
            pendingRequest = new ServerRequest(org.cocos2d.g.c.g().b(), url, postString.toString(), 3, callback);
        }
    }

    /** Posts request to send payment */
    public void postPaymentSync() {
        // Sending always starts from the activity's UI thread, whoever calls this.
        org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendPendingPayments();
            }
        });
    }

    /** Updates payment info locally and sends request to update payments on server one more time in 10 seconds */
    private void onPaymentsSynced(Object module) {
        boolean postAgain = false;
        // Only a map response counts as an answer; anything else is handled like a failure.
        if (module != null && module instanceof HashMap) {
            // Cleared before the response is parsed, so the follow-up sync can start a new
            // request.
            pendingRequest = null;
            postAgain = true;
            try {
                HashMap<String, Object> responseDict = (HashMap<String, Object>) module;
                // data.accepted lists the order ids the server took. Matching payments are marked
                // sent and the game is saved, so they are not sent again after a restart.
                if (responseDict.containsKey("data")) {
                    responseDict = (HashMap<String, Object>) responseDict.get("data");
                    ArrayList<String> orders = (ArrayList<String>) responseDict.get("accepted");
                    if (orders != null) {
                        synchronized (this) {
                            for (HashMap<String, Object> payment : payments) {
                                String orderID = orderIdOrUnknown((String) payment.get("orderid"), payment.get("date"));
                                if (orders.contains(orderID))
                                    payment.put("sent", (Boolean) true);
                            }
                        }
                        saveGame();
                    }
                }
                // Another sync runs 10 s later, and it sends nothing once every payment is marked
                // sent.
                org.cocos2d.g.c.g().d().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postPaymentSync();
                    }
                }, 10000L);
            } catch (Exception e) {
                // A malformed response clears pendingRequest and schedules no follow-up.
                e.printStackTrace();
                postAgain = false;
            }
        }
        if (!postAgain)
            clearPendingRequest();
    }

    private void clearPendingRequest() {
        pendingRequest = null;
    }

    /**
     * Provides in-game product.
     */
    public void onProductProvided(String productID, String orderID) {
        // Set only by the bundle loop, to stop after the first item it provides.
        boolean provided = false;
        HashMap<String, Object> buyInfo = Purchases.getInstance().getInfo(productID);
        Log.v("Game", "productIsProvided: " + productID);
        double price;
        if (buyInfo != null) {
            int buyType = (Integer) buyInfo.get("type");
            price = ((Number) buyInfo.get("price")).doubleValue();
            // A product without "custom" is a currency pack. Base and bonus counts are each scaled
            // by the multiplier and rounded: basecount 100 and bonuscount 20 at 1.5 give 150 + 30
            // = 180.
            if (!buyInfo.containsKey("custom")) {
                int baseSum = Math.round(((Number) buyInfo.get("basecount")).floatValue() * zoom);
                int sum = Math.round(((Number) buyInfo.get("bonuscount")).floatValue() * zoom) + baseSum;
                buyInfo.get("price");
                // The preference stores the recorded payment count plus one.
                int paymentCount = getPaymentCount() + 1;

                SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("paymentsCount", paymentCount);
                editor.commit();

                // Type 2 adds to summ_piastres_purchased; every other type adds to
                // summ_dollars_purchased.
                if (buyType == 2) {
                    AchievementManager.getInstance().addToCounter(sum, "summ_piastres_purchased");
                } else {
                    AchievementManager.getInstance().addToCounter(sum, "summ_dollars_purchased");
                }

                depositMoney(sum, buyType, productID, orderID);

                // Each purchase made while the multiplier is not 1 also counts as a bonus bank.
                if (zoom != 1.0f)
                    AchievementManager.getInstance().addToCounter(1L, "count_bonus_bank");
                FunzayHelper.logPayment(productID, "USD", Double.valueOf(price), String.valueOf(buyType),
                        Double.valueOf(sum));
            } else if (buyType == 0) {
                // Custom type 0 is a bundle. Items that have a "type" are provided in order,
                // stopping after the first success unless chargeall is true.
                ArrayList<HashMap<String, Object>> customItems = (ArrayList<HashMap<String, Object>>) buyInfo
                        .get("items");
                Boolean chargeAllFlag = (Boolean) buyInfo.get("chargeall");
                Boolean chargeAll = chargeAllFlag == null ? Boolean.FALSE : chargeAllFlag;
                for (int i = 0; i < customItems.size(); ++i) {
                    if (!chargeAll && provided)
                        break;
                    Integer buyKind = (Integer) customItems.get(i).get("type");
                    if (buyKind != null)
                        provided = provideCustomPurchase(productID, orderID, customItems.get(i), buyKind.intValue());
                }
            } else {
                // Other custom types are a single item described by the product info itself.
                provideCustomPurchase(productID, orderID, buyInfo, buyType);
            }
        } else {
            price = 0.0;
        }

        // The event is sent for every product, even an unknown one.
        try {
            GoogleAnalyticsTracker.getInstance().trackEvent("Events", "BecameBuyer", "True", 0);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("productID", productID);
        OfferWall.getInstance().trackPayment(new Double(price));

        // Ends with send("m") and a save, so granted goods are stored together with the recorded
        // payment.
        ServiceLocator.getNetworkSender().send("m");
        saveGame();
    }

    /**
     * Provides one custom item by type and returns whether it did. Type 2 deposits the product's
     * piastrePurchases amount, 3 adds a ticket, 4 adds one certificate named by info.name, and 5
     * applies the product's event pack. Other types and missing data return false, which lets a
     * bundle try its next item.
     */
    private boolean provideCustomPurchase(String productID, String orderID, HashMap<String, Object> info,
                                          int buyType) {
        int tab = 0;
        if (buyType == 2) {
            // Type 2 needs an Integer entry for the product in piastrePurchases.
            if (piastrePurchases != null && piastrePurchases.containsKey(productID)) {
                Integer piastreSum = (Integer) piastrePurchases.get(productID);
                if (piastreSum != null) {
                    depositMoney(piastreSum.intValue(), 2, productID, orderID);
                    return true;
                }
            }
        } else if (buyType == 3) {
            AnalyticsWrapper.trackPurchase(0, "", orderID, 1, "ticket");
            playerStats.getResources().addTicket(productID, orderID);
            return true;
        } else if (buyType == 4) {
            // Without a name, the certificate is not provided and the method returns false.
            String certificate = (String) info.get("name");
            if (certificate != null) {
                playerStats.getResources().changeCert(certificate, 1);
                ServiceLocator.getSessionInfo().getResources().showCertificateFoundDialog(certificate);
                AnalyticsWrapper.trackPurchase(0, "", orderID, 1, "cert");
                return true;
            }
        } else if (buyType == 5) {
            // Type 5 packs come from piastrePurchases, keyed by product id, not from info.
            HashMap<String, Object> epack = (HashMap<String, Object>) piastrePurchases.get(productID);
            if (epack == null) {
                Log.e("handleCustomPurchase", "try to provide unknown purchase");
                return false;
            }
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) epack.get("items");
            if (items == null)
                return false;
            for (HashMap<String, Object> item : items) {
                ServiceLocator.getSessionInfo().applyReward(item);
                // With event_type, each applied item is logged with it and uses up one instance of
                // that event, marking the save for upload.
                if (epack.containsKey("event_type")) {
                    Analytics.getInstance().logEvent("event_purchases_dummy_done", "purchases", items, "event_type",
                            epack.get("event_type"));
                    GameEvent event = ServiceLocator.getItemRegistry().findByName((String) epack.get("event_type"));
                    if (event != null) {
                        ServiceLocator.getItemRegistry().decrement(event.getId());
                        markSaveNeeded();
                    }
                    continue;
                }
                Analytics.getInstance().logEvent("event_purchases_dummy_done", "purchases", items);
            }
            // An alertWindow may carry a listener with a tab and a window. For "warehouse", the
            // button opens the warehouse at that tab. Without a listener or a window, a plain
            // alert shows. Once an alert path runs, the event window is closed.
            try {
                if (epack.containsKey("alertWindow")) {
                    HashMap<String, Object> alertWindow = (HashMap<String, Object>) epack.get("alertWindow");
                    String title = (String) alertWindow.get("title");
                    String message = (String) alertWindow.get("message");
                    String buttonText = (String) alertWindow.get("button");
                    HashMap<String, Object> listenerParams = (HashMap<String, Object>) alertWindow.get("listener");
                    if (listenerParams != null) {
                        if (listenerParams.containsKey("tab"))
                            tab = (Integer) listenerParams.get("tab");
                        if (listenerParams.containsKey("window")) {
                            String windowType = (String) listenerParams.get("window");
                            if (windowType.equals("warehouse")) {
                                final int cachedTab = tab;
                                AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback() {
                                    @Override
                                    public void onClick() {
                                        WarehouseDialog.setTab(Integer.valueOf(cachedTab));
                                        WarehouseDialog.show();
                                    }
                                };
                                AlertDialogHelper.show(title, message, buttonText, callback, null, null, null);
                            } else {
                                windowType.equals("shop");
                            }
                        } else {
                            AlertDialogHelper.show(title, message, buttonText, null);
                        }
                    } else {
                        AlertDialogHelper.show(title, message, buttonText, null);
                    }
                    NotificationCenter.getInstance().postNotification("ActionCloseWindow", null, "eventWindow");
                }
            } catch (Exception e) {
            }
            // Returns true once the items are applied, even if the alert could not be shown.
            return true;
        }
        return false;
    }

    @Override
    public String getPurchaseSummary() {
        // Counts the products in every purchase list; a product's "id" must fall below this total
        // to be counted.
        ArrayList<Object> dollars = Purchases.getInstance().getDollars();
        ArrayList<Object> piastres = Purchases.getInstance().getPiastres();
        ArrayList<Object> superSale = Purchases.getInstance().getSuperSale();
        ArrayList<Object> tickets = Purchases.getInstance().getTickets();
        ArrayList<Object> masterpacks = Purchases.getInstance().getMasterpacks();
        ArrayList<Object> common = Purchases.getInstance().getCommon();
        int count = dollars.size() + piastres.size() + superSale.size()
                + tickets.size() + masterpacks.size() + common.size();
        int[] show = new int[count];
        for (int i = 0; i < count; ++i)
            show[i] = 0;
        synchronized (this) {
            for (HashMap<String, Object> payment : payments) {
                String productID = (String) payment.get("productid");
                // Each payment adds one to its product's slot. For example, two buys of id 3 and
                // one of id 0 give "0-1,3-2".
                int id = CommonUtils.toInt(Purchases.getInstance().getInfo(productID).get("id"));
                if (id >= 0 && id < count)
                    show[id]++;
            }
        }
        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < count; ++i) {
            if (show[i] > 0) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(String.format("%d-%d", Integer.valueOf(i), Integer.valueOf(show[i])));
            }
        }
        return sb.toString();
    }

    @Override
    public float getBonusMultiplier() {
        return bonusMultiplier;
    }

    @Override
    public int getHintValue() {
        return hintValue;
    }

    @Override
    public void setHintValue(int value) {
        // Modes 1 and 2 use the build-cost text; every other mode uses the destroy-cost text.
        int mode = BuildPlacementLayer.getInstance().getMode();
        boolean hintBuild = mode == 1 || mode == 2;
        int templateId = hintBuild ? R.string.buildCostText : R.string.destroyCostText;
        String msgToShow = String.format(org.cocos2d.g.c.g().b().getString(templateId), Integer.valueOf(value));

        // A value of 0 shows the plain destroy hint instead of a cost.
        if (value == 0) {
            IslandScene.getInstance().getManager().showHint(localize("destroyHint"));
        } else {
            IslandScene.getInstance().getManager().showHint(msgToShow);
        }
        hintValue = value;
    }

    /** Shows the player info dialog. */
    @Override
    public void pause() {
        // Builds a multi-line text of exp, staff, energy, luxury, app version and support id for
        // one info dialog.
        StringBuilder sb = new StringBuilder(200);
        sb.append(String.format(org.cocos2d.g.c.g().b().getString(R.string.gain_xp),
                Long.valueOf(ServiceLocator.getSessionInfo().getExp())));
        sb.append("\n");

        // The line with exp to the next level is left out at level 60 and above.
        if (ServiceLocator.getSessionInfo().getLevel() < 60) {
            sb.append(String.format(org.cocos2d.g.c.g().b().getString(R.string.next_level_xp_left),
                    Long.valueOf(ServiceLocator.getSessionInfo().getExpToNextLevel())));
            sb.append("\n");
        }

        String phrase = org.cocos2d.g.c.g().b().getString(R.string.totalStaffText);
        sb.append(String.format(phrase, Integer.valueOf(ServiceLocator.getCounterSource().getTotalStaff())));
        sb.append("\n");

        phrase = org.cocos2d.g.c.g().b().getString(R.string.usedStaffText);
        sb.append(String.format(phrase, Integer.valueOf(ServiceLocator.getCounterSource().getUsedStaff())));
        sb.append("\n");

        phrase = org.cocos2d.g.c.g().b().getString(R.string.totalEnergyText);
        sb.append(String.format(phrase, Integer.valueOf(ServiceLocator.getCounterSource().getEnergyUsed()),
                Integer.valueOf(ServiceLocator.getCounterSource().getEnergyLimit())));
        sb.append("\n");

        phrase = org.cocos2d.g.c.g().b().getString(R.string.luxurityText);
        sb.append(String.format(phrase, Long.valueOf(getLuxuryLevel())));
        sb.append("\n");

        Activity activity = org.cocos2d.g.c.g().b();
        // The version line appears only when both code and name could be read.
        int versionCode = -1;
        String versionName = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }

        if (versionCode >= 0 && versionName != null) {
            sb.append("\nGame version: " + versionName + " (build " + String.valueOf(versionCode) + ")" + "\n");
        }

        sb.append("Support ID: " + DeviceIds.getSupportId(org.cocos2d.g.c.a));

        String title = org.cocos2d.g.c.g().b().getString(R.string.infoTitleText);
        String okText = org.cocos2d.g.c.g().b().getString(R.string.buttonOkText);
        AlertDialogHelper.show(title, sb.toString(), okText, null, null, null);
    }

    public void updateFlagsAll() {
        // Skipped while visiting, so another island never changes the own counters.
        if (!visitingOther) {
            updatePayableBuildings();
            updateLuxuryLevel();
            updateAdminCounters();
        }
    }

    @Override
    public void refreshCounters() {
        resetBrokenBuildings();
        updatePayableCount();
    }

    public long getCounter(int counter) {
        long value = 0L;
        switch (counter) {
            case COUNTER_BUILDINGS:
                value = AchievementManager.getInstance().getCounter("count_luxury_level");
                break;
            case COUNTER_EXP:
                value = ServiceLocator.getSessionInfo().getExp();
                break;
            case COUNTER_MONEY:
                value = ServiceLocator.getCounterSource().getAmount();
                break;
            case COUNTER_AWARDS:
                value = AchievementManager.getInstance().getUnlockedSet().size();
                break;
            case COUNTER_FRIENDS:
                value = AchievementManager.getInstance().getCounter("counter_friends_count");
                break;
            // Accuracy weights green at 3 and yellow at 1: 4 green and 5 yellow give 17. Unknown
            // selectors give 0.
            case COUNTER_ACCURACY:
                value = AchievementManager.getInstance().getCounter("summ_precision_green_buck") * 3L
                        + AchievementManager.getInstance().getCounter("summ_precision_yellow_buck");
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public void sendProfileToServer() {
        // Nothing is sent before a game is loaded.
        if (!gameLoaded)
            return;

        // Public profile: stats, luxury, accuracy, active and finished quest ids, event ids, flags
        // and the social user ids when known.
        HashMap<String, Object> profile = new HashMap<String, Object>();
        profile.put("exp", new Long(getCounter(COUNTER_EXP)));
        profile.put("level", new Integer(ServiceLocator.getSessionInfo().getLevel()));
        profile.put("luxury", new Long(getCounter(COUNTER_BUILDINGS)));
        profile.put("money", new Long(getCounter(COUNTER_MONEY)));
        profile.put("awards", new Long(getCounter(COUNTER_AWARDS)));
        profile.put("accuracy", new Long(getCounter(COUNTER_ACCURACY)));
        profile.put("totalMoney", new Long(AchievementManager.getInstance().getCounter("count_money1")));
        profile.put("saveID", new String(ServiceLocator.getSessionInfo().getSaveId()));
        profile.put("quests", questTracker.getActiveQuestIds());
        profile.put("events", events.getActiveIds());
        profile.put("flags", ServiceLocator.getSessionInfo().getFlags());
        profile.put("craftBuildingLevel", new String(CraftBuilding.buildKey()));
        // restore=1 is added while the refresh bit is set.
        if ((flags & GID_FLAG_REFRESH_PROFILE) != 0) {
            profile.put("restore", 1);
        }
        profile.put("finished_quests", questTracker.getCompletedIds());
        if (ServiceLocator.getSessionInfo().getFacebookUserId() != null)
            profile.put("facebookId", ServiceLocator.getSessionInfo().getFacebookUserId());
        if (ServiceLocator.getSessionInfo().getTwitterUserId() != null)
            profile.put("twitterId", ServiceLocator.getSessionInfo().getTwitterUserId());

        socialManager.syncData(profile);
    }

    /** Checks if server games version is not greater than mobile version. Shows warning dialog to user in case server games version is greater. */
    protected boolean checkVersion(HashMap<String, Object> data) {
        Integer server = (Integer) data.get("version");
        // A missing version fails too. For example, server 120 against app 118 shows the
        // low-version warning and returns false.
        if (server != null && server.intValue() <= appVersionCode) {
            return true;
        }
        Activity activity = org.cocos2d.g.c.g().b();
        String title = activity.getString(R.string.lowVersionTitle);
        String msgText = activity.getString(R.string.lowVersionText);
        String buttonText = activity.getString(R.string.buttonOkText);
        AlertDialogHelper.show(title, msgText, buttonText, null);
        return false;
    }

    @Override
    public String getSaveName() {
        return islandName;
    }

    /** Switches to another user's island */
    protected void loadIsland(String islandName, HashMap<String, Object> data) {
        NotificationCenter.getInstance().postNotification("NotifyIslandLoading", null, null);
        loading = false;
        // The own game is saved only when coming from the own island; the visited island is never
        // saved.
        if (!visitingOther) {
            saveGame();
        }
        visitingOther = true;
        this.islandName = islandName;
        loading = false;
        // Kept so loadMap can load the visited island's other part later.
        pendingGameData = data;
        IslandScene.getInstance().showShopView();
        // A visit always starts on the visited island's part 0.
        loadMapFromSave(data, 0);
        // The overlay is closed on the activity's UI thread.
        org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /** Asynchronously start loading of other user's island */
    @Override
    public void visitIsland(final String islandId) {
        // Server id 0 is used.
        visitIslandInternal(islandId, 0);
    }

    /** Asynchronously start loading of other user's island */
    public void visitIslandInternal(final String islandId, final int serverId) {
        // The player's own id is ignored. loading stays true until the fetch fails or
        // loadIslandDelayed and loadIsland clear it.
        if (islandId.equals(socialManager.getPlayerId()))
            return;
        loading = true;
        SocialManager.Callback callback = new SocialManager.Callback() {
            @Override
            public void onSuccess(Object data) {
                FunzayHelper.onVisitStarted();
                loadIslandDelayed(islandId, data);
            }

            @Override
            public void onFailure() {
                // On failure loading is cleared, so saving works again.
                loading = false;
                org.cocos2d.c.d.b().a(true);
                Log.v("Game", "goto player failed");
            }
        };

        socialManager.fetchUser(islandId, callback);
    }

    /** Asynchronously (opengl thread) return from island to main window */
    @Override
    public void returnToHome() {
        org.cocos2d.opengl.h.a().a(new org.cocos2d.opengl.h.a_2() {
            @Override
            public void a(GL10 gl) {
                // Only acts while visiting; otherwise the callback does nothing.
                if (visitingOther) {
                    // Arms an overlay that opens after one second if the reload is still running;
                    // the hideLoading posted at the end closes it.
                    pendingSwitch = true;
                    loading = true;
                    pendingGameData = null;
                    org.cocos2d.g.c.g().d().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String text = org.cocos2d.g.c.g().b().getResources()
                                    .getString(R.string.loadingIslandText);
                            showLoadingThenLoad(text, null);
                        }
                    }, 1000L);
                    // -1 forces switchMap to rebuild part 0 even when the visited island was shown
                    // on part 0.
                    currentMapIndex = -1;
                    switchMap(0, false);
                    removeGuestMap();
                    // visitingOther is cleared and map0 is loaded under the same lock saveGame
                    // holds, so a save never sees half of the return.
                    synchronized (IslandGameManager.this) {
                        visitingOther = false;

                        // Same index check as loadMap, now on the own part 0.
                        if (currentMapIndex != currentMap.getCityIndex()) {
                            String message = String.format("wrong map idx's: %d != %d",
                                    Integer.valueOf(currentMapIndex), Integer.valueOf(currentMap.getCityIndex()));
                            throw new GameStateException(message);
                        }

                        // Restores the own main part from the last stored map0. The player always
                        // comes back on part 0.
                        applyMapState(maps.get("map" + 0));

                        islandName = null;
                        IslandScene.getInstance().showWorldView();
                        loading = false;
                        /** check completed friend quests */
                        questTracker.update();
                        // The friend-quest check and the wonder quests run only once the own
                        // island is live again.
                        updateWonderQuests();
                    }
                    NotificationCenter.getInstance().postNotification("NotifyMapSwitched", null, null);
                    NotificationCenter.getInstance().postNotification("NotifyMapLoaded", null, null);
                    // Posted so the overlay closes after the map notifications.
                    org.cocos2d.g.c.g().d().post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            FunzayHelper.onVisitFinished();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void takeScreenshot() {
        org.cocos2d.e.d scene = org.cocos2d.g.c.g().e();
        // Nothing happens unless the object from org.cocos2d.g.c.g().e() is a ScreenshotNode. A
        // capture opens the share dialog with the bitmap, and a failure shows an error alert.
        if (scene instanceof ScreenshotNode) {
            ScreenshotNode capture = (ScreenshotNode) scene;
            ScreenshotNode.CaptureCallback callback = new ScreenshotNode.CaptureCallback() {
                @Override
                public void onCaptured(Bitmap bitmap) {
                    String title = org.cocos2d.g.c.g().b().getString(R.string.screenshotQueryTitleText);
                    String msg = org.cocos2d.g.c.g().b().getString(R.string.screenshotQueryMessageTextAllNetworks);
                    ScreenshotDialog.show(title, msg, bitmap);
                }

                @Override
                public void onFailed() {
                    Activity activity = org.cocos2d.g.c.g().b();
                    String title = activity.getString(R.string.error);
                    String msg = activity.getString(R.string.screenshotError);
                    String closeText = activity.getString(R.string.buttonCloseText);
                    AlertDialogHelper.show(title, msg, closeText, null);
                }
            };
            capture.requestCapture(callback);
        }
    }

    /**
     * Values are strings. The meta is saved with the profile and handed to the backups.
     */
    public HashMap<String, Object> getMetaMap() {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        meta.put("exp", String.valueOf(playerStats.getExp()));
        meta.put("level", String.valueOf(playerStats.getLevel()));
        meta.put("money1", String.valueOf(playerStats.getMoney1()));
        meta.put("money2", String.valueOf(playerStats.getMoney2()));
        return meta;
    }

    public HashMap<String, Object> getNewGameMeta() {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        meta.put("exp", 0);
        meta.put("level", 1);
        // A new game's meta stores money1 from the bucksInNewGame value as a string, while exp,
        // level and money2 stay integers.
        Integer money1 = (Integer) ServiceLocator.getValueProvider().getValue("bucksInNewGame");
        meta.put("money1", String.valueOf(money1));
        meta.put("money2", 0);
        return meta;
    }

    @Override
    public void reportWarning(String message) {
        if (message != null) {
            String message2 = "";
            try {
                message2 = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
            }
            StringBuilder params = new StringBuilder(200);
            // Posts a warnReport with the URL-encoded message; if encoding fails, the message is
            // sent empty.
            params.append("warnReport").append("&mes=").append(message2).append("&type=0");
            RequestManager.getInstance().post(Advertising.reportUrl, params.toString(), 0, 1, null);
        }
    }

    private void applySaveState(ArrayList<SaveManager.LoadError> errors) {
        for (SaveManager.LoadError error : errors) {
            // Load error code 2 adds player flag 2, and code 3 is reported to the server.
            if (error.getErrorCode() == 2) {
                playerStats.addFlag(2);
            } else if (error.getErrorCode() == 3) {
                reportWarning(error.getErrorMessage());
            }
        }
    }

    private void applyPlatformFlags() {
        // Detected bit 1 becomes player flag 4 and bit 2 becomes flag 8192; unavailable billing
        // adds flag 16384.
        int detected = cooldowns.getDetectedFlags();
        if ((detected & 1) != 0)
            playerStats.addFlag(4);
        if ((detected & 2) != 0)
            playerStats.addFlag(8192);
        if (!((IslandActivity) org.cocos2d.g.c.g().b()).getBillingService().isAvailable())
            playerStats.addFlag(16384);
    }

    /**
     * Loads local saved game if exists.
     */
    public void onResumeSave() {
        ArrayList<SaveManager.LoadError> errors = new ArrayList<SaveManager.LoadError>();
        // Errors found while loading are applied before the profile itself.
        HashMap<String, Object> data = saveStorage.loadAnyProfile(errors);
        final Activity activity = org.cocos2d.g.c.g().b();

        applySaveState(errors);
        if (data != null) {
            HashMap<String, Object> metaData;
            // After a good load, the profile is backed up with its meta, the save is marked and
            // uploaded, platform flags are set and the payment sync restarts.
            if (applyGameState(data)) {
                metaData = getMetaMap();
                saveStorage.backupProfile(metaData);
                markSaveNeeded();
                uploadSaveIfNeeded();
                applyPlatformFlags();
                postPaymentSync();
                if (saveStorage.isVersionChanged()) {
                    NotificationCenter.getInstance().postNotification("NotifyGameUpdated", null, null);
                }
            } else {
                // A profile that fails to load starts a new game, and the backup offer still
                // follows with the new-game meta.
                metaData = getNewGameMeta();
                // Showing that player has to start a new game.
                startNewGameFallback();
            }
            // With an invalid second part, the warning replaces the backup offer.
            if (islandPartValid) {
                new BackupController(saveStorage, activity).showNext(metaData);
            } else {
                AlertDialogHelper.show(localize("warningTitleText"), localize("non_valid_second_island_warning"),
                        localize("buttonOkText"), null);
            }
        } else if (saveStorage.isFirstRun()) {
            // On the first run a new game starts. Later runs with no profile open the backup
            // restore instead.
            startNewGameFallback();
        } else {
            new BackupController(saveStorage, activity).open(true, getNewGameMeta());
        }

        FunzayHelper.init(this, new ClientInfo(RequestManager.getInstance().getUserId(),
                RequestManager.getInstance().getAuthToken(), ServiceLocator.getSessionInfo().getLevel()));
        Analytics.getInstance().startSession();
        Analytics.getInstance().sendQueued();
        // The offer wall's offers wait in referral windows, which show once the level is set.
        ReferralDialog.register();
        // Offers from the offer wall are queued as referral windows.
        OfferWall.getInstance().requestOffers(null, new OfferListener() {
            @Override
            public void onOffersLoaded(ArrayList<Offer> offers, ArrayList<Transaction> transactionQueue) {
                for (Offer offer : offers)
                    ReferralDialog.enqueue(offer, null);
            }

            @Override
            public void onError(String message) {
                Log.e("OFFER", message);
            }
        });
        org.cocos2d.g.c.g().d().post(new Runnable() {
            @Override
            public void run() {
                socialManager.onGameStarted();
            }
        });
        // Reports the install while the firstRunRequestSended preference is not true.
        ensureFirstRunRequest();

        // The money earned during the last session is reported and recorded, then cleared.
        long sessionMoney = CounterStorage.getInstance().getValue("count_money1_per_session");
        SocialSharing.reportSessionIncome(sessionMoney);
        SocialSharing.updateSessionRecord(sessionMoney);
        CounterStorage.getInstance().removeValue("count_money1_per_session");
    }

    private void ensureFirstRunRequest() {
        SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
        if (!preferences.getBoolean("firstRunRequestSended", false)) {
            RequestManager.getInstance().reportInstall();
        }
    }

    private boolean hasRequiredBuildings() {
        // Checks the stored part 1. It is invalid if it contains pier, admin or hotel_atlass, or
        // lacks any of bridge, pharos and admin2. No stored part or no buildings list counts as
        // valid. For example, just bridge and pharos gives false.
        HashMap<String, Object> mapState = getMapData(1);
        if (mapState != null) {
            ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) mapState.get("buildings");
            if (buildings == null)
                return true;
            ArrayList<String> mainBuildings = new ArrayList<String>();
            mainBuildings.add("pier");
            mainBuildings.add("admin");
            mainBuildings.add("hotel_atlass");
            ArrayList<String> regionBuildings = new ArrayList<String>();
            regionBuildings.add("bridge");
            regionBuildings.add("pharos");
            regionBuildings.add("admin2");
            for (HashMap<String, Object> b : buildings) {
                String name = (String) b.get("name");
                if (name != null) {
                    if (mainBuildings.contains(name))
                        return false;
                    else if (regionBuildings.contains(name))
                        regionBuildings.remove(name);
                }
            }
            if (regionBuildings.size() > 0)
                return false;
        }

        return true;
    }

    @Override
    public void startNewGame(boolean launched) {
        // Resets every manager, counter, preference and map to a fresh game on part 0, then marks
        // the game loaded and makes a new save id. Each manager is reset in place when present and
        // created when null.
        if (launched)
            GoogleAnalyticsTracker.getInstance().trackEvent("Events", "NewGame", "Started", 0);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("NewGame", "started");
        NotificationCenter.getInstance().postNotification("ActionNewGame", null, null);

        // The multiplier, flags and cooldowns go back to their starting values.
        zoom = 1.0f;
        flags = 0x0;
        cooldowns.clear();

        playerStats.resetProgress();

        AchievementManager.getInstance().reset();
        AchievementManager.getInstance().setListener(this);

        CounterStorage.getInstance().clearValues();
        // Counters are reset, then seeded with the starting money and zeroed random-event
        // counters.
        AchievementManager.getInstance().addToCounter(playerStats.getMoney1(), "count_money1");
        AchievementManager.getInstance().addToCounter(playerStats.getMoney2(), "count_money2");
        AchievementManager.getInstance().addToCounter(0L, "counter_random_event_collect");
        AchievementManager.getInstance().addToCounter(0L, "counter_random_event_repair");

        SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
        int maxRates = 5;
        // The prompt count is capped at 5 and rateItUsed is cleared, so a new game can be asked to
        // rate again.
        int rateCount = Math.min(maxRates, preferences.getInt("rateItCount", 0));
        SharedPreferences.Editor editor = preferences.edit();

        // The marathon streak restarts from now.
        resetLastMarathon();
        editor.putInt("playerNameChanged", 0);
        editor.putInt("publicNameChanged", 0);
        editor.putBoolean("rateItUsed", false);
        editor.putInt("rateItCount", rateCount);
        editor.commit();

        String stampName = String.format("stamp_level%d", Integer.valueOf(playerStats.getLevel()));
        // stamp_level<level> records the current wall-clock time in seconds.
        AchievementManager.getInstance().addToCounter((int) (System.currentTimeMillis() * 0.001f), stampName);

        if (events == null) {
            events = new EventManager();
        } else {
            events.reset();
        }

        if (socialManager == null) {
            socialManager = new SocialNetworkClient();
        } else {
            socialManager.reset();
        }

        if (bonuses == null) {
            bonuses = new BonusManager();
        } else {
            bonuses.clearAll();
        }

        if (enchants == null) {
            enchants = new EnchantManager();
        } else {
            enchants.clear();
        }

        if (questTracker == null) {
            questTracker = new QuestTracker();
        } else {
            questTracker.reset();
        }

        TimeManager.getInstance().reset();
        // The table is cleared first, so part 0 is built from defaults (clear=true) with part 0
        // and its water region activated.
        maps.clear();
        currentMapIndex = -1;
        activateMap(0);
        activateWaterRegion(0);
        switchMap(0, true);

        if (treasureMaps == null) {
            treasureMaps = new TreasureMaps();
        } else {
            treasureMaps.reset();
        }

        if (chests == null) {
            chests = new ChestManager();
            chests.init();
        } else {
            chests.reset();
        }
        if (expansion == null) {
            expansion = new ExpansionState();
            expansion.init();
        } else {
            expansion.reset();
        }

        // Gift data from an earlier profile is dropped.
        shopItems = null;
        updateFlagsAll();
        // A new game's second part counts as valid.
        islandPartValid = true;
        ServiceLocator.getSessionInfo().setSecondIslandValid(true);
        Tutorial.getInstance().reset();
        Analytics.getInstance().reset();
        // Set last, so saveGame stays blocked while the reset is still running.
        gameLoaded = true;
        ServiceLocator.getSessionInfo().generateSaveId(org.cocos2d.g.c.a);
    }

    @Override
    public boolean isGameLoaded() {
        return gameLoaded;
    }

    /**
     * The first award after this is due a day later.
     */
    @Override
    public void resetLastMarathon() {
        lastMarathonTime = (int) TimeManager.getTime();
        marathonDay = 0;
    }

    private void startNewGameFallback() {
        startNewGame(true);
    }

    private void showSaveFailedToast() {
        final Activity activity = org.cocos2d.g.c.g().b();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Game save failed. Maybe you have not enough internal memory?", 5).show();
            }
        });
    }

    @Override
    public void saveGame() {
        // Skipped while saveLocked is set, before a game is loaded, or while an island is loading.
        // The write holds the manager's lock, which returnToHome also takes.
        if (!saveLocked && gameLoaded && !loading) {
            synchronized (this) {
                Analytics.getInstance().onSave();
                HashMap<String, Object> saveData = saveGameState();
                // If the write fails, a toast is shown on the UI thread and the game keeps
                // running.
                if (!saveStorage.saveProfile(saveData)) {
                    showSaveFailedToast();
                } else {
                    Log.v("island", "game successfully saved");
                }
            }
        }
    }

    /** Offers restoring from backup; reason 2 first warns that the island is broken. */
    @Override
    public void handleBrokenSave(final int reason) {
        final Activity activity = org.cocos2d.g.c.g().b();
        // Reason 2 shows the broken-island warning first, and its callback opens the backup
        // restore with the same reason.
        if (reason == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            new BackupController(saveStorage, activity).open(false, getMetaMap(), reason);
                        }
                    };
                    Resources resources = activity.getResources();
                    String text = resources.getString(R.string.broken_island_text);
                    new AlertDialogHelper(resources.getString(R.string.warningTitleText), text,
                            resources.getString(R.string.buttonOkText), callback, null, callback, callback, false)
                            .setInfoHtml(text);
                }
            });
        } else {
            // Every other reason opens the backup restore at once.
            new BackupController(saveStorage, activity).open(false, getMetaMap(), reason);
        }
    }

    @Override
    public String getSavePath() {
        return saveStorage.getProfileFileName();
    }

    @Override
    public void onIslandReady() {
        updateWonderQuests();
        treasureMaps.check();
    }

    @Override
    public void onMapChange() {
        updateWonderQuests();
    }

    @Override
    public void onQuestCompleted(String questId) {
        if (questId.equals("quest_between_tutor_and_7lvl_4")) {
        }
        updateWonderQuests();
    }

    public boolean applyGameState(HashMap<String, Object> data) {
        HashMap<String, Object> profile;
        // Accepts a wrapper with a "profile" key or the profile itself. A value that is not a map
        // becomes null, which applyProfileParts rejects.
        if (data.containsKey("profile")) {
            profile = null;
            try {
                profile = (HashMap<String, Object>) data.get("profile");
            } catch (Exception e) {
            }
        } else {
            profile = data;
        }
        // The profile is applied under the manager's lock.
        boolean loaded;
        synchronized (this) {
            loaded = applyProfileParts(profile);
        }
        gameLoaded = loaded;
        // Player flag 4096 records whether the stored part 1 fails hasRequiredBuildings. After
        // that, a failing part can still count as valid through the session's secondIslandValid
        // flag.
        islandPartValid = hasRequiredBuildings();
        if (!islandPartValid)
            playerStats.addFlag(4096);
        else
            playerStats.removeFlag(4096);
        if (!islandPartValid) {
            islandPartValid = ServiceLocator.getSessionInfo().isSecondIslandValid();
        }
        // Posted whether or not loading succeeded.
        NotificationCenter.getInstance().postNotification("NotifyGameLoaded", null, null);
        return loaded;
    }

    @Override
    public boolean loadProfileAndNotify(HashMap<String, Object> data, int loadServerFailed) {
        boolean loaded = applyGameState(data);
        // The refresh bit is set even when the profile fails to load.
        if (loadServerFailed == 2)
            setFlag(GID_FLAG_REFRESH_PROFILE);
        return loaded;
    }

    public boolean applyProfileParts(HashMap<String, Object> data) {
        // Restores the game in a fixed order: payments and flags, the maps table, part 0 built and
        // loaded, achievements and counters, default buildings, state, the tutorial, then quests,
        // prompts and the marathon. A null or broken profile, a map load exception or a failed
        // tutorial returns false; what was already applied stays.
        if (data == null) {
            return false;
        }
        if (Tutorial.isSaveBroken(data)) {
            return false;
        }

        HashMap<String, Object> state = (HashMap<String, Object>) data.get("state");

        // Payments and flags are taken from the profile before the maps.
        if (data.get("payments") == null) {
            payments = new ArrayList<HashMap<String, Object>>();
        } else {
            payments = (ArrayList<HashMap<String, Object>>) data.get("payments");
        }
        if (data.containsKey("piastrePurchases")) {
            piastrePurchases = (HashMap<String, Object>) data.get("piastrePurchases");
        }
        if (data.containsKey("_specialFlags")) {
            flags = (Integer) data.get("_specialFlags");
        }

        // Version 50 and later keep every part in "maps". Older saves have a single "map", which
        // is moved into map0 together with the shared state and its warehouse.
        if (((Integer) data.get("version")).intValue() >= 50) {
            maps = (HashMap<String, HashMap<String, Object>>) data.get("maps");
        } else {
            HashMap<String, Object> profile = (HashMap<String, Object>) data.get("map");
            profile.put("state", state);
            profile.put("warehouse", (HashMap<String, Object>) state.get("warehouse"));
            maps.put("map0", profile);
        }

        // -1 forces part 0 to be rebuilt.
        currentMapIndex = -1;

        switchMap(0, false);

        HashMap<String, Object> achievements = (HashMap<String, Object>) data.get("achievements");
        AchievementManager.getInstance().setListener(this);
        AchievementManager.getInstance().load(achievements);

        CounterStorage.getInstance().setValues((HashMap<String, Object>) data.get("gameCounters"));

        // The freshly built map must report part 0 before it gets map0's data.
        if (0 != currentMap.getCityIndex()) {
            String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(0),
                    Integer.valueOf(currentMap.getCityIndex()));
            throw new GameStateException(message);
        }

        try {
            currentMap.load(maps.get("map" + 0));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Building trader = (Building) currentMap.getBuildingList().findById("trader");
        Building idol = (Building) currentMap.getBuildingList().findById("idol");

        // A save with neither trader nor idol gets both: a trader at (46, 70) in state 2 and an
        // idol at (52, 72) in state 3. Each is created, placed and given a state, then passed to
        // removeObject, the same steps ensureBridge uses.
        if (trader == null && idol == null) {
            Building building = currentMap.createBuilding("trader");
            building.setPosition(46, 70);
            building.setState(2);
            currentMap.removeObject(building);
            building = currentMap.createBuilding("idol");
            building.setPosition(52, 72);
            building.setState(3);
            currentMap.removeObject(building);
        }

        // The bridge check and the refresh come before the state managers load, and buildings on
        // forbidden cells are moved only after that.
        ensureBridge();
        currentMap.refresh();
        loadState(state);
        removeInvalidBuildings();

        Tutorial.getInstance().load(data);
        // A failed tutorial aborts the load after everything else has been applied.
        if (Tutorial.hasFailed())
            return false;

        updateWonderQuests();
        updateFlagsAll();
        CraftActions localMapController = IslandScene.getInstance().getSceneLayer();
        // The camera centers on the admin building only after the tutorial is completed.
        if (Tutorial.getInstance().isCompleted()) {
            localMapController.centerOnBuilding((Building) currentMap.getBuildingList().findById("admin"));
        }

        checkRatePrompt();

        // When game_counter_forbidden_cells_cleaned is 1, its message is shown once and the
        // counter is removed.
        if (CounterStorage.getInstance().getValue("game_counter_forbidden_cells_cleaned") == 1L) {
            AlertDialogHelper.show(localize("warningTitleText"), localize("forbidden_cells_cleaned_message"),
                    localize("buttonOkText"), new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                        }
                    }, null);
            CounterStorage.getInstance().removeValue("game_counter_forbidden_cells_cleaned");
        }

        Integer mtime = (Integer) data.get("lastMarathon");
        // Older saves kept the marathon in preferences. The values are moved into memory and
        // removed there, so the next save stores them with the profile.
        if (mtime == null) {
            SharedPreferences preferences = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
            lastMarathonTime = preferences.getInt("lastMarathon", 0);
            marathonDay = preferences.getInt("marathonDay", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("lastMarathon");
            editor.remove("marathonDay");
            editor.commit();
        } else {
            lastMarathonTime = mtime;
            marathonDay = (Integer) data.get("marathonDay");
        }

        // A due marathon award is paid right after loading.
        tryGrantMarathon();
        NotificationCenter.getInstance().postNotification("NotifyMapLoaded", null, Integer.valueOf(currentMapIndex));
        return true;
    }

    /** Moves buildings standing on forbidden cells back to the warehouse. */
    private void removeInvalidBuildings() {
        // Only part 0 is checked, and buildings that cannot move to the warehouse stay where they
        // are.
        if (ServiceLocator.getSceneHost().getCityIndex() == 0) {
            for (TilePoint point : currentMap.getReservedCells()) {
                MapBuilding obj = currentMap.getObjectAt(point);
                if (obj instanceof Building && ((Building) obj).canMoveToWarehouse()) {
                    currentMap.removeObject(obj);
                    obj.removeFromMap();
                    ServiceLocator.getStatsStore().storeBuilding((Building) obj);
                    Log.e("CELLS", "forbidden cells: x = " + String.valueOf(point.tileX) + ", y = "
                            + String.valueOf(point.tileY) + ", name = " + obj.getId());
                }
            }
        }
    }

    @Override
    public int getCurrentMapIndex() {
        return currentMapIndex;
    }

    private void ensureBridge() {
        Building building = (Building) currentMap.getBuildingList().findById("bridge");
        // A missing bridge is created only on part 0, at (78, 8) in state 2.
        if (building == null && currentMapIndex == 0) {
            building = currentMap.createBuilding("bridge");
            building.setPosition(currentMapIndex == 0 ? new TilePoint(78, 8) : new TilePoint(1, 86));
            building.setState(2);
            currentMap.removeObject(building);
        }
    }

    /**
     * Handles the state of wonder quests. Adds/removes the wonder girl,
     * starts the stage 1 quest when allowed.
     */
    public void updateWonderQuests() {
        // Only on the own island's part 0.
        if (visitingOther || currentMapIndex != 0)
            return;
        HashMap<String, Object> worldWonder = (HashMap<String, Object>) ServiceLocator.getValueProvider()
                .getValue("world_wonder_girl");
        if (worldWonder != null) {
            ((Integer) worldWonder.get("level")).intValue();
            if (Tutorial.getInstance().isCompleted()) {
                FriendList quests = ServiceLocator.getFriendList();
                boolean stage1 = quests.isQuestFinished("quest_world_wonder_stage_1");
                boolean betweenQuest = quests.isQuestFinished("quest_between_tutor_and_7lvl_" + "4");
                // betweenQuest also counts as done at level 7 and up while stage 1 is active and
                // unfinished and the fourth between-tutorial quest is not finished, or whenever
                // stage 1 is already finished.
                if (ServiceLocator.getSessionInfo().getLevel() >= 7 && !betweenQuest
                        && ServiceLocator.getFriendList().isQuestActive("quest_world_wonder_stage_1")
                        && !ServiceLocator.getFriendList().isQuestFinished("quest_world_wonder_stage_1")
                        || ServiceLocator.getFriendList().isQuestFinished("quest_world_wonder_stage_1")) {
                    betweenQuest = true;
                }
                // The wonder girl is placed while betweenQuest is false, or at level 7 and up
                // before stage 1 finishes.
                if (!betweenQuest || ServiceLocator.getSessionInfo().getLevel() >= 7 && betweenQuest && !stage1) {
                    MapBuilding wonder = currentMap.getObjectAt(WonderGirlNpc.getBodySize());
                    // A building on her spot is moved to storage if it can be, and she is added
                    // either way. Any other kind of object already there means she is not added.
                    if (wonder != null) {
                        if (wonder instanceof Building) {
                            if (((Building) wonder).canMoveToWarehouse()) {
                                currentMap.removeObject(wonder);
                                wonder.removeFromMap();
                                ServiceLocator.getStatsStore().storeBuilding((Building) wonder);
                                currentMap.addObject(new WonderGirlNpc(currentMap));
                            } else {
                                currentMap.addObject(new WonderGirlNpc(currentMap));
                            }
                        }
                    } else {
                        currentMap.addObject(new WonderGirlNpc(currentMap));
                    }
                }
                // Below level 7, the first between-tutorial quest starts once.
                if (ServiceLocator.getSessionInfo().getLevel() < 7
                        && !quests.isQuestActive("quest_between_tutor_and_7lvl_1")
                        && !quests.isQuestFinished("quest_between_tutor_and_7lvl_1")) {
                    ServiceLocator.getFriendList().startQuest("quest_between_tutor_and_7lvl_1");
                }
                // Stage 1 starts once betweenQuest holds and stage 1 is neither finished nor
                // active.
                if (!stage1 && !quests.isQuestActive("quest_world_wonder_stage_1") && betweenQuest) {
                    quests.startQuest("quest_world_wonder_stage_1");
                }
            }
        }
        // The Albert quest is checked on every call that gets past the first return.
        refreshAlbertQuest();
    }

    public void loadState(HashMap<String, Object> profile) {
        // Reads back what applyState and playerStats wrote. shownUnlockRegionDialog and
        // needUploadSave must be present as Booleans.
        cooldowns.setValues((HashMap<String, Object>) profile.get("cd"));
        playerStats.load(profile);
        unlockRegionDialogShown = (Boolean) profile.get("shownUnlockRegionDialog");
        needUploadSave = (Boolean) profile.get("needUploadSave");
        events.load((HashMap<String, Object>) profile.get("events"));
        socialManager.restoreState((HashMap<String, Object>) profile.get("social"));
        bonuses.restoreHandlerStates((HashMap<String, Object>) profile.get("bonuses"));
        enchants.loadEffects((HashMap<String, Object>) profile.get("enchants"));
        chests.load(profile.get("chests_new"));
        expansion.load((HashMap<String, Object>) profile.get("expand"));
        // Quests and treasure maps are loaded only when their keys exist, so older profiles leave
        // those managers as they are.
        if (profile.containsKey("quests"))
            questTracker.load((HashMap<String, Object>) profile.get("quests"));
        if (profile.containsKey("treasureMaps"))
            treasureMaps.load((HashMap<String, Object>) profile.get("treasureMaps"));

        if (profile.containsKey("needCompleteEventAchievCheck")) {
            profile.remove("needCompleteEventAchievCheck");
        }
    }

    /**
     * Wraps the profile with its meta; this is the shape saveProfile writes and applyGameState
     * unwraps.
     */
    public HashMap<String, Object> saveGameState() {
        HashMap<String, Object> profile = buildSaveState();
        HashMap<String, Object> saveData = new HashMap<String, Object>();
        saveData.put("profile", profile);
        saveData.put("meta", getMetaMap());
        return saveData;
    }

    /** Writes the state of the game managers into the profile. */
    private void applyState(HashMap<String, Object> profile) {
        // These keys match the ones loadState reads. The player's fields are already in the
        // profile from toSaveMap.
        profile.put("shownUnlockRegionDialog", unlockRegionDialogShown);
        profile.put("needUploadSave", needUploadSave);
        profile.put("events", events.save());
        profile.put("social", socialManager.saveState());
        profile.put("quests", questTracker.save());
        profile.put("treasureMaps", treasureMaps.save());
        profile.put("bonuses", bonuses.saveHandlerStates());
        profile.put("cd", cooldowns.getValues());
        profile.put("chests_new", chests.save());
        profile.put("expand", expansion.save());
    }

    @Override
    public HashMap<String, Object> buildSaveState() {
        // The live part is written into maps first. This is skipped while visiting, so a visited
        // island never overwrites the own parts.
        if (!visitingOther) {
            HashMap<String, Object> oldMapData = currentMap.save();
            if (currentMapIndex != currentMap.getCityIndex()) {
                String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(currentMapIndex),
                        Integer.valueOf(currentMap.getCityIndex()));
                throw new GameStateException(message);
            }
            maps.put("map" + currentMapIndex, oldMapData);
        }

        // The state map holds the player's fields plus every manager's state.
        HashMap<String, Object> profile = playerStats.toSaveMap();
        applyState(profile);

        HashMap<String, Object> achievData = AchievementManager.getInstance().save();

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("state", profile);
        data.put("maps", maps);
        data.put("achievements", achievData);
        data.put("gameCounters", CounterStorage.getInstance().getValues());
        data.put("needUploadSave", needUploadSave);
        data.put("payments", payments);
        data.put("piastrePurchases", piastrePurchases);
        data.put("_specialFlags", flags);
        data.put("tutorialNew13", Tutorial.getInstance().save());
        data.put("lastMarathon", lastMarathonTime);
        data.put("marathonDay", marathonDay);
        // Every save is stamped with the running app's version code.
        data.put("version", appVersionCode);
        return data;
    }

    private void applyMapState(HashMap<String, Object> mapState) {
        currentMap.load(mapState);
        updateFlagsAll();
    }

    /** Loads the given island part from save data, creating a default one for newer saves. */
    public void loadMapFromSave(HashMap<String, Object> data, int idx) {
        // Loads part idx from another player's save for viewing.
        int version = (Integer) data.get("version");
        HashMap<String, Object> mapData;
        boolean found;
        // From version 50, a stored part is used as is. From version 93, a missing part is built
        // fresh by its factory and stored in the top level of data under "map" plus idx. For older
        // saves a missing part shows the no-second-part warning.
        if (version >= 50) {
            HashMap<String, Object> savedMaps = (HashMap<String, Object>) data.get("maps");
            if (savedMaps.containsKey("map" + idx)) {
                mapData = (HashMap<String, Object>) savedMaps.get("map" + idx);
                found = true;
            } else if (version >= 93) {
                mapData = mapFactories.get(idx).create(mapController, true).save();
                data.put("map" + idx, mapData);
                found = true;
            } else {
                found = false;
                mapData = null;
            }
        } else if (idx != 0) {
            // Pre-50 saves only have part 0, under "map".
            found = false;
            mapData = null;
        } else {
            mapData = (HashMap<String, Object>) data.get("map");
            found = true;
        }
        if (found) {
            // -1 forces the rebuild; the part's counters are recomputed after loading.
            currentMapIndex = -1;
            switchMap(idx, false);
            currentMap.load(mapData);
            updateFlagsAll();
        } else {
            Resources res = org.cocos2d.g.c.g().b().getResources();
            String warningTitleText = res.getString(R.string.warningTitleText);
            String closeButtonText = res.getString(R.string.buttonCloseText);
            AlertDialogHelper.show(warningTitleText, res.getString(R.string.noSecondPartWarning), closeButtonText, null);
        }
    }

    @Override
    public HashMap<String, Object> getSaveDataForUpload() {
        // Same live-part write-back as buildSaveState, then only the parts and the version go into
        // the short info.
        if (!visitingOther) {
            HashMap<String, Object> oldMapData = currentMap.save();
            if (currentMapIndex != currentMap.getCityIndex()) {
                String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(currentMapIndex),
                        Integer.valueOf(currentMap.getCityIndex()));
                throw new GameStateException(message);
            }
            maps.put("map" + currentMapIndex, oldMapData);
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("maps", maps);
        data.put("version", appVersionCode);
        return data;
    }

    public int getMaxGuestsBase() {
        return 3;
    }

    @Override
    public int getGuestVisitsLeft() {
        // 0 unless the visited island has status 1.
        int guestLeft = 0;
        if (socialManager.getStatus(islandName) == 1) {
            double guestTimer = socialManager.getGuestTimer(islandName);
            double resetTime = ((Integer) ServiceLocator.getValueProvider().getValue("guestResetTime")).intValue();
            int maxVisits;
            // Once guestResetTime seconds have passed since the island's guest timer, its visits
            // refill to 3; otherwise the stored count is used.
            if (TimeManager.getTime() > guestTimer + resetTime) {
                socialManager.resetGuestTimer(islandName);
                maxVisits = getMaxGuestsBase();
                socialManager.setGuestVisits(islandName, maxVisits);
            } else {
                maxVisits = socialManager.getGuestVisits(islandName);
            }
            double lastClean = socialManager.getLastCleanTime();
            // Once the same time has passed since the last clean, the clean count and the daily
            // counters are reset.
            if (TimeManager.getTime() > lastClean + resetTime) {
                socialManager.setCleanCount(0);
                socialManager.resetCleanTime();
                AchievementManager.getInstance().addToCounter(0L, "count_today_clean");
                for (String val : ConditionGroup.getCounterPerDayNames()) {
                    AchievementManager.getInstance().addToCounter(0L, val);
                }
            }
            // The result is the smaller of the remaining cleans (max guests minus cleans, not
            // below 0) and the visits. For example, level 5 gives 22, 20 cleans leave 2, and with
            // 3 visits the answer is 2.
            int left = getMaxGuests() - socialManager.getCleanCount();
            guestLeft = Math.min(left < 0 ? 0 : left, maxVisits);
        }
        return guestLeft;
    }

    /**
     * 15 plus 1.5 per level, truncated: level 5 gives 22.
     */
    public int getMaxGuests() {
        return (int) (15.0 + ServiceLocator.getSessionInfo().getLevel() * 1.5);
    }

    public void onResume() {
        NotificationCenter.getInstance().postNotification("NotifyGameResumed", null, null);
        // A due marathon award is paid on resume, then any scheduled local notifications are
        // cancelled while the game is shown.
        tryGrantMarathon();
        notificationManager.cancelScheduled();
        notificationManager.setActive(false);
        currentMap.refresh();
    }

    @Override
    public void registerNotifier(String buildingName, GameController.Callback cb) {
        notifiers.put(buildingName, cb);
    }

    @Override
    public void unregisterNotifier(String buildingName) {
        notifiers.remove(buildingName);
    }

    private void refreshNotifications() {
        // Schedules every local notification, then activates the notifier.
        Resources res = org.cocos2d.g.c.g().b().getResources();
        String title = res.getString(R.string.notify_tickerText);

        /** handle "tourists" notification */
        HashMap<String, Object> groupNotification = notificationManager.getTemplate("tourists_missing");
        // Tourist reminder repeats every 72000000 ms, which is 20 hours.
        String content = localize((String) groupNotification.get("title"));
        String info = localize((String) groupNotification.get("text"));
        notificationManager.scheduleRepeating(title, R.drawable.icon, content, info, 72000000L, 72000000L);

        Tutorial tutorial = Tutorial.getInstance();
        // While the tutorial is incomplete, a notifier is registered that schedules its reminder
        // when the registered notifiers run below.
        if (!tutorial.isCompleted()) {
            GameController.Callback callback = new GameController.Callback() {
                @Override
                public void handle(LocalNotifier manager) {
                    String tickerText = org.cocos2d.g.c.g().b().getResources().getString(R.string.notify_tickerText);
                    HashMap<String, Object> template = manager.getTemplate("tutorial_incomplete");
                    manager.schedule(tickerText, R.drawable.icon, localize((String) template.get("title")),
                            localize((String) template.get("text")), 1L);
                }
            };
            GameController game = ServiceLocator.getGameController();
            game.registerNotifier("tutorial_incomplete", callback);
        }

        for (GameEvent event : ServiceLocator.getItemRegistry().getEventsByType(0)) {
            event.scheduleNotifications();
        }

        /** handle notification for building on cooldown */
        ArrayList<Building> buildings = getCurrentMap().listBuildings();
        // Finds the longest remaining time among producing state-0 buildings of the live part; its
        // cash reminder fires then.
        ArrayList<Building> reported = new ArrayList<Building>();
        double maxTime = 0.0;

        for (Building building : buildings) {
            int state = building.getState();
            if (building.isProducing() && building.getRemainingTime() > maxTime && state == 0) {
                maxTime = building.getRemainingTime();
            }
        }

        groupNotification = notificationManager.getTemplate("buildings_cash");
        if (maxTime > 0.0) {
            String content2 = localize((String) groupNotification.get("title"));
            String info2 = localize((String) groupNotification.get("text"));
            notificationManager.schedule(title, R.drawable.icon, content2, info2, (long) maxTime * 1000L);
        }

        /** handle marathon notification */
        groupNotification = notificationManager.getTemplate("marathon");
        String marathonTitle = localize((String) groupNotification.get("title"));
        String marathonText = localize((String) groupNotification.get("text"));
        long now = (long) TimeManager.getTime();
        // Fires 24 h after the last award. For example, last 1000 and now 50000 give (87400 -
        // 50000) s, which is 37400000 ms.
        long delay = (lastMarathonTime + 86400 - now) * 1000L;
        notificationManager.schedule(title, R.drawable.icon, marathonTitle, marathonText, delay);

        /** event handlers */
        for (GameController.Callback c : notifiers.values()) {
            // Runs every registered notifier, including the tutorial one added above.
            c.handle(notificationManager);
        }

        /** handle "new version" notification */
        content = res.getString(R.string.notify_newVerTitle);
        info = res.getString(R.string.notify_newVerText);
        notificationManager.scheduleNewVersion(title, R.drawable.icon, content, info);

        notificationManager.scheduleShare(title, R.drawable.icon, "", "");

        content = res.getString(R.string.notify_eventTitle);
        info = res.getString(R.string.notify_eventText);
        notificationManager.scheduleEvent(title, R.drawable.icon, content, info);

        // Activated last, after everything above has been scheduled.
        notificationManager.setActive(true);
    }

    public void scheduleNotifications() {
        refreshNotifications();
    }

    public void stopNotifications() {
        notificationManager.stop();
        Analytics.getInstance().onPause();
        socialManager.onPause();
    }

    @Override
    public void uploadSaveIfNeeded() {
        // The flag is cleared before uploading, so each markSaveNeeded causes at most one upload.
        // The short map info, the full save with meta and the profile are sent.
        if (needUploadSave && gameLoaded) {
            needUploadSave = false;
            HashMap<String, Object> data = getSaveDataForUpload();
            socialManager.saveShortInfo(data);
            socialManager.saveFullInfo(buildSaveState(), getMetaMap());
            sendProfileToServer();
        }
    }

    @Override
    public void markSaveNeeded() {
        needUploadSave = true;
    }

    /**
     * Reads count_now_<tag>.
     */
    private int getCountNow(String tag) {
        tag = "count_now_" + tag;
        return (int) AchievementManager.getInstance().getCounter(tag);
    }

    /**
     * True when every tag in builds that is not excluded has a count_now value of at least 1.
     */
    private boolean allBuildingsBuilt(Set<String> builds, Set<String> excludeBuilds) {
        boolean badAchiv = false;
        for (String tag : builds) {
            if (excludeBuilds.contains(tag))
                continue;
            if (getCountNow(tag) < 1) {
                badAchiv = true;
                break;
            }
        }
        return !badAchiv;
    }

    /**
     * Checks that all of the given buildings are built and none of the excluded ones are.
     *
     * @param buildTags        buildings that have to be built
     * @param excludeBuildings buildings that must not be built, may be null
     * @return true if the condition holds
     */
    private boolean sunEnergyOnly(Set<String> buildTags, Set<String> excludeBuildings) {
        boolean result = true;
        for (String tag : buildTags) {
            if (getCountNow(tag) < 1) {
                result = false;
                break;
            }
        }
        // With an exclude set, any excluded building that has been built fails the check.
        if (result && excludeBuildings != null) {
            for (String tag : excludeBuildings) {
                if (getCountNow(tag) > 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onCounterUpdated(String tag, long value) {
        // Only count_now_ counters, whose prefix is 10 characters, go on; the bare prefix is
        // ignored.
        if (tag.length() > 10) {
            String substr = tag.substring(0, 10);
            if (substr.equals("count_now_")) {
                StorageRegistry countTypes = ServiceLocator.getStorageRegistry();
                Set<String> builds = countTypes.getMoney1Buildable();
                Set<String> excludeBuilds = countTypes.getMoney2Buildable();
                // all_buildings_game needs every money1 building that is not also a money2
                // building, and all_buildings_gold needs every money2 building. all_buildings
                // needs both.
                boolean allbg = allBuildingsBuilt(builds, excludeBuilds);
                boolean sgo = sunEnergyOnly(excludeBuilds, null);
                if (allbg) {
                    AchievementManager.getInstance().unlock("all_buildings_game");
                }
                if (sgo) {
                    AchievementManager.getInstance().unlock("all_buildings_gold");
                }
                if (allbg && sgo) {
                    AchievementManager.getInstance().unlock("all_buildings");
                }

                Set<String> builds2 = new HashSet<String>();
                builds2.add("solarplant");
                Set<String> excludeBuilds2 = new HashSet<String>();
                excludeBuilds2.add("windstation");
                excludeBuilds2.add("generator");
                // sun_energy_only needs a solarplant and neither a windstation nor a generator.
                if (sunEnergyOnly(builds2, excludeBuilds2)) {
                    AchievementManager.getInstance().unlock("sun_energy_only");
                }
            }
        }
    }

    @Override
    public void onAchievementUnlocked(String id, AchievementManager.AchievementData data) {
        // Pays the achievement's exp, money and piastre rewards, then checks the meta
        // achievements.
        WindowUtils.showAchievement(id);

        int expInc = data.experience;
        int moneyInc = data.primaryReward;
        int piastreInc = data.secondaryReward;

        float bonus = ServiceLocator.getDataStore().getActiveBonusTotal("global_increase_exp_and_money_for_achivs_buff");
        // The achievement buff raises exp and money by its percent, so 100 exp at 25 becomes 125;
        // piastres are never raised.
        if (expInc > 0) {
            int val = (bonus > 0.0f) ? (int) (expInc * (bonus / 100.0f + 1.0f)) : expInc;
            ServiceLocator.getSessionInfo().addExp((long) val);
        }
        if (moneyInc > 0) {
            int val = (bonus > 0.0f) ? (int) (moneyInc * (bonus / 100.0f + 1.0f)) : moneyInc;
            ServiceLocator.getCounterSource().add((long) val);
        }
        if (piastreInc > 0) {
            ServiceLocator.getSessionInfo().addMoney2((long) piastreInc);
        }

        int unlockedCnt = AchievementManager.getInstance().getUnlockedSet().size();
        int totalCnt = AchievementManager.getInstance().getRegularCount() + AchievementManager.getInstance().getNotCountCount();

        // With 40 in total, the thresholds are 9 for achievements1, 18.5 for achievements2 (so
        // 19), 28.5 for achievements3 (so 29) and 39 for achievements4.
        if (unlockedCnt >= (totalCnt - 4) * 0.25) {
            AchievementManager.getInstance().unlock("achievements1");
        }
        if (unlockedCnt >= (totalCnt - 3) * 0.5) {
            AchievementManager.getInstance().unlock("achievements2");
        }
        if (unlockedCnt >= (totalCnt - 2) * 0.75) {
            AchievementManager.getInstance().unlock("achievements3");
        }

        totalCnt--;
        if (unlockedCnt >= totalCnt) {
            AchievementManager.getInstance().unlock("achievements4");
        }
    }

    @Override
    public void sendSocialPing() {
        ServiceLocator.getNetworkSender().send("s");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True consumes the key.
        boolean consume = false;
        // While org.cocos2d.c.d.b().a() is false, every key is consumed and ignored.
        if (!org.cocos2d.c.d.b().a()) {
            consume = true;
            return consume;
        }

        // While placing, Back cancels the placement through the same queue postToGl uses.
        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                consume = true;
                Runnable cancelBuild = new Runnable() {
                    @Override
                    public void run() {
                        IslandScene.getInstance().getManager().onCancelClicked((Object) null);
                    }
                };
                org.cocos2d.g.c.g().d().a(cancelBuild);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                consume = true;
                // Menu toggles the main menu unless visiting; visitingOther is checked again when
                // the queued action runs.
                if (!visitingOther) {
                    Runnable openMenu = new Runnable() {
                        @Override
                        public void run() {
                            if (!visitingOther)
                                IslandScene.getInstance().getMainMenu().toggle(null);
                        }
                    };
                    org.cocos2d.g.c.g().d().a(openMenu);
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                consume = true;
                // While the observed view is in the foreground, it decides whether Back is
                // consumed.
                if (foreground) {
                    consume = FunzayHelper.getFzView().onKeyDown(keyCode, event);
                } else {
                    // The exit dialog saves through postToGl and only then finishes the activity
                    // on the UI thread, so the save completes first.
                    if (!isVisitingOther()) {
                        AlertDialogHelper.show(org.cocos2d.g.c.a.getString(R.string.exitGameTitle),
                                org.cocos2d.g.c.a.getString(R.string.exitGameWarning),
                                org.cocos2d.g.c.a.getString(R.string.buttonYesText),
                                new AlertDialogHelper.Callback() {
                                    @Override
                                    public void onClick() {
                                        postToGl(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveGame();
                                                org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        org.cocos2d.g.c.a.finish();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, AlertDialogHelper.ButtonStyle.RED,
                                org.cocos2d.g.c.a.getString(R.string.buttonNoText), null,
                                AlertDialogHelper.ButtonStyle.GREEN);
                    } else {
                        // While visiting, Back returns home instead of offering to exit.
                        returnToHome();
                    }
                }
            }
        }
        return consume;
    }

    @Override
    public void postToGl(Runnable action) {
        org.cocos2d.g.c.g().d().a(action);
    }

    @Override
    public CityMap getCurrentMap() {
        return currentMap;
    }

    @Override
    public void setGifts(HashMap<String, ItemReward> data) {
        this.shopItems = data;
    }

    @Override
    public HashMap<String, ItemReward> getShopItems() {
        return shopItems;
    }

    private void decrementSecondsLeft() {
        --secondsLeft;
        // Ticks once a second on the executor thread, clamped at 0.
        secondsLeft = secondsLeft < 0 ? 0 : secondsLeft;
        if (secondsLeft == 0) {
            org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At zero, the UI thread throws GameStateException while the period is still
                    // active; otherwise it shuts the executor down.
                    if (periodActive) {
                        periodActive = false;
                        throw new GameStateException("SwitchIslandPartPeriodIsOver");
                    }
                    try {
                        periodExecutor.shutdownNow();
                        periodExecutor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** Starts a 120 second watchdog for switching island parts. */
    private void startPeriodTimer() {
        periodActive = true;
        secondsLeft = 120L;

        // Each call creates a new executor. The first tick comes after 1 s, so 120 ticks without
        // stopPeriodTimer mean the switch took over two minutes.
        periodExecutor = new ScheduledThreadPoolExecutor(1);
        periodExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                decrementSecondsLeft();
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);
    }

    private void stopPeriodTimer() {
        // Logs the seconds elapsed: a secondsLeft of 117 logs 3.
        Log.e("Timer", String.valueOf(120L - secondsLeft));

        periodActive = false;

        try {
            periodExecutor.shutdownNow();
            periodExecutor = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadingDelayed(final String loadingText, final Object loadCallback) {
        // Marks the overlay as wanted and opens it one second later unless hideLoading runs first.
        pendingSwitch = true;
        org.cocos2d.g.c.g().d().postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoadingThenLoad(loadingText, loadCallback);
            }
        }, 1000L);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public void loadIslandDelayed(final String islandName, final Object info) {
        final HashMap<String, Object> d = (HashMap<String, Object>) info;
        // A null result does nothing more than call org.cocos2d.c.d.b().a(true).
        if (d != null) {
            // A save that is too new shows the warning and clears loading.
            if (checkVersion(d)) {
                org.cocos2d.opengl.h.a().a(new org.cocos2d.opengl.h.a_2() {
                    @Override
                    public void a(GL10 gl) {
                        /** started loading new island -- close loading dialog */
                        org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                Resources res = org.cocos2d.g.c.g().b().getResources();
                                String text = socialManager.isFriend(islandName)
                                        ? res.getString(R.string.loadingFriendIslandText)
                                        : res.getString(R.string.loadingIslandText);
                                // The new overlay has no cancel action.
                                loadingOverlay = new BlockWindow(null, text);
                            }
                        });
                        // Any old guest entry is dropped before the new island loads.
                        removeGuestMap();
                        loadIsland(islandName, d);
                        org.cocos2d.c.d.b().a(true);
                    }
                });
            } else {
                loading = false;
                hideLoading();
                org.cocos2d.c.d.b().a(true);
            }
        } else {
            org.cocos2d.c.d.b().a(true);
        }
    }

    /** Resets the game managers. */
    @Override
    public void saveAndRelease() {
        // No save is written here. Each manager is reset and the live map disposed; an exception
        // stops the remaining resets and is printed.
        try {
            AchievementManager.getInstance().reset();
            CounterStorage.getInstance().clearValues();
            events.reset();
            socialManager.reset();
            questTracker.reset();
            treasureMaps.reset();
            bonuses.clearAll();
            enchants.clear();
            currentMap.dispose();
            if (playerStats != null && playerStats.getResources() != null)
                playerStats.getResources().reset();
            Analytics.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getActivity() {
        return org.cocos2d.g.c.a;
    }

    @Override
    public void onUserReward(String type, int amount) {
        // Types are matched ignoring case, and any other type is ignored.
        if (type.equalsIgnoreCase("money")) {
            ServiceLocator.getSessionInfo().addMoney1((long) amount);
        } else if (type.equalsIgnoreCase("piastres")) {
            ServiceLocator.getSessionInfo().addMoney2((long) amount);
        }
    }

    @Override
    public void onShow() {
        // foreground decides whether onKeyDown hands Back to the observed view.
        foreground = true;
        org.cocos2d.g.c.g().p();
    }

    @Override
    public void onHide() {
        foreground = false;
        org.cocos2d.g.c.g().q();
    }

    @Override
    public void onEventsCountChange(int count) {
    }

    @Override
    public void onUserData(String localData) {
    }

    @Override
    public TreasureMaps getTreasureMaps() {
        return treasureMaps;
    }

    @Override
    public void refreshAlbertQuest() {
        // Only on the own part 0, once the idol is built and has been used, and while quest_albert
        // is not finished.
        if (visitingOther || currentMapIndex != 0)
            return;
        Building idol = (Building) currentMap.getBuildingList().findById("idol");
        if (idol == null || !((Idol) idol).isBuilt() || ((Idol) idol).getUseCount() == 0)
            return;
        FriendList quests = ServiceLocator.getFriendList();
        if (quests.isQuestFinished("quest_albert"))
            return;
        MapBuilding obj = currentMap.getObjectAt(AlbertNpc.bodySize);
        // A building on Albert's spot that can go to storage is moved there, and no NPC is added
        // this time. One that cannot is kept and the NPC is added. An empty spot gets the NPC.
        if (obj != null) {
            if (obj instanceof Building) {
                if (((Building) obj).canMoveToWarehouse()) {
                    currentMap.removeObject(obj);
                    obj.removeFromMap();
                    ServiceLocator.getStatsStore().storeBuilding((Building) obj);
                } else {
                    currentMap.addObject(new AlbertNpc(currentMap));
                }
            }
        } else {
            currentMap.addObject(new AlbertNpc(currentMap));
        }
        // The quest starts once, when it is neither finished nor active.
        if (!quests.isQuestFinished("quest_albert") && !quests.isQuestActive("quest_albert")) {
            quests.startQuest("quest_albert");
        }
    }

    /** Returns the index of the map containing a building with the given name, or -1. */
    @Override
    public int getBuildingIdByName(String buildingName) {
        // The live part is searched first, then the other activated stored parts; the bridge on a
        // live part 0 returns 0.
        for (Building b : currentMap.listBuildings()) {
            if (b.getId().equals(buildingName))
                return currentMap.getCityIndex();
        }
        for (int i : currentMap.getCityIds()) {
            if (i != currentMap.getCityIndex() && isMapActivated(i)) {
                HashMap<String, Object> mapData = getMapData(i);
                if (mapData != null) {
                    ArrayList<HashMap<String, Object>> buildingsData = (ArrayList<HashMap<String, Object>>) mapData
                            .get("buildings");
                    for (HashMap<String, Object> buildingData : buildingsData) {
                        if (!buildingData.containsKey("name"))
                            continue;
                        if (((String) buildingData.get("name")).equals(buildingName)) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Camera snapshot of one part, taken by loadMap before leaving it.
     */
    private class CameraState {
        org.cocos2d.l.e position;
        float scale;
    }
}
