/*
 * Tracks which of the second map's 43 region ids are unlocked and which region each tile of a 170
 * by 170 grid belongs to. Tile region ids come from a raw asset, and region prices and border
 * lists come from plist configs. Ground regions (1–17) and water regions (18–31) unlock in
 * sequence, each needing the one before it. Unlocking 15, 16 or 17 also unlocks linked regions
 * 32–42. Every change to the unlock flags updates a footprint shared by all instances, and
 * purchases, bridge and pharos notifications all go through setUnlocked.
 */
package com.garsanex.android.islandcn.map2;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Footprint;
import com.garsanex.android.islandcn.condition.ConditionGroup;
import com.garsanex.android.islandcn.r.GridState;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.SocialSharing;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;
import org.cocos2d.utils.g;

public class RegionMap implements GridState {
    private ArrayList<Object> regionConfigs;
    private ArrayList<Object> borderRegionConfigs;
    /**
     * Indexed directly by region id, so valid ids are 0 to 42; a larger id throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] unlocked = new boolean[43];
    /**
     * Holds each tile's region id as a char, filled by loadTerrain; if loading fails, every cell
     * stays 0.
     */
    private char[][] terrainMap;
    /**
     * Holds 48 values that initBridgeSettings hands to the footprint as its tiles array. The array
     * is shared, not copied.
     */
    private static int[] regionOffsets = new int[] {
        505, -20, 180, 620, -40, 170, 700, -60, -60, 805, -85, 100, 925, -110, 50, 1063, -140, 32,
        1195, -140, 25, 1320, -140, 25, 1455, -140, 25, 1585, -150, 50, 1710, -140, 80, 1840, -120,
        100, 1945, -70, 200, 2055, -25, 250, 2160, -50, 205, 2270, -100, 105
    };
    /**
     * Static, so all RegionMap instances share one footprint; each constructor replaces it with a
     * fresh one.
     */
    private static Footprint bridgeSettings;
    private NotificationListener bridgeListener;
    private NotificationListener pharosListener;

    /**
     * The region lists, terrain and footprint are all loaded here, so the object is usable before
     * registerNotifications is called.
     */
    public RegionMap(int width, int height) {
        this.terrainMap = new char[width][height];
        this.loadRegionLists();
        this.loadTerrain(width, height);
        this.initBridgeSettings();
    }

    /**
     * Gives 1 for ground ids 1–17, 3 for water ids 18–31, 2 for the linked ids 32–42, and 0 for
     * any other id, including 0.
     */
    @Override
    public int getRegionType(int region) {
        switch (region)
        {
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
            case 11: case 12: case 13:case 14: case 15: case 16: case 17:
            return 1;

            case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25:
            case 26: case 27: case 28: case 29: case 30: case 31:
                return 3;

            case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39:
            case 40: case 41: case 42:
                return 2;
        }
        return 0;
    }

    /**
     * If the game is not loading and map 1 is activated, region 1 is unlocked right away, with a
     * notification. After that, a bridge notification unlocks region 1 and a pharos notification
     * unlocks region 18.
     */
    public void registerNotifications() {
        if ((!ServiceLocator.getGameController().isLoading()) &&
                ServiceLocator.getGameController().isMapActivated(1))
            this.unlockRegion(1);

        this.bridgeListener =  new NotificationListener("NotifyBridgeIsActive") {
            @Override
            public void onNotification(Object sender, Object data) {
                unlockRegion(1);
                // Posted after unlockRegion, so any listener for the label already sees region 1
                // as unlocked.
                NotificationCenter.getInstance().postNotification("NotifyBrindgeIsActiveExpandLabel", null, null);
            }
        };
        NotificationCenter.getInstance().addListener(this.bridgeListener);
        this.pharosListener = new NotificationListener("NotifyPharosIsActive") {
            @Override
            public void onNotification(Object sender, Object data) {
                unlockRegion(18);
            }
        };
        NotificationCenter.getInstance().addListener(this.pharosListener);
    }

    @Override
    public void loadRegionLists() {
        GameFileStream stream = new GameFileStream("config/regions2.plist", 0);
        this.regionConfigs = g.b(stream.getStream());

        stream = new GameFileStream("config/border_regions2.plist", 0);
        this.borderRegionConfigs = g.b(stream.getStream());
    }

