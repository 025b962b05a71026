/*
 * Badge implements it with empty ticks and a destroy that takes the sprite off its parent.
 */
package com.garsanex.android.islandcn.building;

/**
 * Object ticked by the city map: update once a second, onTick every frame, destroy when the map is
 * disposed.
 */
public interface TouchHandler {
    void update();

    void onTick(float dt);

    void destroy();
}
