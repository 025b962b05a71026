/*
 * Shows a status marker sprite whose frame follows an integer cell type, where 0 selects
 * redcell.png and 1 selects greencell.png. The constructor adds the sprite as a child of the
 * sprite the resource cache gives for "color_layer" and fixes its depth at -499, and setCellType
 * swaps the frame only when the type changes.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.g.n;
import org.cocos2d.l.e;
import org.cocos2d.opengl.f;

public class StatusCell extends PositionedSprite
{	
	private static e offset = e.c(0.0f, 8.0f);
	private int cellType;
	
	public StatusCell(int type)
	{
		cellType = type;
		f texture = n.a().a("atlases/preloaded/status_atlas.png");
		
		ServiceLocator.getResourceCache().getTexture("color_layer").getOrCreateSprite(texture).addChild(sprite);

		updateCellImage();
		sprite.setVertexZ(-499f);
	}
	
	private static String getCellImageName(int type)
	{
		String name = null;
		switch (type) {
		case 0:
			name = "redcell.png";
			break;
		case 1:
			name = "greencell.png";
			break;
		// Any other type yields a null frame name.
		default:
			break;
		}
		
		return name;
	}
	
	private void updateCellImage()
	{
		String name = StatusCell.getCellImageName(cellType);
		k statusWarningFrame = l.a().a(name);
		sprite.c(statusWarningFrame);
	}

	@Override
	public e getAnchorOffset()
	{
		return offset;
	}
	
	public void setCellType(int type)
	{
		if (type != cellType)
        {
    		cellType = type;
    		updateCellImage();
        }
	}

	/**
	 * Empty, so calls leave the -499 depth from the constructor in place.
	 */
	@Override
	public void updateVertexZ(e position)
	{
		return;
	}
}
