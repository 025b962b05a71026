/*
 * Runs the tile-grid layer of the map. The constructor registers five named sprite caches on this
 * node and adds a buoy fence child, then schedules two callbacks that pass time to the attached
 * CityMap: update goes through updateController and tick goes through a(float). Touch handling is
 * a small state machine over dragging. a(MotionEvent) picks the first registered Removable under
 * the touch and starts a 0.3 timer; d cancels the press once the touch moves too far, and the
 * timer cancels it when it runs out. b fires onTap only if the press is still live. visit can draw
 * a debug overlay of grid lines and colored cells first.
 */
package com.garsanex.android.islandcn;

import android.os.Build;
import android.view.MotionEvent;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.Removable;
import com.garsanex.android.islandcn.building.TouchHandler2;
import com.garsanex.android.islandcn.graphics.SpriteCache;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.f_2;
import org.cocos2d.c.d;
import org.cocos2d.e.b;
import org.cocos2d.g.c;
import org.cocos2d.l.e;

public class GridLayer extends b implements f_2 {
    /**
     * Set by a(MotionEvent) on a hit and read by b to deliver the tap; every a(MotionEvent) clears
     * it first, so b cannot tap an item left over from an earlier press.
     */
    private Removable touchedItem;
    boolean dragging;
    /**
     * Time left, in the units of dt, before a pending press stops counting as a tap; a(float)
     * counts it down.
     */
    float dragTimer;
    e localTouch = new e();
    e tempPoint = new e();
    private TouchHandler2 cursor;
    private CityMap controller;
    e touchDownPoint = new e();
    /**
     * Holds the display density, not a distance; d multiplies it by 5 to get the movement
     * threshold.
     */
    private float touchSlop = c.g().b().getResources().getDisplayMetrics().density;
    /**
     * Sets the hit-test order: the list is scanned from index 0 and the first Removable containing
     * the point wins, so entries added with atBeginning true take precedence.
     */
    private ArrayList<Removable> touchables = new ArrayList();

    public void setController(CityMap controller) {
        this.controller = controller;
    }

    public GridLayer() {
        // The SpriteCache objects are built with 0, 2, 3, 4 and 5, and the buoy fence child is
        // added with 1. resetLayers fetches the caches back by these same five names, so renaming
        // one here must be mirrored there.
        SpriteCache cache = new SpriteCache(this, 0);
        ServiceLocator.getResourceCache().putSpriteCache("road_layer", cache);
        BuoyFenceLayer buoyFence = new BuoyFenceLayer();
        addChild(buoyFence, 1);

        cache = new SpriteCache(this, 2);
        ServiceLocator.getResourceCache().putSpriteCache("color_layer", cache);
        cache = new SpriteCache(this, 3);
        ServiceLocator.getResourceCache().putSpriteCache("human_layer", cache);
        cache = new SpriteCache(this, 4);
        ServiceLocator.getResourceCache().putSpriteCache("opaque_layer", cache);
        cache = new SpriteCache(this, 5);
        ServiceLocator.getResourceCache().putSpriteCache("status_layer", cache);

        e(true);

        scheduleUpdate();
        // controller.update is driven by this separate callback, scheduled with 1.0, while
        // controller.tick runs from a(float); both stop while controller is null.
        schedule(new f_2() {
            public void a(float delta) {
                GridLayer.this.updateController(delta);
            }
        }, 1.0F);
    }

    public void onExit() {
        super.onExit();
    }

    public void resetLayers() {
        // Nulling the controller first stops both scheduled forwards; setController must be called
        // again before updates resume.
        this.controller = null;
        SpriteCache cache = ServiceLocator.getResourceCache().getTexture("road_layer");
        cache.clear();
        cache = ServiceLocator.getResourceCache().getTexture("color_layer");
        cache.clear();
        cache = ServiceLocator.getResourceCache().getTexture("human_layer");
        cache.clear();
        cache = ServiceLocator.getResourceCache().getTexture("opaque_layer");
        cache.clear();
        cache = ServiceLocator.getResourceCache().getTexture("status_layer");
        cache.clear();
        this.touchables.clear();
    }

    private void updateController(float dt) {
        if (this.controller != null)
            this.controller.update(dt);
    }

    /**
     * Counts dragTimer down by dt. With dt 0.1, a press started at 0.3 loses its tap window on the
     * fourth call, when the timer reaches -0.1; releasing after that no longer taps.
     */
    public void a(float dt) {
        if (this.dragging) {
            this.dragTimer -= dt;

            if (this.dragTimer < 0.0F) {
                this.dragging = false;
            }
        }

        if (this.controller != null)
            this.controller.tick(dt);
    }

