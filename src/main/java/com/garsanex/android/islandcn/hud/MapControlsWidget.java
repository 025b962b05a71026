/*
 * Builds a column of HUD buttons (info, map switch, treasure map, eye, zoom and, unless noCamera,
 * photo) under one density-scaled root and routes their taps to handlers, most of which act only
 * once the tutorial is completed. Notification listeners keep the zoom icon and the switch images
 * in step with the game; the zoom listener is added in onEnter and removed in onExit, while the
 * other three are added once in build. Two arrows can sit on the treasure-map button: a progress
 * arrow, shown when the pending steps count rises above zero and replaced after 10 s by a pulse of
 * the button, and a tutorial arrow removed after 10 s or on tap. Each uses its own one-thread
 * executor whose ticks are handed to c.g().d(), and a tick does nothing once the executor field no
 * longer holds the executor it came from. showMapArrow puts a third arrow on the switch button.
 */
package com.garsanex.android.islandcn.hud;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.GicHelper;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.dialogs.TreasureMapDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;
import org.cocos2d.c.d;
import org.cocos2d.f.a_2;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.j;
import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.l.e;
import org.cocos2d.l.g;

public class MapControlsWidget extends org.cocos2d.e.b {
    /**
     * Holds the executor of the current tutorial-arrow countdown; scheduled ticks compare against
     * it by identity.
     */
    ScheduledThreadPoolExecutor arrowTimer;
    private NotificationListener zoomListener;
    private boolean arrowShown;
    /**
     * Holds the executor of the current progress-arrow countdown, swapped out or nulled by
     * stopPulse.
     */
    private ScheduledThreadPoolExecutor pulseExecutor;
    j zoomIcon;
    j zoomIconAlt;

    j switchOnImage;
    j switchOffImage;
    private j mapArrow;
    private j progressArrow;
    private j tutArrow;
    /**
     * True while stopPulse(true)'s repeating action runs on mapButton; stopProgressArrow checks it
     * to stop the action and restore scale 1.0.
     */
    private boolean pulsing;
    private NotificationListener mapSwitchListener;
    private NotificationListener mapLoadedListener;
    private org.cocos2d.f.b switchButton;
    private org.cocos2d.f.b mapButton;
    private NotificationListener stepsListener;

    public MapControlsWidget()
    {
        super();
        build(false);
    }

    public MapControlsWidget(boolean noCamera)
    {
        super();
        build(noCamera);
    }

