/*
 * Keeps the player's incoming gifts (maps with "id", "giftCode" and "isTaken"), a stored list of
 * building gifts with counts, and a TransactionManager. loadGifts sends a list request whose
 * GiftListCallback merges new gifts into the list. takeGift looks up a gift's item in the storage
 * registry: resource items are added to the session's resources, and building items are counted in
 * the stored list, after which the gift is removed. sendGift checks level and free-gift limits
 * with getSendError before sending, and shows the error otherwise. loadFromMap restores both lists
 * and pending transactions from saved data.
 */
package com.garsanex.android.common.gift;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class GiftManager
{
    
    ArrayList<HashMap<String,Object>>   gifts;
    private ArrayList<HashMap<String,Object>>   storeGifts;
    SocialManager                       server;
    protected TransactionManager        transactions;

    private boolean hasNewGifts = true;
    private boolean pending = false;

    public static boolean enabled = false;
    
    public GiftManager(SocialManager server)
    {
        this.server = server;
        gifts = new ArrayList<HashMap<String, Object>>();
        storeGifts = new ArrayList<>();
        transactions = new TransactionManager(server);
    }


    public TransactionManager getTransactions()
    {
        return transactions;
    }

    public boolean applyGiftCount(HashMap<String,Object> data)
    {
        int count = 0;
        try
        {
            // A missing or non-numeric value leaves count at 0, so nothing is posted and false is
            // returned; any non-zero count, even a negative one, is posted.
            count = Integer.parseInt((String)data.get("gifts"));
        }
        catch(Exception e)
        {
        }
        if (count!=0)
        {
            hasNewGifts = true;
            NotificationCenter.getInstance().postNotification("NotificationGiftCountChanged", null, count);
            return true;
        }
        return false;
    }

    protected void requestGiftList(SocialManager.Callback cb)
    {
        String version = "";
        try
        {
            // If reading the version fails, version stays empty and the query carries "ver=".
            version = org.cocos2d.g.c.a.getPackageManager().getPackageInfo(org.cocos2d.g.c.a.getPackageName(), 0 )
                    .versionName;
        }
        catch(Exception e)
        {
        }

        String query = String.format("giftList&remove=1&ver=%s",version);

        GiftListCallback callback = new GiftListCallback(this, server, false, cb);
        NotificationCenter.getInstance().postNotification("NotificationGiftCountChanged",null, null);
        server.sendRequest(query, callback);
        // The transaction commit is started after the list request has been handed to the server.
        transactions.commit(0);
    }

    /**
     * Loads gift list from server
     * @param cb Callback that will be called when loading is done
     */
    public void loadGifts(SocialManager.Callback cb)
    {

        // When offline, the caller gets the cached list at once and no request is made.
        if (isNetworkAvailable())
        {
            hasNewGifts = false;
            requestGiftList(cb);
        }
        else
        {
            cb.onSuccess(gifts);
        }
    }
    
    /**
     * Returns immediately list of loaded gifts
     */
    public ArrayList<HashMap<String,Object>> getGifts()
    {
        return gifts;
    }
    
    /**
     * Returns immediately count of loaded gifts
     */
    public int getGiftCount()
    {
        return gifts != null ? gifts.size() : 0;
    }
    
    public boolean isPlainGift(HashMap<String,Object> gift)
    {
        // A money field that is not an Integer counts as 0. For example, money1 0, no money2 and
        // no "resources" entry make a plain gift, while money2 5 does not.
        int cash = gift.get("money1") instanceof Integer ? (Integer)gift.get("money1") : 0;
        int gold = gift.get("money2") instanceof Integer ? (Integer)gift.get("money2") : 0;
        Object resource = gift.get("resources");

        return  cash == 0 && gold == 0 && resource == null;
    }

    public boolean hasMoneyGift(String giftId)
    {
        HashMap<String,Object> giftItem = findGift(giftId);
        if (giftItem == null)
        {
            return false;
        }

        // The gift's giftCode is looked up as a storage registry entry, and its money2 decides the
        // result; only an Integer above 0 returns true.
        HashMap<String,Object> giftList = ServiceLocator.getStorageRegistry().getBuilding((String) giftItem.get("giftCode"));

        if(giftList == null)
        {
            return false;
        }

        if(giftList.containsKey("money2"))
        {
            Object gold = giftList.get("money2");
            int goldInt = gold instanceof Integer ? (Integer)gold : 0;
            return goldInt > 0;
        }

        return false;
    }
    
    public HashMap<String,Object> findGift(String giftId)
    {
        HashMap<String,Object> result = null;
        for(int i = 0; i < gifts.size(); i++)
        {
            HashMap<String,Object> giftItem = gifts.get(i);
            // The loop does not stop at a match, so when ids repeat, the last matching gift is
            // returned.
            result = giftItem.get("id") instanceof String && ((String)giftItem.get("id")).equals(giftId)  ? gifts.get(i) : result;
        }
        return result;
    }

    public double getLastFreeGiftTime(String uid)
    {
        double time = 0;
        Object data = server.getPlayerData(uid,"lastFreeGiftTime");
        if (data instanceof Double)
            time = (Double)data;
        return time;
    }

    public int countFreeGifts()
    {
        int count =0;
        for (SocialManager.PlayerInfo info : server.getPlayerList())
        {
            // A player with no stored time counts as time 0. The 72000-second window is compared
            // with the game clock from TimeManager.
            double time = ((Number)info.getCustomDataOr("lastFreeGiftTime",(double)0)).doubleValue();
            // free gifts are counted within a 20 hour window
            if (time+72000.0  > TimeManager.getTime())
                count++;
        }
        return count;
    }

    public int getGiftLevel(HashMap<String,Object> gift)
    {
        return CommonUtils.toInt(gift.get("level"));
    }

    public int getSendError(String uid, HashMap<String,Object> gift, int maxLevel)
    {
        int level = getGiftLevel(gift);
        // The checks run in this order: the level limit, then, for plain gifts only, the
        // recipient's 20-hour limit and then the limit of 10 recent free-gift recipients. A
        // level-12 gift with maxLevel 10 returns 5009 before any time check, and 0 means the gift
        // may be sent.
        if (level>maxLevel)
            return 5009;

        if (isPlainGift(gift))
        {
            double lastReceiveTime = getLastFreeGiftTime(uid);
            // one free gift per player within 20 hours
            if (lastReceiveTime+72000.0  > TimeManager.getTime())
                return 5010;

            if(countFreeGifts() >= 10)
            {
                return 5006;
            }
        }

        return 0;
    }

    public void showError(int error, String text)
    {
        HashMap<String,Object> params = new HashMap<String,Object>();


        params.put("titleId", "warningTitleText");
        // Explicit text is shown as given; otherwise the error code is mapped to a text id.
        if (text != null)
        {
            params.put("text", text);
        }
        else
        {
            String textId;
        switch (error)
        {
            case 5001:
                textId = "soc_E_GIFT_USER_NOT_FOUND";
                break;
            case 5002:
                textId = "soc_E_SRV_GIFT_USER_IS_NOT_YOUR_FRIEND";
                break;
            case 5003:
                textId = "soc_E_SRV_GIFT_INVALID_GIFT_CODE";
                break;
            case 5004:
                textId = "soc_E_SRV_GIFT_BLOCKED_BY_USER";
                break;
            case 5005:
                textId = "soc_E_SRV_GIFT_BLOCKED_BY_SYS";
                break;
            case 5006:
                textId = "soc_E_SRV_GIFT_TOO_MANY_GIFTS";
                break;
            case 5007:
                textId = "soc_E_GIFT_INVALID_MESSAGE";
                break;
            case 5008:
                textId = "soc_E_GIFT_MESSAGE_TOO_LONG";
                break;
            case 5009:
                textId = "soc_E_unableSendGiftText1";
                break;
            case 5010:
                textId = "soc_E_GIFT_PLAYER_FREEGIFT_PERIOD";
                break;
            default:
                // Any code outside 5001 to 5010, including 0, shows the generic network error.
                textId = "networkErrorText";
        }
        params.put("textId",textId);
        }

        NotificationCenter.getInstance().postNotification("ActionShowMessage",null,params);
    }
    
    public void addReceivedGift(String giftCode)
    {
        ArrayList<Object> giftList = ServiceLocator.getStorageRegistry().getItems();

        String group = "";
        for (int i=0; i < giftList.size(); i++)
        {
            HashMap<String,Object> item = (HashMap<String,Object>)giftList.get(i);
            // The last registry item with this name sets the group. With no match the group stays
            // empty and the counter key becomes "count__gifts_received"; a matched item without a
            // group gives null, and then no counter is set.
            group = ((String)item.get("name")).equals(giftCode) ? (String)item.get("group") : group;
        }
        if (group != null)
        {
            AchievementManager.getInstance().setCounter(1L, "count_" + group + "_gifts_received");
        }

        for(HashMap<String,Object> thing : storeGifts)
        {
            if(thing.get("name") instanceof String && ((String)thing.get("name")).equals(giftCode))
            {
                // An entry with no Integer count is taken as 1, so its first increment gives 2; a
                // new entry starts at 1.
                int count = thing.get("count") instanceof Integer ? (Integer)thing.get("count") : 1;
                count++;
                thing.put("count", count);

                return;
            }
        }
        
        HashMap<String,Object> newThing = new HashMap<String,Object>();
        newThing.put("name", giftCode);
        newThing.put("count", new Integer(1));
        
        storeGifts.add(newThing);
    }
    

  private void saveGiftCount(String key, int val)
  {
      // Adds val to the session's resource amount stored under the gift code.
      ServiceLocator.getSessionInfo().getResources().addResource(key, (long) val);
  }

    public void removeReceivedGift(String giftCode)
    {
        for(int i = 0; i < storeGifts.size(); i++)
        {
            HashMap<String,Object> thing = storeGifts.get(i);
            if(thing.containsKey("name") && thing.get("name") instanceof String && ((String)thing.get("name")).equals(giftCode))
            {
                int count = thing.get("count") instanceof Integer ? (Integer)thing.get("count") : 1;
                // An entry whose count is 1, or is missing, is removed instead of decremented; an
                // unknown code changes nothing.
                if(count > 1)
                {
                    count--;
                    thing.put("count", count);
                }
                else
                {
                    storeGifts.remove(i);
                }
                return;
            }
        }
    }

   private String pickGiftSendBack()
   {
       ArrayList<Object> giftsSendBack = ServiceLocator.getStorageRegistry().getGiftBackItems();

       if(giftsSendBack == null || giftsSendBack.size() == 0)
       {
           Log.e("", "no giftsSendBack");
           return  null;
       }

       int count = giftsSendBack.size();
       Random rand = new Random();

       // The item is picked uniformly at random, and a new Random is made on each call.
       HashMap<String, Object> em = (HashMap<String, Object>) giftsSendBack.get(rand.nextInt(count));

       return (String) em.get("name");
   }

    public void takeGift(String uid)
    {
        for(int i = 0; i < gifts.size(); i++)
        {
            HashMap<String,Object> gift = gifts.get(i);
            if(gift.get("id") instanceof String && ((String)gift.get("id")).equals(uid))
            {
                gift.put("isTaken", new Boolean(true));

                String giftCode = (String)gift.get("giftCode");

                ArrayList<Object> thingsArray;
                // A "gift_send_back" gift is replaced by a random item from the send-back list and
                // is looked up in that list instead of the main item list.
                if(giftCode.equals("gift_send_back"))
                {
                    giftCode = pickGiftSendBack();
                    thingsArray = ServiceLocator.getStorageRegistry().getGiftBackItems();
                }else
                {
                    thingsArray = ServiceLocator.getStorageRegistry().getItems();
                }

                if(thingsArray == null || thingsArray.size() == 0)
                {
                    Log.e("", "no giftsSendBack");
                    // The gift stays in the list, already marked as taken, and nothing is granted.
                    break;
                }

                boolean findThing = false;
                HashMap<String,Object> thing = null;
                for(int j = 0; j < thingsArray.size(); j++)
                {
                    HashMap<String,Object> i_thing = (HashMap<String,Object>)thingsArray.get(j);
                    // The last catalogue item with a matching name wins.
                    if (((String) i_thing.get("name")).equals(giftCode)) {
                        thing = i_thing;
                        findThing = true;
                    }
                }

                if (findThing && thing != null && thing.containsKey("type")) {
                    String type = (String)thing.get("type");
                    if(type.equals("resources")) {
                        saveGiftCount(giftCode, ((Number)thing.get("count")).intValue());
                    }
                    if(type.equals("building")){
                        addReceivedGift(giftCode);
                    }
                }

                // Only the first gift with this id is removed.
                removeGift(uid);

                break;
            }
        }

    }
    
    public ArrayList<HashMap<String,Object>> getStoreGifts()
    {
        return storeGifts;
    }
    
    public void removeGift(String uid)
    {
        for(int i = 0; i < gifts.size(); i++)
        {
            HashMap<String,Object> gift = gifts.get(i);
            if(gift.get("id") instanceof String && ((String)gift.get("id")).equals(uid))
            {
                gifts.remove(i);
                break;
            }
        }
    }
    
    /**
     * Удаляет из списка подарков первый подарок с isTaken = true
     */
    public void removeTakenGifts()
    {
        if(gifts != null)
        {
            // Each call removes at most one taken gift, so clearing several needs repeated calls.
            for(int i = 0; i < gifts.size(); i++)
            {
                HashMap<String,Object> gift = gifts.get(i);
                if(gift.get("isTaken") instanceof Boolean && ((Boolean) gift.get("isTaken")).booleanValue() == true)
                {
                    gifts.remove(i);
                    return;
                }
            }
        }
    }
    
    public void loadFromMap(HashMap<String,Object> data)
    {
        Object obj = data.get("gifts");
        if(obj instanceof ArrayList)
        {
            // The saved list replaces the current one by reference.
            gifts = (ArrayList<HashMap<String,Object>>)obj;
        }
        
        obj = data.get("store_gifts");
        if(obj instanceof ArrayList)
        {
            // When store gifts already exist, the saved entries are appended without merging by
            // name, so the same name can appear twice. Otherwise the saved list replaces the
            // current one.
            if (storeGifts.size()!=0)
            {
                for (int i=0;i<((ArrayList)obj).size();i++)
                {
                    storeGifts.add((HashMap)((ArrayList)obj).get(i));
                }
                CounterStorage.getInstance().setValue(1L,"game_counter_forbidden_cells_cleaned");
            }
            else
                storeGifts = (ArrayList<HashMap<String,Object>>)obj;
        }

        if(isNetworkAvailable())
        {
            // Saved transactions are restored only when a network is available at load time.
            if (data.containsKey("giftTransaction"))
            {
                Object transactions = data.get("giftTransaction");
                if (transactions instanceof HashMap)
                {
                    this.transactions.loadTransactions((HashMap<String, Object>) transactions);
                }
            }
        }

        Log.e("GiftManager", "_gifts.size() = " + gifts.size());
        NotificationCenter.getInstance().postNotification("NotificationGiftCountChanged",null,null);
    }
    
    public ArrayList<HashMap<String,Object>> getGiftList()
    {
        return gifts;
    }
    
    public ArrayList<HashMap<String,Object>> getStoreGiftList()
    {
        return storeGifts;
    }
    
    public void reset()
    {
        // The old lists are emptied before being replaced, so any reference to them held
        // elsewhere, such as one returned by getGifts, also becomes empty.
        if(gifts != null) gifts.clear();
        if(storeGifts != null) storeGifts.clear();     
        gifts = new ArrayList<HashMap<String, Object>>();
        storeGifts = new ArrayList<HashMap<String, Object>>();       
        NotificationCenter.getInstance().postNotification("NotificationGiftCountChanged",null, null);
    }

    // Adds new gifts; stops at the first gift that is already in the list
    protected void mergeGifts(ArrayList<HashMap<String,Object>> array)
    {
        for (HashMap<String,Object> data : array)
        {
            boolean exist = false;
            for (HashMap<String, Object> other : gifts)
            {
                // An incoming gift without a String id never matches and is always added. For
                // example, with the list [A, B] and incoming [C, A, D], C is added, the loop stops
                // at A, and D is skipped.
                if (!(data.get("id") instanceof String) || !(other.get("id") instanceof String))
                    continue;
                String id1 = (String)data.get("id");
                String id2 = (String)other.get("id");

                if (id1.equals(id2))
                {
                    exist = true;
                    break;
                }
            }
            if (!exist)
                gifts.add(data);
            else
                break;
        }
    }

    public int getStoreGiftCount(String giftCode)
    {
        for(HashMap<String,Object> thing : storeGifts)
        {                                                   
            if(thing.get("name") instanceof String && ((String)thing.get("name")).equals(giftCode))
            {
               // A matching entry with no Integer count reports 1, and a code that is not found
               // reports 0.
               return (thing.get("count") instanceof Integer) ? (Integer)thing.get("count") : 1;
            }
        }
        
        return 0;
    } 
    
    public void sendGift(String uid, String giftCode, SocialManager.Callback cb)
    {
        HashMap<String, Object> gift = ServiceLocator.getStorageRegistry().getBuilding(giftCode);
        // The recipient's limits are checked against the player's current session level.
        int errorCode = getSendError(uid,gift,ServiceLocator.getSessionInfo().getLevel());
        if (errorCode == 0)
        {
            String version = "";
            try
            {
                version = org.cocos2d.g.c.a.getPackageManager().getPackageInfo(org.cocos2d.g.c.a.getPackageName(), 0 )
                        .versionName;
            }
            catch(Exception e)
            {
            }
            // The query carries the recipient uid and giftCode; the send-back reply goes to
            // GiftSendCallback.
            String query = String.format("giftAdd&uid=%s&giftCode=%s&",uid,giftCode);
            GiftSendCallback cb2 = new GiftSendCallback(this,server,false,cb);
            server.sendRequest(query, cb2);
        }
        else
        {
            showError(errorCode,null);
            if (cb!=null)
                cb.onFailure();

        }

    }


    public boolean isNetworkAvailable()
    {
        try
        {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) org.cocos2d.g.c.g().b().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A connecting network counts as available, and any exception while querying returns
            // false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        catch (Exception ex)
        {

        }
        return false;
    }
        
}
