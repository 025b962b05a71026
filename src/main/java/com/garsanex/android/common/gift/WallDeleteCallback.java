/*
 * Handles the reply to deleting a wall message. On success it reloads the player's own wall, which
 * also refreshes WallManager's cache, and delivers that list to the callback. Failures report
 * onFailure, and a null error text goes to WallManager.showWallError.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.gift.SocialManager.Callback;

class WallDeleteCallback extends SocialManager.SocialRequest {
    private final Callback callback;
    final WallManager owner;

    WallDeleteCallback(WallManager owner, SocialManager socialManager, boolean silent, Callback callback) {
        socialManager.super(silent);
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResponse(int type, byte[] data) {
        super.onResponse(type, data);
        if (this.owner.client.getErrorCode() == 0) {
            if (this.callback != null) {
                // The current player's wall is reloaded whichever wall held the deleted message.
                this.owner.loadWall(this.owner.client.getPlayerId(), this.callback);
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
