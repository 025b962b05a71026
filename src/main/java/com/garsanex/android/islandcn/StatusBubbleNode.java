/*
 * Status bubble on a city map, built on a movable base, with an optional sprite drawn above it in
 * a shared status layer, a text value and an ActionListener. The sprite is kept centred on the
 * node's top edge as the base moves, and the tap area grows to include it. A tap calls the
 * listener's onClick. When the base step returns false or throws, the bubble finishes, which tells
 * the listener it should be removed.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.Removable;
import com.garsanex.android.islandcn.building.TouchHandler;

import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.l.e;
import org.cocos2d.l.f;
import org.cocos2d.l.g;

public class StatusBubbleNode extends MovableBase implements Removable, TouchHandler {
    /**
     * Model numbers defaultModel picks from, each with equal chance.
     */
    private static int[] variants = new int[]{0, 3, 4};
    protected ActionListener callback;
    protected org.cocos2d.g.j sprite;
    protected String text;

    public StatusBubbleNode(CityMap parent) {
        super(parent);
    }

    @Override
    protected int defaultModel() {
        return variants[(int) (((double) variants.length) * Math.random())];
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Replaces any current sprite; a null name only removes it. The name is looked up as an
     * animation first, then used directly. The sprite is anchored bottom-centre on the node's top
     * edge and added under the "status_layer" texture's sprite.
     */
    public void setSpriteName(String name) {
        if (this.sprite != null) {
            this.sprite.removeFromParentAndCleanup(true);
        }
        this.sprite = null;
        if (name != null) {
            k anim;
            anim = l.a().c(name);
            if (anim != null) {
                this.sprite = org.cocos2d.g.j.a(anim);
            } else {
                this.sprite = org.cocos2d.g.j.c(name);
            }
            this.sprite.setAnchorPoint(e.a(0.5f, 0.0f));
            this.sprite.setPosition(this.node.getContentSize().a / 2.0f, this.node.getContentSize().b);
            ServiceLocator.getResourceCache().getTexture("status_layer").getOrCreateSprite(this.sprite.o()).addChild(this.sprite);
        }
    }

    public void setSpriteVisible(boolean par) {
        if (this.sprite != null) {
            this.sprite.setVisible(par);
        }
    }

    public boolean isSpriteVisible() {
        if (this.sprite != null) {
            return this.sprite.getVisible();
        }
        return false;
    }

    @Override
    protected void moveStep(float interval) {
        super.moveStep(interval);
    }

    @Override
    public boolean containsPoint(e worldPoint) {
        // Starts from the node's lower-left corner found through its anchor; a sprite widens the
        // box to the larger width and adds its height. For example, a 40×30 node anchored at (0.5,
        // 0) at (100, 200) with a 50×20 sprite gives a box at (80, 200) of size 50×50.
        e anchor = this.node.getAnchorPoint();
        float width = this.node.getContentSize().a;
        float height = this.node.getContentSize().b;
        float posx = this.node.getPosition().a - (anchor.a * width);
        float posy = this.node.getPosition().b - (anchor.b * height);
        if (this.sprite != null) {
            width = Math.max(width, this.sprite.getContentSize().a);
            height += this.sprite.getContentSize().b;
        }
        f rect = f.a(posx, posy, width, height);
        return rect.a(worldPoint.a, worldPoint.b);
    }

    @Override
    public void onTap() {
        if (this.callback != null) {
            this.callback.onClick();
        }
    }

    @Override
    public void destroy() {
        cleanup();
    }

    @Override
    public void update() {
    }

    @Override
    public void onTick(float dt) {
        // Any exception in the step also finishes the bubble.
        try {
            // update(dt) already finishes the bubble when the base step returns false.
            update(dt);
        } catch (Exception ex) {
            finish(true);
        }
    }

    @Override
    public boolean update(float dt) {
        if (super.update(dt)) {
            return true;
        }
        finish(true);
        return false;
    }

    @Override
    protected void updateSpritePosition() {
        super.updateSpritePosition();
        e pos = this.node.getPositionRef();
        g size = this.node.getContentSizeRef();
        if (this.sprite != null) {
            this.sprite.setAnchorPoint(e.a(0.5f, 0.0f));
            this.sprite.setPosition(pos.a, pos.b + size.b);
        }
    }

    @Override
    public void finish(boolean bAnimated) {
        super.finish(bAnimated);
        if (this.callback != null) {
            this.callback.onShouldBeRemoved();
        }
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void cleanup() {
        // Removes the sprite from its parent as well, since it lives in the status layer rather
        // than under the node.
        super.cleanup();
        if (this.sprite != null) {
            this.sprite.removeFromParentAndCleanup(true);
            this.sprite = null;
        }
    }

    public void setCallback(ActionListener callback) {
        this.callback = callback;
    }
}
