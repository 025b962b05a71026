/*
 * Central game control, reached through ServiceLocator.getGameController(), which is null until
 * setGameController runs and again after reset(). It covers settings, map and water-region
 * activation keyed by an int map index, saving and uploading, island switching and visits, flag
 * values, zoom, purchases and notifier registration. Map and save state come back as untyped
 * HashMap<String, Object> trees. The nested Callback type is how listeners registered by building
 * name receive LocalNotifier events.
 */
package com.garsanex.android.islandcn.r;

import android.app.Activity;

import com.garsanex.android.common.CheatDetector;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.notify.LocalNotifier;
import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.bonus.ItemReward;
import com.garsanex.android.islandcn.building.ChestManager;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.ExpansionState;
import com.garsanex.android.islandcn.treasure.TreasureMaps;

import java.util.HashMap;

public interface GameController {
    boolean getRatePromptEnabled();
    void setRatePromptEnabled(boolean enabled);
    void setMapController(GridLayer mapController);
    boolean isVisitingOther();
    SaveManager getSaveStorage();
    CheatDetector getCooldowns();
    ChestManager getChests();
    ExpansionState getExpansion();
    HashMap<String, Object> getPiastrePurchases();
    /**
     * Maps and water regions are tracked apart: activateMap and deactivateMap pair with
     * isMapActivated, and activateWaterRegion and deactivateWaterRegion pair with
     * isWaterRegionActivated, all four keyed by the same int map index.
     */
    boolean isMapActivated(int mapIndex);
    boolean isWaterRegionActivated(int mapIndex);
    void setBuildingsLimit(int mapIndex, int limit, int index);
    boolean isMapAvailable(int mapIndex, int index);
    boolean isSoundEnabled();
    void activateMap(int mapIndex);
    void deactivateMap(int mapIndex);
    void activateWaterRegion(int mapIndex);
    void deactivateWaterRegion(int mapIndex);
    void clearSavedCamera(int mapIndex);
    boolean switchMap();
    /**
     * Unlike switchMap, which answers with a boolean, this returns nothing, so a caller cannot
     * read the outcome from the call.
     */
    void switchIslandAsync(boolean repair);
    HashMap<String, Object> getMapData(int mapIndex);
    HashMap<String, HashMap<String, Object>> getMaps();
    HashMap<String, Object> getGuestMap();
    void openRatingMarket();
    void checkUnlockRegions();
    void updatePayableBuildings();
    void updateElectricity();
    void updateStaffAndBank();
    /**
     * Flags are set and cleared by int value and read back together as one int through getFlags.
     * SessionInfo declares its own separate addFlag, removeFlag and getFlags.
     */
    void deactivateFlag(int flag);
    void setFlag(int flag);
    int getFlags();
    float getZoom();
    void setZoom(float zoom);
    int getPaymentCount();
    String getPurchaseSummary();
    float getBonusMultiplier();
    int getHintValue();
    void setHintValue(int value);
    void pause();
    void refreshCounters();
    void sendProfileToServer();
    String getSaveName();
    boolean isLoading();
    void visitIsland(String islandId);
    void returnToHome();
    void takeScreenshot();
    void reportWarning(String message);
    void startNewGame(boolean launched);
    boolean isGameLoaded();
    void resetLastMarathon();
    void saveGame();
    void handleBrokenSave(int reason);
    String getSavePath();
    void onIslandReady();
    void onMapChange();
    void onQuestCompleted(String questId);
    boolean loadProfileAndNotify(HashMap<String, Object> data, int loadServerFailed);
    int getCurrentMapIndex();
    HashMap<String, Object> buildSaveState();
    HashMap<String, Object> getSaveDataForUpload();
    int getGuestVisitsLeft();
    /**
     * Callbacks are keyed by building name, so unregisterNotifier needs only that name and not the
     * callback.
     */
    void registerNotifier(String buildingName, Callback cb);
    void unregisterNotifier(String buildingName);
    void uploadSaveIfNeeded();
    void markSaveNeeded();
    void postToGl(Runnable action);
    CityMap getCurrentMap();
    void setGifts(HashMap<String, ItemReward> data);
    HashMap<String, ItemReward> getShopItems();
    void loadIslandDelayed(String islandName, Object info);
    void saveAndRelease();
    Activity getActivity();
    TreasureMaps getTreasureMaps();
    void refreshAlbertQuest();
    int getBuildingIdByName(String buildingName);
    void onPurchaseStarted(String productId);
    void sendSocialPing();

    /**
     * Listener type accepted by registerNotifier(key, callback); handle receives the LocalNotifier.
     */
    public interface Callback {
        void handle(LocalNotifier event);
    }
}
