/*
 * Pans and zooms a node holding the layers it creates here (a node stored as "bg", the map grid
 * and the building placement layer) in response to touches and zoom requests. setMapBounds must
 * run first: it stores the map extents, builds four zoom levels and sets the starting position and
 * scale. One-finger touches drag from the position saved at touch start, two-finger touches pinch
 * from a pivot saved at pinch start, and the "ActionNextZoom" notification steps through the
 * levels. Each pan and zoom path ends in clampToBounds, and level changes are posted as
 * "NotifyMapZoomChanged" with the level index.
 */
package com.garsanex.android.islandcn;

import android.os.Build;
import android.view.MotionEvent;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.TouchHandler2;
import com.garsanex.android.islandcn.util.Util5;

import org.cocos2d.a.f.m;
import org.cocos2d.a.f.u;
import org.cocos2d.c.d;
import org.cocos2d.g.c;
import org.cocos2d.l.e;

public class CraftActions extends org.cocos2d.e.b implements TouchHandler2 {
    /**
     * Map extents from setMapBounds; clampToBounds derives the allowed position range from these
     * and the window size.
     */
    private int viewX;
    private int viewY;
    private int mapWidth;
    private int mapHeight;
    /**
     * Pinch baseline: the value computed for the two start touches and the scale at that moment;
     * updatePinch multiplies the start scale by the ratio of the current value to this one.
     */
    float pinchStartDistance;
    float pinchStartScale;
    /**
     * Drag baseline: the touch and the node position at drag start. dragTo always offsets from
     * these, so small moves do not add up across events.
     */
    e touchStart = new e();
    e startPosition = new e();
    e pivot = new e();
    /**
     * Passed to each coordinate conversion and then on to the drag or pinch code, so no new object
     * is made per event.
     */
    private e touchPoint1 = new e();
    private e touchPoint2 = new e();
    private float minZoom;
    private float maxZoom;
    /**
     * Index into zoomLevels of the current level, 0 (smallest scale) to 3; the 2 set in the
     * constructor is replaced by 1 once computeZoomLevels runs.
     */
    int zoomIndex;

    /**
     * Four scales spaced evenly from minZoom to maxZoom; null until setMapBounds runs, so
     * zoomToNextLevel, updateZoomIndex and zoomLevelAt need it called first.
     */
    private float[] zoomLevels;

    private NotificationListener zoomListener;

    public CraftActions() {
        // Anchor the node

        this.setAnchorPoint(e.a());

        // Background layer

        final org.cocos2d.g.g backLayer = org.cocos2d.g.g.node();
        // The negative z orders keep these two layers below the placement layer, which is added
        // with the default order 0.
        this.addChild(backLayer, -2);
        ServiceLocator.getResourceCache().putNode("bg", backLayer);


        // Map layer

        GridLayer gridLayer = new GridLayer();
        gridLayer.setCursor(this);
        this.addChild(gridLayer, -1);
        ServiceLocator.getResourceCache().putNode("map", gridLayer);
        // The grid is also registered as the game controller's map controller and given this node
        // through setCursor.
        ServiceLocator.getGameController().setMapController(gridLayer);

        // Building placement layer
        BuildPlacementLayer placementLayer = new BuildPlacementLayer();
        this.addChild(placementLayer);

        zoomIndex = 2;

        // Kept in a field so onExit can remove the same listener instance it adds here.
        zoomListener = new NotificationListener("ActionNextZoom") {
            @Override
            public void onNotification(Object sender, Object param) {
                zoomToNextLevel();
            }
        };

        NotificationCenter.getInstance().addListener(zoomListener);

        this.e(true);
    }

    /**
     * maxZoom is winSize.b over 245 and minZoom the larger of the two window-to-map ratios, so
     * mapHeight and mapWidth times minZoom are at least winSize.b and winSize.a. Example: min 0.5
     * and max 2 give step 0.5 and levels 0.5, 1.0, 1.5, 2.0. Resets zoomIndex to 1 and returns
     * that level as the starting scale.
     */
    private float computeZoomLevels() {
        final org.cocos2d.l.g winSize = c.g().h();

        maxZoom = winSize.b / 245;
        minZoom = Math.max(winSize.b / (float) mapHeight, winSize.a / (float) mapWidth);

        float step = (maxZoom - minZoom) / 3;
        zoomLevels = new float[4];
        zoomLevels[0] = minZoom;
        zoomLevels[1] = minZoom + step;
        zoomLevels[2] = maxZoom - step;
        zoomLevels[3] = maxZoom;

        zoomIndex = 1;

        return zoomLevels[1];
    }

