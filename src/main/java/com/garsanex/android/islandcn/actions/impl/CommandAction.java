/*
 * Runs by passing its sound string to BlueprintWindow.show; the caption is separate text kept for
 * getCaption.
 */
package com.garsanex.android.islandcn.actions.impl;

import com.garsanex.android.islandcn.dialogs.BlueprintWindow;
import com.garsanex.android.islandcn.actions.BaseAction;

public class CommandAction extends BaseAction {
    /**
     * Stays null until setSound runs, and execute passes it on as it is.
     */
    String sound;
    String caption;

    @Override
    public void execute()
    {
        BlueprintWindow.show(sound);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