    public void visit(GL10 gl) {
        // depth test, alpha test, alpha function "greater"
        gl.glEnable(2929);
        gl.glEnable(3008);
        gl.glAlphaFunc(516, 0.1F);

        // The value is cast straight to Boolean, so the provider must hold a Boolean under
        // drawColorCells. The grid is drawn before super.visit so the children render over it.
        if (((Boolean) ServiceLocator.getFallbackProvider().getValue("drawColorCells")).booleanValue()) {
            drawGrid(gl);
        }
        super.visit(gl);

        gl.glDisable(3008);
        gl.glDisable(2929);
    }

    protected void h_() {
        d.b().a(this, 50, false);
    }

    /**
     * Returns true only when some touchable contains the point; every other path returns false
     * without starting a press.
     */
    public boolean a(MotionEvent event) {

        this.touchedItem = null;

        // A press already in progress, or a game that is loading, blocks new presses.
        if ((this.dragging) || (ServiceLocator.getGameController().isLoading()))
            return false;

        // Before Tutorial is completed, a touch at step 0, 8 or 11 only advances the step and
        // goes no further.
        if ((!Tutorial.getInstance().isCompleted()) && ((Tutorial.getInstance().getTutorialStep() == 0) || (Tutorial.getInstance().getTutorialStep() == 8) || (Tutorial.getInstance().getTutorialStep() == 11))) {
            Tutorial.getInstance().nextTutorialStep();
            return false;
        }
        // In placement modes 1, 2, 5 and 6, no touchable is hit-tested.
        int mode = BuildPlacementLayer.getInstance().getMode();
        if ((mode == 5) || (mode == 2) || (mode == 1) || (mode == 6)) {
            return false;
        }

        // Hit-testing uses this node-space point, while touchDownPoint below is stored in the
        // coordinates that d compares against.
        convertTouchToNodeSpace(event, this.localTouch);


        int count = this.touchables.size();

        for (int i = 0; i < count; i++) {
            Removable touchable = (Removable) this.touchables.get(i);

            if (!touchable.containsPoint(this.localTouch)) {
                continue;
            }
            this.touchedItem = touchable;
            this.dragTimer = 0.3F;
            this.dragging = true;
            // On API 5 and later, the pointer index is read from the action bits above the low 8,
            // so a second finger is located by its own coordinates rather than those of the first
            // pointer.
            if (Build.VERSION.SDK_INT >= 5) {
                int pointerId = event.getAction() >> 8;
                c.g().a(event.getX(pointerId), event.getY(pointerId), this.touchDownPoint);
            } else {
                c.g().a(event.getX(), event.getY(), this.touchDownPoint);
            }
            return true;
        }

        return false;
    }

    /**
     * Delivers the tap only if the press is still live, the mode is neither 3 nor 5, and exactly
     * one pointer is down. It always ends the press and returns false.
     */
    public boolean b(MotionEvent event) {
        if (this.dragging) {
            int mode = BuildPlacementLayer.getInstance().getMode();

            if ((mode != 3) && (mode != 5)) {
                if ((this.touchedItem != null) && (event.getPointerCount() == 1)) {
                    this.touchedItem.onTap();
                }
            }

        }

        this.dragging = false;
        return false;

    }

    /**
     * Handled exactly like b, so this path can also trigger onTap.
     */
    public boolean c(MotionEvent event) {
        return b(event);
    }

    /**
     * Cancels the press once either axis moves more than 5 × touchSlop from touchDownPoint. At
     * density 2.0, a move of 11 on x ends the press while a move of 10 does not. Always returns
     * false.
     */
    public boolean d(MotionEvent event) {
        if (!this.dragging) {
            return false;
        }

        e touchPoint = new e();
        c.g().a(event.getX(), event.getY(), touchPoint);

        float dx = 5.0F * this.touchSlop;

        if ((Math.abs(touchPoint.a - this.touchDownPoint.a) > dx) || (Math.abs(touchPoint.b - this.touchDownPoint.b) > dx)) {
            this.dragging = false;
        }

        return false;
    }

    public void addTouchable(Removable touchable) {
        this.touchables.add(touchable);
    }

    /**
     * Inserting at 0 makes the new touchable get checked before all earlier ones.
     */
    public void addTouchable(Removable touchable, boolean atBeginning) {
        int index = atBeginning ? 0 : this.touchables.size();
        this.touchables.add(index, touchable);
    }

    /**
     * Removes only the first matching entry, so a touchable added twice stays in the list once.
     */
    public void removeTouchable(Removable touchable) {
        this.touchables.remove(touchable);
    }

    public void setCursor(TouchHandler2 cursor) {
        this.cursor = cursor;
    }

    public TouchHandler2 getCursor() {
        return this.cursor;
    }

