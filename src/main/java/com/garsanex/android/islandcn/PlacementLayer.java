/*
 * Placement overlay with OK, cancel and rotate buttons on panel and a hint node, driven entirely
 * by NotificationCenter messages. Action notifications decide which buttons and hint show and
 * reveal the panel. Notify notifications report the state of the current road or building position
 * and turn OK and its pulse on or off. Button clicks post ActionPlaceOk, ActionPlaceCancel and
 * ActionPlaceRotate, and the eight listeners registered in the constructor are kept in listeners
 * so onExit can remove them.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.SchedulerLayer;
import com.garsanex.android.islandcn.util.ThreeSpriteStrip;

import java.util.HashMap;

import org.cocos2d.e.b;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.j;

public class PlacementLayer extends b {
    private SchedulerLayer panel = new SchedulerLayer();
    private f placeOkButton;
    private org.cocos2d.f.b rotateButton;
    private org.cocos2d.g.g hintNode;

    private NotificationListener[] listeners;

    public PlacementLayer() {
        super();

        panel.setPosition(0, 0);
        this.addChild(panel);

        org.cocos2d.l.g winSize = c.g().h();
        float scale = c.g().b().getResources().getDisplayMetrics().density;

        // done button
        f itemOk = f.a(j.a("setup_ok_normal.png", true), j.a("setup_ok_pressed.png", true),
                j.a("setup_ok_disabled.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onOkClicked(sender);
            }
        }, "invoke");
        // Buttons share one height and are measured back from winSize.a in density-scaled steps:
        // cancel at 40, OK at 120, rotate at 200. With density 2 and winSize.a of 1280 they land
        // at 1200, 1040 and 880.
        itemOk.setPosition(winSize.a - 120 * scale, 40 * scale);
        itemOk.setScale(scale);
        panel.addChild(itemOk);

        // Kept so notifications can toggle it, pulse it, and place the tutorial info node above
        // it.
        placeOkButton = itemOk;

        // cancel button
        f itemCancel = f.a(j.a("setup_cancel_normal.png", true),
                j.a("setup_cancel_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onCancelClicked(sender);
            }
        }, "invoke");
        itemCancel.setPosition(winSize.a - 40 * scale, 40 * scale);
        itemCancel.setScale(scale);
        panel.addChild(itemCancel);

        // rotate button
        f itemRotate = f.a(j.a("setup_rotate_normal.png", true),
                j.a("setup_rotate_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onRotateClicked(sender);
            }
        }, "invoke");
        itemRotate.setPosition(winSize.a - 200 * scale, 40 * scale);
        itemRotate.setScale(scale);
        panel.addChild(itemRotate);

        rotateButton = itemRotate;

        // hint
        String[] frames = new String[] {"panel_left.png", "panel_center.png", "panel_right.png"};


        ThreeSpriteStrip borderStrip = new ThreeSpriteStrip(frames, 230);
        // showHint finds the label by tag 0, so the label must keep that tag and the strip must
        // not use it.
        borderStrip.setTag(1);
        borderStrip.setAnchorPoint(0.5f, 0.5f);
        borderStrip.setScale(scale);

        org.cocos2d.g.d msgLabel = org.cocos2d.g.d.a(" ", org.cocos2d.l.g.a(225, borderStrip.getContentSize().b),
                org.cocos2d.g.d.b.CENTER, "DroidSansMono", 17, 1);
        msgLabel.setTag(0);
        msgLabel.a(org.cocos2d.l.j.a(87, 41, 0));
        msgLabel.setAnchorPoint(0.5f, 0.5f);
        msgLabel.setScale(scale);

        hintNode = org.cocos2d.g.g.node();
        hintNode.setAnchorPoint(0.5f, 0.5f);

        hintNode.addChild(borderStrip);
        hintNode.addChild(msgLabel);

        this.addChild(hintNode);

        NotificationCenter nc = NotificationCenter.getInstance();

        // Each instance is stored so onExit can pass the same objects to removeListener.
        listeners = new NotificationListener[8];

        listeners[0] = new NotificationListener("NotifyPlaceRoad") {
            public void onNotification(Object object, Object data) {
                onRoadNotify(((Integer) data).intValue());
            }
        };
        nc.addListener(listeners[0]);

        listeners[1] = new NotificationListener("NotifyPlaceBuilding") {
            public void onNotification(Object object, Object data) {
                onBuildingNotify((HashMap<String, Object>) data);
            }
        };
        nc.addListener(listeners[1]);

        listeners[2] = new NotificationListener("ActionPlaceRoad") {
            public void onNotification(Object object, Object data) {
                onPlaceRoadAction();
            }
        };
        nc.addListener(listeners[2]);

        listeners[3] = new NotificationListener("ActionPlaceBuilding") {
            public void onNotification(Object object, Object data) {
                onPlaceBuildingAction();
            }
        };
        nc.addListener(listeners[3]);

        listeners[4] = new NotificationListener("ActionRelocateBuilding") {
            public void onNotification(Object object, Object data) {
                onRelocateAction();
            }
        };
        nc.addListener(listeners[4]);

        listeners[5] = new NotificationListener("ActionRemoveStuff") {
            public void onNotification(Object object, Object data) {
                onRemoveAction();
            }
        };
        nc.addListener(listeners[5]);

        listeners[6] = new NotificationListener("ActionSelectBuilding") {
            public void onNotification(Object object, Object data) {
                onSelectBuildingAction();
            }
        };
        nc.addListener(listeners[6]);

        listeners[7] = new NotificationListener("NotifySelectBuilding") {
            public void onNotification(Object object, Object data) {
                onSelectNotify();
            }
        };
        nc.addListener(listeners[7]);
    }

    public void showHint(final String message) {
        c.g().d().a(new Runnable() {
            @Override
            public void run() {
                org.cocos2d.g.d messageLabel = (org.cocos2d.g.d) hintNode.getChildByTag(0);

                // The label is found by tag each call and given the new text before the hint node
                // is shown.
                messageLabel.a(message);

                hintNode.setVisible(true);
            }
        });
    }

    @Override
    public void onExit() {
        NotificationCenter nc = NotificationCenter.getInstance();

        // Must mirror the eight registrations made in the constructor.
        nc.removeListener(listeners[0]);
        nc.removeListener(listeners[1]);
        nc.removeListener(listeners[2]);
        nc.removeListener(listeners[3]);
        nc.removeListener(listeners[4]);
        nc.removeListener(listeners[5]);
        nc.removeListener(listeners[6]);
        nc.removeListener(listeners[7]);
        super.onExit();
    }

    public void hidePanel() {
        panel.e(false);
        setVisible(false);
    }

    public void showPanel() {
        panel.e(true);
        setVisible(true);
    }

    public void onOkClicked(Object sender) {
        SoundPlayer.play(R.raw.mouse_click);
        // Unlike cancel and rotate, OK posts its action and hides the panel whether or not the
        // tutorial is completed.
        NotificationCenter.getInstance().postNotification("ActionPlaceOk", null, null);
        hidePanel();
    }

    public void onCancelClicked(Object sender) {
        SoundPlayer.play(R.raw.mouse_click);
        // Until the tutorial is completed, cancel only plays the click sound and the panel stays
        // up; rotate below follows the same rule.
        if (Tutorial.getInstance().isCompleted()) {
            NotificationCenter.getInstance().postNotification("ActionPlaceCancel", null, null);
            hidePanel();
        }

    }

    public void onRotateClicked(Object sender) {
        SoundPlayer.play(R.raw.mouse_click);
        if (Tutorial.getInstance().isCompleted()) {
            NotificationCenter.getInstance().postNotification("ActionPlaceRotate", null, null);
        }
    }

    private void onPlaceRoadAction() {
        rotateButton.setVisible(false);
        rotateButton.a(false);
        // Reads the visibility just set, so the hint is laid out for the row without the rotate
        // button.
        setHintPosition(rotateButton.getVisible());

        hintNode.setVisible(false);
        showPanel();
    }

    private void onRemoveAction() {
        rotateButton.setVisible(false);
        rotateButton.a(false);
        setHintPosition(rotateButton.getVisible());

        hintNode.setVisible(false);
        showPanel();
    }

    private void onSelectBuildingAction() {
        rotateButton.setVisible(false);
        rotateButton.a(false);
        setHintPosition(rotateButton.getVisible());

        // OK starts off for a selection; onSelectNotify later calls a(true) on it.
        placeOkButton.a(false);

        showPanel();
    }

    private void onPlaceBuildingAction() {
        // Placing and relocating differ only in the localized hint key; neither touches the rotate
        // button, which onBuildingNotify sets.
        showHint(IslandGameManager.localize("placeLocationHint"));
        hintNode.setVisible(true);
        showPanel();
    }

    private void onRelocateAction() {
        hintNode.setVisible(true);

        showHint(IslandGameManager.localize("relocationHint"));

        showPanel();
    }

    public void updateMovingBuilding() {
        // Applies only when the building being placed is the one the tutorial is moving: OK pulses
        // and the tutorial's info node moves onto this layer just above OK.
        if (isMovingBuildingSelected()) {
            startHighlight(placeOkButton);

            float scale = c.g().b().getResources().getDisplayMetrics().density;

            // place the moving building's panel above the ok button
            org.cocos2d.g.g panel = Tutorial.getInstance().getInfoNode();
            panel.setAnchorPoint(0.0f, 0.0f);

            // The node is detached without cleanup and reset to scale 1 before being re-added, so
            // it is positioned in this layer's coordinates.
            panel.removeFromParentAndCleanup(false);
            panel.setScale(1.0f);
            this.addChild(panel);
            float x = placeOkButton.getPosition().a;

            float y = placeOkButton.getPosition().b;
            // With density 2, OK at y 80 and getContentSize().c() returning 50, y = 80 + 100 + 33
            // = 213.
            panel.setPosition(x, scale * placeOkButton.getContentSize().c() + 33.0f + y);
        } else {
            stopHighlight(placeOkButton);
        }
    }

    private void onRoadNotify(final int data) {
        // 0 turns OK off and stops its pulse, 1 turns it on and re-checks the tutorial pulse; any
        // other value is ignored.
        switch (data) {
            case 0:
                placeOkButton.a(false);
                stopHighlight(placeOkButton);
                break;

            case 1:
                placeOkButton.a(true);
                updateMovingBuilding();
                break;

            default:
                break;
        }
    }

    private void onBuildingNotify(HashMap<String, Object> data) {
        final int state = (Integer) data.get("state");
        boolean noRotate = false;
        // A missing norotate key unboxes null and throws; the exception is caught here and
        // noRotate stays false, so rotate remains available.
        try {
            noRotate = (Boolean) data.get("norotate");
        } catch (Exception e) {
        }

        Tutorial gameState = Tutorial.getInstance();
        boolean isMovingBuilding = gameState.isMovingBuilding();

        // States 0 and 1 act like onRoadNotify's 0 and 1 and also sync the rotate button with
        // norotate; state 2 hides the panel.
        switch (state) {
            case 0:
                placeOkButton.a(false);
                rotateButton.a(!noRotate);
                rotateButton.setVisible(!noRotate);
                setHintPosition(rotateButton.getVisible());

                stopHighlight(placeOkButton);
                // In mode 3, with the tutorial's moving building selected, the map shows an arrow
                // at that building while OK is off.
                if (BuildPlacementLayer.getInstance().getMode() == 3 &&
                        isMovingBuildingSelected()) {
                    CityMap map = (CityMap) ServiceLocator.getSceneHost();
                    map.showArrow(BuildPlacementLayer.getInstance().getBuilding(), org.cocos2d.l.g.a(0, 0));
                }
                break;

            case 1:
                placeOkButton.a(true);
                rotateButton.a(!noRotate);
                rotateButton.setVisible(!noRotate);
                setHintPosition(rotateButton.getVisible());

                updateMovingBuilding();
                break;

            case 2:
                hidePanel();
                break;

            default:
                break;
        }
    }

    /**
     * True only when the tutorial reports a move, BuildPlacementLayer holds a building, and that
     * building's id equals the tutorial's moving id; a null moving id gives false.
     */
    private boolean isMovingBuildingSelected() {
        Building movingBuilding = BuildPlacementLayer.getInstance().getBuilding();
        Tutorial gameState = Tutorial.getInstance();
        boolean isMovingBuilding = gameState.isMovingBuilding();
        if (isMovingBuilding && movingBuilding != null) {
            String movingBuildingId = gameState.getMovingBuildingId();
            if (movingBuildingId != null && movingBuilding.getId().equals(movingBuildingId))
                return true;
        }
        return false;
    }

    private void onSelectNotify() {
        placeOkButton.a(true);
    }

    /** Pulses the button until stopHighlight. */
    private void startHighlight(org.cocos2d.g.g button) {
        // Earlier actions are stopped first so repeated valid notifications do not stack pulses;
        // both scale targets are multiplied by density so they stay relative to the button's
        // resting scale.
        button.stopAllActions();
        float scale = c.g().b().getResources().getDisplayMetrics().density;
        button.runAction(org.cocos2d.a.a.d.a(org.cocos2d.a.f.v.a(org.cocos2d.a.f.u.b(0.4f, 0.82f * scale), org.cocos2d.a.f.u.b(0.4f, 1.0f * scale))));
    }

    private void stopHighlight(org.cocos2d.g.g button) {
        button.stopAllActions();
        // Restores the resting scale set in the constructor, so a pulse stopped mid-shrink does
        // not leave the button small.
        button.setScale(c.g().b().getResources().getDisplayMetrics().density);
    }

    private void setHintPosition(boolean showRotateButton) {
        org.cocos2d.l.g size = c.g().h();

        float scale = c.g().b().getResources().getDisplayMetrics().density;

        float x;
        // Example with density 1 and size.a of 800: with rotate shown, x = 800 - 280 - 115 = 405,
        // which exceeds 400, so the hint is centered at 400. With size.a of 600 and density 1.5, x
        // = 600 - 420 - 172.5 = 7.5, so the hint goes to 7.5 + 60 = 67.5.
        if (showRotateButton) {
            x = size.a - 280 * scale - 115 * scale;
        } else {
            x = size.a - 200 * scale - 115 * scale;
        }
        if (x > size.a / 2.0f) {
            hintNode.setPosition(size.a / 2.0f, 40 * scale);
        } else {
            hintNode.setPosition(x + 40 * scale, 40 * scale);
        }
    }
}
