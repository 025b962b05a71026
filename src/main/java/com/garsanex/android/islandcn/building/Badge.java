/*
 * A tappable map sprite. The grid layer tests the touch with containsPoint and then calls onTap,
 * which passes the tap on to the listener. removeSelf also tells the listener, which can then drop
 * the badge from the touch targets. The TouchHandler ticks do nothing.
 */
package com.garsanex.android.islandcn.building;

import org.cocos2d.l.e;
import org.cocos2d.l.f;

/**
 * Sprite over the map that can be tapped: it goes to the grid layer as a touch target and to the
 * city map as a ticker. The listener hears the tap and the badge's removal.
 */
public class Badge extends org.cocos2d.g.j implements Removable, TouchHandler {
    private ActionListener listener;

    public Badge(String image) {
        super(image);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsPoint(e point) {
        // A hidden badge never catches a touch, even while it is still among the touch targets.
        if (!getVisible()) {
            return false;
        }
        // The box is the sprite's content size placed around its anchor point.
        e pos = getPosition();
        e anchor = getAnchorPoint();
        // Scale multiplies the content size, so a sprite 40 wide at scale 1.5 gets a hit box 60
        // wide.
        float width = getContentSize().a * getScale();
        float height = getContentSize().b * getScale();
        f rect = f.a(pos.a - anchor.a * width, pos.b - anchor.b * height, width, height);
        return f.a(rect, point);
    }

    @Override
    public void onTap() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void update() {
    }

    @Override
    public void onTick(float dt) {
    }

    @Override
    public void destroy() {
        removeFromParentAndCleanup(true);
    }

    /**
     * Removes the badge at the end of its actions and tells the listener it should be removed from
     * the touch targets.
     */
    @Override
    public void removeSelf() {
        super.removeSelf();
        if (listener != null) {
            listener.onShouldBeRemoved();
        }
    }
}
