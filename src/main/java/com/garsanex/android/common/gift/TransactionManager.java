/*
 * Tracks gift transaction ids that await server confirmation, each with an attempt count, and
 * resends them together in one giftCommit request. New ids arrive through onCommitResponse or
 * loadTransactions. Each commit batches every pending id. TransactionRetryCallback then removes
 * the ids the server lists as committed and adds one attempt to the rest. Ids that reach 10
 * attempts are sent one last time and then dropped.
 */
package com.garsanex.android.common.gift;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.gift.SocialManager.SocialRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TransactionManager
{
    /**
     * Maps each transaction id to its number of attempts. It is package-visible so
     * TransactionRetryCallback can read and increment the counts.
     */
    HashMap<String, Integer> pendingTransactions = new HashMap<String, Integer>();
    private SocialManager client;

    public TransactionManager(SocialManager socialManager)
    {
        client = socialManager;
    }

    /**
     * Starts the count at 0, and also resets it to 0 if the id is already pending.
     */
    private void addPending(String tid)
    {
        pendingTransactions.put(tid, 0);
    }

    /**
     * Ids that the server reports but that are not pending are ignored.
     */
    void removeCommitted(ArrayList<String> committed)
    {
        if (pendingTransactions == null) return;

        if (committed.size() > 0)
        {
            for (String tid : committed)
            {
                if (pendingTransactions.containsKey(tid))
                {
                    pendingTransactions.remove(tid);
                }
            }
        }
    }

    /**
     * A reply without data.id, or with an id of 0, adds nothing and sends no commit. Otherwise,
     * for example, id 73 becomes pending as "73" with 0 attempts, and all pending ids are
     * committed with waitTime.
     */
    public void onCommitResponse(int id, byte[] data, int waitTime)
    {
        String serverResponse = "";
        if(data != null)
            serverResponse = new String(data);

        HashMap<String, Object> response = RequestManager.getInstance().parseResponse(id, serverResponse);
        int trId;
        HashMap<String,Object> elements;
        if(response != null && (elements = (HashMap<String, Object>) response.get( "data" )) != null && elements.containsKey("id"))
        {
            trId = CommonUtils.toInt(elements.get("id"));
        }
        else
        {
            trId = 0;
        }

        if(trId != 0)
        {
            addPending(String.valueOf(trId));
            commit(waitTime);
        }
    }

    public void commit(int wait_time)
    {
        if (pendingTransactions.size() == 0) return;

        // A single silent request object covers the whole batch.
        final SocialRequest req = new TransactionRetryCallback(this, client, true);

        StringBuilder tidsStr = new StringBuilder();

        // Iterate over a copy; ids that reached 10 attempts are sent once more and then dropped.
        Set<String> keys = new HashMap<String, Integer>(pendingTransactions).keySet();
        for (String tid : keys)
        {
            tidsStr.append(tid);
            tidsStr.append(":");

            if (pendingTransactions.get(tid) >= 10)
            {
                pendingTransactions.remove(tid);
            }
        }

        // Removes the trailing colon, so ids "5" and "7" give "5:7", in the HashMap's iteration
        // order.
        tidsStr.deleteCharAt(tidsStr.length() - 1);
        String query = "";

        // A nonzero wait time leaves the query empty, so nothing is sent, even though ids at 10
        // attempts were already removed above.
        if(wait_time == 0)
            query = String.format("giftCommit&giftIds=%s", tidsStr);

        final String adsCommitQuery = query;

        if(!adsCommitQuery.equals(""))
        {
            // The send is wrapped in a Runnable and posted, so it happens after this call rather
            // than within it.
            org.cocos2d.g.c.g().d().post(new Runnable()
            {
                @Override
                public void run()
                {
                    client.sendRequest(adsCommitQuery, req);
                }
            });
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect what commit sends.
     */
    public HashMap<String, Integer> getPendingTransactions()
    {
        return pendingTransactions;
    }

    /**
     * Merges stored ids with their attempt counts, overwriting the count of any id already
     * pending, then commits at once. Each value must be an Integer, or the cast fails.
     */
    public void loadTransactions(HashMap<String, Object> transactions)
    {
        if(transactions != null && transactions.size() != 0)
        {
            Set<String> data = transactions.keySet();
            for(String key : data)
            {
                pendingTransactions.put(key, (Integer)(transactions.get(key)));
            }
            commit(0);
        }
        Log.e("TransactionManager","transactions = " + (transactions != null ? transactions.size() : 0));
    }
}
