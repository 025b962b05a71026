/*
 * Shows a dialog with the ticket title and the stored ticket number, scheduling the display
 * through a posted Runnable.
 */
package com.garsanex.android.islandcn.actions.impl;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.actions.BaseAction;

import org.cocos2d.g.c;

public class TicketAction extends BaseAction {
    private String ticketNumber;

    @Override
    public void execute()
    {
        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                String ok = c.g().b().getString(R.string.buttonOkText);
                AlertDialogHelper.show(c.a.getString(R.string.ticketTitle),
                        c.a.getString(R.string.ticketTextNumber) + " " + getTicketNumber(), ok, null);
            }
        });
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String newTicketNumber) {
        // The number is stored with a leading #, so setTicketNumber("42") makes the dialog show
        // the ticket text followed by " #42", and null becomes "#null".
        ticketNumber = "#"+newTicketNumber;
    }

}
