/*
 * Process-wide registry that maps each command name to the handler that runs it. Handlers are
 * filed under their own getActionName. execute looks the name up under the lock, then runs the
 * handler outside it and passes the server's parameters through unchanged.
 */
package com.garsanex.android.common;

import java.util.HashMap;

/**
 * Commands the server sends to the game ("questAction", "recalc", "resetFlags",
 * "resendStatRequest", "resetTimeCheat"), each run by the handler registered under its name.
 */
public class ActionManager {
    public interface ActionHandler {
        String getActionName();

        /**
         * Returns false when the parameters do not fit the action.
         */
        boolean execute(HashMap<String, Object> params);
    }

    private static ActionManager instance;

    private final HashMap<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    /**
     * A later handler for the same name replaces the earlier one.
     */
    public synchronized void register(ActionHandler handler) {
        handlers.put(handler.getActionName(), handler);
    }

    /**
     * Returns false for an action no handler is registered for.
     */
    public boolean execute(String action, HashMap<String, Object> params) {
        ActionHandler handler;
        // Only the lookup is locked, so while a slow handler runs, other threads can still
        // register or execute.
        synchronized (this) {
            handler = handlers.get(action);
        }
        // With no handler the && short-circuits: false is returned and nothing runs.
        return handler != null && handler.execute(params);
    }
}
