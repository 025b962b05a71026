/*
 * Builds the blueprint tab's list on construction and on each refresh(), one CommandAction per
 * blueprint with parts held. It keeps no static reference, so no reload() rebuilds it from
 * outside.
 */
package com.garsanex.android.islandcn.dialogs.actions.refreshers;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.islandcn.actions.Action;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.actions.impl.CommandAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;

/**
 * The warehouse's blueprint tab (3): one cell per blueprint with parts held, captioned with the
 * parts held of the parts needed; a tap opens the blueprint window.
 */
public class QuestRefresher implements Action {
    private ArrayList<BaseAction> actions = new ArrayList<BaseAction>();

    public QuestRefresher() {
        refresh();
    }

    @Override
    public ArrayList<BaseAction> getActions() {
        return actions;
    }

    @Override
    public void refresh() {
        actions.clear();
        BlueprintManager blueprints = ServiceLocator.getSessionInfo().getBlueprintParts();
        for (String name : blueprints.getNames()) {
            // Blueprints without a part held are left out.
            if (blueprints.getItemCount(name) <= 0) {
                continue;
            }
            CommandAction action = new CommandAction();
            action.setName(name);
            action.setSound(name);
            action.setDescription(blueprints.getPricePath(name));
            // For example, 3 different parts held of the 5 needed gives the caption "3/5".
            action.setCaption(blueprints.getUniqueCount(name) + "/" + blueprints.getPartTotal(name));
            actions.add(action);
        }
    }
}
