/*
 * Opens the holiday progress window for the "halloween" event found by name, passing the event's
 * activation time divided by 1000 and its end time unchanged.
 */
package com.garsanex.android.islandcn.dialogs.halloween;

import com.garsanex.android.islandcn.dialogs.ActionHandler;
import com.garsanex.android.islandcn.dialogs.HolidayProgressDialog;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * Opens the Halloween progress window, driven by config/event_forms/halloween.plist, for the
 * running "halloween" event. Nothing opens without one.
 */
public class HalloweenTrigger implements ActionHandler {

    @Override
    public void handle() {
        GameEvent event = ServiceLocator.getItemRegistry().findByName("halloween");
        if (event != null) {
            HolidayProgressDialog.show(event.getActivationTime() / 1000, event.getTimeEnd(), "halloween");
        }
    }
}
