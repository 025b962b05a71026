package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.building.CityMap;

import org.cocos2d.l.e;

public class ArrowObject extends MapBuilding
{
	
	
	public ArrowObject(CityMap map)
	{
		super(map, "arrow");
		// Set once here; the updateVertexZ override leaves it unchanged while moving.
		sprite.setVertexZ(500.0f);
        sprite.b(false);
        
        syncSpritePosition();
	}

	@Override
	public int getSize() {
		return 1;
	}

	@Override
	protected void updateVertexZ(e position) {
		// The arrow keeps the fixed vertex Z set in the constructor
	}


}
