/*
 * Shows a progress window for a timed holiday event, built from the event's plist form, which
 * lists the stages, the award building and the interface art. The static show() call opens at most
 * one window at a time and builds it inside a Runnable posted through c.g().d(). The constructor
 * loads the form and wires the buttons. It starts a one-thread timer that counts the remaining
 * seconds down and dismisses the window at zero, and it registers two NotificationCenter
 * listeners. The stage rows and the build button are rebuilt from live game state whenever
 * "NotifyUpdateWindows" is posted. Dismissal stops the timer, removes both listeners and clears
 * the static open flag.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class HolidayProgressDialog2 {
    /**
     * Static guard shared by all instances: show() does nothing while it is true, and only the
     * dismiss listener resets it.
     */
    private static boolean windowOpen = false;
    private static boolean timeExpired = false;
    /**
     * Static event key set by show(), used to build localization keys such as eventName +
     * "StageProgress_" + n.
     */
    private static String eventName;
    private long startTime;
    private long endTime;
    /**
     * Ordered stage maps read from the plist "stages" array; each has at least "type" and
     * "target", and may have "max_value", "buy", "logic" and "counter".
     */
    private ArrayList<HashMap<String, Object>> stages = new ArrayList<>();
    private Dialog dialog;
    private String awardId;
    private int completedStages = 0;
    boolean isClosing= false;
    LinearLayout stageContainer;
    private NotificationListener updateListener;
    private NotificationListener hideListener;
    private TextView timerText;
    /**
     * Countdown in seconds, decremented once per timer tick and never below 0.
     */
    private long remainingSeconds;
    /**
     * Single-thread executor that drives updateTimer once a second; it is shut down at zero and on
     * dismiss.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * seconds is the time left shown in the countdown. startTime and endTime only set the timer
     * colour; if no event of that name is registered, both stay 0 and the colour falls back to the
     * middle one.
     */
    public static void show(long seconds, final String eventKey) {
        if (windowOpen == false) {
            windowOpen = true;
            eventName = eventKey;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    GameEvent event;
                    long startTime = 0;
                    long endTime = 0;
                    event = ServiceLocator.getItemRegistry().findByName(eventKey);
                    if(event != null) {
                        // Activation time is divided by 1000 so it matches endTime, which
                        // updateTimer compares against the current time in seconds.
                        startTime = event.getActivationTime() / 1000;
                        endTime = event.getTimeEnd();
                    }
                    new HolidayProgressDialog2(seconds, startTime, endTime, eventKey, false, false);
                }
            });
        }
    }

    /**
     * Construction order matters: the dismiss listener and views are set up first, then the form
     * is loaded, the timer started and the stages drawn, and only then is the dialog shown and the
     * listeners registered.
     */
    private HolidayProgressDialog2(long seconds, long startTime, long endTime, String str, boolean b, boolean b2) {
        this.endTime =  endTime;
        this.startTime =  startTime;
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.holiday_progress_view_4);
        // Stops the timer first so no further tick touches the dismissed dialog, then clears the
        // open flag and unregisters both listeners inside a Runnable handed to c.g().d().a,
        // allowing the next show() call to open a new window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                try{ timerExecutor.shutdownNow(); } catch(Exception e) {};
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        windowOpen = false;
                        isClosing = false;
                        NotificationCenter.getInstance().removeListener(updateListener);
                        NotificationCenter.getInstance().removeListener(hideListener);
                    }
                });
            }
        });

        TextView eventDescription = (TextView) dialog.findViewById(R.id.event_description);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        RelativeLayout mainWindow = (RelativeLayout) dialog.findViewById(R.id.mainwindow);
        ImageView eventIcon = (ImageView) dialog.findViewById(R.id.event_icon);
        ImageView bottomImage = (ImageView) dialog.findViewById(R.id.bottom_image);

        timerText = (TextView) dialog.findViewById(R.id.region_disc_timer);

        HashMap<String, Object> interfaceConfig = new HashMap<>();
        HashMap<String, Object> eventProperties = new HashMap<>();
        GameFileStream stream;

        // Each event has its own form at config/event_forms/<eventKey>.plist; its "interface",
        // "stages" and "award" entries drive everything that follows.
        String temp = String.format("config/event_forms/%s.plist", str);
        stream = new GameFileStream(temp, 0);
        eventProperties = (HashMap<String, Object>) org.cocos2d.utils.g.a(stream.getStream());

        interfaceConfig = (HashMap<String, Object>) eventProperties.get("interface");
        stages = (ArrayList<HashMap<String, Object>>) eventProperties.get("stages");
        awardId = (String) eventProperties.get("award");

        stageContainer = (LinearLayout) dialog.findViewById(R.id.linearLayout1);

        // Opening the dialog marks the event as seen. The game is saved only when that flag
        // actually changes.
        GameEvent event = ServiceLocator.getItemRegistry().findByName(str);
        if(event != null && event.isNew()) {
            event.setNew(false);
            ServiceLocator.getGameController().saveGame();
        }

        // Falls back to "en" if the localized folder string cannot be read, which selects the
        // plain icon branch below.
        String localeLanguage = "en";
        try{
            localeLanguage = c.g().b().getString(R.string.localized_assets_folder);
        }catch (Exception e){
            e.printStackTrace();
        }
        String linkM = "";
        // For Russian the icon is tried as <icon>_ru.png first; if that asset fails to open,
        // <icon>.png is tried, and a second failure is only logged, leaving the icon empty.
        if(localeLanguage.equals("ru")){
            try{
                linkM = (String)interfaceConfig.get("icon") + "_ru.png";
                Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(linkM));
                eventIcon.setImageBitmap(bitmap);
            } catch (Exception e) {
                try{
                    linkM = (String)interfaceConfig.get("icon") + ".png";
                    Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(linkM));
                    eventIcon.setImageBitmap(bitmap);
                } catch (Exception e1) {
                    android.util.Log.e("HolidayProgressWidow", "lost icon: " + linkM);
                }
            }
        } else {
            try {
                linkM = (String) interfaceConfig.get("icon") + ".png";
                Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(linkM));
                 eventIcon.setImageBitmap(bitmap);
            } catch (Exception e) {
                android.util.Log.e("HolidayProgressWidow", "lost icon: " + linkM);
            }
        }

        String linkB = (String) interfaceConfig.get("background");
        try {
            // Background and bottom art are drawable names looked up by identifier at runtime; a
            // failure is logged and the window still opens.
            mainWindow.setBackgroundResource(c.a.getResources().getIdentifier(linkB, "drawable", c.a.getPackageName()));
        }  catch (Exception e) {
            android.util.Log.e("HolidayProgressWidow", "lost background: " + linkB);
        }

        String linkL = (String) interfaceConfig.get("bottom");
        try {
            bottomImage.setBackgroundResource(c.a.getResources().getIdentifier(linkL, "drawable", c.a.getPackageName()));
        }  catch (Exception e) {
            android.util.Log.e("HolidayProgressWidow", "lost bottom img: " + linkL);
        }
        titleView.setText(IslandGameManager.localize((String) interfaceConfig.get("title")));
        eventDescription.setText(IslandGameManager.localize((String) interfaceConfig.get("text")));

        Button btn = (Button)dialog.findViewById(R.id.cancel_event_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               close();
            }
        });
        Button infoButton= (Button)dialog.findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // The birthdayBasket event passes its own info text for the award; every other event
            // uses the standard unlocked-building info.
            if(str.equals("birthdayBasket"))  {
                BuildingInfoDialog.show(awardId, true, IslandGameManager.localizeId(R.string.birthdayBasket_cake_info));
            } else {
                BuildingInfoDialog.showUnlocked(awardId, true);
            }
            }
        });

        remainingSeconds = seconds;
        // Records whether the window opened with no time left.
        if(remainingSeconds <= 0) {
            timeExpired = true;
        } else {
            timeExpired = false;
        }
        // One tick runs immediately so the timer text is filled before the dialog appears. That
        // tick already subtracts one, so seconds = 60 first shows 59.
        updateTimer();
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // Later ticks run on the executor thread every 1000 ms after a 1000 ms delay; updateTimer
        // pushes its view changes back through runOnUiThread.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // Draws the build button and all stage rows before the dialog is shown.
        refreshBuildButton();
        dialog.show();

        // Another part of the game can close this window by posting "ActionValentineWindowHide".
        hideListener = new NotificationListener("ActionValentineWindowHide") {
            @Override
            public void onNotification(Object sender, Object param) {
               dialog.dismiss();
            }
        };
        NotificationCenter.getInstance().addListener(hideListener);
        // "NotifyUpdateWindows" triggers a full redraw of the button and stages, so progress
        // changes made while the window is open show up.
        updateListener = new NotificationListener("NotifyUpdateWindows") {
            @Override
            public void onNotification(Object sender, Object param) {
                refreshBuildButton();
            }};
            NotificationCenter.getInstance().addListener(updateListener);
    }

    /**
     * Called once from the constructor and then from the executor thread. It decrements and clamps
     * the countdown, and at 0 shuts the executor down and dismisses the dialog on the UI thread
     * instead of redrawing.
     */
    private void updateTimer() {
        remainingSeconds = remainingSeconds - 1;
        remainingSeconds = Math.max(remainingSeconds, 0);

        if (remainingSeconds <= 0) {
            try{ timerExecutor.shutdownNow(); } catch(Exception e) {};
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        } else {
            // Timer colour depends on the percentage of the event duration still left
            long e = (endTime - startTime);
            // Percentage of the event still left, e.g. start 1000, end 2000 and now 1700 give
            // (2000 - 1700) / 1000 * 100 = 30, which falls in the 10 to 40 band and picks the
            // middle colour.
            double timeLeft = ((double) ((long) (endTime - (System.currentTimeMillis() / 1000)))) / e* 100;
            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#ffff00"));
            if (timeLeft > 40) {
                color = ColorStateList.valueOf(Color.parseColor("#30d451"));
            } else if (timeLeft <= 40 && timeLeft > 10) {
                color = ColorStateList.valueOf(Color.parseColor("#ffff00"));
            } else if (timeLeft <= 10) {
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }
            // With no end time the percentage has no meaning, so the middle colour is forced.
            if(endTime == 0) color = ColorStateList.valueOf(Color.parseColor("#ffff00"));
            // Text and colour are computed on the calling thread and captured in finals for the
            // UI-thread Runnable.
            final String timeStr = TimeFormatter.format((int) remainingSeconds, true);
            final ColorStateList finalColor = color;
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(timeStr);
                    timerText.setTextColor(finalColor);
                }
            });
        }
    }


    /**
     * Counts the leading run of completed stages, stopping at the first incomplete one. For stages
     * [done, not done, done] it returns 1, not 2. A stage whose type is neither "building" nor
     * "resource" counts as complete.
     */
    private int countCompletedStages(){
        int completedStages = 0;
        int i;
        for(i = 0; i<stages.size(); i++) {
            HashMap<String, Object> currentStage = stages.get(i);
            String type = (String) currentStage.get("type");
            String target = (String) currentStage.get("target");
            boolean complete = true;
            if (type.equals("building")) {
                complete = isBuildingBuilt(target);
            } else if (type.equals("resource")) {
                long max_value = getMaxValue(currentStage);
                long current = getProgress(currentStage);
                complete = current >= max_value;
            }
            if(complete){
                completedStages = i + 1;
            } else {
                break;
            }
        }
        return completedStages;
    }

    /**
     * The stage count is captured when the button is redrawn, so a click uses the progress from
     * the last refresh. Once the award building is built, the button just closes the window.
     * Otherwise it shows a "not done" alert until every stage is complete, and then dismisses the
     * window and posts "ActionPlaceBuilding" with the award id through postToGl.
     */
    private void refreshBuildButton(){
        final int index = countCompletedStages();
        Button placeBuilding = (Button) dialog.findViewById(R.id.build_event_buiding);
        if (isBuildingBuilt(awardId)) {
            placeBuilding.setText(IslandGameManager.localize("buttonCloseText"));
            placeBuilding.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    close();
                }
            });
        } else {
            placeBuilding.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(index < stages.size()){
                        AlertDialogHelper.show(IslandGameManager.localize(eventName + "Title"), IslandGameManager.localize(eventName + "EventNotDone"), null, null, IslandGameManager.localize("buttonOkText"), null);
                    }else {
                        dialog.dismiss();
                        ServiceLocator.getGameController().postToGl(new Runnable() {
                            public void run() {
                                NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, awardId);
                            }
                        });
                    }
                }
            });
        }
        // Every button refresh also rebuilds the stage rows, so both stay in step after a
        // notification.
        refreshStages();
    }

    /**
     * Rebuilds every stage row from scratch; removeAllViews runs first so repeated refreshes do
     * not stack duplicate rows.
     */
    private void refreshStages() {
        LayoutInflater mInflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stageContainer.removeAllViews();
        int completedStages = countCompletedStages();
        for(int i = 0; i<stages.size(); i++) {
            final RelativeLayout stage = (RelativeLayout)mInflater.inflate(R.layout.holiday_button_4, stageContainer, false);
            final ImageView line_layout = (ImageView)stage.findViewById(R.id.line_layout);
            final TextView building_txt = (TextView)stage.findViewById(R.id.building_txt);
            final Button buy_btn = (Button) stage.findViewById(R.id.buy_btn);
            final ImageView res_complete = (ImageView) stage.findViewById(R.id.resources_complete);
            final TextView res_count = (TextView)stage.findViewById(R.id.resources_count);
            final ImageView resource_img = (ImageView) stage.findViewById(R.id.resources_img);
            final ImageView building_img =  (ImageView) stage.findViewById(R.id.building_img);

            resource_img.setVisibility(View.INVISIBLE);
            ImageView arrow = (ImageView)stage.findViewById(R.id.arrow);
            arrow.setVisibility(View.INVISIBLE);

            final HashMap<String, Object> currentStage = stages.get(i);
            // Besides returning completion, this call increments the completedStages field for
            // every complete stage.
            boolean complete = completeStageIfReady(currentStage);

            if(complete) {
                res_complete.setVisibility(View.VISIBLE);
                res_count.setVisibility(View.INVISIBLE);
                line_layout.setVisibility(View.INVISIBLE);
                buy_btn.setVisibility(View.GONE);
                // The stage-complete text is a format string filled with the 1-based stage number,
                // e.g. the first stage passes 1.
                building_txt.setText(String.format(IslandGameManager.localize(eventName + "StageIsComplete"), i + 1));
            } else {
                res_complete.setVisibility(View.INVISIBLE);
                // An incomplete stage shows the localized text for eventName + "StageProgress_" +
                // (i + 1), e.g. "StageProgress_2" for the second row.
                String str = new StringBuffer(eventName).append("StageProgress_").append(i + 1).toString();
                str = IslandGameManager.localize(str);
                building_txt.setText(str);
            }
            String type = (String) currentStage.get("type");
            final String target = (String) currentStage.get("target");
            final boolean buy = CommonUtils.toBoolean(currentStage.get("buy"));
            if (type.equals("building")) {
                res_count.setVisibility(View.INVISIBLE);
                line_layout.setVisibility(View.INVISIBLE);
                String image = "event_building_icons/" + target;
                // A building stage's icon is event_building_icons/<target>_enable.png when
                // complete and _disable.png otherwise.
                String link = image + (complete ? "_enable.png" : "_disable.png");
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(link));
                    // Marks the decoded bitmap as 480 dpi so it is scaled against that density
                    // rather than its default.
                    bitmap.setDensity(480);
                    building_img.setImageBitmap(bitmap);
                }catch (Exception e) {
                    android.util.Log.e("HolidayProgressWidow", "lost icon: " + link);
                }
            } else if (type.equals("resource")) {

                // The count is written only for rows at or after the first incomplete stage. The
                // shown value is capped at the goal, so progress 150 with goal 100 reads
                // "100/100".
                if(i >= completedStages) {
                    long max_value = getMaxValue(currentStage);
                    long current = getProgress(currentStage);
                    res_count.setText(new StringBuffer().append((current < max_value) ? current : max_value).append("/").append(max_value));
                }
                String image = "icons/resources/" + target + "_event";
                String link = image + (complete ? ".png" : "_disable.png");
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(link));
                    bitmap.setDensity(480);
                    building_img.setImageBitmap(bitmap);
                } catch (Exception e) {
                    android.util.Log.e("HolidayProgressWidow", "lost icon: " + link);
                }
            }

            // Stages without "buy": resource rows hide the button. Building rows open the building
            // info only on map index 0; on any other map they show the event's second-part alert
            // instead.
            if(buy == false) {
                if(type.equals("resource")) {
                    buy_btn.setVisibility(View.INVISIBLE);
                } else {
                    buy_btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int g = 0;
                            g = ServiceLocator.getGameController().getCurrentMapIndex();
                            if(g == 0) {
                                if(eventName.equals("birthdayBasket")) {
                                    BuildingInfoDialog.show(target, false, IslandGameManager.localizeId(R.string.birthdayBasket_birthday_basket_info));
                                } else {
                                    BuildingInfoDialog.showUnlocked(target, false);
                                }
                            } else {
                                String str1 = eventName + "_2nd_part_alert_title";
                                String str2 = eventName + "_2nd_part_alert_text";
                                AlertDialogHelper.show(IslandGameManager.localize(str1), IslandGameManager.localize(str2), IslandGameManager.localizeId(R.string.buttonCloseText), null);
                            }
                        }});
                }
            } else {
                // Buyable stages keep the button only while incomplete. A building row opens the
                // resource info for the target, and a resource row offers the shortfall, e.g. goal
                // 100 with progress 70 passes 30 to buyResource.
                if (!completeStageIfReady(currentStage)) {
                    if (type.equals("building")) {
                        buy_btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                               ResourcesInfoDialog.show(target);
                            }});
                    } else {
                        final long max_value = getMaxValue(currentStage);
                        final long current = Math.min(getProgress(currentStage), max_value);
                        buy_btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int cost = (int) (max_value - current);
                                buyResource(target, cost);
                            }});
                        }
                } else {
                    buy_btn.setVisibility(View.INVISIBLE);
                }
            }
            stage.requestLayout();
            stageContainer.addView(stage);
        }
    }

    /**
     * Caps the requested amount at what the player's resources allow for the item's price, then
     * opens the slider with that amount as both of its last two arguments.
     */
    private void buyResource(String id, int value){
        int resDonatePrice = GameData.getPrice(id);
        int maxAvailable = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resDonatePrice);
        if (value >= maxAvailable)
            value = maxAvailable;

        ResourceSliderDialog.show(id, resDonatePrice, value, value);
    }

    private void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Stages with logic "achievement" read an achievement counter: the named "counter" if present,
     * otherwise count_<eventName>_resources_collected. All other stages read the player's current
     * count of the target resource.
     */
    private long getProgress(HashMap<String,Object> data){
        long current = 0;
        String logic = (String)data.get("logic");
        String target = (String)data.get("target");
        if(logic != null && logic.equals("achievement")) {
           String counter = (String)data.get("counter");
            if(counter != null) {
                current = AchievementManager.getInstance().getCounter(counter);
            } else {
                current = AchievementManager.getInstance().getCounter("count_" + eventName + "_" + "resources_collected");
            }
        } else {
           current = ServiceLocator.getSessionInfo().getResources().getCount(target);
        }
        return current;
    }

    /**
     * A missing or non-positive "max_value" becomes 1, so such a resource stage completes as soon
     * as progress reaches 1.
     */
    private long getMaxValue(HashMap<String,Object> data){
        long max_value = 0;
        int max_v = CommonUtils.toInt(data.get("max_value"));
        if(max_v>0) {
            max_value = max_v;
        } else {
            max_value = 1;
        }
        return max_value;
    }

    // Built when the placed building has left states 0 and 1, or when the total-built counter is positive
    private boolean isBuildingBuilt(String buildingId){
        boolean builded = false;
        int counter;
        Building building = (Building) ServiceLocator.getSceneHost().getBuildingList().findById(buildingId);
        if (building != null) {
            counter = building.getState();
            boolean builded1;
            builded1 = (counter == 0) || (counter == 1);
            builded1 = !builded1;
            builded = builded1;
        }
        // This counter check runs even when no placed building is found, so a positive total-built
        // count alone makes the result true.
        long totalBuilt = AchievementManager.getInstance().getCounter("count_total_" + buildingId);
        if(totalBuilt > 0) {
            builded = true;
        }
        return builded;
    }

    /**
     * Uses the same completion test as countCompletedStages but checks a single stage, and also
     * increments the completedStages field each time it returns true.
     */
    private boolean completeStageIfReady(HashMap<String, Object> currentStage){
        boolean complete = true;
        String type = (String)currentStage.get("type");
        final String target = (String)currentStage.get("target");
        if(type.equals("building")){
           if(!isBuildingBuilt(target)) {
               complete = false;
           }
        }else if(type.equals("resource")){
           long max_value = getMaxValue(currentStage);
           long current = getProgress(currentStage);
           if(current < max_value) {
               complete = false;
           }
        }
        if(complete){
           completedStages++;
        }
        return complete;
    }
}
