/*
 * Ties a boat actor and a tappable badge to a pier building. updateState creates the boat once the
 * building reaches state 3, registers it as a grid ticker and sends it in, and setBoatTask later
 * reskins it. setBadge and removeBadge keep the badge's three registrations in step: a child of
 * the "map" node, a touchable on the map layer and a grid ticker. removeFromMap undoes both the
 * badge and the boat before the base removal runs.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.BoatActor;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.a.a.d;
import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;

/**
 * The pier. Once it works, its boat sails in, docks and unloads tourists, and leaves again when
 * they have all gone ashore. Events can put a badge over the pier and give the boat a skin.
 */
public class PierBuilding extends Building {
    /**
     * Null until updateState first sees state 3 on the player's own island, and null again after
     * removeFromMap; setBoatTask does nothing while it is null.
     */
    private BoatActor boat;
    private Badge badge;

    public PierBuilding(CityMap map, String id) {
        super(map, id);
    }

    public BoatActor getBoat() {
        return boat;
    }

    @Override
    public void updateState() {
        super.updateState();
        // The boat starts its round once the pier works; a visited island has no boat.
        if (boat == null && state == 3 && !ServiceLocator.getGameController().isVisitingOther()) {
            boat = new BoatActor(grid);
            grid.addTicker(boat);
            boat.arrive();
        }
    }

    /**
     * A skin puts the boat in auto mode with that sprite; null brings back the plain boat. The
     * listener gets the taps on the boat.
     */
    public void setBoatTask(String skin, ActionListener listener) {
        if (boat != null) {
            boat.setAutoMode(skin != null);
            boat.setSkin(skin != null ? skin : "boat.png");
            boat.setListener(listener);
        }
    }

    public boolean hasBadge() {
        return badge != null;
    }

    public Badge getBadgeSprite() {
        return badge;
    }

    /**
     * Replaces the pier's badge; a null image only removes it. With pulse the badge keeps growing
     * and shrinking.
     */
    public void setBadge(String image, boolean pulse, ActionListener listener) {
        // Removing first means a second call never leaves an old badge registered, since only one
        // badge reference is kept.
        removeBadge();
        if (image != null) {
            badge = new Badge(image);
            badge.setListener(listener);
            // Centred horizontally over the sprite and placed at its top edge: x is the position
            // plus half the width, y is the position plus the full height.
            badge.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2,
                    sprite.getPosition().b + sprite.getContentSizeRef().b);
            if (pulse) {
                badge.runAction(d.a(v.a(u.b(0.25f, 1.1f), u.b(0.25f, 0.9f))));
            }
            ServiceLocator.getResourceCache().getNode("map").addChild(badge, 5);
            grid.getMapLayer().addTouchable(badge, true);
            grid.addTicker(badge);
        }
    }

    /**
     * Undoes every registration setBadge made, then clears the field so hasBadge reports false.
     */
    private void removeBadge() {
        if (badge != null) {
            badge.removeFromParentAndCleanup(true);
            grid.getMapLayer().removeTouchable(badge);
            grid.removeTicker(badge);
            badge = null;
        }
    }

    @Override
    public void removeFromMap() {
        removeBadge();
        if (boat != null) {
            boat.removeFromParentAndCleanup(true);
            grid.removeTicker(boat);
            boat = null;
        }
        super.removeFromMap();
    }
}
