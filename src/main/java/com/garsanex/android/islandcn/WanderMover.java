/*
 * Decides what a mover does each time its path ends: a requested move to target, finishing, or
 * wandering to a free cell.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.building.CityMap;

import org.cocos2d.l.e;

// 随时间段通过寻路步行到某目标点。
public class WanderMover extends MovableBase {
	
	protected e target;
	protected boolean moveRequested;
	protected boolean pathPending;
	protected boolean wanderEnabled;
	
	/**
	 * randomDirection picks one of these four values with equal chance.
	 */
	private static int[] choices = new int[] {1, 2, 7, 8};
	
	@Override
	protected int randomDirection() {
		int index = (int)(Math.random() * choices.length);
		return choices[index];
	}
	
	public WanderMover(CityMap map, e target, boolean wanderEnabled, int speed) {
		super(map, speed);
		this.target = target;
		moveRequested = false;
		pathPending = false;
		this.wanderEnabled = wanderEnabled;
	}

	public void requestMove() {
		moveRequested = true;
	}
	
	public boolean isWandering() {
		return wanderEnabled;
	}
	
	@Override
	public void onPathFinished() {
		MoveTask task;
		if (moveRequested) {
			moveRequested = false;
			pathPending = true;
			task = findPathTo(target);
			if (task == null) {
				finish(true);
			} else {
				setPath(task);
			}
		} else if (pathPending) {
			finish(true);
		} else if (wanderEnabled) {
			TilePoint wanderTarget = grid.findFreeCell();
			if (wanderTarget != null) {
				task = grid.findPath((int)position.a, (int)position.b, wanderTarget.tileX, wanderTarget.tileY, 4);
				if (task != null) {
					setPath(task);
				} else {
					finish(true);
				}
			}
		} else {
			super.onPathFinished();
		}
	}

}
