/*
 * Moves one person sprite along a MoveTask path across the island grid, from one tile centre to
 * the next. setPath places the walker on the first point, and advancePath aims it at each
 * following point. update moves the walker using the direction tables of its facing, snaps it to
 * the target once passed, and switches between walk and swim animations by cell type. By default,
 * reaching the end of a path asks moveTowardsTile for a new one, which pauses the walker when none
 * is usable.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.util.GamePools;

import java.util.ArrayList;

import org.cocos2d.g.m;
import org.cocos2d.l.a.b;
import org.cocos2d.l.e;
import org.cocos2d.opengl.f;

/**
 * A person walking along a tile path on the island grid.
 */

public class Walker {
	protected CityMap grid;
	
	protected AnimatedSprite sprite;
	
	// Index into the direction tables; values above 3 face left.
	protected int facing;
	private int animState;
	
	/**
	 * Indexed by facing and appended to the animation name; facing 2, for example, adds the suffix
	 * 3.
	 */
	private static int [] FRAME_COUNTS = {
		1, 1, 3, 3, 3, 3, 1, 1
	};
	
	private static e ANCHOR_OFFSET = e.c(
			0, 9.0f
			);
		
	protected int personModel;
	private boolean isMale;
	private boolean paused;
	
	private static e tmpPosition = e.c(0,0);
	/**
	 * Per-walker multiplier on dt for each movement step.
	 */
	private float moveSpeed;
	
	protected e position;
	
		
	private e target;
	private float speed;
	
	// movement direction for each facing index
	private static float[] DIR_X = { 1.0f, 1.0f, 0.0f, 0.0f, -1.0f, -1.0f,
			0.0f, 0.0f };

	private static float[] DIR_Y = { 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f,
			-1.0f, -1.0f };
	

	private MoveTask path;
	private int pathIndex;
	private boolean finished;

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/** Takes the walker off the map; its owner calls this once it is finished. */
	public void destroy() {
		removeSprite();
	}

	public void setPaused(boolean b) {
		paused = b;
	}
	
	public boolean isPaused() {
		return paused;
	}

	protected int defaultModel() {
		return 1;
	}

	/**
	 * Models 0, 5, 7 and 8 count as female; every other model, unknown ones included, counts as
	 * male, and this chooses the swim animation.
	 */
	private boolean isMaleModel(int model) {
		boolean result = true;
		switch (model) {
		case 7:
		case 8:
		case 5:
		case 0:
			result = false;
			break;
		}
		return result;
	}

	public Walker(CityMap aGrid, int personModel) {
		grid = aGrid;
		
		f atlas =
				org.cocos2d.g.n.a().a("atlases/preloaded/men_atlas.png");
		
		m sheetFrames = ServiceLocator.getResourceCache()
				.getTexture("human_layer").getOrCreateSprite(atlas);

		sprite = new AnimatedSprite(sheetFrames);
		target = new e();
				
		sprite.setAnchorPoint(.5f, 0f);

		speed = 5;

		position = e.a(40.5f, 40.5f);

		setModel(personModel);

		// Math.random() * 70 + 70 is truncated to 70..139 and then scaled, so moveSpeed lies
		// between 0.70 and 1.39.
		moveSpeed = (int) ((Math.random() * 70) + 70) * 0.01f;
		
		animState = 0;
		// With no facing yet, update returns false at once until setFacing picks a direction.
		facing = -1;
	}

	public AnimatedSprite getSprite() {
		return sprite;
	}

	private String getSwimAnimName() {
		return isMale ? "man_swim" : "woman_swim";
	}

	/**
	 * An unknown model is logged and gives null, and updateAnimation then builds a name that
	 * starts with "null".
	 */
	protected String getWalkAnimName() {
		String resourceName = null;
		switch (personModel) {
		case 20:
			resourceName = "architect_walk";
			break;
		case 6:
			resourceName = "police_walk";
			break;
		case 5:
			resourceName = "nurse_walk";
			break;
		case 4:
			resourceName = "man4_walk";
			break;
		case 3:
			resourceName = "man3_walk";
			break;
		case 2:
			resourceName = "man2_walk";
			break;
		case 1:
			resourceName = "man1_walk";
			break;
		case 0:
			resourceName = "maid_walk";
			break;
		case 7:
			resourceName = "woman1_walk";
			break;
		case 8:
			resourceName = "woman2_walk";
			break;
		case 11:
			resourceName = "zombie_walk";
			break;
		case 15:
			resourceName = "boss2_walk";
			break;
		default:
			org.cocos2d.b.a_2.a("ISLAND", "WARNING! Unknown person model " + personModel);
			break;
		}
		return resourceName;
	}

