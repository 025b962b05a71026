/*
 * Tracks collected blueprint parts against definitions read from GameData. Each definition is
 * keyed by blueprint name and holds a parts list, where part number n is entry n-1 with pos and
 * counterPos strings and optional resources, plus optional uniq and hidden flags. addItem and the
 * random adders append BlueprintEntry objects to items, and the count and missing-part queries
 * read that list. collectBlueprint removes one of each part once all are held, and getItemsData
 * and restoreItems turn the list into maps and back.
 */
package com.garsanex.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class BlueprintManager {
	/**
	 * Each value is read back as HashMap<String, Object>, so any other value type throws
	 * ClassCastException on access.
	 */
	HashMap<String, Object> blueprints = new HashMap<String, Object>();
	ArrayList<BlueprintEntry> items;

	public BlueprintManager(){
		// Loads game data before taking the blueprint map; items starts empty, so a new manager
		// holds no parts until addItem or restoreItems runs.
		GameData.load();
        blueprints = GameData.getBlueprints();
		items = new ArrayList<BlueprintEntry>();
	}

    public Set<String> getNames(){
        return blueprints.keySet();
    }

    /**
     * Returns a new list that keeps the first entry for each name and part number pair, in input
     * order; null or empty input gives an empty list. Example: (boat,1),(boat,2),(boat,1) gives
     * (boat,1),(boat,2).
     */
    public static ArrayList<BlueprintEntry> removeDuplicates(ArrayList<BlueprintEntry> values) {
        boolean sim = false;
        ArrayList<BlueprintEntry> rslt = new ArrayList<BlueprintEntry>();

        if (values == null || values.size() == 0 ) {
            return rslt;
        }

        rslt.add(values.get(0));

        for (int j = 1; j < values.size(); j++) {
            BlueprintEntry obj1 = values.get(j);

            sim = false;

            for (int i = 0; i < rslt.size(); i++) {
                BlueprintEntry obj2 = rslt.get(i);

                if (isSameItem(obj1, obj2)) {
                    sim = true;
                    i = rslt.size();
                }
            }

            if (sim == false) rslt.add(obj1);
        }

        return rslt;
    }

    private static boolean isSameItem( BlueprintEntry obj1, BlueprintEntry obj2) {
        return obj1.getBlueprintName().equals(obj2.getBlueprintName()) && obj1.getNumber() == obj2.getNumber();
    };
    
    public HashMap<String, Object> getBlueprint(String blueprintName) {
        return (HashMap<String, Object>)blueprints.get(blueprintName);
    }
    
    public String getBlueprintName(String blueprintName) {
        return IslandGameManager.localize("blueprint_" + blueprintName);
    }

    public String getShortDescription(String blueprintKey, int number) {
        String blueprintName = getBlueprintName(blueprintKey);

        return String.format(IslandGameManager.localizeId(R.string.blueprintShortDescription), blueprintName, number);
    }

    /**
     * Splits a trailing _N suffix into the part number, using the last underscore, so big_boat_3
     * gives (big_boat, 3). The name is cut only when the suffix converts to a positive number. An
     * underscore at index 0 is ignored, so _5 gives (_5, 0), and a name with no underscore also
     * gets number 0.
     */
    public BlueprintEntry parseItem(String blueprintName) {
		int pos = blueprintName.lastIndexOf("_");
		int number = 0;
		
		if (pos > 0) {
			number = CommonUtils.toInt(blueprintName.substring(pos+1));
			if (number > 0) {
				blueprintName = blueprintName.substring(0, pos);
			}

		}
		
		return new BlueprintEntry(blueprintName, number);
	}

    /**
     * Part numbers are 1-based. For 0 it logs an error and returns (0,0); otherwise it parses the
     * part's pos string "x,y", so "120,45" gives (120,45).
     */
    public Point getPartPosition(String blueprintName, Integer num) {
        Point rslt = new Point();

        HashMap<String, Object> map = getBlueprint(blueprintName);

        if (num == 0) {
            Log.e(getClass().getName(), "invalid bp part: " + num);
        } else {
            ArrayList<HashMap<String, Object>> parts = (ArrayList<HashMap<String, Object>>) map.get("parts");

            HashMap<String, Object> part = parts.get(num - 1);
            String posStr = (String) part.get("pos");
            String[] vals = posStr.split(",");
            rslt.x = Integer.parseInt(vals[0]);
            rslt.y = Integer.parseInt(vals[1]);
        }

        return rslt;
    }

    /**
     * Reads counterPos from entry num-1, so num must be between 1 and the part count or the list
     * access throws.
     */
    public Point getCounterPosition(String blueprintName, Integer num) {
        Point rslt = new Point();

        HashMap<String, Object> map = getBlueprint(blueprintName);
        ArrayList<HashMap<String, Object>> parts = (ArrayList<HashMap<String, Object>>) map.get("parts");

        HashMap<String, Object> part = parts.get(num - 1);
        String posStr = (String) part.get("counterPos");
        String[] vals = posStr.split(",");
        rslt.x = Integer.parseInt(vals[0]);
        rslt.y = Integer.parseInt(vals[1]);

        return rslt;
    }

    public String getPricePath(String blueprintName) {
        String rslt = "resources/blueprint/" + blueprintName + "_price.png";

        return rslt;
    }

    public Bitmap createShopIcon(String blueprintName, String number) {
        return createShopIcon(blueprintName, number, true, true);
    }

    public Bitmap createShopIcon(String blueprintName, String number, boolean border, boolean mess) {
        // Each layer is scaled into the full 66x66 rect and drawn over the earlier ones in the
        // order below, and each decoded bitmap is recycled once it has been drawn.
        Bitmap out = Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Any failure, such as a missing asset, is printed and skips the remaining layers; the
        // partly drawn bitmap is still returned.
        try {
            if (border) {
                Bitmap shopBorder = BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("icons/resources/blueprint/shop_border.png"));
                canvas.drawBitmap(shopBorder, null, new Rect(0, 0, 66, 66), null);
                shopBorder.recycle();
            }


            Bitmap shopIcon = BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("icons/resources/blueprint/" + blueprintName + "_shop.png"));
            canvas.drawBitmap(shopIcon, null, new Rect(0, 0, 66, 66), null);
            shopIcon.recycle();

            if (mess) {
                Bitmap shopMess = BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("icons/resources/blueprint/shop_blink.png"));
                canvas.drawBitmap(shopMess, null, new Rect(0, 0, 66, 66), null);
                shopMess.recycle();
            }

            // The number layer is drawn only when the string converts to a value above 0. The raw
            // string goes into the file name, so 03 looks for blueprint_num_03.png.
            if (number != null && CommonUtils.toInt(number) > 0) {
                Bitmap num = BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("icons/resources/blueprint/numbers/blueprint_num_" + number + ".png"));
                canvas.drawBitmap(num, null, new Rect(0, 0, 66, 66), null);
                num.recycle();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


        return out;
    }

    public String getPartImagePath(String blueprintName, String number) {
        String rslt = "resources/blueprint/" + blueprintName + "_part_" + number + ".png";

        return rslt;
    }

    /**
     * Throws NullPointerException if the blueprint or its parts list is missing; getPartTotal
     * instead returns 0 when the parts list is missing.
     */
    public int getPartCount(String blueprintName) {
        HashMap<String, Object> map = (HashMap<String, Object>) blueprints.get(blueprintName);
        ArrayList<HashMap<String, Object>> parts = (ArrayList<HashMap<String, Object>>) map.get("parts");
        int partCount = parts.size();

        return partCount;
    }

    /**
     * Builds one entry for each part number from 1 to the total; a blueprint with no parts gives
     * null rather than an empty list.
     */
    public ArrayList<BlueprintEntry> getAllParts(String blueprintName) {
        ArrayList<BlueprintEntry> rslt = new ArrayList<BlueprintEntry>();

        int rslts = getPartTotal(blueprintName);
        if (rslts > 0) {
            for (int i = 1; i <= rslts; i++) {
                rslt.add(new BlueprintEntry(blueprintName, i));
            }
        } else {
            return null;
        }

        return rslt;
    }

    /**
     * Adds quantity copies of each part through addItem, so a uniq blueprint only gains the parts
     * it does not yet hold, one copy each.
     */
    public void addAllParts(String blueprintName,int quantity) {

        int rslts = getPartTotal(blueprintName);
        if (rslts > 0) {
            for (int i = 1; i <= rslts; i++) {
                addItem(blueprintName, i, quantity);
            }
        } else {
            Log.w("", "Empty blueprint.");
        }
    }

    /**
     * Returns false when part is outside 1 to the part count. A non-uniq blueprint gets quantity
     * copies of one shared entry and returns true even for quantity 0. A uniq blueprint gets one
     * copy only if that part number is not yet held: with parts 1 and 3 held, part 3 returns false
     * and part 2 adds one entry.
     */
    public boolean addItem(String name ,int part, int quantity) {
        boolean ret = false;

        if (part < 1 || part > getPartCount(name)) {

        } else {
            BlueprintEntry obj1 = new BlueprintEntry(name, part);
            Boolean uniq = (Boolean) getBlueprint(name).get("uniq");
            if (uniq == null || !uniq) {
                for (int i = 0; i < quantity; i++) {
                    items.add(obj1);
                }
            } else {
                ArrayList<BlueprintEntry> arr = getItemsFor(name);
                boolean sim = false;
                if (arr == null) {

                } else {
                    for (int i = 0; i < arr.size(); i++) {
                        BlueprintEntry obj2 = arr.get(i);
                        if (obj2.getNumber() == part) {
                            sim = true;
                        }
                    }
                }

                if (sim == true) {
                    return ret;
                } else {
                    items.add(obj1);
                }
            }

            ret = true;
        }

        return ret;
    }
    /**
     * Repeats random picks until addItem succeeds, so at least one blueprint must still be able to
     * take a part or the loop never ends. An empty blueprint map, or a picked blueprint with an
     * empty parts list, makes nextInt throw.
     */
    public void addRandomItem() {
        boolean ok = false;

        while (!ok) {
            String blueprint = "";
            Set<String> set = blueprints.keySet();
            int len = set.size();

            int rand = new Random().nextInt(len);
            int i = 0;
            for (String name : set) {
                if (i++ == rand) {
                    blueprint = name;
                }
            }

            // part numbers run from 1 to the part count
            rand = new Random().nextInt(getPartCount(blueprint)) + 1;
            ok = addItem(blueprint,rand, 1);
        }
    }
    /**
     * Picks one part number at random from those not held at all and adds one copy; nothing
     * happens when every part is held.
     */
    public void addRandomPart(String blueprintName) {


        ArrayList<Integer> arr = getMissingParts(blueprintName);

        if (arr == null || arr.size() == 0) {
            return;
        }

        int rand = new Random().nextInt(arr.size());
        int val = arr.get(rand);

        addItem(blueprintName, val, 1);
    }

    /**
     * Works like addRandomPart but returns false when no part is missing, and true once a missing
     * part has been passed to addItem.
     */
    public boolean tryAddRandomPart(String blueprintName) {
        boolean ok =  false;

        ArrayList<Integer> arr = getMissingParts(blueprintName);

        if (arr == null || arr.size() == 0) {
            return false;
        }

        int rand = new Random().nextInt(arr.size());
        int val = arr.get(rand);

        addItem(blueprintName, val, 1);
        ok =  true;

        return ok;
    }

    /**
     * Returns a new list of the held entries for the name, or null rather than an empty list when
     * there are none, so callers test for null.
     */
    public ArrayList<BlueprintEntry> getItemsFor(String name) {
        ArrayList<BlueprintEntry> rslt = new ArrayList<BlueprintEntry>();
        if (items != null){
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getBlueprintName().equals(name))
                    rslt.add(items.get(i));
            }

            if (rslt.size() == 0) {
                return null;
            }
        }else {
            return null;
        }


        return rslt;
    }

    /**
     * Returns 0 when the definition has no parts key; an unknown blueprint name still throws,
     * since get is then called on null.
     */
    public int getPartTotal(String blueprintName) {
        ArrayList<HashMap<String, Object>> parts = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) blueprints.get(blueprintName)).get("parts");
        if (parts == null) {
            return 0;
        }
        return parts.size();
    }
    /**
     * Counts every held copy of every part: held parts 1, 1 and 2 give 3, where getUniqueCount
     * gives 2.
     */
    public int getItemCount(String name) {
        ArrayList<BlueprintEntry> arr = new ArrayList<BlueprintEntry>();
        int quantity = 0;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getBlueprintName().equals(name)) {
                    arr.add(items.get(i));
                }
            }

            if (arr.size() == 0) {
                quantity = 0;
            } else {
                quantity = arr.size();
            }
        }

        return quantity;
    }
    public int getUniqueCount(String name) {
        int quantity = 0;

        if (items != null) {
            HashMap<Integer, Integer> hash = new HashMap<Integer, Integer>();

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getBlueprintName().equals(name)) {
                    hash.put(items.get(i).getNumber(), null);
                }
            }

            quantity = hash.size();
        }

        return quantity;
    }
    /**
     * Once the number of distinct held part numbers reaches the part count, removes the first copy
     * of each part number and returns true, leaving extra copies. Example: a three-part blueprint
     * held as 1,2,1,3 leaves one 1. Returns false with no change when a part is missing or no
     * definitions exist.
     */
    public boolean collectBlueprint(String blueprintName) {
        boolean ok = false;

        if (items != null) {
            ArrayList<Integer> arr = new ArrayList<Integer>();
            if (blueprints == null || blueprints.size() == 0) {
                return ok;
            }

            int uniqCount = getUniqueCount(blueprintName);
            int partCount = getPartCount(blueprintName);

            if (getUniqueCount(blueprintName) >= getPartCount(blueprintName)) {
                // remove one item of every part number
                for (int i = 0; i < items.size(); i++) {
                    BlueprintEntry obj2 = items.get(i);
                    if (obj2.getBlueprintName().equals(blueprintName)) {
                        if (arr.size() == 0) {
                            arr.add(obj2.getNumber());
                            items.remove(i);
                            // Stepping back after remove keeps the shifted next element from being
                            // skipped.
                            i--;
                        } else {
                            boolean sim = false;

                            for (int j = 0; j < arr.size(); j++) {
                                if (obj2.getNumber() == arr.get(j)) {
                                    sim = true;
                                }
                            }

                            if (sim == false) {
                                arr.add(obj2.getNumber());
                                items.remove(i);
                                i--;
                            }
                        }
                    }
                }

                ok = true;
            }
        }

        return ok;
    }
    public ArrayList<HashMap<String, Object>> getItemsData() {
        ArrayList<HashMap<String, Object>> rslt = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < items.size(); i++) {
            rslt.add(items.get(i).toMap());
        }

        return rslt;
    }
    /**
     * Replaces all held entries. Each map needs a String blueprint_name and an Integer number or
     * the cast throws, and entries are not checked against the definitions.
     */
    public void restoreItems(ArrayList<HashMap<String, Object>> arr) {
        clearItems();

        for (HashMap<String, Object> val : arr) {
            BlueprintEntry obj1 = new BlueprintEntry((String)val.get("blueprint_name"), (Integer)val.get("number"));
            items.add(obj1);
        }
    }
    public void clearItems() {
        items = new ArrayList<BlueprintEntry>();
    }
    /**
     * Returns the part numbers from 1 to the part count that have no held entry, in ascending
     * order: with four parts and held 2, 2, 4 the result is 1, 3.
     */
    public ArrayList<Integer> getMissingParts(String blueprintName) {
        ArrayList<Integer> rslt = new ArrayList<Integer>();
        // This local list shadows the field and is null when nothing is held, in which case every
        // part number counts as missing.
        ArrayList<BlueprintEntry> items = getItemsFor(blueprintName);
        int partCnt = getPartCount(blueprintName);

        if (items != null) {
            for (int i = 1; i < (partCnt + 1); i++) {
                boolean sim = false;

                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getNumber() == i) {
                        sim = true;
                        j = items.size() + 1;
                    }
                }

                if (sim == false) {
                    rslt.add(i);
                }
            }
        } else {
            for (int i = 1; i < (partCnt + 1); i++) {
                rslt.add(i);
            }
        }

        return rslt;
    }

    public int countItem(String blueprintName, int partNumber) {
        int count = 0;

        ArrayList<BlueprintEntry> items = getItemsFor(blueprintName);

        if (items != null) {
            for (BlueprintEntry entry : items) {
                if (entry.getNumber() == partNumber) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Keeps names whose uniq and hidden flags both equal the arguments, reading a missing flag as
     * false; (false, false) gives the blueprints with neither flag set to true.
     */
    public ArrayList<String> getNamesByFlags(boolean uniq, boolean hidden) {
        ArrayList<String> rslt = new ArrayList<String>();

        Set<String> names = getNames();

        for (String name : names) {
            HashMap<String, Object> blueprint = getBlueprint(name);

            Object bp_uniq = blueprint.get("uniq");
            boolean blueprintUniq = bp_uniq == null ? false : (Boolean)bp_uniq;

            Object bp_hidden = blueprint.get("hidden");
            boolean blueprintHidden = bp_hidden == null ? false : (Boolean)bp_hidden;

            if (blueprintUniq == uniq && blueprintHidden == hidden) {
                rslt.add(name);
            }
        }

        return rslt;
    }

    /**
     * Converts part with toInt and treats it as 1-based. Returns the map stored inside the
     * definition, so edits to it change the definition, and returns null when neither the part nor
     * the blueprint has resources.
     */
    public HashMap<String, Object> getResourcesFor(String blueprintName, Object part) {
        HashMap<String, Object> rslt = null;

        int part_num = CommonUtils.toInt(part);

        HashMap<String, Object> blueprint = getBlueprint(blueprintName);
        // blueprint-wide resources, used when the part has none of its own
        HashMap<String, Object> blueprintResources = (HashMap<String, Object>)blueprint.get("resources");

        ArrayList<HashMap<String, Object>> parts = (ArrayList<HashMap<String, Object>>)getBlueprint(blueprintName).get("parts");

        HashMap<String, Object> part_dict = parts.get(part_num - 1);

        if (part_dict != null && part_dict.get("resources") != null) {
            rslt = (HashMap<String, Object>)part_dict.get("resources");
        }
        else {
            rslt = blueprintResources;
        }

        return rslt;
    }

    public boolean hasBlueprint(String blueprint) {
        Set<String> names = getNames();

        for (String name : names) {
            if (blueprint.equals(name)) {
                return true;
            }
        }

        return false;
    }
}