    /**
     * Draws three passes. First come dark-red lines of constant y, then dark-green lines of
     * constant x, each running from 0 to gridSize + 1 and projected through IsoTransform.toIso;
     * last come the cell outlines. Depth testing is off while it draws and is turned back on at
     * the end, and visit then disables it.
     */
    public void drawGrid(GL10 gl) {
        HashMap activeTiles = buildCellMap(ServiceLocator.getGameController().getCurrentMapIndex());

        // buildCellMap returns null only when there is no grid state, which also guards the
        // getWidth calls that follow.
        if (activeTiles == null) {
            return;
        }
        // The width sets the line count on both axes, so a non-square grid gets width lines in
        // each direction.
        int gridSize = ServiceLocator.getGridState().getWidth();

        gl.glDisable(2929);
        gl.glLineWidth(1.0F);

        e[] points = new e[gridSize * 2];
        int index = 0;

        gl.glColor4f(0.5F, 0.0F, 0.0F, 0.5F);

        for (int y = 0; y < gridSize; y++) {
            e a = e.c(0.0F, y);
            e b = e.c(gridSize + 1, y);

            IsoTransform.toIso(a, a);
            IsoTransform.toIso(b, b);

            points[(index++)] = a;
            points[(index++)] = b;

            org.cocos2d.opengl.c.a(gl, a, b);
        }

        gl.glColor4f(0.0F, 0.5F, 0.0F, 0.5F);

        index = 0;
        for (int x = 0; x < gridSize; x++) {
            e a = e.c(x, 0.0F);
            e b = e.c(x, gridSize + 1);

            IsoTransform.toIso(a, a);
            IsoTransform.toIso(b, b);

            points[(index++)] = a;
            points[(index++)] = b;

            org.cocos2d.opengl.c.a(gl, a, b);
        }

        gl.glLineWidth(2.0F);
        for (int x = 0; x < ServiceLocator.getGridState().getWidth(); x++) {
            for (int y = 0; y < ServiceLocator.getGridState().getHeight(); y++) {
                int mapValue = ServiceLocator.getGridState().getCellType(x, y);

                int value = ServiceLocator.getGridState().getCell(x, y);

                // The low three bits of the cell value pick the color channels and the size of the
                // value picks the brightness: 5 gives (0.2, 0, 0.2), 10 gives (0, 0.5, 0) and 19
                // gives (0.8, 0.8, 0).
                int red = value & 0x1;
                int green = (value & 0x2) >> 1;
                int blue = (value & 0x4) >> 2;

                float alpha = 0.2F;

                if (value > 7) {
                    if (value > 15)
                        alpha = 0.8F;
                    else {
                        alpha = 0.5F;
                    }
                }

                gl.glColor4f(red * alpha, green * alpha, blue * alpha, 0.5F);

                // Only cells of type 1, 2 or 3 get an outline; cells of other types are skipped
                // even though their color was set.
                if ((mapValue == 1) || (mapValue == 3) || (mapValue == 2)) {
                    drawCell(gl, 1, new TilePoint(x, y));
                }
            }
        }

        gl.glEnable(2929);
    }

    /**
     * Builds the size-by-size square whose corner is the tile origin, projects each corner in
     * place with toIso, and hands all four corners to a single draw call.
     */
    public void drawCell(GL10 gl, int size, TilePoint tile) {
        e[] points = new e[4];

        points[0] = e.c(tile.tileX, tile.tileY);
        points[1] = e.c(tile.tileX + size, tile.tileY);
        points[2] = e.c(tile.tileX + size, tile.tileY + size);
        points[3] = e.c(tile.tileX, tile.tileY + size);

        int count = points.length;
        for (int i = 0; i < count; i++) {
            IsoTransform.toIso(points[i], points[i]);
        }

        org.cocos2d.opengl.c.a(gl, points, count, true);
    }

    /**
     * Groups tile positions by unlocked region. For each region id, it collects every tile whose
     * cell value equals that id, keyed by the id as a decimal string. A repeated id rebuilds and
     * replaces the same key, and an empty region list gives an empty map.
     */
    private HashMap<String, Object> buildCellMap(int tileType) {
        HashMap result = new HashMap();

        if (ServiceLocator.getGridState() == null) {
            return null;
        }
        for (int i = 0; i < ServiceLocator.getGridState().getUnlockedRegions().size(); i++) {
            int type = ((Integer) ServiceLocator.getGridState().getUnlockedRegions().get(i)).intValue();
            ArrayList points = new ArrayList();
            int gridWidth = ServiceLocator.getGridState().getWidth();
            int gridHeight = ServiceLocator.getGridState().getHeight();


            for (int x = 0; x < gridWidth; x++) {
                for (int y = 0; y < gridHeight; y++) {
                    if (type == ServiceLocator.getGridState().getCell(x, y)) {
                        points.add(new TilePoint(x, y));
                    }
                }
            }

            result.put(String.valueOf(type), points);
        }

        return result;
    }
}
