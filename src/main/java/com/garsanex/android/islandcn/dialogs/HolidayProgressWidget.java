/*
 * Shows a modal dialog for a timed holiday event: a countdown, the resources and buildings the
 * event asks for, and buttons to build the award building, open info or buy what is missing. The
 * static show method keeps one dialog at a time and builds the widget on a posted Runnable; the
 * constructor reads the event's plist form, wires the buttons and fills both lists. A one-thread
 * scheduler calls updateTimer each second, which posts text and colour changes back to the UI
 * thread and closes the dialog when the count reaches zero. A "NotifyUpdateWindows" listener
 * rebuilds the resource rows while the dialog is open, and the dismiss listener stops the timer,
 * clears the static flags and removes that listener.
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
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class HolidayProgressWidget {
    /**
     * Shared by every instance: set in show before the dialog exists and cleared on dismiss,
     * cancel, close, build or building purchase, so a second show call in between does nothing.
     */
    private static boolean showing = false;
    private static boolean pendingUpdate = false;
    /**
     * Built when the field initialises, before the constructor body runs, so every listener and
     * view lookup below works on this one themed dialog.
     */
    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
    private NotificationListener updateListener;
    private ScheduledThreadPoolExecutor timer;
    private TextView timerText;
    /**
     * Boxed count of seconds still to show; the constructor's first updateTimer call runs before
     * the scheduler starts, so only one thread changes it at a time.
     */
    private Long secondsLeft;
    private long startTime;

    LinearLayout buildingsLayout;
    LinearLayout resourcesLayout;
    ArrayList<String> buildings;
    ArrayList<Object> resources;

    private long endTime;
    private long duration;

    /**
     * Only the first call while no dialog is up goes on; the flag is set at once, not when the
     * Runnable runs, so two quick calls cannot queue two widgets.
     */
    public static void show(final long seconds, final String entry) {
        if (!showing) {
            showing = true;

            c.g().d().post(new Runnable(){
                @Override
                public void run() {
                    new HolidayProgressWidget(seconds, entry);
                }
            });
        }
    }


    /**
     * Expects the event form config/event_forms/<entry>.plist to hold an "interface" map, a
     * "buttons" map with "buildings" and "resources" lists, and a top-level "award" building key.
     */
    public HolidayProgressWidget(long seconds, final String entry) {
        dialog.setContentView(R.layout.holiday_progress_view);
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                // timer is null here once updateTimer has counted to zero and shut it down itself,
                // so the check keeps that path from failing.
                try {
                    if (timer != null) {
                        timer.shutdownNow();
                    }
                }catch (Exception e){}

                showing = false;
                pendingUpdate = false;
                // Without this the notification centre would keep calling populateResources on
                // views of a dialog that is gone.
                NotificationCenter.getInstance().removeListener(updateListener);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                // Only the flags are reset here; stopping the timer and removing the listener
                // happen in the dismiss listener.
                showing = false;
                pendingUpdate = false;
            }
        });

        // Any "NotifyUpdateWindows" post, for example after a resource purchase, redraws the
        // resource rows so counts and buy targets stay current.
        updateListener = new NotificationListener("NotifyUpdateWindows"){
            @Override
            public void onNotification(Object data1, Object data2) {
                populateResources();
            }
        };
        NotificationCenter.getInstance().addListener(updateListener);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView description = (TextView) dialog.findViewById(R.id.event_description);
        ImageView eventIcon = (ImageView) dialog.findViewById(R.id.event_icon);
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.mainwindow);
        buildingsLayout = (LinearLayout) dialog.findViewById(R.id.linear_building);
        resourcesLayout = (LinearLayout) dialog.findViewById(R.id.linear_resources);
        ImageView bottomImage = (ImageView)dialog.findViewById(R.id.bottom_image);

        // The activation time is divided by 1000 so it can be compared with endTime and with the
        // current time in seconds in updateTimer's progress ratio.
        startTime = (ServiceLocator.getItemRegistry().findByName(entry)).getActivationTime() / 1000;
        endTime = (ServiceLocator.getItemRegistry().findByName(entry)).getTimeEnd();
        duration = endTime - startTime;

        timerText = (TextView) dialog.findViewById(R.id.timerTextView);
        secondsLeft = seconds;
        // The first call decrements right away, so a seconds value of 90 shows 89 before the
        // scheduler's first tick one second later.
        updateTimer();

        timer = new ScheduledThreadPoolExecutor(1);
        // The task runs on the executor's thread, not the UI thread, which is why updateTimer
        // touches views only through runOnUiThread.
        timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        GameFileStream eventFile = new GameFileStream(String.format("config/event_forms/%s.plist", entry), 0);
        HashMap<String, Object> actionSelector = new HashMap<String, Object>();
        // The plist is parsed into nested maps and lists; the casts below assume those keys exist
        // with those types, and a missing "interface" or "buttons" map throws here.
        actionSelector = org.cocos2d.utils.g.a(eventFile.getStream());

        HashMap<String, Object> interfaceDescription = new HashMap<String, Object>();
        interfaceDescription = (HashMap<String, Object>) actionSelector.get("interface");
        buildings = (ArrayList<String>) ((HashMap<String, Object>)actionSelector.get("buttons")).get("buildings");
        resources = (ArrayList<Object>) ((HashMap<String, Object>)actionSelector.get("buttons")).get("resources");

        String package_name = c.a.getPackageName();
        String sTitle = (String)interfaceDescription.get("title");

        title.setText(IslandGameManager.localize(sTitle));
        description.setText(IslandGameManager.localize((String)interfaceDescription.get("text")));

        GameEvent event = ServiceLocator.getItemRegistry().findByName(entry);
        // Opening the widget clears the event's new flag once and saves the game so the cleared
        // flag is kept.
        if (event != null && event.isNew()) {
            event.setNew(false);
            ServiceLocator.getGameController().saveGame();
        }

        try {
            // A missing or unreadable icon asset is logged and leaves the layout's default image
            // in place instead of stopping the dialog.
            eventIcon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open((String)interfaceDescription.get("icon"))));
        } catch (Exception e) {
            Log.e("HolidayProgressWidow", "lost icon");
        }

        try {
            // Get resource ID.
            int id = c.a.getResources().getIdentifier((String)interfaceDescription.get("background"), "drawable", package_name);
            // Set it as the layout background.
            background.setBackgroundResource(id);
        } catch (Exception e) {
            Log.e("HolidayProgressWidow", "lost background");
        }

        try {
            String bottomImageKey = (String)interfaceDescription.get("bottom_image");
            // The bottom image stays at the layout's own visibility unless the key is present and
            // resolves to a drawable; getIdentifier returns 0 for an unknown name.
            if (bottomImageKey != null) {
                int bottomImageId = c.a.getResources().getIdentifier(bottomImageKey, "drawable", package_name);
                if (bottomImageId != 0) {
                    bottomImage.setImageResource(bottomImageId);
                    bottomImage.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        Button infoButton = (Button)dialog.findViewById(R.id.info);
        final String award = (String)actionSelector.get("award");
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the award building's info with the same key the build button places.
                BuildingInfoDialog.showUnlocked(award, true);
            }
        });

        final String _title = sTitle;
        ((Button) dialog.findViewById(R.id.build_event_buiding)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Building goes ahead only when every resource target and every listed building is
                // done and the registry allows the award; otherwise the player gets an alert whose
                // text key is the entry name plus "EventNotDone".
                if (allRequirementsMet()) {
                    if (ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(award)) {
                        SoundPlayer.play(R.raw.mouse_click);
                        // The shop is hidden first, then the award key is sent as the second data
                        // argument of "ActionPlaceBuilding" to start placing it.
                        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
                        NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, award);
                    }
                } else {
                    AlertDialogHelper.show(IslandGameManager.localize(_title), IslandGameManager.localize(String.format("%sEventNotDone", entry)), c.g().b().getString(R.string.buttonOkText), null);
                }

                // The dialog closes whichever branch ran, including when canBuild refuses.
                dialog.dismiss();
                showing = false;
            }
        });

        ((Button)dialog.findViewById(R.id.cancel_event_button)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                close();
            }
        });

        populateResources();
        populateBuildings();

        dialog.show();
    }

    private void populateBuildings() {
        LayoutInflater inflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old rows are removed first so a later call does not add the buildings twice.
        buildingsLayout.removeAllViews();

        for (final String building : buildings) {
            View rList = inflater.inflate(R.layout.building_button, buildingsLayout, false);

            ImageView icon = (ImageView) rList.findViewById(R.id.image_building);
            TextView status = (TextView) rList.findViewById(R.id.status_building);
            TextView title = (TextView) rList.findViewById(R.id.title_building);
            Button buyButton = (Button)rList.findViewById(R.id.button_buy_building);

            try {
                Bitmap bliting;

                AchievementManager achievementManager = AchievementManager.getInstance();
                // A building counts as done when its "count_total_<key>" achievement counter is
                // above zero; that choice picks the "_enable" or "_disable" icon, green or red
                // status text and the bought or buy label.
                long total = achievementManager.getCounter("count_total_" + building);
                if (total > 0) {
                    bliting = BitmapFactory.decodeStream(c.a.getAssets().open("event_building_icons/" + building + "_enable.png"));
                    status.setTextColor(Color.argb(255, 0, 153, 0));
                    status.setText(c.a.getResources().getString(R.string.buttonBuyedText));
                    buyButton.setClickable(false);
                } else {
                    bliting = BitmapFactory.decodeStream(c.a.getAssets().open("event_building_icons/" + building + "_disable.png"));
                    status.setTextColor(Color.argb(255, 153, 0, 0));
                    status.setText(c.a.getResources().getString(R.string.buttonBuyText));
                }

                icon.setImageBitmap(bliting);
            } catch (Exception e) {
                // A missing icon asset skips the rest of this block, so the status text and colour
                // may keep the layout's defaults for that row.
                e.printStackTrace();
            }

            String package_name = c.a.getPackageName();
            // The row title is the string resource named exactly like the building key.
            title.setText(c.a.getResources().getIdentifier(building, "string", package_name));

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyBuilding(building);
                }
            });

            buildingsLayout.addView(rList);
        }
    }

    private void populateResources() {
        LayoutInflater inflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

        // Clearing first lets the notification listener call this again and again without
        // duplicating rows.
        resourcesLayout.removeAllViews();

        for(int i = 0; i < resources.size(); i++){
            // Each list entry is a map from resource key to required amount; one entry may hold
            // several keys, and each key gets its own row.
            HashMap t = (HashMap)resources.get(i);

            Set keys = t.keySet();
            Iterator keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                final String resourceKey = (String)keyIterator.next();
                final int resourceCount = ((Integer)t.get(resourceKey)).intValue();

                // Keys whose required amount is 0 get no row, though allRequirementsMet still
                // checks them.
                if (resourceCount != 0) {
                    View rList = inflater.inflate(R.layout.resources_button_2, resourcesLayout, false);

                    Button buyButton = (Button) rList.findViewById(R.id.button_buy_building);
                    ImageView icon = (ImageView) rList.findViewById(R.id.image_resources);
                    TextView resourceTitle = (TextView) rList.findViewById(R.id.title_resources);
                    TextView countResources = (TextView) rList.findViewById(R.id.count);

                    Bitmap bliting;
                    try {
                        bliting = BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + resourceManager.getLargeIconPath(resourceKey)));
                        icon.setImageBitmap(bliting);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String key = resourceManager.getNameKey(resourceKey);
                    c.a.getResources().getIdentifier(key, "string", c.a.getPackageName());

                    resourceTitle.setText(IslandGameManager.localize(key));

                    int count = (int) resourceManager.getCount(resourceKey);
                    String text = "";
                    int color;

                    // Below target the row shows progress such as "2/5" in crimson; at or above it
                    // shows the collected text in green.
                    if (count < resourceCount) {
                        text = new StringBuilder().append(count).append("/").append(resourceCount).toString();
                        color = Color.argb(255, 220, 20, 60);
                    } else {
                        text = c.a.getResources().getString(R.string.resource_collected);
                        color = Color.argb(255, 0, 153, 0);
                    }
                    countResources.setTextColor(color);
                    countResources.setText(text);

                    // The shortfall, e.g. 5 needed and 2 held gives 3, is what the buy button asks
                    // for; rows already met get no click handler at all.
                    final int countForBuy = resourceCount - count;
                    if (countForBuy > 0) {
                        buyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                buyResource(resourceKey, countForBuy);
                            }
                        });
                    }

                    resourcesLayout.addView(rList);
                }
            }
        }

    }

    /**
     * Used by the cancel button and by the countdown reaching zero; dismiss also runs the dismiss
     * listener that stops the timer and removes the notification listener.
     */
    private void close() {
        SoundPlayer.play(R.raw.mouse_click);

        dialog.dismiss();
        showing = false;
    }

    private void buyBuilding(final String buildingKey) {
        SoundPlayer.play(R.raw.mouse_click);

        // The building's resource dialog opens before this one closes, so that dialog comes up as
        // the event dialog goes.
        ResourcesInfoDialog.show(buildingKey);
        dialog.dismiss();
        showing = false;
    }

    private void buyResource(final String resourceKey, final int resourceCount) {
        // The price value becomes the id for the roll-time lookup and for the slider dialog.
        final int id = GameData.getPrice(resourceKey);
        final int maxCount = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(id);
        // The slider starts at the smaller of the shortfall and the maximum, e.g. shortfall 12
        // with a maximum of 10 gives 10; both values passed to the slider are that number.
        int defaultCount = (resourceCount >= maxCount) ? maxCount : resourceCount;
        ResourceSliderDialog.show(resourceKey, id, defaultCount, defaultCount);
    }

    /**
     * True only when every listed resource amount is held and every listed building has a counter
     * above zero; with both lists empty it stays true.
     */
    private boolean allRequirementsMet() {
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        boolean result = true;
        for(int i = 0; i < resources.size(); i++){
            HashMap t = (HashMap)resources.get(i);

            Set keys = t.keySet();
            Iterator keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                String resourceKey = (String)keyIterator.next();
                int resourceCount = ((Integer)t.get(resourceKey)).intValue();

                // The non-short-circuit & still runs getCount for every key after a failure, but a
                // single false keeps the result false.
                result = result & (resourceManager.getCount(resourceKey) >= resourceCount);
            }
        }

        AchievementManager achievementManager = AchievementManager.getInstance();
        for (final String building : buildings) {
            result = result & (achievementManager.getCounter(String.format("count_total_%s", building)) > 0);
        }

        return result;
    }

    private void updateTimer(){
        // Counting down before the check means a start value of 1 hits zero on the very first
        // call.
        secondsLeft--;
        // Clamping keeps the count at zero if it was already zero or below, so it never goes
        // negative.
        secondsLeft = Math.max(secondsLeft, 0L);
        if(secondsLeft == 0){
            // Shutting down and closing are posted to the UI thread because the scheduler thread
            // calls this method.
            c.g().b().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try {
                        timer.shutdownNow();
                        timer = null;
                        close();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } else {
            long range =  endTime - startTime;
            // k is the share of the event window still left, in percent, from the wall clock in
            // seconds, not from secondsLeft; e.g. start 1000, end 2000, now 1700 gives 30.
            double k = ( (double)(endTime - System.currentTimeMillis() / 1000) / (double)range ) * 100;

            ColorStateList tc = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            // Above 40 percent left the text is green, from 40 down to just over 10 it is yellow,
            // and 10 or less is red; the example's 30 gives yellow.
            if (k > 40) {
                tc = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (k<=40 && k>10) {
                tc = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (k<=10) {
                tc = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // With no end time set the ratio is not used and the colour is forced to yellow.
            if (endTime == 0) {
                tc = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            // The colour is copied into a final local so the posted Runnable can read it after tc
            // changes in later calls.
            final ColorStateList capturedColor = tc;
            // Counts above one day (86400 seconds) go through TimeFormatter with its flag set;
            // shorter ones use CommonUtils.formatDuration.
            final String timeText = (secondsLeft.intValue() > 24 * 3600) ? TimeFormatter.format(secondsLeft.intValue(), true) : CommonUtils.formatDuration(secondsLeft.intValue());
            c.g().b().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(capturedColor);
                }
            });
        }
    }

}
