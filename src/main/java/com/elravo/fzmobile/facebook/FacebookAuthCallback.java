/*
 * Receives the outcome of a FacebookSession authorize call, success or error, with no further
 * details.
 */
package com.elravo.fzmobile.facebook;

public interface FacebookAuthCallback {
    void onSuccess();

    void onError();
}
