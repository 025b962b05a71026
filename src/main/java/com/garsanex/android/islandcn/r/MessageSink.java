/*
 * Single-method outlet for one action string, held by ServiceLocator.getMessageSink().
 */
package com.garsanex.android.islandcn.r;

public interface MessageSink {
    void send(String action);
}
