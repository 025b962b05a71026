/*
 * Shows the trader's dialog with two tabs: a shop grid of items the trader is selling for
 * resources, and a read-only catalog of everything the trader can offer. open() lets only one
 * window exist at a time and defers construction; the constructor builds the dialog, fills both
 * grids, starts a one-second refresh tick and registers two notification listeners, all of which
 * onDismissed takes down again. The shop list is a list of maps held by the Trader controller and
 * written back through setShopItems after every change, each map carrying a "sold" string flag.
 * Buying an item marks it sold, and once no item is left with "false" the trader leaves on an away
 * timer. The bottom button either buys new stock or calls the trader back early, each for 5 units
 * of money2.
 */
package com.garsanex.android.islandcn.trader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

/**
 * Owns one dialog and its two adapters; the static selectedTab and isOpen fields are shared with
 * every instance and outlive a single window.
 */
public class TraderWindow
{
    /**
     * Catalog grid adapter: it builds its name lists once in the constructor, then maps grid
     * positions to blueprints first and resources after. For example, with 2 blueprints and 6
     * resource names, getCount is 8 and position 3 shows resourceNames[1].
     */
    public class CatalogAdapter extends BaseAdapter
    {
        private Context         context;
        private ArrayList<String> resourceNames;
        private ArrayList<String> blueprintNames;

        public CatalogAdapter(Context context)
        {
            this.context = context;

            resourceNames = new ArrayList<String>();
            blueprintNames = new ArrayList<String>();

            // The settings map holds "resources" as a list of sections, each a list of item maps,
            // and "blueprint" as one flat list of maps.
            HashMap<String, Object> details = GameData.getTraderSettings();
            ArrayList<ArrayList<HashMap<String,Object>>> items = (ArrayList<ArrayList<HashMap<String,Object>>>)details.get("resources");
            ArrayList<HashMap<String, Object>> blueprints  = (ArrayList<HashMap<String, Object>>)details.get("blueprint");
            for (HashMap<String, Object> item : blueprints)
            {
                // Only the presence of a "hideInCatalog" key is tested, so any value, even false,
                // hides the entry.
                if (!item.containsKey("hideInCatalog"))
                    blueprintNames.add((String) item.get("name"));
            }        
            for(ArrayList<HashMap<String, Object>> section : items)
            {
                for(HashMap<String, Object> resource : section) 
                {
                    if (!resource.containsKey("hideInCatalog"))
                        resourceNames.add((String)resource.get("name"));
                }
            }
            // crystal_glue is added after the configured resources without checking the settings,
            // so it is always the last catalog cell.
            resourceNames.add("crystal_glue");
        }

        @Override
        public int getCount()
        {
            // Blueprints and resources share one index space; getView splits it at
            // blueprintNames.size().
            return resourceNames.size() + blueprintNames.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Decoded icons keyed by their asset path; soft references let the garbage collector
         * reclaim them under memory pressure, and a cleared entry is simply decoded again on the
         * next bind.
         */
        HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View cell = null;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.trader_catalog_cell, parent, false);
            }
            else
            {
                cell = (View)convertView;
                Integer value = (Integer)cell.getTag();
                // The tag packs the tab into the upper 16 bits and the position into the lower
                // ones, e.g. tab 1, position 3 gives 65539; a recycled cell whose tag already
                // matches is returned without being bound again. The packing stays unique only
                // while positions are below 65536.
                if ((value != null) && (value.intValue() == ((selectedTab<<16) | position)))
                    return cell;
            }
            // The tag is stored before binding so the shortcut above can recognise this cell the
            // next time it is recycled for the same tab and position.
            cell.setTag(new Integer((selectedTab<<16) | position));

            TextView titleView = (TextView)cell.findViewById(R.id.titleTextView);
            TextView descView = (TextView)cell.findViewById(R.id.descTextView);
            ImageView imgView = (ImageView)cell.findViewById(R.id.imageView1);

