/*
 * Keeps stored buildings as save maps in two lists: regular objects, limited by a purchasable
 * capacity, and special objects, which don't count against it. startPlacing or confirmPlacing
 * remembers a uniq and posts a placement action. The "NotifyPlaceBuilding" listener then removes
 * that entry once placement succeeds, while "NotifyCancelBuilding" drops the pending uniq and
 * certificate. setCapacity, addCapacity and load keep capacity in step with the
 * "count_warehouse_cells" counter.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.StatsStore;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.actions.impl.WarehouseCellAction;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class Warehouse implements StatsStore
{
	private int capacity = 0;
	@Override
	public int getCount() {
		return this.capacity;
	}
	public void setCapacity(int c) {
		this.capacity = c;
        AchievementManager.getInstance().setCounter(c, "count_warehouse_cells");
	}

	private ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
	@Override
	public ArrayList<HashMap<String, Object>> getObjects() {
		return this.objects;
	}
	

	private ArrayList<HashMap<String, Object>> specialObjects = new ArrayList<HashMap<String, Object>>();
	@Override
	public ArrayList<HashMap<String, Object>> getSpecialObjects() {
		return this.specialObjects;
	}


	
	/**
	 * Uniq of the stored entry now being placed; null when no placement from storage is pending.
	 */
	private volatile Long buildingUniqToRemove = null;
	private NotificationListener[] notifyListeners = new NotificationListener[2];


	public Warehouse() {
		NotificationCenter notificationCenter = NotificationCenter.getInstance();
		notifyListeners[0] = new NotificationListener("NotifyPlaceBuilding") {
			@Override
			public void onNotification(Object sender, Object param) {
				onBuildingPlaced((HashMap<String, Object>)param); 
			}
		};
		notificationCenter.addListener(notifyListeners[0]);
		notifyListeners[1] = new NotificationListener("NotifyCancelBuilding") {
			@Override
			public void onNotification(Object sender, Object param) {
				clearPending(); 
			}
		};
		notificationCenter.addListener(notifyListeners[1]);
	}
						
	/**
	 * Cost per cell index, read through getCellCost; indexes past the end reuse the last entry.
	 */
	private static int [] capacityTable = new int [] {
		0, 0, 50000, 4, 4, 5, 5, 6, 6, 8, 8, 8, 10, 10, 10, 12, 12, 12, 14, 14, 14, 16, 16, 16, 18, 18, 18, 20, 20, 20, 22, 22, 22, 25
	}; 
	/**
	 * Cell indexes below this use buy type 1, and the rest use type 2.
	 */
	private static int cheapCellLimit = 3;
		
	
	/**
	 * Certificate name to use up when a building with the matching "build_" id is placed and no
	 * stored placement is pending.
	 */
	private String removeCert;
	
	public boolean tryAddObject(Building building)
	{
		// Only regular objects count: with capacity 4 and four objects stored, a fifth is refused.
		if (objects.size() + 1 > capacity)
		{
			return false;
		}
		else
		{
			HashMap<String, Object> data = building.toSaveMap();
			objects.add(data);
			return true;
		}
	}

	public void addSpecialObject(Building building)
	{
		HashMap<String, Object> data = building.toSaveMap();
		specialObjects.add(data);
	}

	public boolean removeBuilding(Long uniq)
	{
		if (uniq == null) return false;
		
		for (HashMap<String, Object> data : objects)
		{
			Long tmpuniq = Long.valueOf(((Number)data.get("uniq")).longValue());
			if (tmpuniq.equals(uniq))
			{
				// The removal is followed at once by a return, so the iterator never advances past
				// the change. Regular objects are searched before special ones.
				objects.remove(data);
				return true;
			}
		}
		
		for (HashMap<String, Object> data : specialObjects)
		{
			Long tmpuniq = Long.valueOf(((Number)data.get("uniq")).longValue());
			if (tmpuniq.equals(uniq))
			{
				specialObjects.remove(data);
				return true;
			}
		}
			
		return false;
	}
	
	public Building findBuilding(Long uniq)
	{
		// There is no break, so the last match wins and a special entry overrides a regular one
		// with the same uniq; a null uniq matches nothing.
		HashMap<String, Object> dataFound = null;
		for (HashMap<String, Object> data : objects) 
		{
			Long tmpuniq = Long.valueOf(((Number)data.get("uniq")).longValue());
			if (tmpuniq.equals(uniq))
			{
				dataFound = data;
			}
		}

		for (HashMap<String, Object> data : specialObjects) 
		{
			Long tmpuniq = Long.valueOf(((Number)data.get("uniq")).longValue());
			if (tmpuniq.equals(uniq))
			{
				dataFound = data;
			}
		}
		if (dataFound == null) return null;
		String typeId = (String) dataFound.get("name");
        Building result = ServiceLocator.getSceneHost().createBuilding(typeId);
		result.loadFromMap(dataFound);
		if (result.isFlipped())
			result.flip();
		result.resetStateStart();
		
		return result;
	}

	public void load(HashMap<String, Object> data) {

		Object capacityToLoad = data.get("capacity");
		// The achievement counter acts as a floor: a saved capacity of 3 with counter 5 loads as
		// 5, while a higher saved value is written back to the counter.
		int rightCapacity = Long.valueOf(AchievementManager.getInstance().getCounter("count_warehouse_cells")).intValue();
		if(capacityToLoad != null)
            capacity = (Integer)capacityToLoad;
		else
			capacity = (Integer) ServiceLocator.getValueProvider().getValue("warehouseStartCount");
		
		if (capacity < rightCapacity) {
			capacity = rightCapacity;
		}
		else {
            AchievementManager.getInstance().setCounter(capacity, "count_warehouse_cells");
		}
		
		// Report an unexpectedly low capacity together with the current stack trace
		if (capacity < 3 && AchievementManager.getInstance().isUnlocked("storage1")) {
			try {
				String logMessage = "warehouse_capacity_low\n";
				StackTraceElement[] stackTrace = new Throwable().getStackTrace();
				for(StackTraceElement line : stackTrace){
					logMessage += line.toString() + "\n";
				}
				ServiceLocator.getGameController().reportWarning(logMessage);
			} catch(Exception ignored) {}
		}

		Object saveObjects = data.get("objects");
		if (saveObjects != null) 
		{	    
			// Saved objects are copied into a new list, whereas specialObjects below keeps the
			// loaded list itself.
			objects = new ArrayList((ArrayList<HashMap<String, Object>>)saveObjects);
		}

		specialObjects =  (ArrayList<HashMap<String, Object>>) data.get("specialObjects"); 
		if (specialObjects == null) {
			specialObjects = new ArrayList<HashMap<String, Object>>();
		}
		
		Long bUniq = (Long)data.get("buildingUniqToRemove");
		if (bUniq!= null) {
			buildingUniqToRemove = bUniq;
		}
		
		removeCert = (String) data.get("removeCert");
	}

	public HashMap<String, Object> save() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("capacity", capacity);
		// Only regular objects are copied, so the result shares the specialObjects list with this
		// warehouse.
		result.put("objects", new ArrayList<HashMap<String, Object>>(objects));
		result.put("specialObjects", specialObjects);
		result.put("buildingUniqToRemove", buildingUniqToRemove);
		result.put("removeCert", removeCert);
		return result;
	}	
	

	@Override
	public void buyCell(WarehouseCellAction action)
	{
		// The next cell index equals the current capacity, so with capacity 3 the price is
		// getCellCost(3) = 4 and the buy type is 2.
		int cellNumber = capacity;	
		int gold = -getCellCost(cellNumber);
		int coins = 0;
		
		int notEnoughCoinsMark = 999999;
		int notEnoughGoldMark = 999999;
		
		int buyType = getBuyType(cellNumber);
		// Type 1 moves the negated cost into coins when the counter source accepts it. Otherwise
		// the coins mark is set to the current coins value (0), which makes the check below see a
		// shortfall. Type 2 replaces gold with its mark when money2 can't be afforded.
		if (buyType == 1) {
			if (ServiceLocator.getCounterSource().canAdd(gold)) {
				coins = gold;
				gold = 0;
			} else {
				notEnoughCoinsMark = coins;
			}
		} else if (!ServiceLocator.getSessionInfo().canAffordMoney2(gold)) {
			gold = notEnoughGoldMark;
		}
		
		// Only when neither mark was hit are the nonzero amounts applied, a money2 cost logged as
		// a positive number, capacity raised by one and the action set to mode 1.
		if (coins != notEnoughCoinsMark && gold != notEnoughGoldMark) {
			if (coins != 0)
				ServiceLocator.getCounterSource().add(coins);	
			if (gold != 0)
			{
				ServiceLocator.getSessionInfo().addMoney2(gold);	
		        Analytics.getInstance().logEvent("egi", "type", "warehouseCellBuy", "cost", -gold);
			}
			addCapacity(1);
			action.setMode(1);
		} else {
			if (coins == notEnoughCoinsMark) {
				WindowUtils.showNotEnoughMoney(0);
			} else if (gold == notEnoughGoldMark) {
				WindowUtils.showNotEnoughMoney(1);
			}
		}
	}	

	@Override
	public void addCapacity(int c) {
		this.capacity += c;
		AchievementManager.getInstance().setCounter(capacity, "count_warehouse_cells");
	}
	
    @Override
    public boolean canPlace(Building building)
    {
    	return (building.isWaitingForWarehouse());
    }
	
	@Override
	public void storeBuilding(Building b)
	{
			boolean successPlaced = tryAddObject(b);
			WarehouseDialog.setTab(0);
			// On success the building leaves the registry, the map and the scene, the move counter
			// rises and "Notify_count_now_<id>" is posted; a full warehouse only shows an alert.
			if (successPlaced)
			{
				ServiceLocator.getSceneHost().getBuildingRegistry().onRemoved(b);
				b.removeFromMap();
				ServiceLocator.getSceneHost().removeObject((MapBuilding) b);
				AchievementManager.getInstance().addToCounter(1, "counter_warehouse_moves");
				String achievementName = "count_now_" + b.getId();
				NotificationCenter.getInstance().postNotification("Notify_"+achievementName, null, null);
			}
			else
			{
				String errorText = c.g().b().getString(R.string.warehouseCapacityError);
                AlertDialogHelper.show(c.g().b().getString(R.string.warningTitleText), errorText,
                        c.g().b().getString(R.string.buttonOkText), null);
			}
	}
	
	@Override
	public void moveOutOfWarehouse(Building building, boolean showHint) {
		if (building == null) {
			return;
		}
		if (showHint) {
	        String title = c.g().b().getString(R.string.warningTitleText);
	        String text = c.g().b().getString(R.string.building_move_to_special_cell_in_warehouse);
	        String buttonLabel = c.g().b().getString(R.string.actionWarehouseStoreHint);
	        AlertDialogHelper.show(title, String.format(text, IslandGameManager.localize(building.getId()) ), buttonLabel, new AlertDialogHelper.Callback() {
				@Override
				public void onClick() {
					WarehouseDialog.setTab(0);
				}	        	
			}, null);	        			
		}
        // The building is stored as a special object whether or not showHint is set; the hint only
        // adds an alert whose button selects tab 0.
        addSpecialObject(building);
	}	                         
	
	@Override
	public void startPlacing(Long uniq)
	{
		Building b = findBuilding(uniq);
		if (b != null) {
			// Placement starts only when the uniq is found; the remembered uniq lets
			// onBuildingPlaced remove the stored entry afterwards.
			buildingUniqToRemove = uniq;
			NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, b);		
		}
	}
		
	@Override
	public void confirmPlacing(Long uniq)
	{
		Building b = findBuilding(uniq);
		if (b == null) return;
		// Unlike startPlacing, this checks the registry's build limit first and sets state 9
		// before posting; a refusal leaves nothing pending.
		if (!ServiceLocator.getSceneHost().getBuildingRegistry().canBuildLimited(b.getId(), true, false, false)) return;					

		buildingUniqToRemove = uniq;

		b.setState(9);
		NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, b);
	}
	
	public static int getCellCost(int cell) {
		// Cell 40 is clamped to index 33 and costs 25.
		cell = Math.min(cell, capacityTable.length - 1);
		return capacityTable[cell];
	}
	
	public static int getBuyType(int cell) {
		if (cell < cheapCellLimit) return 1;
		else return 2;
	}
	
	private void onBuildingPlaced(HashMap<String, Object> data)
	{
		boolean placed = false;
		try {
			// A missing or non-Boolean "placed" throws here and is swallowed, leaving placed
			// false.
			placed = (Boolean)data.get("placed");
		}
		catch (Exception e) {
		}
		
        if (((Integer)data.get("state")).intValue() == 2 && placed)
		{
			Building building = (Building)data.get("building"); 			
			// A pending stored placement takes precedence: countBuilt is called only for regular
			// entries, and the entry leaves the warehouse. Otherwise a matching certificate is
			// used up once.
			if (buildingUniqToRemove != null) {
				if (!containsSpecial(buildingUniqToRemove)) {
                    ServiceLocator.getSceneHost().getBuildingRegistry().countBuilt(building, false);
				}
				building.restoreOldState();
				removeBuilding(buildingUniqToRemove);
				buildingUniqToRemove = null;
			} else if (removeCert != null) {
				ResourceManager dataSource = ServiceLocator.getSessionInfo().getResources();
				String certName = "build_" + building.getId();
				if (removeCert.equals(certName) && dataSource.hasCert(certName)) {
					dataSource.changeCert(certName, -1);
					removeCert = null;
				}
			}
		}
	}

	public boolean containsSpecial(Long uniq) {
		if (uniq == null) return false;
		
		for (HashMap<String, Object> data : specialObjects)
		{
			Long tmpuniq = Long.valueOf(((Number)data.get("uniq")).longValue());
			if (tmpuniq.equals(uniq))
			{
				return true;
			}
		}
		
		return false;
	}

	private void clearPending() {
		buildingUniqToRemove = null;
		removeCert = null;
	}

    @Override
    public int countBuildings(String id, boolean special) {
        int res = 0;
        // The local list shadows the field; special objects are counted only when special is true.
        ArrayList<HashMap<String, Object>> objects = getObjects();
        for(HashMap<String, Object> o : objects) {
            String building_id = (String) o.get("name");
            if(id.equals(building_id))
                res++;
        }
        if(special) {
            objects = getSpecialObjects();
            for(HashMap<String, Object> o : objects) {
                String building_id = (String) o.get("name");
                if(id.equals(building_id))
                    res++;
            }

        }

        return res;
    }

    @Override
    public void setRemoveCertificate(String unlockId) {
        this.removeCert = unlockId;
    }

    /**
     * Clears the lists in place, so lists already returned by getObjects and getSpecialObjects are
     * emptied too.
     */
    public void reset() {
		capacity = 2;
		objects.clear();
		specialObjects.clear();
	}

}
