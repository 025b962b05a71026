/*
 * Starts on the tile of the building it comes from, with wandering off, and keeps the person model
 * it was given; getModel reads that model back.
 */
package com.garsanex.android.islandcn.building;

/**
 * A holiday visitor: it leaves from a building (the pier) with the look of its person model and
 * hands out the reward of its group when tapped.
 */
public class Visitor extends BadgeTask {

    public Visitor(CityMap map, Building from, int personModel) {
        super(map, org.cocos2d.l.e.c(from.getPosition().tileX, from.getPosition().tileY), false, personModel);
    }

    public int getModel() {
        return personModel;
    }
}
