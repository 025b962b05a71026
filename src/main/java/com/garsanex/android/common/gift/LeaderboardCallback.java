/*
 * Handles the server reply to a leaderboard page request made by
 * LeaderboardManager.loadLeaderboard. After the base class processes the reply, the client's error
 * code decides the outcome. A zero code passes the response list to the caller's callback. Any
 * other code, or a transport failure, calls onFailure. A null callback is allowed and silences
 * both outcomes.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.gift.SocialManager.Callback;

import java.util.ArrayList;

class LeaderboardCallback extends SocialManager.SocialRequest {
    private final Callback callback;
    final LeaderboardManager owner;

    LeaderboardCallback(LeaderboardManager owner, SocialManager socialManager, boolean silent, Callback callback) {
        socialManager.super(silent);
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResponse(int type, byte[] data) {
        // Runs before the checks below, which read this.response and the client's error code.
        super.onResponse(type, data);
        if (this.owner.client.getErrorCode() == 0) {
            // On success the response is cast to a list, and that list is what the callback
            // receives.
            ArrayList arrayList = (ArrayList) this.response;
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
}
