/*
 * Shows a modal dialog offering one item in exchange for a set of resources, with money2 covering
 * any resources the player lacks. The static show() methods set a shared static flag and post
 * construction of a window, so at most one window is created until the current one is dismissed.
 * The constructor reads the params map, totals what the missing resources cost, and fills in the
 * icons, name, terms, price and one cell per required resource. It then wires the buttons: buying
 * consumes resources, charges money2, grants the named item and posts a notification, and every
 * dismissal clears the flag.
 */
package com.garsanex.android.islandcn.trader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BankNavigator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TraderItemWindow
{
    /**
     * Called from the buy handler after money2 has been charged and before the named item or
     * blueprint part is granted.
     */
    public interface PurchaseListener  {
        public void onPurchased();
    }
    // set while a window is being shown, so only one can be open at a time
    private static boolean unlocked = false;
    /**
     * Created fresh in the constructor; all three buttons and the dismiss listener close this same
     * dialog.
     */
    private Dialog dialog;
    private TextView termsView;
    /**
     * Money2 needed to cover every resource shortfall, as the sum of (required minus owned) times
     * the resource price. The buy handler charges this amount.
     */
    private int missingMoney;
    /**
     * True when the current money2 balance covers missingMoney. It decides the terms text, the
     * price colour and whether the button buys or opens the bank.
     */
    private boolean canBuy;
    
    /**
     * Shows a window with no listener and no default icon, so the image comes from "dropRes" or
     * the item's own icon.
     */
    public static void show(final HashMap<String, Object> params)
    {
        show(params, null, 0, false);
    }
    
    /**
     * Like the four-argument overload with largeIcon false. If a window is already open, the call
     * does nothing and the request is dropped, not queued.
     */
    public static void show(final HashMap<String, Object> params, final PurchaseListener listener, final int defaultIcon)
    {
        if(!unlocked)
        {
            // The flag is set before the post, so a second call made before the Runnable runs is
            // also rejected.
            unlocked = true;
            org.cocos2d.g.c.g().d().post(new Runnable() {
                public void run() {
                    new TraderItemWindow(params, listener, defaultIcon, false);
                }
            });
        }
    }
    
    public static void show(final HashMap<String, Object> params, final PurchaseListener listener, final int defaultIcon, final boolean largeIcon)
    {
        if(!unlocked)
        {
            unlocked = true;
            org.cocos2d.g.c.g().d().post(new Runnable() {
                public void run() {
                    new TraderItemWindow(params, listener, defaultIcon, largeIcon);
                }
            });
        }
    }
    
    /**
     * Builds and shows the dialog at once. params must hold "resources" (resource name to required
     * amount) and either "name" for an item or "text"/"desc" for a plain offer.
     */
    @SuppressWarnings("unchecked")
	public TraderItemWindow(final HashMap<String, Object> params, final PurchaseListener listener, final int defaultIcon, final boolean largeIcon)
    {
        dialog = new Dialog(org.cocos2d.g.c.a, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.trader_item_info_window);
        
        termsView = (TextView)dialog.findViewById(R.id.termsTextView);
        TextView nameView = (TextView)dialog.findViewById(R.id.npcNameTextView);
        ImageView avatarImageView = (ImageView)dialog.findViewById(R.id.imageView1);
        
        // A null name switches the window to text mode: "text" supplies the label and "desc" the
        // terms.
        final String name = (String)params.get("name");
        missingMoney = 0;
        
        TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
        if(params.containsKey("title"))
        {
            titleView.setText((String) params.get("title"));
            titleView.setTextColor(Color.parseColor("#fff38e"));
            titleView.setTextSize(20);
        }
        
        // The map must be present, because both loops below iterate it without a null check.
        final HashMap resources = (HashMap)params.get("resources");
        for (Object o : resources.entrySet()) {
            Map.Entry pairs = (Map.Entry) o;
            String res = (String) pairs.getKey();
            // Example: wood needs 5 and the player has 3 at price 10, while stone needs 2 and the
            // player has 4. Only wood adds anything, (5-3)*10 = 20, so missingMoney ends at 20.
            int req = CommonUtils.toInt(pairs.getValue());
            long count = ServiceLocator.getSessionInfo().getResources().getCount(res);
            
            int resCost = GameData.getPrice(res);
            Log.e("TraderItemWindow", "res: " + res + " req: " + req + " count: " + count);
            if(count < req) {
                missingMoney += (req - count)*resCost;
            }
        }
        // A balance of exactly missingMoney is enough, so a shortfall of zero always allows
        // buying.
        canBuy = (missingMoney <= ServiceLocator.getSessionInfo().getMoney2());
        Log.e("TraderItemWindow", "can buy: " + canBuy);
        Log.e("TraderItemWindow", "missed money: " + missingMoney);
        
        float screenMultiplier = org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().density;
        Bitmap bitmap = null;
        // The avatar asset is scaled by screen density, so 40px becomes 80px at density 2. Any
        // load failure is swallowed and the layout's own image stays.
        try {
            InputStream stream = org.cocos2d.g.c.a.getAssets().open("glassAvatar.png");
            bitmap = BitmapFactory.decodeStream(stream);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * screenMultiplier), (int)(bitmap.getHeight() * screenMultiplier), true);
        } catch (Exception e) {
        }
                
        if(bitmap != null)
        {
            avatarImageView.setImageBitmap(bitmap);
        }
        
        // Icon order: defaultIcon first, otherwise "dropRes". If "name" is set and its icon loads,
        // it replaces either choice further down.
        if(defaultIcon != 0) {
            ImageView imageView = (ImageView)dialog.findViewById(R.id.resImageView);
            if(largeIcon)
            {
                // The icon becomes a 130-unit square with 20-unit left and top margins, scaled by
                // density: at density 2 that is 260px with 40px margins.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)(130*screenMultiplier), (int)(130*screenMultiplier));
                params2.setMargins((int)(20*screenMultiplier), (int)(20*screenMultiplier), 0, 0);
                imageView.setLayoutParams(params2);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            
            imageView.setImageResource(defaultIcon);
        } else if(params.get("dropRes") != null) {
            ImageView imageView = (ImageView)dialog.findViewById(R.id.resImageView);
            String res = (String)params.get("dropRes");
            try {
                InputStream stream = null;
                Bitmap b2;
                // With "enchant" present, the dropRes name is ignored: a fixed gem icon is scaled
                // by density and the name text shrinks to 14.
                if (!params.containsKey("enchant")) {
                    stream = org.cocos2d.g.c.a.getAssets().open("icons/" + res);
                    b2 = BitmapFactory.decodeStream(stream);
                } else {
                    nameView.setTextSize(14f);
                    float density = org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().density;
                    stream = org.cocos2d.g.c.a.getAssets().open("icons/resources/gems_random_2.png");
                    b2 = BitmapFactory.decodeStream(stream);
                    b2 = Bitmap.createScaledBitmap(b2, (int) (b2.getWidth() * density),
                            (int) (b2.getHeight() * density), true);
                }
                imageView.setImageBitmap(b2);
            } catch (IOException e1) {
                Log.e("avatar err", "avatar error");
            }

        }
        
        String nameStr = null;
        if(name != null)
        {
            String blueprint = null;
            // The value under "isBlueprint" must be a Boolean, because it is cast directly.
            if(params.containsKey("isBlueprint")&&(Boolean)params.get("isBlueprint"))
            {
                // For blueprints the name is localized directly and "partNum" picks the part
                // image.
                blueprint = (String)params.get("partNum");
                nameStr = IslandGameManager.localize(name);
            } else {
                nameStr=ServiceLocator.getSessionInfo().getResources().getLocalizedName(name);
            }
            
            Bitmap bitmap2 = null;
            try {
                String iconName = "";
                if(params.containsKey("isBlueprint")&&(Boolean)params.get("isBlueprint")) {
                    iconName = ServiceLocator.getSessionInfo().getBlueprintParts().getPartImagePath(name, blueprint);
                } else {
                    iconName = ServiceLocator.getSessionInfo().getResources().getIconPath(name);
                }
                InputStream stream = org.cocos2d.g.c.a.getAssets().open("icons/" + iconName);
                bitmap2 = BitmapFactory.decodeStream(stream);
            } catch (Exception e1) {
            }
            
            // Only a successfully decoded icon replaces the image set above; otherwise the earlier
            // icon stays.
            if(bitmap2 != null)
                    ((ImageView)dialog.findViewById(R.id.resImageView)).setImageBitmap(bitmap2);
        } else {
            nameStr = (String)params.get("text");
        }
        
        if(nameStr != null) 
            nameView.setText(nameStr);
        
        // If "name" is present, a localized format string takes the item name, and canBuy chooses
        // which key is used; otherwise "desc" is shown unchanged.
        termsView.setText(params.containsKey("name")?
                String.format(IslandGameManager.localize(canBuy?"traderNotEnoughtResources":"traderNotEnoughtPiastres"), nameStr):
                (String)params.get("desc"));
        
        TextView priceView = (TextView)dialog.findViewById(R.id.priceTextView);
        // When buying isn't possible, this shows balance over cost: a balance of 12 against a cost
        // of 20 gives "12/20".
        String missedMoneyString = String.format("%d/%d", canBuy?missingMoney:(int)ServiceLocator.getSessionInfo().getMoney2(), missingMoney);
        // When the balance covers the cost, only the cost is shown, for example "20". The "%d/%d"
        // form is used only when the balance falls short.
        String moneyText = (((int)ServiceLocator.getSessionInfo().getMoney2()) >= missingMoney)? 
                String.valueOf(missingMoney):missedMoneyString;
        priceView.setText(moneyText);
        priceView.setTextColor(canBuy ? Color.BLACK:Color.RED);
        
        LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        
        for (Object o : resources.entrySet()) {
            Map.Entry pairs = (Map.Entry)o;
            int req = CommonUtils.toInt(pairs.getValue());
            // A requirement of zero gets no cell, although it was still visited in the cost loop.
            if(req == 0)
                continue;

            // A new cell is inflated for each requirement and appended to linearLayout, in the
            // map's iteration order.
            Context con = org.cocos2d.g.c.g().b().getApplicationContext();
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.trader_item_info_cell, null , false);
            
            RelativeLayout rl =(RelativeLayout)view.findViewById(R.id.iconLayout);
            
            Bitmap b3 = null;
            try {
                InputStream str2 = org.cocos2d.g.c.a.getAssets().open("icons/quests/npc-icon-empty.png");
                b3 = BitmapFactory.decodeStream(str2);
            } catch (Exception e) {
            }
            
            if(b3 != null) 
                rl.setBackgroundDrawable(new BitmapDrawable(b3));
            
            ImageView resImageView = (ImageView)view.findViewById(R.id.resImage);
            
            ImageView doneImageView = (ImageView)view.findViewById(R.id.complete_image);
            
            TextView textView = (TextView)view.findViewById(R.id.textView1);
            
            String res = (String) pairs.getKey();
            long count = ServiceLocator.getSessionInfo().getResources().getCount(res);
            // Owned count is capped at the requirement: with 3 of 5 wood the cell reads "3/5", and
            // with 4 of 2 stone it reads "2/2".
            String cellText = String.format("%d/%d", req > count? count: req, req);
            textView.setText(cellText);
            // When a requirement isn't met, the completion mark is hidden and the count turns red.
            if(count < req)
            {
                doneImageView.setVisibility(android.view.View.GONE);
                textView.setTextColor(Color.RED);
            } else {
                textView.setTextColor(Color.BLACK);
            }
            
            Bitmap b = null;
            try {
                String iconName = ServiceLocator.getSessionInfo().getResources().getIconPath(res);
                Log.e("TraderCell", "iconName: " + iconName);
                InputStream str = org.cocos2d.g.c.a.getAssets().open("icons/" + iconName);
                b = BitmapFactory.decodeStream(str);
            } catch (Exception e) {
            }
            
            if(b != null)
                resImageView.setImageBitmap(b);
            
            linearLayout.addView(view);
        }
        
        Button buyButton = (Button)dialog.findViewById(R.id.button_buy);
        if (canBuy)
        {
            buyButton.setText(params.get("buyButton") != null ? (String)params.get("buyButton") :
                                    org.cocos2d.g.c.g().b().getString(R.string.traderPayAndGet));
            
            buyButton.setOnClickListener(new View.OnClickListener() {
                // Guards against repeated taps, so resources and money are spent at most once for
                // each window.
                boolean clicked = false;
                @SuppressWarnings({ "rawtypes", "unchecked" })
                public void onClick(View v)
                {
                    if(clicked)
                        return;
                    
                    clicked = true;
                    SoundPlayer.play(R.raw.mouse_click);
                    // Captured now so the charge and the analytics use the same amount as the
                    // price display.
                    final int cost = missingMoney;
                    boolean canBuy = false;
                    boolean partOfQuest = false;
                    
                    // Each met requirement is removed in full. An unmet one, when affordable, has
                    // its owned count subtracted, taking that resource to zero. The local canBuy
                    // is overwritten on each pass, so it ends with the result of the last entry
                    // visited.
                    for (Object o : resources.entrySet()) {
                        Map.Entry pairs = (Map.Entry) o;
                        String res = (String) pairs.getKey();
                        int req = CommonUtils.toInt(pairs.getValue());
                        long count = ServiceLocator.getSessionInfo().getResources().getCount(res);
                        
                        if(count >= req) {
                            ServiceLocator.getSessionInfo().getResources().removeResource(res, (long)req);
                            canBuy = true;
                            
                            params.containsKey("name");
                        } else if(ServiceLocator.getSessionInfo().getMoney2() >= missingMoney) {
                            int def = (int)count;
                            ServiceLocator.getSessionInfo().getResources().addResource(res, (long)-def);
                            canBuy = true;
                            if(params.containsKey("name"))
                            {
                                if(params.containsKey("isBlueprint")&&(Boolean)params.get("isBlueprint"))
                                {
                                    partOfQuest = true;
                                }  
                            }
                        } else {
                            canBuy = false;
                            // An unaffordable shortfall opens the bank once for each such entry.
                            BankNavigator.open();
                        }
                    }
                    
                    // canAffordMoney2 receives the cost negated, matching the negated amount
                    // passed to addMoney2.
                    if(canBuy && ServiceLocator.getSessionInfo().canAffordMoney2(-cost))
                    {
                        ServiceLocator.getSessionInfo().addMoney2(-cost);
                        if(listener != null)
                            listener.onPurchased();
                        
                        if(partOfQuest) {
                            // "partNum" must be a numeric string here; one part is added to the
                            // named blueprint.
                            ServiceLocator.getSessionInfo().getBlueprintParts().addItem((String)params.get("name"), Integer.parseInt((String)params.get("partNum")), 1);
                            Analytics.getInstance().logEvent("egi", "type", "blueprint_part", "cost", cost,
                                    "itemId", (String)params.get("name"));
                        } else if(params.containsKey("name"))
                        {
                            String res = (String)params.get("name");
                            ServiceLocator.getSessionInfo().getResources().addResource(res, 1l);
                            // Buying this one resource also advances its achievement counter by
                            // one.
                            if (res.equals("crystal_glue")) {
                                AchievementManager.getInstance().addToCounter(1L, "crystal_glue_money2_bought");
                            }
                            Analytics.getInstance().logEvent("egi", "type", "resource", "cost", cost,
                                    "itemId", (String)params.get("name"));
                        }
                    }
                    
                    // Posted and followed by dismissal whether or not the charge above went
                    // through; params is passed as the notification's payload.
                    NotificationCenter.getInstance().postNotification("NotifyTradershopItemBought", null, params);
                    dialog.dismiss();
                }
            });
        } else {
            // Without enough money2, the button only closes the dialog and opens the bank.
            buyButton.setText(org.cocos2d.g.c.g().b().getString(R.string.toBankButton));
            buyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    SoundPlayer.play(R.raw.mouse_click);
                    dialog.dismiss();
                    BankNavigator.open();
                }
            });
        }
        
        Button closeButton = (Button)dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                close();
            }
        });
        
        
        // Buy, bank, close and any other dismissal all end here, so the static flag is always
        // cleared and the next show() call can open a window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    public void onDismiss(DialogInterface dialog) {
		        unlocked = false;
		        org.cocos2d.g.c.g().q();
		        org.cocos2d.c.d.b().a(true);
		    }
		});
        
        dialog.show();
        
    }
        
    /**
     * Plays the click sound and dismisses; cleanup happens in the dismiss listener.
     */
    private void close()
    {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }
}