    @Override
    public void setMapBounds(int viewX, int viewY, int mapWidth, int mapHeight, int xSize, int ySize) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;

        // Initial placement from the map size and the xSize and ySize offsets; clampToBounds then
        // adjusts this position for the starting scale.
        this.setPosition(
                -(this.mapWidth - 480) / 2 - xSize,
                -(this.mapHeight - 320) / 2 - ySize);

        float newScale = computeZoomLevels();
        // clampToBounds writes the limited values into this object, and setPosition applies it
        // afterwards.
        e position = getPositionRef();

        newScale = clampToBounds(position, newScale);

        this.setPosition(position);
        this.setScale(newScale);

        // Posted even when the index is unchanged, so listeners get the level for the newly set
        // map.
        NotificationCenter.getInstance().postNotification("NotifyMapZoomChanged", null, zoomIndex);
    }

    @Override
    public void onExit() {
        NotificationCenter.getInstance().removeListener(zoomListener);
        super.onExit();
    }

    @Override
    protected void h_() {
        d.b().a(this, 60, true);
    }

    /**
     * Keeps a pinch scale inside minZoom to maxZoom; clampToBounds repeats this check before it
     * limits the position.
     */
    private float clampZoom(float newScale) {
        if (newScale < minZoom) {
            newScale = minZoom;
        } else if (newScale > maxZoom) {
            newScale = maxZoom;
        }
        return newScale;

    }

    /**
     * Limits the scale the same way, then limits the position in place: a may range from winW +
     * (-viewX - mapWidth) * scale up to -viewX * scale, and b likewise with viewY, mapHeight and
     * winH. Example: viewX 0, mapWidth 1000, winW 480 and scale 1 give a range of -520 to 0.
     * Returns the limited scale, which callers apply together with the position.
     */
    private float clampToBounds(e position, float newScale) {
        if (newScale < minZoom) {
            newScale = minZoom;
        } else if (newScale > maxZoom) {
            newScale = maxZoom;
        }

        final org.cocos2d.l.g winSize = c.g().h();
        final int winW = (int) winSize.a;
        final int winH = (int) winSize.b;
        final int viewX = this.viewX;
        final int viewY = this.viewY;
        final int scrWidth = this.mapWidth;
        final int scrHeight = this.mapHeight;

        int maxX = (int) (-viewX * newScale);
        int maxY = (int) (-viewY * newScale);

        int minX = winW + (int) ((-viewX - scrWidth) * newScale);
        int minY = winH + (int) ((-viewY - scrHeight) * newScale);
        if (position.a > maxX) {
            position.a = maxX;
        } else if (position.a < minX) {
            position.a = minX;
        }
        if (position.b > maxY) {
            position.b = maxY;
        } else if (position.b < minY) {
            position.b = minY;
        }

        return newScale;
    }

    /**
     * Combines the current position with pos through b.b, limits the result at the current scale
     * and applies the position.
     */
    public void centerOnItem(e pos) {
        e myPos = getPosition();
        org.cocos2d.l.a.b.b(myPos, pos);

        float newScale = getScale();

        newScale = clampToBounds(myPos, newScale);

        setPosition(myPos);
    }

    /**
     * pivot is the start position minus half of winSize, passed with the inverse start scale to
     * b.a; updatePinch passes it with the new scale and adds the half size back, so each update
     * rebuilds the position from the same pivot instead of from the previous event.
     */
    private void beginPinch(e touch1, e touch2) {
        pinchStartDistance = org.cocos2d.l.a.b.d(touch1, touch2);
        pinchStartScale = getScale();

        final org.cocos2d.l.g winSize = c.g().i();

        pivot.a(getPositionRef());
        pivot.a -= winSize.a / 2;
        pivot.b -= winSize.b / 2;
        org.cocos2d.l.a.b.a(pivot, 1 / pinchStartScale);
    }

    private void updatePinch(e touch1, e touch2) {
        float newDist = org.cocos2d.l.a.b.d(touch1, touch2);
        // Example: start value 100, current 150 and start scale 1 give 1.5 before clamping.
        float newScale = newDist / pinchStartDistance * pinchStartScale;

        newScale = clampZoom(newScale);

        final org.cocos2d.l.g winSize = c.g().i();

        e newPos = getPositionRef();
        org.cocos2d.l.a.b.a(pivot, newScale, newPos);
        newPos.a += winSize.a / 2;
        newPos.b += winSize.b / 2;

        newScale = clampToBounds(newPos, newScale);

        this.setScale(newScale);
        this.setPosition(newPos);

        // A pinch can cross level boundaries, so the level index is recomputed from the resulting
        // scale.
        updateZoomIndex();
    }

    /**
     * Picks the highest level whose scale does not exceed the current one, or 0 below level 1;
     * with levels 0.5, 1.0, 1.5, 2.0 a scale of 1.2 gives 1. Posts "NotifyMapZoomChanged" only
     * when the index changes.
     */
    public void updateZoomIndex() {
        float scale = getScale();
        int newZoom = 0;
        if (scale >= zoomLevels[1]) newZoom = 1;
        if (scale >= zoomLevels[2]) newZoom = 2;
        if (scale >= zoomLevels[3]) newZoom = 3;
        if (zoomIndex != newZoom) {
            zoomIndex = newZoom;
            NotificationCenter.getInstance().postNotification("NotifyMapZoomChanged", null, zoomIndex);
        }
    }

    /**
     * Steps to the next level, wrapping from 3 back to 0, and builds the target position from the
     * current position and half of winSize, combined with 1 over the current scale and then with
     * the new scale.
     */
    public void zoomToNextLevel() {
        int numZoomLevels = zoomLevels.length;

        final org.cocos2d.l.g winSize = c.g().h();
        // Any action still running from an earlier call is stopped before the current position and
        // scale are read.
        stopAllActions();

        e cur = e.c(getPosition(), e.c(winSize.a / 2, winSize.b / 2));
        e world = e.a(cur, 1 / getScale());

        zoomIndex = (zoomIndex + 1) % numZoomLevels;
        float newScale = zoomLevels[zoomIndex];

        e newCenterPos = e.a(world, newScale);
        newCenterPos = e.b(newCenterPos, e.c(winSize.a / 2, winSize.b / 2));

        // The limited position and scale are not set directly but passed into the action run
        // below, and the level notification is posted at once rather than when that action ends.
        float clampedScale = clampToBounds(newCenterPos, newScale);

        runAction(org.cocos2d.a.f.w.a(
                m.b(0.3f, newCenterPos),
                u.b(0.3f, clampedScale)
        ));

        NotificationCenter.getInstance().postNotification("NotifyMapZoomChanged", null, zoomIndex);
    }


    private void beginDrag(e pos) {
        touchStart.a(pos);
        startPosition.a(getPositionRef());
    }

    /**
     * Offsets the drag-start position by the touch's change since beginDrag, rounded to whole
     * units, and applies it through setClampedPosition; past a map edge the view stays at the edge
     * until the finger comes back far enough.
     */
    private void dragTo(e pos) {
        e posDelta = e.c(pos, touchStart);

        posDelta.a = Math.round(posDelta.a);
        posDelta.b = Math.round(posDelta.b);

        e newPos = e.b(startPosition, posDelta);
        setClampedPosition(newPos);


    }

    /**
     * Takes the sprite position plus half its content size, scales it by the current scale and
     * subtracts it from half of winSize. Example: point (100, 50), scale 2 and winSize 480 by 320
     * give (40, 60) before clamping. A null building is ignored.
     */
    public void centerOnBuilding(Building building) {

        if (building == null)
            return;

        e position = building.sprite.getPosition();

        org.cocos2d.l.g size = building.sprite.getContentSizeRef();

        position.a += size.a * 0.5f;
        position.b += size.b * 0.5f;

        float scale = this.getScale();

        position.a = scale * position.a;
        position.b = scale * position.b;

        final org.cocos2d.l.g winSize = c.g().h();

        position.a = winSize.a * 0.5f - position.a;
        position.b = winSize.b * 0.5f - position.b;

        setClampedPosition(position);
    }

    /**
     * Same steps for a MapBuilding; null is ignored as well.
     */
    public void centerOnBuilding(MapBuilding building) {
        if (building == null)
            return;

        e position = building.sprite.getPosition();

        org.cocos2d.l.g size = building.sprite.getContentSizeRef();

        position.a += size.a * 0.5f;
        position.b += size.b * 0.5f;

        float scale = this.getScale();

        position.a = scale * position.a;
        position.b = scale * position.b;

        final org.cocos2d.l.g winSize = c.g().h();

        position.a = winSize.a * 0.5f - position.a;
        position.b = winSize.b * 0.5f - position.b;

        setClampedPosition(position);
    }

    /**
     * Same steps for a bare point, without the half-size shift.
     */
    public void centerOnPoint(e pos) {
        e position = e.c(pos.a, pos.b);

        float scale = this.getScale();

        position.a *= scale;
        position.b *= scale;

        final org.cocos2d.l.g winSize = c.g().h();

        position.a = winSize.a * 0.5f - position.a;
        position.b = winSize.b * 0.5f - position.b;

        setClampedPosition(position);
    }

    /**
     * Limits the position in place and sets the scale again, which clampToBounds also forces into
     * minZoom to maxZoom.
     */
    public void setClampedPosition(e position) {
        float newScale = getScale();
        newScale = clampToBounds(position, newScale);
        setScale(newScale);
        setPosition(position);
    }

    /**
     * Touch start: with two or more pointers it starts a pinch from the first two, otherwise a
     * drag from the single pointer. The Util5 pointer calls are only made from SDK level 5 up;
     * below that every touch is handled as a drag.
     */
    @Override
    public boolean a(MotionEvent event) {

        if ((Build.VERSION.SDK_INT >= 5) && (Util5.getPointerCount(event) > 1)) {
            c.g().a(Util5.getX(event, 0), Util5.getY(event, 0), this.touchPoint1);
            c.g().a(Util5.getX(event, 1), Util5.getY(event, 1), this.touchPoint2);

            beginPinch(this.touchPoint1, this.touchPoint2);
        } else {
            c.g().a(event.getX(), event.getY(), this.touchPoint1);
            beginDrag(this.touchPoint1);
        }
        return true;
    }

    /**
     * When one of several pointers goes up, the drag restarts at another pointer so the following
     * dragTo measures from where that finger is. getAction() shifted right by 8 gives the index of
     * the pointer leaving; index 0 uses pointer 1, any other uses the one before it.
     */
    @Override
    public boolean c(MotionEvent event) {
        if ((Build.VERSION.SDK_INT >= 5) && (Util5.getPointerCount(event) > 1)) {
            int index = event.getAction() >> 8;
            int remainingIndex = (index == 0) ? 1 : index - 1;

            c.g().a(Util5.getX(event, remainingIndex), Util5.getY(event, remainingIndex), this.touchPoint1);
            beginDrag(this.touchPoint1);
        }
        return true;
    }

    @Override
    public boolean b(MotionEvent event) {
        return c(event);
    }


    /**
     * Returns false and ignores the move until the tutorial is completed; otherwise continues the
     * pinch or drag begun in a.
     */
    @Override
    public boolean d(MotionEvent event) {
        if (!Tutorial.getInstance().isCompleted())
            return false;

        if ((Build.VERSION.SDK_INT >= 5) && (Util5.getPointerCount(event) > 1)) {
            c.g().a(Util5.getX(event, 0), Util5.getY(event, 0), this.touchPoint1);
            c.g().a(Util5.getX(event, 1), Util5.getY(event, 1), this.touchPoint2);
            updatePinch(this.touchPoint1, this.touchPoint2);
        } else {
            c.g().a(event.getX(), event.getY(), this.touchPoint1);
            dragTo(this.touchPoint1);
        }
        return true;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    /**
     * level must be 0 to 3.
     */
    public float zoomLevelAt(int level) {
        return zoomLevels[level];
    }

}
