/*
 * Listener of a tap and of removal; the architect, the shaman and the Npc marker all leave
 * onShouldBeRemoved empty.
 */
package com.garsanex.android.islandcn.building;

/**
 * Callback of a badge or walker on the map: onClick when it is tapped, onShouldBeRemoved when it
 * has finished its walk or animation and leaves the map.
 */
public interface ActionListener {
    void onClick();

    void onShouldBeRemoved();
}
