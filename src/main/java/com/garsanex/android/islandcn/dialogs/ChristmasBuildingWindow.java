/*
 * Shows the Christmas building event window as an Android Dialog and keeps it in step with the
 * event's progress. A static state value from computeState (1 not built, 2 collecting, 3 ready to
 * finish, 4 finished) drives updateView, which hides everything and then reveals the views and
 * icons for that stage; the same value also decides what each button does. Two listeners on
 * "NotifyUpdateWindows" re-run updateView whenever notified. A single-thread executor counts
 * remainingSeconds down once a second, posts the text and colour to the UI thread, and closes the
 * window at zero. On dismiss the window stops the timer, unregisters its listeners and clears the
 * static windowOpen flag so show can open it again.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.bonus.RewardEntry;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.buildings.ChristmasBuilding;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.events.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class ChristmasBuildingWindow {
    private Dialog dialog;
    private final String eventId = "christmas_building";
    private final String paperItemId = "xmas_paper_angel";
    /**
     * Target number of paper angel items; the counter shows resourceCount out of this, and
     * collection counts as done once the owned count equals it.
     */
    private final int maxResources = 50;
    private TextView resourcesCountView, timerText;
    private ImageView foundationImage, resourcesImage, finishImage, lineImage;
    private RelativeLayout stepOneLayout, stepTwoLayout, stepThreeLayout;
    private ImageView startIcon, collectIcon, completeIcon;
    private Button buildButton, angelButton, completeButton;
    /**
     * Cached owned count of paperItemId, refreshed as a side effect of every isCollectDone call.
     */
    private int resourceCount = 0;
    /**
     * Static, so the last computed stage outlives a window and is read by the next one;
     * isCollectDone treats any value above 2 as collection finished.
     */
    private static int state = -1;
    private ChristmasBuilding event;
    private NotificationListener dialogUpdateListener;
    /**
     * Static guard that keeps show from opening a second window; set in show and cleared on
     * dismiss.
     */
    private static boolean windowOpen = false;

    private long startTime;
    private long endTime;
    private long duration;
    /**
     * Seconds left on the countdown, decremented by updateTimer and clamped at zero.
     */
    private Long remainingSeconds;
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Registered in the constructor and removed in the constructor's dismiss listener; every
     * "NotifyUpdateWindows" notification re-runs updateView.
     */
    NotificationListener windowUpdateListener = new NotificationListener("NotifyUpdateWindows") {
        @Override
        public void onNotification(Object sender, Object data) {
            updateView();
        }
    };

    public static void show(final long seconds) {
        // The flag is set here, before the window is built on the posted Runnable, so a repeated
        // call in the meantime is also ignored.
        if (!windowOpen) {
            windowOpen = true;

            // These calls are paired with the two at the end of the constructor's dismiss
            // listener, which run in reverse order and pass true where this one passes false.
            d.b().a(false);
            c.g().p();
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    // The constructor builds and shows the dialog itself; afterwards the instance
                    // is reachable only through the listeners and dialog it registers.
                    new ChristmasBuildingWindow(seconds);
                }
            });
        }
    }

    private ChristmasBuildingWindow(long seconds) {
        NotificationCenter.getInstance().addListener(windowUpdateListener);

        // initViews must run first because it creates dialog, which the dismiss listener and the
        // show call below need.
        initViews();
        // The activation time is divided by 1000, turning milliseconds into seconds, while the end
        // time is used as read; updateTimer compares both with the current time in seconds.
        startTime = ServiceLocator.getItemRegistry().findByName("christmasBuilding").getActivationTime()/1000;
        endTime = ServiceLocator.getItemRegistry().findByName("christmasBuilding").getTimeEnd();
        duration = endTime - startTime;
        remainingSeconds = seconds;
        // Called once directly so the text appears before the first scheduled tick; because
        // updateTimer decrements first, passing 10 seconds makes the first display show 9.
        updateTimer();
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // Ticks every 1000 ms after a one-second delay on the executor's own thread, so
        // updateTimer routes all view changes through runOnUiThread.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        // A Dialog keeps one dismiss listener, so this one replaces the one set in createDialog;
        // it stops the timer, clears windowOpen, removes both notification listeners and makes the
        // closing calls that mirror show.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try{
                    timerExecutor.shutdownNow();
                }catch (Exception e){}
                windowOpen = false;
                NotificationCenter.getInstance().removeListener(windowUpdateListener);
                NotificationCenter.getInstance().removeListener(dialogUpdateListener);
                c.g().q();
                d.b().a(true);
            }
        });

        // Fills in the stage views before the dialog becomes visible.
        updateView();
        dialog.show();
    }

    private void createDialog() {
        // A second listener on the same notification, registered before the dialog exists; both it
        // and windowUpdateListener call updateView, and both are removed on dismiss.
        dialogUpdateListener = new NotificationListener("NotifyUpdateWindows") {
            @Override
            public void onNotification(Object sender, Object data) {
                updateView();
            }
        };
        NotificationCenter.getInstance().addListener(dialogUpdateListener);

        Activity ac = c.g().b();
        dialog = new Dialog(ac, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.christmas_building_view);
        // Posts its cleanup to run later and checks timerExecutor for null, since updateTimer
        // clears it at expiry; the constructor's later setOnDismissListener call replaces this
        // listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if (timerExecutor != null)timerExecutor.shutdownNow();
                        }catch (Exception e){}
                        windowOpen = false;
                        NotificationCenter.getInstance().removeListener(dialogUpdateListener);
                    }
                });
            }

        });
    }

    /**
     * Looks up every view of the layout and wires the buttons; it calls createDialog first because
     * every lookup goes through dialog.
     */
    private void initViews() {
        createDialog();

        resourcesCountView = (TextView) dialog.findViewById(R.id.resources_count);
        // Shows the cached count, still 0 at this point; updateView rewrites it in the collecting
        // stage.
        resourcesCountView.setText(resourceCount + "/" + maxResources);
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);

        foundationImage = (ImageView) dialog.findViewById(R.id.foundation_complete);
        resourcesImage = (ImageView) dialog.findViewById(R.id.resources_complete);
        finishImage = (ImageView) dialog.findViewById(R.id.finish_complete);
        lineImage = (ImageView) dialog.findViewById(R.id.line_layout);

        stepOneLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout01);
        stepTwoLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout02);
        stepThreeLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout03);

        startIcon = (ImageView) dialog.findViewById(R.id.resources_img_start);
        collectIcon = (ImageView) dialog.findViewById(R.id.resources_img_collect);
        completeIcon = (ImageView) dialog.findViewById(R.id.resources_img_complete);

        stepTwoLayout.setEnabled(false);

        buildButton = (Button) dialog.findViewById(R.id.build_btn);
        completeButton = (Button) dialog.findViewById(R.id.complete_btn);
        angelButton = (Button) dialog.findViewById(R.id.Button01);

        // Calls collectAngels directly, relying on the state left by the last updateView instead
        // of recomputing it.
        angelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectAngels();
            }
        });

        // Tags select the branch in the shared click listener below: 1 starts building, 2 collects
        // angels, 3 shows the finishing hint.
        buildButton.setTag(1);
        stepTwoLayout.setTag(2);
        completeButton.setTag(3);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reloads the building and the stage on every click so the chosen action sees
                // current progress, not the stage from the last refresh.
                event = (ChristmasBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("christmas_building");

                int tag = (Integer) v.getTag();
                state = computeState();
                switch (tag) {
                    case 1:
                        startBuilding();
                        break;
                    case 2:
                        collectAngels();
                        break;
                    case 3:
                        showCollectHint();
                        break;
                }
            }
        };

        buildButton.setOnClickListener(clickListener);
        stepTwoLayout.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_event_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEvent();
            }
        });

        Button infoButton = (Button) dialog.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardWindow("info");
            }
        });

        Button rewardButton = (Button) dialog.findViewById(R.id.reward_event_button);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardWindow("award");
            }
        });
    }

    /**
     * Resets every stage view to invisible and disables the three step layouts, so each branch of
     * updateView only turns on what its stage uses.
     */
    private void hideAllViews() {
        foundationImage.setVisibility(View.INVISIBLE);
        resourcesImage.setVisibility(View.INVISIBLE);
        finishImage.setVisibility(View.INVISIBLE);
        lineImage.setVisibility(View.INVISIBLE);
        resourcesCountView.setVisibility(View.INVISIBLE);

        buildButton.setVisibility(View.INVISIBLE);
        angelButton.setVisibility(View.INVISIBLE);
        completeButton.setVisibility(View.INVISIBLE);
        angelButton.setVisibility(View.INVISIBLE);
        stepOneLayout.setEnabled(false);
        stepTwoLayout.setEnabled(false);
        stepThreeLayout.setEnabled(false);
    }

    /**
     * Shows one stage at a time. Icons follow the stage: in stage 1 all three are inactive, stage
     * 2 makes the start icon active, stage 3 also the collect icon, and stage 4 all three. Each
     * icon loads from assets in its own try block, so a missing file only logs and leaves that
     * icon as it was.
     */
    private void updateView() {
        state = computeState();

        hideAllViews();

        //start
        if (state == 1) {
            buildButton.setVisibility(View.VISIBLE);
            stepOneLayout.setEnabled(true);

            // In stage 1 the counter and line appear only while collection is unfinished;
            // otherwise the resources image marks it done.
            if (isCollectDone()) {
                resourcesImage.setVisibility(View.VISIBLE);
            } else {
                resourcesCountView.setVisibility(View.VISIBLE);
                lineImage.setVisibility(View.VISIBLE);
            }
            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_start_inactive.png"));
                startIcon.setImageBitmap(image);

            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_collect_inactive.png"));
                collectIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_complete_inactive.png"));
                completeIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }

        //collecting
        if (state == 2) {
            foundationImage.setVisibility(View.VISIBLE);
            resourcesCountView.setVisibility(View.VISIBLE);
            lineImage.setVisibility(View.VISIBLE);
            stepTwoLayout.setEnabled(true);

            // The angel button is offered only while fewer than maxResources angels are owned.
            if (isCollectDone()) {
                angelButton.setVisibility(View.INVISIBLE);
            } else {
                angelButton.setVisibility(View.VISIBLE);
            }
            // resourceCount was just refreshed by isCollectDone, so the text shows the current
            // count, for example 37/50.
            resourcesCountView.setText(resourceCount + "/" + maxResources);

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_start_active.png"));
                startIcon.setImageBitmap(image);

            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_collect_inactive.png"));
                collectIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_complete_inactive.png"));
                completeIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

        }

        //finish
        if (state == 3) {
            foundationImage.setVisibility(View.VISIBLE);
            resourcesImage.setVisibility(View.VISIBLE);
            // Only stage 3 shows the complete button, whose tag leads to showCollectHint.
            completeButton.setVisibility(View.VISIBLE);
            angelButton.setVisibility(View.INVISIBLE);

            stepThreeLayout.setEnabled(true);

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_start_active.png"));
                startIcon.setImageBitmap(image);

            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_collect_active.png"));
                collectIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_complete_inactive.png"));
                completeIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

        }

        //complete
        if (state == 4) {
            foundationImage.setVisibility(View.VISIBLE);
            resourcesImage.setVisibility(View.VISIBLE);
            finishImage.setVisibility(View.VISIBLE);
            angelButton.setVisibility(View.INVISIBLE);

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_start_active.png"));
                startIcon.setImageBitmap(image);

            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_collect_active.png"));
                collectIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try {
                AssetManager am = c.a.getAssets();
                Bitmap image = BitmapFactory.decodeStream(am.open("event_building_icons/christmasBuilding_complete_active.png"));
                completeIcon.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

        }
    }

    /**
     * Acts only in stage 1: opens the building info dialog for the event and closes this window.
     */
    private void startBuilding() {
        if (state == 1) {
            BuildingInfoDialog.show(eventId, false, null);
            dialog.dismiss();
        }
    }

    /**
     * In stage 2 offers to buy the missing angels through the slider dialog. The suggested amount
     * is what getRollTimeForLevel returns for the item price, capped at the number still needed:
     * owning 44 with a suggested 10 gives 50 - 44 = 6. In any other stage it falls back to
     * startBuilding, which does nothing outside stage 1.
     */
    private void collectAngels() {
        if (state == 2) {
            int itemsCount = (int) (maxResources - ServiceLocator.getSessionInfo().getResources().getCount(paperItemId));
            int price = GameData.getPrice(paperItemId);
            int amount = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(price);
            if (itemsCount < amount) amount = itemsCount;

            ResourceSliderDialog.show(paperItemId, price, amount, amount);
        } else {
            startBuilding();
        }
    }

    /**
     * Acts only in stage 3, showing the localized info text in the building info dialog.
     */
    private void showCollectHint() {
        if (state == 3) {
            String event_text = IslandGameManager.localize("christmas_building_info_text");
            event_text = (event != null && event.getCurrentStage() == 0 && !isCollectDone()) ? event_text + "\n" + IslandGameManager.localizeId(R.string.christmas_collect_resources_text) : event_text;
            BuildingInfoDialog.show(eventId, false, event_text);
        }
    }

    /**
     * Also the path taken when the countdown reaches zero, since dismissing runs the dismiss
     * listener's cleanup.
     */
    private void cancelEvent() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * findById returns null when no building with the event id is on the scene; any non-null
     * result counts as built.
     */
    private boolean hasEvent() {
        Object building = ServiceLocator.getSceneHost().getBuildingList().findById(eventId);
        if (building != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refreshes resourceCount from the session resources, then reports done when the stored stage
     * is above 2 or the count equals maxResources exactly. It reads state before computeState
     * reassigns it, so a stage of 3 or 4 stays counted as collected.
     */
    private boolean isCollectDone() {
        resourceCount = (int) ServiceLocator.getSessionInfo().getResources().getCount(paperItemId);
        if (state > 2 || resourceCount == maxResources) {
            return true;
        } else {
            return false;
        }
    }

    // 1 - not built yet, 2 - collecting angels, 3 - ready to finish, 4 - finished
    private int computeState() {
        int result;
        // Stores the building in the field so later handlers such as the reward callback can use
        // it; the stage checks below rely on it being non-null whenever hasEvent is true.
        event = (ChristmasBuilding) ServiceLocator.getSceneHost().getBuildingList().findById(eventId);
        if (!hasEvent()) {
            result = 1;
            state = 1;
        } else if (hasEvent() && !isCollectDone() && event.getCurrentStage() != event.stageCount) {
            state = 2;
            result = 2;
        } else if (isCollectDone() && event != null && event.getCurrentStage() != event.stageCount) {
            state = 3;
            result = 3;
        } else if (event != null && event.getCurrentStage() == event.stageCount) {
            result = 4;
            state = 4;
        } else {
            result = -1;
            state = -1;
        }

        return result;
    }

    /**
     * Builds the reward pack from the bonus table and offers it to take only in stage 4; in
     * earlier stages "award" just warns that the event is not done, and "info" shows the same pack
     * with an OK button and no callback.
     */
    private void showRewardWindow(final String action) {
        state = computeState();
        final RewardTable rewardTable = GameData.getRewardTable("bonus_christmas_building_award");
        ArrayList<RewardEntry> items = rewardTable.getItems();

        ArrayList<HashMap<String, String>> resources = new ArrayList<HashMap<String, String>>();
        for (RewardEntry item : items) {
            HashMap<String, String> bonus = new HashMap<String, String>();
            // The counts shown come from rollCount. The reward actually given is rolled separately
            // by grantRewards in onAction.
            bonus.put("count", String.valueOf(item.rollCount()));
            bonus.put("id", item.getValue());
            resources.add(bonus);
        }

        Resources res = c.g().b().getResources();
        // The map carries the entries list, text, title, icon file name and, depending on the
        // branch, the button label.
        HashMap<String, Object> dictionary = new HashMap<String, Object>();
        dictionary.put("resources", resources);
        dictionary.put("text", res.getString(R.string.christmas_building_reward_text));
        dictionary.put("title", res.getString(R.string.christmas_building_award_title));
        dictionary.put("icon", "christmasBuildingResourcesPack.png");

        if (state > 3) {
            dictionary.put("button", res.getString(R.string.chestButtonTake));
            DiscountPackDialog.show(dictionary, true, new DiscountPackDialog.ActionCallback() {
                @Override
                public void onAction() {
                    // Grants the rewards, drops them at the building sprite's position, marks the
                    // named GameEvent with status 2 and saves, then marks the building completed
                    // before closing.
                    ArrayList<RewardItem> result = ServiceLocator.getDataStore().grantRewards(rewardTable);
                    ServiceLocator.getSceneHost().spawnDrops(result, event.sprite.getPosition());
                    // This local shadows the field, which is why the building is reached below as
                    // ChristmasBuildingWindow.this.event.
                    GameEvent event = ServiceLocator.getItemRegistry().findByName("christmasBuilding");
                    if (event != null) {
                        event.setStatus(2);
                        ServiceLocator.getGameController().saveGame();
                    }
                    ChristmasBuildingWindow.this.event.setCompleted(true);
                    dialog.dismiss();
                }
            });
        } else if (state <= 3) {
            if (action.equals("award")) {
                AlertDialogHelper.show(IslandGameManager.localize("warningTitleText"), IslandGameManager.localize("christmas_event_not_done"), IslandGameManager.localize("buttonOkText"), null);
            } else if (action.equals("info")) {
                dictionary.put("button", res.getString(R.string.buttonOkText));
                DiscountPackDialog.show(dictionary, true, null);
            }
        }
    }

    /**
     * Apart from its first call from the constructor, this runs on the executor thread, so only
     * the posted Runnables touch views.
     */
    private void updateTimer(){
        remainingSeconds--;
        // Keeps the countdown from going below zero on ticks that arrive after expiry.
        remainingSeconds =  Math.max(remainingSeconds, 0);
        if (remainingSeconds == 0){
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stops further ticks before cancelEvent dismisses the dialog and sets off
                        // the dismiss cleanup.
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                        cancelEvent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        else {
            long fullDiff = endTime - startTime;

            // Percent is the share of the event period still left, in seconds. Example: startTime
            // 1000, endTime 2000 and now 1700 give 300 / 1000 * 100 = 30, which selects yellow.
            long currentDiff = endTime - System.currentTimeMillis() / 1000;
            final double percent = (double) currentDiff / (double) fullDiff * 100.0;

            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            // Above 40 percent is green, above 10 up to 40 yellow, 10 or below red; the yellow
            // default also covers a NaN percent, for which all three comparisons fail.
            if (percent > 40) {
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percent <= 40 && percent > 10) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percent <= 10) {
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // An end time of zero overrides the ratio and forces yellow.
            if (endTime == 0)
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            // More than 86400 seconds, one day, is formatted by TimeFormatter with its flag set;
            // anything shorter goes to CommonUtils.formatDuration.
            final String timeText = remainingSeconds.intValue() > 86400 ?
                    TimeFormatter.format(remainingSeconds.intValue(), true):
                    CommonUtils.formatDuration(remainingSeconds.intValue());

            // Copied into a final local so the posted Runnable can capture it.
            final ColorStateList textColor = color;

            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(textColor);
                }
            });
        }
    }
}
