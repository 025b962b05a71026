/*
 * The singleton keeps only step and completed, and these are what save returns. Its listener,
 * registered in the constructor, advances the step when the current step's item is placed.
 * getStepData gives null once the tutorial is completed or the step is out of range, so every
 * per-step query then answers null. reset and load set the state and post the change.
 * nextTutorialStep advances, then turns the camera or calls finish, and once completed is set it
 * ignores further calls, so finish runs once per run.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.dialogs.TutorFinishDialog;
import com.garsanex.android.islandcn.hud.TutorialArrow;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.Facebook3;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tutorial: the player goes through the steps listed under "tutorial" in config/config.plist, one
 * after another, and the tutorial is completed after the last one. Each change posts
 * NotifyTutorialStepChanged with the new step. A step may name the shop item to buy ("item") or
 * the building to move ("move"); "cells" lists the map cells kept free while the tutorial runs.
 * A step that names an item ends when that item is placed on the map; its "center" ([x, y]) is the
 * map tile the camera turns to, where the item then comes to stand. The last step completes the
 * tutorial: the award under "award" (money1, money2, exp) is paid and shown in TutorFinishDialog.
 * The state is saved with the game under "tutorialNew13".
 */
public class Tutorial {
    private static final String SAVE_KEY = "tutorialNew13";

    private static Tutorial instance;
    /**
     * Static, so hasFailed answers without an instance; load sets it for a saved step out of
     * range, and reset and load clear it.
     */
    private static boolean failed;

    private int step;
    private boolean completed;
    /**
     * The three arrows are created lazily by their getters and reused afterwards.
     */
    private TutorialArrow fingerSprite;
    private TutorialArrow buildSprite;
    private TutorialArrow infoNode;

    public static synchronized Tutorial getInstance() {
        if (instance == null)
            instance = new Tutorial();
        return instance;
    }

    private Tutorial() {
        // With no steps configured, the tutorial counts as completed from the start.
        completed = getSteps().isEmpty();
        // Registered once, because getInstance creates only one instance.
        NotificationCenter.getInstance().addListener(new NotificationListener("NotifyPlaceBuilding") {
            @Override
            public void onNotification(Object sender, Object data) {
                HashMap<String, Object> footprint = (HashMap<String, Object>) data;
                String item = getCurrentItemKey();
                // Only a notification with placed true, for a building whose id equals the step's
                // item, advances; other placements, and steps without an item, are ignored.
                if (item != null && CommonUtils.toBoolean(footprint.get("placed"))
                        && item.equals(((Building) footprint.get("building")).getId()))
                    nextTutorialStep();
            }
        });
    }

    private HashMap<String, Object> getData() {
        // Read from the config on each call; nothing here caches it.
        return (HashMap<String, Object>) GameData.getConfig().get("tutorial");
    }

    private ArrayList<Object> getSteps() {
        HashMap<String, Object> data = getData();
        ArrayList<Object> steps = data == null ? null : (ArrayList<Object>) data.get("steps");
        // An absent list becomes an empty one, so callers can take its size without a null check.
        return steps == null ? new ArrayList<Object>() : steps;
    }

    private HashMap<String, Object> getStepData() {
        ArrayList<Object> steps = getSteps();
        // The range check makes an out-of-range loaded step give null instead of throwing.
        if (completed || step < 0 || step >= steps.size())
            return null;
        return (HashMap<String, Object>) steps.get(step);
    }

