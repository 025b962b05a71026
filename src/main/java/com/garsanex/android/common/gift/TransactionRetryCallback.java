/*
 * Processes the reply to a giftCommit batch sent by TransactionManager.commit. The parsed data
 * list names the ids the server committed, and those leave the pending map. Every id still pending
 * gains one attempt, so commits that keep going unconfirmed eventually reach TransactionManager's
 * drop limit of 10.
 */
package com.garsanex.android.common.gift;

import android.util.Log;

import com.garsanex.android.common.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class TransactionRetryCallback extends SocialManager.SocialRequest {
    final TransactionManager owner;

    TransactionRetryCallback(TransactionManager owner, SocialManager socialManager, boolean silent) {
        socialManager.super(silent);
        this.owner = owner;
    }

    @Override
    public void onResponse(int type, byte[] data)
    {
        super.onResponse(type, data);

        String serverResponse = "";
        if(data != null)
            serverResponse = new String(data);

        HashMap<String, Object> response = RequestManager.getInstance().parseResponse(type, serverResponse);

        // If the reply has no data entry, this empty list keeps every pending id, so all of them
        // count an attempt.
        ArrayList<String> committed = new ArrayList<String>();

        if(response != null && response.containsKey("data"))
            committed = (ArrayList<String>)response.get("data");

        owner.removeCommitted(committed);

        if (owner.pendingTransactions == null || owner.pendingTransactions.size() == 0)
            return;

        // Everything still pending after this response counts one more attempt.
        Set<String> pendingTransactionsKeys = owner.pendingTransactions.keySet();
        for(String key : pendingTransactionsKeys)
        {
            // Only existing keys are overwritten, which is not a structural change, so putting
            // while iterating the keySet is allowed. For example, id "42" at 9 attempts becomes 10
            // here and is dropped after the next commit sends it.
            owner.pendingTransactions.put(key,owner.pendingTransactions.get(key) + 1);

            Log.e("TransactionManager","id = " + key + ": attempt = " + owner.pendingTransactions.get(key));
        }
    }
}
