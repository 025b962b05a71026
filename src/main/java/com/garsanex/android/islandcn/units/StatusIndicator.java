/*
 * A unit that walks from one random free cell to the next until no cell or path is found, then
 * finishes. Its model is chosen at random from a positive or negative set, or given explicitly. It
 * can also carry a bar sprite in the status layer; flip, toggle and resetFlip switch between
 * showing the badge and showing the bar through X-scale. layoutBars keeps the bar above the unit,
 * and removeBar and cleanup detach it.
 */
package com.garsanex.android.islandcn.units;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.BadgeTask;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

import org.cocos2d.g.j;
import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.l.g;

public class StatusIndicator extends BadgeTask {
	private Building target;
	private boolean positive;
	private boolean flipped;
	private j barSprite;
	
	public StatusIndicator(CityMap map, Building to, boolean isPositive){
		super(map, org.cocos2d.l.e.c(to.getPosition().tileX, to.getPosition().tileY), true);
		target = to; 
		// positive must be set before defaultModel runs on the next line, because that method
		// reads it.
		positive = isPositive;
		setModel(defaultModel());
	}
	
	public StatusIndicator(CityMap map, Building to, int variant){
		super(map, to.getMainSprite().getPosition(), true);
		// This overload skips defaultModel and uses the given variant directly.
		positive = true;
		setModel(variant);
	}
	
	/**
	 * Returns false when no free cell exists, in which case the unit is finished, or when setPath
	 * throws, in which case the unit is left running. Otherwise it returns true.
	 */
	public boolean trySpawn(){
        boolean result = true;
		TilePoint tp = pickFreeCell();
		if (tp != null){
			try {
                MoveTask task = new MoveTask();
                task.add(tp);
				setPath(task);
			}
			catch (Exception e){
				result = false;
			}
		}
		else{
			setFinished(true);
            result = false;
		}
        return result;
    }
	
	@Override
	protected int defaultModel(){
		int variant;
		// Positive indicators draw one of 1 to 4 and negative ones draw 7 or 8, using
		// CommonUtils.randomInt over the array length.
		if (positive){
			int[]goodIcons = {1, 2, 3, 4};
			variant = goodIcons[CommonUtils.randomInt(0, goodIcons.length)];
		}
		else{
			int[]badIcons = {7,8};
			variant = badIcons[CommonUtils.randomInt(0, badIcons.length)];
		}
		return variant;
	}

    // Up to 100 tries to find a random cell whose state is 2.
    private TilePoint pickFreeCell(){
        TilePoint cell = null;
        // When no try finds state 2, the last random cell is still returned; null comes only when
        // no free cell exists.
        for (int i = 0; i < 100; ++i){
            cell = grid.findRandomFreeCell(true);
            if (cell == null)
                return null;
            if (ServiceLocator.getGridState().getCellType(cell.tileX, cell.tileY) == 2)
                break;
        }
        return cell;
    }
	
	@Override
	public void onPathFinished() {
        TilePoint point = pickFreeCell();
        MoveTask task = point == null ? null : grid.findPathWithFlag((int) position.a, (int) position.b, point.tileX, point.tileY, 5, true);
        if (task != null) {
            this.setPath(task);
        } else {
            this.setFinished(true);
        }
	}

    @Override
    public void startWalking() {
        super.startWalking();
    }

    public void showBar(final String barImage) {
        // Any previous bar is detached first, so at most one bar exists; a null image just removes
        // the bar.
        removeBar();
        if (barImage != null) {
            k frame = l.a().c(barImage);
            if (frame != null) {
                barSprite = j.a(frame);
            } else {
                barSprite = j.c(barImage);
            }
        	barSprite.setAnchorPoint(org.cocos2d.l.e.a(0.5f, 0));
            // The bar sits at the top centre of the unit sprite; for example, a content size of 40
            // by 60 gives (20, 60).
            barSprite.setPosition(
                    sprite.getContentSize().a / 2.0f,
                    sprite.getContentSize().b);
        	// The bar starts with zero X-scale, so it stays hidden until flip shows it.
        	barSprite.setScaleX(0.0f);
        	barSprite.setScaleY(1.0f);
        	// The bar lives in the status layer's batch node, not under this unit. So removeBar
        	// and cleanup must detach it explicitly.
        	ServiceLocator.getResourceCache().getTexture("status_layer").getOrCreateSprite(barSprite.o())
        			.addChild(barSprite);
		
    	}
    }
	
    public void removeBar() {
        if (barSprite != null) {
            barSprite.removeFromParentAndCleanup(true);
        }
        barSprite = null;
    }
    
    public j getBar(){
    	return barSprite;
    }
	
	public void toggle() {
        this.flip(true);
	}

    // Swaps between showing the badge and the bar by scaling them in and out.
    public void flip(final boolean animate) {
        // Does nothing unless both the badge and the bar exist. When not flipped it shows the bar
        // and hides the badge, and the next call reverses that.
        if (badgeSprite != null && barSprite != null) {
            float barScale;
            float iconScale;
            if (!flipped) {
                barScale = 1.0f;
                iconScale = 0.0f;
            } else {
                barScale = 0.0f;
                iconScale = 1.0f;
            }
            // Stopping running actions first keeps an unfinished earlier flip from overriding the
            // new scales.
            badgeSprite.stopAllActions();
            barSprite.stopAllActions();
            // With animate, actions built from the same target scales run instead of the scales
            // being set directly.
            if (animate) {
                org.cocos2d.a.f.u iconAction = org.cocos2d.a.f.u.b(0.2f, iconScale, 1.0f);
                org.cocos2d.a.f.u barAction = org.cocos2d.a.f.u.b(0.2f, barScale, 1.0f);
                badgeSprite.runAction(iconAction);
                barSprite.runAction(barAction);
            } else {
                badgeSprite.setScaleX(iconScale);
                badgeSprite.setScaleY(1.0f);
                barSprite.setScaleX(barScale);
                barSprite.setScaleY(1.0f);
            }
            flipped = !flipped;
        }
    }

    /**
     * Restores the state that showBar leaves: badge fully shown, bar hidden, not flipped.
     */
    public void resetFlip() {
        if (badgeSprite != null && barSprite != null) {
            flipped = false;
            badgeSprite.stopAllActions();
            barSprite.stopAllActions();
            badgeSprite.setScaleX(1.0f);
            badgeSprite.setScaleY(1.0f);
            barSprite.setScaleX(0.0f);
            barSprite.setScaleY(1.0f);
        }
    }

    @Override
    public void setBadge(final String labelText) {
        super.setBadge(labelText);
    }

    @Override
    protected void layoutBars() {
        super.layoutBars();
        // The bar is placed in parent coordinates, because it lives in the status layer; for
        // example, a sprite at (100, 200) with height 60 puts the bar at (100, 260).
        org.cocos2d.l.e position = sprite.getPositionRef();
        final g contentSize = sprite.getContentSizeRef();
        if (barSprite != null) {
            barSprite.setAnchorPoint(org.cocos2d.l.e.a(0.5f, 0));
            barSprite.setPosition(
                    position.a,
                    position.b + contentSize.b);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The bar is not a child of this unit, so it must be detached here after the base cleanup,
        // or it would stay on screen.
        if (barSprite != null) {
            barSprite.removeFromParentAndCleanup(true);
            barSprite = null;
        }
    }

    public boolean isPositive() {
        return positive;
    }
}
