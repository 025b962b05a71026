/*
 * Wraps a Walker with a badge sprite and a start routine. setBadge replaces any current badge, and
 * startWalking picks one of eight facings before asking for a target. destroy() runs cleanup(),
 * which removes the badge before the walker's sprite.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.building.CityMap;

/**
 * A walker that can carry a badge (a sprite shown above it) and is started on its own, facing a
 * random direction. finish() marks it done; its owner then destroys it, which cleans it up.
 */
public class MovableBase extends Walker {
    protected org.cocos2d.g.g node;
    /** The person model the walker was given; staff of model 4 are the builders. */
    protected int level;
    protected int type;
    private String badge;
    protected org.cocos2d.g.j badgeSprite;

    public MovableBase(CityMap map) {
        this(map, -1);
    }

    public MovableBase(CityMap map, int personModel) {
        super(map, personModel);
        // The same object as the Walker's sprite, so a badge added to it moves with the walker.
        node = sprite;
        // Read from the inherited field, not the argument; the one-argument constructor passes -1.
        level = this.personModel;
        type = this.personModel;
    }

    public org.cocos2d.g.g getNode() {
        return node;
    }

    public int getType() {
        return type;
    }

    /** Facing to start walking in. */
    protected int randomDirection() {
        // 0 to 7, each equally likely.
        return (int) (Math.random() * 8);
    }

    /** Turns to a random direction and heads for a building. */
    public void startWalking() {
        setFacing(randomDirection());
        tryMoveToTarget();
    }

    public String getBadge() {
        return badge;
    }

    /** Shows the sprite frame name above the walker; null takes the badge away. */
    public void setBadge(String frameName) {
        // The old sprite is removed first, so repeated calls never stack two badges.
        if (badgeSprite != null) {
            badgeSprite.removeFromParentAndCleanup(true);
            badgeSprite = null;
        }
        badge = frameName;
        if (frameName != null) {
            badgeSprite = org.cocos2d.g.j.a(frameName, true);
            // Anchored at its bottom middle, so the badge grows upwards from the point it is set
            // to.
            badgeSprite.setAnchorPoint(0.5f, 0.0f);
            badgeSprite.setPosition(node.getContentSize().a / 2.0f, node.getContentSize().b);
            node.addChild(badgeSprite);
        }
    }

    public void setBadgeVisible(boolean visible) {
        if (badgeSprite != null)
            badgeSprite.setVisible(visible);
    }

    /** Marks the walker done; bAnimated is accepted for the subclasses that animate their end. */
    public void finish(boolean bAnimated) {
        setFinished(true);
    }

    /** Takes the badge and the walker's sprite off the map. */
    public void cleanup() {
        setBadge(null);
        removeSprite();
    }

    @Override
    public void destroy() {
        cleanup();
    }
}
