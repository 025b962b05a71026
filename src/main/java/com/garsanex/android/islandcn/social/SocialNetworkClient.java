/*
 * Extends SocialManager with the game's own requests and stored values. Counters such as
 * cleanCount and the name-change counts live in getCustomData(). Per-friend values (guest timer,
 * visits, likes, votes) go through getPlayerData and setPlayerData. The vote and ticket requests
 * go through sendRequest with a SocialRequest whose onResponse checks getErrorCode before calling
 * back. applyStatus and onBinaryReceived override SocialManager's handlers to pick up the blog
 * date, the rating, the gift count and the sync reply's events and actions.
 */
package com.garsanex.android.islandcn.social;

import com.google.gson.Gson;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.GiftManager;
import com.garsanex.android.common.gift.LeaderboardManager;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.common.gift.WallManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game's client of its social server (the setting server_url, path /ep.php): friends,
 * registration and the island data come from SocialManager; this adds the gift store, the walls,
 * the leaderboards, votes and likes, the limits on visiting friends, name changes and the blog
 * badge. The game's own values live in the custom data, which SocialManager saves with its state.
 */
public class SocialNetworkClient extends SocialManager {
    private GiftManager giftStore;
    private WallManager voteStore;
    private LeaderboardManager leaderboards;
    /**
     * Kept only in memory; cleared by reset and onReturnHome, and filled by callers through the
     * returned list.
     */
    private ArrayList<String> skippedFriendIds = new ArrayList<String>();
    /**
     * Set by applyStatus from the status poll; null until a poll carries blogDate, which keeps the
     * badge hidden.
     */
    private String blogDate;

    public SocialNetworkClient() {
        // Runs before the three managers below are created; each of them receives this client.
        setServerUrl(RequestManager.getServerUrl(org.cocos2d.g.c.g().b()) + "/ep.php");
        giftStore = new GiftManager(this);
        voteStore = new WallManager(this);
        leaderboards = new LeaderboardManager(this);
    }

    public GiftManager getGiftStore() {
        return giftStore;
    }

    /**
     * The walls: the player's own and those of friends.
     */
    public WallManager getVoteStore() {
        return voteStore;
    }

    public LeaderboardManager getLeaderboards() {
        return leaderboards;
    }

    @Override
    public void reset() {
        super.reset();
        // super.reset clears SocialManager's state first. The skipped friends and the blog date
        // live in fields rather than in the custom data, so they are cleared here.
        skippedFriendIds.clear();
        blogDate = null;
    }

    /**
     * Starts the status polling and refreshes the friend list of a registered player.
     */
    public void onGameStarted() {
        // A player without an id has no server record to poll and no friends to fetch.
        if (hasPlayerId()) {
            pollStatus();
            requestFriendList();
        }
    }

    /**
     * Stops the status polling while the game is paused; onGameStarted starts it again.
     */
    public void onPause() {
        // shutdownNow stops the scheduled poll. A shut-down executor accepts no further tasks, so
        // a new one-thread executor replaces it for the next pollStatus.
        mScheduler.shutdownNow();
        mScheduler = new java.util.concurrent.ScheduledThreadPoolExecutor(1);
    }

    /**
     * Friends passed over with "next" on this round of visits.
     */
    public ArrayList<String> getSkippedFriendIds() {
        return skippedFriendIds;
    }

    public void onReturnHome() {
        skippedFriendIds.clear();
    }

    // Visits to friends: each friend allows a number of visits per reset period, kept with the
    // friend's data.
    public double getGuestTimer(String playerId) {
        return CommonUtils.toDouble(getPlayerData(playerId, "guestTimer"));
    }

    public void resetGuestTimer(String playerId) {
        setPlayerData(playerId, "guestTimer", Double.valueOf(TimeManager.getTime()));
    }

    public int getGuestVisits(String playerId) {
        return CommonUtils.toInt(getPlayerData(playerId, "guestVisits"));
    }

    public void setGuestVisits(String playerId, int visits) {
        setPlayerData(playerId, "guestVisits", Integer.valueOf(visits));
    }

    // Cleanups done on friends' islands since the last reset.
    public int getCleanCount() {
        // Kept in the custom data, so it is saved with the SocialManager state, unlike the fields
        // of this class.
        return CommonUtils.toInt(getCustomData().get("cleanCount"));
    }

    public void setCleanCount(int count) {
        getCustomData().put("cleanCount", Integer.valueOf(count));
    }

    public double getLastCleanTime() {
        return CommonUtils.toDouble(getCustomData().get("lastCleanTime"));
    }

    public void resetCleanTime() {
        getCustomData().put("lastCleanTime", Double.valueOf(TimeManager.getTime()));
    }

    // Renames: the first ones are free, later ones cost piastres.
    public int getPublicNameChanges() {
        return CommonUtils.toInt(getCustomData().get("publicNameChanges"));
    }

    public void incrementPublicNameChanges() {
        // Read, add one, write back: e.g. a stored 2 becomes 3.
        getCustomData().put("publicNameChanges", Integer.valueOf(getPublicNameChanges() + 1));
    }

    public int getPrivateNameChanges() {
        return CommonUtils.toInt(getCustomData().get("privateNameChanges"));
    }

    public void incrementPrivateNameChanges() {
        getCustomData().put("privateNameChanges", Integer.valueOf(getPrivateNameChanges() + 1));
    }

