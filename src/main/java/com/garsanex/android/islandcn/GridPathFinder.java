/*
 * Finds paths on a CityMap with breadth-first searches over one reusable Node per cell. isPassable
 * decides which cells a search may enter from the bounds, the unlock state, the object on the cell
 * and the cell type, according to a flags code. findPath grows waves from the source toward the
 * destination, and findPathOutside grows them from a building's frontier toward the nearest road.
 * Both rebuild the route from parent links into a MoveTask and reset the nodes they marked,
 * because the next search relies on every distance being -1.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.r.GridState;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.util.GamePools;

import java.util.ArrayList;
import java.util.LinkedList;

public class GridPathFinder
{
	CityMap grid;
	Node[][] nodes;

	/**
	 * Search state for one cell: a distance of -1 means unvisited, and parentRow and parentCol
	 * hold the x and y of the cell it was reached from.
	 */
	private class Node
	{
		short distance = -1;
		short parentRow = 0;
		short parentCol = 0;
	}
	
	/**
	 * Offsets to the four side neighbours, so searches take no diagonal steps.
	 */
	private static int DX[] = {-1, +1,  0,  0};
	private static int DY[] = { 0,  0, -1, +1};
	
	public GridPathFinder(CityMap aGrid)
	{
		grid = aGrid;
		nodes = new Node[grid.getGridWidth()][grid.getGridHeight()];
		for (int i = 0; i < grid.getGridWidth(); i++)
			for (int j = 0; j < grid.getGridHeight(); j++)
				nodes[i][j] = new Node();
	}

	private boolean isPassable(int x, int y, int flags) {
		return isPassable(x, y, flags, false);
	}

    /**
     * Out-of-bounds cells fail first, then locked cells unless movable is set, so the cell-type
     * shortcuts of flags 4 and 5 never open a locked cell. Flags 3 also needs cell type 1, flags 4
     * admits type 2 or else an empty or road cell, and flags 5 admits only type 2. A flags value
     * with no case admits any unlocked cell inside the grid.
     */
    private boolean isPassable(int x, int y, int flags, boolean movable)
    {
    	if (x < 0 || y < 0 || x >= grid.getGridWidth() || y >= grid.getGridHeight())
    		return false;

        GridState gridState = ServiceLocator.getGridState();

        if (!movable && !gridState.isUnlocked(gridState.getCell(x, y)))
            return false;
    	
    	MapBuilding mapTile = grid.getObjectAt(x, y);
    	switch (flags) {
    	case 0:
    		// empty cells only
    		if (mapTile != null)
    			return false;
    		break;
    	case 1:
    		// roads only
    		if (mapTile == null || !(mapTile instanceof RoadTile))
    			return false;
    		break;
    	case 2:
    		// empty cells or roads
    		if (mapTile != null && !(mapTile instanceof RoadTile))
    			return false;
    		break;
    	case 3:
    		if ((mapTile != null && !(mapTile instanceof RoadTile)) || (gridState.getCellType(x, y) != 1))
    			return false;
    		break;
    	case 4:
    		if (gridState.getCellType(x, y) == 2)
    			return true;
    		if (mapTile != null && !(mapTile instanceof RoadTile))
    			return false;
    		break;
    	case 5:
    		if (gridState.getCellType(x, y) == 2)
    			return true;
    		return false;
    	}
    	return true;
    }

	public MoveTask findPath(int dstX, int dstY, int srcX, int srcY, int flags) {
		return findPath(dstX, dstY, srcX, srcY, flags, false);
	}

	public MoveTask findPath(int dstX, int dstY, int srcX, int srcY, int flags, boolean movable)
	{
		if (isPassable(dstX, dstY, flags, movable) && isPassable(srcX, srcY, flags, movable)) {
			// Each wave scans only the box minX..maxX by currY..maxY for cells of the previous
			// distance and marks their passable unvisited neighbours one step further. The box
			// grows to cover every marked cell. The loop ends when the destination is marked or
			// when a wave marks nothing.
			nodes[srcX][srcY].distance = 0;
			// stays set while the last wave reached new cells
			boolean found = true;
			
			short currY = (short)srcY;
			
			short maxX = (short)srcX;
			short minX = (short)srcX;
			short maxY = (short)srcY;
			
			short currD = 0;
			while (found && nodes[dstX][dstY].distance == -1) {
				currD++;
				found = false;
				// The smallest y reached in this wave becomes the starting row of the next wave.
				short newMinY = currY;
				for (int j = currY; (j < grid.getGridHeight()) && (j < maxY + 1); j++)
					for (int i = minX; (i < grid.getGridWidth()) && (i < maxX + 1); i++) {
						if (nodes[i][j].distance == currD - 1) {
							for (int k = 0; k < 4; k++) {
								int nextX = i + DX[k];
								int nextY = j + DY[k];
								if (isPassable(nextX, nextY, flags, movable) && nodes[nextX][nextY].distance <= -1) {
									if (nextX < minX)
										minX = (short)nextX;
									else if (maxX < nextX)
										maxX = (short)nextX;
									if (nextY < newMinY)
										newMinY = (short)nextY;
									else if (maxY < nextY)
										maxY = (short)nextY;
									
									nodes[nextX][nextY].distance = currD;
									nodes[nextX][nextY].parentRow = (short)i;
									nodes[nextX][nextY].parentCol = (short)j;
									found = true;
								}
							}
						}
					}
				currY = newMinY;
			}

			// Walks the parent links from the destination back to the source at distance 0, so the
			// points run destination first and source last. If the source equals the destination,
			// the loop never runs and the path holds just that cell.
			if (nodes[dstX][dstY].distance != -1) {
				MoveTask result = GamePools.obtainList();
				Node node = nodes[dstX][dstY];
				while (node.distance != 0) {
					result.add(dstX, dstY);
					dstX = node.parentRow;
					dstY = node.parentCol;
					node = nodes[dstX][dstY];
				}
				
				result.add(srcX, srcY);
				// Clearing the box is enough because every cell marked in this search lies inside
				// it.
				for (int j = currY; (j < grid.getGridHeight()) && (j < maxY + 1); j++)
					for (int i = minX; (i < grid.getGridWidth()) && (i < maxX + 1); i++)
						nodes[i][j].distance = -1;
				return result;
			}
			else {
				for (int j = currY; (j < grid.getGridHeight()) && (j < maxY + 1); j++)
					for (int i = minX; (i < grid.getGridWidth()) && (i < maxX + 1); i++)
						nodes[i][j].distance = -1;					
				return null;
			}
		}
		else
			return null;
	}
	
	public void resetNodes()
	{
		for (int i = 0; i < grid.getGridWidth(); i++)
			for (int j = 0; j < grid.getGridHeight(); j++)
				nodes[i][j].distance = -1;		
	}
	
	/**
	 * Runs a search with many sources: every frontier cell that passes flags 3 starts at distance
	 * 0. Cells inside the square of side buildingSize at (place, wallStart) are never entered. The
	 * first neighbour found to hold a RoadTile ends the search. A road on a frontier cell itself
	 * does not count, because only neighbours are tested.
	 */
	public MoveTask findPathOutside(ArrayList<TilePoint> frontier, int place, int wallStart, int buildingSize)
	{
		boolean findRoute = false;
		for (TilePoint point : frontier) {
			if (isPassable(point.tileX, point.tileY, 3)) {
				findRoute = true;
				break;
			}
		}
		
		if (findRoute) {
			LinkedList<TilePoint> queue = new LinkedList<TilePoint>();
			for (TilePoint point : frontier) {
				TilePoint passablePoint = new TilePoint(point.tileX, point.tileY);
				if (isPassable(passablePoint.tileX, passablePoint.tileY, 3)) {
					nodes[passablePoint.tileX][passablePoint.tileY].distance = 0;
					queue.add(new TilePoint(point));
				}
			}
			
			boolean found = false;
			TilePoint resultPoint = null;
			while (found == false && queue.size() > 0) {
				short currX = queue.get(0).tileX;
				short currY = queue.get(0).tileY;
				queue.removeFirst();
				
				for (int k = 0; k < 4; k++) {
					int nextX = currX + DX[k];
					int nextY = currY + DY[k];
					// Bounds are checked here because nodes is indexed before isPassable, which
					// comes last in the condition below.
					if (nextX < 0 || nextY < 0 || nextX >= nodes.length || nextY >= nodes[0].length)
						continue;
					
					if (nodes[nextX][nextY].distance <= -1 && 
							!(place <= nextX && nextX < place + buildingSize && wallStart <= nextY && nextY < wallStart + buildingSize) && 
							isPassable(nextX, nextY, 3)) {
						// Distance 1 only marks the cell as visited; reconstruction needs only the
						// sources to stay at 0.
						nodes[nextX][nextY].distance = 1;
						nodes[nextX][nextY].parentRow = currX;
						nodes[nextX][nextY].parentCol = currY;
						queue.add(new TilePoint(nextX, nextY));
						MapBuilding mapTile = grid.getObjectAt(nextX, nextY);
						if (mapTile != null && mapTile instanceof RoadTile) {
							resultPoint = new TilePoint(nextX, nextY);
							found = true;
							break;
						}
					}
				}
			}
			
			if (found == false) {
				resetNodes();
				return null;
			}
			
			MoveTask result = new MoveTask();
			// Moves resultPoint along the parent links in place, from the road back to the
			// frontier cell, which is added last.
			while (nodes[resultPoint.tileX][resultPoint.tileY].distance != 0) {
				result.add(resultPoint);
				
				short parentRow = nodes[resultPoint.tileX][resultPoint.tileY].parentRow;
				short parentCol = nodes[resultPoint.tileX][resultPoint.tileY].parentCol;
				resultPoint.tileX = parentRow;
				resultPoint.tileY = parentCol;
			}
			result.add(resultPoint);
			// Resets the whole grid, because this search keeps no bounding box.
			resetNodes();
			return result;
		}
		else
			return null;
	}
}
