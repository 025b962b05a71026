/*
 * Mutable tile coordinate pair stored as shorts; int inputs are narrowed, so values outside the
 * short range wrap, e.g. 40000 becomes -25536.
 */
package com.garsanex.android.islandcn;

public class TilePoint {
	public short tileX;
	public short tileY;
	
	public TilePoint(int x, int y)
	{
		tileX = (short) x;
		tileY = (short) y;
	}
	
	public TilePoint(TilePoint other)
	{
		tileX = other.tileX;
		tileY = other.tileY;
	}
	
	public TilePoint()
	{
	}
	
	public void set(int x, int y)
	{
		tileX = (short) x;
		tileY = (short) y;
	}
	
	public void set(TilePoint other)
	{
		tileX = other.tileX;
		tileY = other.tileY;
	}
}
