/*
 * Lays out a horizontal strip of five pieces built from exactly four names: two end caps, a
 * centered piece, and two stretchable fillers that both use the second name. The constructor
 * creates the pieces under a child container. layoutSprites then anchors each piece at its
 * bottom-left and scales each filler horizontally to close the gap between its cap and the center.
 */
package com.garsanex.android.islandcn.util;

import android.util.Log;

public class FiveSpriteStrip extends org.cocos2d.g.g 
{
	private org.cocos2d.g.j[] sprites;
	public org.cocos2d.g.g container;
	public FiveSpriteStrip(String[] spriteNames, float width) {
		super();
		// With any other count it only logs, leaving container and sprites null.
		if(spriteNames.length==4)
		{
			container = org.cocos2d.g.g.node();
			sprites = new org.cocos2d.g.j[5];
			addChild(container);
			for(int i=0; i<5; i++)
			{
				org.cocos2d.g.j sprite;
				if(i == 3)
				{
					sprite = org.cocos2d.g.j.c(spriteNames[1]);
				}
				else if(i == 4)
				{
					sprite = org.cocos2d.g.j.c(spriteNames[3]);
				}
				else
					sprite = org.cocos2d.g.j.c(spriteNames[i]);
				
				container.addChild(sprite);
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
		float rightWidth = sprites[4].getContentSize().a;
		
		float leftM = sprites[1].getContentSize().a;
		float centerW = sprites[2].getContentSize().a;
		
		// Example: width 200, caps 20 wide, center 40, filler 10. The left filler starts at 20 and
		// spans 60, so its scale is 6. The center covers 80 to 120. The right filler spans 60 from
		// 120, and the right cap sits at 180.
		float middleWidth0 = width/2 - centerW/2 - leftWidth;
		float middleWidth1 = width-width/2 - centerW/2 - rightWidth;
		
		float[] widths = {0, leftWidth, width/2 - centerW/2, centerW/2 + width/2, width-rightWidth};
		for(int i=0; i<5; i++)
		{
			org.cocos2d.g.j sprite = sprites[i];
			sprite.setPosition(widths[i], 0);
			sprite.setAnchorPoint(0, 0);
		}
		org.cocos2d.g.j leftMiddle = sprites[1];
		org.cocos2d.g.j rightMiddle = sprites[3];
		
		org.cocos2d.l.g size0 = leftMiddle.getContentSize();
		if(size0.a > 0)
			leftMiddle.setScaleX(middleWidth0 / size0.a);
		
		org.cocos2d.l.g size1 = rightMiddle.getContentSize();
		if(size1.a > 0)
			rightMiddle.setScaleX(middleWidth1 / size1.a);
		
		setContentSize(org.cocos2d.l.g.a(width, sprites[2].getContentSize().b));
	}
}
