/*
 * A quest character fixed on the map that registers itself as a grid-layer touch target, so a tap
 * on its sprite or on its marker ends in the subclass's onIdle. The marker is a Badge added both
 * to the "map" node and to the touch targets, and hideMarker removes it from both. createMarker
 * always hides any old marker first. detach unregisters the quest listener by its title and hides
 * the marker.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.islandcn.MapBuilding;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.a.a.d;
import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;
import org.cocos2d.l.e;

/**
 * Quest-giving character standing on the map as a static object. It is a touch target of the grid
 * layer from its creation: a tap runs onIdle. A marker over its head shows that it has a quest,
 * pulsing while the quest can be taken.
 */
public abstract class Npc extends MapBuilding implements Removable, QuestListener {
    private Badge marker;

    public Npc(CityMap cityMap, String id) {
        super(cityMap, id);
        // Because registration happens in the constructor, the character is a touch target before
        // any subclass constructor has run.
        cityMap.getMapLayer().addTouchable(this);
    }

    /**
     * Runs when the character is tapped.
     */
    public abstract void onIdle();

    @Override
    public boolean containsPoint(e point) {
        return isHit(point);
    }

    @Override
    public void onTap() {
        onIdle();
    }

    public void showMarker() {
        createMarker();
    }

    public void showActiveMarker() {
        createMarker();
        // Only this variant runs an action on the marker; showMarker leaves the marker without
        // one.
        marker.runAction(d.a(v.a(u.b(0.25f, 1.1f), u.b(0.25f, 0.9f))));
    }

    public void hideMarker() {
        if (marker != null) {
            marker.removeFromParentAndCleanup(true);
            // Removing it from the touch targets as well keeps a hidden marker from still catching
            // taps.
            grid.getMapLayer().removeTouchable(marker);
            marker = null;
        }
    }

    private void createMarker() {
        hideMarker();
        marker = new Badge("quest_badge_info.png");
        marker.setListener(new ActionListener() {
            @Override
            public void onClick() {
                onIdle();
            }

            @Override
            public void onShouldBeRemoved() {
            }
        });
        // Centred over the top of the character's sprite.
        marker.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2,
                sprite.getPosition().b + sprite.getContentSizeRef().b);
        ServiceLocator.getResourceCache().getNode("map").addChild(marker, 5);
        grid.getMapLayer().addTouchable(marker, true);
    }

    /**
     * Stops listening to quests and takes the marker away, before the character leaves.
     */
    public void detach() {
        ServiceLocator.getFriendList().removeListener(getTitleText());
        hideMarker();
    }
}
