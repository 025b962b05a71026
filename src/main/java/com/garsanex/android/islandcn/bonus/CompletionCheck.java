package com.garsanex.android.islandcn.bonus;

public class CompletionCheck {
    public static boolean isComplete(com.garsanex.android.islandcn.map.MapObject obj) {
        if (obj instanceof com.garsanex.android.islandcn.buildings.Building) {
            com.garsanex.android.islandcn.buildings.Building village = (com.garsanex.android.islandcn.buildings.Building)obj;
            return (village != null) && (village.getState() == 0);
        }
        return false;
    }
}
