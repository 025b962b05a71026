/*
 * Shows a modal grid of enchant actions that can be applied to one slot of a building. The static
 * show method sets the isShowing flag and posts construction. The constructor filters the action
 * list from ActionList group 2 by name, based on the building's profit and energy use. If nothing
 * survives the filter, it shows a warning instead of the dialog. Otherwise the grid adapter
 * renders each enchant with a cached icon, and a click checks for a matching bonus before asking
 * for confirmation and applying the enchant at the given index.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.actions.ActionList;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class ChooseEnchantWindow
{
    /**
     * Shared by all instances. It is cleared only after a dismissal (through a posted runnable) or
     * when no dialog gets built, so a window that stays open blocks every later call to show.
     */
    private static boolean isShowing = false;
    private ArrayList<BaseAction> enchants;
    private Dialog dialog;
    EnchantAdapter adapter;
    private ResourceManager gameData = ServiceLocator.getSessionInfo().getResources();

    public ChooseEnchantWindow(final Building building, final int index, final EnchantWindow.Callback callback)
    {
        ArrayList<BaseAction> actions = new ActionList().getAction(2).getActions();
        // The loops below iterate the original list and remove from this clone, so the for-each
        // loops never see a modified collection.
        enchants = (ArrayList<BaseAction>) actions.clone();
        // keep only enchants, without the repair cost one
        for(BaseAction is: actions)
        {
            // Entries with a null name fall through to removal. For example, a name containing
            // "enchant" is kept, while "enchant_repair_cost" or a name without "enchant" is
            // removed.
            if (is.getName() != null && is.getName().contains("enchant") &&
                    !is.getName().contains("enchant_repair_cost"))
                continue;
            enchants.remove(is);
        }
        
        // A building with zero or negative profit keeps only the energy-increase and
        // staff-reduction enchants. Removing an entry that the first pass already dropped just
        // returns false.
        if(building.getProfit() <= 0)
        {
            for(BaseAction is: actions)
            {
                boolean needDelete = is.getName() == null;
                if(!needDelete && !is.getName().contains("enchant_energy_increase") && !is.getName().contains("enchant_staff_reduction"))
                    needDelete = true;
                if(needDelete)
                    enchants.remove(is);
            }
        }
        else if (!building.hasEnergyUse())
        {
            for(BaseAction is: actions)
            {
                if (is.getName() != null && !is.getName().contains("enchant_energy_increase"))
                    continue;
                enchants.remove(is);
            }
        }
        
        // The flag is reset here directly because no dialog exists whose dismiss listener would
        // reset it.
        if(enchants.size() == 0)
        {
            showNoEnchantsWarning();
            isShowing = false;
        }
        else
        {
            Activity main = c.g().b();
    
            dialog = new Dialog(main, R.style.SettingsDialogTheme);
            dialog.setContentView(R.layout.choose_enchant_window);
            // The reset is handed to c.g().d().a instead of being done in the listener itself, so
            // show keeps refusing until that runnable runs.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            isShowing = false;
                        }
                    });
                }
            });
    
            Button closeBut = (Button) dialog.findViewById(R.id.but_close);
            closeBut.setOnClickListener(new View.OnClickListener(){
                @Override
                            public void onClick(View arg0) {
                    // Only this close path clears the icon cache; the dismissal posted after a
                    // confirmed enchant leaves it filled.
                    dialog.dismiss();
                    adapter.clearCache();
                }
            });
    
            GridView gridView = (GridView) dialog.findViewById(R.id.gridview);
            // The adapter reads the enchants list filtered above, so grid positions match indexes
            // in enchants.
            adapter = new EnchantAdapter(c.g().b());
            gridView.setAdapter(adapter);
    
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id){
                    SoundPlayer.play(R.raw.mouse_click);
                    final BaseAction clicked = enchants.get(position);
                    c.g().d().post(new Runnable(){
                        @Override
                        public void run(){
                            final String s = clicked.getName();
                            // If the building already has a bonus matching this name, the
                            // localized same-effect alert is shown and nothing is applied.
                            if(!ServiceLocator.getGameState().hasMatchingBonus(building, s))
                            {
                                 WindowUtils.showEnchantDialog(s, false, new WindowUtils.Callback() {
                                     @Override
                                     public void onConfirm() {
                                         // Dismissal is posted, but the enchant is applied and the
                                         // callback fired immediately inside onConfirm. The
                                         // callback runs even when getSlots() is null and
                                         // nothing was applied.
                                         c.g().d().post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 dialog.dismiss();
                                             }
                                         });

                                         if(building.getSlots() != null)
                                             ServiceLocator.getGameState().applyEnchantEffect(building, s, index);
                                         if(callback != null)
                                             callback.onEnchantApplied();
                                     }
                                 });
                            }
                            else
                            {
                                String inEnchant = gameData.getSameEffectEnchantAlert(s);
                                AlertDialogHelper.showWarning(inEnchant);
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    /**
     * An inner adapter that shares enchants and bitmapCache with the outer window. getItem and
     * getItemId return placeholders, so clicks are resolved by position alone.
     */
    public class EnchantAdapter extends BaseAdapter
    {
        private Context context;

        public EnchantAdapter(Context c)
        {
            context = c;
        }

        public int getCount()
        {
            return enchants == null ? 0 : enchants.size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public void clearCache()
        {
            bitmapCache.clear();
        }
        
        /**
         * Reuses convertView when one is given, hides the price-type icon, and fills the name from
         * the localized label.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.warehouse_cell, parent, false);
            }
    
            TextView label_name = (TextView) convertView.findViewById(R.id.label_name);
            TextView label_price = (TextView) convertView.findViewById(R.id.label_price);
            ImageView buildingImg = (ImageView) convertView.findViewById(R.id.image);
            ImageView price_type = (ImageView) convertView.findViewById(R.id.price_type);
            
            price_type.setVisibility(View.GONE);
    
            BaseAction enchant = enchants.get(position);
            label_name.setText(IslandGameManager.localize(enchant.getLabel()));
            // The price label shows how many of this enchant the player holds, looked up in
            // resources by action name.
            label_price.setText(String.valueOf(ServiceLocator.getSessionInfo().getResources().getCount(enchant.getName())));
            label_price.setGravity(Gravity.CENTER_HORIZONTAL);
            String icon = ServiceLocator.getSessionInfo().getResources().getLargeIconPath(enchant.getName());
    
            Bitmap bmp = null;
            // The cache is keyed by icon path. A cleared soft reference or a missing entry leaves
            // bmp null, and the asset is then decoded again and re-cached.
            SoftReference<Bitmap> bmpref = bitmapCache.get(icon);
            if(bmpref != null)
                bmp = bmpref.get();
            if(bmp == null)
            {
                try
                {
                    // decodeStream may return null, and that null is cached too; the next call
                    // retries because get() yields null. Any exception leaves the image view with
                    // whatever a recycled cell already showed.
                    InputStream is = c.g().b().getAssets().open("icons/" + icon);
                    bmp = BitmapFactory.decodeStream(is);
                    bitmapCache.put(icon, new SoftReference<Bitmap>(bmp));
                }
                catch (Exception ex)
                {
                }
            }
    
            if(bmp != null)
                buildingImg.setImageBitmap(bmp);
    
            return convertView;
        }
    }

    /**
     * Field initializers run before the constructor body, so the cache exists before the adapter
     * is created there.
     */
    HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * The flag is set before posting, so repeated calls made before the posted construction runs
     * are ignored.
     */
    public static void show(final Building building, final int index, final EnchantWindow.Callback callback)
    {
        if (!isShowing)
        {
            isShowing = true;
            c.g().d().post(new Runnable() {
                    @Override
                public void run() {
                    new ChooseEnchantWindow(building, index, callback);
                }
            });        
        }
    }

    private void showNoEnchantsWarning()
    {
        String title = IslandGameManager.localizeId(R.string.warningTitleText);
        String message = IslandGameManager.localizeId(R.string.you_have_no_enchants_text);
        String okBut = IslandGameManager.localizeId(R.string.buttonOkText);
        AlertDialogHelper.show(title, message, okBut, null);
    }
}
