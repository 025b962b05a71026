/*
 * Lazily creates one m per distinct f key, each added once to the parent node at the fixed
 * z-order.
 */
package com.garsanex.android.islandcn.graphics;

import java.util.HashMap;

import org.cocos2d.g.g;
import org.cocos2d.g.m;
import org.cocos2d.opengl.f;

public class SpriteCache {
	protected HashMap<f, m> sprites;
	private g parentNode;
	private int zOrder;
	
	public SpriteCache(g parentNode, int zOrder) {
		this.parentNode = parentNode;
		this.zOrder = zOrder;
		sprites = new HashMap<f, m>();
	}

	public m getOrCreateSprite(f texture) {
		m result = sprites.get(texture);
		if(result==null) {
			result = m.a(texture);
			parentNode.addChild(result, zOrder);
			sprites.put(texture, result);
		}
		return result;
	}

	/**
	 * Removes every created m from the parent and empties the map, so later calls create new ones.
	 */
	public void clear() {
		for(m sprite: sprites.values()) {
			sprite.removeFromParentAndCleanup(true);
		}
		sprites.clear();
	}
}
