/*
 * Keeps at most one map window open. show() records the instance at once and builds the dialog
 * later in a posted Runnable. The dismiss listener clears the instance, so closing by the Close
 * button, by hide() or by any other dismissal allows the next show(). create() fills one
 * LinearLayout with a row per map step and then the award row, and decides whether the info text
 * shows before the award row is added.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.treasure.TreasureMaps;

import org.cocos2d.g.c;

import java.util.HashMap;

/**
 * The treasure map: one row per running step. The steps are the running quests whose activator is
 * "treasure_map"; a step's window data (see TreasureStepWindow.show) is the quest's
 * start_action_params, with "quest" and, when absent, "name" set to the quest id. The quest
 * tracker completes the steps and pays their awards, so a step opens as neither collectable nor
 * awarded. Below the steps, the map's final award (config "treasureMapAward") opens in
 * TreasureChestDialog. Only one map is open at a time.
 */
public class TreasureMapDialog {

    /**
     * Non-null from show() until the dialog is dismissed; while it is set, show() does nothing.
     */
    private static TreasureMapDialog instance = null;

    private Dialog dialog;

    public static void show() {
        if (instance == null) {
            instance = new TreasureMapDialog();
            // create() runs only when the posted Runnable does, so a second show() before then
            // still finds instance set and opens nothing.
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    instance.create();
                }
            });
        }
    }

    /**
     * Closes the open map, if any. The dismiss listener then allows the next show().
     */
    public static void hide() {
        // Captures the map now, so the Runnable dismisses this map even if instance changes before
        // it runs.
        final TreasureMapDialog map = instance;
        if (map != null) {
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    // dialog is still null when create() has not run yet; the posted hide then
                    // dismisses nothing.
                    if (map.dialog != null) {
                        map.dialog.dismiss();
                    }
                }
            });
        }
    }

    private void create() {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.treasure_map_view);
        ((TextView) dialog.findViewById(R.id.title)).setText(IslandGameManager.localizeId(R.string.treasure_map_title));

        LinearLayout steps = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        for (final Quest quest : ServiceLocator.getFriendList().getActiveQuests()) {
            // Skips every running quest that is not a map step.
            if (quest.isNotTreasureMap()) {
                continue;
            }
            Button row = new Button(c.g().b());
            row.setText(IslandGameManager.localize(quest.getQuestId() + "_title"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.play(R.raw.mouse_click);
                    // The step data is built at tap time from the quest's current parameters.
                    TreasureStepWindow.show(stepData(quest), false, false);
                }
            });
            steps.addView(row);
        }
        // Without a running step the map only says so.
        dialog.findViewById(R.id.text_info).setVisibility(steps.getChildCount() == 0 ? View.VISIBLE : View.GONE);

        // Without the config value there is no award row.
        final HashMap<String, Object> award = (HashMap<String, Object>) ServiceLocator.getValueProvider().getValue("treasureMapAward");
        if (award != null) {
            Button chest = new Button(c.g().b());
            // The row title key is the award's "name" plus "_title", so a name "x" reads the key
            // "x_title".
            chest.setText(IslandGameManager.localize(award.get("name") + "_title"));
            chest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.play(R.raw.mouse_click);
                    TreasureMaps maps = ServiceLocator.getGameController().getTreasureMaps();
                    // Opened and completed are read at each tap, so the chest shows the current
                    // state, not the state when the map opened.
                    TreasureChestDialog.show(award, maps.isAwardOpened(), maps.isCompleted());
                }
            });
            steps.addView(chest);
        }

        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clearing the instance here is what lets the next show() build a new map.
                instance = null;
            }
        });
        dialog.show();
    }

    /**
     * The quest's own parameter map is copied into a new map and not changed. For quest "q7" with
     * params {name: "n1", a: 1} the result is {name: "n1", a: 1, quest: "q7"}; without "name" it
     * gets name "q7". A "quest" key in the params is always overwritten by the quest id, because
     * the put comes after putAll.
     */
    private static HashMap<String, Object> stepData(Quest quest) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        if (quest.getStartActionParams() != null) {
            data.putAll(quest.getStartActionParams());
        }
        data.put("quest", quest.getQuestId());
        if (!data.containsKey("name")) {
            data.put("name", quest.getQuestId());
        }
        return data;
    }
}
