/*
 * Base class for listeners; its fixed name decides which NotificationCenter list it joins.
 */
package com.garsanex.android.common;

/**
 * Listens for the notifications posted under one name. The sender and the data are whatever the
 * poster hands to NotificationCenter.postNotification.
 */
public abstract class NotificationListener {
    /**
     * Final, so a listener cannot move away from the list it was added to; removeListener finds
     * that list by this name.
     */
    private final String name;

    public NotificationListener(String notificationName) {
        name = notificationName;
    }

    public String getName() {
        return name;
    }

    public abstract void onNotification(Object sender, Object data);
}
