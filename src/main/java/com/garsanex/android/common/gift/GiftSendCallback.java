/*
 * Handles the server reply to a gift send made by GiftManager. It reports success or failure to
 * the caller based on the server's error code, then passes the raw reply to the manager's
 * transactions.
 */
package com.garsanex.android.common.gift;

class GiftSendCallback extends SocialManager.SocialRequest {
    final GiftManager outer;
    private final SocialManager.Callback callback;

    GiftSendCallback(GiftManager giftManager, SocialManager manager, boolean b, SocialManager.Callback cb) {
        manager.super(b);
        outer = giftManager;
        callback = cb;
    }

    @Override
    public void onResponse(int responseCode, byte[] data)
    {
        super.onResponse(responseCode, data);
        // Success is judged by the server's error code after the superclass has handled the reply,
        // not by the content of response.
        if (outer.server.getErrorCode() == 0)
        {
            if (callback!=null)
                callback.onSuccess(response);
        }
        else
        {
            if (callback!=null)
                callback.onFailure();
        }
        // The transactions are notified after the caller in both branches, with the raw response
        // code and bytes.
        outer.transactions.onCommitResponse(responseCode,data,0);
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
         // With a null text, code 0 shows the generic "networkErrorText" message.
         outer.showError(0,msg);
     }

        }

    @Override
    public void onFailure()
    {
        super.onFailure();
        // A failure is reported to the caller as failure.
        if (callback != null)
            callback.onFailure();
    }
}
