/*
 * Keeps the first island's 107 x 107 grid of region ids and a 24-entry table of which regions are
 * unlocked. The constructor sets up a static Footprint, loads the region and border-region plists,
 * and fills the grid from three byte assets. After that, setUnlocked, setUnlockedRegions and
 * buyRegion change the unlocked table, and updateRegionConfig widens the shared Footprint to
 * match. Ids 1-9 are ground of type 1, 10-16 are type 2 and 17-23 are water of type 3. Several
 * unlock rules tie each id to the one before it.
 */
package com.garsanex.android.islandcn.map;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Footprint;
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

/**
 * Region grid and unlock state of the first island map.
 */
public class RegionMap implements GridState {

	@Override
	public int getRegionType(int regionId) {
        int result;
        switch (regionId) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                result = 2;
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                result = 3;
                break;
            default:
                result = 0;
                switch (regionId) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        result = 1;
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Entries are looked up by list position in buyRegion. Each entry is a map with region_id,
     * money1, money2 and iswater.
     */
    ArrayList<Object> regions;
    private ArrayList<Object> borderRegions;

    /**
     * Indexed directly by region id, so only ids 0-23 are valid here.
     */
    boolean[] unlocked = new boolean[24];
    /**
     * Static, so every RegionMap instance shares it, and building a new instance replaces the
     * object that getRegionConfig returns.
     */
    private static Footprint regionConfig;

	/**
	 * Indexed as [x][y], with y flipped from the file order in buildGrid.
	 */
	char[][] grid;

	/**
	 * The 36 values become the Footprint's tiles in initRegionConfig; nothing else in this class
	 * reads them.
	 */
	private static int regionCosts[] = {
			7,    650, 455, 105,
			701,  489, 190, 733,
			555,  292, 778, 636,
			419,  796, 0,   540,
			800,  682, 755, 806,
			701,  881, 806, 0,
			1008, 805, 722, 1106,
			789,  689, 1200, 773,
			642,  1282, 760, 616};

    public RegionMap(int width, int height) {
        grid = new char[width][height];

        initRegionConfig();
        loadRegionLists();
		// The grid array must already exist, since buildGrid writes into it.
		buildGrid(width, height);
	}

    @Override
    public void loadRegionLists() {
        // Both lists are replaced on each call, so a second call reloads them from the config
        // files.
        regions = g.b(new GameFileStream("config/regions.plist",0).getStream());
        borderRegions = g.b(new GameFileStream("config/border_regions1.plist",0).getStream());
    }

	private void initRegionConfig() {
		regionConfig = new Footprint();
		// Starts at x 3-8 and y 5-6. updateRegionConfig later lowers minX to 0 and raises maxX to
		// 11 as water regions unlock.
		regionConfig.minX = 3;
		regionConfig.minY = 5;
		regionConfig.maxX = 8;
		regionConfig.maxY = 6;

		regionConfig.tiles = regionCosts;
	}

	private byte[] readAsset(String filename, int length) throws IOException {
		InputStream is = c.g().b().getAssets().open(filename);
        byte[] b = new byte[length];

        int read = 0;
        // Loops because a single read may return fewer bytes than asked for. It stops on end of
        // stream (-1) and throws if fewer than length bytes arrived. For example, a 107 x 107 map
        // needs 11449 bytes per asset.
        while (read < b.length) {
            int readThisTime = is.read(b, read, b.length - read);
            if (readThisTime < 0)
                break;
            read += readThisTime;
        }

        if (read < b.length)
        	throw new IOException("Could not completely read file " + filename);

        is.close();

		return b;
	}

	private void buildGrid(int width, int height) {
        byte pattern_raw[] = null;
        byte ground_raw[] = null;
        byte water_raw[] = null;
		try {
			// The three assets are read in step, with x as the outer loop and y as the inner one,
			// so each cell's byte index is x*height + y.
			pattern_raw = readAsset("map/placemap.data", width*height);
			ground_raw = readAsset("map/mapreg.data", width*height);
			water_raw = readAsset("map/swimreg.data", width*height);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int counter = 0;
		for (int x=0;x<width;x++) {
			for (int y=0;y<height;y++) {
				// Adding 1 turns raw 0 into water (case 1), raw 1 or 3 into type-2 ids 10-16, and
				// raw 2 into ground ids 1-9. For example, raw 2 with groundId 4 gives id 5. Any
				// value with no matching case keeps id 0.
				byte patternId = (byte)(pattern_raw[counter] + 1);
				byte groundId = ground_raw[counter];
				byte waterId = water_raw[counter];
				counter++;

				char id = 0;
				switch(patternId) {
				case 1:
					// water
					switch(waterId) {
					case 0:
						id = 17;
						break;
					case 1:
						id = 18;
						break;
					case 2:
						id = 19;
						break;
					case 3:
						id = 20;
						break;
					case 4:
						id = 21;
						break;
					case 5:
						id = 22;
						break;
					case 6:
						id = 23;
						break;
					}
					break;
				case 2:
				case 4:
					// groundId 1 and 7 have no case here, so those cells stay 0.
					switch(groundId) {
					case 0:
						id = 10;
						break;
					case 2:
						id = 11;
						break;
					case 3:
						id = 12;
						break;
					case 4:
						id = 13;
						break;
					case 5:
						id = 14;
						break;
					case 6:
						id = 15;
						break;
					case 8:
						id = 16;
						break;
					}
					break;
				case 3:
					switch(groundId) {
					case 0:
						id = 1;
						break;
					case 1:
						id = 2;
						break;
					case 2:
						id = 3;
						break;
					case 3:
						id = 4;
						break;
					case 4:
						id = 5;
						break;
					case 5:
						id = 6;
						break;
					case 6:
						id = 7;
						break;
					case 7:
						id = 8;
						break;
					case 8:
						id = 9;
						break;										
					}
				}

				// The first y from the file lands on row height-1, which is 106.
				grid[x][height - 1 - y] = id;
			}
		}

		// Cells set by hand after loading the map data
		int arr[] = {42, 42, 42, 70, 70, 70, 70, 70, 70, 70, 70, 70, 39, 50, 22, 22};
		int arrY[] = {63, 64, 65, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 63, 64};
		int arrV[] = {1, 1, 1, 5, 5, 5, 5, 7, 7, 7, 7, 7, 0x11, 0x12, 0x11, 0x11};

		// The arrays are parallel: cell (arr[i], arrY[i]) gets the value arrV[i]. This runs after
		// the asset loop, so it overrides those cells. For example, index 12 sets grid[39][83] to
		// 0x11, which is 17, and index 3 sets grid[70][74] to 5.
		for (int i=0;i<arrV.length;i++) {
			grid[arr[i]][arrY[i]] = (char)arrV[i];
		}		
	}
	
    @Override
    public int getSpacing() { return 2; }

    @Override
    public int getPadding() { return 1; }

	@Override
	public char getCell(int x, int y) {
		return grid[x][y];
	}

	@Override
	public int getWidth() { return 107; }

	@Override
	public int getHeight() { return 107; }
	
	@Override
	public int getCellType(int x, int y) {
		return getRegionType(grid[x][y]);
	}

    @Override
    public int getWaterStartId() { return 17; }

    @Override
	public boolean isUnlocked(int regionId) {
		return unlocked[regionId];
	}
	
	@Override
	public boolean isUnlockable(int regionId) {
		switch (regionId) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				return isUnlocked(regionId-1);
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				return isUnlocked(regionId-1);
		}
		return true;
	}
	
	public void unlockRegion(int regionId) {
		setUnlocked(regionId, true);
	}
	
	@Override
	public void setUnlocked(int regionId, boolean notify){
		switch (regionId) {
			case 1:
				unlocked[10] = true;
				unlocked[17] = true;
				break;
				
			case 3:
				unlocked[11] = true;
				break;
				
			case 4:
				unlocked[12] = true;
				break;
				
			case 5:
				unlocked[13] = true;
				break;
				
			case 6:
				unlocked[14] = true;
				break;
				
			case 7:
				unlocked[15] = true;
				break;
				
			case 9:
				unlocked[16] = true;
				break;
		}
		
		unlocked[regionId] = true;
		
		updateRegionConfig();
		
		if (notify) {
			// The notification carries the unlocked id, boxed as an Integer.
			NotificationCenter.getInstance().postNotification("NotifyRegionUnlocked", null, new Integer(regionId));
		}
	}
	
	private void clearUnlocked() {
		for (int i=0;i<24;i++) {
			unlocked[i] = false;
		}
	}

	@Override
	public ArrayList<Integer> getUnlockedRegions() {
		ArrayList<Integer> result = new ArrayList<Integer>(24);
		for (int i=0;i<24;i++) {
			if (unlocked[i]) {
				result.add(i);
			}
		}
		
		return result;
	}

    @Override
    public void setUnlockedRegions(ArrayList<Integer> list) {
        // Sets the listed ids as they are, without the linked unlocks from setUnlocked and without
        // posting notifications. An empty list gives the start regions instead.
        clearUnlocked();
		
		for (Integer regionId: list) {
			unlocked[regionId] = true;
		}

        // Start regions when no unlocked regions are stored
        if (list.isEmpty()) {
            unlocked[1] = true;
            unlocked[10] = true;
            unlocked[17] = true;
        }
		
		updateWaterAchievements();
        updateRegionConfig();
    }

    private void updateWaterAchievements() {
        // Counts only consecutive unlocked water regions from 17. With 17, 18 and 19 unlocked and
        // 20 locked, the counter is set to 0, 1 and then 2. If 17 is locked, nothing is set.
        for (int region = 17; region <= 23; region++) {
            if (!isUnlocked(region))
                break;
            AchievementManager.getInstance().setCounter(region - 17, "count_water_regions");
        }
	}

	@Override
	public ArrayList<Object> getRegions() {
		return regions;
	}
	
	@Override
	public boolean canBuyRegion(int activeRegion, int region) {
		return true;
	}

    @Override
    public void buyRegion(int regionId, int costType) {
        // regionId here is a position in the regions list. The id actually unlocked is the entry's
        // region_id.
        HashMap regionInfo = (HashMap)getRegions().get(regionId);
        int id = ((Integer)regionInfo.get("region_id")).intValue();
        // costType 0 reads money1 and any other value reads money2, both into the same local.
        int money1 = ((Integer)regionInfo.get(costType == 0 ? "money1" : "money2")).intValue();

        if (costType == 0) {
            // If the wallet cannot take the negative amount, the method returns before any money,
            // unlock or save change is made.
            if (! ServiceLocator.getCounterSource().canAdd(-money1)) {
                return;
            }
            ServiceLocator.getCounterSource().add(-money1);
            Analytics.getInstance().logEvent("money1_item_bought", "type", "region", "cost", money1, "itemId", id, "part", 1);
        } else {
            if (! ServiceLocator.getSessionInfo().canAffordMoney2(-money1)) {
                return;
            }
            ServiceLocator.getSessionInfo().addMoney2(-money1);
            Analytics.getInstance().logEvent("egi", "type", "region", "cost", money1, "itemId", id, "part", 1);
        }

        SoundPlayer.play(R.raw.click_to_collect_profit);
        // The region is unlocked before the map change, dialog and achievements, and saveGame runs
        // last, so the save includes the new unlock.
        unlockRegion(id);
        ServiceLocator.getGameController().onMapChange();

        String congrats = c.g().b().getString(R.string.gratsTitleText);
        String close = c.g().b().getString(R.string.buttonCloseText);
        String message;

        boolean isWater = (Boolean)regionInfo.get("iswater");
        if (isWater) {
            message = c.g().b().getString(R.string.gratsRegionWaterUnlocked);
        }
        else {
            message = c.g().b().getString(R.string.gratsRegionGroundUnlocked);
        }

        AlertDialogHelper.show(congrats, message, close, null);

        if (isWater) {
            // Water purchases raise both count_water_regions and count_regions.
            AchievementManager.getInstance().addToCounter(1L, "count_water_regions");
        }
        AchievementManager.getInstance().addToCounter(1L, "count_regions");

        SocialSharing.updateFacebookStatus();
        SocialSharing.updateTwitterStatus();

        ServiceLocator.getGameController().saveGame();
    }

    private void updateRegionConfig() {
        // Only ever lowers minX and raises maxX, and later checks win. With 19 and 23 unlocked,
        // minX ends at 0. Clearing unlocks does not shrink the bounds again.
        if (isUnlocked(19))
            regionConfig.minX = 2;
        if (isUnlocked(21))
            regionConfig.minX = 1;
        if (isUnlocked(23))
            regionConfig.minX = 0;
        if (isUnlocked(18))
            regionConfig.maxX = 9;
        if (isUnlocked(20))
            regionConfig.maxX = 10;
        if (isUnlocked(22))
            regionConfig.maxX = 11;
    }
	
	
	@Override
	public Footprint getRegionConfig() {
		return regionConfig;
	}

    @Override
    public int getFirstLockedGroundRegion() {
        // Returns the lowest locked ground id, or 0 once 1-9 are all unlocked.
        for (int i = 1; i <= 9; i++) {
            if (!unlocked[i])
                return i;
        }

        return 0;
    }

    @Override
    public int getFirstLockedWaterRegion() {
        for (int i = 17; i <= 23; i++) {
            if (! unlocked[i]) {
                return i;
            }
        }

        return 0;
    }
	
	@Override
	public int getFreeGroundSlot() {
		// Returns the first locked ground id minus 2. With 1-4 unlocked and 5 locked it returns 3;
		// with all unlocked it returns 8.
		for (int i=1; i <= 9; i++) {
			if (!unlocked[i]) 
				return i - 2;
		}
		
		return 8;
	}

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public ArrayList<Object> getAvailableRegionIds() {
        ArrayList<Object> ids = new ArrayList<Object>();
        // Lists 2-9 and 18-23, 14 ids in all. The start regions 1 and 17 are left out.
        for (int i = 2; i <= 9; i++) {
            ids.add(i);
        }
        for (int i = 18; i <= 23; i++) {
            ids.add(i);
        }
        return ids;
    }

    @Override
    public ArrayList<Object> getBorderRegions(int regionId) {
        // Looks up by list position with an unchecked cast to a list.
        return (ArrayList<Object>)borderRegions.get(regionId);
    }
}
