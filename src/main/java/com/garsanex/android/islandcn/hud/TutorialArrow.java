/*
 * Builds a tutorial pointer: an arrow sprite placed inside a container scaled by the display
 * density, with both anchored at the top centre so the node's position marks the arrow's top edge.
 * The constructor also starts the bounce, so every instance animates without further calls.
 */
package com.garsanex.android.islandcn.hud;

import android.util.DisplayMetrics;

import com.garsanex.android.islandcn.graphics.DisplaySetup;

import org.cocos2d.a.a.d;
import org.cocos2d.a.f.l;
import org.cocos2d.a.f.v;
import org.cocos2d.g.g;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

public class TutorialArrow extends g {

    g container;
    private j arrowSprite;

    /**
     * The density scale is read once, when the arrow is created, and given to the container only.
     */
    private float scale = DisplaySetup.getDensityScale();
    DisplayMetrics displayMetrics = org.cocos2d.g.c.g().b().getResources().getDisplayMetrics();

    public TutorialArrow() {
        container = g.node();
        container.setAnchorPoint(0f, 0f);
        container.setPosition(0,0);
        container.setScale(scale);

        addChild(container);
        arrowSprite = j.c("tut_arrow_0.png");
        arrowSprite.setAnchorPoint(0.5f, 1.0f);
        setAnchorPoint(0.5f, 1.0f);
        container.addChild(arrowSprite);

        // The content size is derived from the arrow sprite alone, so it does not include the
        // density scale set on the container.
        setContentSize(org.cocos2d.l.g.a(arrowSprite.o().d(), arrowSprite.o().e()));
        bounce();
    }

    // Moves the arrow down and back again, repeating forever.
    private void bounce() {
        l moveUp = l.a(0.5f, e.a(0, -20));
        arrowSprite.runAction(d.a(v.a(moveUp, moveUp.d())));
    }

    @Override
	public void onEnter() {
		super.onEnter();
	}

	@Override
	public void onExit() {
		super.onExit();
	}
}
