/*
 * Reads the player's leaderboard position from a leaderboardUserRank reply and delivers it to the
 * callback as an Integer. A zero error code with a pos field reports success. A nonzero code or a
 * transport failure reports onFailure. A missing pos or a null callback ends without any call.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.gift.SocialManager.Callback;

import java.util.HashMap;

class UserRankCallback extends SocialManager.SocialRequest {
    private final Callback callback;
    final LeaderboardManager owner;

    UserRankCallback(LeaderboardManager owner, SocialManager socialManager, boolean silent, Callback callback) {
        socialManager.super(silent);
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResponse(int type, byte[] data) {
        super.onResponse(type, data);
        if (this.owner.client.getErrorCode() == 0) {
            // After the base handler runs, this.response is read as a map keyed by field name.
            Object obj = ((HashMap) this.response).get("pos");
            if (obj != null && this.callback != null) {
                // The server may send the position either as a number or as a string.
                int rank = 0;
                if (obj instanceof Integer) {
                    rank = ((Integer) obj).intValue();
                }
                // For example, "17" parses to 17, Integer 17 stays 17, and any other type yields
                // 0. A non-numeric string throws NumberFormatException.
                int parseInt;
                if (obj instanceof String) {
                    parseInt = Integer.valueOf((String) obj).intValue();
                } else {
                    parseInt = rank;
                }
                this.callback.onSuccess(Integer.valueOf(parseInt));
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

}
