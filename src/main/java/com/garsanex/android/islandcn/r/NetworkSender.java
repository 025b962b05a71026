/*
 * Outgoing traffic held by ServiceLocator: text goes through send, sendWithRetry and sendAll, and
 * raw bytes go through sendBinary with an int type.
 */
package com.garsanex.android.islandcn.r;

import java.util.ArrayList;

public interface NetworkSender {
    void send(String data);
    void sendWithRetry(String data, boolean compress, ArrayList<String> voucherIds);
    void sendAll(ArrayList<Object> messages);
    boolean isConnected();
    void sendBinary(int type, byte[] data);
}
