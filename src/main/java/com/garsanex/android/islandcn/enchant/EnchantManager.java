/*
 * Keeps a lazily filled cache of enchant effects keyed by name, and answers game-state queries by
 * reading the bonus lists in the session's resource info. Effects are created on first lookup
 * through EnchantFactory and kept until clear is called; each game-updated notification releases
 * every cached effect. Applying an enchant resource first initializes every named bonus it
 * carries, using a callback that consumes one unit of the resource, and then applies only the
 * first bonus that resolves to an effect. Returning a resource to the warehouse fires each bonus's
 * event handler with the resource name as the event and adds the unit back.
 */
package com.garsanex.android.islandcn.enchant;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.r.GameState;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.building.Building;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class EnchantManager implements GameState
{
    /**
     * Cache of effects by key. It is filled by getEffect and addEffect and emptied by clear.
     */
    private HashMap<String, BaseEnchant> effects = new HashMap<String, BaseEnchant>();
    /**
     * Registered in the constructor, so each manager listens for game updates from creation
     * onward.
     */
    private NotificationListener gameUpdatedListener = new NotificationListener("NotifyGameUpdated")
    {
        @Override
        public void onNotification(Object o1, Object o2) {
            refreshEffects();
        }
    };

    @Override
    public BaseEnchant getEffect(String key)
    {
        // Unknown names are created through the factory and cached. A null from the factory is
        // returned without being cached, so the factory is asked again on the next lookup.
        BaseEnchant eff = effects.get(key);
        if (eff == null) {
            eff = EnchantFactory.create(key);
            if (eff != null) {
                addEffect(eff);
            }
        }

        return eff;
    }

    public EnchantManager() {
        NotificationCenter.getInstance().addListener(gameUpdatedListener);
    }

    /**
     * Replaces any effect already stored under the same key.
     */
    public void addEffect(BaseEnchant effect)
    {
        effects.put(effect.getKey(), effect);
    }

    @Override
    public void applyEffect(HashMap<String, Object> params, RewardCallback callback, boolean initOnly)
    {
        // Params without a name, or naming an effect that cannot be created, are ignored. initOnly
        // chooses init over start.
        String effectName = (String)params.get("name");
        if (effectName != null) {
            BaseEnchant effect = getEffect(effectName);

            if (effect != null) {
                if (initOnly)
                    effect.init(params, callback);
                else
                    effect.start(params, callback);
            }
        }
    }

    @Override
    public int getEffectValue(String effectName, Object param)
    {
        // Unknown effect names yield 0.
        BaseEnchant effect = getEffect(effectName);
        int value = 0;

        if (effect != null)
            value = effect.sumEffect(param);

        return value;
    }

    @Override
    public void applyResource(String resource, Object param)
    {
        // Each bonus on the resource gets onEvent with the resource name as the event. After that,
        // one unit is added back and the counters move one from the current count to warehouse
        // returns.
        ArrayList<String> bonusNames = getBonusNames(resource);

        for (String effectName : bonusNames) {
            applyBonus(effectName, resource, param);
        }

        ServiceLocator.getSessionInfo().getResources().changeResource(resource, 1L, false);
        AchievementManager.getInstance().addToCounter(-1L, resource + "_count_now");
        AchievementManager.getInstance().addToCounter(1L, resource + "_warehouse_return");
    }

    public void applyBonus(String bonusName, String event, Object param)
    {
        BaseEnchant effect = getEffect(bonusName);

        if (effect != null) {
            effect.onEvent(event, param);
        }
    }

    @Override
    public void notifyEffects(Object building) {
        // getEffect on a key that is already cached returns the stored object without touching the
        // map, so iterating the key set here does not modify it.
        Set<String> keys = effects.keySet();

        for (String key : keys) {
            BaseEnchant effect = getEffect(key);
            effect.onEventValue(building);
        }

    }

    @Override
    public void applyEnchantEffect(Building building, String resource, int pos) {
        // registerBonuses initializes every bonus, but only the first name that resolves to an
        // effect is then applied.
        ArrayList<String> bonusNames = registerBonuses(resource);

        for (String effectName : bonusNames) {
            BaseEnchant effect = getEffect(effectName);

            if (effect != null) {
                effect.applyEnchant(building, pos);

                //applies only first
                break;
            }
        }

    }

    private ArrayList<String> registerBonuses(final String resources) {
        ArrayList<String> effectNames = new ArrayList<String>();
        // A resource that is missing or whose subtype is not "enchant" gives an empty list.
        HashMap<String, Object> enchant = (HashMap<String, Object>) ServiceLocator.getSessionInfo().getResources().getResourceInfo(resources);

        if (enchant != null && enchant.containsKey("subtype") && ((String)enchant.get("subtype")).equals("enchant")) {
            ArrayList<HashMap<String, Object>> bonuses = (ArrayList<HashMap<String, Object>>)enchant.get("bonuses");
            HashMap<String, Object> bonus; String effectName;
            for (int i = 0; i < bonuses.size(); i++) {
                bonus = bonuses.get(i);
                effectName = (String) bonus.get("name");

                if (effectName != null) {
                    // Writes the resource name into the bonus map itself, so the params that
                    // effect receives can tell which resource it came from.
                    bonus.put("resourcesName", resources);

                    // The callback is not run here. On completion it removes one unit of the
                    // resource and increments count_enchant_apply.
                    applyEffect(bonus, new RewardCallback() {
                        @Override
                        public void onComplete() {
                            ServiceLocator.getSessionInfo().getResources().removeResource(resources, 1L);
                            AchievementManager.getInstance().addToCounter(1L, "count_enchant_apply");
                        }
                    }, true);

                    effectNames.add(effectName);
                }
            }
        } 

        return effectNames;
    }



    @Override
    public int[] getSlots(String resources, String effectName) {
        // Returns the slots of the first bonus with a matching name. The result is null when no
        // bonus matches or the value cannot be cast to int[], since that cast failure is
        // swallowed.
        int[] slots = null;
        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getSessionInfo().getResources().getBonuses(resources);

        if (bonuses != null && bonuses.size() > 0) {
            String bonusName;

            for (HashMap<String, Object> bonus : bonuses) {
                bonusName = (String) bonus.get("name");

                if (bonusName != null && bonusName.equals(effectName)) {
                    try {
                        slots = (int[])bonus.get("slots");
                    } catch (Exception e) {}

                    break;
                }
            }

        }

        return slots;
    }

    @Override
    public int getSlotsCount(String resources, String effectName)
    {
        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getSessionInfo().getResources().getBonuses(resources);

        if (bonuses != null && bonuses.size() > 0) {
            String bonusName;

            for (HashMap<String, Object> bonus : bonuses) {
                bonusName = (String) bonus.get("name");

                if (bonusName != null && bonusName.equals(effectName)) {
                    // The first matching bonus decides the count; 0 when none matches.
                    return CommonUtils.toInt(bonus.get("slots_count"));
                }
            }

        }
        return 0;
    }

    public void loadEffects(HashMap<String, Object> curState)
    {
        // Each top-level key in the saved state names an effect, and its value map is handed to
        // that effect's applyState. Unknown keys are skipped.
        if (curState != null) {
            Set<String> keys = curState.keySet();
            String key;

            for (Object obj : keys) {
                key = (String)obj;

                BaseEnchant effect = getEffect(key);
                if (effect != null)
                    effect.applyState((HashMap<String, Object>) curState.get(key));
            }
        }

    }

    @Override
    public double sumValue(String resources, String effectName)
    {
        // Adds the value of every bonus with a matching name, so values of 0.1 and 0.15 give 0.25.
        double value = 0;
        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getSessionInfo().getResources().getBonuses(resources);
        for (HashMap<String, Object> bonus : bonuses) {
            if (((String) bonus.get("name")).equals(effectName))
                value += CommonUtils.toDouble(bonus.get("value"));

        }
        return value;
    }

    @Override
    public double getProbability(String resources, String effectName)
    {
        // Matching bonuses add their probability, but one without a probability resets the total
        // to 1 and later ones add on top. For example, 0.3, then one with none, then 0.2 gives
        // 1.2.
        double probability = 0;

        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getSessionInfo().getResources().getBonuses(resources);
        for (HashMap<String, Object> bonus : bonuses) {
            if (((String) bonus.get("name")).equals(effectName)) {
                if (bonus.containsKey("probability")) {
                    probability += CommonUtils.toDouble(bonus.get("probability"));
                } else {
                    probability = 1;
                }
            }
        }

        return probability;
    }

    @Override
    public ArrayList<String> getBonusNames(String resources) {
        // Names are kept in bonus order, including duplicates and nulls. The list is empty when
        // the resource has no bonuses.
        ArrayList<String> bonusNames = new ArrayList<String>();

        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getSessionInfo().getResources().getBonuses(resources);
        if (bonuses != null && bonuses.size() > 0) {
            for (HashMap<String, Object> bonus : bonuses) {
                bonusNames.add((String)bonus.get("name"));
            }
        }

        return bonusNames;
    }

    @Override
    public boolean hasMatchingBonus(Building building, String name) {
        // Returns true as soon as any enchant already on the building shares a bonus name with the
        // bonuses of the named resource.
        GameState gameState = ServiceLocator.getGameState();

        ArrayList<String> required = gameState.getBonusNames(name);
        ArrayList<String> alreadyApplied = building.getEnchantNames();

        ArrayList<String> applied;

        for (String enchantName: alreadyApplied) {
            applied = gameState.getBonusNames(enchantName);
            for (String effect : applied){
                if (required.contains(effect)) {
                    return true;
                }
            }
        }


        return false;
    }

    public void clear() {
        effects.clear();
    }

    /**
     * Releases each cached effect but keeps it in the cache.
     */
    public void refreshEffects() {
        Set<String> keys = effects.keySet();
        for (String key : keys) {
            BaseEnchant effect = getEffect(key);
            effect.release();
        }
    }

    @Override
    public int[] getSlotIndexes() {
        // Reads the slotPrices list from the enchant fallback entry and converts each item to int.
        // Returns null when that list is absent or empty.
        ArrayList<Object> array = (ArrayList<Object>)((HashMap<String ,Object>)ServiceLocator.getFallbackProvider().getValue("enchant")).get("slotPrices");
        if (array != null && array.size() > 0) {
            int[] prices = new int[array.size()];

            for (int i = 0; i < array.size(); i++) {
                prices[i] = CommonUtils.toInt(array.get(i));
            }

            return prices;
        }

        return null;
    }
}
