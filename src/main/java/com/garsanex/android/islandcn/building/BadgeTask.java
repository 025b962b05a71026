/*
 * A wandering person that is also a touch target of the grid layer. WanderMover moves it, and
 * update counts its calls so that subclasses can thin out bar layout. updateSpritePosition lays
 * out the bars after each move whenever shouldRedraw allows it. A tap goes to the listener's
 * onClick, and finishing a path calls onShouldBeRemoved before WanderMover's own handling.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.islandcn.WanderMover;

import org.cocos2d.l.e;
import org.cocos2d.l.f;

/**
 * A person walking on the island who can carry a badge and be tapped: tourists, visitors, event
 * walkers and invaders. It starts on the given tile, is a touch target of the grid layer, and tells
 * its listener about taps and about reaching the end of its path.
 */
public class BadgeTask extends WanderMover implements Removable {
    protected ActionListener listener;
    private String groupKey;
    private double spawnTime;
    private String walkAnimation;
    private int updateCount;

    public BadgeTask(CityMap map, e tile, boolean wanderEnabled) {
        this(map, tile, wanderEnabled, -1);
    }

    public BadgeTask(CityMap map, e tile, boolean wanderEnabled, int personModel) {
        super(map, tile, wanderEnabled, personModel);
        // The node is placed on the start tile as soon as WanderMover has been built, before any
        // walking starts.
        setPosition(tile.a, tile.b);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The key of the group the walker belongs to, such as "group_staff" for a tourist or
     * "group_type_instance" for a visitor; walkers are found and removed by it.
     */
    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public double getSpawnTime() {
        return spawnTime;
    }

    public void setSpawnTime(double spawnTime) {
        this.spawnTime = spawnTime;
    }

    /**
     * Walks with the named animation instead of the one of its person model.
     */
    public void setAnimation(String walkAnimation) {
        this.walkAnimation = walkAnimation;
    }

    @Override
    protected String getWalkAnimName() {
        // Falls back to the person model's animation while none is set, so setAnimation(null)
        // restores that animation.
        return walkAnimation != null ? walkAnimation : super.getWalkAnimName();
    }

    @Override
    public boolean update(float dt) {
        ++updateCount;
        return super.update(dt);
    }

    /**
     * True once in every interval updates.
     */
    protected boolean isRedrawDue(int interval) {
        // With interval 3 this is true on counts 3, 6 and 9; interval 1 is true on every update,
        // and 0 throws ArithmeticException.
        return updateCount % interval == 0;
    }

    /**
     * Whether the bars over the walker are laid out again on this update; on every update unless a
     * subclass thins it out.
     */
    protected boolean shouldRedraw() {
        return true;
    }

    /**
     * Lays out what a subclass draws over the walker, after the walker has moved.
     */
    protected void layoutBars() {
    }

    @Override
    protected void updateSpritePosition() {
        super.updateSpritePosition();
        // The bars follow the sprite, so they are laid out only after super has moved it.
        if (shouldRedraw()) {
            layoutBars();
        }
    }

    /**
     * The listener hears that the walker has reached the end of its path before it looks for the
     * next one.
     */
    @Override
    public void onPathFinished() {
        // A walker without a listener skips the callback and goes straight on to WanderMover's
        // handling.
        if (listener != null) {
            listener.onShouldBeRemoved();
        }
        super.onPathFinished();
    }

    @Override
    public boolean containsPoint(e point) {
        // Unlike Badge, this ignores scale and visibility: the box is the node's raw content size
        // placed around its anchor.
        e anchor = node.getAnchorPoint();
        float width = node.getContentSize().a;
        float height = node.getContentSize().b;
        // The badge shown above the walker is part of what the player taps.
        float badgeHeight = badgeSprite != null ? badgeSprite.getContentSize().b : 0;
        // The badge height is added to the box's height only, while x, y and width stay the
        // walker's own; a walker 30 high with a badge 20 high gets a box 50 high.
        f rect = f.a(node.getPosition().a - anchor.a * width, node.getPosition().b - anchor.b * height, width, height + badgeHeight);
        return rect.a(point.a, point.b);
    }

    @Override
    public void onTap() {
        if (listener != null) {
            listener.onClick();
        }
    }
}
