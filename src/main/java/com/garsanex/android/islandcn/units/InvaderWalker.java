/*
 * A unit that first wanders across the city map and then keeps walking to corners just outside its
 * owning building. The constructor chooses a first random cell, or finishes the unit at once when
 * none is found. onPathFinished advances walkStep: from 0 it goes to another random cell, from 1
 * to a corner, and from 2 onward to corners with the badge shown. setActionListener keeps the unit
 * in the staff manager's visitor list exactly while it has a listener.
 */
package com.garsanex.android.islandcn.units;

import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.BadgeTask;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

public class InvaderWalker extends BadgeTask {
    private String badgeImage = "badgeAgression.png";
    private String walkAnimation = "invader_walk";
    private int walkStep;
    Building owner;

    public InvaderWalker(CityMap map, Building building, String action) {
        // This overload starts from the building's sprite position and replaces the default walk
        // animation with the given action name.
        super(map, building.getMainSprite().getPosition(), true);
        this.owner = building;
        this.walkAnimation = action;
        this.initialize();
    }

    public InvaderWalker(CityMap map, Building building) {
        // This overload starts from the building's tile coordinates and keeps the default
        // "invader_walk" animation.
        super(map, org.cocos2d.l.e.c(building.getPosition().tileX, building.getPosition().tileY), true);
        this.owner = building;
        this.initialize();
    }

    public void setBadgeImage(String image) {
        this.badgeImage = image;
    }

    public String getBadgeImage() {
        return this.badgeImage;
    }

    /**
     * walkStep stays 0 here; the first onPathFinished moves it forward.
     */
    private void initialize() {
        this.walkStep = 0;
        TilePoint point = this.pickRandomCell();
        if (point != null) {
            MoveTask task = new MoveTask();
            task.add(point);
            this.setPath(task);
        } else {
            this.setFinished(true);
        }
    }

    // Up to 100 tries to find a random cell whose state is 2.
    private TilePoint pickRandomCell() {
        TilePoint cell = null;
        // When no try finds state 2, the last random cell is still returned; null comes only when
        // no free cell exists.
        for(int i = 0; i < 100; ++i) {
            cell = grid.findRandomFreeCell(true);
            if (cell == null) {
                return null;
            }
            if (ServiceLocator.getGridState().getCellType(cell.tileX, cell.tileY) == 2) {
                break;
            }
        }
        return cell;
    }

    // Path to one of the corners just outside the owner's footprint.
    private MoveTask pickEdgeSpawn() {
        int spawnSides[] = new int[2];
        int buildingSize = this.owner.getSize();
        // The corner index lies between 0 and 3, because Math.random stays below 1.
        int internalSide = (int)((double)4 * Math.random());
        switch (internalSide) {
            case 0:
                spawnSides[0] = 0;
                spawnSides[1] = 0;
                break;
            case 1:
                spawnSides[0] = 0;
                spawnSides[1] = buildingSize + 1;
                break;
            case 2:
                spawnSides[0] = buildingSize + 1;
                spawnSides[1] = buildingSize + 1;
                break;
            case 3:
                // Case 3 leaves spawnSides[1] at its default of 0. For an owner at tile (10, 10)
                // with size 2 the base is (9, 9), so the four corners are (9, 9), (9, 12), (12,
                // 12) and (12, 9).
                spawnSides[0] = buildingSize + 1;
        }
        int x = ((int)this.owner.getPosition().tileX - 1);
        int y = ((int)this.owner.getPosition().tileY - 1);
        x += spawnSides[0];
        y += spawnSides[1];
        return grid.findPathWithFlag((int)position.a, (int)position.b, x, y, 5, true);
    }

    @Override
    protected String getWalkAnimName() {
        return walkAnimation;
    }

    @Override
    public void onPathFinished() {
        MoveTask task;
        if (this.walkStep == 1) {
            task = pickEdgeSpawn();
        } else if (this.walkStep > 1) {
            this.walkStep = 2;
            task = pickEdgeSpawn();
            // The badge is set only once, when the unit first reaches this phase.
            if (this.badgeSprite == null) {
                this.setBadge(this.badgeImage);
            }
        } else {
            TilePoint point = pickRandomCell();
            task = point == null ? null : grid.findPathWithFlag((int)position.a, (int)position.b, point.tileX, point.tileY, 5, true);
        }
        if (task != null) {
            this.setPath(task);
            ++this.walkStep;
        } else {
            // Any phase that yields no path ends the unit.
            this.setFinished(true);
        }
    }

    /**
     * Lets callers skip phases; for example, setStep(2) makes the next path end go straight to a
     * corner with the badge.
     */
    public void setStep(int step) {
        this.walkStep = step;
    }

    // Registers with the map's unit list when attached and unregisters when detached.
    @Override
    public void setActionListener(ActionListener layer) {
        // The old listener is captured before super replaces it, so only a change from null to
        // non-null adds the unit and only a change from non-null to null removes it. Swapping one
        // listener for another changes nothing and never registers the unit twice.
        boolean isZeroLayer = this.listener == null;
        super.setActionListener(layer);
        if (layer == null && !isZeroLayer) {
            grid.getStaffManager().removeVisitor(this);
        } else if (layer != null && isZeroLayer) {
            grid.getStaffManager().addVisitor(this);
        }
    }
}