    /** Starts the tutorial again from its first step (a new game). */
    public void reset() {
        step = 0;
        failed = false;
        completed = getSteps().isEmpty();
        // Posted even when the tutorial is completed at once, with step 0.
        NotificationCenter.getInstance().postNotification("NotifyTutorialStepChanged", null, Integer.valueOf(step));
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getTutorialStep() {
        return step;
    }

    public void nextTutorialStep() {
        if (completed)
            return;
        // Example: with 10 steps, step 9 becomes 10, completed is set, 10 is posted and finish
        // runs.
        step++;
        if (step >= getSteps().size())
            completed = true;
        // Posted before finish or the camera turn, so listeners learn of the new step first.
        NotificationCenter.getInstance().postNotification("NotifyTutorialStepChanged", null, Integer.valueOf(step));
        if (completed)
            finish();
        else
            turnCamera();
    }

    /** The map scrolls only after the tutorial, so the tutorial turns the camera to the step's tile. */
    private void turnCamera() {
        HashMap<String, Object> stepData = getStepData();
        if (stepData == null || stepData.get("center") == null || IslandScene.getInstance() == null)
            return;
        ArrayList<Object> xy = (ArrayList<Object>) stepData.get("center");
        org.cocos2d.l.e point = new org.cocos2d.l.e();
        // The 0.5 aims at the middle of the tile, not its corner: center [3, 4] becomes (3.5, 4.5)
        // before IsoTransform maps it.
        IsoTransform.toIso(org.cocos2d.l.e.a(CommonUtils.toInt(xy.get(0)) + 0.5f, CommonUtils.toInt(xy.get(1)) + 0.5f), point);
        IslandScene.getInstance().getSceneLayer().centerOnPoint(point);
    }

    private void finish() {
        // A missing award pays 0 of each, and the dialog is still shown.
        HashMap<String, Object> award = (HashMap<String, Object>) getData().get("award");
        int money1 = award == null ? 0 : CommonUtils.toInt(award.get("money1"));
        int money2 = award == null ? 0 : CommonUtils.toInt(award.get("money2"));
        int exp = award == null ? 0 : CommonUtils.toInt(award.get("exp"));
        ServiceLocator.getSessionInfo().addMoney1(money1);
        ServiceLocator.getSessionInfo().addMoney2(money2);
        ServiceLocator.getSessionInfo().addExp(exp);
        Facebook3.logTutorialCompleted();
        // The camera is handed back where a loaded game past the tutorial starts: at the admin.
        if (IslandScene.getInstance() != null && ServiceLocator.getSceneHost() != null)
            IslandScene.getInstance().getSceneLayer().centerOnBuilding(
                    (Building) ServiceLocator.getSceneHost().getBuildingList().findById("admin"));
        // What waits for the tutorial's end comes now, as on a loaded island: the wonder girl
        // with her first quest, and the treasure map.
        ServiceLocator.getGameController().onIslandReady();
        // Shown last, after the award is added and the island is set up.
        TutorFinishDialog.show(money1, money2, exp);
    }

    /** Income is collected from the tutorial's hotdog stand at steps 6 and 7. */
    public boolean isCollectTutorialStep() {
        return !completed && (step == 6 || step == 7);
    }

    /** The key of the shop item the current step asks for, null when it asks for none. */
    public String getCurrentItemKey() {
        HashMap<String, Object> stepData = getStepData();
        return stepData == null ? null : (String) stepData.get("item");
    }

    public boolean isMovingBuilding() {
        return getMovingBuildingId() != null;
    }

    /** The id of the building the current step asks to move, null when it asks for none. */
    public String getMovingBuildingId() {
        HashMap<String, Object> stepData = getStepData();
        return stepData == null ? null : (String) stepData.get("move");
    }

    /** Whether the cell is kept free for the tutorial (only while it runs). */
    public boolean isTutorialCell(int x, int y) {
        HashMap<String, Object> data = getData();
        // Once completed, no cell is kept free; cells are [x, y] pairs compared as ints.
        if (completed || data == null || data.get("cells") == null)
            return false;
        for (Object cell : (ArrayList<Object>) data.get("cells")) {
            ArrayList<Object> xy = (ArrayList<Object>) cell;
            if (CommonUtils.toInt(xy.get(0)) == x && CommonUtils.toInt(xy.get(1)) == y)
                return true;
        }
        return false;
    }

    /** The arrow that points at a building on the map. */
    public org.cocos2d.g.g getFingerSprite() {
        if (fingerSprite == null)
            fingerSprite = new TutorialArrow();
        return fingerSprite;
    }

    /** The arrow that points at the build button. */
    public org.cocos2d.g.g getBuildSprite() {
        if (buildSprite == null)
            buildSprite = new TutorialArrow();
        return buildSprite;
    }

    /** The arrow that points at the place button while a building is moved. */
    public org.cocos2d.g.g getInfoNode() {
        if (infoNode == null)
            infoNode = new TutorialArrow();
        return infoNode;
    }

    /**
     * Shows the step's text in a bubble of width x height dp inside the view rootId of the dialog,
     * placed by gravity and the four margins (dp) and shifted by offsetX/offsetY (dp). A bubble
     * with closeOnTap set goes away when tapped.
     */
    public void showAnnotation(String text, Dialog dialog, int gravity, int marginLeft, int marginTop, int marginRight,
            int marginBottom, int width, int height, int rootId, float offsetX, float offsetY, boolean closeOnTap) {
        // Without that view nothing is shown.
        final RelativeLayout root = (RelativeLayout) dialog.findViewById(rootId);
        if (root == null)
            return;
        Activity activity = org.cocos2d.g.c.g().b();
        float density = activity.getResources().getDisplayMetrics().density;
        final TextView bubble = new TextView(activity);
        bubble.setText(text);
        bubble.setTextColor(Color.BLACK);
        bubble.setBackgroundColor(Color.rgb(255, 250, 205));
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bubble.setGravity(Gravity.CENTER);
        // Every dp value is multiplied by density: width 200 at density 2 gives 400 px.
        int pad = (int) (8 * density);
        bubble.setPadding(pad, pad, pad, pad);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * density), (int) (height * density));
        // Gravity is split into its vertical and horizontal parts, and each maps to one rule;
        // anything but top/bottom or left/right centres on that axis, so BOTTOM|LEFT gives the
        // bottom-left corner.
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        params.addRule(vertical == Gravity.TOP ? RelativeLayout.ALIGN_PARENT_TOP
                : vertical == Gravity.BOTTOM ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL);
        params.addRule(horizontal == Gravity.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT
                : horizontal == Gravity.RIGHT ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins((int) (marginLeft * density), (int) (marginTop * density), (int) (marginRight * density),
                (int) (marginBottom * density));
        // Offsets move the drawn bubble after layout, on top of the margins.
        bubble.setTranslationX(offsetX * density);
        bubble.setTranslationY(offsetY * density);
        if (closeOnTap) {
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.removeView(bubble);
                }
            });
        }
        // Each call adds a new bubble; earlier bubbles are not removed here.
        root.addView(bubble, params);
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        // load reads this map from the key tutorialNew13 of the saved game, not from its top
        // level.
        state.put("step", Integer.valueOf(step));
        state.put("completed", Boolean.valueOf(completed));
        return state;
    }

    /**
     * Reads the tutorial part of a saved game. A game saved without one is past the tutorial. A
     * step beyond the known steps marks the load as failed.
     */
    public void load(HashMap<String, Object> data) {
        failed = false;
        HashMap<String, Object> state = (HashMap<String, Object>) data.get(SAVE_KEY);
        if (state == null) {
            // No saved state: the step is put past the last one, as after finishing.
            step = getSteps().size();
            completed = true;
        } else {
            step = CommonUtils.toInt(state.get("step"));
            completed = CommonUtils.toBoolean(state.get("completed"));
            // A completed state skips the range check. With 12 steps, an unfinished state with
            // step 12 sets failed.
            if (!completed && (step < 0 || step >= getSteps().size()))
                failed = true;
        }
        NotificationCenter.getInstance().postNotification("NotifyTutorialStepChanged", null, Integer.valueOf(step));
        // On failure the notification is still posted with the bad step, but the camera isn't
        // turned.
        if (!failed)
            turnCamera();
    }

    /** Whether the last load found a tutorial state it could not use. */
    public static boolean hasFailed() {
        return failed;
    }

    /** A saved game whose tutorial part is not a dictionary can't be loaded. */
    public static boolean isSaveBroken(HashMap<String, Object> data) {
        Object state = data.get(SAVE_KEY);
        // A missing state isn't broken, since load reads it as past the tutorial; only a value
        // that isn't a map is.
        return state != null && !(state instanceof HashMap);
    }
}
