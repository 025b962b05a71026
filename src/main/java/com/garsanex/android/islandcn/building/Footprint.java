/*
 * Plain data holder: min/max X and Y bounds plus a tiles array.
 */
package com.garsanex.android.islandcn.building;

public class Footprint {
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int tiles[];
}
