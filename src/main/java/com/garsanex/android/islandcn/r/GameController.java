package com.garsanex.android.islandcn.r;

import android.app.Activity;

import com.garsanex.android.common.CheatDetector;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.notify.Notification;
import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.audio.AudioPlayer;
import com.garsanex.android.islandcn.bonus.ItemReward;
import com.garsanex.android.islandcn.building.BuildingHelper;
import com.garsanex.android.islandcn.building.BuildingLoader;
import com.garsanex.android.islandcn.building.CityMap;

import java.util.HashMap;

/**
 * Reached through ServiceLocator.getGameController(), which is null before registration and after
 * reset().
 */
public interface GameController {
    HashMap<String, HashMap<String, Object>> getAllStats();
    CityMap getCityMap();
    /**
     * The onStart/onResume/onStop/onDestroy methods use Android Activity callback names, and
     * getActivity() returns the android.app.Activity itself.
     */
    Activity getActivity();
    CheatDetector getCheatDetector();
    SaveManager getSaveManager();
    void onDestroy();
    void onStop();
    void onStart();
    void onResume();
    BuildingHelper getHelper();
    String getTag();
    HashMap<String, Object> getSnapshot();
    void setLayer(GridLayer layer);
    void setIndex(int index);
    int getState();
    boolean isReady();
    boolean isPaused();

    String getName();

    int getTotal();

    void setEnabled(boolean enabled);
    boolean isActive();
    void setAlpha(int alpha);
    int getTimer();
    void setSpeed(int speed);
    void stopTimer();
    int getPriority(String key);
    void setPriority(int priority);

    void updateUi();
    float getScale();
    HashMap<String, Object> getSettings();
    boolean isLoaded();

    void setTier(int tier);

    void setName(String name);

    void clearAll();

    int getPoints();

    void clearCache();

    boolean checkRange(int level, int value);

    /**
     * resume() and pause() are declared separately from onResume() and setPaused(boolean); this
     * interface does not link them.
     */
    void resume();

    void pause();

    void save();

    void hide();

    boolean isMusicEnabled();

    void show();

    void setTitle(String title);

    void setStyle(String style);

    void post(Runnable action);

    void setVolume(float volume);

    BuildingLoader getLoader();

    void setOption(String key, Object value);

    void register(String key, Callback callback);

    boolean isVisible();

    void restart();

    void setLevel(int level);

    float getRatio();

    void setSound(boolean enabled);

    boolean hasFlag(int flag);

    AudioPlayer getAudioPlayer();

    void flush();

    void setLimit(int limit);

    void setDelay(int delay);

    int getCounter();

    boolean hasLevel(int level);

    void setId(String id);

    void setPaused(boolean paused);

    void addScore(int level, int value, int cap);

    void onAudioReady();

    HashMap<String, Object> getConfig();

    void startTimer();

    void dismiss();

    String getTitle();

    /**
     * Per-player stats are looked up by an int id, while getAllStats keys its outer map by String.
     */
    HashMap<String, Object> getStats(int playerId);

    void setItemRewards(HashMap<String, ItemReward> itemRewards);

    HashMap<String, ItemReward> getItemRewards();

    void setMode(int mode);

    HashMap<String, Object> getOptions();

    boolean matches(HashMap<String, Object> criteria, int value);

    /**
     * Listener type accepted by register(key, callback); handle receives a Notification.
     */
    public interface Callback {
        void handle(Notification event);
    }
}