    protected void build(boolean noCamera)
    {
        g screenSize = c.g().h();
        float screenScale = c.g().b().getResources().getDisplayMetrics().density;

        org.cocos2d.g.g root = org.cocos2d.g.g.node();
        root.setAnchorPoint(1,1);
        root.setPosition(screenSize.a, screenSize.b);
        root.setScale(screenScale);
        addChild(root);

        a_2 bg = a_2.a();

        bg.setPosition(0,0);
        root.addChild(bg);

        int yAnchor;

        // info button
        {
            j infoIcon = j.c("service_GIC.png");
            j infoIconAlt = j.c("service_GIC.png");

            f infoMenu = f.a(
                    infoIcon,
                    infoIconAlt,
                    new Callback()
                    {
                        public void invoke(Object sender) {
                            onGicClicked(sender);
                        }
                    }, "invoke"
            );

            // yAnchor starts at 14 and each button subtracts a size read from its own image plus a
            // 4-unit gap, so block order sets the on-screen order and skipping the photo block
            // only drops the last slot.
            yAnchor = (int)(14 - (infoIcon.k().b.b + 4));
            infoMenu.setPosition(-20, yAnchor);
            bg.addChild(infoMenu);
        }

        // map switch
        {
            j switchOff = j.c("service_switch_off_0.png");
            j switchOn = j.c("service_switch_on_0.png");

            switchOffImage = switchOff;
            switchOnImage = switchOn;

            switchButton = f.a(
                    switchOffImage,
                    switchOnImage,
                    new Callback() {
                        public void invoke(Object sender) {
                            onSwitchToggled(sender);
                        }
                    }, "invoke"
            );

            yAnchor = (int)(yAnchor - (switchOff.k().b.b + 4));
            switchButton.setPosition(-20, yAnchor);
            bg.addChild(switchButton);
        }

        // treasure map
        {
            j treasureMapOff = j.c("treasure_map_off.png");
            j treasureMapOn = j.c("treasure_map_on.png");

            mapButton = f.a(
                    treasureMapOff,
                    treasureMapOn,
                    new Callback() {
                        public void invoke(Object sender) {
                            onTreasureClicked(sender);
                        }
                    }, "invoke"
            );

            yAnchor = (int)(yAnchor - (treasureMapOff.k().b.b + 4));
            mapButton.setPosition(-20, yAnchor);
            bg.addChild(mapButton);
        }

        // tut arrow
        {
            // Created once here and reused by every showTutArrow and hideTutArrow call.
            tutArrow = j.c("tut_arrow_0.png");
        }

        // eye
        {
            // Unlike the other buttons, the first image passed is the "on" image and the second
            // the "off" image.
            j eyeIconAlt = j.a("service_eye_on.png", true);
            j eyeIcon = j.a("service_eye_off.png", true);

            f eyeMenu = f.a(
                    eyeIconAlt,
                    eyeIcon,
                    new Callback() {
                        public void invoke(Object sender) {
                            onEyeClicked(sender);
                        }
                    }, "invoke"
            );

            yAnchor = (int)(yAnchor - (eyeIconAlt.k().b.b + 4));
            eyeMenu.setPosition(-20, yAnchor);
            bg.addChild(eyeMenu);
        }

        // zoom
        {
            zoomIcon = j.a("service_zoom3.png", true);
            zoomIconAlt = j.a("service_zoom3.png", true);

            f zoomMenu = f.a(
                    zoomIcon,
                    zoomIconAlt,
                    new Callback() {
                        public void invoke(Object sender) {
                            onZoomClicked(sender);
                        }
                    }, "invoke"
            );

            yAnchor = (int)(yAnchor - (zoomIcon.k().b.b + 4));
            zoomMenu.setPosition(-20, yAnchor);
            bg.addChild(zoomMenu);
        }

        // photo
        if (!noCamera) {
            j photoIcon = j.a("service_photo.png", true);
            j photoIconAlt = j.a("service_photo.png", true);

            f photoMenu = f.a(
                    photoIcon,
                    photoIconAlt,
                    new Callback() {
                        public void invoke(Object sender) {
                            onPhotoClicked(sender);
                        }
                    }, "invoke"
            );

            yAnchor = (int)(yAnchor - (photoIcon.k().b.b + 4));
            photoMenu.setPosition(-20, yAnchor);
            bg.addChild(photoMenu);
        }

        // Not registered here; onEnter adds it. The cast needs posters to send an Integer zoom
        // index.
        zoomListener = new NotificationListener("NotifyMapZoomChanged") {
            @Override
            public void onNotification(Object sender, Object obj) {
                updateZoomIcon(((Integer)obj).intValue());
            }
        };

        mapSwitchListener = new NotificationListener("NotifyMapSwitched") {
            @Override
            public void onNotification(Object sender, Object obj) {
                hideMapArrow();
                refreshSwitchImages();
            }
        };
        NotificationCenter.getInstance().addListener(mapSwitchListener);

        mapLoadedListener = new NotificationListener("NotifyMapLoaded") {
            @Override
            public void onNotification(Object sender, Object obj) {
                refreshSwitchImages();
            }
        };
        NotificationCenter.getInstance().addListener(mapLoadedListener);

        stepsListener = new NotificationListener("NotificationPendingStepsCountChanged") {
            @Override
            public void onNotification(Object sender, Object obj) {
                // A non-numeric value throws NumberFormatException. A count of zero or less leaves
                // any current arrow alone.
                if (Integer.parseInt(obj.toString()) > 0) {
                    showProgressArrow(1);
                }
            }
        };

        NotificationCenter.getInstance().addListener(stepsListener);
    }

    public void refreshSwitchImages() {
        // Image names follow the current map index, e.g. index 2 gives service_switch_off_2.png
        // and service_switch_on_2.png. build starts with the index-0 images.
        String switchOffName = "service_switch_off_" + String.valueOf(ServiceLocator.getGameController().getCurrentMapIndex()) + ".png";
        String switchOnName = "service_switch_on_" + String.valueOf(ServiceLocator.getGameController().getCurrentMapIndex()) + ".png";

        f menu = (f) switchButton;
        menu.a(j.c(switchOffName));
        menu.b(j.c(switchOnName));
    }

    @Override
    public void onExit()
    {
        // Only the zoom listener is removed; the switch, map-loaded and steps listeners stay
        // registered after exit.
        NotificationCenter.getInstance().removeListener(zoomListener);
        super.onExit();
    }

    @Override
    public void onEnter()
    {
        // build always sets zoomListener, so super.onEnter is normally reached.
        if (zoomListener != null) {
            NotificationCenter.getInstance().addListener(zoomListener);
            // The zoom is posted while the save loads, before this listener is added: the icon
            // takes the map's current level here.
            updateZoomIcon(IslandScene.getInstance().getSceneLayer().getZoomIndex());
            super.onEnter();
        }
    }

