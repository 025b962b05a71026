/*
 * Builds an in-memory catalog of buildings and items from three game data files that are read once
 * at construction. The constructor sorts each building entry by its keys into name sets
 * (buildings, plants, monuments, second-currency priced) and into a buildable set per currency.
 * Item entries are split into a gift-back list and a list of ordinary items. The getters hand out
 * the stored collections themselves, and clear re-reads only the building map, so the derived sets
 * keep their values from construction.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.StorageRegistry;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BuildingCatalog
  implements StorageRegistry
{
  Set<String> money1Buildable = null;
  Set<String> money2Buildable = null;
  ArrayList<Object> items = null;
  ArrayList<Object> giftBackItems = null;

  /**
   * Kept so that clear can re-read the same building file later.
   */
  private String sourcePath = null;
  @SuppressWarnings("unused")
private long loadTime = 0L;

  HashMap<String, Object> buildings = null;
  ArrayList<Object> unlockGroups = null;
  ArrayList<Object> itemEntries = null;

  Set<String> buildingNames = null;
  Set<String> money2Names = null;
  Set<String> monumentNames = null;
  Set<String> plantNames = null;

  @Override
  public Set<String> getBuildingNames()
  {
    return this.buildingNames;
  }

  @Override
  public Set<String> getPlantNames() {
    return this.plantNames;
  }

  @Override
  public Set<String> getMoney1Buildable() {
    return this.money1Buildable;
  }

  @Override
  public Set<String> getMoney2Buildable() {
    return this.money2Buildable;
  }

  @Override
  public ArrayList<Object> getItems() {
    return this.items;
  }

  @Override
  public ArrayList<Object> getGiftBackItems() {
    return this.giftBackItems;
  }

  // Each element of groups is itself a list of building names
  private boolean containsName(String name, ArrayList<Object> groups) {
    for (Object group : groups)
      for (Object member : (ArrayList<?>) group)
		{
        if (name.equals((String) member))
          return true;
      }
    return false;
  }

  public BuildingCatalog(String sourcePath, long loadTime, String unlockGroupsPath, long unlockGroupsTime, String itemEntriesPath, long itemEntriesTime)
  {
    this.sourcePath = sourcePath;
    this.loadTime = loadTime;

    this.buildings = org.cocos2d.utils.g.a(new GameFileStream(sourcePath, 0).getStream());

    this.unlockGroups = org.cocos2d.utils.g.b(new GameFileStream(unlockGroupsPath, 0).getStream());

    this.itemEntries = org.cocos2d.utils.g.b(new GameFileStream(itemEntriesPath, 0).getStream());

    this.buildingNames = new HashSet<String>();
    this.money2Names = new HashSet<String>();
    this.monumentNames = new HashSet<String>();
    this.plantNames = new HashSet<String>();

    this.money1Buildable = new HashSet<String>();
    this.money2Buildable = new HashSet<String>();

    this.items = new ArrayList<Object>();
    this.giftBackItems = new ArrayList<Object>();

    // These flags are declared outside the loop, but each one is reassigned for every building
    // before it is read, so no value carries over from a previous entry.
    boolean hasMoney1 = false;
    boolean hasMoney2 = false;
    boolean canBuyMoney1 = false;
    boolean createdBy = false;
    boolean hasPack = false;

    for (Map.Entry<String, Object> entry : this.buildings.entrySet()) 
    {
      String key = entry.getKey();
      HashMap<String, Object> data = (HashMap<String, Object>) entry.getValue();

      // Entries without a building key are skipped here, but they can still reach the plant and
      // monument sets below.
      if ((data.containsKey("building")))
      {
        this.buildingNames.add(key);

        createdBy = data.containsKey("blueprint");

        // The cast requires an Integer here, whereas hasMoney2Price accepts any Number. A price of
        // 0 counts as no first-currency price.
        hasMoney1 = (data.containsKey("money1")) && (((Integer)data.get("money1")).intValue() > 0);

        hasMoney2 = (data.containsKey("money2")) && (((Integer)data.get("money2")).intValue() > 0);

        // A building is buyable only if its key appears in at least one unlock group.
        canBuyMoney1 = containsName(key, this.unlockGroups);
        hasPack = data.containsKey("pack");

        // money2Names takes every building with a positive second-currency price. For example,
        // money2=5 together with a pack key puts the building in money2Names but not in
        // money2Buildable.
        if (hasMoney2)
        {
          this.money2Names.add(key);
          if ((canBuyMoney1) && (!createdBy) && (!hasPack))
            this.money2Buildable.add(key);
        }
        if ((hasMoney1) && (canBuyMoney1) && (!createdBy) && (!hasPack))
        {
          this.money1Buildable.add(key);
        }

      }

      if (data.containsKey("plant"))
        this.plantNames.add(key);
      if (data.containsKey("monument"))
        this.monumentNames.add(key);
    }

    HashMap<String, Object> item;
    for (int i = 0; i < this.itemEntries.size(); ++i){
      item = (HashMap<String, Object>)this.itemEntries.get(i);
      // Only the presence of the key matters, so an entry with isGiftBack set to false still goes
      // to the gift-back list.
      if (item.containsKey("isGiftBack")) {
        this.giftBackItems.add(item);
      }
      else
        this.items.add(item);
    }
  }

  @Override
  public HashMap<String, Object> getBuilding(String name) {
    return (HashMap<String, Object>)this.buildings.get(name);
  }

  // Reloads the building data from the source file
  @Override
  public void clear() {
    this.buildings = org.cocos2d.utils.g.a(new GameFileStream(this.sourcePath, 0).getStream());
  }

  @Override
  public boolean isNew(String name)
  {
    HashMap<String, Object> building = getBuilding(name);
    if (building != null) {
      // A missing building, or a null result from the conversion, gives false.
      Boolean isNew = CommonUtils.toBoolean(building.get("new"));
      if (isNew != null) {
        return isNew.booleanValue();
      }
    }
    return false;
  }

  public boolean hasMoney2Price(String name)
  {
    HashMap<String, Object> building;
    if ((building = getBuilding(name)) == null) {
      return false;
    }
    if (!building.containsKey("money2")) {
      return false;
    }
    // Any numeric type is accepted, and zero or a negative price yields false.
    if (((Number)building.get("money2")).intValue() > 0) {
      return true;
    }
    return false;
  }

  @Override
  public int getMoney2Price(String name) 
  {
	int money2Price = 0;
	HashMap<String, Object> building;
    // Returns 0 whenever hasMoney2Price is false. For example, money2=-3 gives 0 and money2=7
    // gives 7.
    if (hasMoney2Price(name))
    	if (((building = getBuilding(name)) != null) && (building.containsKey("money2")))
        money2Price = ((Number)building.get("money2")).intValue();
    return money2Price;
  }

  @Override
  public ArrayList<Object> getUnlockGroups()
  {
    return this.unlockGroups;
  }
}
