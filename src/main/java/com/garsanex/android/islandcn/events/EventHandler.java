package com.garsanex.android.islandcn.events;

/**
 * GameEvent never passes status 3 to setStatus. The string from getIconName is used as an icon
 * asset name.
 */
public interface EventHandler {
     public void setStatus(int status);
     public String getIconName();
     public String getName();
     public void open();
}
