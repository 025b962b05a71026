/*
 * Builds and keeps up to date one row of a quest list. inflateView inflates the cell and populate
 * fills in the icon, description, count text, buttons and an optional progress bar from a
 * QuestCondition. Every click goes through purchase, which may ask the CellCallback to close the
 * window and then sends the action index to the friend list's completeAction. For quest types
 * ending in "Repair", a building in state 7 starts a one-second countdown on the executor that
 * closes the window when time runs out. setComplete must be called before inflateView to have any
 * effect, and stopTimer ends the countdown.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class QuestWindowCell {
    public interface CellCallback {
        public void onRefresh();
        public void onClose();
    }

    /**
     * Source of every shown value and of the quest id and index that purchase sends.
     */
    private QuestCondition quest;
    /**
     * Single-thread scheduler created per cell; only the state-7 repair countdown schedules on it,
     * and it is set to null once stopTimer or updateTimer shuts it down.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Assigned by inflateView; every other method finds views inside it, so they all require
     * inflateView to have run first.
     */
    private View itemView;
    /**
     * When true, populate draws the quest as finished whatever its real progress, and skips the
     * repair and singleAction bindings.
     */
    private boolean complete;
    /**
     * May stay null; each use checks for null before calling it.
     */
    private CellCallback listener;

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public QuestWindowCell(QuestCondition quest) {
        this.quest = quest;
        timer = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Each call inflates a new layout, replaces itemView with it and fills it at once, so an
     * earlier returned view is no longer the one later updates touch.
     */
    public View inflateView(){
        LayoutInflater inflater = (LayoutInflater)c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.quest_item_cell, null, false);
        populate();
        return itemView;
    }

    /**
     * shutdownNow stops the countdown task. The field is nulled only on success, so a second call
     * does nothing, but a SecurityException leaves the executor referenced.
     */
    public void stopTimer() {
        if (timer != null) {
            try {
                timer.shutdownNow();
                timer = null;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setListener(CellCallback listener) {
        this.listener = listener;
    }

    /**
     * Steps run in order and later ones overwrite earlier ones: showMessage can replace the count
     * text set here, and progress-bar mode hides relativeLayout2 altogether.
     */
    private void populate()
    {
        ImageView icon = (ImageView)itemView.findViewById(R.id.imageView1);
        int counter = (int)quest.getProgressCount();
        int countToFinish = quest.getCounterValue();
        boolean completed = quest.isSatisfied();

        String action = quest.getAction();
        boolean mayHaveAction = action != null && action.length() > 0;

        RelativeLayout pane = (RelativeLayout)itemView.findViewById(R.id.relativeLayout2);

        // A forced-complete cell shows a full count, for example 10/10 when the quest needs 10,
        // and uses the completed styling below.
        if (complete) {
            completed = true;
            counter = countToFinish;
        }

        // If the asset cannot be opened or decoded, the layout's own image stays.
        Bitmap iconImage = null;
        try {
            iconImage = BitmapFactory.decodeStream(c.a.getAssets().open(quest.getIconPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iconImage != null) {
            icon.setImageBitmap(iconImage);
        }

        // Falls back to "%d/%d" when the quest supplies no format.
        String str = quest.getProgressFormat();
        if (str == null) str = "%d/%d";
        TextView desc = (TextView)itemView.findViewById(R.id.descTextView);
        desc.setText(quest.getDescription());

        TextView countTextView = (TextView)itemView.findViewById(R.id.countTextView);
        // Example: 2,500,000 of 5,000,000 shows "2M/5M", with integer division dropping the
        // fraction. str also becomes "%s/%s", so progressTextView below shows the full digits
        // "2500000/5000000".
        if (countToFinish >= 1000000 && countToFinish < 900000000)
        {
            str = "%s/%s";
            countTextView.setText(String.format(str, String.valueOf(counter / 1000000) + "M", String.valueOf(countToFinish / 1000000) + "M"));
        }
        else
            countTextView.setText(String.format(str, counter, countToFinish));

        // Hidden unless the quest has an action; a completed quest always shows it with the
        // complete sign and no click handler.
        Button button = (Button)itemView.findViewById(R.id.button1);
        button.setVisibility(mayHaveAction ? View.VISIBLE : View.GONE);
        if (completed)
        {
            button.setVisibility(View.VISIBLE);
            button.setBackgroundResource(R.drawable.npc_complete_sign);
            pane.setBackgroundResource(R.drawable.quest_price_pane_small);
        }
        else
        {
            // While unfinished, both the button and the whole pane send action 0.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    purchase(0);
                }
            });
            pane.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    purchase(0);
                }
            });
        }

        if (!complete) {
            // getType must not be null here.
            String type = quest.getType();
            // Example: type "sawmillRepair" gives building id "sawmill".
            if (type.endsWith("Repair")) {
                String buildingId = type.substring(0, type.length() - "Repair".length());
                bindBuilding(buildingId);
            } else if (type.equals("singleAction")) {
                View.OnClickListener listener = new View.OnClickListener() {
                    public void onClick(View view) {
                        purchase(0);
                        if (QuestWindowCell.this.listener != null) {
                            QuestWindowCell.this.listener.onRefresh();
                        }
                    }
                };

                showMessage(IslandGameManager.localize(quest.getActionText()), listener);
            }
        }

        TextView progressTextView = (TextView)itemView.findViewById(R.id.progressTextView);
        progressTextView.setText(String.format(str, counter, countToFinish));

        // Button01 may later get a different handler and background from showProgressBar.
        Button answerButton = (Button)itemView.findViewById(R.id.Button01);
        answerButton.setVisibility(mayHaveAction ? View.VISIBLE : View.GONE);
        if (mayHaveAction) {
            answerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    purchase(0);
                }
            });
        }

        // Progress bar
        String counterType = quest.getCounterType();
        // getCounterType must not be null; any other value keeps the text-count layout.
        if (counterType.equals("progress_bar"))
        {
            showProgressBar(counter, countToFinish, completed, pane, desc, false);
        }
        else if (counterType.equals("progress_bar_plus"))
        {
            showProgressBar(counter, countToFinish, completed, pane, desc, true);
        }
    }

    /**
     * Switches the cell to the progress layout. The bar's max is countToFinish and its level is
     * counter, so 3 of 10 shows 30% of the left-clipped drawable. hasPlus selects the dollar
     * background over the hammer. While the quest is open, the button, pane and bar each send
     * action 0 and ask for a refresh. An optional second action on Button02 sends index 1.
     */
    protected void showProgressBar(int counter, int countToFinish, boolean completed, RelativeLayout pane, TextView desc, boolean hasPlus)
    {
        Activity activity = c.g().b();
        ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar1);
        progressBar.setProgressDrawable(new ClipDrawable(activity.getResources().getDrawable(R.drawable.npc_progress_bar), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        progressBar.setMax(countToFinish);
        progressBar.setProgress(counter);
        itemView.findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
        itemView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

        // An empty description is hidden so it takes no space.
        if (desc.getText().length() == 0)
            desc.setVisibility(View.GONE);

        Button button = (Button)itemView.findViewById(R.id.Button01);

        // Hammer/dollar symbol
        if (!hasPlus)
            button.setBackgroundResource(R.drawable.button_hammer);
        else
            button.setBackgroundResource(R.drawable.button_dollar);

        // Completed
        boolean showButton = !completed && counter < countToFinish;
        if (showButton) {
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    purchase(0);
                    if (QuestWindowCell.this.listener != null) {
                        QuestWindowCell.this.listener.onRefresh();
                    }
                }
            };
            button.setOnClickListener(listener);
            // The pane is hidden at this point, but it still gets the handler.
            pane.setOnClickListener(listener);
            progressBar.setOnClickListener(listener);
        } else {
            button.setBackgroundResource(R.drawable.npc_complete_sign);
            button.setOnClickListener(null);
            pane.setOnClickListener(null);
        }

        if (showButton)
        {
            // Button02 is made visible only when a second action exists; otherwise it keeps its
            // layout visibility.
            String action = quest.getSecondAction();
            Button button2 = (Button)itemView.findViewById(R.id.Button02);
            if (action != null && action.length() > 0) {
                button2.setVisibility(View.VISIBLE);
                button2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        purchase(1);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides button1, puts the text in place of the count, and turns the pane into a tap target. A
     * null listener leaves the pane with no action.
     */
    private void showMessage(String text, View.OnClickListener listener) {
        Button button = (Button)itemView.findViewById(R.id.button1);
        TextView textView = (TextView)itemView.findViewById(R.id.countTextView);
        RelativeLayout pane = (RelativeLayout)itemView.findViewById(R.id.relativeLayout2);
        button.setVisibility(View.GONE);

        textView.setText(text);
        pane.setBackgroundResource(R.drawable.quest_button_fix);
        pane.setOnClickListener(listener);
    }

    /**
     * Looks the building up by id. In state 2 a tap sends action 0 and asks for a refresh. In
     * state 7 a countdown starts immediately and repeats every second. Any other state shows the
     * action text with no handler. An unknown id only logs, leaving the cell as populate drew it.
     */
    private void bindBuilding(final String buildingId) {
        Building building = (Building) ServiceLocator.getSceneHost().getBuildingList().findById(buildingId);
        if (building != null) {
            View.OnClickListener listener = null;
            switch (building.getState()) {
                case 2:
                    listener = new View.OnClickListener() {
                        public void onClick(View view) {
                            purchase(0);
                            if (QuestWindowCell.this.listener != null) {
                                QuestWindowCell.this.listener.onRefresh();
                            }
                        }
                    };
                    break;
                case 7:
                    // Ticks run on the executor thread; updateTimer moves the view work to the UI
                    // thread.
                    timer.scheduleAtFixedRate(new Runnable() {
                        public void run() {
                            updateTimer(buildingId);
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);
                    break;
            }

            showMessage(IslandGameManager.localize(quest.getActionText()), listener);
        } else {
            Log.v("questwindowcell", buildingId + " building not found!");
        }
    }

    /**
     * onClose runs before the action is sent. The sound plays only if completeAction accepted
     * it.
     */
    private void purchase(int index) {
        if (quest.shouldCloseWindow() && listener != null) {
            listener.onClose();
        }
        
        // Index 0 is the main action and 1 the second action. The sound plays only when
        // completeAction returns true.
        if (ServiceLocator.getFriendList().completeAction(quest.getQuestId(), quest.getIndex(), index)) {
            SoundPlayer.play(quest.getActionSound());
        }
    }

    /**
     * Each tick re-reads the building. While it is in state 7 with time left, the count text shows
     * CommonUtils.formatDuration of the remaining time. Otherwise the callback is asked to close
     * and the executor is shut down. A tick already queued after shutdown finds timer null, and
     * the empty catch absorbs that.
     */
    private void updateTimer(final String buildingId) {
        c.g().b().runOnUiThread(new Runnable() {
            public void run() {
                TextView textView = (TextView)itemView.findViewById(R.id.countTextView);
                Building building = (Building)ServiceLocator.getSceneHost().getBuildingList().findById(buildingId);
                if (building != null) {
                    int timeLeft = (int)building.getRemainingTime();
                    if (building.getState() == 7 && timeLeft > 0) {
                        textView.setText(CommonUtils.formatDuration(timeLeft));
                    } else {
                        if (listener != null) {
                            listener.onClose();
                        }
                        try {
                            timer.shutdownNow();
                            timer = null;
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    Log.e("questwindowcell", "trader building not found!");
                }
            }
        });
    }
}
