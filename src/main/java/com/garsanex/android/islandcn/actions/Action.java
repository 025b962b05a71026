/*
 * Contract for a source of BaseAction entries that can be told to refresh.
 */
package com.garsanex.android.islandcn.actions;

import java.util.ArrayList;

public interface Action {
    ArrayList<BaseAction> getActions();

    void refresh();
}
