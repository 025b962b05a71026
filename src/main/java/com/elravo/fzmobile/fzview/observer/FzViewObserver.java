/*
 * A single-method listener that receives the caller's name and the message parameter as plain
 * strings.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Told the messages the portal's pages send through FzClient.onJsMessage, with the simple name of
 * the controller that received them.
 */
public interface FzViewObserver {
    void onJsMessage(String caller, String param);
}
