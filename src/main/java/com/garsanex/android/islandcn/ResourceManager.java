/*
 * Keeps the player's resource counts, certificate counts, tickets, recipes and craft unlocks, and
 * answers lookups against the static resource descriptions. Counts change through changeResource.
 * It also feeds achievement counters, sends names containing recipe to the recipe map, and ignores
 * names missing from the descriptions. Tickets are stored by order id and sent to the social
 * service until each one has a number, with a retry five minutes after a failure. load and save
 * move all of this state through a single map, and a quest notification turns on an extra
 * collection counter for one subtype.
 */
package com.garsanex.android.islandcn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class ResourceManager
{
    /**
     * Current count per resource name; an entry is removed when changeResource brings it to
     * exactly zero.
     */
    private CounterStorage resourceStore = new CounterStorage();
    /**
     * Certificate counts per resource name, kept apart from ordinary resources and changed only
     * through changeCert.
     */
    private CounterStorage certStore = new CounterStorage();
    /**
     * Tickets keyed by order id; each value holds productId and, once the service has registered
     * it, a non-empty number string.
     */
    private HashMap<String,HashMap<String, Object>> tickets = new HashMap<String, HashMap<String, Object>>();

    /**
     * Craft unlock records keyed by item name, each holding timeStart in seconds, an optional
     * timeEnd and a count.
     */
    private HashMap<String, HashMap<String, Object>> craftLocks = new HashMap<String, HashMap<String,Object>>();
    /**
     * Recipe records keyed by recipe name, each holding a count and an unlocked flag; entries are
     * created by addRecipe.
     */
    private HashMap<String, HashMap<String, Object>> recipes = new HashMap<String, HashMap<String,Object>>();

    /**
     * Static resource data. Its desc entry maps each resource name to that resource's description
     * map.
     */
    private HashMap<String, Object> descriptions;

    /**
     * Scheduler that clears the confetti later; stopEffectsScheduler shuts it down and sets it
     * back to null.
     */
    private ScheduledThreadPoolExecutor effectsScheduler;
    /**
     * Time, in TimeManager units, until which confetti counts as showing; showConfetti compares it
     * with the current time.
     */
    private double effectsTime;

    private NotificationListener notifyListener;

    /**
     * Set by the quest notification or by load. When true and specialCountType is set, collecting
     * that subtype feeds an extra achievement counter.
     */
    private boolean needIncrementCounter = false;
    private String specialCountType = null;

    List<String> resourceIconNames;
    List<String> questIconNames;

    public ResourceManager()
    {
        // The description data is read once here, so every later lookup through descriptions uses
        // this same map.
        descriptions = GameData.getResourceData();

        try
        {
            // Lists both icon asset folders once so getConditionIconPath can choose a folder by
            // lookup. If listing fails, both lists stay null.
            resourceIconNames = Arrays.asList(c.g().b().getAssets().list("icons/resources"));
            questIconNames = Arrays.asList(c.g().b().getAssets().list("icons/quests"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The notification's info must be a Boolean, which switches the special counter on or off.
        // A null token keeps the subtype that was counted before.
        notifyListener = new NotificationListener("Notify_quest_activated")
        {
            @Override
            public void onNotification(Object token, Object info)
            {
                needIncrementCounter = (Boolean)info;
                if (token != null)
                    specialCountType = (String)token;

            }
        };

        // Registering here ties the listener to this instance for as long as the notification
        // center keeps it.
        NotificationCenter.getInstance().addListener(notifyListener);
    }

    public HashMap<String, Object> getDescriptions()
    {
        // Returns the name-to-description map under desc, which isKnownResource and the enchant
        // scans all rely on.
        return (HashMap<String,Object>)descriptions.get("desc");
    }

    public HashMap<String, Object> getDescription(String resourceType)
    {
        // Returns null for a name with no description; several callers use that null to mean an
        // unknown resource.
        return (HashMap<String, Object>)((HashMap<String, Object>)descriptions.get("desc")).get(resourceType);
    }

    private void onTicketRegistered(String ticketId, String productId)
    {
    }
    
    /**
     * Builds the localized texts and the certificate image on the UI thread. If the image asset
     * cannot be opened, it logs an error and shows the dialog without an image.
     */
    public void showCertificateFoundDialog(final String resourceType)
    {
        c.g().b().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String title = IslandGameManager.localize("gratsTitleText");
                String certTitle = IslandGameManager.localize("certTitle");
                String text = String.format(IslandGameManager.localize("certFindText"), certTitle );
                String buttonText = IslandGameManager.localize("actionInventoryStoreHint");
                Bitmap image = null;
                try {
                    image = BitmapFactory.decodeStream(c.a.getAssets().open("icons/resources/certificate_warehouse_ex20.png"));
                } catch (Exception e) {
                    Log.e("TraderWindow", "icon lost: icons/resources/certificate_warehouse_ex20.png");
                }

                AlertDialogHelper dialog = new AlertDialogHelper(title, text,  buttonText, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        // The dialog's button switches the warehouse dialog to tab index 2.
                        WarehouseDialog.setTab(2);
                    }

                }, null, null, null, false);

                dialog.setImage(image);
            }
        });
    }

    /**
     * Matches each returned orderId to a stored ticket and writes the returned ticketId into its
     * number field. Items missing either id, or naming an unknown order, are skipped.
     */
    private void onTicketsRegistered(ArrayList<HashMap<String,Object>> response)
    {
        int count = 0;
        for (HashMap<String, Object> item : response)
        {
            String lottoId = (String)item.get("orderId");
            String ticketId = (String)item.get("ticketId");

            if (lottoId == null || ticketId == null)
                continue;

            HashMap<String, Object> ticket = getTicket(lottoId);
            if (ticket != null)
            {
                String productId = (String)ticket.get("productId");
                ticket.put("number", ticketId);
                count++;
                onTicketRegistered(ticketId, productId);
            }
        }

        Log.v("ResourceManager", String.valueOf(count) + " tickets registered");

        // Runs the registration pass again, so any order that still has no number is sent in a new
        // request.
        registerPendingTickets();
    }

    /**
     * Builds request items holding only orderId and productId for every stored ticket whose number
     * is missing, not a String, or empty. A null ticket map gives an empty list.
     */
    private ArrayList<HashMap<String, Object>> collectUnregisteredTickets()
    {
        ArrayList<HashMap<String, Object>> tickets = new ArrayList<HashMap<String, Object>>();
        if (this.tickets != null)
        {
            for (String orderId : this.tickets.keySet())
            {
                HashMap<String, Object> ticket = this.tickets.get(orderId);

                Object ticketId = ticket.get("number");
                if (ticketId == null || !(ticketId instanceof String) || ((String)ticketId).length() == 0)
                {
                    HashMap<String, Object> newTicket = new HashMap<String, Object>();
                    newTicket.put("orderId", orderId);
                    newTicket.put("productId", ticket.get("productId"));
                    tickets.add(newTicket);
                }
            }
        }

        return tickets;
    }

    /**
     * Waits 300 seconds on a new single-thread scheduler, then runs the whole registration pass
     * again, including tickets added in the meantime.
     */
    private void scheduleTicketRetry()
    {
        new ScheduledThreadPoolExecutor( 1 ).schedule( new Runnable() {
            @Override
            public void run() {
                registerPendingTickets();
            }
        }, 5 * 60L, TimeUnit.SECONDS);
    }

    private void sendTickets(final ArrayList<HashMap<String, Object>> pending)
    {
        Log.v("ResourceManager", "try to register " + String.valueOf(pending.size()) + " tickets");
        // The service call is started on the UI thread. Its callbacks either store the returned
        // numbers or schedule a retry.
        c.g().b().runOnUiThread( new Runnable() {

            @Override
            public void run() {

                ServiceLocator.getSocialService().registerTickets(pending, new SocialManager.Callback()
                        {
                            @Override
                            public void onSuccess(Object data)
                            {
                                // Only a list response is processed; any other non-null data is
                                // ignored without a retry.
                                if (data != null && data instanceof ArrayList< ?>)
                                    onTicketsRegistered((ArrayList<HashMap<String, Object>>)data);
                            }

                            @Override
                            public void onFailure()
                            {
                                scheduleTicketRetry();
                            }
                        }
                );
            }
        });
    }

    /**
     * Does nothing when no ticket lacks a number, so calling it after every ticket change is
     * cheap.
     */
    private void registerPendingTickets()
    {
        ArrayList<HashMap<String, Object>> pending = collectUnregisteredTickets();
        if (pending != null && pending.size() > 0)
            sendTickets(pending);
    }
    
    //sets resourceType keys
    public Set<String> getResourceTypes()
    {
        // Lists every name currently held in the resource store, including names with negative
        // counts.
        return resourceStore.getValues().keySet();
    }

    /**
     * Accepts two layouts. A map holding both tickets and resources is the full layout written by
     * save; any other map is taken as plain resource counts. Optional sections that are absent
     * keep their current values.
     */
    public void load(HashMap<String, Object> data)
    {
        if (data != null)
        {
            if (data.containsKey("tickets") && data.containsKey("resources"))
            {
                resourceStore.setValues((HashMap<String, Object>)data.get("resources"));
                if (data.containsKey("certs"))
                    this.certStore.setValues((HashMap<String, Object>)data.get("certs"));

                if(data.containsKey("recipes"))
                    recipes = (HashMap<String, HashMap<String, Object>>)data.get("recipes");

                if(data.containsKey("unlocked_items"))
                    craftLocks = (HashMap<String, HashMap<String, Object>>)data.get("unlocked_items");

                if(data.containsKey("_needIncrementCounter"))
                    needIncrementCounter = CommonUtils.toBoolean(data.get("_needIncrementCounter"));

                if(data.containsKey("_resourceTypeForSpecialCount"))
                    specialCountType = (String)data.get("_resourceTypeForSpecialCount");

                try
                {
                    // The cast checks only that the value is a HashMap. Any other type throws, is
                    // caught, and leaves the current tickets in place; a null value is stored as
                    // null.
                    tickets = (HashMap<String, HashMap<String, Object>>)data.get("tickets");
                }
                catch (ClassCastException e)
                {
                }
            }
            else
                resourceStore.setValues(data);
        }
    }
    
    /**
     * The ticket, recipe and craft maps are put in by reference, so changes made after save also
     * show up in the returned map.
     */
    public HashMap<String, Object> save()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("resources", resourceStore.getValues());
        data.put("tickets", tickets);
        data.put("certs", certStore.getValues());
        data.put("recipes", recipes);
        data.put("unlocked_items", craftLocks);

        data.put("_needIncrementCounter", needIncrementCounter);
        data.put("_resourceTypeForSpecialCount", specialCountType);
        return data;
    }

    /**
     * Clears every store and the quest-counter state, which returns the manager to its freshly
     * constructed contents apart from descriptions and icon lists.
     */
    public void reset()
    {
        resourceStore.clearValues();
        certStore.clearValues();
        tickets.clear();
        clearRecipesAndCrafts();

        needIncrementCounter = false;
        specialCountType = null;
    }
    
    public long getCount(String resourceType)
    {
        return resourceStore.getValue(resourceType);
    }

    /**
     * Compares with >=, so an amount of zero or less is always satisfied.
     */
    public boolean hasEnough(String resourceType, int amount)
    {
        return resourceStore.getValue(resourceType) >= amount;
    }

    public void removeResource(String resourceType, long amount)
    {
        // Removal is addition of the negated amount, so it goes through the same group counters,
        // recipe routing and known-resource check.
        addResource(resourceType, -amount);
    }

    /**
     * True when every resource of the map (name to count) is held in at least that count; null
     * asks for nothing.
     */
    public boolean hasResources(HashMap<String, Object> resources)
    {
        if (resources != null)
            for (String resourceType : resources.keySet())
                if (!hasEnough(resourceType, CommonUtils.toInt(resources.get(resourceType))))
                    return false;
        return true;
    }

    /**
     * Spends each listed amount without checking it first; callers check with hasResources
     * beforehand when the count must not go negative.
     */
    public void spendResources(HashMap<String, Object> resources)
    {
        if (resources != null)
            for (String resourceType : resources.keySet())
                removeResource(resourceType, CommonUtils.toInt(resources.get(resourceType)));
    }

    public void removeAllResource(String resourceType)
    {
        // Removes exactly the current count, which brings the entry to zero so changeResource
        // deletes it.
        removeResource(resourceType, getCount(resourceType));
    }

    public void addResource(String resourceType, long amount) {
        changeResource(resourceType, amount, true);
    }

    /**
     * Positive amounts first feed achievement counters: every name in the description's groups
     * list, or the single group when there is no list. With group X the counter is
     * count_X_resources_collected. Negative amounts skip all counters.
     */
    public void changeResource(String resourceType, long amount, boolean achAllowed)
    {
        if (amount > 0) {
            ArrayList<String> typeGroups = this.getGroups(resourceType);
            if (typeGroups != null) {
                for (String typeGroupString : typeGroups) {
                    AchievementManager.getInstance().addToCounter((long) amount, "count_" + typeGroupString + "_resources_collected");
                }
            } else {
                String typeGroup = this.getGroup(resourceType);
                if (typeGroup != null) {
                    AchievementManager.getInstance().addToCounter((long) amount, "count_" + typeGroup + "_resources_collected");
                }
            }

            if (amount > 0 && needIncrementCounter && specialCountType != null)
            {
                // The special counter compares the subtype, which falls back to the type. Any
                // resource whose subtype equals specialCountType counts, but only when achAllowed
                // is true.
                String curResourceType = getSubtype(resourceType);
                if (curResourceType.equals(specialCountType) && achAllowed)
                    AchievementManager.getInstance().addToCounter(amount, "count_" + specialCountType + "_collected");
            }
        }
        
        // Any name containing recipe goes to the recipe map, even one without a description; all
        // other names must be known resources.
        if (resourceType != null && resourceType.contains("recipe")) {
            this.addRecipe(resourceType, amount);
        } else {
            if (this.isKnownResource(resourceType)) {
                resourceStore.addValue(amount, resourceType);

                // Only an exact zero deletes the entry; a count pushed below zero stays stored.
                if (getCount(resourceType) == 0)
                    resourceStore.removeValue(resourceType);
            }
        }
    }

    //check does resource exist
    public boolean isKnownResource(String resourceType)
    {
        // Known means the name has an entry under desc in the resource data.
        return getDescriptions().containsKey(resourceType);
    }

    //returns the large icon path under resources/
    public String getIconPath(String resourceType)
    {
        // Reads largeIcon straight from the description. An unknown name has no description, so
        // this lookup fails.
        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>) GameData.getResourceData().get("desc")).get(resourceType);
        String icon = (String) data.get("largeIcon");
        return "resources/" + icon;
    }

    //returns HashMap of string and object
    public HashMap<String, Object> getResourceInfo(String resourceType)
    {
        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>) GameData.getResourceData().get("desc")).get(resourceType);
        return data;
    }

    //get resource description
    public String getDescriptionText(String type) {
        return IslandGameManager.localize("res_" + type + "_desc");
    }
    
    public boolean hasDescriptionText(String type) {
        // Checks whether a string resource named res_<type>_desc exists, so callers can avoid
        // localizing a missing key.
        return CommonUtils.hasStringResource(c.g().b(), "res_" + type + "_desc");
    }

    public String getDiscountIconPath(String type) {
        // Chooses the first icon present: resourcesDiscountIcon, then largeIcon, then icon. Every
        // result is prefixed with resources/.
        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>) GameData.getResourceData().get("desc")).get(type);
        if(data.containsKey("resourcesDiscountIcon"))
        {
            return "resources/" + (String)data.get("resourcesDiscountIcon");
        }
        else if(data.containsKey("largeIcon"))
        {
            return "resources/" + (String)data.get("largeIcon");
        }
        else {
            String icon = (String) data.get("icon");
            return "resources/" + icon;
        }
    }

    public String getLargeIconPath(String type)
    {
        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>) GameData.getResourceData().get("desc")).get(type);
        return "resources/" + (String) data.get("largeIcon");
    }
    
    public String getConditionIconPath(String type)
    {
        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>)GameData.getResourceData().get("desc")).get(type);
        
        // Falls back to the empty NPC icon when the description has no condIcon.
        String icon = "icons/quests/npc-icon-empty.png";
        if (data.containsKey("condIcon"))
        {
            String img = (String)data.get("condIcon");

            // The resources folder is checked first, then the quests folder. A name found in
            // neither still gets a resources path.
            if (resourceIconNames.contains(img))
                icon = "icons/resources/" + img;
            else if (questIconNames.contains(img))
                icon = "icons/quests/" + img;
            else
                icon = "icons/resources/" + img;
        }

        return icon;
    }

    public String getNameKey(String type) {
        // For type X, the keys built from this are resource_X, resource_X_description and
        // resource_X_enchantDesc.
        return "resource_" + type;
    }

    public String getLocalizedName(String type) {
        return IslandGameManager.localize(getNameKey(type));
    }

    public String getLocalizedDescription(String type) {
        return IslandGameManager.localize(getNameKey(type) + "_description");
    }

    public String getEnchantDescription(String type)
    {
        return IslandGameManager.localize(getNameKey(type) + "_enchantDesc");
    }

    /**
     * When the description exists, returns its special hint key localized, or else the shared
     * default hint. An unknown resource gives an empty string; the three getters that follow use
     * the same pattern.
     */
    public String getEnchantHint(String resourceName)
    {
        HashMap<String, Object> data = getDescription(resourceName);
        if (data != null)
        {
            if (data.containsKey("special_enchant_hint_text"))
                return IslandGameManager.localize((String)data.get("special_enchant_hint_text"));
            else
                return IslandGameManager.localizeId(R.string.enchant_hint);
        }

        return "";
    }

    public String getSingleTypeEnchantHint(String resourceName)
    {
        HashMap<String, Object> data = getDescription(resourceName);
        if (data != null)
        {
            if (data.containsKey("special_enchant_single_type_hint"))
                return IslandGameManager.localize((String)data.get("special_enchant_single_type_hint"));
            else
                return IslandGameManager.localizeId(R.string.same_effect_enchant_informer);
        }

        return "";
    }

    public String getSameEffectEnchantAlert(String resourceName)
    {
        HashMap<String, Object> data = getDescription(resourceName);
        if (data != null)
        {
            if (data.containsKey("special_same_effect_enchant_alert"))
                return IslandGameManager.localize((String)data.get("special_same_effect_enchant_alert"));
            else
                return IslandGameManager.localizeId(R.string.same_effect_enchant_alert);
        }

        return "";
    }

    /**
     * Unlike the other enchant texts, this one has no shared default: without enchant_info_text
     * the result is empty.
     */
    public String getEnchantInfoText(String resourceName)
    {
        HashMap<String, Object> data = getDescription(resourceName);
        String result = "";
        if (data != null)
        {
            if (data.containsKey("enchant_info_text"))
                return IslandGameManager.localize((String)data.get("enchant_info_text"));
        }

        return result;
    }

    public String getRemoveEnchantText(String resourceName)
    {
        HashMap<String, Object> data = getDescription(resourceName);
        if (data != null)
        {
            if (data.containsKey("special_remove_enchant_text"))
                return IslandGameManager.localize((String)data.get("special_remove_enchant_text"));
            else
                return IslandGameManager.localizeId(R.string.remove_enchant_question);
        }

        return "";
    }

    public static int getCategory(String resourceName)
    {
        // Looks the name up in the top level of the resource data rather than under desc. A
        // missing entry or missing category gives 0.
        HashMap<String, Object> data = (HashMap<String, Object>)GameData.getResourceData().get(resourceName);
        int category = 0;

        if (data != null && data.containsKey("category"))
            category = (Integer)data.get("category");

        return category;
    }
    
    public String getType(String type)
    {
        HashMap<String, Object> data = getDescription(type);
        // Returns none when the description or its type is missing; getSubtype relies on this as
        // its fallback.
        String t = "none";
        if(data!=null)
            if(data.containsKey("type"))
                t =data.get("type").toString();
        return t;
    }
    
    public boolean isHidden(String type) {
        boolean hidden = false;
        
        HashMap<String, Object> desc = (HashMap<String, Object>) getDescription(type);
        Boolean t  =(Boolean) desc.get("hidden");
        if (t != null)
            hidden = t.booleanValue();
        
        return hidden;
    }

    public String getGroup(String type) {
        String group = null;
        HashMap<String, Object> desc = getDescription(type);
        if (desc != null) {
            group = (String) desc.get("group");
        }
        return group;
    }
    
    public ArrayList<String> getGroups(String type) {
        ArrayList<String> groups = null;
        HashMap<String, Object> desc = getDescription(type);
        if (desc != null) {
            groups = (ArrayList<String>) desc.get("groups");
        }
        return groups;
    }
    
    public boolean canAdd(String type) {
        boolean showInOrders = true;
        
        HashMap<String, Object> desc = (HashMap<String, Object>) getDescription(type);
        if (desc.containsKey("noAdd")) {
            // A true noAdd flag makes the result false; a description without the flag allows
            // adding.
            showInOrders = !((Boolean) desc.get("noAdd"));
        }
        
        return showInOrders;
    }

    public String getSubtype(String type)
    {
        HashMap<String, Object> data = (HashMap<String, Object>) getDescription(type);
        // Prefers subtype and falls back to type, so a resource with neither reports none.
        return data.containsKey("subtype") ? data.get("subtype").toString() : getType(type);
    }
    
    public String getFormattedTime(String type)
    {
        // Reads the entry for this type from the top level of the resource data, not from desc.
        return TimeFormatter.format((HashMap<String, Object>)descriptions.get(type));
    }

    public int getAmount(String type, String key)
    {
        // Reads the amount field of the entry stored under key inside the type's top-level map.
        return CommonUtils.toInt(((HashMap<String, Object>)((HashMap<String, Object>)descriptions.get(type)).get(key)).get("amount"));
    }

    public ArrayList<HashMap<String, Object>> getBonuses(String type)
    {
        HashMap<String, Object> resourceDesc = (HashMap<String, Object>)((HashMap<String, Object>)descriptions.get("desc")).get(type);
        // Null when either the description or its bonuses list is missing; hasBonuses relies on
        // that null.
        return resourceDesc == null ? null : (ArrayList<HashMap<String, Object>>) resourceDesc.get("bonuses");
    }
    
    public boolean hasBonuses(String type)
    {
        return getBonuses(type) != null;
    }

    /**
     * Starts each bonus in the item's list with its own callback. Each completed bonus consumes
     * one unit, from certificates, recipes or resources depending on the item's type, so a list of
     * two bonuses consumes two units.
     */
    public void applyBonuses(final String ticketName) {
        ArrayList<HashMap<String, Object>> ticketBonuses = getBonuses(ticketName);

        if (ticketBonuses != null)
        {
            for (HashMap<String, Object> bonus : ticketBonuses) {

                RewardCallback callback = new RewardCallback() {
                    @Override
                    public void onComplete()
                    {
                        // Scroll and enchant use are counted when the effect completes, not when
                        // it starts.
                        if (getSubtype(ticketName).equals("roll"))
                        {
                            AchievementManager.getInstance().addToCounter(1L, "count_scrolls_used");
                        }
                        else if (getSubtype(ticketName).equals("enchant"))
                        {
                            AchievementManager.getInstance().addToCounter(1L, "count_enchant_apply");
                        }

                        if (getType(ticketName).equals("cert"))
                        {
                            changeCert(ticketName, -1);
                        }
                        else if (getType(ticketName).equals("recipe"))
                        {
                            addRecipe(ticketName, -1L);
                        }
                        else
                        {
                            removeResource(ticketName, 1L);
                        }

                    }
                };

                // Enchant bonuses are tagged with the item name and applied as game-state effects;
                // all others go to the data store.
                if (getSubtype(ticketName).equals("enchant"))
                {
                    bonus.put("resourcesName", ticketName);
                    ServiceLocator.getGameState().applyEffect(bonus, callback, false);
                }
                else
                    ServiceLocator.getDataStore().applyBonus(bonus, callback);
            }
        }
    }

    /**
     * When no confetti is active, adds four colored falling-sprite sets, marks them active for ten
     * time units, schedules their removal, and consumes one confetti. While confetti is still
     * active, it clears the current effect, resets the time to zero and calls itself once to start
     * afresh.
     */
    public void showConfetti()
    {
        if ( effectsTime < TimeManager.getTime() )
        {
            if( ServiceLocator.getFriendList().isQuestFinished( "quest_bridge_upgrade4_5" ) ) {
                AchievementManager.getInstance().addToCounter(1L, "bridge_upgrade_4_5_confetti");
            }

            IslandScene.getInstance().addFallingSprites( "kon_blue.png", 125, 8 );
            IslandScene.getInstance().addFallingSprites( "kon_green.png", 125, 8 );
            IslandScene.getInstance().addFallingSprites( "kon_red.png", 125, 8 );
            IslandScene.getInstance().addFallingSprites( "kon_yellow.png", 125, 8 );
            
            effectsTime = TimeManager.getTime() + 10;
            
            // clears the confetti again after ten seconds
            effectsScheduler = new ScheduledThreadPoolExecutor(1);
            // Although the task repeats every 10000 ms, its first run calls clearEffects, which
            // shuts this scheduler down, so in practice it runs once.
            effectsScheduler.scheduleAtFixedRate(new Runnable()
            {
                public void run()
                {
                    clearEffects();
                    try {
                        if (SoundPlayer.isPlaying())
                        {
                            SoundPlayer.stop();
                            SoundPlayer.release();
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e("BirthdayCake:", "");
                        ex.printStackTrace();
                    }
                }
            }, 10000L, 10000L, TimeUnit.MILLISECONDS);
            
            // One confetti is consumed per display, through the normal removal path.
            this.removeResource("confetti", 1L);
        }
        else
        {
            clearEffects();
            effectsTime = 0;
            this.showConfetti();
        }
    }

    /**
     * Removes the snow layer's children, stops any sound that is playing but not paused, and shuts
     * down the pending clear task.
     */
    private void clearEffects()
    {
        if (IslandScene.getInstance().getSnowLayer() != null) {
            try {
                IslandScene.getInstance().getSnowLayer().removeAllChildren(true);
                
                // Marks the effect as ended now, so the next showConfetti call starts a fresh
                // display.
                effectsTime = TimeManager.getTime();
            } catch (Exception e) {
                Log.e("Map: ", "_effectsNode.cleanup() error");
                e.printStackTrace();
            }
        }
        
        if (!SoundPlayer.isPaused()) {
            if (SoundPlayer.isPlaying()) {
                SoundPlayer.stop();
                SoundPlayer.release();
            }
        }
        
        stopEffectsScheduler();
    }
    
    private void stopEffectsScheduler()
    {
        try
        {
            if (effectsScheduler != null) {
                effectsScheduler.shutdownNow();
                effectsScheduler = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A new order replaces any ticket already stored under the same order id, and registration
     * starts right away.
     */
    public void addTicket(String productId, String orderId)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("productId", productId);

        this.tickets.put(orderId, params);

        registerPendingTickets();
    }

    public HashMap<String, Object> getTicket(String orderId)
    {
        return tickets.get(orderId);
    }

    public Set<String> getTicketIds()
    {
        return tickets.keySet();
    }

    /**
     * Picks the second lotto icon when the product id ends in 2 and the first icon otherwise. The
     * order id must be stored, or the lookup fails.
     */
    public String getTicketIconPath(String orderId)
    {
        HashMap<String, Object> ticket = this.getTicket(orderId);

        String ticketName = (String)ticket.get("productId");
        String ticketIconName;

        if(ticketName.endsWith("2"))
        {
            ticketIconName = "02.png";
        }
        else
        {
            ticketIconName = "01.png";
        }

        return "resources/tickets/lotto_icon_" + ticketIconName;
    }
    
    /*    AUBON AND CERTIFICATE     */

    public boolean hasCert(String resourceType)
    {
        // Checks only that the key exists, not that its count is positive.
        return certStore.getValues().containsKey(resourceType);
    }

    public boolean canChangeCert(String resourceType, int needed)
    {
        // Example: with 1 held, needed -2 gives -1, which is false; needed -1 gives 0, which is
        // true.
        return certStore.getValue(resourceType) + needed >= 0;
    }

    /**
     * Changes to unknown resources, and changes that would make the count negative, are dropped
     * without any signal.
     */
    public void changeCert(String resourceType, int number)
    {
        if (this.isKnownResource(resourceType))
        {
            if (canChangeCert(resourceType, number))
                certStore.addValue(number, resourceType);
        }
    }

    public Set<String> getCertTypes()
    {
        return certStore.getValues().keySet();
    }
    
    public Set<String> getRecipeNames()
    {
        return recipes.keySet();
    }
    
    public long getCertCount(String resourceType)
    {
        return certStore.getValue(resourceType);
    }
    
    public String getCertIconPath(String resourceType)
    {
        return getIconPath(resourceType);
    }

    public boolean isCert(String resourceType)
    {
        // Safe for unknown names: a missing description or missing type gives false.
        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>)GameData.getResourceData().get("desc")).get(resourceType);

        if (data == null)
            return false;

        String type = (String)data.get("type");
        if (type == null)
            return false;

        return type.equals("cert");
    }

    /**
     * Accepts only names containing roll that split on underscores into exactly three parts, and
     * reads the third part as the level. For example, a_roll_2 is level 2; an unparsable third
     * part counts as level 0.
     */
    public ArrayList<String> getRollsOfLevel(int rollLevelNumber) {
        ArrayList<String> resourcesWithThisRollLevel = new ArrayList<String>();
        Set<String> res = this.getDescriptions().keySet();
        for (String resType : res) {
            if (resType.contains("roll")) {
                String[] parts = resType.split("_");
                if (parts.length == 3) {
                    int rollLevelParsed = 0;
                    try {
                        rollLevelParsed = Integer.parseInt(parts[2]);
                    } catch (Exception e) {

                    }
                    if (rollLevelParsed == rollLevelNumber) {
                        resourcesWithThisRollLevel.add(resType);
                    }
                }
            }
        }
        return resourcesWithThisRollLevel;
    }

    public int getRollTimeForLevel(int rollLevelNumber) {
        // Integer division: level 3 gives 300 and level 7 gives 128, while level 0 keeps the full
        // 900.
        int result = 900;
        if (rollLevelNumber != 0) {
            result /= rollLevelNumber;
        }

        return result;
    }

    /**
     * Returns the resourcesTrader map of the first island with this name. If no island matches,
     * the result is an empty map.
     */
    public HashMap<String, Object> getResourcesTrader(String islandName) {
        HashMap<String, Object> resourcesTrader = new HashMap<String, Object>();
        for (HashMap<String, Object> island : (ArrayList<HashMap<String, Object>>) (ArrayList) GameData.getIslands()) {
            if (island.get("name").equals(islandName)) {
                resourcesTrader = (HashMap<String,Object>)island.get("resourcesTrader");
                break;
            }
        }
        return resourcesTrader;
    }

    /**
     * Each element is a single-entry map from a name to that item's description. The description
     * is the same map object held in the resource data, so changes to it alter the shared data.
     */
    public ArrayList<Object> getEnchantResources() {
        ArrayList<Object> result = new ArrayList<Object>();
        HashMap<String, Object> descResources = this.getDescriptions();
        Set<String> keySet = descResources.keySet();

        for (String str : keySet) {
            HashMap<String, Object> currCraftItem = (HashMap<String, Object>)descResources.get(str);

            if (currCraftItem.containsKey("subtype"))
            {
                if (currCraftItem.get("subtype").equals("enchant"))
                {
                    HashMap<String, Object> resultItem = new HashMap<String, Object>();
                    resultItem.put(str, currCraftItem);
                    result.add(resultItem);
                }
            }

        }

        return result;
    }

    /**
     * Returns the craft resources list of the description itself when present, otherwise a new
     * empty list.
     */
    public ArrayList<Object> getCraftResources(String item) {
        ArrayList<Object> result = new ArrayList<Object>();
        
        HashMap<String, Object> desc = this.getResourceInfo(item);
        if (desc.containsKey("craft")) {
            HashMap<String, Object> craft = (HashMap<String, Object>)desc.get("craft");
            if (craft.containsKey("resources")) {
                result = (ArrayList<Object>)craft.get("resources");
            }
        }
        
        return result;
    }

    /**
     * Keeps only the craft entries whose type is resource; entries without a type are dropped.
     */
    public ArrayList<Object> getCraftResourceItems(String item)
    {
        ArrayList<Object> name = new ArrayList<Object>();
        ArrayList<Object> result = new ArrayList<Object>();

        HashMap<String, Object> desc = this.getResourceInfo(item);

        if (desc.containsKey("craft"))
        {
            HashMap<String, Object> craft = (HashMap<String, Object>)desc.get("craft");
            if (craft.containsKey("resources"))
            {
                name = (ArrayList<Object>)craft.get("resources");
            }
        }

        for(Object entry:name)
        {
            HashMap<String, Object> rec=((HashMap<String, Object>)entry);
            if( rec.containsKey("type"))
            {
                String type = (String) rec.get("type");
                if(type.equals("resource"))
                {
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * Finds the craft entry whose subtype matches and returns its count; if several match, the
     * last one wins, and none gives 0.
     */
    public long getCraftResourceCount(String item, String resourceType)
    {
        ArrayList<Object> resources = getCraftResources(item);
        long result = 0;
        for (int i = 0; i < resources.size(); i++) {
            HashMap<String, Object> currItem = (HashMap<String, Object>)resources.get(i);
            if (currItem.containsKey("subtype"))
            {
                String s = (String)currItem.get("subtype");
                if (s.equals(resourceType))
                {
                    if (currItem.containsKey("count"))
                    {
                        result = CommonUtils.toLong(currItem.get("count"));
                    }
                }
            }
        }

        return result;
    }

    public int getEnchantLevel(String item)
    {
        HashMap<String, Object> desc = this.getResourceInfo(item);
        return CommonUtils.toInt(desc.get("enchantLevel"));
    }

    public int getRemovePrice(String item) {
        HashMap<String, Object> desc = this.getResourceInfo(item);
        return CommonUtils.toInt(desc.get("remove_price"));
    }

    // one level per 900 units
    public int getLevelByAmount(String app, int start)
    {
        // Example: a start of 1850 gives 1850 / 900 = 2, plus 1, which is level 3.
        return start / 900 + 1;
    }

    public ArrayList<String> getEnchantsOfLevel(final int level) {
        ArrayList<Object> allEnchantResources = this.getEnchantResources();
        ArrayList<String> result = new ArrayList<String>();

        for (HashMap<String, Object> res:(ArrayList<HashMap<String, Object>>)(ArrayList)allEnchantResources)
        {
            String name = res.keySet().toArray()[0].toString();
            HashMap<String,Object> resource = (HashMap<String, Object>)res.get(name);
            int currentLevel = CommonUtils.toInt(resource.get("enchantLevel"));

            if (level == currentLevel) {
                result.add(name);
            }
        }

        return result;
    }


    /**
     * Keeps enchants that have a craft section. Locked ones must also have their craft unlocked.
     * With getLess, items at or below the level are kept, and withoutZero drops level 0; otherwise
     * only the exact level is kept.
     */
    public ArrayList<Object> getCraftableEnchants(final int level, boolean getLess, boolean withoutZero) {
        ArrayList<Object> result = new ArrayList<Object>();
        ArrayList<Object> temp = new ArrayList<Object>((ArrayList<Object>)getEnchantResources().clone());

        for (Object resObj:temp)
        {
            HashMap<String, Object> res =(HashMap<String,Object>)resObj;

            String name = (String)res.keySet().toArray()[0];
            HashMap<String,Object> resource = (HashMap<String, Object>)res.get(name);

            if (resource.containsKey("craft"))
            {
                if (resource.containsKey("locked"))
                {
                    // The unlock check goes through the session's resource manager, not directly
                    // through this instance's craftLocks.
                    if (!ServiceLocator.getSessionInfo().getResources().isCraftUnlocked(name))
                        continue;

                    // Badge age is measured in seconds from timeEnd when present, otherwise from
                    // timeStart.
                    long time = CommonUtils.toLong(this.getCraftLock(name).get("timeStart"));
                    long now = System.currentTimeMillis()/1000;

                    if (this.getCraftLock(name).containsKey("timeEnd"))
                    {
                        time = CommonUtils.toLong(this.getCraftLock(name).get("timeEnd"));
                    }

                    // "new" badge stays for two days after unlocking
                    if (time > 0)
                    {
                        // The badge is cleared only after the shared counter has reached 1 and
                        // 172800 seconds, which is two days, have passed. Every other pass
                        // increments the counter and sets the badge.
                        if (CounterStorage.getInstance().getValue("newCraftsShowedAfterMaking") >= 1 && now >= time + (60 * 60 * 24 * 2))
                        {
                            if (resource.containsKey("needBadgeNew"))
                                resource.remove("needBadgeNew");
                        }
                        else
                        {
                            CounterStorage.getInstance().addValue(1L, "newCraftsShowedAfterMaking");
                            // The badge flag is written into the shared description map, so it
                            // stays on the item for later calls and for the sort below.
                            resource.put("needBadgeNew", true);
                        }
                    }
                }

                int resLevel = CommonUtils.toInt(resource.get("enchantLevel"));

                if (getLess)
                {
                    if ( resLevel <= level )
                    {
                        if (withoutZero)
                        {
                            if (resLevel > 0)
                                result.add(resObj);
                        }
                        else
                            result.add(resObj);
                    }
                }
                else
                {
                    if (resLevel == level)
                        result.add(resObj);
                }
            }
        }

        getEnchantResources();
        // Badged items sort first, then by enchant level ascending with level 0 treated as 1, and
        // ties go by the order field. So level 0 and level 1 items are ordered by order alone.
        Collections.sort(result, new Comparator<Object>() {
            @Override
            public int compare(Object o, Object o2)
            {
                String res1Name = (String)((HashMap<String, Object>)o).keySet().toArray()[0];
                String res2Name = (String)((HashMap<String, Object>)o2).keySet().toArray()[0];
                HashMap<String,Object> res1 = (HashMap<String, Object>)((HashMap<String, Object>)o).get(res1Name);
                HashMap<String,Object> res2 = (HashMap<String, Object>)((HashMap<String, Object>)o2).get(res2Name);
                int res1Level = CommonUtils.toInt(res1.get("enchantLevel"));
                int res2Level = CommonUtils.toInt(res2.get("enchantLevel"));

                if (res1Level == 0)
                    res1Level ++;

                if (res2Level == 0)
                    res2Level ++;
                
                if (res1.containsKey("needBadgeNew"))
                    return -1;
                else if (res2.containsKey("needBadgeNew"))
                    return 1;

                String prefix1 = res1Name.substring(0, res1Name.length()-2);
                String prefix2 = res2Name.substring(0, res2Name.length()-2);
 
                if (res1Level != res2Level)
                {
                    return res1Level - res2Level;
                }
                else
                {
                    return CommonUtils.toInt(res1.get("order")) - CommonUtils.toInt(res2.get("order"));
                }
            }
        });

        // The wrapper maps' only key is the item name, so this drops the enchants named
        // enchant_repair_cost_0 through enchant_repair_cost_3. A copy is iterated so removing from
        // result is allowed.
        for (Object res:(ArrayList<Object>)((ArrayList<Object>)result).clone())
        {
            Set<String> modifiers = ((HashMap<String, Object>)res).keySet();
            if (hasRepairCost(modifiers))
                result.remove(res);
        }

        return result;
    }

    private boolean hasRepairCost(Set<String> modifiers)
    {
        return modifiers.contains("enchant_repair_cost_0") ||
               modifiers.contains("enchant_repair_cost_1") ||
               modifiers.contains("enchant_repair_cost_2") ||
               modifiers.contains("enchant_repair_cost_3");
    }

    public String getEvent(String name) {
        HashMap<String, Object> desc = this.getDescription(name);
        // Null when the description has no event.
        return desc.containsKey("event") ? desc.get("event").toString() : null;
    }

    public boolean isEventItem(String name) {
        boolean result = false;
        // Linear search of the event item list; the first equal name ends the loop.
        ArrayList<String> eventItems = (ArrayList<String>) (ArrayList) GameData.getEventItems();
        for (String s : eventItems) {
            if (s.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public int getOrder(String rId) {
        HashMap<String, Object> desc = this.getDescription(rId);
        // Returns -1 when the description has no order.
        return desc.containsKey("order") ? CommonUtils.toInt(desc.get("order")) : -1;
    }

    /**
     * Works only for a recipe already stored through addRecipe. It unlocks every item in the
     * recipe description's items list, passing count on as each unlock's end time, then marks the
     * recipe unlocked.
     */
    public void learnRecipe(String s, long count)
    {
        if (recipes.containsKey(s))
        {
            HashMap<String, Object> recipe = recipes.get(s);
            ArrayList<String> craftItems = this.getRecipeItems(s);

            for (String currItem: craftItems)
            {
                unlockCraft(currItem, count);
            }

            recipe.put("unlocked", true);
        }
        else
            Log.e("ResourceManger", "no such recipe to learn");
    }


    /**
     * Overwrites any existing record for the name and resets its count to 1. A time of zero or
     * less stores no timeEnd, so the unlock never expires.
     */
    public void unlockCraft(String name, long time)
    {
        long now = System.currentTimeMillis()/1000;

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("timeStart", now);

        if (time > 0)
            data.put("timeEnd", time);
        data.put("count", 1);

        craftLocks.put(name, data);
    }

    /**
     * With a timeEnd, the craft stays unlocked only while the current time in seconds is before
     * it; without one, any stored record counts as unlocked.
     */
    public boolean isCraftUnlocked(String name) {
        if (craftLocks.containsKey(name))
        {
            HashMap<String, Object> data = craftLocks.get(name);

            if (data.containsKey("timeEnd"))
            {
                long time = CommonUtils.toLong(data.get("timeEnd"));
                long now = System.currentTimeMillis()/1000;

                if (now < time)
                    return true;
                else
                    return false;
            }

            return true;
        }

        return false;
    }

    public HashMap<String, Object> getCraftLock(String name)
    {
        return craftLocks.get(name);
    }
    
    public boolean isRecipeUnlocked(String s) {
        boolean result = false;
        if (this.recipes.containsKey(s)) {
            HashMap<String, Object> data = (HashMap<String, Object>)this.recipes.get(s);
            if (data.containsKey("unlocked")) {
                // The unlocked flag must be stored as a Boolean for this cast.
                result = (Boolean)data.get("unlocked");
            }
        }
        return result;
    }

    public long getRecipeCount(String s) {
        if (this.recipes.containsKey(s)) {
            HashMap<String, Object> data = (HashMap<String, Object>)this.recipes.get(s);
            if (data.containsKey("count")) {
                return CommonUtils.toLong(data.get("count"));
            }
        }
        return 0;
    }
    
    /**
     * Example: with count 2, a change of -3 gives -1, so false. An unknown recipe allows only
     * non-negative changes.
     */
    public boolean canChangeRecipeCount(String s, long count) {
        if (this.recipes.containsKey(s)) {
            HashMap<String, Object> data = (HashMap<String, Object>)this.recipes.get(s);
            return CommonUtils.toLong(data.get("count")) + count >= 0;
        }
        return count >= 0;
    }
    
    public void removeRecipe(String s, long count) {
        addRecipe(s, -count);
    }

    /**
     * Adds to an existing count without a lower bound. A new name starts locked with count as its
     * first value, even when count is negative.
     */
    public void addRecipe(String s, long count) {

        if (this.recipes.containsKey(s))
        {
            HashMap<String, Object> data = (HashMap<String, Object>)this.recipes.get(s);
            Object c = data.get("count");
            data.put("count", CommonUtils.toLong(c) + count);
        }
        else
        {
            HashMap<String,Object> recipe = new HashMap<String, Object>();
            recipe.put("count", count);
            recipe.put("unlocked", false);
            recipes.put(s, recipe);
        }
    }

    public void setRecipeCount(String resourceType, long count)
    {
        // Unknown recipe names are ignored; only stored records get the new count.
        if (this.recipes.containsKey(resourceType))
        {
            recipes.get(resourceType).put("count", count);
        }
    }
    
    public ArrayList<String> getRecipeItems(String s) {
        ArrayList<String> result = new ArrayList<String>();
        if (isKnownResource(s)) {
            HashMap<String, Object> desc = (HashMap<String,Object>) this.getDescription(s);
            if (desc != null) {
                // Returns the description's own items list, which may be null when the description
                // has none.
                result = (ArrayList<String>)desc.get("items");
            }
        }
        return result;
    }
    
    /**
     * Both maps are cleared in place, so the maps handed out by save are emptied too.
     */
    public void clearRecipesAndCrafts() {
        this.recipes.clear();
        this.craftLocks.clear();
    }

    public int getRollEnergyAmount(String s) {
        int result = 0;
        HashMap<String, Object> resourceInfo = this.getResourceInfo(s);
        if ((resourceInfo != null) && resourceInfo.containsKey("amount")) {
            int adding = CommonUtils.toInt(resourceInfo.get("amount"));
            int add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_roll_energy_amount_buff", "add");
            // Applies the active roll-energy buff as amount times (mult / 100 + 1), truncated,
            // plus add. For example, amount 10, mult 50 and add 2 give 17.
            result = (int)(adding * (ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_roll_energy_amount_buff", "mult") / 100.0f + 1.0f)) + add;
        }
        return result;
    }
}