	private void updateAnimation() {
		String resName = null;
		switch (animState) {
		case 0:
			resName = getWalkAnimName();
			break;
		case 1:
			resName = getSwimAnimName();
			break;
		}
		// Example: model 1 with facing 2 looks up "man1_walk3", and a male swimmer with facing 0
		// looks up "man_swim1".
		resName += FRAME_COUNTS[facing];
		org.cocos2d.g.a_2 animColors = AnimationCache.getInstance().getAnimation(resName);
		sprite.setAnimation(animColors);

	}
	
	private e getAnchorOffset() {
		return ANCHOR_OFFSET;
	}

	protected void updateSpritePosition() {
		// tmpPosition is a static scratch vector shared by all walkers, so it is filled and handed
		// to the sprite within this one call. Vertex Z is the iso y scaled by -0.25.
		IsoTransform.toIso(position, tmpPosition);
		sprite.setVertexZ(-tmpPosition.b * 0.25f);
		b.c(tmpPosition, getAnchorOffset());
		sprite.setPosition(tmpPosition);
	}

	protected void onDirectionChanged(boolean isLeft) {}
	
	protected void setFacing(int facing) {
		if (facing == this.facing)
			return;
		this.facing = facing;
		// Facings above 3 mirror the sprite. Through FRAME_COUNTS, facing 4 reuses the animation
		// of facing 2, and facing 6 reuses that of facing 0.
		boolean isLeft = (this.facing > 3);
		float direction = 1;
		if (isLeft) {
			direction = -1;
		}		
		sprite.setMirrored(isLeft);
		onDirectionChanged(isLeft);
		
		updateAnimation();
	}

	/**
	 * An x difference takes priority over a y difference. Example: at (3.5, 2.5) with a target of
	 * (3.5, 4.5), x is equal and the target y is larger, so facing becomes 2. When the position
	 * equals the target, facing stays unchanged.
	 */
	private void updateTargetDirection() {
		if (position.a > target.a) {
			setFacing(4);
		}

		else if (position.a < target.a) {
			setFacing(0);
		}

		else if (position.b > target.b) {
			setFacing(6);
		}

		else if (position.b < target.b) {
			setFacing(2);
		}

	}
	
	protected void onPathFinished() {
		tryMoveToTarget();
	}

	/**
	 * Once the index passes the last point, onPathFinished runs and the target stays where it was.
	 * With no path at all, only the direction toward the current target is refreshed.
	 */
	private void advancePath() {
		pathIndex++;
		if (path != null) {
			ArrayList<TilePoint> pathPoints = path.getPoints();
			if (pathIndex >= pathPoints.size()) {
				onPathFinished();
				return;
			}
			TilePoint tile = pathPoints.get(pathIndex);
			
			target.a = tile.tileX + 0.5f;
			target.b = tile.tileY + 0.5f;				
		}
		updateTargetDirection();
	}
	
	protected void moveStep(float dt) {
		
		float speedFactor = moveSpeed;
		// Swimming walkers move at three quarters of their speed.
		if (animState == 1)
			speedFactor *= 0.75;
		
		position.a += DIR_X[facing] * dt * speedFactor;
		position.b += DIR_Y[facing] * dt * speedFactor;		
	}
	
	private void setAnimState(int animState) {
		if (animState != this.animState) {
			this.animState = animState;
			updateAnimation();
		}
	}
	

	
	public boolean update(float dt) {
		
		if (facing == -1)
			return false;
		
		if (dt > 1) {
			// clamp large time steps
			dt = 0.2f;
		}

		// Each product is zero or positive once the walker is on or past the target along its
		// facing, and the axis it is not moving along always gives 0. Example: facing 0 with x 4.6
		// against a target of 4.5 gives 0.1, so the walker snaps to 4.5 and takes the next point.
		if ((((position.a - target.a) * DIR_X[facing]) >= 0)
				&& (((position.b - target.b) * DIR_Y[facing]) >= 0)) {
			position.a = target.a;
			position.b = target.b;
			advancePath();
		} else {
			moveStep(dt);
		}
		
		// swim on water cells
		if (ServiceLocator.getGridState().getCellType((int)position.a, (int)position.b) == 3)
			setAnimState(1);
		else
			setAnimState(0);
		
		sprite.update(dt);
		updateSpritePosition();
		
		return true;
	}
	
