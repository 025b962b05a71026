/*
 * ActionHandler whose handle opens the Christmas event dialog; repeated calls are ignored while it
 * is open.
 */
package com.garsanex.android.islandcn.christmas;

import com.garsanex.android.islandcn.dialogs.ActionHandler;

public class ChristmasEventLauncher implements ActionHandler
{
    @Override
    public void handle()
    {
        ChristmasEventDialog.show();
    }
}
