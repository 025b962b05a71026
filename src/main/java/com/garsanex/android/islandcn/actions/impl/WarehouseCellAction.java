/*
 * Handles a warehouse cell by mode: mode 0 starts placing the cell, and mode 3 confirms placing.
 * Mode 2 prices the next cell and asks before buying it through StatsStore. After a purchase, the
 * roll refresher and the warehouse list are reloaded in a posted Runnable. Other modes do nothing.
 */
package com.garsanex.android.islandcn.actions.impl;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.Warehouse;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.dialogs.actions.refreshers.RollRefresher;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.StatsStore;

import org.cocos2d.g.c;

public class WarehouseCellAction extends BaseAction {
    /**
     * Boxed Long, so it can be null; it is passed unchanged to startPlacing and confirmPlacing.
     */
    private Long cellId;
    private int mode;
    private int columnIndex;
    private int rowIndex;

    public int getMode() {
        return mode;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    public void setCellId(Long newCellId) {
        cellId = newCellId;
    }

    public void setColumnIndex(int newColumnIndex) {
        columnIndex = newColumnIndex;
    }

    public void setRowIndex(int newRowIndex) {
        rowIndex = newRowIndex;
    }

    @Override
    public void execute()
    {
        StatsStore statsStore = ServiceLocator.getStatsStore();
        // Modes 0 and 3 act on an existing cell, mode 2 offers to buy a new one
        if(mode == 0 ) {
            statsStore.startPlacing(cellId);
        } else if (mode == 3) {
            statsStore.confirmPlacing(cellId);
        } else if (mode == 2) {
            // The current cell count picks both the currency sign and the price of the next cell.
            final int cellCount = statsStore.getCount();
            int buyType = Warehouse.getBuyType(cellCount);
            String units = "";
            // Buy type 1 uses a dollar sign and any other type the euro sign, so a cost of 50 with
            // type 1 reads $50.
            if (buyType == 1) {
                units = "$";
            } else {
                units = "\u20ac";
            }

            String cost = units + String.valueOf(Warehouse.getCellCost(cellCount));

            AlertDialogHelper.show(
                    c.a.getString(R.string.warningTitleText),
                    c.a.getString(R.string.warehouseBuyCell, cost),
                    c.a.getString(R.string.buttonBuyText),
                    new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            // Passes the outer action rather than the callback object to the
                            // purchase.
                            purchaseCell(WarehouseCellAction.this);
                        }
                    },
                    c.a.getString(R.string.buttonCancelText),
                    new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {}
                    }
            );

        }
    }

    @Override
    public boolean isConfirmable() {
        // Only the placing modes need confirmation; mode 2 already asks through its own dialog.
        return (mode == 0 || mode == 3);
    }

    private void purchaseCell(WarehouseCellAction action) {
        StatsStore statsStore = ServiceLocator.getStatsStore();
        statsStore.buyCell(action);
        // Refreshes are queued after buyCell returns rather than run inside it.
        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                RollRefresher.reload();
                WarehouseDialog.refreshList();
            }
        });
    }
}
