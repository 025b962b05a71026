/*
 * Static registry that connects the game's service interfaces. Each slot is a private static field
 * with a setter that assigns it and a getter that returns it. There are no null checks and nothing
 * is created on demand, so a getter returns null until its setter has run. reset() clears every
 * slot at once.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.social.SocialNetworkClient;

/**
 * Holds references to provider interfaces.
 * Callers obtain an implementation via static holders.
 */
public final class ServiceLocator {

    /**
     * Seventeen slots in all. Both ValueProvider slots have the same interface type, but each is
     * set and read on its own.
     */
    private static SceneHost sSceneHost;
    private static GameController sGameController;
    private static GameState sGameState;
    private static SessionInfo sSessionInfo;
    private static ResourceCache sResourceCache;
    private static ItemRegistry sItemRegistry;
    private static NetworkSender sNetworkSender;
    private static StatsStore sStatsStore;
    private static DataStore sDataStore;
    private static GridState sGridState;
    private static SocialNetworkClient sSocialService;
    /**
     * The fallback provider has its own setter and getter. Nothing in this class turns to it when
     * sValueProvider is null, so callers decide which one to use.
     */
    private static ValueProvider sFallbackProvider;
    private static FriendList sFriendList;
    private static MessageSink sMessageSink;
    private static CounterSource sCounterSource;
    private static StorageRegistry sStorageRegistry;
    private static ValueProvider sValueProvider;

    /**
     * Plain assignment: a later call replaces the earlier host, and passing null unregisters it.
     */
    public static void setSceneHost(SceneHost host) {
        sSceneHost = host;
    }

    public static SceneHost getSceneHost() {
        return sSceneHost;
    }

    public static void setGameController(GameController gc) {
        sGameController = gc;
    }

    public static GameController getGameController() {
        return sGameController;
    }

    public static void setGameState(GameState gs) {
        sGameState = gs;
    }

    public static GameState getGameState() {
        return sGameState;
    }

    public static void setSessionInfo(SessionInfo si) {
        sSessionInfo = si;
    }

    public static SessionInfo getSessionInfo() {
        return sSessionInfo;
    }

    public static void setResourceCache(ResourceCache rc) {
        sResourceCache = rc;
    }

    public static ResourceCache getResourceCache() {
        return sResourceCache;
    }

    public static void setItemRegistry(ItemRegistry ir) {
        sItemRegistry = ir;
    }

    public static ItemRegistry getItemRegistry() {
        return sItemRegistry;
    }

    public static void setNetworkSender(NetworkSender ns) {
        sNetworkSender = ns;
    }

    public static NetworkSender getNetworkSender() {
        return sNetworkSender;
    }

    public static void setStatsStore(StatsStore ss) {
        sStatsStore = ss;
    }

    public static StatsStore getStatsStore() {
        return sStatsStore;
    }

    public static void setDataStore(DataStore ds) {
        sDataStore = ds;
    }

    public static DataStore getDataStore() {
        return sDataStore;
    }

    public static void setGridState(GridState gs) {
        sGridState = gs;
    }

    public static GridState getGridState() {
        return sGridState;
    }

    /**
     * Unlike the other slots, this one holds a type from the social package rather than one
     * declared in this package.
     */
    public static void setSocialService(SocialNetworkClient svc) {
        sSocialService = svc;
    }

    public static SocialNetworkClient getSocialService() {
        return sSocialService;
    }

    public static void setFallbackProvider(ValueProvider provider) {
        sFallbackProvider = provider;
    }

    public static ValueProvider getFallbackProvider() {
        return sFallbackProvider;
    }

    public static void setFriendList(FriendList fl) {
        sFriendList = fl;
    }

    public static FriendList getFriendList() {
        return sFriendList;
    }

    public static void setMessageSink(MessageSink ms) {
        sMessageSink = ms;
    }

    public static MessageSink getMessageSink() {
        return sMessageSink;
    }

    public static void setCounterSource(CounterSource cs) {
        sCounterSource = cs;
    }

    public static CounterSource getCounterSource() {
        return sCounterSource;
    }

    public static void setStorageRegistry(StorageRegistry sr) {
        sStorageRegistry = sr;
    }

    public static StorageRegistry getStorageRegistry() {
        return sStorageRegistry;
    }

    /**
     * This is the primary value slot. getFallbackProvider is a separate slot that a caller can try
     * when this one returns null.
     */
    public static void setValueProvider(ValueProvider vp) {
        sValueProvider = vp;
    }

    public static ValueProvider getValueProvider() {
        return sValueProvider;
    }

    /**
     * Nulls all seventeen slots, including both ValueProvider slots and the social client, so
     * every getter returns null until its setter runs again. Objects still referenced elsewhere
     * are untouched, but they can no longer be reached through this class.
     */
    public static void reset() {
        sSceneHost = null;
        sGameController = null;
        sGameState = null;
        sSessionInfo = null;
        sResourceCache = null;
        sItemRegistry = null;
        sNetworkSender = null;
        sStatsStore = null;
        sDataStore = null;
        sGridState = null;
        sSocialService = null;
        sFallbackProvider = null;
        sFriendList = null;
        sMessageSink = null;
        sCounterSource = null;
        sStorageRegistry = null;
        sValueProvider = null;
    }
}
