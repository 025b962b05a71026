/*
 * Shows a grid of giftable items for one friend and sends the chosen gift through the social gift
 * store. The static show method sets isShowing, calls d.b().a(false) and c.g().p(), then posts
 * construction. The constructor keeps building and resource gifts whose pack the player owns, and
 * builds a dialog whose dismissal resets isShowing and calls c.g().q(). GiftAdapter renders each
 * entry's level lock, price text and price icon from its registry record. Its present button calls
 * sendGift, which checks money, resources and level, then sends asynchronously. On success it
 * charges the player and updates achievement counters, experience and the free-gift count.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class ChooseGiftWindow
{
    private static boolean isShowing = false;
    private boolean itemClicked = false;
    private ArrayList<Object> gifts = null;
    private String friendId;
    private Dialog dialog;
    private GridView gridView;
    /**
     * Set at the start of sendGift and cleared on every early return, on the not-enough-money
     * path, and in both async callbacks. The present button checks it so only one send runs at a
     * time.
     */
    private boolean isSending = false;
    private ArrayList<String> giftNames;
    private Dialog parentDialog;
    TextView freeGiftCountText;

    private ChooseGiftWindow(final String friendId, Dialog parent)
    {
        this.friendId = friendId;
        
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.choose_gift_view);
        parentDialog = parent;

        // The field starts as null in each new instance, so loadGifts runs here every time.
        if(gifts == null)
            loadGifts();

        // Holds names in the same order as gifts, so the adapter can look up each cell's registry
        // record by position.
        giftNames = new ArrayList<String>();
        for (int i = 0; i < gifts.size(); i++) {
            giftNames.add( (String) ((HashMap<String, Object>)gifts.get(i)).get("name") );
        }
        Log.e("GIFTS", String.valueOf(gifts.size()));

        gridView = (GridView) dialog.findViewById(R.id.gridview);
        gridView.setAdapter(new GiftAdapter(c.g().b()));
        
        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    if(!itemClicked)
                    {
                        itemClicked = true;
                        c.g().d().a(new Runnable(){
                            public void run(){
                            }
                        });
                    }
                }
            });

        freeGiftCountText = (TextView)dialog.findViewById(R.id.free_gift_count_text);
        final String s = c.a.getResources().getString(R.string.soc_freeGiftsCount);
        // The remaining free gifts are 10 minus the store's count; for example, 3 counted free
        // gifts display as 7.
        int count = 10 - ServiceLocator.getSocialService().getGiftStore().countFreeGifts();
        freeGiftCountText.setText(String.format(s, count));
            
        Button bDollars = (Button)dialog.findViewById(R.id.cgift_btn_bdollars);
        bDollars.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                BankNavigator.open();
            }
        });
    
        Button bPiastres = (Button)dialog.findViewById(R.id.cgift_btn_bpiastres);
        bPiastres.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                   BankNavigator.openMoney2Bank();
               }
        });
        
        // Cancelling rather than dismissing makes both listeners run: the cancel listener plays
        // the click and calls d.b().a(true), and the dismissal resets isShowing.
        Button closeBut = (Button) dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        isShowing = false;
                        c.g().q();
                    }
                });
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    
                    @Override
                    public void run() {
                        playClickSound();
                        d.b().a(true);
                    }
                });
            }
        });
        
        dialog.show();
    }

    /**
     * A missing or non-Integer value, such as a Double or a String, counts as 0 here. getPriceType
     * and getPriceText convert the same field with CommonUtils.toInt instead. getMoney2 and getExp
     * follow the same rule.
     */
    public int getMoney1(String giftName)
    {
        int result;
        
        Object val = ServiceLocator.getStorageRegistry().getBuilding(giftName).get("money1");
        if(val instanceof Integer)
            result = ((Integer)val).intValue();
        else
            result = 0;

        return result;
    }

    public int getMoney2(String giftName)
    {
        int result;
        
        Object val = ServiceLocator.getStorageRegistry().getBuilding(giftName).get("money2");
        if(val instanceof Integer)
            result = ((Integer)val).intValue();
        else
            result = 0;

        return result;
    }

    public int getExp(String giftName)
    {
        int result;
        
        Object val = ServiceLocator.getStorageRegistry().getBuilding(giftName).get("exp");
        if(val instanceof Integer)
            result = ((Integer)val).intValue();
        else
            result = 0;

        return result;
    }

    /**
     * The checks run in a fixed order: money1, then money2, then resources. For example, money1 5
     * with money2 3 gives 1, and a record with only a resources key gives 2.
     */
    public int getPriceType(String giftName)
    {
        int result = 0;
        
        HashMap<String, Object> gift = ServiceLocator.getStorageRegistry().getBuilding(giftName);

        int money1 = CommonUtils.toInt(gift.get("money1"));
        int money2 = CommonUtils.toInt(gift.get("money2"));
        Object resourcesObj = gift.get("resources");

        if(money1 > 0)
            result = 1; // GOLD
        else if (money2 > 0)
            result = 3; // MONEY
        else if(resourcesObj != null)
            result = 2; // RES
        else
            result = 0; // FREE

        return result;
    }

    /**
     * Unlike getPriceType, resources are checked first here. A single resource {wood: 20} shows
     * "20", two or more show the resources-tab label, and an empty map shows "0" because the loop
     * never runs and cost stays 0.
     */
    public String getPriceText(String giftName)
    {
        int cost = 0;
        String result = "";

        HashMap<String, Object> gift = ServiceLocator.getStorageRegistry().getBuilding(giftName);

        int money1 = CommonUtils.toInt(gift.get("money1"));
        int money2 = CommonUtils.toInt(gift.get("money2"));
        HashMap<String, Object> resources = (HashMap<String, Object>)gift.get("resources");

        if(resources != null)
        {
            // When the map has exactly one entry, the loop reads that single cost.
            if(resources.size() <= 1)
            {
                Iterator it = resources.keySet().iterator();
                while(it.hasNext())
                {
                    String res = (String)it.next();
                    cost = CommonUtils.toInt(resources.get(res));
                }
                result = String.valueOf(cost);
            }
            else
            {
                result = c.a.getResources().getString(R.string.resourcesTab);
            }
        }
        else if(money1 > 0)
        {
            cost = Math.round(money1 * 1.0f);
            if(cost > 0)
            {
                result = String.valueOf(cost);
            }
        }
        else if(money2 > 0)
        {
            cost = Math.round(money2 * 1.0f);
            if(cost > 0)
            {
                result = String.valueOf(cost);
            }
        }
        else
        {
            result = c.a.getString(R.string.soc_freePriceText);
        }
        
        return result;
    }

    /**
     * Rebuilds gifts from the registry's items, keeping only "building" or "resources" entries.
     * Each kept entry must have no pack, or a pack the player's content already has.
     */
    private void loadGifts()
    {
        gifts = new ArrayList<Object>();

        ArrayList<Object> allGifts = ServiceLocator.getStorageRegistry().getItems();
        for (int i = 0; i < allGifts.size(); i++)
        {
            HashMap<String, Object> giftData = (HashMap<String, Object>) allGifts.get(i);
            String giftName = (String) giftData.get("name");
            String giftType = (String) giftData.get("type");
            
            if(giftType.equals("building") || giftType.equals("resources"))
            {
                String expansion = (String)ServiceLocator.getStorageRegistry().getBuilding(giftName).get("pack");
                if(expansion == null || ServiceLocator.getSessionInfo().getContent().hasPack(expansion))
                {
                    gifts.add(giftData);
                }
            }
        }
    }

    /**
     * Runs the checks in this order: currency, resources, level. Only after all three pass does it
     * call the gift store. isSending stays true until the async result arrives.
     */
    public void sendGift(final String giftName)
    {
        isSending = true;
        
        final int money1 = getMoney1(giftName);
        final int money2 = getMoney2(giftName);
        
        // A negative price skips its check. money1 is tested against
        // getCounterSource().getAmount() here, while onSuccess tests si.getMoney1() before
        // charging.
        if((money1 < 0 || ServiceLocator.getCounterSource().getAmount() >= money1)
                && (money2 < 0 || ServiceLocator.getSessionInfo().getMoney2() >= money2))
        {
            final HashMap<String, Object> giftInfo = ServiceLocator.getStorageRegistry().getBuilding(giftName);
            HashMap<String, Object> giftData = null;
            ArrayList<Object> allGifts = ServiceLocator.getStorageRegistry().getItems();
            // A linear scan that keeps the last entry with this name. If no entry matches, data
            // stays null and the group counter below is skipped.
            for (int i = 0; i < allGifts.size(); i++) {

                HashMap<String, Object> ad = (HashMap<String, Object>) allGifts.get(i);
                if(((String) ad.get("name")).equals(giftName))
                    giftData = ad;
            }

            final HashMap<String, Object> data = giftData;
            boolean hasResources = true;

            final HashMap<String, Object> resources = (HashMap<String, Object>)giftInfo.get("resources");
            // An absent key or an empty map means the gift has no resource cost.
            if(!giftInfo.containsKey("resources") || resources.size() <= 0)
                hasResources = false;
            if(hasResources)
            {
                hasResources = true;

                SessionInfo si = ServiceLocator.getSessionInfo();
                
                Iterator it = resources.keySet().iterator();
                while(it.hasNext())
                {
                    String res = (String)it.next();
                    int cost = CommonUtils.toInt(resources.get(res));
                    // The costs are ANDed, so a shortfall in any one resource fails. On failure
                    // the purchase window's callback dismisses this dialog and its parent.
                    hasResources = hasResources && si.getResources().hasEnough(res, cost);
                }

                if(!hasResources)
                {
                    WindowUtils.showResourcesPurchase(new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                            if (parentDialog != null)
                                parentDialog.dismiss();
                        }
                    }, true);
                    isSending = false;
                    return;
                }
            }

            // The level defaults to 1 when missing or not an Integer. A gift above the player's
            // level is refused with an error alert.
            int levelNum = 1;
            Object obj = (Object)giftInfo.get("level");
            if(obj instanceof Integer)
                levelNum = ((Integer)obj).intValue();
            if(levelNum > ServiceLocator.getSessionInfo().getLevel())
            {
                String title = c.a.getString(R.string.error);
                String text = c.a.getString(R.string.soc_E_unableSendGiftText1);
                String but = c.a.getString(R.string.buttonCloseText);
                AlertDialogHelper.show(title, text, but, null);
                isSending = false;
                return;
            }
            
            // The charge happens only in onSuccess, after the store reports the send.
            ServiceLocator.getSocialService().getGiftStore().sendGift(friendId, giftName, new SocialManager.Callback()
            {
                @Override
                public void onSuccess(Object result)
                {
                    // валюта, альта и ресы
                    SessionInfo si = ServiceLocator.getSessionInfo();
                    // At most one currency is charged. If money1 is positive but si.getMoney1() is
                    // short, the money2 branch is tried. For example, money1 10 with 8 on hand and
                    // money2 5 with 5 on hand charges money2. count_gift_sent grows only when a
                    // charge happens.
                    if(money1 > 0 && si.getMoney1() >= money1)
                    {
                        si.addMoney1(-money1);
                        AchievementManager.getInstance().addToCounter(1, "count_gift_sent");
                    }
                    else if(money2 > 0 && si.getMoney2() >= money2)
                    {
                        si.addMoney2(-money2);
                        // An analytics event is logged only on the money2 path, with the cost and
                        // gift name.
                        Analytics.getInstance().logEvent("egi", "type", "gift", "cost", money2, "itemId", giftName);
                        AchievementManager.getInstance().addToCounter(1, "count_gift_sent");
                    }
                    
                    boolean freegift = true;
                    // Each listed resource is removed in its listed amount, and the gift is then
                    // treated as paid.
                    if(giftInfo.containsKey("resources") && resources.size() > 0)
                    {
                        HashMap<String, Object> resourcesMap = (HashMap<String, Object>)giftInfo.get("resources");
                        Iterator it = resourcesMap.keySet().iterator();
                        while(it.hasNext())
                        {
                            String res = (String)it.next();
                            int count = CommonUtils.toInt(resourcesMap.get(res));
                            ServiceLocator.getSessionInfo().getResources().removeResource(res, (long) count);
                        }
                        freegift = false;
                    }
                    
                    if(data != null)
                    {
                        // The group name builds the counter key; for example, group "sea"
                        // increments "count_sea_gifts_sent".
                        String group = (String)data.get("group");
                        if(group != null)
                        {
                            AchievementManager.getInstance().addToCounter(1, "count_" + group + "_gifts_sent");
                        }
                    }
                    
                    // Any non-zero money amount, even a negative one, or any resource makes the
                    // gift paid. count_achi_paid_gift_sent is set to
                    // count_send_paid_gift's value only while it is 0 and send_paid_gift1 is
                    // unlocked. addToCounter then follows on every paid send.
                    if(money1 != 0 || money2 != 0 || !freegift)
                    {
                        freegift = false;

                        AchievementManager am = AchievementManager.getInstance();
                        
                        int countSended = (int)am.getCounter("count_send_paid_gift");
                        if(am.getCounter("count_achi_paid_gift_sent") == 0 && am.isUnlocked("send_paid_gift1"))
                            am.setCounter(countSended, "count_achi_paid_gift_sent");
                        am.addToCounter(1, "count_achi_paid_gift_sent");
                    }

                    if(money1 == 0 && money2 == 0 && freegift)
                    {
                        // Only a gift with no money and no resources grants its exp value.
                        int exp = getExp(giftName);
                        ServiceLocator.getSessionInfo().addExp((long) exp);
                        AchievementManager am = AchievementManager.getInstance();
                        
                        // Read before the addToCounter call on the next line, so the seed below uses
                        // the count from before this send.
                        int countGiftSented = (int)am.getCounter("count_freegift_sent");
                        am.addToCounter(1, "count_freegift_sent");
                        if(am.getCounter("count_achi_freegift_sent") == 0 && am.isUnlocked("send_free_gift1"))
                            am.setCounter(countGiftSented, "count_achi_freegift_sent");
                        am.addToCounter(1, "count_achi_freegift_sent");

                        // The send time is stored on the friend's player data as a Double under
                        // "lastFreeGiftTime".
                        ServiceLocator.getSocialService().setPlayerData(friendId, "lastFreeGiftTime", Double.valueOf(TimeManager.getTime()));
                    }

                    String title = c.a.getResources().getString(R.string.gratsTitleText);
                    String text = c.a.getResources().getString(R.string.soc_giftSentText);
                    String but = c.a.getResources().getString(R.string.buttonOkText);
                    AlertDialogHelper.show(title, text, but, null);

                    String s = c.a.getResources().getString(R.string.soc_freeGiftsCount);
                    // The same 10-minus-count formula as in the constructor refreshes the label
                    // after the send.
                    int count = 10 - ServiceLocator.getSocialService().getGiftStore().countFreeGifts();
                    freeGiftCountText.setText(String.format(s, count));
                    
                    isSending = false;
                }

                @Override
                public void onFailure()
                {
                    // Failure only releases the send lock: no alert, no charge, and the dialog
                    // stays open.
                    isSending = false;
                }
            });

            return;
        }

        // The argument is 0 whenever money1 is positive, even if money2 was the short one. For
        // example, money1 5 affordable with money2 50 short still passes 0.
        WindowUtils.showNotEnoughMoney(money1 > 0 ? 0 : 1);
        isSending = false;
    }

    private void playClickSound()
    {
        SoundPlayer.play(R.raw.mouse_click);
    }

    /**
     * An inner adapter over gifts and giftNames that builds a cell per gift from its registry
     * record.
     */
    public class GiftAdapter extends BaseAdapter {

        private Context context;

        public GiftAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return gifts.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.choose_gift_cell, parent, false);
            }
            
            final ImageView building_bg = (ImageView)convertView.findViewById(R.id.gift_img_building_bg);
            final ImageView cost_icon = (ImageView)convertView.findViewById(R.id.gift_img_cost_icon);
            final TextView nameText = (TextView)convertView.findViewById(R.id.gift_txt_name);
            final TextView levelText = (TextView)convertView.findViewById(R.id.gift_txt_level);
            final TextView costText = (TextView)convertView.findViewById(R.id.gift_txt_cost);
            final Button presentBtn = (Button)convertView.findViewById(R.id.gift_btn_present);
            final ImageView lock = (ImageView)convertView.findViewById(R.id.gift_img_buildlock);
            final ImageView newIcon = (ImageView) convertView.findViewById(R.id.newIcon);

            // The cost icon is hidden first and shown again only by the price-type branches below,
            // so a recycled cell does not keep a stale icon from a free gift.
            cost_icon.setVisibility(View.GONE);
            
            String giftName = giftNames.get(position);
            HashMap<String, Object> gift = ServiceLocator.getStorageRegistry().getBuilding(giftName);
            
            int levelNum = ((Integer)gift.get("level")).intValue();
            final String levelStr = c.a.getString(R.string.soc_levelText);
            levelText.setText(String.format("%s: %d", levelStr, levelNum));
            // Locked cells still show the present button; sendGift itself refuses gifts above the
            // player's level.
            if(levelNum > ServiceLocator.getSessionInfo().getLevel())
                lock.setVisibility(View.VISIBLE);
            else
                lock.setVisibility(View.INVISIBLE);
            
            costText.setText(getPriceText(giftName));
            
            // The type and text use different orders, so a gift with both money1 and resources
            // shows the resource count next to the gold icon.
            switch(getPriceType(giftName))
            {
                case 0: // FREE
                    break;
                case 1: // GOLD
                    {
                        cost_icon.setVisibility(View.VISIBLE);
                        cost_icon.setImageResource(R.drawable.dollars_small);
                    }
                    break;
                case 2: // RES
                    {
                        HashMap<String, Object> data = ServiceLocator.getStorageRegistry().getBuilding(giftName);
                        if(data.containsKey("resources"))
                        {
                            cost_icon.setVisibility(View.VISIBLE);
                            HashMap<String, Object> resources = (HashMap<String, Object>)data.get("resources");
                            // The key left after the loop is the last one iterated, and its large
                            // icon is shown; with one resource it is the only key.
                            Set set = resources.keySet();
                            String key = "";
                            Iterator it = set.iterator();
                            while(it.hasNext())
                            {
                                key = (String)it.next();
                            }
                            ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
                            try
                            {
                                // If opening or decoding fails, the error is logged and the icon
                                // stays visible with whatever image it had before.
                                Bitmap bmp = GraphicsUtils.trimTransparent(BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + rm.getLargeIconPath(key))));
                                cost_icon.setImageBitmap(bmp);
                            }
                            catch(Exception e)
                            {
                                Log.e("ChooseGiftWindow", "icon lost");
                            }
                        }
                        else
                        {
                            cost_icon.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 3: // MONEY
                    {
                        cost_icon.setVisibility(View.VISIBLE);
                        cost_icon.setImageResource(R.drawable.piastr_small);
                    }
                    break;
            }
            
            nameText.setText(IslandGameManager.localize(giftName));
            // The icon field only decides whether to load a picture. The bitmap itself is opened
            // by gift name through openBuildingIcon.
            String icon = (String) gift.get("icon");

            if (icon != null)
            {
                try
                {
                    Bitmap bmp = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(giftName));

                    building_bg.setImageBitmap(bmp);                                                        
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            if (isNew(giftName))
                newIcon.setVisibility(View.VISIBLE);
            else
                newIcon.setVisibility(View.INVISIBLE);
                
            // The tag carries the name of the gift currently bound to this cell, and the click
            // handler reads it back.
            presentBtn.setTag(giftName);
            presentBtn.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(!isSending)
                        sendGift((String)v.getTag());
                }
            });
            
            return convertView;
        }
    }

    /**
     * Returns true at the first entry with this name whose "new" value is the string "true". A
     * non-String value throws a cast exception, which is caught and gives false. Other values let
     * the scan continue over later entries with the same name.
     */
    private boolean isNew(String buildingName)
    {
        boolean result = false;

        ArrayList<Object> buildings = ServiceLocator.getStorageRegistry().getItems();
        for (int i = 0; i < buildings.size(); i++)
        {
            HashMap<String, Object> building = (HashMap<String, Object>) buildings.get(i);
            String name = (String)building.get("name");

            if(!name.equals(buildingName))
                continue;

            if(building.containsKey("new"))
            {
                try
                {
                    if(((String)building.get("new")).equals("true"))
                        return true;
                }
                catch(Exception ex)
                {
                    return result;
                }
            }
        }
        
        return result;
    }

    /**
     * isShowing is set before posting, so repeated calls made before the posted construction runs
     * do nothing.
     */
    public static void show(final String friendId, final Dialog parentDialog)
    {
        if(!isShowing)
        {
            isShowing = true;
            d.b().a(false);
            c.g().p();
            c.g().d().post(new Runnable(){
                    @Override
                    public void run(){
                        new ChooseGiftWindow(friendId, parentDialog);
                    }
                });
        }
    }
}
