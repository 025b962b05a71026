/*
 * Holds a sprite anchored at its bottom-left and places it from an integer tile position:
 * setPosition stores a changed tile and calls syncSpritePosition, which maps the tile through
 * IsoTransform.toIso, applies getAnchorOffset and sets vertex z.
 */
package com.garsanex.android.islandcn;

import org.cocos2d.g.j;
import org.cocos2d.l.a.b;
import org.cocos2d.l.e;
import org.cocos2d.utils.c.c;

// 客户端基础类，表示屏幕上一个位于地图上某特定格子的静止图象。
public class PositionedSprite {
	
	protected TilePoint position;
	public j sprite;
	
	public PositionedSprite() {
		position = new TilePoint(0, 0);
		sprite = new j();
		sprite.setAnchorPoint(0f, 0f);
	}
	
	public TilePoint getPosition() {
		return position;
	}
	
	public void setPosition(TilePoint newPosition) {
		setPosition(newPosition.tileX, newPosition.tileY);
	}
	
	public void setPosition(int tileX, int tileY) {
		// An unchanged tile skips the sync, so a new object at 0,0 is not placed until
		// syncSpritePosition runs.
		if (position.tileX != tileX || position.tileY != tileY) {
			position.set(tileX, tileY);
			syncSpritePosition();
		}
	}

	public void syncSpritePosition() {
		c<e> pool = org.cocos2d.l.a.c.a().b();
		e flat = pool.c();
		flat.b(position.tileX, position.tileY);
		e iso = pool.c();
		IsoTransform.toIso(flat, iso);

		// the adjusted position is written back into flat
		b.b(iso, getAnchorOffset(), flat);
		sprite.setPosition(flat);
		updateVertexZ(flat);
		
		pool.a(iso);
		pool.a(flat);
	}
	
	protected e getAnchorOffset() {
		return e.a();
	}	
	
	protected void updateVertexZ(e isoPosition) {
		// Depth is the negated sum times 0.25: an isoPosition.b of 40 with an offset .b of 8 gives
		// -12.
		float zOffset = -(isoPosition.b + getAnchorOffset().b) * 0.25f;
		sprite.setVertexZ(zOffset);
	}
	
	public void setVisible(boolean visible) {	
		sprite.setVisible(visible);
	}	
}
