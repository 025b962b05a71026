/*
 * Builds a horizontal strip from exactly three names: two fixed end pieces and a middle piece
 * stretched horizontally so the three together span the requested width. The pieces sit in a child
 * node, each anchored at its bottom-left. With any other count, the constructor only logs and
 * leaves the pieces null.
 */
package com.garsanex.android.islandcn.util;

import android.util.Log;

public class ThreeSpriteStrip extends org.cocos2d.g.g 
{
	private org.cocos2d.g.j[] sprites;
	private org.cocos2d.g.g leftSprite;
	public ThreeSpriteStrip(String[] spriteNames, float width) {
		super();
		if(spriteNames.length==3)
		{
			leftSprite = org.cocos2d.g.g.node();
			sprites = new org.cocos2d.g.j[3];
			addChild(leftSprite);
			for(int i=0; i<3; i++)
			{
				org.cocos2d.g.j sprite = org.cocos2d.g.j.c(spriteNames[i]);
				leftSprite.addChild(sprite);
				sprites[i]=sprite;
			}
			layoutSprites(width);
		}
		else
		{
			Log.e(getClass().getSimpleName(), "invalid sprites count!");
		}
	}
	private void layoutSprites(float width)
	{
		float leftWidth = sprites[0].getContentSize().a;
		float rightWidth = sprites[2].getContentSize().a;
		// Example: width 100, caps 10 and 15, middle 5 wide. middleWidth is 75, the scale is 15,
		// and the right cap sits at 85. A width below both caps gives a negative scale.
		float middleWidth = width - leftWidth - rightWidth;
		float[] widths = {0, leftWidth, leftWidth+middleWidth};
		for(int i=0; i<3; i++)
		{
			org.cocos2d.g.j sprite = sprites[i];
			sprite.setPosition(widths[i], 0);
			sprite.setAnchorPoint(0, 0);
		}
		org.cocos2d.g.j middle = sprites[1];
		org.cocos2d.l.g size = middle.getContentSize();
		if(size.a > 0)
			middle.setScaleX(middleWidth / size.a);
		setContentSize(org.cocos2d.l.g.a(width, sprites[1].getContentSize().b));
	}
}