    public void onEyeClicked(Object sender)
    {
        if (Tutorial.getInstance().isCompleted()) {
            SoundPlayer.play(R.raw.mouse_click);
            NotificationCenter.getInstance().postNotification("ActionToggleVisibility", null, null);
        }
    }

    public void onZoomClicked(Object sender)
    {
        if (Tutorial.getInstance().isCompleted()) {
            SoundPlayer.play(R.raw.mouse_click);
            NotificationCenter.getInstance().postNotification("ActionNextZoom", null, null);
        }
    }

    public void updateZoomIcon(int value)
    {
        // The index is one-based in the file name, so zoom index 0 shows service_zoom1.png. Both
        // states get the same frame, looked up by name through l.a().
        String name = String.format("service_zoom%d.png", value+1);
        k frame = l.a().a(name);

        zoomIcon.c(frame);
        zoomIconAlt.c(frame);
    }

    public void onPhotoClicked(Object sender)
    {
        if (Tutorial.getInstance().isCompleted()) {
            SoundPlayer.play(R.raw.mouse_click);
            ServiceLocator.getGameController().takeScreenshot();
        }
    }

    public void onGicClicked(Object sender)
    {
        if (Tutorial.getInstance().isCompleted()) {
            SoundPlayer.play(R.raw.mouse_click);
            GicHelper.showGic();
        }
    }

    private boolean canInteract()
    {
        // Besides a completed tutorial, BuildPlacementLayer must be in mode 0.
        return Tutorial.getInstance().isCompleted() && BuildPlacementLayer.getInstance().getMode() == 0;
    }

    public void onSwitchToggled(Object sender)
    {
        // The switch runs between the two d.b().a calls, false before and true after; both calls
        // happen even when canInteract refuses.
        d.b().a(false);
        if (canInteract()) {
            hideMapArrow();
            ServiceLocator.getGameController().switchMap();
        }
        d.b().a(true);
    }

    /**
     * When run for the 10 s task, shutdownNow cancels that periodic task; a tick already handed to
     * the game thread finds the executor replaced and does nothing, so the pulse starts once.
     */
    private void stopPulse(boolean restart) {
        if (progressArrow != null) {
            mapButton.removeChild(progressArrow, true);
            progressArrow = null;
        }

        if (pulseExecutor != null) {
            pulseExecutor.shutdownNow();
            pulseExecutor = null;
        }

        // With restart true the button gets a repeating action built from the two 0.5f steps, and
        // pulsing is set so stopProgressArrow can stop it later.
        if (restart) {
            v act1 = v.a(
                    u.b(0.5f, 1.1f, 1.1f),
                    u.b(0.5f, 0.9f, 0.9f)
            );

            mapButton.runAction(org.cocos2d.a.a.d.a(act1));
            pulsing = true;
        }
    }

    public void showProgressArrow(int sid) {
        // Does nothing while an arrow is already shown; otherwise stopProgressArrow first clears
        // any earlier pulse and executor.
        if (progressArrow == null) {
            stopProgressArrow();
            String lang = IslandGameManager.getLanguage();
            String country = "en";
            // ru, de and fr keep their own images; pt uses the pt image only with country BR, so
            // pt with PT falls back to en.
            if (lang.equals("ru")) {
                country = "ru";
            }else if (lang.equals("de")) {
                country = "de";
            }else if (lang.equals("fr")) {
                country = "fr";
            }else if (IslandGameManager.getLanguage().equals("pt") && IslandGameManager.getCountry().equals("BR")) {
                country = "pt";
            } else {
                country = "en";
            }

            // sid 1 picks the progress image and -1 the new-map image. Any other sid leaves
            // progressArrow null, and the next line throws NullPointerException.
            switch (sid) {
                case 1:
                    progressArrow = j.c("arrow_progress_" + country + ".png");
                    break;
                case -1:
                    progressArrow = j.c("arrow_new_map_" + country + ".png");
                    break;
            }

            progressArrow.setAnchorPoint(1, 0.5f);
            org.cocos2d.a.f.l pulseup = org.cocos2d.a.f.l.a(0.5f, e.a(-26, 0));
            v pulseupSequence = v.a(pulseup, pulseup.d());
            progressArrow.runAction(org.cocos2d.a.a.d.a(pulseupSequence));
            progressArrow.setPosition(0, mapButton.getContentSizeRef().b / 2.0f);
            mapButton.addChild(progressArrow);
            // The first tick comes after 10000 ms and the rest every 1000 ms. The first tick run
            // on the game thread calls stopPulse(true), which removes the arrow and shuts this
            // executor down.
            final ScheduledThreadPoolExecutor executor = pulseExecutor = new ScheduledThreadPoolExecutor(1);
            executor.scheduleAtFixedRate(new Runnable(){
                @Override
                public void run() {
                    // The scene is changed on the game thread, not on the timer's.
                    c.g().d().a(new Runnable() {
                        public void run() {
                            if (pulseExecutor == executor)
                                stopPulse(true);
                        }
                    });
                }}, 10000, 1000, TimeUnit.MILLISECONDS
            );

        }
    }

