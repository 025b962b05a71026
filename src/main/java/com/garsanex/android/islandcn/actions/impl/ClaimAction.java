/*
 * Runs by opening the item info window for the action's name; the timestamp is only stored and
 * returned and plays no part in execute.
 */
package com.garsanex.android.islandcn.actions.impl;

import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.actions.BaseAction;

public class ClaimAction extends BaseAction {
    private long timestamp;

    @Override
    public void execute()
    {
        WindowUtils.showItemInfo(getName());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
