/*
 * Handles the server reply to a gift list request made by GiftManager. On a list response it
 * merges the received gifts into the manager and passes the manager's full gift list to the
 * caller's callback; otherwise it reports failure. Messages without text are sent to the manager,
 * which shows a generic error.
 */
package com.garsanex.android.common.gift;

import java.util.ArrayList;
import java.util.HashMap;

class GiftListCallback extends SocialManager.SocialRequest {
    final GiftManager outer;
    private final SocialManager.Callback callback;

    GiftListCallback(GiftManager giftManager, SocialManager manager, boolean b, SocialManager.Callback cb) {
        // SocialRequest is an inner class of SocialManager, so the qualified super call binds this
        // request to the given manager.
        manager.super(b);
        outer = giftManager;
        callback = cb;
    }

    @Override
    public void onResponse(int responseCode, byte[] data)
    {
        // The superclass handles the reply first; the response field checked below is read after
        // that call.
        super.onResponse(responseCode, data);

        if (response instanceof ArrayList)
        {
            ArrayList<HashMap<String,Object>> newGifts = (ArrayList<HashMap<String,Object>>)response;
            outer.mergeGifts(newGifts);
            // The callback receives outer.gifts, the whole merged list, not only the new entries.
            if (callback != null)
                callback.onSuccess(outer.gifts);
        }
        else
        {
            if (callback != null)
                callback.onFailure();
        }
    }

    @Override
    public void onFailure()
    {
        // Unlike the send callback, a failure does not notify the callback here.
        super.onFailure();

    }

    @Override
    public void showError(String msg)
    {
        if (msg!=null)
        {
            super.showError(msg);
        }
        else
        {
            // With a null text, code 0 falls to the default case of GiftManager.showError and
            // shows "networkErrorText".
            outer.showError(0,msg);
        }

    }
}
