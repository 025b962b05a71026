/*
 * Lays out the building tab as one grid in a fixed order: stored buildings, special buildings,
 * empty cells, then a single sale cell. Each cell's row and column come from its position in the
 * list, so the order of the addCell calls is the grid order. reload() rebuilds the list of the
 * refresher built last.
 */
package com.garsanex.android.islandcn.dialogs.actions.refreshers;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.actions.Action;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.actions.impl.WarehouseCellAction;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.StatsStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The warehouse's building tab (0): one cell per stored building (mode 0, placed from here), one
 * per special building (mode 3), the empty cells up to the capacity (mode 1), and the next cell
 * for sale (mode 2). Cells run in rows of four.
 */
public class RollRefresher implements Action {
    /**
     * Cells per row; every cell's row and column are derived from it.
     */
    private static final int COLUMNS = 4;
    private static RollRefresher current;

    private ArrayList<BaseAction> actions = new ArrayList<BaseAction>();

    public RollRefresher() {
        current = this;
        refresh();
    }

    /**
     * Rebuilds the list of the warehouse window last opened.
     */
    public static void reload() {
        if (current != null) {
            current.refresh();
        }
    }

    @Override
    public ArrayList<BaseAction> getActions() {
        return actions;
    }

    @Override
    public void refresh() {
        actions.clear();
        StatsStore store = ServiceLocator.getStatsStore();
        for (HashMap<String, Object> data : store.getObjects()) {
            // The "uniq" value is turned into a long and becomes the cell id; empty and sale cells
            // have no id.
            addCell(0, (String) data.get("name"), Long.valueOf(CommonUtils.toLong(data.get("uniq"))));
        }
        for (HashMap<String, Object> data : store.getSpecialObjects()) {
            addCell(3, (String) data.get("name"), Long.valueOf(CommonUtils.toLong(data.get("uniq"))));
        }
        // Empty cells run from the count of stored buildings up to the store's count; for example
        // 7 stored and a count of 10 give 3 empty cells.
        for (int i = store.getObjects().size(); i < store.getCount(); i++) {
            addCell(1, null, null);
        }
        // The sale cell is always added, and always last.
        addCell(2, null, null);
    }

    private void addCell(int mode, String name, Long cellId) {
        WarehouseCellAction cell = new WarehouseCellAction();
        // The index is read before the add, so it is this cell's position. Index 5 gives column 1,
        // row 1.
        int index = actions.size();
        cell.setMode(mode);
        cell.setName(name);
        cell.setDescription("phantomHouse.png");
        cell.setCellId(cellId);
        cell.setColumnIndex(index % COLUMNS);
        cell.setRowIndex(index / COLUMNS);
        actions.add(cell);
    }
}
