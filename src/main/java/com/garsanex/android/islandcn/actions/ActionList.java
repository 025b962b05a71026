/*
 * Builds an ordered list of four refreshers, each usable as an Action, and hands them out by
 * position.
 */
package com.garsanex.android.islandcn.actions;

import com.garsanex.android.islandcn.dialogs.actions.refreshers.BuildingRefresher;
import com.garsanex.android.islandcn.dialogs.actions.refreshers.QuestRefresher;
import com.garsanex.android.islandcn.dialogs.actions.refreshers.ResourceRefresher;
import com.garsanex.android.islandcn.dialogs.actions.refreshers.RollRefresher;

import java.util.ArrayList;

public class ActionList {
    private static int counter = 0;
    private static int counts[] = new int[3];

    ArrayList<Action> actions = new ArrayList<Action>();

    /**
     * Insertion order fixes the indexes getAction serves: 0 roll, 1 resource, 2 building, 3 quest.
     */
    public ActionList()
    {

        RollRefresher r = new RollRefresher();
        actions.add(r);

        ResourceRefresher r4 = new ResourceRefresher(0);
        actions.add(r4);

        BuildingRefresher r2 = new BuildingRefresher(0);
        actions.add(r2);

        QuestRefresher  r5 = new QuestRefresher();
        actions.add(r5);
    }
    /**
     * Any index outside 0 to 3 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public Action getAction(int num)
    {
        return actions.get(num);
    }
}
