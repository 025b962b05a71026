/*
 * Builds the main island screen as a scene graph and exposes its parts through getters and a
 * static instance. The constructor stacks a scene layer, a snow container and a world container
 * that holds decorations, shop, hud, panel and mapView. It keeps a separate overlay container
 * detached and adds the placement manager above them all. showShopView and showWorldView swap
 * which container is attached and carry mapView across. Two listeners registered in the
 * constructor react to the show-shop and hide-shop actions and are removed in onExit.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.hud.EnergyBarWidget;
import com.garsanex.android.islandcn.hud.MapControlsWidget;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.ShopDialog;
import com.garsanex.android.islandcn.particles.SnowEmitter;
import com.garsanex.android.islandcn.graphics.ScreenshotNode;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.g.c;
import org.cocos2d.g.g;
import org.cocos2d.h.l;
import org.cocos2d.l.e;

public class IslandScene extends ScreenshotNode {
    /**
     * Overwritten by each constructor call, so getInstance returns the latest scene, or null
     * before any scene exists.
     */
    static IslandScene instance = null;
    g snowLayer;
    private NotificationListener[] shopListeners;
    private MainPanel shop;
    CraftActions sceneLayer;
    private MoneyXpBar hud;
    private MapControlsWidget panel;
    private EnergyBarWidget mapView;
    private ShopDialog cityController;
    private EventBarLayer decorations;
    PlacementLayer manager;
    private MainMenu mainMenu = new MainMenu();

    public MainMenu getMainMenu() {
        return this.mainMenu;
    }

    public PlacementLayer getManager() {
        return this.manager;
    }

    public MoneyXpBar getHud() {
        return this.hud;
    }

    public MainPanel getShop() {
        return this.shop;
    }

    public ShopDialog getCityController() {
        return this.cityController;
    }

    public MapControlsWidget getPanel() {
        return this.panel;
    }

    public EnergyBarWidget getMapView() {
        return this.mapView;
    }

    g worldLayer;
    g overlayLayer;

    public static IslandScene getInstance() {
        return instance;
    }

    /**
     * Expects the state left by showShopView. It takes mapView out of the overlay, detaches the
     * overlay and discards its children, then reattaches worldLayer with mapView as its last
     * child.
     */
    public void showWorldView() {
        this.overlayLayer.removeChild(this.mapView, false);
        removeChild(this.overlayLayer, false);
        this.overlayLayer.removeAllChildren(true);
        addChild(this.worldLayer);
        this.worldLayer.addChild(this.mapView);
    }

    /**
     * Detaches both containers and reattaches only the overlay, refilled with a new
     * SocialMenuLayer, a MapControlsWidget built with true, and the shared mapView. mapView is
     * removed with false before removeAllChildren(true), so that sweep does not apply to it. The
     * world layer keeps its own children for showWorldView.
     */
    public void showShopView() {
        this.worldLayer.removeChild(this.mapView, false);
        removeChild(this.worldLayer, false);
        removeChild(this.overlayLayer, false);
        addChild(this.overlayLayer);
        this.overlayLayer.removeChild(this.mapView, false);
        this.overlayLayer.removeAllChildren(true);
        this.overlayLayer.addChild(new SocialMenuLayer());
        this.overlayLayer.addChild(new MapControlsWidget(true));
        this.overlayLayer.addChild(this.mapView);
    }

    public IslandScene() {
        instance = this;

        this.sceneLayer = new CraftActions();
        addChild(this.sceneLayer);


        this.snowLayer = g.node();
        addChild(this.snowLayer);

        this.worldLayer = g.node();
        addChild(this.worldLayer);

        // Created but not attached here; showShopView attaches it.
        this.overlayLayer = g.node();


        this.decorations = new EventBarLayer();
        this.worldLayer.addChild(this.decorations);

        this.shop = new MainPanel();
        this.worldLayer.addChild(this.shop);

        this.hud = new MoneyXpBar(true);
        this.worldLayer.addChild(this.hud);

        // Posted before panel, mapView and the shop listeners exist; the second post at the end of
        // the constructor comes after every part is built.
        NotificationCenter.getInstance().postNotification("NotifyProgressChanged", null, null);

        this.panel = new MapControlsWidget();
        this.worldLayer.addChild(this.panel);

        this.mapView = new EnergyBarWidget();
        this.worldLayer.addChild(this.mapView);

        this.cityController = new ShopDialog();

        this.manager = new PlacementLayer();
        // Above the other layers, so the world layer added again by showWorldView stays below it.
        addChild(this.manager, 1);

        // Initial state: showMenu(false) on the shop, and the placement panel hidden.
        this.shop.showMenu(false);
        this.manager.hidePanel();

        // Kept in a field so onExit can unregister exactly these two instances.
        this.shopListeners = new NotificationListener[2];
        this.shopListeners[0] = new NotificationListener("ActionShowShop") {
            public void onNotification(Object sender, Object param) {
                IslandScene.this.onShopShown();
            }
        };
        this.shopListeners[1] = new NotificationListener("ActionHideShop") {
            public void onNotification(Object sender, Object param) {
                IslandScene.this.onShopHidden();
            }
        };
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.addListener(this.shopListeners[0]);
        notificationCenter.addListener(this.shopListeners[1]);

        notificationCenter.postNotification("NotifyProgressChanged", null, null);
    }

    /**
     * Relies on the constructor having filled shopListeners; the listeners are removed before
     * super.onExit runs.
     */
    public void onExit() {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.removeListener(this.shopListeners[0]);
        notificationCenter.removeListener(this.shopListeners[1]);
        super.onExit();
    }

    public interface DrawListener {
        public abstract void onDraw();
    }

    private DrawListener drawListener;

    /**
     * Draws nothing itself. A listener set through requestCapture runs on every draw call until it
     * is replaced, and passing null stops it.
     */
    public void draw(GL10 gll) {
        if (this.drawListener != null) {
            this.drawListener.onDraw();
        }
    }

    public void requestCapture(DrawListener listener) {
        this.drawListener = listener;
    }

    /**
     * A show-shop action hides the shop menu and shows cityController; onShopHidden does the
     * reverse.
     */
    private void onShopShown() {
        this.shop.hideMenu(true);
        this.cityController.show();
    }

    private void onShopHidden() {
        this.shop.showMenu(true);
        this.cityController.hide();
    }

    /**
     * Behaves like addFallingSprites("snow.png", 500, 26) and does nothing while the resource
     * cache is not ready.
     */
    public void addSnowfall() {
        float scaleDelta = 0.4F;
        if (ServiceLocator.getResourceCache().isReady()) {
            float scale = c.g().h().a;

            // scaleDelta is 0.4 up to 480, then 0.4 × scale / 480 below 1280, then 1.0 from 1280
            // on. Scale 960 gives 0.8, scale 1200 gives 1.0, and scale 1279 gives about 1.066.
            if (scale <= 480.0F) {
                scaleDelta = 0.4F;
            } else if ((scale > 480.0F) && (scale < 1280.0F)) {
                scaleDelta = 0.4F * scale / 480.0F;
            } else {
                scaleDelta = 1.0F;
            }
            // Count passed to SnowEmitter.create: 200 at or below 480, 400 at scale 960, and 500
            // from 1280 on.
            int prr = (int) (500.0F * scaleDelta);

            l snow = SnowEmitter.create(prr);

            float f = c.g().h().c();
            float g = c.g().h().b();
            snow.setPosition(e.c(g / 2.0F, 95.0F + f));
            snow.a(e.c(g / 2.0F, f));
            snow.A(1.0F);
            snow.l(2.0F);
            snow.z(26.0F);
            snow.b(e.c(0.0F, -10.0F));
            snow.r(100.0F);
            snow.s(50.0F);
            org.cocos2d.l.l startStartColor = new org.cocos2d.l.l();

            startStartColor.a = 1.0F;
            startStartColor.b = 1.0F;
            startStartColor.c = 1.0F;
            startStartColor.d = 1.0F;
            snow.a(startStartColor);
            org.cocos2d.l.l endStartColor = new org.cocos2d.l.l();
            endStartColor.a = 0.5F;
            endStartColor.b = 0.5F;
            endStartColor.c = 0.5F;
            endStartColor.d = 0.5F;
            snow.c(endStartColor);
            snow.m(snow.e() / snow.h());
            snow.a(org.cocos2d.g.n.a().a("snow.png"));
            this.snowLayer.addChild(snow);
        }
    }

    /**
     * Generalizes addSnowfall: amount replaces 500 in the count, depth goes where addSnowfall
     * passes 26, and spriteName names the texture. An amount of 0 yields a count of 0.
     */
    public void addFallingSprites(String spriteName, int amount, int depth) {
        float scaleDelta = 0.4F;
        if (ServiceLocator.getResourceCache().isReady()) {
            float scale = c.g().h().a;

            if (scale <= 480.0F) {
                scaleDelta = 0.4F;
            } else if ((scale > 480.0F) && (scale < 1280.0F)) {
                scaleDelta = 0.4F * scale / 480.0F;
            } else {
                scaleDelta = 1.0F;
            }
            // With amount 300 and scale 720, the factor is 0.6 and the count is 180; the int cast
            // truncates any fraction.
            int prr = (int) (amount * scaleDelta);

            l snow = SnowEmitter.create(prr);

            float f = c.g().h().c();
            float g = c.g().h().b();
            snow.setPosition(e.c(g / 2.0F, 95.0F + f));
            snow.a(e.c(g / 2.0F, f));
            snow.A(1.0F);
            snow.l(2.0F);
            snow.z((float) depth);
            snow.b(e.c(0.0F, -10.0F));
            snow.r(100.0F);
            snow.s(50.0F);
            org.cocos2d.l.l startStartColor = new org.cocos2d.l.l();

            startStartColor.a = 1.0F;
            startStartColor.b = 1.0F;
            startStartColor.c = 1.0F;
            startStartColor.d = 1.0F;
            snow.a(startStartColor);
            org.cocos2d.l.l endStartColor = new org.cocos2d.l.l();
            endStartColor.a = 0.5F;
            endStartColor.b = 0.5F;
            endStartColor.c = 0.5F;
            endStartColor.d = 0.5F;
            snow.c(endStartColor);
            snow.m(snow.e() / snow.h());
            snow.a(org.cocos2d.g.n.a().a(spriteName));
            this.snowLayer.addChild(snow);
        }
    }

    public g getSnowLayer() {
        return this.snowLayer;
    }

    public CraftActions getSceneLayer() {
        return this.sceneLayer;
    }

    public EventBarLayer getDecorations() {
        return this.decorations;
    }
}
