/*
 * Builds the game's bottom control panel. The left group holds build, road, destroy, shop, store
 * and achievements buttons, and the right group holds blog, friends, ratings and present buttons.
 * Two more layers hold the get-all and repair-all buttons, which start hidden. Most handlers first
 * check the game controller's loading flag and BuildPlacementLayer's mode, then either post a
 * notification through NotificationCenter or open a dialog. Eight notification listeners are built
 * at the end of the constructor, registered in onEnter and removed in onExit; they call hideMenu
 * and showMenu around placements and keep the tutorial build sprite, blog badge and gift badge
 * current.
 */
package com.garsanex.android.islandcn;

import android.util.DisplayMetrics;
import android.util.Log;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.AchievementsOpener;
import com.garsanex.android.islandcn.dialogs.BlogOpener;
import com.garsanex.android.islandcn.dialogs.GiftDialog;
import com.garsanex.android.islandcn.dialogs.IslandNameDialog;
import com.garsanex.android.islandcn.dialogs.LeaderboardDialog;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.graphics.DisplaySetup;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.f.m;
import org.cocos2d.a.f.u;
import org.cocos2d.e.b;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.d;
import org.cocos2d.g.g;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

public class MainPanel extends b {
    /**
     * Slots in the fixed order set by initListeners; onEnter registers every non-null slot and
     * onExit removes them by index.
     */
    private NotificationListener[] actionListeners;
    /**
     * Left button group; setMenuEnabled casts every child to org.cocos2d.f.b, so anything added
     * here must be of that type.
     */
    private org.cocos2d.f.a_2 mainButtons;
    /**
     * Right button group, under the same casting rule as mainButtons.
     */
    private org.cocos2d.f.a_2 socialButtons;
    /**
     * Kept so setBuildButtonTouchable can switch it and setPlacementModeDelayed can place the
     * tutorial sprite relative to it.
     */
    private f buildButton;
    private f roadButton;
    /**
     * Starts hidden; updateBlogBadge and onBlogClicked change only its visibility, since its text
     * is fixed at "1".
     */
    private j blogBadge;
    /**
     * Starts hidden; only setGiftCount shows or hides it, depending on the summed count.
     */
    private j giftBadge;
    /**
     * Text child of giftBadge that setGiftCount rewrites with the count or "!".
     */
    private d giftCountLabel;
    /**
     * Each sits in its own layer and is changed only by its show and hide methods.
     */
    private org.cocos2d.f.a_2 getAllMenu;
    private org.cocos2d.f.a_2 repairAllMenu;


    public MainPanel() {
        DisplayMetrics m = c.g().b().getResources().getDisplayMetrics();
        float density = DisplaySetup.getDensityScale();

        setAnchorPoint(0, 0);

        // leftSide stays at the origin while rightSide is shifted to the x value from c.g().i().a;
        // both take DisplaySetup's density scale, so the button offsets below are unscaled units.
        g leftSide = g.node();
        leftSide.setScale(density);
        g rightSide = g.node();
        rightSide.setScale(density);
        rightSide.setPosition(c.g().i().a, 0);
        addChild(rightSide);
        addChild(leftSide);

        j leftBg = j.a("main_menu_back.png", true);
        leftBg.setAnchorPoint(0, 0);
        leftBg.setPosition(-46, -12);
        leftSide.addChild(leftBg);

        j rightBg = j.a("main_menu_back.png", true);
        // scaleX of -1 mirrors the shared background image for the right group.
        rightBg.setScaleX(-1);
        rightBg.setAnchorPoint(1, 0);
        rightBg.setPosition(-230, -12);
        rightSide.addChild(rightBg);

        // Both groups sit at e.a() inside their sides, so every item offset below is relative to
        // leftSide or rightSide.
        mainButtons = org.cocos2d.f.a_2.a();
        mainButtons.setPosition(e.a());
        leftSide.addChild(mainButtons);

        socialButtons = org.cocos2d.f.a_2.a();
        socialButtons.setPosition(e.a());
        rightSide.addChild(socialButtons);


        f buildItem = f.a(j.a("build_normal.png", true),
                j.a("build_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onBuildClicked(sender);
            }
        }, "invoke");

