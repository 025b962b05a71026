/*
 * Request object for reporting a wall message as abuse. It changes only how errors are shown: a
 * null error text goes to WallManager.showWallError, which maps the server's wall error codes to
 * messages.
 */
package com.garsanex.android.common.gift;

class WallAbuseCallback extends SocialManager.SocialRequest {
    final WallManager owner;

    WallAbuseCallback(WallManager owner, SocialManager socialManager, boolean silent) {
        socialManager.super(silent);
        this.owner = owner;
    }

    @Override
    public void showError(String str) {
        if (str != null) {
            super.showError(str);
        } else {
            this.owner.showWallError(str);
        }
    }
}
