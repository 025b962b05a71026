/*
 * Handles its action by requesting the Thanksgiving dialog, which ignores repeat requests.
 */
package com.garsanex.android.islandcn.thanksgiving;

import com.garsanex.android.islandcn.dialogs.ActionHandler;

public class ThanksgivingTrigger implements ActionHandler {

    @Override
    public void handle() {
        ThanksgivingDialog.show();
    }

}