        // Main items use anchor (0, 0) and run rightward: build 0, road 80, destroy 135, shop 190,
        // store 245, achievements 301.
        buildItem.setAnchorPoint(0, 0);
        buildItem.setPosition(0, 0);
        mainButtons.addChild(buildItem);

        buildButton = buildItem;


        f roadItem = f.a(j.a("road_normal.png", true),
                j.a("road_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onRoadClicked(sender);
            }
        }, "invoke");

        roadItem.setAnchorPoint(0, 0);
        roadItem.setPosition(80, 0);
        mainButtons.addChild(roadItem);

        roadButton = roadItem;

        f destroyItem = f.a(j.a("destroy_normal.png", true),
                j.a("destroy_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onDestroyClicked(sender);
            }
        }, "invoke");

        destroyItem.setAnchorPoint(0, 0);
        destroyItem.setPosition(135, 0);
        mainButtons.addChild(destroyItem);

        f blogItem = f.a(j.c("blog_normal.png"), j.c("blog_pressed.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onBlogClicked(sender);
            }
        }, "invoke");

        // Social items use anchor x 1 with negative x values, so they line up leftward from
        // rightSide's offset: blog -1, friends -54, ratings -111, present -166.
        blogItem.setAnchorPoint(1, 0);
        blogItem.setPosition(-1, 0);

        this.blogBadge = j.c("badge_green.png");
        blogBadge.setAnchorPoint(e.b());
        blogBadge.setPosition(e.a(30, 40));

        d blogBadgeText = d.a("1", "fonts/ARLRDBD.TTF", 14);
        blogBadgeText.setAnchorPoint(e.b());
        blogBadgeText.setPosition(e.a(11, 9));

        blogBadge.addChild(blogBadgeText);
        blogItem.addChild(blogBadge);
        blogBadge.setVisible(false);
        socialButtons.addChild(blogItem);

        f friendsItem = f.a(j.c("friends_normal.png"),
                j.c("friends_pressed.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onFriendsClicked(sender);
            }
        }, "invoke");

        friendsItem.setAnchorPoint(1, 0);
        friendsItem.setPosition(-54, 0);
        socialButtons.addChild(friendsItem);

        f presentItem = f.a(j.c("present_normal.png"),
                j.c("present_pressed.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onPresentClicked(sender);
            }
        }, "invoke");

        presentItem.setAnchorPoint(1, 0);
        presentItem.setPosition(-166, 0);
        socialButtons.addChild(presentItem);

        // The badge's text node is kept in giftCountLabel for later rewrites; the badge stays
        // hidden until setGiftCount sees a nonzero total.
        giftBadge = j.c("badge_green.png");
        giftBadge.setAnchorPoint(1, 0);
        giftBadge.setPosition(e.a(60, 40));

        d giftBadgeText = d.a("1", "fonts/ARLRDBD.TTF", 14);
        giftBadgeText.setAnchorPoint(0.5f, 0);
        giftBadgeText.setPosition(e.a(15, 9));

        giftBadge.addChild(giftBadgeText);
        giftCountLabel = giftBadgeText;
        presentItem.addChild(giftBadge);
        giftBadge.setVisible(false);

        // Ratings
        f ratingsItem = f.a(j.c("ratings_normal.png"),
                j.c("ratings_pressed.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onRatingsClicked(sender);
            }
        }, "invoke");

        ratingsItem.setAnchorPoint(1, 0);
        ratingsItem.setPosition(-111, 0);
        socialButtons.addChild(ratingsItem);

        f storeItem = f.a(j.a("store_normal.png", true),
                j.a("store_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onStoreClicked(sender);
            }
        }, "invoke");

        storeItem.setAnchorPoint(0, 0);
        storeItem.setPosition(245, 0);
        mainButtons.addChild(storeItem);

        f shopItem = f.a(j.a("shop_normal.png", true),
                j.a("shop_pressed.png", true), new Callback() {
            @Override
            public void invoke(Object sender) {
                onShopClicked(sender);
            }
        }, "invoke");

        shopItem.setAnchorPoint(0, 0);
        shopItem.setPosition(190, 0);
        mainButtons.addChild(shopItem);

        f achivmentsItem = f.a(j.c("achievements_normal.png"),
                j.c("achievements_pressed.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onAchievementsClicked(sender);
            }
        }, "invoke");

        float scale = m.density;

        achivmentsItem.setAnchorPoint(0, 0);
        achivmentsItem.setPosition(301, 0);
        mainButtons.addChild(achivmentsItem);

        // Get all button
        g getAllLayer;
        // Same x offset and density as rightSide, but a separate child of the panel, so this
        // button can be shown or hidden apart from the social group.
        getAllLayer = g.node();
        getAllLayer.setPosition(c.g().i().a, 0);
        getAllLayer.setScale(density);
        addChild(getAllLayer);
        getAllMenu = org.cocos2d.f.a_2.a();
        getAllMenu.setPosition(e.a());
        getAllLayer.addChild(getAllMenu);

        f getAllItem = f.a(j.c("get_all_button.png"),
                j.c("get_all_button.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onGetAllClicked(sender);
            }
        }, "invoke");
        getAllItem.setPosition(-90, 90);
        getAllMenu.addChild(getAllItem);
        getAllItem.runAction(org.cocos2d.a.a.d.a(org.cocos2d.a.f.v.a(u.b(0.25f, 1, 1), u.b(0.25f, 1.3f, 1.3f))));


        // Repair all button
        g repairAllLayer;
        repairAllLayer = g.node();
        repairAllLayer.setPosition(c.g().i().a, 0);
        repairAllLayer.setScale(density);
        addChild(repairAllLayer);
        repairAllMenu = org.cocos2d.f.a_2.a();
        repairAllMenu.setPosition(e.a());
        repairAllLayer.addChild(repairAllMenu);

        f repairAllItem = f.a(j.c("repair_all_button.png"),
                j.c("repair_all_button.png"), new Callback() {
            @Override
            public void invoke(Object sender) {
                onRepairAllClicked(sender);
            }
        }, "invoke");
        repairAllItem.setPosition(-90, 90);
        repairAllMenu.addChild(repairAllItem);
        repairAllItem.runAction(org.cocos2d.a.a.d.a(org.cocos2d.a.f.v.a(u.b(0.25f, 1, 1), u.b(0.25f, 1.3f, 1.3f))));

        // Both extra menus start invisible with their items set through a(false); showGetAllMenu
        // and showRepairAllMenu reveal them.
        hideGetAllMenu();
        hideRepairAllMenu();


        // Listeners are only built here; NotificationCenter does not see them until onEnter calls
        // registerListeners.
        initListeners();
    }

    /**
     * Replaces the whole listener array without registering anything, then seeds the gift badge
     * from the gift store count alone.
     */
    protected void initListeners() {

        actionListeners = new NotificationListener[8];

        // Confirming or cancelling a placement brings the menu back animated; the road, building
        // and relocate listeners below hide it again.
        actionListeners[0] = new NotificationListener(
                "ActionPlaceOk") {
            @Override
            public void onNotification(Object observer, Object data) {
                showMenu(true);
            }
        };

        actionListeners[1] = new NotificationListener(
                "ActionPlaceCancel") {
            @Override
            public void onNotification(Object observer, Object data) {
                showMenu(true);
            }
        };

        actionListeners[2] = new NotificationListener(
                "ActionPlaceRoad") {
            @Override
            public void onNotification(Object observer, Object data) {
                hideMenu(true);
            }
        };

        actionListeners[3] = new NotificationListener(
                "ActionPlaceBuilding") {
            @Override
            public void onNotification(Object observer, Object data) {
                // In a nonzero placement mode the tutorial build sprite is taken off this panel
                // without cleanup, matching the removeFromParentAndCleanup(false) used when
                // setPlacementModeDelayed re-adds it.
                if (BuildPlacementLayer.getInstance().getMode() != 0) {
                    removeChild(Tutorial.getInstance().getBuildSprite(), false);
                }
                hideMenu(true);
            }
        };

        actionListeners[4] = new NotificationListener(
                "ActionRelocateBuilding") {
            @Override
            public void onNotification(Object observer, Object data) {
                if (BuildPlacementLayer.getInstance().getMode() != 0) {
                    removeChild(Tutorial.getInstance().getBuildSprite(), false);
                }
                hideMenu(true);
            }
        };

        actionListeners[5] = new NotificationListener(
                "NotifyTutorialStepChanged") {
            @Override
            public void onNotification(Object observer, Object data) {
                // The build button, with the arrow over it, works only while the step asks for a
                // shop item, and again after the tutorial.
                if (Tutorial.getInstance().getCurrentItemKey() != null) {
                    // setPlacementMode(true) re-detaches the sprite, places it over the build
                    // button and makes the button touchable.
                    setPlacementMode(true);
                } else {
                    removeChild(Tutorial.getInstance().getBuildSprite(), false);
                    setBuildButtonTouchable(Tutorial.getInstance().isCompleted());
                }
            }
        };

        actionListeners[6] = new NotificationListener("NotificationSocStatusChanged") {
            @Override
            public void onNotification(Object observer, Object data) {
                updateBlogBadge();
            }
        };

        actionListeners[7] = new NotificationListener("NotificationGiftCountChanged") {
            @Override
            public void onNotification(Object observer, Object data) {
                // A non-null payload must be an Integer and is added to the gift store count; null
                // falls back to updateGiftCount, which uses the store count alone.
                if (data != null) {
                    setGiftCount((Integer) data);
                } else
                    updateGiftCount();
            }
        };

        updateGiftCount();
    }

    @Override
    public void onExit() {
        NotificationCenter.getInstance().removeListener(actionListeners[0]);
        NotificationCenter.getInstance().removeListener(actionListeners[1]);
        NotificationCenter.getInstance().removeListener(actionListeners[2]);
        NotificationCenter.getInstance().removeListener(actionListeners[3]);
        NotificationCenter.getInstance().removeListener(actionListeners[4]);
        NotificationCenter.getInstance().removeListener(actionListeners[5]);
        NotificationCenter.getInstance().removeListener(actionListeners[6]);
        super.onExit();
    }

    @Override
    public void onEnter() {
        registerListeners();
        super.onEnter();
    }

    /**
     * Does nothing if the array was never built, and skips empty slots, so a subclass that fills
     * fewer slots still registers cleanly.
     */
    protected void registerListeners() {
        if (actionListeners == null)
            return;

        NotificationCenter nc = NotificationCenter.getInstance();

        for (NotificationListener l : this.actionListeners) {
            if (l != null)
                nc.addListener(l);
        }
    }

    /**
     * In the animated case, running actions on the panel are stopped first so a new hide or show
     * does not overlap an earlier move; then the action from m.b(0.5f, position) runs. Otherwise
     * the position is set at once.
     */
    private void setPositionAnimated(e position, boolean animated) {
        if (animated) {
            stopAllActions();
            runAction(m.b(0.5f, position));
        } else {
            setPosition(position);
        }

    }

    /**
     * Only the two main groups are switched, through each child's a(enabled); the get-all and
     * repair-all items are left as they are.
     */
    private void setMenuEnabled(boolean enabled) {
        for (g view : mainButtons.getChildren()) {
            org.cocos2d.f.b item = (org.cocos2d.f.b) view;
            item.a(enabled);
        }
        for (g view : socialButtons.getChildren()) {
            org.cocos2d.f.b item = (org.cocos2d.f.b) view;
            item.a(enabled);
        }
    }

    /**
     * A negative delay does nothing, zero applies the flag at once, and a positive delay in
     * milliseconds is scheduled on a fresh single-thread executor.
     */
    private void setMenuEnabledDelayed(final boolean enabled, long delay) {
        if (delay >= 0) {
            if (delay == 0) {
                setMenuEnabled(enabled);
            } else {

                ScheduledExecutorService exec = new ScheduledThreadPoolExecutor(
                        1);

                // After the delay, switch the buttons on the director's thread
                exec.schedule(new Runnable() {

                    @Override
                    public void run() {
                        c.g().d().a(new Runnable() {

                            @Override
                            public void run() {
                                setMenuEnabled(enabled);
                            }
                        });

                    }
                }, delay, TimeUnit.MILLISECONDS);
                // Under ScheduledThreadPoolExecutor's default policy, shutdown still lets the
                // already-scheduled delayed task run, after which the executor's thread ends, so
                // no executor outlives the call.
                exec.shutdown();
            }
        }

    }

    /**
     * Buttons are switched off at once, before the move to the point from e.c(0, -150) begins.
     */
    public void hideMenu(boolean animated) {
        setMenuEnabledDelayed(false, 0);
        setPositionAnimated(e.c(0, -150), animated);
    }

    public void showMenu(boolean animated) {
        // For example, showMenu(true) starts the animated move now and re-enables the buttons 700
        // ms later, while showMenu(false) does both immediately.
        setMenuEnabledDelayed(true, animated ? 700 : 0);
        setPositionAnimated(e.c(0, 0), animated);
    }

    /**
     * Visibility and each item's a(true) change together; the other three show and hide methods
     * follow the same pattern.
     */
    public void showGetAllMenu() {
        for (g view : getAllMenu.getChildren()) {
            ((org.cocos2d.f.b) view).a(true);
        }

        getAllMenu.setVisible(true);
    }

    public void hideGetAllMenu() {
        for (g view : getAllMenu.getChildren()) {
            ((org.cocos2d.f.b) view).a(false);
        }

        getAllMenu.setVisible(false);
    }

    public void showRepairAllMenu() {
        for (g view : repairAllMenu.getChildren()) {
            ((org.cocos2d.f.b) view).a(true);
        }

        repairAllMenu.setVisible(true);
    }

    public void hideRepairAllMenu() {
        for (g view : repairAllMenu.getChildren()) {
            ((org.cocos2d.f.b) view).a(false);
        }

        repairAllMenu.setVisible(false);
    }

    /**
     * Loading blocks the button entirely. A nonzero placement mode blocks it only while the
     * tutorial is unfinished, so after completion it opens the shop even mid-placement.
     */
    public void onBuildClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0
                && !Tutorial.getInstance().isCompleted())
            return;

        SoundPlayer.play(R.raw.mouse_click);
        showShop();

    }

    /**
     * Skips the guards in onBuildClicked, so other code can open the shop directly; the menu is
     * hidden animated right after posting.
     */
    public void showShop() {
        NotificationCenter.getInstance().postNotification("ActionShowShop", null, null);
        hideMenu(true);
    }

    public void onRoadClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        // Pressing road during an active placement cancels it instead of starting a new one. The
        // ActionPlaceRoad post reaches listener slot 2 while registered, and that listener hides
        // the menu, so this handler does not call hideMenu itself.
        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            BuildPlacementLayer.getInstance().cancelAction();
            return;
        }
        SoundPlayer.play(R.raw.mouse_click);
        NotificationCenter.getInstance().postNotification("ActionPlaceRoad", null, null);
    }

    public void onDestroyClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }

        SoundPlayer.play(R.raw.mouse_click);
        // None of this panel's listeners handles ActionRemoveStuff, so this handler hides the menu
        // directly.
        NotificationCenter.getInstance().postNotification("ActionRemoveStuff", null, null);
        hideMenu(true);
    }

    public void onBlogClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }

        SoundPlayer.play(R.raw.mouse_click);
        // The blog is marked read and the badge hidden before the blog opens; the badge comes back
        // only when a later NotificationSocStatusChanged finds hasBlogNews true.
        ServiceLocator.getSocialService().markBlogRead();
        blogBadge.setVisible(false);
        BlogOpener.open();
    }

    public void onShopClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }

        BankNavigator.open();
        SoundPlayer.play(R.raw.mouse_click);
    }

    public void onRatingsClicked(Object sender) {

        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }

        LeaderboardDialog.show();
    }

    /**
     * The flag is passed straight to buildButton.a.
     */
    public void setBuildButtonTouchable(boolean isTouchable) {
        if (isTouchable)
            this.buildButton.a(true);
        else
            this.buildButton.a(false);
    }

    public void setPlacementMode(boolean placementMode) {
        setPlacementModeDelayed(placementMode, 0);
    }

    /**
     * placementMode true detaches the tutorial sprite, makes the build button touchable and adds
     * the sprite above it, either at once or after the delay; false only makes the button
     * untouchable.
     */
    public void setPlacementModeDelayed(boolean placementMode, long delay) {
        if (placementMode) {
            e.b();
            float density = DisplaySetup.getDensityScale();

            final g sprite = Tutorial.getInstance().getBuildSprite();

            setBuildButtonTouchable(true);
            sprite.setAnchorPoint(0, 0);
            // The sprite is detached from whatever holds it so it can be added here. Its scale is
            // reset to 1 because this panel never scales itself, unlike the density-scaled layer
            // holding the button.
            sprite.removeFromParentAndCleanup(false);
            sprite.setScale(1);
            // Place the sprite centered above the build button
            sprite.setPosition(e.a((buildButton.getPosition().a + buildButton.getContentSize().b() / 2) * density,
                    (buildButton.getPosition().b + buildButton.getContentSize().c() + sprite.getContentSize().c() + 10) * density));

            // A delay of zero or less adds the sprite at once. Otherwise a scheduled callback gets
            // delay / 1000.0f, so 1500 becomes 1.5f, and it unschedules itself so the sprite is
            // added only once.
            if (delay <= 0)
                addChild(sprite);
            else {
                this.schedule(new org.cocos2d.a.f_2() {
                    @Override
                    public void a(float dt) {
                        MainPanel.this.addChild(sprite);
                        MainPanel.this.unschedule(this);
                    }
                }, delay / 1000.0f);
            }

        } else {
            // The sprite is not touched here; the placement and tutorial listeners remove it.
            setBuildButtonTouchable(false);
        }
    }

    /**
     * Queried fresh on each NotificationSocStatusChanged, so the badge reflects the social
     * service's current state.
     */
    private void updateBlogBadge() {
        boolean isShow = ServiceLocator.getSocialService().hasBlogNews();
        blogBadge.setVisible(isShow);
    }

    /**
     * The placement check comes before the loading check, and no click sound plays.
     */
    public void onStoreClicked(Object sender) {

        if (BuildPlacementLayer.getInstance().getMode() != 0)
            return;

        if (ServiceLocator.getGameController().isLoading())
            return;

        WarehouseDialog.show();
    }

    public void onPresentClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }


        SoundPlayer.play(R.raw.mouse_click);

        // Without a player id, the island name dialog comes first and the gift dialog opens from
        // its onDone, so this flow reaches gifts only with a name set.
        if (ServiceLocator.getSocialService().hasPlayerId())
            GiftDialog.show();
        else
            IslandNameDialog.show(new IslandNameDialog.DoneCallback() {
                @Override
                public void onDone() {
                    GiftDialog.show();
                }
            });

    }

    public void updateGiftCount() {
        setGiftCount(0);
    }

    /**
     * The payload is summed with the gift store count inside a Runnable passed to c.g().d().a. For
     * example, 3 plus 5 stored shows "8", a total of 99 or more shows "!", and 0 hides the badge.
     */
    public void setGiftCount(final int giftUserCount) {
        c.g().d().a(new Runnable() {
            @Override
            public void run() {

                int requestCount = 0;
                try {
                    requestCount = giftUserCount + ServiceLocator.getSocialService().getGiftStore().getGiftCount();
                } catch (NullPointerException e) {
                    Log.e("makeGiftLabel", "null for giftmanager");
                }
                if (requestCount != 0) {
                    giftBadge.setVisible(true);
                    // The strict "< 99" makes 98 the highest number shown; 99 already displays
                    // "!".
                    if (requestCount < 99)
                        giftCountLabel.a(String.format("%d", requestCount));
                    else
                        giftCountLabel.a("!");
                } else {
                    giftBadge.setVisible(false);
                }
                Log.e("MainPanel", "giftsCount = " + requestCount);
            }
        });


    }

    public void onFriendsClicked(Object sender) {
        if (ServiceLocator.getGameController().isLoading())
            return;

        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }


        SoundPlayer.play(R.raw.mouse_click);

        // The same name-first rule as for presents applies before the social dialog opens.
        if (ServiceLocator.getSocialService().hasPlayerId())
            SocialDialog.showDefault();
        else
            IslandNameDialog.show(new IslandNameDialog.DoneCallback() {
                @Override
                public void onDone() {
                    SocialDialog.showDefault();
                }
            });


    }

    /**
     * The only guard is placement mode; the loading flag is not checked.
     */
    public void onAchievementsClicked(Object sender) {
        if (BuildPlacementLayer.getInstance().getMode() != 0) {
            return;
        }

        SoundPlayer.play(R.raw.mouse_click);
        AchievementsOpener.open();
    }

    public void onGetAllClicked(Object sender) {

        // Once the collect debuff is reached, a debuff alert always comes first, and the path
        // taken after it depends on the free get-all bonus.
        if (ServiceLocator.getSessionInfo().getBuffs().isDeBuffCollectReached()) {
            // Used when there is no free bonus: after the debuff alert, a second confirmation
            // opens, and only OK runs collectAll and refreshCounters; cancel passes a null
            // callback.
            final AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback() {

                @Override
                public void onClick() {
                    String text = IslandGameManager.localize("extraIncomeAllTextHD");
                    String caption = IslandGameManager.localize("collectAllAcceptText");
                    String okText = IslandGameManager.localize("buttonOkText");
                    String cancelText = IslandGameManager.localize("buttonCancelText");

                    AlertDialogHelper.show(text, caption, okText, new AlertDialogHelper.Callback() {

                        @Override
                        public void onClick() {
                            ServiceLocator.getSceneHost().getBuildingRegistry().collectAll();

                            ServiceLocator.getGameController().refreshCounters();
                        }
                    }, cancelText, null);
                }

            };

            // Used when the free bonus is active: it goes straight to collectAllWithCost(true)
            // with no further confirmation.
            final AlertDialogHelper.Callback freeCallback = new AlertDialogHelper.Callback() {

                @Override
                public void onClick() {
                    ServiceLocator.getSceneHost().getBuildingRegistry().collectAllWithCost(true);

                    ServiceLocator.getGameController().refreshCounters();
                }
            };

            // A total above zero selects freeCallback. The debuff counter is reset right after the
            // alert is shown, before the player answers it.
            final float freeBuf = ServiceLocator.getDataStore().getActiveBonusTotal("global_get_all_free_buff");
            if (freeBuf > 0)
                WindowUtils.showDebuffAlertWithCallback(freeCallback);
            else
                WindowUtils.showDebuffAlertWithCallback(callback);
            ServiceLocator.getSessionInfo().resetCounter(BuffManager.getDeBuffCollectTimeKey());
            return;
        }

        final float freeBuf = ServiceLocator.getDataStore().getActiveBonusTotal("global_get_all_free_buff");
        // Without the debuff, an active free bonus collects at once with no dialog and leaves the
        // counter alone.
        if (freeBuf > 0) {
            ServiceLocator.getSceneHost().getBuildingRegistry().collectAllWithCost(true);

            ServiceLocator.getGameController().refreshCounters();
        } else {

            String text = IslandGameManager.localize("extraIncomeAllTextHD");
            String caption = IslandGameManager.localize("collectAllAcceptText");
            String okText = IslandGameManager.localize("buttonOkText");
            String cancelText = IslandGameManager.localize("buttonCancelText");

            // On the paid path, the counter is reset before the confirmation is shown, so it
            // resets even if the player cancels.
            ServiceLocator.getSessionInfo().resetCounter(BuffManager.getDeBuffCollectTimeKey());
            AlertDialogHelper.show(text, caption, okText, new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    ServiceLocator.getSceneHost().getBuildingRegistry().collectAll();

                    ServiceLocator.getGameController().refreshCounters();
                }
            }, cancelText, null);


        }
    }


    /**
     * Not gated by loading or placement mode. OK runs instantRepairAll and then refreshCounters;
     * cancel passes a null callback and changes nothing.
     */
    public void onRepairAllClicked(Object sender) {

        String title = IslandGameManager.localize("repairAllAcceptTitle");
        String text = IslandGameManager.localize("repairAllAcceptText");
        String okText = IslandGameManager.localize("buttonOkText");
        String cancelText = IslandGameManager.localize("buttonCancelText");

        AlertDialogHelper.show(title, text, okText, new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                ServiceLocator.getSceneHost().getBuildingRegistry().instantRepairAll();
                ServiceLocator.getGameController().refreshCounters();
            }
        }, cancelText, null);
    }
}
