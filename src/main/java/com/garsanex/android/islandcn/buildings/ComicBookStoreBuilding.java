/*
 * Adds nothing to Building: the constructor only passes the map and id on, so all behaviour is the
 * base class's.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The comic book store of the superhero event, registered under "comic_book_store".
 */
public class ComicBookStoreBuilding extends Building {
    public ComicBookStoreBuilding(CityMap map, String id) {
        super(map, id);
    }
}
