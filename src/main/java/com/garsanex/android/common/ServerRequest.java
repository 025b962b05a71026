/*
 * Wraps RequestManager.post with a try count kept on the instance. Each send spends one try. A
 * transport failure and a reply that parseResponse rejects both reach the same onFailure, which
 * sends again while tries remain.
 */
package com.garsanex.android.common;

import android.app.Activity;

import com.garsanex.android.common.gift.SocialManager;

import java.util.HashMap;

/**
 * One signed POST to the game server, sent as soon as it is created. A lost connection or a
 * reply that fails the signature check is sent again, up to retries times in all; then the
 * callback gets onFailure. A verified reply goes to onSuccess whole, "error" and all. Callbacks
 * run on the UI thread.
 */
public class ServerRequest {
    private final String url;
    private final String postData;
    /**
     * Tries still allowed. send decrements it before posting, so retries 3 means at most three
     * posts.
     */
    private int retriesLeft;
    private final SocialManager.Callback callback;

    public ServerRequest(Activity activity, String url, String postData, int retries, SocialManager.Callback callback) {
        this.url = url;
        this.postData = postData;
        this.retriesLeft = retries;
        this.callback = callback;
        send();
    }

    private void send() {
        retriesLeft--;
        // The values passed to post apply to each attempt on its own; the tries counted here come
        // on top of them.
        RequestManager.getInstance().post(url, postData, 10000, 2, new RequestManager.CancellableCallback() {
            @Override
            public void onResponse(int requestId, byte[] response) {
                // The body is decoded with the platform default charset. A null from parseResponse
                // is then treated like a lost connection.
                HashMap<String, Object> reply = RequestManager.getInstance().parseResponse(requestId, new String(response));
                if (reply != null) {
                    if (callback != null) {
                        callback.onSuccess(reply);
                    }
                } else {
                    onFailure();
                }
            }

            @Override
            public void onFailure() {
                // With retries 1, the first send leaves 0, so the first failure goes straight to
                // the callback; with 0 or less the count starts negative and behaves the same.
                if (retriesLeft > 0) {
                    send();
                } else if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
