/*
 * Posts a "NotifyUpdateWindows" notification with the building as its object and no extra data;
 * the windows observing that name do the refreshing.
 */
package com.garsanex.android.islandcn.dialogs;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.building.Building;

/**
 * Brings the open windows up to date after a building has changed, for example when an enchant has
 * been put into one of its slots.
 */
public class BuildingPanel {

    public static void refresh(Building building) {
        NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", building, null);
    }
}
