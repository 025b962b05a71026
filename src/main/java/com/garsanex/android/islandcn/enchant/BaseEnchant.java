/*
 * Base for enchants: items that fill a building's slots to change one effect, named by key. start
 * stores the parameters and callback and registers a listener for "NotifySelectBuilding". It then
 * queues a runnable that shows the shop and a hint and posts "ActionSelectBuilding" with a filter.
 * The filter rejects unsuitable buildings with hints, and the placement reply leads to
 * applyEnchant, which fills a slot and unregisters the listener. sumEffect totals this key's
 * values over a building's slot names, and applyState restores saved slot names into live
 * buildings, map data and stats objects.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BuildingPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public abstract class BaseEnchant {
    /**
     * Effect key set by each subclass constructor; canEnchant and sumValue are queried with it.
     */
    public String key;
    public RewardCallback callback;
    /**
     * Last building the filter accepted. While null, each rejection shows a hint; once set,
     * rejections stay silent. applyEnchant clears it.
     */
    public Building building;
    public NotificationListener listener;
    /**
     * Resource manager taken when the enchant is constructed; it supplies enchant groups and
     * single-type hints.
     */
    ResourceManager player = ServiceLocator.getSessionInfo().getResources();
    /**
     * Item parameters: "name" selects the effect whose canApply the filter asks, and
     * "resourcesName" is the name written into slots.
     */
    public HashMap<String, Object> params;

    /**
     * Subclasses override this to accept buildings; the base accepts none.
     */
    public boolean canApply(Building building) {
        return false;
    }

    public void start(HashMap<String, Object> params, RewardCallback callback) {
        this.params = params;
        this.callback = callback;
        final String enchantName = (String)params.get("name");

        // Checks run in order: enchantable for this key, a free slot, the resource group, the
        // state, then the named effect's canApply. The first failure returns false.
        final BuildPlacementLayer.BuildingFilter filter = new BuildPlacementLayer.BuildingFilter() {
            @Override
            public boolean matches(Building building) {
                if (!building.canEnchant(key)) {
                    if (BaseEnchant.this.building == null)
                        IslandScene.getInstance().getManager().showHint(IslandGameManager.localizeId(R.string.cantApplayEnchant));

                    return false;
                }

                if (!building.hasFreeSlot()) {
                    if (BaseEnchant.this.building == null)
                        IslandScene.getInstance().getManager().showHint(IslandGameManager.localizeId(R.string.allEnchantCell));

                    return false;
                }

                if (!isSameResourceGroup(building)) {
                    if (BaseEnchant.this.building == null) {
                        if (BaseEnchant.this.params.containsKey("resourcesName")) {
                            final String resourcesName = (String)BaseEnchant.this.params.get("resourcesName");
                            final String localText = player.getSingleTypeEnchantHint(resourcesName);
                            IslandScene.getInstance().getManager().showHint(localText);
                        }
                        else
                            IslandScene.getInstance().getManager().showHint(IslandGameManager.localizeId(R.string.same_effect_enchant_informer));
                    }

                    return false;

                }

                // States 1, 2, 4 and 5 are rejected; any other state passes on to the effect
                // check.
                if (building.getState() == 2 || building.getState() == 4 ||
                        building.getState() == 1 || building.getState() == 5) {
                    if (BaseEnchant.this.building == null) {
                        IslandScene.getInstance().getManager().showHint(IslandGameManager.localizeId(R.string.cantUseEnchantInformer));
                    }
                    return false;
                }

                // Asks the effect registered under the item's name, not this object, for canApply;
                // an unknown name rejects the building.
                BaseEnchant enchant = ServiceLocator.getGameState().getEffect(enchantName);
                boolean result = false;

                if (enchant != null)
                    result = enchant.canApply(building);


                if (result) {
                    // Remembers the accepted building and shows the effect's own hint, localized
                    // from the name plus "Hint".
                    BaseEnchant.this.building = building;
                    final String text = IslandGameManager.localize(enchantName + "Hint");
                    IslandScene.getInstance().getManager().showHint(text);
                } else if (BaseEnchant.this.building == null)
                    IslandScene.getInstance().getManager().showHint(IslandGameManager.localizeId(R.string.cantUseEnchantInformer));

                return result;
            }
        };

        listener = new NotificationListener("NotifySelectBuilding") {
            @Override
            @SuppressWarnings("unchecked")
            public void onNotification(Object sender, Object message) {
                HashMap<String, Object> d = (HashMap<String, Object>)message;
                // Only messages with "placed" apply; any other message leaves the listener
                // registered.
                if (d != null && d.containsKey("placed")) {
                    Integer tmpSlot = (Integer)d.get("slot");
                    if (tmpSlot == null) {
                        // A missing slot becomes -1, which applyEnchant treats as "first free
                        // slot".
                        tmpSlot = -1;
                    }

                    final Integer slot = tmpSlot;
                    Building building = (Building)d.get("building");
                    applyEnchant(building, slot);
                }
            }
        };

        // Registered before the selection request, which is posted from the queued runnable below.
        NotificationCenter.getInstance().addListener(listener);
        org.cocos2d.g.c.g().d().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShop().setVisible(true);

                IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("selectBuildingHint"));
                NotificationCenter.getInstance().postNotification("ActionSelectBuilding", null, filter);
            }
        });
    }

    public void applyEnchant(Building building, int slot) {
        // A null building, or one that fails canApply, skips every effect, but the cleanup below
        // still ends the selection.
        if (building != null && canApply(building)) {
            // "empty" stays as the logged item id when the parameters lack "resourcesName".
            String enchantName = "empty";
            if (params.containsKey("resourcesName")) {
                enchantName = (String)params.get("resourcesName");
                // Both achievement counters rise before the slot write, even when that write
                // fails.
                AchievementManager.getInstance().addToCounter(1, enchantName + "_count_total");
                AchievementManager.getInstance().addToCounter(1, enchantName + "_count_now");
                // A free slot is filled; without a chosen slot (-1, an enchant used from the
                // warehouse) the first free one is. An occupied slot is left unchanged, with a
                // warning only when the building lacks this named effect. The callback runs either
                // way.
                boolean filled = slot < 0 ? building.getSlots().fillFirstEmpty(enchantName)
                        : building.getSlots().setName(slot, enchantName);
                if (!filled && !java.util.Arrays.asList(building.getSlots().getNames()).contains(enchantName)) {
                    AlertDialogHelper.showWarning(R.string.same_effect_enchant_alert);
                }
            }

            if (callback != null)
                callback.onComplete();

            Analytics.getInstance().logEvent("enchant_action_craft", "itemId", enchantName, "buildingId", building.getId());

            SoundPlayer.play(R.raw.upgrade);
            BuildingPanel.refresh(building);

        }

        // Always unregisters and forgets the callback, building and listener, so each start
        // handles one placement.
        NotificationCenter.getInstance().removeListener(listener);

        callback = null;
        this.building = null;
        listener = null;
    }

    // true when no enchant on the building has a missing or the same group
    private boolean isSameResourceGroup(Building building) {
        if (params == null)
            return false;

        String resourceName = (String)params.get("resourcesName");
        if (resourceName == null)
            return false;

        // A resource without a group rejects every building, while a building with no enchant
        // names accepts.
        String group = player.getGroup(resourceName);
        if (group != null) {
            for (String enchantName : building.getEnchantNames()) {
                String enchantGroup = player.getGroup(enchantName);
                if (enchantGroup == null || enchantGroup.equals(group))
                    return false;
            }

            return true;
        } else
            return false;
    }


    public String getKey() {
        return key;
    }

    public void init(HashMap<String, Object> params, RewardCallback callback) {
        // Stores the parameters and callback without the selection flow that start runs.
        this.params = params;
        this.callback = callback;
    }

    public void release() {
    }

    public int sumEffect(Object object) {
        // Each slot name that is neither null nor "empty" adds this key's sumValue times 100,
        // rounded: 0.15 and 0.1 give 15 + 10 = 25. A Building gives its slot names and a String
        // array is used directly; anything else gives 0.
        String[] enchantNames = null;

        if (object instanceof Building) {
            if (((Building)object).getSlots() != null)
                enchantNames = ((Building) object).getSlots().getNames();
        } else if (object instanceof String[])
            enchantNames = (String[]) object;

        int result = 0;

        if (enchantNames != null && enchantNames.length > 0) {
            // Any exception is printed, and the sum reached so far is returned.
            try {
                for (int i = 0; i < enchantNames.length; i++) {
                    String enchantName = enchantNames[i];

                    if (enchantName != null && !enchantName.equals("empty")) {
                        result += (int)Math.round(Double.valueOf(ServiceLocator.getGameState().sumValue(enchantName, key)).doubleValue() * 100.0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /*
	Optional methods of BaseEnchant
    */
    public void onEvent(String eventName, Object data) {

    }

    public void onEventValue(Object data) {

    }

    @SuppressWarnings("unchecked")
    public void applyState(HashMap<String, Object> state) {
        // Saved state maps each unique id, as a string, to enchant names; those names go into live
        // scene buildings, the buildings of map data 1 and the stats store objects.
        if (state == null)
            return;

        for (Building building : ServiceLocator.getSceneHost().getBuildingList().getItems()) {
            String buildingId = String.valueOf(building.getUniqueId());
            if (state.containsKey(buildingId)) {
                ArrayList<String> enchants = (ArrayList<String>)state.get(buildingId);
                building.getSlots().loadNames(enchants);
                if (building.getEnchantLevel() >= 1 && building.getSlots().getCapacity() == 2) {
                    building.getSlots().resize(-1, true, false);
                }
            }
        }

        // A missing map 1 gives null and is skipped.
        ArrayList<HashMap<String, Object>> buildings = getBuildings(1);
        if (buildings != null) {
            for (HashMap<String, Object> building : buildings) {
                mergeSlots(building, state);
            }
        }

        for (HashMap<String, Object> activeEntity : ServiceLocator.getStatsStore().getObjects()) {
            mergeSlots(activeEntity, state);
        }
    }

    @SuppressWarnings("unchecked")
    private void mergeSlots(HashMap<String, Object> activeEntity, HashMap<String, Object> state) {
        // Entities without "uniq" or without a saved entry are left unchanged.
        if (activeEntity.containsKey("uniq")) {
            String uid = String.valueOf(activeEntity.get("uniq"));
            if (state.containsKey(uid)) {
                ArrayList<String> enchants = (ArrayList<String>)state.get(uid);
                // Kept when "slots" holds something other than a String array: that value is
                // replaced by this pair, with no enchants filled.
                String[] slots = {"", null};
                if (activeEntity.containsKey("slots")) {
                    if (activeEntity.get("slots") instanceof String[]) {
                        // Fills the stored array in place, each saved enchant taking the first
                        // null or "empty" slot; enchants beyond the free slots are dropped.
                        slots = (String[])activeEntity.get("slots");

                        ListIterator<String> enchantIterator = enchants.listIterator();
                        while(enchantIterator.hasNext()) {
                            String enchant = enchantIterator.next();
                            fillSlot(slots, enchant);
                        }
                    }
                } else {
                    // Without stored slots a two-slot array is built and filled, so saved [a]
                    // gives [a, null].
                    slots = new String[2];
                    if (enchants != null) {
                        ListIterator<String> enchantIterator = enchants.listIterator();
                        while(enchantIterator.hasNext()) {
                            String enchant = enchantIterator.next();
                            fillSlot(slots, enchant);
                        }
                    }
                }

                if (activeEntity.containsKey("enchantLevel")) {
                    int enchantLevel = CommonUtils.toInt(activeEntity.get("enchantLevel"));
                    // Enchant level 1 or higher turns an unfilled second slot into "empty", so [a,
                    // null] becomes [a, "empty"].
                    if (enchantLevel >= 1) {
                        if (slots[1] == null)
                            slots[1] = "empty";
                    }
                }

                activeEntity.put("slots", slots);
            }
        }
    }

    private void fillSlot(String[] slots, String value) {
        // Writes the value into the first null or "empty" slot; a full array is left unchanged.
        for(int i=0; i<slots.length; i++) {
            if (slots[i] == null || "empty".equals(slots[i])) {
                slots[i] = value;
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> getBuildings(int i) {
        HashMap<String, Object> city = ServiceLocator.getGameController().getMapData(i);
        if (city == null)
            return null;

        // The cast assumes "buildings" holds a list of maps; a missing key returns null.
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)city.get("buildings");

        return buildings;
    }
}
