/*
 * Draws buoy and fence markers for region borders into one batch on the status atlas. redraw
 * empties the batch and refills it from the grid state, choosing images by the current map index.
 * On map 1 it gates the markers on bridge and pharos state, or on activation flags when visiting.
 * A region-unlock notification triggers redraw, and the static refresh reuses the most recently
 * constructed layer.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.building.Footprint;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.buildings.BridgeBuilding;
import com.garsanex.android.islandcn.buildings.PharosBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.e.b;
import org.cocos2d.g.j;
import org.cocos2d.g.m;
import org.cocos2d.l.e;

public class BuoyFenceLayer extends b
{
	private m batch;
	/**
	 * Set by each constructor call; refresh dereferences it, so a layer must have been constructed
	 * first.
	 */
	static BuoyFenceLayer instance = null;
	
	public static void refresh() {
		instance.redraw();
	}

	private NotificationListener buildListener;
	private NotificationListener regionUnlockedListener;
	
	public BuoyFenceLayer()
	{
		super();
		instance = this;
		
		final String atlasName = "atlases/preloaded/status_atlas.png";
		batch = m.a(atlasName, 50);

		this.addChild(batch);
		
		regionUnlockedListener = new NotificationListener("NotifyRegionUnlocked") {
			@Override
			public void onNotification(Object sender, Object param) {
				onRegionUnlocked();
			}
		};
		NotificationCenter.getInstance().addListener(regionUnlockedListener);		

	}

	@Override
	public void onExit()
	{        
        // Unregisters so an exited layer is no longer redrawn on region unlocks.
        NotificationCenter.getInstance().removeListener(regionUnlockedListener);
        NotificationCenter.getInstance().removeListener(buildListener);
		
        super.onExit();
	}	
	
	/**
	 * Types 0 to 6 map to image names; any other type leaves the result null.
	 */
	private String getMarkerImage(int type) {
		
		String image = null;
		switch(type) {
		case 0:
			image = "buoy.png";
			break;
		case 1:
			image = "buoy_marker.png";
			break;
		case 2:
			image = "fence_vertical.png";
			break;
		case 3:
			image = "fence_horizontal.png";
			break;
		case 4:
			image = "border_ver_map2.png";
			break;
		case 5:
			image = "border_hor_map2.png";
			break;
		case 6:
			image = "bouy_map2.png";
			break;
		}
		
		return image;
	}
	
	private void addMarker(int type, e k) {
		String image = getMarkerImage(type);
		j sprite = j.a(image, true);		
		sprite.setPosition(k);
		// Vertex Z is the point's b component times -0.25, so b = 400 gives -100 and a larger b
		// gives a lower Z.
		sprite.setVertexZ(-k.b * 0.25F);
		batch.addChild(sprite);
	}

	/**
	 * Tile data is packed in triples: entry 2 reads tiles[6] and tiles[7], and the marker sits 10
	 * past both. Map indexes other than 0 and 1 add nothing.
	 */
	private void addCornerMarkers(int i, int[] tiles) {
		int x = tiles[i * 3];
		int y = tiles[i * 3 + 1];
		int type = ServiceLocator.getGameController().getCurrentMapIndex();
		switch(type) {
		case 0:
			addMarker(0, e.c(x + 10, y + 10));
			break;
		case 1:
			addMarker(6, e.c(x + 10, y + 10));
			break;
		}		
	}
	
	/**
	 * Reads the triple as x, min and max and places a type 1 marker every 20 units with horizontal
	 * jitter in [-2, 2). Off map 0 the loop runs from min to below max - 10 with a 20 offset, so
	 * min 100 and max 160 give markers at 120, 140 and 160.
	 */
	private void addEdgeMarkers(int i, int[] tiles) {
		int x = tiles[i * 3];
		int min = tiles[i * 3 + 1];
		int max = tiles[i * 3 + 2];
		if (ServiceLocator.getGameController().getCurrentMapIndex() == 0) 
		{
			for (int y = max; y < min - 10; y+=20) {
				addMarker(1, e.c((float)(x + Math.random() * 4 - 2), y));
			}				
		} 
		else 
		{
			for (int y = min; y < max - 10; y+=20) {
				addMarker(1, e.c((float)(x + Math.random() * 4 - 2), y + 20));
			}				
		}		
	}
	
	private void addFenceMarkers()
	{
		int idx = ServiceLocator.getGridState().getFirstLockedGroundRegion();
		if (idx < 0)
		{
			return;
		}
		
        ArrayList<Object> buildingGrid = ServiceLocator.getGridState().getBorderRegions(idx);
        for (int z = 0; z < buildingGrid.size(); z++) {
        	HashMap<String, Object> grid = (HashMap<String, Object>) buildingGrid.get(z);
			Set<String> keys = grid.keySet(); 
	        for (String key: keys) {
	        	HashMap<String, Object> cell = (HashMap<String, Object>)grid.get(key);
				int x = ((Number)cell.get("x")).intValue();
				int y = ((Number)cell.get("y")).intValue();
				int lenght = ((Number)cell.get("lenght")).intValue();
				// Each region maps a side key to a cell with x, y and "lenght". Bottom sides get a
				// marker every 60 units, centred 30 in, so x 0 with length 180 gives 30, 90 and
				// 150.
				if (key.equals("bottom")) {
					for (int i = x; i < x + lenght; i+=60) {
						int type = ServiceLocator.getGameController().getCurrentMapIndex();
						switch(type) {
						case 0:
							addMarker(3, e.c(i + 30, y));
							break;
						case 1:
							addMarker(5, e.c(i + 30, y));
							break;
						}						
					}					
				}
				// Left and right sides get one every 30 units, centred 15 in; other keys are
				// ignored.
				if (key.equals("right") || key.equals("left")) {
					for (int i = y; i < y + lenght; i+=30) {
						int type = ServiceLocator.getGameController().getCurrentMapIndex();
						switch(type) {
						case 0:
							addMarker(2, e.c(x, i + 15));
							break;
						case 1:
							addMarker(4, e.c(x, i + 15));
							break;
						}
					}					
				}
	        }
        }
	}
	
	private void addBuoyMarkers() {
		Footprint footprint = ServiceLocator.getGridState().getRegionConfig();
		// The footprint fields act as indexes into the tile triples: minX..minY and maxY..maxX are
		// corner ranges, and the four fields themselves are edge entries. Maps other than 0 use
		// only the first range and its two edges.
		if (ServiceLocator.getGameController().getCurrentMapIndex() == 0)
		{	
			for (int i = footprint.minX; i <= footprint.minY; i++){
				addCornerMarkers(i, footprint.tiles);
			}
			addEdgeMarkers(footprint.minX, footprint.tiles);
			addEdgeMarkers(footprint.minY, footprint.tiles);
			for (int i = footprint.maxY; i <= footprint.maxX; i++){
				addCornerMarkers(i, footprint.tiles);
			}
			addEdgeMarkers(footprint.maxX, footprint.tiles);
			addEdgeMarkers(footprint.maxY, footprint.tiles);

		}
		else
		{
			for (int i = footprint.minX; i <= footprint.minY; i++){
				addCornerMarkers(i, footprint.tiles);
			}
			addEdgeMarkers(footprint.minX, footprint.tiles);
			addEdgeMarkers(footprint.minY, footprint.tiles);
		}
	}
	
	public void redraw()
	{									
		if (!ServiceLocator.getGameController().isVisitingOther())
		{
            BridgeBuilding bridge = (BridgeBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("bridge");
            PharosBuilding pharos = (PharosBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("pharos");
			if (ServiceLocator.getGameController().getCurrentMapIndex() == 1) {
				batch.removeAllChildren(true);
				// On the player's own map 1, fences need a built bridge, and buoys also need an
				// active pharos; a missing building counts as not built.
				boolean enableMarkers = bridge != null && bridge.isBuilt();
				if (enableMarkers) {
					addFenceMarkers();
					if (pharos != null && pharos.isActive()) {
						addBuoyMarkers();
					}
				}
			} else {
				batch.removeAllChildren(true);
				addFenceMarkers();
				addBuoyMarkers();				
			}
		}
		else 
		{
			if (ServiceLocator.getGameController().getCurrentMapIndex() == 1) {
				batch.removeAllChildren(true);
				// When visiting, map 1 relies on the activation flags instead of buildings.
				if (ServiceLocator.getGameController().isMapActivated(1)) {
					addFenceMarkers();
					if (ServiceLocator.getGameController().isWaterRegionActivated(1))
						addBuoyMarkers();
				}
			} else {
				batch.removeAllChildren(true);
				addFenceMarkers();
				addBuoyMarkers();
			}
		}
	}

	private void onRegionUnlocked()
	{
		redraw();
	}
}
