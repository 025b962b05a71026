/*
 * Counts a MapBuilding as complete only when it is a Building whose getState() is 0. Any other
 * object, and null (which fails instanceof), yields false.
 */
package com.garsanex.android.islandcn.bonus;

public class CompletionCheck {
    public static boolean isComplete(com.garsanex.android.islandcn.MapBuilding obj) {
        if (obj instanceof com.garsanex.android.islandcn.building.Building) {
            com.garsanex.android.islandcn.building.Building village = (com.garsanex.android.islandcn.building.Building)obj;
            return (village != null) && (village.getState() == 0);
        }
        return false;
    }
}
