/*
 * Shows one dialog for a craft building. It lists timed crafts in progress, then finished crafts
 * that can be collected, and has buttons to start or speed up a craft, relocate the building or
 * upgrade it. show refuses a second window through the static isOpen flag and builds the window
 * inside a Runnable posted through c.g().d(). The constructor wires the views, five notification
 * listeners and an executor that fires once a second. Each tick runs checkFinishedEntries, which
 * may rebuild the list through refreshEntries. The dismiss listener hands onDismissed to
 * c.g().d().a, and onDismissed unregisters the listeners, stops the executor and clears isOpen.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.DisplayMetrics;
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
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.buildings.CraftBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class CraftBuildingWindow {
    /**
     * Static so isShowing can answer without an instance; every new window overwrites it.
     */
    private static Dialog dialog;
    /**
     * Set in show before the window is built and cleared only in onDismissed, so a second show
     * call before dismissal does nothing.
     */
    private static boolean isOpen = false;
    private LinearLayout itemsLayout;
    /**
     * Keyed by craft name. Each value is a map holding viewIndex (the row's child position in
     * itemsLayout) and enchant (the raw craft map). Only in-progress crafts are stored here, and
     * refreshEntries replaces the whole map.
     */
    private HashMap<String,Object> enchantEntries;
    /**
     * True while at least one in-progress row is tracked; relocation is refused while it is true.
     */
    private boolean hasEnchants = false;
    private ResourceManager resourceManager;
    /**
     * Single-thread executor whose only task posts onTick; onDismissed shuts it down.
     */
    private ScheduledThreadPoolExecutor updateExecutor;
    private final CraftBuilding craftBuilding;
    private NotificationListener updateListener;
    private NotificationListener buildingLevelListener;
    NotificationListener placeBuildingListener;
    private NotificationListener closeWindowListener;
    private NotificationListener upgradeListener;
    private HashSet<Integer> startedIndices;
    private HashSet<Integer> takeIndices;
    
    /**
     * The d.b().a(false) and c.g().p() calls here are paired with d.b().a(true) and c.g().q() in
     * onDismissed.
     */
    public static void show(final CraftBuilding craftBuilding){
        if (!isOpen) {
            isOpen = true;
            d.b().a(false);
            c.g().p();
                c.g().d().post(new Runnable() {
                    public void run() {
                        new CraftBuildingWindow(craftBuilding);
                    }
                });
        }
    }
    
    /**
     * Order matters here: dialog, craftBuilding and itemsLayout must be set before
     * updateLevelText, refreshEntries or any listener reads them.
     */
    public CraftBuildingWindow(CraftBuilding craftBuilding){
        startedIndices = new HashSet<Integer>();
        takeIndices = new HashSet<Integer>();
        resourceManager = ServiceLocator.getSessionInfo().getResources();
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.craft_building_window);
        this.craftBuilding = craftBuilding;
        
        itemsLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        
        // Android calls the dismiss listener for cancel as well as dismiss, so every way of
        // closing goes through onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dia) {
                c.g().d().a(new Runnable() {
                    public void run() {
                        onDismissed();
                    }
                });
            }
        });     
          
        Button buttonClose = (Button)dialog.findViewById(R.id.button_close);
        // cancel also reaches the dismiss listener, so the close button gets the same cleanup as
        // any other dismissal.
        buttonClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { SoundPlayer.play(R.raw.mouse_click); dialog.cancel(); } });
        
        updateExecutor = new ScheduledThreadPoolExecutor(1);
       
        // The first tick comes after one second and then one every second. The executor thread
        // touches no views itself; it only posts onTick through c.g().d().
        updateExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                c.g().d().post(new Runnable() {
                    public void run() {
                        onTick();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        
        buildingLevelListener = new NotificationListener("mNotifyUpdateBuildingLevel") {
            @Override
            public void onNotification(Object identifier, Object param) {
                updateLevelText();
            }
        };
        NotificationCenter.getInstance().addListener(buildingLevelListener);
        
        // Any ActionPlaceBuilding notification closes the window, which in turn runs the dismiss
        // cleanup.
        placeBuildingListener = new NotificationListener("ActionPlaceBuilding"){
            @Override
            public void onNotification(Object identifier, Object param) {
                dialog.dismiss();
            }
        };
        NotificationCenter.getInstance().addListener(placeBuildingListener);
        
        updateLevelText();
        
        ImageView glassAvatarView = (ImageView) dialog.findViewById(R.id.npc_glass_avatar);
        ImageView avatarView = (ImageView) dialog.findViewById(R.id.npc_avatar);
        
        try {
            // A missing asset is only logged, and the view keeps whatever image the layout gave
            // it.
            Bitmap icon = BitmapFactory.decodeStream(c.a.getAssets().open("craftBuildingNPC.png"));
            avatarView.setImageBitmap(icon);
        } catch (Exception e) {
            Log.e("CraftBuildingWindow", "icon lost");
        }
        
        try {
            Bitmap icon = BitmapFactory.decodeStream(c.a.getAssets().open("glassAvatar.png"));
            glassAvatarView.setImageBitmap(icon);
        } catch (Exception e) {
            Log.e("CraftBuildingWindow", "icon lost");
        }
        
        
        TextView termsTextView = (TextView) dialog.findViewById(R.id.termsTextView);
        descriptionText = IslandGameManager.localize("craft_main_window_desc");
        
        
        termsTextView.setText(descriptionText);
        final TextView descTextView = termsTextView;
        // Deferred with post because getLineCount in setupDescription is only meaningful once the
        // TextView has been laid out; called at once it typically returns 0.
        termsTextView.post(new Runnable() { public void run() { setupDescription(descTextView); } });
        
        final TextView textView6 = (TextView)dialog.findViewById(R.id.textView6);
        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        // While the building is busy, the button shows an instant speed-up price (getTimeTier
        // followed by a euro sign) and tapping it speeds up the craft. Otherwise it opens the
        // recipe list. upgradeListener repeats the same label logic.
        if(craftBuilding.isBusy()){

            String hcVal = CommonUtils.formatNumberSpaced((long)craftBuilding.getTimeTier());
            String text = IslandGameManager.localizeId(R.string.actionSpeedupInstantByHint);
            text += " " + hcVal + "\u20ac";            
            
            textView6.setText(text);
        }
        else{
            textView6.setText(IslandGameManager.localizeId(R.string.craft_main_window_button));
        }
        
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The busy state is read again at click time, so the action follows the building's
                // state even if the label is out of date.
                if (craftBuilding.isBusy()){
                    if (craftBuilding!=null){
                        ServiceLocator.getSceneHost().getBuildingRegistry().instantSpeedup(craftBuilding);
                    }
                }
                else{
                    SoundPlayer.play(R.raw.mouse_click);
                    // The list from getCraftableEnchants, called with 98 and two true flags, is
                    // handed straight to CraftItemWindow.
                    ArrayList<Object> recipes = resourceManager.getCraftableEnchants(98, true, true);
                    CraftItemWindow.show(recipes, craftBuilding);
                    // While isPulseFlag returns true, checkFinishedEntries leaves finished rows in
                    // place and does not call removeFinishedEnchants.
                    craftBuilding.setPulseFlag(true);
                }
            }
        });
        
        Button relocateButton = (Button) dialog.findViewById(R.id.relocateButton);
        relocateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hasEnchants comes from the last refresh or tick. The dialog is dismissed before
                // relocate is requested.
                if (!hasEnchants) {
                    SoundPlayer.play(R.raw.mouse_click);
                    dialog.dismiss();
                    ServiceLocator.getSceneHost().getBuildingRegistry().relocate(craftBuilding);
                }
                else
                    AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText), IslandGameManager.localizeId(R.string.cant_relocate_craft_in_progress_alert), IslandGameManager.localizeId(R.string.buttonOkText), null);
            }
        });

        Button upgradeButton = (Button) dialog.findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                // The window closes only when requestCraft calls onComplete; cancel then runs the
                // usual dismiss cleanup.
                CraftBuilding.CraftCallback callback = new CraftBuilding.CraftCallback() {
                    @Override
                    public void onComplete() {
                        dialog.cancel();
                    }
                };

                CraftBuildingWindow.this.craftBuilding.requestCraft(callback);
            }
        });
        
        refreshEntries();

        closeWindowListener = new NotificationListener("ActionCloseWindow") {
            @Override
            public void onNotification(Object identifier, Object param) {
                // Only a param equal to "CraftWindow" closes this window, and the cast requires
                // param to be a String.
                if(((String)param).equals("CraftWindow")){
                    dialog.dismiss();
                }
            }
        };
        NotificationCenter.getInstance().addListener(closeWindowListener);
        
        // Keeps the button label in step after an upgrade. Only successful upgrades of a building
        // whose id is craft_building are handled, and the busy state is read from this window's
        // building.
        upgradeListener = new NotificationListener("NotifyBuildingUpgrade") {
            @Override
            public void onNotification(Object upgraded, Object building) {

                // if successfully upgraded
                if((Boolean)upgraded) {
                    // if the upgraded building is a craft building
                    if(((Building)building).getId().equals("craft_building")){
                        if (craftBuilding!=null && craftBuilding.isBusy()){
                            String hcVal = CommonUtils.formatNumberSpaced((long)craftBuilding.getTimeTier());
                            String text = IslandGameManager.localizeId(R.string.actionSpeedupInstantByHint);
                            text += " " + hcVal + "\u20ac";            
                            
                            textView6.setText(text);
                        }
                        else{
                            textView6.setText(IslandGameManager.localizeId(R.string.craft_main_window_button));
                        }
                    }
                }
            }
        };
        NotificationCenter.getInstance().addListener(upgradeListener);
        
        
        registerRefreshListener();
        
        // Shown last, after every view and listener has been wired.
        dialog.show();
    }

    /**
     * The full localized description, kept so setDescriptionExpanded can restore the text on each
     * toggle.
     */
    private String descriptionText;
    /**
     * Line cap for the collapsed description. Text with this many lines or fewer gets no expand
     * button.
     */
    private static int collapsedLineCount = 4;
    /**
     * The state the next tap of the more button applies. setupDescription seeds it, and the click
     * handler flips it after each toggle.
     */
    private boolean expanded;

    /**
     * Returns false before any window has been created; after that it reports the most recently
     * created dialog.
     */
    public static boolean isShowing()
    {
        if (dialog != null)
        {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Rebuilds the list from the building's current data. It clears the views and enchantEntries,
     * then appends in-progress crafts before completed ones. That order makes each tracked
     * viewIndex equal to the row's child position in itemsLayout.
     */
    private void refreshEntries(){
        enchantEntries = new HashMap<String,Object>();
        
        ArrayList<Object> enchantList = craftBuilding.getEnchantList();
        ArrayList<Object> craftsCompleted = craftBuilding.getCraftsCompleted();
        
        itemsLayout.removeAllViews();
        hasEnchants = false;
        
        addEntries(enchantList, true);
        addEntries(craftsCompleted, false);
    }
    
    /**
     * Maps without a name are skipped. viewIndex advances only for in-progress rows that produced
     * a view, so expired crafts take no index. Example: in-progress crafts [A expired, B, C] give
     * B index 0 and C index 1. Completed rows are added to the layout but are not tracked.
     */
    private void addEntries(ArrayList<Object> arrayList, boolean isEnchant){
        int viewIndex = 0;
        for(Object obj : arrayList){
            // Each element must be a HashMap, or this cast throws ClassCastException.
            HashMap<String,Object> enchant = (HashMap<String,Object>)obj;
            if(enchant.containsKey("name")){
                View itemView = createEntryView(enchant, viewIndex, isEnchant);
                
                if (itemView != null){
                    itemsLayout.addView(itemView);
                    String name = (String)enchant.get("name");
                    HashMap<String,Object> entry = new HashMap<String,Object>();
                    entry.put("viewIndex", viewIndex);
                    entry.put("enchant", enchant);
                    if (isEnchant){
                        viewIndex += 1;
                        // A duplicate name replaces the earlier entry here, but both rows stay in
                        // the layout.
                        enchantEntries.put(name, entry);
                        hasEnchants = true;
                    }
                }
            }
        }
    }
    
    /**
     * The shown level is getUpgradeLevel() + 1, so upgrade level 0 shows as level 1. " %d" is
     * appended to the localized label before formatting.
     */
    private void updateLevelText()
    {
        TextView textView = (TextView) dialog.findViewById(R.id.level);
        String text = String.format(IslandGameManager.localizeId(R.string.soc_levelText).concat(" %d"), craftBuilding.getUpgradeLevel() + 1);
        textView.setText(text);
    }
    
    /**
     * Every NotifyUpdateWindows notification rebuilds the list, whatever its sender or payload.
     */
    private void registerRefreshListener(){
        updateListener = new NotificationListener("NotifyUpdateWindows") {
            @Override
            public void onNotification(Object sender, Object name) {
                refreshEntries();
            }
        };
        NotificationCenter.getInstance().addListener(updateListener);
    }
    
    /**
     * d.b().a(true) runs every time, but the rest runs only while isOpen is set. That removes all
     * five listeners, stops the tick executor and calls c.g().q() once per window.
     */
    private void onDismissed(){
        d.b().a(true);
        if (isOpen) {
            isOpen = false;
            NotificationCenter.getInstance().removeListener(updateListener);
            NotificationCenter.getInstance().removeListener(buildingLevelListener);
            NotificationCenter.getInstance().removeListener(closeWindowListener);
            NotificationCenter.getInstance().removeListener(placeBuildingListener);
            NotificationCenter.getInstance().removeListener(upgradeListener);
            updateExecutor.shutdownNow();
            c.g().q();
        }
    }
    
    /**
     * If the text fits in collapsedLineCount lines, the more button is hidden. Otherwise, when
     * crafts are in progress, the text starts collapsed with expanded set to true, so the first
     * tap expands it. With no crafts in progress the text keeps its natural length and expanded
     * stays false, so the first tap collapses it.
     */
    private void setupDescription(final TextView termsTextView)
    {
        ImageView moreButton = (ImageView) dialog.findViewById(R.id.more_text_button);
        if (termsTextView.getLineCount() <= collapsedLineCount)
        {
            moreButton.setVisibility(View.GONE);
        }
        else
        {
            if (craftBuilding.getEnchantList() != null && craftBuilding.getEnchantList().size() > 0){
                expanded = true;
                setDescriptionExpanded(termsTextView, false);
            }
            
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    setDescriptionExpanded(termsTextView, expanded);
                    expanded = !expanded;
                }
            });
        }
    }
    
    /**
     * The expanded parameter shadows the field of the same name. Expanded removes the line cap and
     * appends a newline; collapsed caps the text at collapsedLineCount lines.
     */
    private void setDescriptionExpanded(TextView termsTextView, boolean expanded)
    {
        ImageView moreButton = (ImageView) dialog.findViewById(R.id.more_text_button);

        Activity activity = c.g().b();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maxHeightDp = 75;
        // Converts 75 dp to pixels for resizeFrame; for example, a density of 2.0 gives 150 px.
        int maxHeight = (int) (maxHeightDp * metrics.density);

        termsTextView.setMaxLines((expanded ? Integer.MAX_VALUE : collapsedLineCount));
        if (expanded)
        {
            moreButton.setImageResource(R.drawable.more_text_collapse);
            termsTextView.setText(descriptionText+"\n");
        }
        else
        {
            moreButton.setImageResource(R.drawable.more_text_expand);
            termsTextView.setText(descriptionText);
        }

        TextLayoutUtils.resizeFrame(dialog.findViewById(R.id.termsFrameLayout), termsTextView, maxHeight);
    }
    
    /**
     * Returns null for an in-progress craft whose end time has passed, and addEntries then skips
     * it. The end time is startTime in ms plus the duration from getCraftResourceCount times 1000.
     * For example, start 1,000,000 and duration 60 give 1,060,000, so at 1,030,000 the row shows
     * 30 seconds left. With no startTime or a duration of 0, the time label is left as laid out.
     */
    private View createEntryView(HashMap<String,Object> enchant, final int itemIndex, boolean isEnchant){
        LayoutInflater inflater = (LayoutInflater) c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.craft_building_item_cell, null, false);
        
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView1);
        TextView titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
        TextView descTextView = (TextView) itemView.findViewById(R.id.descTextView);
        TextView timeTextView = (TextView) itemView.findViewById(R.id.textView1);
        
        titleTextView.setVisibility(View.GONE);
        descTextView.setTextSize(12);
        
        final String name = (String)enchant.get("name");
        if (isEnchant){
            if(enchant.containsKey("startTime")){
                long startTime = CommonUtils.toLong(enchant.get("startTime"));
                long duration = resourceManager.getCraftResourceCount(name, "time");
                if(duration != 0){
                    long actTime = startTime + duration * 1000;
                    if(actTime < System.currentTimeMillis()){
                            return null;
                    }
                    else{
                        int timeLeft = (int)((actTime - System.currentTimeMillis()) / 1000);
                        timeTextView.setText(CommonUtils.formatDuration(timeLeft));
                    }
                }
            }
            
            descTextView.setText(Html.fromHtml(String.format("%1$s<br><b>%2$s</b>",
                    IslandGameManager.localize("craft_building_item_cell_pre_text"),
                    IslandGameManager.localize(resourceManager.getNameKey(name)))));
            startedIndices.add(itemIndex);
        }
        else{
            // A finished craft gets a take button. Tapping it collects the craft by name and
            // rebuilds the list at once.
            timeTextView.setText(IslandGameManager.localizeId(R.string.soc_action_take));
        
            RelativeLayout button = (RelativeLayout)itemView.findViewById(R.id.relativeLayout2);
            button.setBackgroundResource(R.drawable.quest_button_fix);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View b) {
                     craftBuilding.collectCraft(name);
                     refreshEntries();
                }
            });
            descTextView.setText(Html.fromHtml(String.format(
                    "<b>%s</b><br>%s",
                    IslandGameManager.localize(resourceManager.getNameKey(name)),
                    IslandGameManager.localize(resourceManager.getNameKey(name) + "_enchantDesc"))));
            takeIndices.add(itemIndex);
        }
        try {
            // A failed icon load is only logged, and the row is still returned.
            Bitmap icon = BitmapFactory.decodeStream(c.a.getAssets().open("icons/"+resourceManager.getLargeIconPath(name)));
            imageView.setImageBitmap(icon);
        } catch (Exception e) {
            Log.e("CraftItemWindow", "icon item lost"); 
        }
        
        return itemView;
    }
    
    /**
     * Called on each tick. It refreshes the timers of tracked rows and gathers the finished ones
     * first, because changing enchantEntries while its keySet is iterated would throw
     * ConcurrentModificationException. If the pulse flag is set, finished rows stay and keep their
     * last text. Otherwise their views and entries are removed, removeFinishedEnchants is called
     * and the list is rebuilt.
     */
    private void checkFinishedEntries(){
        ArrayList<View> completeArray = null;
        ArrayList<String> nameArray = null;
        
        for (String key : enchantEntries.keySet()){
            HashMap<String,Object> entry = (HashMap<String,Object>)enchantEntries.get(key); 
            int viewIndex = (Integer)entry.get("viewIndex");
            // This lookup depends on viewIndex matching the child position. It does, because
            // tracked rows come first and every removal is followed by a full rebuild.
            View viewEntry = itemsLayout.getChildAt(viewIndex);
            HashMap<String,Object> enchant = (HashMap<String,Object>)entry.get("enchant");
            // An entry without startTime has no timer and is never treated as finished here.
            if (!enchant.containsKey("startTime")) continue;
            long startTime = CommonUtils.toLong(enchant.get("startTime"));
            if (updateEntryTimer(viewEntry, startTime, key)){
                if (completeArray == null){
                    completeArray = new ArrayList<View>();
                    nameArray = new ArrayList<String>();
                }
                completeArray.add(viewEntry);
                nameArray.add(key);
            }
        }
        if (completeArray != null){
            if(!craftBuilding.isPulseFlag()){
                for (View v : completeArray){
                    itemsLayout.removeView(v);
                }
                for (String ss : nameArray){
                    enchantEntries.remove(ss);
                }
            }
            completeArray.clear();
            nameArray.clear();

            if(!craftBuilding.isPulseFlag()){
                craftBuilding.removeFinishedEnchants();
                refreshEntries();
            }
        }
        // After a rebuild this reflects the fresh entries; while the pulse flag is set it still
        // counts finished rows.
        hasEnchants = enchantEntries.size() > 0;
    }
    
    // Updates the remaining time of an entry; returns true once the craft has finished
    private boolean updateEntryTimer(View viewEntry, long startTime, String name){
        // Returns false when the duration is 0, so such crafts never finish here. The label is
        // only written while time remains, and integer division drops partial seconds.
        boolean result = false;
        TextView timeTextView = (TextView)viewEntry.findViewById(R.id.textView1);
        long duration = resourceManager.getCraftResourceCount(name, "time");
        int timeLeft = 0;
        if (duration != 0) {
            long actTime = startTime + duration * 1000;
            if (actTime < System.currentTimeMillis()) {
                result = true;
            }
            else {
                timeLeft = (int) ((actTime - System.currentTimeMillis()) / 1000);
                timeTextView.setText(CommonUtils.formatDuration(timeLeft));
            }
        }
        return result;
    }
    
    private void onTick(){
        checkFinishedEntries();
    }
}
