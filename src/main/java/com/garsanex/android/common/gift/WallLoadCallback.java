/*
 * Delivers the message list of one wall to the caller's callback. Only when the loaded wall
 * belongs to the current player are the list and load time stored in WallManager, where they serve
 * getWallMessages as a cache. Errors report onFailure, and a null error text uses the
 * wall-specific messages.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.SocialManager.Callback;

import java.util.ArrayList;

class WallLoadCallback extends SocialManager.SocialRequest {
    private final Callback callback;
    final WallManager owner;
    private final String uid;

    WallLoadCallback(WallManager owner, SocialManager socialManager, boolean silent, String str, Callback callback) {
        socialManager.super(silent);
        this.owner = owner;
        this.uid = str;
        this.callback = callback;
    }

    @Override
    public void onResponse(int type, byte[] data) {
        super.onResponse(type, data);
        if (this.owner.client.getErrorCode() == 0) {
            ArrayList arrayList = (ArrayList) this.response;
            // Storing the list restarts the 60-unit freshness window that isCacheExpired checks,
            // so other players' walls never overwrite the cache.
            if (this.uid.equals(this.owner.client.getPlayerId())) {
                this.owner.messages = arrayList;
                this.owner.lastLoadTime = TimeManager.getTime();
            }
            // The list is cached before the callback runs, so the callback already sees the
            // updated WallManager state.
            if (this.callback != null) {
                this.callback.onSuccess(arrayList);
                return;
            }
            return;
        }
        if (this.callback != null) {
            this.callback.onFailure();
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();
        if (this.callback != null) {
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
}
