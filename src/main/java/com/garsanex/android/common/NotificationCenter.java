/*
 * Keeps a map from each notification name to the listeners registered for it, guarded by a lock on
 * the singleton. A listener's name, fixed at construction, picks its list. Adding and removing
 * edit the map under the lock. postNotification takes a snapshot under the lock and calls the
 * listeners after releasing it.
 */
package com.garsanex.android.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game's event bus. Listeners are kept by the name they were created with, and a post calls
 * every listener of that name at once, on the posting thread, in the order they were added.
 */
public class NotificationCenter {
    private static NotificationCenter instance;

    /**
     * An empty list is never kept: addListener fills a new list straight away, and removeListener
     * drops the name when its last listener leaves.
     */
    private final HashMap<String, ArrayList<NotificationListener>> listeners = new HashMap<String, ArrayList<NotificationListener>>();

    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /**
     * Adding the same listener twice keeps one entry.
     */
    public synchronized void addListener(NotificationListener listener) {
        if (listener == null) {
            return;
        }
        ArrayList<NotificationListener> list = listeners.get(listener.getName());
        if (list == null) {
            list = new ArrayList<NotificationListener>();
            listeners.put(listener.getName(), list);
        }
        // contains uses equals, so two listeners that compare equal count as one.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(NotificationListener listener) {
        if (listener == null) {
            return;
        }
        ArrayList<NotificationListener> list = listeners.get(listener.getName());
        if (list != null) {
            // Removes the first entry equal to the listener; a listener that is not in the list
            // changes nothing.
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(listener.getName());
            }
        }
    }

    /**
     * Listeners are called from a copy of the list, so one may add or remove listeners, itself
     * included, while the notification is delivered.
     */
    public void postNotification(String name, Object sender, Object data) {
        ArrayList<NotificationListener> copy;
        synchronized (this) {
            ArrayList<NotificationListener> list = listeners.get(name);
            if (list == null) {
                // Either nobody registered for this name or every listener has been removed, so
                // there is nothing to deliver.
                return;
            }
            // Because of the snapshot, a listener removed by an earlier one during this delivery
            // still receives this post, and one added during it does not.
            copy = new ArrayList<NotificationListener>(list);
        }
        for (NotificationListener listener : copy) {
            // Runs outside the lock, so a listener may post or register from here without blocking
            // other threads. An exception it throws stops delivery to the rest and reaches the
            // poster.
            listener.onNotification(sender, data);
        }
    }
}