	public e getSpritePosition() {
		return sprite.getPosition();
	}

	public void setPosition(float x, float y) {
		position.b(x, y);
	}

	public void setPath(MoveTask path) {
		// A null path is only logged; the old path and the position are kept.
		if (path == null) {
			org.cocos2d.b.a_2.a("ISLAND", "set null path");
		} else {
			if (this.path != null) {
				// The old path is handed to GamePools.freeList before it is replaced, and the
				// walker stops referring to it.
				GamePools.freeList(this.path);
			}
			this.path = path;
			pathIndex = 0;
			ArrayList<TilePoint> pathPoints = path.getPoints();
			if (pathPoints.size() > 0) {
				TilePoint tile = pathPoints.get(0);
				position.a = tile.tileX + 0.5f;
				position.b = tile.tileY + 0.5f;
				updateSpritePosition();
				
				// advancePath moves pathIndex from 0 to 1, so the first target is the second
				// point. A path with a single point ends at once through onPathFinished.
				advancePath();
			}			
			
		}
	}

	public boolean tryMoveToTarget() {
		return moveTowardsTile(5);
	}
	
	/**
	 * Tries three searches in order. On a road it calls findPathForBuildingTries with 1 and tries,
	 * then findPathForBuilding with 3 from the current cell, then it jumps to
	 * randomCellNearBuilding and calls findPathForBuilding with 2. A result with one point or
	 * fewer counts as no path. The walker is paused when the last result is unusable, and it
	 * returns true whenever that result is not null, even with a single point.
	 */
	public boolean moveTowardsTile(int tries) {
		MoveTask aPath = null;
		if (grid.isRoadAt((int) (position.a), (int) (position.b))) {
			aPath = grid.findPathForBuildingTries((int) (position.a),
					(int) (position.b), 1, tries);
		}
		if ((aPath == null) || (aPath.getPoints().size() <= 1)) {
			aPath = grid.findPathForBuilding((int) position.a,
					(int) position.b, 3);
			if ((aPath == null) || (aPath.getPoints().size() <= 1)) {
				TilePoint position = grid.randomCellNearBuilding();
				if (position != null) {
					this.position.a = position.tileX + .5f;
					this.position.b = position.tileY + .5f;
					updateSpritePosition();

					aPath = grid.findPathForBuilding((int) this.position.a,
							(int) this.position.b, 2);
					if ((aPath != null) && (aPath.getPoints().size() > 1)) {
						setPath(aPath);
					}
				}				
			}
			else
				setPath(aPath);
		} else {
			setPath(aPath);
		}
		if ((aPath == null) || (aPath.getPoints().size() <= 1)) {
			setPaused(true);
		}
		
		return (aPath != null);
	}

	/**
	 * A target cell without a Building, including an empty one, uses findAnyPath with 1. A
	 * Building is tried with findPathToBuilding and 1, then with 2 if the first try gives null.
	 */
	public MoveTask findPathTo(e target) {
		MoveTask result = null;
		MapBuilding obj = ServiceLocator.getSceneHost().getObjectAt((int) target.a, (int) target.b);
		if (!(obj instanceof Building)) {
			result = grid.findAnyPath((int)position.a, (int)position.b, (int)target.a, (int)target.b, 1);
		} else {
			if (obj != null)
				result = grid.findPathToBuilding((int)position.a, (int)position.b, (Building)obj, 1);
			if (result == null) {
				result = grid.findPathToBuilding((int)position.a, (int)position.b, (Building)obj, 2);
			}
		}

		return result;		
	}
	
	public void removeSprite() {
		sprite.removeFromParentAndCleanup(true);
	}

	/**
	 * -1 selects defaultModel(), which subclasses can override. Only the stored model and isMale
	 * change; the current animation is left as it is.
	 */
	public void setModel(int person) {
		if (person == -1) {
			person = defaultModel();
		}
		personModel = person;
		isMale = isMaleModel(person);		
	}
}
