/*
 * Wall message operations: load, post, delete and report abuse. Each builds a query string,
 * creates the matching callback object and passes both to SocialManager.sendRequest. The player's
 * own wall is cached in messages together with lastLoadTime, and WallLoadCallback fills that
 * cache. The add and delete callbacks reload the affected wall, so the caller receives a fresh
 * list. Error replies with a null text become wall-specific messages through showWallError.
 */
package com.garsanex.android.common.gift;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.SocialManager.Callback;
import com.garsanex.android.common.gift.SocialManager.SocialRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class WallManager
{
    protected SocialManager client;

    /**
     * Cached list of the player's own wall, set by WallLoadCallback. It is null until the first
     * load and after reset.
     */
    protected ArrayList<HashMap<String, Object>> messages;
    protected int messageCount;
    /**
     * TimeManager time of the last load of the player's own wall. A value of 0 marks the cache as
     * stale.
     */
    protected double lastLoadTime;


    public WallManager(SocialManager client)
    {
        this.client = client;
    }


    /**
     * Clears the cache, so the next getWallMessages call for the player goes to the server.
     */
    public void reset()
    {
        messages = null;
        lastLoadTime = 0;
        messageCount = 0;
    }


    /**
     * For example, a load at 1000 stays fresh until the time passes 1060.
     */
    public boolean isCacheExpired()
    {
        return lastLoadTime + 60.0 < TimeManager.getTime();
    }


    protected void loadWall(String uid, Callback callback)
    {
        // uid is inserted into the query without encoding.
        String query = String.format("wallMessageList&uid=%s", uid);
        SocialRequest req = new WallLoadCallback(this, client, false, uid, callback);
        client.sendRequest(query, req);
    }

    // Only the player's own wall is cached; other walls are always loaded from the server.
    public void getWallMessages(String uid, Callback callback)
    {
        if (uid.equals(client.getPlayerId()))
        {
            if (isCacheExpired())
            {
                loadWall(uid, callback);
            }
            else
            {
                // This path answers synchronously from the cache, so the callback must not be null
                // here.
                callback.onSuccess(messages);
            }
        }
        else
        {
            loadWall(uid, callback);
        }
    }


    public void addWallMessage(String uid, String message, Callback callback)
    {
        // The message text is URL-encoded with the one-argument URLEncoder.encode, which uses the
        // platform default charset. uid is inserted unencoded.
        String query = String.format("wallMessageAdd&uid=%s&text=%s", uid, URLEncoder.encode(message));
        SocialRequest req = new WallAddCallback(this, client, false, callback, uid);
        client.sendRequest(query, req);
    }


    /**
     * With a null callback, WallAddCallback skips the reload after posting.
     */
    public void addWallMessage(String uid, String message)
    {
        addWallMessage(uid, message, null);
    }


    public void deleteWallMessage(String messageId, Callback callback)
    {
        String query = String.format("wallMessageDelete&messageId=%s", messageId);
        SocialRequest req = new WallDeleteCallback(this, client, false, callback);
        client.sendRequest(query, req);
    }


    /**
     * No callback is passed, so the reply matters only for error display through
     * WallAbuseCallback.
     */
    public void reportWallMessage(String messageId, String reason)
    {
        String query = String.format("wallMessageAbuse&messageId=%s&text=%s", messageId, URLEncoder.encode(reason));
        SocialRequest req = new WallAbuseCallback(this, client, false);
        client.sendRequest(query, req);
    }


    // Maps wall-specific server error codes to message ids; other codes fall back to the generic error.
    protected void showWallError(String error)
    {
        String text_id;
        switch (client.getErrorCode())
        {
            case 4001:
                text_id = "soc_E_WALL_USER_NOT_FOUND";
                break;

            case 4006:
                text_id = "soc_E_UNABLE_DELETE_MESSAGE";
                break;

            case 4002:
                text_id = "soc_E_SRV_WALL_MESSAGE_TOO_LONG";
                break;

            case 4003:
                text_id = "soc_E_SRV_WALL_POST_BLOCKED_BY_USER";
                break;

            case 4004:
                text_id = "soc_E_SRV_WALL_POST_BLOCKED_BY_SYS";
                break;

            case 4005:
                text_id = "soc_E_SRV_WALL_INVALID_MESSAGE";
                break;

            default:
                text_id = null;
                break;
        }

        // Codes outside 4001 to 4006 fall back to the client's generic error display, with a null
        // text.
        if (text_id == null)
        {
            client.showError(null);
            return;
        }

        // For example, code 4002 posts ActionShowMessage with titleId errorConnection and textId
        // soc_E_SRV_WALL_MESSAGE_TOO_LONG.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("titleId", "errorConnection");
        params.put("textId", text_id);

        NotificationCenter.getInstance().postNotification("ActionShowMessage", null, params);
    }
}
