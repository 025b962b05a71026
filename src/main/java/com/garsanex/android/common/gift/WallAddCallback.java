/*
 * Handles the reply to posting a wall message. With a zero error code, it reloads the target wall
 * and passes the refreshed list to the caller's callback. Errors report onFailure, and a null
 * error text is shown as a wall-specific message.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.gift.SocialManager.Callback;

class WallAddCallback extends SocialManager.SocialRequest {
    private final Callback callback;
    final WallManager owner;
    /**
     * Owner of the wall that is reloaded after a successful post.
     */
    private final String uid;

    WallAddCallback(WallManager owner, SocialManager socialManager, boolean silent, Callback callback, String str) {
        socialManager.super(silent);
        this.owner = owner;
        this.callback = callback;
        this.uid = str;
    }

    @Override
    public void onResponse(int type, byte[] data) {
        super.onResponse(type, data);
        if (this.owner.client.getErrorCode() == 0) {
            // Without a callback there is nobody to receive the list, so no reload request is
            // made.
            if (this.callback != null) {
                this.owner.loadWall(this.uid, this.callback);
            }
        } else if (this.callback != null) {
            this.callback.onFailure();
        }
    }

    @Override
    public void showError(String str) {
        if (str != null) {
            super.showError(str);
        } else {
            this.owner.showWallError(str);
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();
        if (this.callback != null) {
            this.callback.onFailure();
        }
    }
}