            Resources res = c.g().b().getResources();
            // Positions below the blueprint count are blueprints, which get a formatted
            // description naming the localized blueprint.
            if (position<blueprintNames.size())
            {
                String name = blueprintNames.get(position);
                titleView.setText(IslandGameManager.localize(name));
                descView.setText(String.format(res.getString(R.string.resources_blueprint_description), IslandGameManager.localize(name)));
           
                try 
                {
                    // The blueprint icon path comes from the blueprint parts' price path, prefixed
                    // with the icons folder.
                    String iconName = "icons/" + ServiceLocator.getSessionInfo().getBlueprintParts().getPricePath(name);
                    Bitmap bitmap = null;
                    SoftReference<Bitmap> ref = bitmapCache.get((String)iconName);
                    if (ref != null)
                        bitmap = ref.get();
                    if (null == bitmap)
                    {
                        // On an IOException the stack trace is printed and the image view keeps
                        // whatever bitmap it had before, which in a recycled cell is another
                        // item's icon.
                        InputStream is = c.a.getAssets().open(iconName);
                        bitmap = BitmapFactory.decodeStream(is);  
                        bitmapCache.put((String)iconName, new SoftReference<Bitmap>(bitmap));
                    }
                    imgView.setImageBitmap(bitmap);
                } 
                catch (IOException e1) 
                {
                    e1.printStackTrace();
                }
            }
            else
            {
                // Resource positions are shifted past the blueprints, e.g. position 5 with 2
                // blueprints reads resourceNames[3].
                final String resName = resourceNames.get(position - blueprintNames.size());
                // Tapping a resource icon opens its info popup; the listener is set on every bind
                // so it always names the current resource.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(resName);
                    }
                });

                titleView.setText(IslandGameManager.localize(ServiceLocator.getSessionInfo().getResources().getNameKey(resName)));
                // The description key is built as resource_<name>_description and then localized.
                descView.setText(IslandGameManager.localize(String.format("resource_%s_description", resName)));

                try 
                {
                    String iconName = "icons/" + ServiceLocator.getSessionInfo().getResources().getIconPath(resName);
                    Bitmap bitmap = null;
                    SoftReference<Bitmap> ref = bitmapCache.get((String)iconName);
                    if (ref != null)
                        bitmap = ref.get();
                    if (null == bitmap)
                    {
                        InputStream is = c.a.getAssets().open(iconName);
                        bitmap = BitmapFactory.decodeStream(is);  
                        bitmapCache.put((String)iconName, new SoftReference<Bitmap>(bitmap));
                    }
                    imgView.setImageBitmap(bitmap);
                } 
                catch (IOException e1) 
                {
                    e1.printStackTrace();
                }
            }
            
            return cell;
        }

    }

    
    /**
     * Shop grid adapter bound to the outer items list, which loadItems and onUpdateClicked
     * replace; whoever replaces it must call notifyDataSetChanged afterwards. Each cell shows
     * title, description, icon, up to three prices, the sold state and a buy button.
     */
    public class ShopAdapter extends BaseAdapter
    {
        private Context context;

        public ShopAdapter(Context context)
        {
            this.context = context;
            // loadItems fills the outer items and itemNames fields, so they are set before the
            // grid first asks for getCount.
            loadItems();
        }

        @Override
        public int getCount()
        {
            // Reads the outer list directly; after loadItems or a regeneration the list object
            // itself may be a different one.
            return items.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

        @Override
        public View getView(final int pos, View convertView, ViewGroup arg2)
        {

            View cell = null;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.trader_shop_cell, arg2, false);
            }
            else
                cell = convertView;
            
            // Unlike the catalog adapter there is no early return on a matching tag; every call
            // rebinds the whole cell.
            cell.setTag(new Integer((selectedTab<<16) | pos));
            
            TextView titleView = (TextView)cell.findViewById(R.id.titleTextView);
            TextView descTitleView = (TextView)cell.findViewById(R.id.descTextView);
            ImageView imageView = (ImageView)cell.findViewById(R.id.imageView1);
            
            ImageView priceIcon1 = (ImageView)cell.findViewById(R.id.imageView6);
            ImageView priceIcon2 = (ImageView)cell.findViewById(R.id.ImageView01);
            ImageView priceIcon3 = (ImageView)cell.findViewById(R.id.ImageView03);
            
            ImageView imageViewBorder = (ImageView)cell.findViewById(R.id.panel_border);
            ImageView imageViewCheck1 = (ImageView)cell.findViewById(R.id.ImageView02);
            ImageView imageViewCheck2 = (ImageView)cell.findViewById(R.id.ImageView04);
            // it will change visibility when iteraite with items
            imageViewBorder.setVisibility(View.INVISIBLE);
            imageViewCheck1.setVisibility(View.INVISIBLE);
            imageViewCheck2.setVisibility(View.INVISIBLE);
            
            TextView priceTextView1 = (TextView)cell.findViewById(R.id.textView1); 
            TextView priceTextView2 = (TextView)cell.findViewById(R.id.TextView01);
            TextView priceTextView3 = (TextView)cell.findViewById(R.id.TextView02);
            
            // The three price slots are the ring, shell and pearl layouts; a single-price item
            // uses only the middle one, together with priceTextView2 and priceIcon2.
            RelativeLayout layout2 = (RelativeLayout)cell.findViewById(R.id.ring_layout);
            RelativeLayout layout3 = (RelativeLayout)cell.findViewById(R.id.shell_layout);
            RelativeLayout layout4 = (RelativeLayout)cell.findViewById(R.id.perl_layout);
            
            // itemNames runs parallel to items, so the same position indexes both.
            final String itemName = (String)itemNames.get(pos);
            
            final Resources res = c.g().b().getResources();
            
            final HashMap<String, Object> item = (HashMap<String, Object>)items.get(pos);
            final String name = (String)item.get("name");
            String partNum = "";
            // Blueprint entries carry a Boolean isBlueprint and a partNum string, which is parsed
            // to an int for the description format.
            if (item.containsKey("isBlueprint") && ((Boolean)item.get("isBlueprint")).booleanValue())
            {
                partNum = (String)item.get("partNum");
                titleView.setText(IslandGameManager.localize(name));
                descTitleView.setText(IslandGameManager.localize(String.format(res.getString(R.string.blueprintDescription), Integer.parseInt(partNum), IslandGameManager.localize(name))));
            }
            else
            {
                titleView.setText(IslandGameManager.localize(ServiceLocator.getSessionInfo().getResources().getNameKey(name)));
                descTitleView.setText(IslandGameManager.localize(String.format("resource_%s_description",name)));
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the presence of the key is tested, so any entry with an isBlueprint
                    // key, even false, gets no info popup.
                    if (!item.containsKey("isBlueprint"))
                        WindowUtils.showItemInfo(name);
                }
            });

            String imageName = null;
            // Maps each required resource key to its required amount as a decimal string, e.g.
            // "shell" to "10".
            HashMap<String, String> req = (HashMap<String, String>)item.get("resources");
            Set<String> keys = req.keySet();
            try
            {
               // suffix is the bitmap cache key: the plain name for resources and name_partNum for
               // blueprints, so each blueprint part is cached separately, e.g. boat and "2" give
               // "boat_2".
               String suffix = "";
                
                if (item.containsKey("isBlueprint") && ((Boolean)item.get("isBlueprint")).booleanValue())
                {
                    suffix = name + "_" + partNum;
                    
                }
                else
                {
                    imageName = "icons/" + ServiceLocator.getSessionInfo().getResources().getIconPath(name);
                    suffix = name;
                }
                Bitmap bitmap = null;
                SoftReference<Bitmap> ref = bitmapCache.get(suffix);
                if (ref != null)
                    bitmap = ref.get();
                
                if (null == bitmap)
                {
                    if (item.containsKey("isBlueprint") && ((Boolean)item.get("isBlueprint")).booleanValue())
                    {
                        // Blueprint icons are built by createShopIcon instead of read from assets,
                        // so imageName stays null on this path.
                        bitmap = ServiceLocator.getSessionInfo().getBlueprintParts().createShopIcon(name, partNum);
                    }
                    else
                    {
                        InputStream is = c.a.getAssets().open(imageName);
                        bitmap = BitmapFactory.decodeStream(is);  
                    }
                    bitmapCache.put(suffix, new SoftReference<Bitmap>(bitmap));
                }
                imageView.setImageBitmap(bitmap);
            }
            catch (IOException e1) 
            {
                // A missing asset leaves the icon unchanged and does not stop the price and
                // sold-state binding below.
                Log.e("TraderWindow", "icon lost");
                e1.printStackTrace();
            }
            
            InputStream stream = null;

            // The number of price entries picks the layout: 0 hides all three slots, 1 fills the
            // middle slot, 3 fills all three, and any other count, such as 2, hides all three like
            // 0.
            switch (keys.size())
            {
                case 0:
                    layout2.setVisibility(View.INVISIBLE);
                    layout3.setVisibility(View.INVISIBLE);
                    layout4.setVisibility(View.INVISIBLE);
                    break;
                    
                case 1:
                    layout2.setVisibility(View.INVISIBLE);
                    layout3.setVisibility(View.VISIBLE);
                    layout4.setVisibility(View.INVISIBLE);
                    for (String key: keys)
                    {

                            String value = (String)req.get(key);
                            long resVal = ServiceLocator.getSessionInfo().getResources().getCount(key);
                            // The amount turns red when more is required than owned; the text
                            // shows "owned/required" when short, e.g. 3 owned of 10 gives "3/10",
                            // and just "10" when 12 are owned.
                            if (Long.parseLong(value)>resVal)
                                priceTextView2.setTextColor(Color.RED);
                            else
                                priceTextView2.setTextColor(Color.BLACK);
                            
                            if (resVal>=Long.parseLong(value))
                                priceTextView2.setText(value);
                            else 
                                priceTextView2.setText(new StringBuilder(String.valueOf(resVal)).append("/").append(value).toString());

                        
                        try 
                        {
                            // Price icons come from the trader resource folder, one PNG per
                            // resource key, and are decoded fresh on every bind without the cache.
                            imageName ="icons/resources/trader/"+key+".png";
                            stream = c.a.getAssets().open(imageName);
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            priceIcon2.setImageBitmap(bitmap);
                        }
                        catch (Exception e1)
                        {
                            Log.e("TraderWindow", "icon lost: resources/trader/" + key + ".png");
                        }
                        // The check mark is only ever made visible here; it was hidden at the top
                        // of getView, so an unaffordable price keeps it hidden.
                        if (resVal>=Long.parseLong(value))
                            imageViewCheck1.setVisibility(View.VISIBLE);                                   
                        
                    }   
                    break;                          
                    
                case 3:
                    layout2.setVisibility(View.VISIBLE);
                    layout3.setVisibility(View.VISIBLE);
                    layout4.setVisibility(View.VISIBLE);
                    // i counts how far the loop has run through the key set, sending the first,
                    // second and third key to the left, middle and right slots; which resource
                    // lands in which slot follows the HashMap's iteration order.
                    int i = 0;
                    for (String key: keys)
                    {
                        switch(i)
                        {
                            case 0:
                                String value = (String)req.get(key);
                                long resVal = ServiceLocator.getSessionInfo().getResources().getCount(key);
                                
                                if (resVal>=Long.parseLong(value))
                                    priceTextView1.setText(value);
                                else 
                                    priceTextView1.setText(new StringBuilder(String.valueOf(resVal)).append("/").append(value).toString());
                                
                                if (Long.parseLong(value)>resVal)
                                    priceTextView1.setTextColor(Color.RED);
                                else
                                    priceTextView1.setTextColor(Color.BLACK);
                                
                                try 
                                {
                                    imageName = "icons/resources/trader/" + key + ".png";
                                    stream = c.a.getAssets().open(imageName);
                                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                    priceIcon1.setImageBitmap(bitmap);
                                }
                                catch (Exception e1)
                                {
                                    Log.e("TraderWindow", "icon lost: icons/resources/trader/"+key+".png");
                                }
                                // The first slot shows affordability with the panel border; the
                                // second and third use the two check marks.
                                if (resVal>=Long.parseLong(value))
                                    imageViewBorder.setVisibility(View.VISIBLE);
                                    
                                break;
                                
                            case 1:
                                value = (String)req.get(key);
                                resVal = ServiceLocator.getSessionInfo().getResources().getCount(key);
                                if (resVal>=Long.parseLong(value))
                                    priceTextView2.setText(value);
                                else 
                                    priceTextView2.setText(new StringBuilder(String.valueOf(resVal)).append("/").append(value).toString());
                                
                                if (Long.parseLong(value)>resVal)
                                    priceTextView2.setTextColor(Color.RED);
                                else
                                    priceTextView2.setTextColor(Color.BLACK);
                                try 
                                {
                                    imageName = "icons/resources/trader/" + key + ".png";
                                    stream = c.a.getAssets().open(imageName);
                                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                    priceIcon2.setImageBitmap(bitmap);
                                }
                                catch (Exception e1)
                                {
                                    Log.e("TraderWindow", "icon lost: icons/resources/trader/"+key+".png");
                                }
                                if (resVal>=Long.parseLong(value))
                                    imageViewCheck1.setVisibility(View.VISIBLE);
                                    
                                break;
                            case 2:
                                value = (String)req.get(key);
                                resVal = ServiceLocator.getSessionInfo().getResources().getCount(key);
                                if (resVal>=Long.parseLong(value))
                                    priceTextView3.setText(value);
                                else 
                                    priceTextView3.setText(new StringBuilder(String.valueOf(resVal)).append("/").append(value).toString());
                                
                                if (Long.parseLong(value)>resVal)
                                    priceTextView3.setTextColor(Color.RED);
                                else
                                    priceTextView3.setTextColor(Color.BLACK);
                                try 
                                {
                                    imageName = "icons/resources/trader/" + key + ".png";
                                    stream = c.a.getAssets().open(imageName);
                                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                    priceIcon3.setImageBitmap(bitmap);
                                }
                                catch (Exception e1)
                                {
                                    Log.e("TraderWindow", "icon lost: icons/resources/trader/"+key+".png");
                                }
                                if (resVal>=Long.parseLong(value))
                                    imageViewCheck2.setVisibility(View.VISIBLE);
                                    
                                break;

                        }   
                        i++;                
                    }
                    break;
                
                default:
                    layout2.setVisibility(View.INVISIBLE);
                    layout3.setVisibility(View.INVISIBLE);
                    layout4.setVisibility(View.INVISIBLE);
                    break;
            }

            ImageView soldImage = (ImageView)cell.findViewById(R.id.sold_image);
            Button okButton = (Button)cell.findViewById(R.id.button1);
            // Every item must carry a "sold" string; "true" shows the sold stamp and hides the buy
            // button, any other value does the reverse.
            if (((String)item.get("sold")).equals("true"))
            {
                soldImage.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                soldImage.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }

            // The listener captures this bind's item and position, so a recycled cell always buys
            // what it currently shows.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyItem(item, pos);
                }
            });
            
            return cell;
        }
    }

    /**
     * Index of the visible tab, 0 for the shop and 1 for the catalog; static, so reopening the
     * window restores the last tab, and it is also the upper half of both adapters' cell tags.
     */
    private static int selectedTab = 0;


    private Trader                  controller;
    private final Dialog            dialog;
    private GridView                catalogGrid;
    private CatalogAdapter          catalogAdapter;
    private GridView                shopGrid;
    private ShopAdapter             shopAdapter;
    private final RelativeLayout    catalogLayout;
    private final RelativeLayout    shopLayout;
    private RelativeLayout          inOutLayout;
    private TextView                balanceText;
    private TextView                titleText;
    private Button                  okButton;
    private TextView                updateText;
    private ImageView               traderAvatar;
    private ImageView               traderAvatarInactive; 
    private ImageView               glassAvatar;
    private ImageView               soldImage;
    private TextView                infoTextUp;
    private RelativeLayout          bottomLayout;
    
    /**
     * Single-thread timer that calls refreshView every second; it is shut down in onDismissed.
     */
    private ScheduledThreadPoolExecutor scheduler;
    
    /**
     * Both listeners are registered in the constructor and removed in onDismissed, so they live
     * exactly as long as the window.
     */
    private NotificationListener buyNotifier;
    private NotificationListener updateNotifier;
    
    /**
     * Shared with the controller through getShopItems/setShopItems; each element is a HashMap with
     * name, resources, sold and, for blueprints, isBlueprint and partNum.
     */
    private ArrayList<Object>       items;
    /**
     * Rebuilt together with items by loadItems and by the stock update, so positions stay aligned.
     */
    private ArrayList<String>       itemNames = new ArrayList<String>();
    Random                          random = new Random();


    /**
     * Guards against a second window. It is set in open before construction is posted and cleared
     * in onDismissed.
     */
    private static boolean isOpen = false;


    /**
     * init code
     */
    private TraderWindow(final Trader controller)
    {   
            // controller must be set before the ShopAdapter is created below, because its
            // constructor calls loadItems, which reads controller.
            this.controller = controller;

            dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

            dialog.setContentView(R.layout.dealer_shop_window);

            catalogGrid = (GridView)dialog.findViewById(R.id.gridview);
            // Both adapters are built before the layout references; the shop one loads or
            // generates stock as a side effect.
            catalogAdapter = new CatalogAdapter(c.g().b());
            catalogGrid.setAdapter(catalogAdapter);
            shopGrid = (GridView)dialog.findViewById(R.id.shop_dealer_gridView);
            shopAdapter = new ShopAdapter(c.g().b());
            shopGrid.setAdapter(shopAdapter);
            catalogLayout = (RelativeLayout)dialog.findViewById(R.id.catalog_layout);
            shopLayout = (RelativeLayout)dialog.findViewById(R.id.shop_layout);
            inOutLayout= (RelativeLayout)dialog.findViewById(R.id.in_out_layout);
            balanceText = (TextView)dialog.findViewById(R.id.textView2);
            titleText = (TextView)dialog.findViewById(R.id.textView1);
            okButton = (Button)dialog.findViewById(R.id.btn_ok);
            updateText = (TextView)dialog.findViewById(R.id.textView6);
            traderAvatar = (ImageView)dialog.findViewById(R.id.imageView1);
            traderAvatarInactive = (ImageView)dialog.findViewById(R.id.ImageView01);
            glassAvatar = (ImageView)dialog.findViewById(R.id.imageView10);

            // Avatar bitmaps are scaled by screen density, e.g. a 100x60 image at density 2.0
            // becomes 200x120.
            float scaleFactor = c.g().b().getResources().getDisplayMetrics().density;
            Bitmap scaledBitmap = null;

            try
            {    
                InputStream is = c.a.getAssets().open("glassAvatar.png");
                scaledBitmap = BitmapFactory.decodeStream(is);
                int scaleWidth = (int)(scaledBitmap.getWidth()*scaleFactor);
                int scaleHeight =(int)(scaledBitmap.getHeight()*scaleFactor);
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap,scaleWidth,scaleHeight, true);
            } 
            catch (Exception e){}

            // If loading or scaling failed, the exception is swallowed and the view keeps its
            // layout image.
            if (scaledBitmap != null)
            glassAvatar.setImageBitmap(scaledBitmap);

            soldImage = (ImageView)dialog.findViewById(R.id.sold_image);
            
            // Reset before each load so a failure cannot reuse the previous avatar's bitmap.
            scaledBitmap = null;
            try
            {

                InputStream is = c.a.getAssets().open("ipad/traderAvatar.png");
                scaledBitmap = BitmapFactory.decodeStream(is);   

                int scaleWidth = (int)(scaledBitmap.getWidth()*scaleFactor);
                int scaleHeight =(int)(scaledBitmap.getHeight()*scaleFactor);
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap,scaleWidth,scaleHeight, true);

            } 
            catch (Exception e)
            {
                Log.e("TraderWindow", "icon lost: ipad/traderAvatar.png");
            }

            if (scaledBitmap != null)
                traderAvatar.setImageBitmap(scaledBitmap);

            scaledBitmap = null;
            try
            {

                InputStream is = c.a.getAssets().open("ipad/traderAvatarInactive.png");
                scaledBitmap = BitmapFactory.decodeStream(is);   

                int scaleWidth = (int)(scaledBitmap.getWidth()*scaleFactor);
                int scaleHeight =(int)(scaledBitmap.getHeight()*scaleFactor);
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap,scaleWidth,scaleHeight, true);

            } 
            catch (Exception e)
            {
                Log.e("TraderWindow", "icon lost: ipad/traderAvatarInactive.png");
            }

            if (scaledBitmap != null)
                traderAvatarInactive.setImageBitmap(scaledBitmap);

            infoTextUp = (TextView)dialog.findViewById(R.id.info_text_up);
            bottomLayout= (RelativeLayout)dialog.findViewById(R.id.bottom_layout);

            // Run once before showing so tab and trader-state visibility are correct from the
            // first frame; the work itself runs through runOnUiThread.
            refreshView();

            dialog.show();
            
            // The first tick comes after one second, then once a second; the scheduler thread only
            // triggers refreshView, which moves the view work onto the UI thread.
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new Runnable() 
            {
                public void run() 
                {
                    refreshView();
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
            
            // Each tab's index is stored as its view tag, 0 for the shop and 1 for the catalog,
            // matching the values of selectedTab.
            final int tabIds[] = new int[]{R.id.shop_dealer_tab, R.id.catalog_dealer_tab};
            for(int i = 0; i < tabIds.length; i++)
                dialog.findViewById(tabIds[i]).setTag(i);
            
            final View.OnClickListener tabClickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    SoundPlayer.play(R.raw.mouse_click);
                    
                    // The click only stores the tab and scrolls its grid to the top; the layouts
                    // are swapped by the next refreshView tick, within a second.
                    selectedTab = (Integer)v.getTag();
                    if (controller.isOnIsland()) 
                    {
                        switch (selectedTab)
                        {
                            case 0:
                                shopGrid.setSelection(0);
                                break;
                                
                            case 1:
                                catalogGrid.setSelection(0);
                                break;
                            default:
                                break;
                        }
                    }   
                    else
                    {
                        // While the trader is away, only the catalog tab resets its scroll, since
                        // the shop grid is hidden then.
                        switch (selectedTab)
                        {
                            case 1:
                                catalogGrid.setSelection(0);
                                break;
                            default:
                                break;
                        }                        
                    }
                    
                }
            };
            for(int i = 0; i < tabIds.length; i++)
            {
                RadioButton btn = (RadioButton)dialog.findViewById(tabIds[i]);
                btn.setOnClickListener(tabClickListener);
            }
            RadioGroup tabs = (RadioGroup)dialog.findViewById(R.id.tabs);
            // Checks the radio button for the remembered tab, so the group matches what
            // refreshView will show.
            tabs.check(tabIds[selectedTab]);
            
            ((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // Dialog.cancel also dismisses the dialog, so both the cancel and the dismiss
                    // listeners below fire.
                    dialog.cancel();        
                }
            });
            
            okButton.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    onUpdateClicked();
                }
            });

            
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {                
                @Override
                public void onDismiss(DialogInterface arg0)
                {
                    // Teardown is not done in the listener itself; it is handed to c.g().d() as a
                    // Runnable that calls onDismissed.
                    c.g().d().a(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onDismissed();
                        }
                    });
                }
                
            });
            
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {                
                @Override
                public void onCancel(DialogInterface arg0)
                {
                    c.g().d().a(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onCancelled();
                        }
                    });
                }                
            });
            
            
            // Handles a purchase announced elsewhere: param is the bought item map, which is
            // marked sold and saved, and if nothing unsold remains the trader departs. While the
            // trader is away only an error is shown.
            buyNotifier = new NotificationListener("NotifyTradershopItemBought")
            {                
                @Override
                public void onNotification(Object sender, Object param)
                {
                    if (!controller.isOnIsland())
                    {
                        WindowUtils.showOperationError();
                        return;
                    }
                    
                    // Blueprints send the warehouse to tab 3 and everything else to tab 1, e.g. an
                    // item with isBlueprint true gives 3.
                    final int tab = (((HashMap<String, Object>)param).containsKey("isBlueprint") && ((Boolean)((HashMap<String, Object>)param).get("isBlueprint")).booleanValue()) ? 3 : 1;
                    
                    AlertDialogHelper.show(c.g().b().getString(R.string.resourcesBuyingTitle),
                            c.g().b().getString(R.string.scrollBoughtText),
                            null, null,
                            c.g().b().getString(R.string.toWarehouse), 
                            new AlertDialogHelper.Callback()
                            {
                        
                                @Override
                        public void onClick()
                        {
                             // Closing the trader dialog before selecting the warehouse tab; this
                             // also triggers onDismissed.
                             dialog.dismiss();
                             WarehouseDialog.setTab(tab);
                        }            
                        },
                        null);
                    
                    items.indexOf(param);
                    HashMap<String, Object> item = (HashMap<String, Object>) param;
                    item.put("sold", new String("true"));
                    AchievementManager.getInstance().addToCounter(1L, "count_trader_buying");
                    // Saving the list back keeps the controller's copy in step with the sold flag
                    // just set.
                    controller.setShopItems(items);
                    shopAdapter.notifyDataSetChanged();
                    // f turns true if any item is still "false"; when none is left, the trader
                    // leaves.
                    boolean f = false;
                    for (int i=0; i<items.size(); i++)
                    {
                        if (((String)((HashMap<String, Object>)items.get(i)).get("sold")).equals("false"))
                            f = true;
                    }
                    if (!f)
                    {
                        // An active return-time bonus switches on fast return before the timer is
                        // reset and restarted with the away duration.
                        if (ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_leo_time_to_return_buff") > 0)
                            controller.setFastReturn(true);
                        controller.resetTimer();
                        controller.setOnIsland(false);
                        controller.startTimer(controller.getAwayDuration());
                        controller.onDeparture();
                    }
                }
            };
            NotificationCenter.getInstance().addListener(buyNotifier);
            
            // Reloads stock from the controller whenever another part of the game announces a shop
            // change, then redraws the grid.
            updateNotifier = new NotificationListener("NotifyTraderShopUpdateGridView")
            {
                @Override
                public void onNotification(Object sender, Object param)
                {
                    loadItems();
                    shopAdapter.notifyDataSetChanged();
                }
            };
            NotificationCenter.getInstance().addListener(updateNotifier);
            
            dialog.show();
    }

    /**
     * Only one window at a time: isOpen is set right away, before construction runs, so a second
     * call arriving in between is ignored. Construction itself is deferred in a posted Runnable.
     */
    public static void open(final Trader controller) 
    {
        if (!isOpen)
        {
            isOpen = true;

            // These two calls are paired with d.b().a(true) and c.g().q() in onDismissed.
            d.b().a(false);
            c.g().p();

            c.g().d().post(new Runnable() {
                @Override
                public void run()
                {
                    new TraderWindow(controller);
                }
            });
        }
    }
    
    /**
     * d.b().a(true) runs on every dismissal, while the rest runs only while isOpen is still set,
     * so listeners, the scheduler and c.g().q() are torn down once.
     */
    private void onDismissed()
    {
        d.b().a(true);
        if (isOpen)
        {
            isOpen = false;
            NotificationCenter.getInstance().removeListener(buyNotifier);
            NotificationCenter.getInstance().removeListener(updateNotifier);
            // shutdownNow stops further refresh ticks, so no refresh is scheduled after the window
            // closes.
            scheduler.shutdownNow();
            c.g().q();
        }
    }

    
    /**
     * Takes the controller's stored stock; when it is empty, new stock is generated and stored
     * back, so the next opening reuses it. itemNames is rebuilt either way in the same order as
     * items.
     */
    private void loadItems()
    {
        itemNames = new ArrayList<String>();
        items = controller.getShopItems();
        if ((items.size() == 0) || (items == null))
        {
            itemNames.clear();
            // Empties the list object the controller returned before it is replaced with freshly
            // generated stock.
            items.clear();
            items = controller.generateShopItems();
            for (HashMap<String,Object> obj: (ArrayList<HashMap<String,Object>>)(ArrayList)items)
            {
                String tmpName = (String)obj.get("name");
                itemNames.add(tmpName);
            }
            // Saving the generated stock means it is generated only once until it is sold out or
            // replaced.
            controller.setShopItems(items);
        }
        else
        {
            // Existing stock is kept as is, including its sold flags; only the parallel name list
            // is rebuilt.
            for (Object obj: items)
            {
                String tmpName = (String)((HashMap<String,Object>)obj).get("name");
                itemNames.add(tmpName);
            }
        }
    }

    /**
     * Only plays the click sound; closing is handled by the dismiss path, which cancel also
     * triggers.
     */
    public void onCancelled() 
    {
        SoundPlayer.play(R.raw.mouse_click);
    }
    
    /**
     * Updates the trader timer, texts and tab layouts on the UI thread.
     */
    private void refreshView()
    {
        // The body runs through runOnUiThread because the scheduler calls this from its own
        // thread.
        c.g().b().runOnUiThread(new Runnable()
        { 
            public void run()
            {
                // controller.update() runs first so the time and island state read below are
                // current.
                controller.update();
        
                if (controller.isOnIsland())
                {
                    // Time shown is departure minus now, e.g. departure 7200 and now 7000 shows a
                    // formatted 200-second duration.
                    int timeValue = controller.getDepartureTime() - (int)controller.getCurrentTime();
                    String str = String.valueOf(CommonUtils.formatDuration(timeValue));
                    balanceText.setText(str);
                    
                    traderAvatar.setVisibility(View.VISIBLE);
                    traderAvatarInactive.setVisibility(View.GONE);
                    
                    // The text is filled with a literal 5, the same amount checked and charged in
                    // onUpdateClicked.
                    str = String.format(c.g().b().getResources().getString(R.string.traderUpdateContentAll), 5);
                    updateText.setText(str);
                    titleText.setText(R.string.trader_shop_come_out);
                    
                    switch (selectedTab)
                    {
                        // On the island, tab 0 shows the shop grid and bottom bar, and tab 1 shows
                        // the catalog with the bottom bar hidden.
                        case 0:
                            inOutLayout.setVisibility(View.GONE);
                            shopLayout.setVisibility(View.VISIBLE);
                            infoTextUp.setVisibility(View.VISIBLE);
                            infoTextUp.setText(R.string.trader_info_text_up_shop);
                            catalogLayout.setVisibility(View.INVISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                            break;
                            
                        case 1:
                            inOutLayout.setVisibility(View.GONE);
                            shopLayout.setVisibility(View.INVISIBLE);
                            catalogLayout.setVisibility(View.VISIBLE);
                            
                            infoTextUp.setVisibility(View.VISIBLE);
                            infoTextUp.setText(R.string.trader_info_text_up_catalog);
                            
                            bottomLayout.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // While away, the countdown is to the return time instead of departure.
                    int timeValue = controller.getReturnTime() - (int)controller.getCurrentTime();
                    String str = String.valueOf(CommonUtils.formatDuration(timeValue));
                    balanceText.setText(str);
                    
                    traderAvatar.setVisibility(View.GONE);
                    traderAvatarInactive.setVisibility(View.VISIBLE);
                    
                    titleText.setText(R.string.trader_shop_come_back);
                    
                    str = String.format(c.g().b().getResources().getString(R.string.traderGoBack), 5);
                    updateText.setText(str);
                    
                    switch (selectedTab)
                    {
                        // While away, tab 0 shows the in/out panel in place of the shop grid; tab
                        // 1 still shows the catalog.
                        case 0:
                            inOutLayout.setVisibility(View.VISIBLE);
                            infoTextUp.setVisibility(View.GONE);
                            shopLayout.setVisibility(View.GONE);
                            catalogLayout.setVisibility(View.INVISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            inOutLayout.setVisibility(View.GONE);
                            shopLayout.setVisibility(View.GONE);
                            catalogLayout.setVisibility(View.VISIBLE);
                            infoTextUp.setVisibility(View.VISIBLE);
                            infoTextUp.setText(R.string.trader_info_text_up_catalog);
                            bottomLayout.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
    
    /**
     * Bottom button: on the island it offers new stock, away it offers an early return, both after
     * a balance check against 5 units of money2; a short balance offers the bank instead.
     */
    private void onUpdateClicked()
    {
        Resources r = c.g().b().getResources();
        GameData.getInstance();
        HashMap<String, Object> traderSettings = GameData.getTraderSettings();
        if (controller.isOnIsland())            
        {   
            if (ServiceLocator.getSessionInfo().getMoney2()>=5L)
            {
                String title = c.g().b().getString(R.string.trader_shop_update_title);
                String message = String.format(r.getString(R.string.trader_shop_update_text), (Integer)traderSettings.get("updatePrice"));
                String cancel = c.g().b().getString(R.string.buttonNoText);
                
                AlertDialogHelper.show(title, message, c.g().b().getString(R.string.buttonYesText), new AlertDialogHelper.Callback()
                {
                    @Override
                    public void onClick()
                    {
                        // The island state is checked again because the timer may have moved the
                        // trader between showing the dialog and the confirm tap.
                        if (controller.isOnIsland())
                        {
    
                            // Clears the current lists, then regenerates stock and rebuilds the
                            // names in the same order before charging.
                            itemNames.clear();
                            items.clear();
                            items = controller.generateShopItems();
                            for (HashMap<String,Object> obj: (ArrayList<HashMap<String,Object>>)(ArrayList)items)
                            {
                                String tmpName = (String)obj.get("name");
                                itemNames.add(tmpName);
                            }
                            ServiceLocator.getSessionInfo().addMoney2(-5L);
                            
                            Analytics.getInstance().logEvent("egi", "type", "action", "cost", Integer.valueOf(5), "itemId", "traderContentUpdate");
                            controller.setShopItems(items);
                            AchievementManager.getInstance().addToCounter(1L, "count_trader_updated");
                            // The scroll is reset before notifyDataSetChanged, and setSelection is
                            // posted again below so it also applies after the grid has relaid out
                            // its new contents.
                            shopGrid.scrollTo(0,0);
                            shopGrid.setSelection(0);
                            shopGrid.clearFocus();
                            
                            shopAdapter.notifyDataSetChanged();
                            
                            shopGrid.post(new Runnable()
                            {                                                
                                @Override
                                public void run()
                                {
                                    shopGrid.setSelection(0);
                                }
                            });
                        }
                        else
                            WindowUtils.showOperationError();
                    }
                }, cancel, null);
            }
            else
            {
                String title = c.g().b().getString(R.string.cantBuyRegionTitleError);
                String message = c.g().b().getString(R.string.notEnoughMoney1Error);
                String cancel = c.g().b().getString(R.string.buttonCancelText);
                AlertDialogHelper.show(title, message, c.g().b().getString(R.string.depositMoneyText), new AlertDialogHelper.Callback()
                {
                    @Override
                    public void onClick()
                    {
                        BankNavigator.open();
                    }
                }, cancel, null);
            }
        }
        else
        {   
            if (ServiceLocator.getSessionInfo().getMoney2()>=5L)
            {
                String title = c.g().b().getString(R.string.trader_shop_return_trader_title);
                String message = String.format(r.getString(R.string.trader_shop_return_trader_text), (Integer)traderSettings.get("returnPrice"));
                String cancel = c.g().b().getString(R.string.buttonNoText);
                AlertDialogHelper.show(title, message, c.g().b().getString(R.string.buttonYesText), new AlertDialogHelper.Callback()
                {                    
                    @Override
                    public void onClick()
                    {
                        
                        // Early return: the timer is reset and restarted with the stay duration,
                        // and 5 units of money2 are charged; the existing stock is kept.
                        if (!controller.isOnIsland())
                        {
                            controller.resetTimer();
                            controller.setOnIsland(true);
                            controller.startTimer(controller.getStayDuration());
                            ServiceLocator.getSessionInfo().addMoney2(-5L);
                            Analytics.getInstance().logEvent("egi", "type", "action", "cost", Integer.valueOf(5), "itemId", "traderContentUpdate");
                            shopAdapter.notifyDataSetChanged();
                        }
                        else
                            WindowUtils.showOperationError();
                    }
                }, cancel, null);
            }
            else
            {
                String title = c.g().b().getString(R.string.cantBuyRegionTitleError);
                String message = c.g().b().getString(R.string.notEnoughMoney1Error);
                String cancel = c.g().b().getString(R.string.buttonCancelText);
                AlertDialogHelper.show(title, message, c.g().b().getString(R.string.depositMoneyText), new AlertDialogHelper.Callback()
                {
                    @Override
                    public void onClick()
                    {
                        BankNavigator.open();
                    }
                }, cancel, null);
            }
        }        
    }

    /**
     * Buys one shop cell's item when every price is met: it marks it sold, saves, removes the
     * cost, grants the item and shows a popup; when a price is not met it opens TraderItemWindow.
     * Afterwards it sends the trader away if nothing unsold remains.
     */
    private void buyItem(HashMap<String, Object> item, int i)
    {
        String itemName = (String)item.get("name");
        
        HashMap<String, Object> req = (HashMap<String, Object>)item.get("resources");

        Set<String> keys = req.keySet();
        // Amounts default to "0" and are only overwritten in the case that applies.
        String value = "0", value1= "0", value2= "0", value3= "0";
        
        // Only price lists with one or three entries are handled; any other size goes straight to
        // the sold-out check below.
        switch (req.size())
        {
            case 1:
                for (String key: keys)
                {
                    value = (String)req.get(key);
                    long resVal = ServiceLocator.getSessionInfo().getResources().getCount(key);
                    if (resVal>=Long.parseLong(value))
                    {
                        // The sold flag is set and saved before the resources move, so the grid
                        // redraws with the sold stamp.
                        item.put("sold", new String("true"));
                        if (key.equals("crystal_glue")) 
                            AchievementManager.getInstance().addToCounter(1L, "crystal_glue_resources_bought");
                        controller.setShopItems(items);
                        shopAdapter.notifyDataSetChanged();
                        
                        // Removes the price resource and grants the bought item as a resource
                        // named after the item, one unit.
                        ServiceLocator.getSessionInfo().getResources().removeResource(key, Long.parseLong(value));
                        ServiceLocator.getSessionInfo().getResources().addResource((String) item.get("name"), 1L);
                        
                        String title = c.g().b().getString(R.string.resourcesBuyingTitle);
                        String message = c.g().b().getString(R.string.scrollBoughtText);
                        String cancel = c.g().b().getString(R.string.toWarehouse);
                        AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback()
                        {
                            @Override
                            public void onClick()
                            {
                                dialog.dismiss();
                                // Single-price purchases send the warehouse to tab 2 and close the
                                // trader dialog first.
                                WarehouseDialog.setTab(2);
                            }            
                        };
                        AchievementManager.getInstance().addToCounter(1L, "count_trader_buying");
                        AlertDialogHelper.show(title, message, null, null, cancel, callback, null);
                    }
                    else
                    {
                        // Not affordable: TraderItemWindow opens with a listener that does nothing
                        // and a third argument of 0.
                        TraderItemWindow.show(item, new TraderItemWindow.PurchaseListener()
                        {
                            @Override
                            public void onPurchased()
                            {
                            }
                        }, 0);
                    }
                }
                break;
            case 3:
                // Three-price items must use exactly golden_ring, shell and pearl; a missing key
                // gives null, which Long.parseLong rejects with an exception.
                value1 = (String)req.get("golden_ring");
                value2 = (String)req.get("shell");
                value3 = (String)req.get("pearl");
                long resVal1 = ServiceLocator.getSessionInfo().getResources().getCount("golden_ring");
                long resVal2 = ServiceLocator.getSessionInfo().getResources().getCount("shell");
                long resVal3 = ServiceLocator.getSessionInfo().getResources().getCount("pearl");
                // All three amounts must be covered before anything is removed, so a partial
                // payment never happens.
                if (resVal1>=Long.parseLong(value1) && resVal2>=Long.parseLong(value2) && resVal3 >= Long.parseLong(value3))
                {
                    item.put("sold", new String("true"));
                    controller.setShopItems(items);
                    shopAdapter.notifyDataSetChanged();
                    
                    ServiceLocator.getSessionInfo().getResources().removeResource("golden_ring", Long.parseLong(value1));
                    ServiceLocator.getSessionInfo().getResources().removeResource("shell", Long.parseLong(value2));
                    ServiceLocator.getSessionInfo().getResources().removeResource("pearl", Long.parseLong(value3));
                    
                    String itemNameFull = (String)item.get("name");
                    if (itemNameFull.equals("crystal_glue"))
                    {    
                        AchievementManager.getInstance().addToCounter(1L, "crystal_glue_resources_bought");
                        Log.e("crystal_glue", "resources bought");
                    }
                    int tab = 1;
                    // Items known as blueprints are granted as one part, using the item's partNum,
                    // and send the warehouse to tab 3; everything else is granted as a resource
                    // and uses tab 1.
                    if (ServiceLocator.getSessionInfo().getBlueprintParts().hasBlueprint(itemNameFull))
                    {
                        ServiceLocator.getSessionInfo().getBlueprintParts().addItem((String) item.get("name"),Integer.parseInt((String) item.get("partNum")), 1);
                        tab = 3;
                    }
                    else
                        ServiceLocator.getSessionInfo().getResources().addResource(itemNameFull, 1L);
                    
                    String title = c.g().b().getString(R.string.resourcesBuyingTitle);
                    String message = c.g().b().getString(R.string.scrollBoughtText);
                    String cancel = c.g().b().getString(R.string.toWarehouse);
                    final int t = tab;
                    AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback()
                    {
                        @Override
                        public void onClick()
                        {
                             // This callback only selects the warehouse tab t; the trader dialog
                             // is left open.
                             WarehouseDialog.setTab(t);
                        }            
                    };
                    AchievementManager.getInstance().addToCounter(1L, "count_trader_buying");
                    AlertDialogHelper.show(title, message, null, null, cancel, callback, null);
                }  
                else
                {
                    TraderItemWindow.show(item);
                }
                break;
        }
        // The sold-out check runs after every attempt, even when nothing was bought.
        boolean f = false;
        for (int j=0; j<items.size(); j++)
        {
            if (((String)((HashMap<String, Object>)items.get(j)).get("sold")).equals("false"))
                f = true;
        }
        
        if (!f)
        {
            // An active return-time bonus switches on fast return; then the trader is marked away
            // and the away timer is started.
            if (ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_leo_time_to_return_buff") > 0)
                controller.setFastReturn(true);
            controller.resetTimer();
            controller.setOnIsland(false);
            controller.onDeparture();
            controller.startTimer(controller.getAwayDuration());
        }
    }
        
}