    /**
     * Undoes both stages: the button pulse if it is running, then the arrow and its executor
     * through stopPulse(false).
     */
    public void stopProgressArrow() {
        if (mapButton != null) {
            if (pulsing) {
                mapButton.stopAllActions();
                mapButton.setScale(1.0f);
                pulsing = false;
            }
        }
        stopPulse(false);
    }

    public void showTutArrow() {
        // arrowShown keeps a second call from adding tutArrow again or starting a second
        // countdown.
        if (arrowShown == false) {
            stopProgressArrow();
            final ScheduledThreadPoolExecutor timer = arrowTimer = new ScheduledThreadPoolExecutor(1);
            timer.scheduleAtFixedRate(new Runnable(){
                public void run() {
                    c.g().d().a(new Runnable() {
                        public void run() {
                            // Only the countdown still stored in arrowTimer may hide the arrow, so
                            // ticks queued from an older executor do nothing.
                            if (arrowTimer == timer)
                                hideTutArrow();
                        }
                    });
                }}, 10000, 1000, TimeUnit.MILLISECONDS
            );

            final float screenScale = c.g().b().getResources().getDisplayMetrics().density;
            // 1 / density cancels the root's density scale; with density 2 the arrow is scaled by
            // 0.5 and draws at its own image size.
            tutArrow.setScale(1.0f / screenScale);
            tutArrow.setAnchorPoint(0.5f, 1.0f);
            org.cocos2d.a.f.l pulseup = org.cocos2d.a.f.l.a(0.5f, e.a(-20, 0));
            v pulseupSequence = v.a (pulseup, pulseup.d());
            tutArrow.runAction(org.cocos2d.a.a.d.a(pulseupSequence));
            tutArrow.setRotation(-90);
            tutArrow.setPosition(-tutArrow.getContentSizeRef().b / screenScale, 16);
            mapButton.addChild(tutArrow);
            arrowShown = true;
        }
    }

    public void hideTutArrow() {
        if (tutArrow != null) {
            // The sprite is kept in tutArrow after removal so that showTutArrow can add it again.
            mapButton.removeChild(tutArrow, true);
            arrowShown = false;
        }
        // Shutting the executor down when its task is run stops the 1 s repeat.
        if( arrowTimer != null ) {
            arrowTimer.shutdownNow();
            arrowTimer = null;
        }
    }

    public void onTreasureClicked(Object sender) {
        // Tutorial step 100 also allows the tap before the tutorial is completed, and the tutorial
        // arrow is hidden only if it is currently on the button.
        if (Tutorial.getInstance().isCompleted() || Tutorial.getInstance().getTutorialStep() == 100 ) {
            if( mapButton.getChildren().contains(tutArrow) ) {
                hideTutArrow();
            }

            SoundPlayer.play(R.raw.mouse_click);
            TreasureMapDialog.show();
        }
    }

    public void showMapArrow()
    {
        final float screenScale = c.g().b().getResources().getDisplayMetrics().density;

        // A new sprite is created on every call and stored in mapArrow, then added to the switch
        // button rather than the treasure-map button.
        mapArrow = j.c("tut_arrow_0.png");
        mapArrow.setScale(1.0f / screenScale);
        mapArrow.setAnchorPoint(0.5f, 1.0f);
        org.cocos2d.a.f.l pulseup = org.cocos2d.a.f.l.a(0.5f, e.a(-20, 0));
        v pulseupSequence = v.a(pulseup, pulseup.d());
        mapArrow.runAction(org.cocos2d.a.a.d.a(pulseupSequence));
        mapArrow.setRotation(-90);
        mapArrow.setPosition(-mapArrow.getContentSizeRef().b / screenScale, 16);
        switchButton.addChild(mapArrow);
    }

    public void hideMapArrow()
    {
        // Runs on every "NotifyMapSwitched" notification and before a switch the player starts;
        // mapArrow is not cleared, so later calls remove the same sprite again.
        if (mapArrow != null) {
            switchButton.removeChild(mapArrow, true);
        }

    }
}