    /**
     * Sets the starting values (minX 1, minY 3, maxX 0, maxY 0) that updateBridgeSettings later
     * raises or lowers as water regions unlock.
     */
    private void initBridgeSettings() {
        bridgeSettings = new Footprint();
        bridgeSettings.minX = 1;
        bridgeSettings.minY = 3;
        bridgeSettings.maxX = 0;
        bridgeSettings.maxY = 0;
        bridgeSettings.tiles = regionOffsets;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. It throws if the stream
     * ends before exactly size bytes have been read.
     */
    private byte[] readAsset(String fileName, int size) throws IOException {
        InputStream in = c.g().b().getAssets().open(fileName);
        byte []data = new byte[size];
        int pos = 0;
        while (pos < data.length) {
            int read = in.read(data, pos, data.length - pos);

            if (read < 0)
                break;

            pos += read;
        }

        if (pos < data.length) {
            throw new IOException("Could not completely read file " + fileName);
        }

        in.close();
        return data;
    }

    private void loadTerrain(int width, int height) {
        try {
            // Asks for exactly width * height bytes, one per tile; 170 * 170 gives 28900.
            byte []data = this.readAsset("map/map2.raw", width * height);

            // each byte of the raw file holds the region id of one tile
            for  (int i = 0; i < width * height; i++) {
                // With width and height both 170, byte 171 goes to x 1, y 1, so the file is read
                // row by row along x.
                int x = i / width;
                int y = i % height;
                // The mask turns the signed byte into 0–255, so byte -1 becomes region 255 instead
                // of char 65535.
                char c = (char) (0x00FF & data[i]);
                this.terrainMap[x][y] = c;
            }
        } catch (IOException exception) {
            // On failure the error is only printed, so the map keeps its all-zero cells and every
            // tile reports region type 0.
            exception.printStackTrace();
        }
    }




    @Override
    public boolean isUnlockable(int region) {
        switch (region) {
            case 1:
            case 18:
                return true;

            case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
            case 12: case 13: case 14: case 15: case 16: case 17:
                return this.isUnlocked(region - 1);

            case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27:
            case 28: case 29: case 30: case 31:
                return this.isUnlocked(region - 1);

            default:
                return true;
        }
    }

    @Override
    public boolean isUnlocked(int region) {
        return this.unlocked[region];
    }

    @Override
    public void setUnlocked(int region, boolean notify) {
        switch (region)
        {
            case 15:
                this.unlocked[32] = true;
                this.unlocked[33] = true;
                this.unlocked[34] = true;
                this.unlocked[35] = true;
                this.unlocked[36] = true;
                this.unlocked[37] = true;
                this.unlocked[38] = true;
                this.unlocked[39] = true;
                this.unlocked[40] = true;
                break;

            case 16:
                this.unlocked[41] = true;
                break;

            case 17:
                this.unlocked[42] = true;
                break;
        }

        this.unlocked[region] = true;
        this.updateBridgeSettings();

        if (notify)
            NotificationCenter.getInstance().postNotification("NotifyRegionUnlocked", null, new Integer(region));
    }

    /**
     * Unlocking through here always notifies; the bridge and pharos listeners and buyRegion all
     * use it.
     */
    public void unlockRegion(final int region) {
        this.setUnlocked(region, true);
    }

    @Override
    public char getCell(int x, int y) {
        return this.terrainMap[x][y];
    }

    @Override
    public int getCellType(int x, int y) {
        return this.getRegionType(this.terrainMap[x][y]);
    }

    /**
     * Does nothing, so the flags already set are kept by setUnlockedRegions.
     */
    public void reset() {
    }

    @Override
    public ArrayList<Integer> getUnlockedRegions() {
        ArrayList<Integer> result = new ArrayList<Integer>(43);
        for (int i = 0; i < 43; i++)
            if (this.unlocked[i])
                result.add(i);

        return result;
    }

    @Override
    public void setUnlockedRegions(ArrayList<Integer> regions) {
        this.reset();

        for (Integer region: regions)
            this.unlocked[region] = true;

        this.updateBridgeSettings();
    }

    @Override
    public ArrayList<Object> getRegions() {
        return this.regionConfigs;
    }

    @Override
    public void buyRegion(int index, int resource) {
        HashMap<String, Object> config = (HashMap<String, Object>) this.getRegions().get(index);
        int region = (Integer) config.get("region_id");
        int price = (Integer) config.get(resource == 0 ? "money1" : "money2");
        if (resource == 0) {
            // An unaffordable purchase returns before any money is taken or any region is
            // unlocked, so nothing else happens.
            if (ServiceLocator.getCounterSource().canAdd(-price) == false)
                return;

            ServiceLocator.getCounterSource().add(-price);
            Analytics.getInstance().logEvent("money1_item_bought", "type", "region",
                    "cost", price, "itemId", region, "part", 2);

        } else {
            // Any resource other than 0 is paid in money2 through the session info rather than the
            // counter source.
            if (ServiceLocator.getSessionInfo().canAffordMoney2(-price) == false)
                return;

            ServiceLocator.getSessionInfo().addMoney2(-price);
            Analytics.getInstance().logEvent("egi", "type", "region",
                    "cost", price, "itemId", region, "part", 2);
        }

        // From here on the purchase has been paid: the region is unlocked with a notification, the
        // map and achievements are updated, the status is shared, and the game is saved last.
        SoundPlayer.play(R.raw.click_to_collect_profit);
        this.unlockRegion(region);
        ServiceLocator.getGameController().onMapChange();

        String title = c.g().b().getString(R.string.gratsTitleText);

        String info;
        if ((Boolean) (config.get("iswater")))
            info = c.g().b().getString(R.string.gratsRegionWaterUnlocked);
        else
            info = c.g().b().getString(R.string.gratsRegionGroundUnlocked);

        String okButton = c.g().b().getString(R.string.buttonCloseText);
        AlertDialogHelper.show(title, info, okButton, null);
        AchievementManager.getInstance().addToCounter(1L, "count_regions_2");

        SocialSharing.updateFacebookStatus();
        SocialSharing.updateTwitterStatus();

        ServiceLocator.getGameController().saveGame();
    }

    @Override
    public boolean canBuyRegion(int index, int resource) {
        HashMap<String, Object> config = (HashMap<String, Object>) this.getRegions().get(index);
        String restriction = (String) config.get("restriction");
        if (restriction != null)
        {
            ConditionGroup group = ConditionGroup.loadGroup(restriction);
            return group.isMet();
        }
        return true;
    }

    /**
     * Checks run in ascending order, so minY ends at the value for the highest unlocked region
     * among 19 and 21–31. For example, with 19 and 23 unlocked, minY is 7. Region 20 only sets
     * minX to 0.
     */
    private void updateBridgeSettings() {
        if (this.isUnlocked(19))
            bridgeSettings.minY = 4;

        if (this.isUnlocked(20))
            bridgeSettings.minX = 0;

        if (this.isUnlocked(21))
            bridgeSettings.minY = 5;

        if (this.isUnlocked(22))
            bridgeSettings.minY = 6;

        if (this.isUnlocked(23))
            bridgeSettings.minY = 7;

        if (this.isUnlocked(24))
            bridgeSettings.minY = 8;

        if (this.isUnlocked(25))
            bridgeSettings.minY = 9;

        if (this.isUnlocked(26))
            bridgeSettings.minY = 10;

        if (this.isUnlocked(27))
            bridgeSettings.minY = 11;

        if (this.isUnlocked(28))
            bridgeSettings.minY = 12;

        if (this.isUnlocked(29))
            bridgeSettings.minY = 13;

        if (this.isUnlocked(30))
            bridgeSettings.minY = 14;

        if (this.isUnlocked(31))
            bridgeSettings.minY = 15;
    }

    @Override
    public Footprint getRegionConfig() {
        return bridgeSettings;
    }

    @Override
    public int getFirstLockedGroundRegion() {
        for (int i = 1; i <= 17; ++i)
        {
            if (this.unlocked[i] == false)
                return i;
        }
        return 0;
    }

    @Override
    public int getFreeGroundSlot() {
        for (int i = 1; i <= 17; ++i)
        {
            if (this.unlocked[i] == false)
                return i - 2;
        }
        return 16;
    }

    @Override
    public int getFirstLockedWaterRegion() {
        for (int i = 18; i <= 31; ++i)
        {
            if (this.unlocked[i] == false)
                return i;
        }
        return 0;
    }

    @Override
    public int getSpacing() {
        return 2;
    }

    @Override
    public int getPadding() {
        return 1;
    }

    @Override
    public int getWaterStartId() {
        return 18;
    }

    @Override
    public int getWidth() {
        return 170;
    }

    @Override
    public int getHeight() {
        return 170;
    }

    @Override
    public ArrayList<Object> getAvailableRegionIds() {
        ArrayList<Object> result = new ArrayList<Object>();
        for (int i = 2; i <= 17; ++i)
            result.add(i);

        for (int i = 19; i <= 31; ++i)
            result.add(i);

        return result;
    }

    @Override
    public ArrayList<Object> getBorderRegions(int region) {
        return (ArrayList<Object>)this.borderRegionConfigs.get(region);
    }

    @Override
    public boolean isVisible() {
        return this.isUnlocked(1);
    }

    @Override
    public boolean isInteractive() {
        return this.isUnlocked(18);
    }
}