    /**
     * Likes a player has received. The player's own count is the rating of the status poll.
     */
    public int getLikes(String playerId) {
        return CommonUtils.toInt(getPlayerData(playerId, "likes"));
    }

    /**
     * The player's own vote of the given type for another player, 0 when none was given.
     */
    public int getVote(String playerId, String type) {
        return CommonUtils.toInt(getPlayerData(playerId, "vote" + type));
    }

    public void vote(final String playerId, final String type, final int value, final Callback callback) {
        // The type goes into the request and into the stored key, e.g. type "1" is stored under
        // "vote1".
        sendRequest("vote&uid=" + playerId + "&type=" + type + "&value=" + value, new SocialRequest(false) {
            @Override
            public void onResponse(int statusCode, byte[] data) {
                super.onResponse(statusCode, data);
                if (getErrorCode() == 0) {
                    // Only a reply with error code 0 changes local data: the vote is recorded and
                    // its value is added to that player's likes, e.g. 5 likes and a vote of 1 give
                    // 6.
                    setPlayerData(playerId, "vote" + type, Integer.valueOf(value));
                    setPlayerData(playerId, "likes", Integer.valueOf(getLikes(playerId) + value));
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                // On a transport failure nothing is stored and the callback gets onFailure, the
                // same as on a server error.
                super.onFailure();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Lottery tickets bought in the game get their numbers from the server. The reply lists
     * {orderId, ticketId} for every registered ticket.
     */
    public void registerTickets(ArrayList<HashMap<String, Object>> tickets, final Callback callback) {
        // The ticket list is serialized to JSON by Gson and URL-encoded so it fits in the request
        // string.
        String json = URLEncoder.encode(new Gson().toJson(tickets));
        sendRequest("lottoTicketsRegister&tickets=" + json, new SocialRequest(true) {
            @Override
            public void onResponse(int statusCode, byte[] data) {
                super.onResponse(statusCode, data);
                if (getErrorCode() == 0) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * The blog button shows a badge while the blog's date from the status poll is newer than the
     * one the player has read.
     */
    public boolean hasBlogNews() {
        // Any difference counts, not only a later date. Before markBlogRead first runs,
        // blogReadDate is absent, so any known blogDate shows the badge.
        return blogDate != null && !blogDate.equals(getCustomData().get("blogReadDate"));
    }

    public void markBlogRead() {
        // Without a polled date there is nothing to mark, and the stored date stays as it was.
        if (blogDate != null) {
            getCustomData().put("blogReadDate", blogDate);
        }
    }

    @Override
    protected boolean applyStatus(HashMap<String, Object> data) {
        // Each key is applied only when the poll carries it, so a poll without blogDate keeps the
        // previous value.
        if (data.get("blogDate") != null) {
            blogDate = String.valueOf(data.get("blogDate"));
        }
        // The server's rating overwrites the player's own likes count.
        if (data.get("rating") != null && hasPlayerId()) {
            setPlayerData(getPlayerId(), "likes", Integer.valueOf(CommonUtils.toInt(data.get("rating"))));
        }
        // The gift count is taken before SocialManager's own handling, whose result is returned
        // unchanged.
        giftStore.applyGiftCount(data);
        return super.applyStatus(data);
    }

    /**
     * The reply to the profile sync hands on the events the server runs for the player, each as
     * {eventId, type, timeEnd, lifeCounter, displayable, icon, options, headers, manualActivate},
     * and the commands it pushes, each as {action, ...}. Both are applied on the game's thread.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onBinaryReceived(int statusCode, byte[] data) {
        // The reply bytes are decoded with the platform charset and parsed by RequestManager; a
        // reply without a map under "data" is ignored.
        HashMap<String, Object> reply = RequestManager.getInstance().parseResponse(statusCode, new String(data));
        if (reply == null || !(reply.get("data") instanceof HashMap)) {
            return;
        }
        final HashMap<String, Object> sync = (HashMap<String, Object>) reply.get("data");
        // Parsing happens here; creating the events and sending the actions is left to the
        // Runnable passed to post.
        org.cocos2d.g.c.g().d().post(new Runnable() {
            @Override
            public void run() {
                // Events and actions are handled independently: a missing or non-list entry skips
                // only that part. Numbers and flags are converted with CommonUtils, while type,
                // icon, options and headers are cast directly.
                if (sync.get("events") instanceof ArrayList) {
                    for (HashMap<String, Object> e : (ArrayList<HashMap<String, Object>>) sync.get("events")) {
                        ServiceLocator.getItemRegistry().addEvent(CommonUtils.toInt(e.get("eventId")), (String) e.get("type"),
                                CommonUtils.toLong(e.get("timeEnd")), CommonUtils.toInt(e.get("lifeCounter")),
                                CommonUtils.toBoolean(e.get("displayable")), (String) e.get("icon"),
                                (HashMap<String, Object>) e.get("options"), (HashMap<String, Object>) e.get("headers"),
                                CommonUtils.toBoolean(e.get("manualActivate")));
                    }
                }
                if (sync.get("actions") instanceof ArrayList) {
                    // The whole action list goes to the network sender in one call.
                    ServiceLocator.getNetworkSender().sendAll((ArrayList<Object>) sync.get("actions"));
                }
            }
        });
    }
}
