/*
 * Lets a building have its info panel rebuilt.
 */
package com.garsanex.android.islandcn.dialogs.info;

/**
 * The window a building fills its info panel into (Building.fillInfoLayout). A building asks it
 * to rebuild the panel when one of its timers has run out and its state is about to change.
 */
public interface InfoWindow {
    /**
     * Called when the building's state changes.
     */
    public void refresh();
}
