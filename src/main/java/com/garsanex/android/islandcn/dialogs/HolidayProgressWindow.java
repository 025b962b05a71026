/*
 * Shows a holiday-event progress dialog built from the event's form plist. Its "interface" map
 * supplies the title, text, icon and background, and its "cell" map supplies parallel lists of
 * buildings and resources, one row per stage. The static show method blocks a second window
 * through the opening flag, then builds the instance from a posted Runnable. The constructor loads
 * both configs, starts a one-second countdown that recolors the timer and closes the dialog at
 * zero, builds the rows, shows the dialog and registers two notification listeners. Dismissal
 * shuts the timer down, removes both listeners and clears opening. Stage progress comes from
 * isBuildingUnlocked, and rows are rebuilt after a confirmed purchase or a matching notification.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HolidayProgressWindow
{
    /**
     * Static guard shared by all instances: it is set in show and cleared only after a dismissal,
     * so any show call made while a window is pending or open returns at once.
     */
    private static boolean opening = false;
    /**
     * Set from the remaining time when the window is built: true when it was already zero or less.
     */
    private static boolean timeUp = false;
    /**
     * Parallel to resources: resources.get(i) is what row i collects, and the amount needed is
     * read from buildings.get(i + 1). The last building gets no row of its own and is the final
     * event building.
     */
    private ArrayList<String> buildings = new ArrayList<String>();
    private ArrayList<String> resources = new ArrayList<String>();
    /**
     * Counted down by one on each updateTimer call and clamped at zero, independent of the wall
     * clock.
     */
    private long remainingSeconds;
    /**
     * startTime and endTime are in seconds, since updateTimer compares them with currentTimeMillis
     * / 1000; they only pick the timer color.
     */
    private long startTime;
    private long endTime;
    private TextView timerText;
    private ScheduledThreadPoolExecutor timerExecutor;
    private NotificationListener hideListener;
    private NotificationListener boughtListener;
    /**
     * Static and overwritten by every show call; it prefixes the localization keys for titles and
     * stage texts.
     */
    private  static String eventId;
    /**
     * Set while a purchase confirmation is open, so a second tap cannot open another one; all
     * three dialog callbacks clear it.
     */
    boolean buying = false;
    LinearLayout rowContainer;
    private Dialog dialog;

    /**
     * Sets opening and eventId before posting, so a repeated call made before the Runnable runs is
     * already rejected.
     */
    public static void show(final long remaining, final long start, final long end, final String event, final boolean motivate, final boolean strict){
        if(opening)
            return;
        opening = true;
        eventId = event;
        org.cocos2d.g.c.g().d().post(new Runnable() {
            @Override
            public void run() {
                // The instance is not stored; the dialog and its listeners keep it reachable.
                HolidayProgressWindow holidayProgressWindow = new HolidayProgressWindow(remaining, start, end, event, motivate, strict);
            }
        });
    }

    private HolidayProgressWindow(final long remaining, final long startTime, final long endTime, final String event, final boolean motivate,final boolean strict){
        this.endTime = endTime;
        this.startTime = startTime;
        dialog = new Dialog(org.cocos2d.g.c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.holiday_progress_view_2);
        // Cleanup runs on every dismissal path: the close button, timer expiry and the hide
        // notification.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    // Any exception from stopping the timer is swallowed so the listener removal
                    // below still runs.
                    timerExecutor.shutdownNow();
                } catch (Exception e) {
                }
                NotificationCenter.getInstance().removeListener(hideListener);
                NotificationCenter.getInstance().removeListener(boughtListener);
                // opening is cleared through a Runnable handed to d().a rather than directly, so
                // show stays blocked until that Runnable runs.
                org.cocos2d.g.c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        opening = false;
                    }
                });
            }
        });
        final TextView desTxt = (TextView)dialog.findViewById(R.id.event_description);
        final TextView headTxt = (TextView)dialog.findViewById(R.id.title);
        final RelativeLayout mainLayout = (RelativeLayout)dialog.findViewById(R.id.mainwindow);
        final ImageView icon = (ImageView)dialog.findViewById(R.id.event_icon);
        timerText = (TextView)dialog.findViewById(R.id.region_disc_timer);

        HashMap<String, Object> config = new HashMap<String, Object>();
        // The form plist is config/event_forms/<event>.plist; its "interface" and "cell" maps are
        // cast without checks, so both must exist.
        config = org.cocos2d.utils.g.a(new GameFileStream(String.format("config/event_forms/%s.plist",event), 0).getStream());

        HashMap<String, Object> interfaceMap = new HashMap<String, Object>();
        interfaceMap = (HashMap<String, Object>)config.get("interface");
        final ImageView bottomImage = (ImageView)dialog.findViewById(R.id.bottom_image);

        HashMap<String, Object> celMap = new HashMap<String, Object>();
        celMap = (HashMap<String, Object>)config.get("cell");
        buildings = (ArrayList<String>)celMap.get("buildings");
        resources = (ArrayList<String>)celMap.get("resources");
        rowContainer = (LinearLayout)dialog.findViewById(R.id.linearLayout1);

        // A null lookup result simply skips the flag update.
        GameEvent e = ServiceLocator.getItemRegistry().findByName(event);
        // Opening the window clears the event's new flag and saves the game.
        if(null != e && e.isNew()) {
            e.setNew(false);
            ServiceLocator.getGameController().saveGame();
        }

        try {
            // The icon asset is "<icon>.png" from the interface map; if it fails to load, an error
            // is logged and the layout's default stays.
            icon.setImageBitmap(BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open((String)interfaceMap.get("icon") + ".png")));
        } catch (Exception e1) {
            Log.e("HolidayProgressWidow", "lost icon");
        }

        try{
            // The background is looked up by drawable name; a failed lookup is logged and does not
            // stop the window.
            mainLayout.setBackgroundResource(org.cocos2d.g.c.a.getResources().getIdentifier((String) interfaceMap.get("background"), "drawable", org.cocos2d.g.c.a.getPackageName()));
        }catch (Exception e1) {
            Log.e("HolidayProgressWidow", "lost background");
        }

        try{
            // The bottom image is optional: it becomes visible only when a name is given and it
            // resolves to a nonzero drawable id.
            String bottomImageStr = (String)interfaceMap.get("bottom_image");
            if(bottomImageStr != null) {
                int id = org.cocos2d.g.c.a.getResources().getIdentifier(bottomImageStr, "drawable", org.cocos2d.g.c.a.getPackageName());
                if(id != 0){
                    bottomImage.setImageResource(id);
                    bottomImage.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e1) {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        headTxt.setText(IslandGameManager.localize((String)interfaceMap.get("title")));
        desTxt.setText(IslandGameManager.localize((String) interfaceMap.get("text")));

        Button closeButton = (Button)dialog.findViewById(R.id.cancel_event_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindow();
            }
        });
        // Computed once here, so this button keeps the stage count from opening time even after
        // the rows are rebuilt.
        final int completed = getCompletedStage();
        Button buildEventButtong = (Button)dialog.findViewById(R.id.build_event_buiding);
        buildEventButtong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // completed is the index + 1 of the last unlocked building, so the final building
                // opens once the one before it is unlocked; with four buildings, completed must be
                // at least 3.
                if(completed < buildings.size() - 1)
                    AlertDialogHelper.show(IslandGameManager.localize(eventId + "DayTitle"), IslandGameManager.localize(eventId + "DayEventNotDone"), null, null, IslandGameManager.localize("buttonOkText"), null);
                else
                    ResourcesInfoDialog.show(buildings.get(buildings.size() - 1));
            }
        });

        ((Button) dialog.findViewById(R.id.info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always shows the final building, whatever the progress.
                BuildingInfoDialog.showUnlocked(buildings.get(buildings.size() - 1), true);
            }
        });



        buildingConfig = new HashMap<String, Object>();
        // Loaded before buildRows runs, because getResourceRequirement reads each building's
        // "resources" map from it.
        buildingConfig = org.cocos2d.utils.g.a(new GameFileStream("config/map1_buildings.plist", 0).getStream());

        remainingSeconds = remaining;
        if (remainingSeconds <= 0) {
            timeUp = true;
        } else {
            timeUp = false;
        }

        // The first call runs before the executor exists: it fills in the text at once and takes
        // one second off, so 60 shows as 59.
        updateTimer();

        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // Ticks on the executor's own thread; updateTimer posts its view changes with
        // runOnUiThread.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);



        buildRows(motivate, strict);
        dialog.show();

        // Any "ActionValentineWindowHide" notification closes this window.
        hideListener = new NotificationListener("ActionValentineWindowHide") {
            @Override
            public void onNotification(Object o, Object o1) {
                dialog.dismiss();
            }
        };
        NotificationCenter.getInstance().addListener(hideListener);
        boughtListener = new NotificationListener("NotifyHolidayResourcesBought") {
            @Override
            public void onNotification(Object o, Object o1) {
                // The notification payload is cast to String; only these four resource names
                // trigger a rebuild of the rows.
                String notificationInfo = (String)o1;
                if (notificationInfo.equals("horseshoe")
                        || notificationInfo.equals("rainbow")
                        || notificationInfo.equals("buckle")
                        || notificationInfo.equals("shorts")) {
                    buildRows(motivate, strict);
                }

            }
        };

        NotificationCenter.getInstance().addListener(boughtListener);
    }

    /**
     * Each call removes one second. At zero it stops the executor and dismisses the dialog;
     * otherwise it posts the new text and a color for the share of event time still left.
     */
    private void updateTimer() {
        remainingSeconds = remainingSeconds - 1;
        remainingSeconds = Math.max(remainingSeconds, 0);

        if (remainingSeconds <= 0) {
            try {
                timerExecutor.shutdownNow();
            } catch (Exception e) {
            }
            org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();


                }
            });

        } else {
            final String timeText = CommonUtils.formatDuration((int) remainingSeconds);

            // Share of the event time that is still left, in percent
            long totalTime = endTime - startTime;
            // Percentage of the span still remaining; for example, start 1000, end 2000 and now
            // 1700 give 300 / 1000 * 100 = 30, which falls in the yellow band.
            double percentTime = (double)(endTime - System.currentTimeMillis() / 1000) / (double) totalTime * 100;
            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            // Above 40 is green, from 10 to 40 is yellow, and 10 or below is red.
            if (percentTime > 40)
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            else if (percentTime <= 40 && percentTime > 10)
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            else if (percentTime <= 10)
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));

            // An endTime of zero forces yellow whatever the percentage came to.
            if (endTime == 0)
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            final ColorStateList finalColor = color;
            org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(finalColor);
                }
            });
        }
    }

    /**
     * Returns the index + 1 of the last unlocked building in list order, not a count; gaps are
     * ignored, so with indexes 0 and 2 unlocked and 1 locked it returns 3. With no building
     * unlocked it returns 0.
     */
    private int getCompletedStage(){
        int completed = 0;
        for (int i = 0;i<buildings.size();i++)
        {
            String building = buildings.get(i);
            boolean unlocked = isBuildingUnlocked(building);
            if (unlocked)
                completed = i+1;
        }

        return completed;
    }

    /**
     * Rebuilds every stage row from current resource counts and unlock state; it runs at
     * construction, after a confirmed purchase and on a matching notification.
     */
    private void buildRows(final boolean motivate,final boolean strict){
        LayoutInflater inflater = (LayoutInflater)org.cocos2d.g.c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clears the old rows first so that a rebuild does not add duplicates.
        rowContainer.removeAllViews();

        // Runs size - 1 rows because each row reads the requirement from the next building.
        for(int i = 0;i < buildings.size() - 1;i++)
        {
            RelativeLayout buttonRow = (RelativeLayout)inflater.inflate(R.layout.holiday_button, rowContainer, false);

            final ImageView resourcesImg   = (ImageView)buttonRow.findViewById(R.id.resources_img);
            // With motivate set, the resource icon, count and line start hidden, but the unlock
            // branches below may set them visible again.
            if(motivate){
                resourcesImg.setVisibility(View.INVISIBLE);
            }

            ImageView resourcesComplite = (ImageView)buttonRow.findViewById(R.id.resources_complete);

            ImageView buildingImg = (ImageView)buttonRow.findViewById(R.id.building_img);
            TextView resourcesCount = (TextView)buttonRow.findViewById(R.id.resources_count);
            if(motivate){
                resourcesCount.setVisibility(View.INVISIBLE);
            }

            ImageView lineLimeter = (ImageView)buttonRow.findViewById(R.id.line_layout);
            if(motivate){
                lineLimeter.setVisibility(View.INVISIBLE);
            }

            TextView buildingText = (TextView)buttonRow.findViewById(R.id.building_txt);
            Button buyBtn = (Button)buttonRow.findViewById(R.id.buy_btn);



            ImageView arrow = (ImageView)buttonRow.findViewById(R.id.arrow);

            String buildingName = buildings.get(i);
            final String resName = resources.get(i);
            // Recomputed for every row, but gives the same value each time; the click listeners
            // capture it.
            final int completed= getCompletedStage();
            final int  rowIndex = i;
            final boolean finalStrict = strict;
            // Reads counts at click time and offers to buy exactly the shortfall, required minus
            // owned.
            resourcesImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int counter = (int)ServiceLocator.getSessionInfo().getResources().getCount(resources.get(rowIndex));
                    int required = getResourceRequirement(buildings.get(rowIndex + 1), resources.get(rowIndex));
                    String res = resources.get(rowIndex);

                    buyResources(res, required - counter, motivate, finalStrict);
                }
            });

            // The first row, when motivate is off, opens the simple building info instead of the
            // resource dialog.
            if(i <= 0 && !motivate){
                buyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BuildingInfoDialog.showSimple(buildings.get(0));
                    }
                });
            }
            else{
                final  int stageIndex = i;
                buyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In strict mode, stage stageIndex is blocked until completed >=
                        // stageIndex, meaning the building before it is unlocked; the message
                        // names that building and the 1-based stage number.
                        if(strict) {
                            if (completed < stageIndex)
                                AlertDialogHelper.show(IslandGameManager.localize(eventId + "DayTitle"), String.format(IslandGameManager.localize(eventId + "DayStageNotStarted"), stageIndex + 1, IslandGameManager.localize(buildings.get(stageIndex - 1))), null, null, IslandGameManager.localize("buttonOkText"), null);
                            else
                                ResourcesInfoDialog.show(buildings.get(stageIndex));
                        }
                        else
                            ResourcesInfoDialog.show(buildings.get(stageIndex));

                    }
                });
            }

            // The first row has no predecessor, so its arrow is hidden.
            if(i == 0) {
                arrow.setVisibility(View.GONE);
            }
            else {
                arrow.setVisibility(View.VISIBLE);
            }

            // Locked look applies only when this building is not unlocked and no later building is
            // either; with i = 1, completed must be 2 or less.
            if(!isBuildingUnlocked(buildingName) && completed <= i+1){
                try {
                    buildingImg.setImageBitmap(BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("event_building_icons/" +buildingName + "_disable.png")));
                } catch (Exception e1) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }
                resourcesImg.setVisibility(View.INVISIBLE);
                resourcesCount.setVisibility(View.INVISIBLE);
                lineLimeter.setVisibility(View.INVISIBLE);

                buildingText.setText(String.format(IslandGameManager.localize(eventId + "DayStageNotStarted"), i+1, IslandGameManager.localize(buildingName)));
                resourcesComplite.setVisibility(View.INVISIBLE);
            }
            else{
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("event_building_icons/" +buildingName + "_enable.png"));
                    bmp.setDensity(480);
                    buildingImg.setImageBitmap(bmp);

                } catch (Exception e1) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }
                try {
                    // The resource icon asset is icons/resources/<resource>_event.png.
                    resourcesImg.setImageBitmap(BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open("icons/resources/" + resName + "_event.png")));
                } catch (Exception e1) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }

                long hasRes = ServiceLocator.getSessionInfo().getResources().getCount(resName);
                int requiredRes = getResourceRequirement(buildings.get(i + 1), resName);
                resourcesCount.setVisibility(View.VISIBLE);
                resourcesCount.setText(String.valueOf(hasRes) + "/" + String.valueOf(requiredRes));
                // Shortfall while the next building (index i + 1) is still locked, that is
                // completed < i + 2: show the buy icon and a red count. Otherwise the row is
                // marked complete.
                if(hasRes < requiredRes && completed < i+2){
                    resourcesImg.setVisibility(View.VISIBLE);
                    resourcesCount.setVisibility(View.VISIBLE);
                    lineLimeter.setVisibility(View.VISIBLE);
                    resourcesCount.setTextColor(Color.argb(255, 220, 20, 60));
                    resourcesComplite.setVisibility(View.INVISIBLE);

                    buildingText.setText(IslandGameManager.localize(eventId + "DayStageProgress_" + String.valueOf(i+1)));
                }
                else {
                    resourcesCount.setVisibility(View.INVISIBLE);
                    lineLimeter.setVisibility(View.INVISIBLE);
                    resourcesImg.setVisibility(View.INVISIBLE);
                    resourcesComplite.setVisibility(View.VISIBLE);

                    buildingText.setText(IslandGameManager.localize(eventId + "DayStageCompleted_" + String.valueOf(i+1)));
                }

            }

            buttonRow.requestLayout();
            rowContainer.addView(buttonRow);
        }
    }

    /**
     * Prices the purchase as the resource's "money2" field times count, matching on "name"; with
     * no match the price stays 0.
     */
    private void buyResources(String res, int count, final boolean movivate, final boolean strict){
        GameData.getInstance();
        ArrayList<Object> resources = GameData.getResourceList();
        final String resName = res;
        final int resCount = count;
        int price = 0;
        for(Object resourceObject : resources){
            HashMap<String, Object> resource = (HashMap<String, Object>)resourceObject;
            if(((String)resource.get("name")).equals(resName)){
                price = Integer.parseInt((String)resource.get("money2")) * count;
                break;
            }
        }
        final int finalPrice = price;
        // Ignored while another confirmation is open.
        if(!buying) {
            // The check is given the negated price. When it fails, the not-enough-money window
            // appears only for a positive price, so a zero or negative count shows nothing.
            if(!ServiceLocator.getSessionInfo().canAffordMoney2(-finalPrice)) {
                if (finalPrice>0)
                    WindowUtils.showNotEnoughMoney(1);
            }
            else {
                buying = true;
                String resourcesBuyingTitle = org.cocos2d.g.c.g().b().getString(R.string.resourcesBuyingTitle);
                String okText = org.cocos2d.g.c.g().b().getString(R.string.buttonOkText);
                String cancelText = org.cocos2d.g.c.g().b().getString(R.string.buttonCancelText);
                AlertDialogHelper.show(resourcesBuyingTitle, String.format(org.cocos2d.g.c.g().b().getString(R.string.resourcesBuyingText),
                                IslandGameManager.localize(ServiceLocator.getSessionInfo().getResources().getNameKey(resName)), resCount, finalPrice),
                        okText,
                        new AlertDialogHelper.Callback() {
                            @Override
                            public void onClick() {
                                SoundPlayer.play(R.raw.click_to_collect_profit);
                                // Confirming deducts the money, adds the resources, redraws the
                                // rows with the new counts and then releases the buying lock.
                                ServiceLocator.getSessionInfo().addMoney2(-finalPrice);
                                ServiceLocator.getSessionInfo().getResources().addResource(resName, resCount);
                                buildRows(movivate, strict);
                                buying = false;
                            }
                        }, cancelText, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        // Cancel, and the callback after it, only release the lock so that a new
                        // prompt can open.
                        buying = false;
                    }
                }, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        buying = false;
                    }
                });
            }
        }
    }

    /**
     * Dismissing here triggers the dismiss listener, which does all the cleanup.
     */
    private void closeWindow(){
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Map from building name to its config, loaded in the constructor; it is read only through
     * getBuildingResources.
     */
    private HashMap<String,Object> buildingConfig;

    /**
     * Returns the building's "resources" map from buildingConfig; the building must be present
     * there.
     */
    private HashMap<String, Object> getBuildingResources(String buildingName) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        HashMap<String, Object> buildingInfo = (HashMap<String, Object>)buildingConfig.get(buildingName);
        result = (HashMap<String, Object>)buildingInfo.get("resources");

        return result;
    }

    /**
     * Parses the requirement from its string value; a missing resource logs an error and yields 0,
     * so that row reads as already satisfied.
     */
    private int getResourceRequirement(String buildingName, String resourceName) {
        int requirement = 0;
        HashMap<String, Object> buildingResources = getBuildingResources(buildingName);
        if (buildingResources.containsKey(resourceName)) {
            requirement = Integer.valueOf((String)buildingResources.get(resourceName));
        } else {
            Log.e("ValentineWindow", "getResourcesError: resName not found:" + resourceName);
        }
        return requirement;
    }

    /**
     * A building counts as unlocked if the scene holds it in a state other than 0 or 1, or if its
     * achievement counter "count_total_<building>" is above zero; either source alone is enough.
     */
    private boolean isBuildingUnlocked(String building)
    {
        boolean result = false;
        Building b = (Building) ServiceLocator.getSceneHost().getBuildingList().findById(building);

        // States 0 and 1 do not count as unlocked
        if (b != null) {
            if (b.getState() != 0 && b.getState() != 1) {
                result = true;
            }
        }
        long count = AchievementManager.getInstance().getCounter("count_total_" + building);
        if (count > 0)
            result = true;

        return result;
    }

}
