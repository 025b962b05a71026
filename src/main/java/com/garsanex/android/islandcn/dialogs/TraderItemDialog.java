/*
 * Shows a trader dialog for buying, with piastres (money2), the resources a player lacks. The
 * constructor keeps only the items whose required amount exceeds current stock, builds the views
 * through refresh, and shows the dialog. show checks and sets the static opened flag, then hands
 * construction to c.g().d(). refresh totals the cost of the shortfall, sets the terms text, avatar
 * and icons, and adds a have/need cell per item. A single press of buy dismisses and calls buy,
 * which either credits each shortfall and charges money2 or opens the bank.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class TraderItemDialog
{
    private ImageView avatarView;
    private Dialog dialog;
    private ImageView resourceView;
    private TextView termsView;
    /**
     * Required amounts per resource id, already filtered by missingItems and stored as Long
     * values.
     */
    private HashMap<String, Object> items;
    private LinearLayout itemsLayout;
    private ResourceManager resourceStore;
    private String title;
    private String message;
    private String npcId;
    /**
     * Set by show before the dialog exists and cleared by the dismiss listener, so only one trader
     * dialog is created at a time.
     */
    private static boolean opened = false;

    public TraderItemDialog(final HashMap<String, Object> items, final String message, final String npcId, final String title)
    {
        this.resourceStore = ServiceLocator.getSessionInfo().getResources();
        // resourceStore must be assigned before this call, because missingItems reads stock counts
        // from it.
        this.items = this.missingItems(items);
        this.dialog = new Dialog(c.a, R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.trader_item_info_window);
        this.message = message;
        this.title = title;
        this.npcId = npcId;
        this.termsView = (TextView)this.dialog.findViewById(R.id.termsTextView);
        this.itemsLayout = (LinearLayout)this.dialog.findViewById(R.id.linearLayout1);
        ((Button)this.dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TraderItemDialog.this.close();
            }
        });
        Button buyButton = (Button)this.dialog.findViewById(R.id.button_buy);
        buyButton.setText(IslandGameManager.localizeId(R.string.buttonBuyText));
        buyButton.setOnClickListener(new View.OnClickListener() {
            // A flag kept in this listener so that a double tap runs buy only once; the dialog is
            // dismissed before buy starts.
            boolean clicked = false;

            public void onClick(View paramAnonymousView) {
                if (!this.clicked) {
                    this.clicked = true;
                    dialog.dismiss();
                    buy();
                }
            }
        });

        // Runs on every dismissal, whether from close, from buy or from the buy button: it clears
        // opened and calls c.g().q() and d.b().a(true).
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface paramAnonymousDialogInterface)
            {
                TraderItemDialog.opened = false;
                c.g().q();
                d.b().a(true);
            }
        });
        refresh();
        this.dialog.show();
    }

    public static void show(final HashMap<String, Object> items, final String message, final String npcId, final String title)
    {
        if (!opened) {
            opened = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new TraderItemDialog(items, message, npcId, title);
                }
            });
        }
    }

    /**
     * Copies the entries whose required amount is greater than current stock and always skips
     * crystal_glue. For example, needing 10 with 4 in stock keeps 10, and needing 3 with 5 in
     * stock drops the entry. The full required amount is stored, not the shortfall.
     */
    private HashMap<String, Object> missingItems(HashMap<String, Object> paramHashMap)
    {
        HashMap<String, Object> localHashMap = new HashMap<String, Object>();
        Object localObject1 = paramHashMap.keySet().iterator();
        while (((Iterator)localObject1).hasNext())
        {
            String str = (String)((Iterator)localObject1).next();
            long l1 = CommonUtils.toLong(paramHashMap.get(str));
            if ((l1 > this.resourceStore.getCount(str)) && (!str.equals("crystal_glue"))) {
                localHashMap.put(str, l1);
            }
        }
        return localHashMap;
    }

    /**
     * Iterates the keys of the given map but reads amounts from this.items, summing price times
     * shortfall, then compares with money2 inclusively. For example, 6 short at price 5 costs 30
     * and is affordable with exactly 30.
     */
    private boolean canAfford(HashMap<String, Object> paramHashMap)
    {
        long l1 = 0L;
        Object localObject1 = paramHashMap.keySet().iterator();
        boolean bool2;
        while (((Iterator)localObject1).hasNext())
        {
            String str = (String)((Iterator)localObject1).next();
            long l2 = CommonUtils.toLong(this.items.get(str));
            if (l2 > this.resourceStore.getCount(str))
            {
                long l3 = this.resourceStore.getCount(str);
                l1 += GameData.getPrice(str) * (l2 - l3);
            }
        }
        bool2 = l1 <= ServiceLocator.getSessionInfo().getMoney2();

        return bool2;
    }

    private void refresh()
    {
        String npcName= this.resourceStore.getLocalizedName(this.npcId);
        long l2 = 0L;
        Object localObject1 = this.items.keySet().iterator();
        while (((Iterator)localObject1).hasNext())
        {
            String str = (String)((Iterator)localObject1).next();
            long l1 = CommonUtils.toLong(this.items.get(str));
            long l3 = this.resourceStore.getCount(str);
            // Only shortfalls cost money. For example, needing 10 with 4 held at price 3 adds 18.
            if (l3 < l1) {
                l2 += GameData.getPrice(str) * (l1 - l3);
            }
        }
        // A supplied message takes precedence. Otherwise the text names the NPC and reports
        // missing resources when money2 exceeds the cost, or missing piastres when it does not.
        if (this.message != null)
            this.termsView.setText(this.message);
        else if (l2 < ServiceLocator.getSessionInfo().getMoney2())
            this.termsView.setText(String.format(IslandGameManager.localizeId(R.string.traderNotEnoughtResources), new Object[] { npcName }));
        else
            this.termsView.setText(String.format(IslandGameManager.localizeId(R.string.traderNotEnoughtPiastres), new Object[] { npcName }));
        TextView getTextView = (TextView)this.dialog.findViewById(R.id.titleTextView);
        if (this.title != null)
            getTextView.setText(IslandGameManager.localize(this.title));
        else
            getTextView.setText(IslandGameManager.localizeId(R.string.itemBuying));
        npcName = this.resourceStore.getLocalizedName(this.npcId);
        ((TextView)this.dialog.findViewById(R.id.npcNameTextView)).setText(npcName);
        // The avatar is scaled by display density; for example, a 64 px image at density 2 becomes
        // 128 px.
        float f = c.g().b().getResources().getDisplayMetrics().density;
        this.avatarView = ((ImageView)this.dialog.findViewById(R.id.imageView1));
        Bitmap localBitmap1 = null;

        try
        {
            InputStream localInputStream1 = c.a.getAssets().open("glassAvatar.png");
            localBitmap1 = BitmapFactory.decodeStream(localInputStream1);
            localBitmap1 = Bitmap.createScaledBitmap(localBitmap1, (int)(localBitmap1.getWidth() * f), (int)(f * localBitmap1.getHeight()), true);
        }
        catch (Exception localException2) { }
        if (localBitmap1 != null)
            this.avatarView.setImageBitmap(localBitmap1);
        this.resourceView = ((ImageView)this.dialog.findViewById(R.id.resImageView));
        Bitmap localBitmap2 = null;
        try
        {
            InputStream localInputStream2 = c.a.getAssets().open("icons/" + this.resourceStore.getIconPath(this.npcId));
            localBitmap2 = BitmapFactory.decodeStream(localInputStream2);
        }
        catch (Exception localException3) {}
        if (localBitmap1 != null)
            this.resourceView.setImageBitmap(localBitmap2);
        this.itemsLayout.removeAllViews();
        Object localObject3 = this.items.entrySet().iterator();
        while (((Iterator)localObject3).hasNext())
        {
            Map.Entry<String, Object> localEntry = (Map.Entry)((Iterator)localObject3).next();
            int i = CommonUtils.toInt(localEntry.getValue());
            // An amount of zero gets no cell.
            if (i != 0)
            {
                LayoutInflater localLayoutInflater = (LayoutInflater)c.g().b().getApplicationContext().getSystemService("layout_inflater");
                RelativeLayout localRelativeLayout1 = (RelativeLayout)localLayoutInflater.inflate(R.layout.trader_item_info_cell, null, false);
                RelativeLayout localRelativeLayout2 = (RelativeLayout)localRelativeLayout1.findViewById(R.id.iconLayout);
                Bitmap localBitmap3 = null;
                try
                {
                    InputStream localInputStream3 = c.a.getAssets().open("icons/quests/npc-icon-empty.png");
                    localBitmap3 = BitmapFactory.decodeStream(localInputStream3);
                }
                catch (Exception localException4) { }
                if (localBitmap3 != null)
                    localRelativeLayout2.setBackgroundDrawable(new BitmapDrawable(localBitmap3));
                ImageView localImageView1 = (ImageView)localRelativeLayout1.findViewById(R.id.resImage);
                ImageView localImageView2 = (ImageView)localRelativeLayout1.findViewById(R.id.complete_image);
                TextView localTextView = (TextView)localRelativeLayout1.findViewById(R.id.textView1);
                String resourceName = (String)localEntry.getKey();
                long resourceCount = ServiceLocator.getSessionInfo().getResources().getCount(resourceName);
                // The have count shown is capped at the need. For example, holding 12 of 10 shows
                // 10/10, while holding 4 shows 4/10 with the complete mark hidden.
                long itemCount = i;
                if (itemCount > resourceCount)
                    itemCount = resourceCount;
                localTextView.setText(String.format("%d/%d", new Object[] { itemCount, i }));
                if (resourceCount < i)
                {
                    localImageView2.setVisibility(View.GONE);
                    localTextView.setTextColor(-65536);
                } else
                {
                    localTextView.setTextColor(-16777216);
                }
                Bitmap localBitmap4 = null;
                try
                {
                    String str = ServiceLocator.getSessionInfo().getResources().getIconPath(resourceName);
                    Log.e("TraderCell","iconName: "+str);
                    InputStream localInputStream4 = c.a.getAssets().open("icons/" + str);
                    localBitmap4 = BitmapFactory.decodeStream(localInputStream4);
                }
                catch (Exception localException5) { }
                if (localBitmap4 != null)
                    localImageView1.setImageBitmap(localBitmap4);
                this.itemsLayout.addView(localRelativeLayout1);
            }
        }
        TextView localTextView2 = (TextView)this.dialog.findViewById(R.id.priceTextView);
        String priceStr;
        // When money2 does not exceed the cost, the label shows cost/balance, for example 30/25,
        // with money2 cast to int for display.
        if (l2 < ServiceLocator.getSessionInfo().getMoney2())
        {
            priceStr = String.valueOf(l2);
            localTextView2.setTextColor(-16777216);
        }
        else
        {
            priceStr = String.format("%d/%d", new Object[] { Long.valueOf(l2), Integer.valueOf((int)ServiceLocator.getSessionInfo().getMoney2()) });
            localTextView2.setTextColor(-65536);
        }
        localTextView2.setText(priceStr);
    }

    /**
     * Resources are credited for each shortfall before piastres are deducted. The deduction
     * happens only if canAffordMoney2 accepts the full amount.
     */
    private void buy()
    {
        SoundPlayer.play(R.raw.mouse_click);
        // canAfford is given this.items itself, so the keys it walks and the amounts it reads come
        // from the same map.
        if (canAfford(this.items))
        {
            long l = 0L;
            Iterator localIterator = this.items.keySet().iterator();
            while (localIterator.hasNext())
            {
                String str = (String)localIterator.next();
                long l2 = CommonUtils.toLong(this.items.get(str));
                long l3 = this.resourceStore.getCount(str);
                if (l3 < l2)
                {
                    long l4 = l2 - l3;
                    l += GameData.getPrice(str) * l4;
                    // Each shortfall is credited while the cost is summed, so stock reaches the
                    // required amount for every item.
                    this.resourceStore.addResource(str, l2 - l3);
                }
            }
            if (ServiceLocator.getSessionInfo().canAffordMoney2(-l))
                ServiceLocator.getSessionInfo().addMoney2(-l);
            // Listeners such as ResourcesInfoDialog's rebuild their rows from the new counts.
            NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
            this.dialog.dismiss();
        }
        else
        {
            // When the cost is not affordable, nothing is credited or charged; the dialog closes
            // and the bank opens instead.
            this.dialog.dismiss();
            BankNavigator.open();
        }
    }

    /**
     * Plays the click sound, then dismisses, which also runs the listener that clears opened.
     */
    private void close()
    {
        SoundPlayer.play(R.raw.mouse_click);
        this.dialog.dismiss();
    }
}
