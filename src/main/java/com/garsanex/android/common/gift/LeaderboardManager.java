/*
 * Checks leaderboard ids against a fixed list and builds server queries for a leaderboard page or
 * for the player's rank. Each query goes to the SocialManager together with a callback object that
 * reads the reply. An unknown id fails at once through the callback, and no request is sent.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.gift.SocialManager.Callback;
import com.garsanex.android.common.gift.SocialManager.SocialRequest;

public class LeaderboardManager
{
    protected SocialManager client;

    /**
     * Exact, case-sensitive set of ids that isValidLeaderboard accepts, so "Exp" or a null id is
     * rejected.
     */
    public static final String[] categories = { "luxury", "exp", "money", "awards", "friends", "accuracy" };

    public LeaderboardManager(SocialManager client)
    {
        this.client = client;
    }


    public void reset()
    {
    }


    public boolean isValidLeaderboard(String leaderboardId)
    {
        for (int i = 0; i < categories.length; ++i)
        {
            if (categories[i].equals(leaderboardId))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * page goes into the pos parameter and userOnPage into num. For example, "money", 2 and 20
     * give leaderboard&leaderboardId=money&pos=2&num=20.
     */
    public void loadLeaderboard(String leaderboardId, int page, int userOnPage, Callback callback)
    {
        if (!isValidLeaderboard(leaderboardId))
        {
            // The failure is reported synchronously, before this method returns.
            if (callback != null)
            {
                callback.onFailure();
            }

            return;
        }
        
        String query = "leaderboard&leaderboardId=" + leaderboardId + "&pos=" + String.valueOf(page) + "&num=" + String.valueOf(userOnPage);
        SocialRequest req = new LeaderboardCallback(this, client, false, callback);
        client.sendRequest(query, req);
    }


    /**
     * Uses the same id check as loadLeaderboard, and UserRankCallback reads the reply.
     */
    public void loadUserRank(String leaderboardId, Callback callback)
    {
        if (!isValidLeaderboard(leaderboardId))
        {
            if (callback != null)
            {
                callback.onFailure();
            }

            return;
        }
        
        String query = "leaderboardUserRank&leaderboardId=" + leaderboardId;
        SocialRequest req = new UserRankCallback(this, client, false, callback);
        client.sendRequest(query, req);
    }
}
