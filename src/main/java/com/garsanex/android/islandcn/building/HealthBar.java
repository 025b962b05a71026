/*
 * Badge task that counts hit points down from maxHp and draws a red bar with a green bar over it,
 * the green one scaled to hp/maxHp. Each takeHit informs the listener: onHit while hp stays above
 * zero, onDied otherwise. The bars are rebuilt on every setBadge, placed in layoutBars, and
 * removed once hp reaches zero or on cleanup.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.j;
import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.l.e;

public class HealthBar extends BadgeTask {
	public interface HealthBarListener {
		public void onHit(HealthBar hp);
		public void onDied(HealthBar hp);
	}
	
	/**
	 * maxHp defaults to 7 and hp starts full; setMaxHp resets both.
	 */
	private int hp, maxHp = 7;
	private HealthBarListener listener;
	
	private j redBar; 
	private j greenBar;
	
	public HealthBar(CityMap cityMap, e tilePos, boolean small, int type, HealthBarListener listener) {
		super(cityMap, tilePos, small, type);
		hp = maxHp;
		this.listener = listener;
	}
	
	/**
	 * The listener must be non-null. hp is not clamped, so every hit after the fatal one calls
	 * onDied again. Example: with maxHp 7, three hits leave hp 4 and a green scale of 4/7, about
	 * 0.57.
	 */
	public void takeHit(boolean updateParamsImmediate) {
		hp--;
		if(hp>0)  {
			listener.onHit(this);
		} else {
			listener.onDied(this);
		}
		
		if(updateParamsImmediate)
			updateBarScale();
	}

	@Override
	public void setBadge(String state) {
		super.setBadge(state);
		createBars();
	}

	@Override
	protected void layoutBars() {
		super.layoutBars();
		if(redBar!=null && greenBar!=null) {
			org.cocos2d.l.e anchor = org.cocos2d.l.e.a(0.0f, 0.0f);
			org.cocos2d.l.e pos = sprite.getPositionRef();
			org.cocos2d.l.g size = sprite.getContentSizeRef();
	
			float offset = (size.a - redBar.getContentSizeRef().a)/2;
			
			redBar.setAnchorPoint(anchor);
			// This reduces to pos.a minus half the red bar's .a; the green bar reuses the same
			// offset and y, so both bars share one position.
			float x = pos.a - size.a/2 + offset;
			float y = pos.b + size.b + badgeSprite.getContentSizeRef().b/3.5f;
			redBar.setPosition(x, y);
	
			greenBar.setAnchorPoint(anchor);
			x = pos.a - size.a/2 + offset;
			y = pos.b + size.b + badgeSprite.getContentSizeRef().b/3.5f;
			greenBar.setPosition(x, y);
		}
	}

	private void createBars() {
		// Any earlier pair is removed from its parent before a new pair is made, so repeated
		// setBadge calls don't stack bars.
		if(redBar!=null || greenBar!=null) {
			redBar.removeFromParentAndCleanup(true);
			greenBar.removeFromParentAndCleanup(true);	
		}
		
		redBar = null;
		greenBar = null;

		if(badgeSprite!=null) {
			k textureTemplate = l.a().c("hp_bar_red.png");
			if(textureTemplate!=null)
				redBar = j.a(textureTemplate);
			else
				redBar = j.c("hp_bar_red.png");
			redBar.setAnchorPoint(0.0f, 0.0f);
			// getTexture("status_layer") must already have been registered through putSpriteCache,
			// or this line throws a NullPointerException.
			ServiceLocator.getResourceCache().getTexture("status_layer").getOrCreateSprite(redBar.o()).addChild(redBar);
				
			textureTemplate = l.a().c("hp_bar_green.png");
			if(textureTemplate!=null)
				greenBar = j.a(textureTemplate);
			else
				greenBar = j.c("hp_bar_green.png");
			greenBar.setAnchorPoint(0.0f, 0.0f);
			ServiceLocator.getResourceCache().getTexture("status_layer").getOrCreateSprite(greenBar.o()).addChild(greenBar);
	
			updateBarScale();
		}
	}
	
	public void updateBarScale() {
		// With maxHp of 1 or less the scale never changes and the bars are never removed here.
		if(greenBar!=null && redBar!=null && maxHp>1) {
			if (badgeSprite != null) {
				if(hp>0) {
					greenBar.setScaleX((float)hp/(float)maxHp);
				} else {
					greenBar.setScaleX(0.0f);
				
					if(redBar!=null && greenBar!=null) {
						greenBar.removeFromParentAndCleanup(true);
						redBar.removeFromParentAndCleanup(true);	
					}
				}
			}
		}
	}
	
	public void setMaxHp(int maxHp) {
		this.maxHp = maxHp;
		hp = maxHp;
	}
	
	@Override
	public void cleanup() {
		if(redBar!=null && greenBar!=null) {
			greenBar.removeFromParentAndCleanup(true);
			redBar.removeFromParentAndCleanup(true);
			greenBar = null;
			redBar = null;
		}
		super.cleanup();
	}

	@Override
	public boolean shouldRedraw() {
		return super.isRedrawDue(20);
	}
}
