/*
 * Builds a walker that starts near a random building, wears the info badge and sends a tap to the
 * friend list's quest view for its activator's title. ShamanDeal also uses startTile, so both
 * walkers pick their first cell the same way.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * The architect of the bridge upgrade: he wanders about the island with a quest badge, and a tap
 * on him opens the quests of the activator that sent him (the architect quest of the bridge).
 */
public class ArchitectAction extends BadgeTask {

    public ArchitectAction(CityMap map, final QuestListener activator) {
        // Person model 20 is fixed here, unlike the -1 that the three-argument BadgeTask
        // constructor passes.
        super(map, startTile(map), true, 20);
        setBadge("quest_badge_info.png");
        setActionListener(new ActionListener() {
            @Override
            public void onClick() {
                ServiceLocator.getFriendList().showQuestsFor(activator.getTitleText());
            }

            @Override
            public void onShouldBeRemoved() {
            }
        });
        startWalking();
    }

    /**
     * A cell beside a building, or the map's middle on an island without buildings.
     */
    static org.cocos2d.l.e startTile(CityMap map) {
        TilePoint tile = map.randomCellNearBuilding();
        // When there is no building, the walker starts at half the grid's width and height;
        // integer division rounds down, so a grid 5 cells wide gives column 2.
        return tile != null
                ? org.cocos2d.l.e.c(tile.tileX, tile.tileY)
                : org.cocos2d.l.e.c(map.getGridWidth() / 2, map.getGridHeight() / 2);
    }
}
