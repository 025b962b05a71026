/*
 * A fixed building that cannot move, relocate or produce, and always reports itself as not broken.
 * It ignores changes to the broken count. Every state change also resets its status to 0. A tap
 * opens a quest window with the localized ruins title and message, an islander avatar and name.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.dialogs.QuestWindow;

public class RuinsBuilding extends Building {
    public RuinsBuilding(CityMap cityMap, String name) {
        super(cityMap, name);
    }

    public boolean clearAnimSprites() {return false;}

    @Override
    public boolean isSolid() {return false;}

    @Override
    public boolean canRelocate() {return false;}

    @Override
    public boolean isProducing() {return false;}

    @Override
    public boolean isWaitingForWarehouse() {return false;}

    @Override
    public String getDefaultName() {return "admin2_broken";}

    @Override
    public boolean isMovable() {return false;}

    @Override
    public boolean isBroken() {return false;}

    @Override
    public void setState(int newState) {
        // The status is forced to 0 after every state change, whatever state is passed in.
        super.setState(newState);

        setStatus(0);
    }

    @Override
    public void decrementBrokenCount() {}

    @Override
    public void incrementBrokenCount() {}

    /**
     * Each tap builds and requests a new window; nothing checks whether one is already open.
     */
    @Override
    public void onUpdate() {
        String title     = org.cocos2d.g.c.g().b().getString(R.string.ruins);
        String message   = (IslandGameManager.localize("admin2_alert_mes"));

        QuestWindow wnd = new QuestWindow(title, message, null, "islanderAvatar.png");
        wnd.setNpcName(IslandGameManager.localize("islanderName"));
        wnd.requestShow();
    }
}
