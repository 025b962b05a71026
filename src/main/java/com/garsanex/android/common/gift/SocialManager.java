/*
 * Keeps a local roster of social players, keyed by player id, and talks to a social server through
 * RequestManager by posting commands such as register, friendList, getStatus and referral or
 * redeem codes to mServerUrl. Each network call goes through sendRequest with a SocialRequest
 * subclass. Its onResponse first lets the base class parse the reply and set the manager-wide
 * errorCode, then reads errorCode and response to update mPlayers, answer a Callback and post
 * NotificationCenter events. showError turns server and local error codes into message text ids.
 * The roster survives restarts through saveState and restoreState, and pollStatus keeps itself
 * running on mScheduler with back-off delays taken from retryDelays.
 */
package com.garsanex.android.common.gift;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsanex.android.common.Action;
import com.garsanex.android.common.Md5Util;
import com.garsanex.android.common.ObjectSerializer;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.r.ServiceLocator;

import android.os.AsyncTask;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocialManager {
    /**
     * Result hook for the public request methods. onSuccess gets null, the reply's data value or a
     * parsed map, depending on the method. onFailure carries no detail, because the reason is
     * already in errorCode.
     */
    public interface Callback {
        public void onSuccess(Object resp);

        public void onFailure();
    }

    /**
     * Local record for one player. Its status starts at 4, the value getStatus also reports for a
     * player it does not know, until server data or a caller sets it.
     */
    public static class PlayerInfo {

        /**
         * Flattens the player into a map for saveState. Keys follow the field names, except money,
         * which is stored under "mMoney1". Numbers are boxed as Long or Integer so that fromMap
         * can read them back.
         */
        public HashMap<String, Object> toMap() {
            HashMap<String, Object> res = new HashMap<String, Object>();

            res.put("mPublicName", mPublicName);
            res.put("mPrivateName", mPrivateName);
            res.put("mAvatarId", mAvatarId);
            res.put("mExp", new Long(mExp));
            res.put("mStatus", new Integer(mStatus));
            res.put("mMoney1", new Long(mMoney));
            res.put("mCustomData", mCustomData);

            return res;
        }

        /**
         * Rebuilds a player from a toMap-style map. Any missing key leaves the default, so an
         * empty map gives a player with status 4 and zero exp and money.
         */
        public static PlayerInfo fromMap(HashMap<String, Object> data) {
            PlayerInfo res = new PlayerInfo();
            Object obj = data.get("mPublicName");
            if(obj != null) res.setPublicName((String)obj);

            obj = data.get("mPrivateName");
            if(obj != null) res.setPrivateName((String)obj);

            obj = data.get("mAvatarId");
            if(obj != null) res.setAvatarId((String)obj);

            // Exp and money may come back as Long or Integer, depending on how the saved map was
            // stored or deserialised, so both are accepted. Any other type is ignored and the
            // value stays 0.
            obj = data.get("mExp");
            if(obj != null) {
                if (obj instanceof Long) {
                    res.setExp((Long) obj);
                } else if (obj instanceof Integer) {
                    res.setExp((long)(Integer)obj);
                }
            }

            obj = data.get("mStatus");
            // Unlike exp and money, status is cast straight to Integer.
            if(obj != null) res.setStatus((Integer)obj);

            obj = data.get("mMoney1");
            if(obj != null) {
                if (obj instanceof Long) {
                    res.setMoney((Long) obj);
                } else if (obj instanceof Integer) {
                    res.setMoney((long)(Integer)obj);
                }
            }

            obj = data.get("mCustomData");
            // The custom-data map is kept as the very object found in the input map; it is not
            // copied.
            if(obj != null) res.mCustomData = (HashMap<String,Object>)obj;
            return res;
        }

        public void setPrivateName(String name) {
            mPrivateName = name;
        }

        public String getPrivateName() {
            return mPrivateName;
        }

        public void setPublicName(String publicName) {
            mPublicName = publicName;
        }

        public String getPublicName() {
            return mPublicName;
        }

        public void setStatus(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setExp(long exp) {
            mExp = exp;
        }

        public long getExp() {
            return mExp;
        }

        public void setMoney(long money) {
            mMoney = money;
        }

        public String getAvatarId() {
            return mAvatarId;
        }

        public void setAvatarId(String avatarId) {
            mAvatarId = avatarId;
        }

        /**
         * Returns null both when the key is absent and when it maps to null; getCustomDataOr tells
         * these cases apart.
         */
        public Object getCustomData(String key) {
            Object res = null;
            if(key != null && mCustomData != null) res = mCustomData.get(key);
            return res;
        }

        /**
         * Falls back to dfl only when the key is absent. A key that is present with a null value,
         * which fromMap can bring in, still returns null.
         */
        public Object getCustomDataOr(String key, Object dfl) {
            Object res = dfl;
            if (key != null && mCustomData != null && mCustomData.containsKey(key)) {
                res = mCustomData.get(key);
            }
            return res;
        }

        /**
         * Null keys and null values are ignored, so this method cannot clear an entry. The map is
         * created on first use.
         */
        public void setCustomData(String key, Object data) {
            if (key != null && data != null) {
                if(mCustomData == null) mCustomData = new HashMap<String, Object>();
                mCustomData.put(key, data);
            }
        }

        private String mPrivateName;
        private String mPublicName;
        private String mAvatarId;
        private int mStatus = 4;
        private long mExp;
        private long mMoney;
        private HashMap<String, Object> mCustomData;
    }

    /**
     * Manager-level custom data, saved under "mCustomSocData". fetchReferralCode caches the
     * player's own code here under "myRefferalCode", and reset clears the map.
     */
    private HashMap<String, Object> mCustomData = new HashMap<String, Object>();
    protected String mServerUrl;
    /**
     * Seconds to wait before the next pollStatus. retryIndex walks this table, so the poll
     * interval backs off through 60, 60, 120, 180 and 300 and then wraps to 60.
     */
    protected final static int retryDelays[] = {60, 60, 120, 180, 300};
    protected int retryIndex = 0;
    /**
     * Shared by every request in flight. SocialRequest.onResponse sets it for each reply,
     * subclasses read it straight after super.onResponse, and showError picks its text from it.
     */
    public int errorCode = 0;

    private ArrayList<String> mPendingIds = new ArrayList<String>();
    public ArrayList<String> getPendingIds() { return mPendingIds; }

    public void clearPendingIds() { mPendingIds.clear(); }

    /**
     * Returns a new list, but the PlayerInfo objects in it are the live entries of mPlayers, so
     * changes made to them show in the roster.
     */
    public ArrayList<PlayerInfo> getPlayerList() {
        return new ArrayList<PlayerInfo>(mPlayers.values());
    }

    /**
     * Restores what saveState wrote. Players are merged into the current mPlayers without clearing
     * it first. A saved player id with a missing or empty players map is dropped, so a restored id
     * always comes with at least one player entry. Example: {"mPlayerId":"u1","players":{}} leaves
     * mPlayerId null.
     */
    public void restoreState(HashMap<String, Object> state) {
        if(state != null) {
            mPlayerId = (String)state.get("mPlayerId");
            if(mPlayerId != null) {
                HashMap<String, Object> players = (HashMap<String, Object>)state.get("players");
                if (players != null && !players.isEmpty()) {
                    HashMap<String, Object> player;
                    for (String playerId : players.keySet()) {
                        player = (HashMap<String, Object>) players.get(playerId);
                        mPlayers.put(playerId, PlayerInfo.fromMap(player));
                    }
                } else {
                    mPlayerId = null;
                }
            }
            // When the key is present, its value replaces the manager's custom data, even if that
            // value is null.
            if(state.containsKey("mCustomSocData"))
                mCustomData = (HashMap<String, Object>)state.get("mCustomSocData");
        }
    }

    /**
     * Writes mPlayerId, the local player, every related player (status 1, 2 or 3) and the manager
     * custom data. Random users with status 0 and all other players are not kept. When mPlayerId
     * is set, the local player's entry must exist in mPlayers for toMap to be called on it.
     */
    public HashMap<String, Object> saveState() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        if(mPlayerId != null) {
            state.put("mPlayerId", mPlayerId);
            if (mPlayers != null) {
                HashMap<String, Object> players = new HashMap<String, Object>();
                // The local player is written explicitly, because isRelated is false for it unless
                // its stored status happens to be 1, 2 or 3.
                players.put(mPlayerId, getPlayer(mPlayerId).toMap());
                for (String playerId : mPlayers.keySet()) {
                    if (isRelated(playerId)) {
                        players.put(playerId, getPlayer(playerId).toMap());
                    }
                }
                state.put("players", players);
            }

        }
        state.put("mCustomSocData", mCustomData);
        return state;
    }

    /**
     * Returns the manager to a logged-out state: it forgets the player id and roster, clears
     * errors, back-off and custom data, and replaces the scheduler. shutdownNow drops any pending
     * pollStatus, so polling stays stopped until pollStatus is called again.
     */
    public void reset() {
        lastRandomTime = 0;
        errorCode = 0;
        mPlayerId = null;
        mPlayers = new HashMap<String, PlayerInfo>();

        if (mScheduler != null) {
            mScheduler.shutdownNow();
        }
        mScheduler = new ScheduledThreadPoolExecutor(1);
        mCustomData.clear();
        retryIndex = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * Schedules one pollStatus on mScheduler after retryDelays[retryIndex] seconds. pollStatus
     * calls this again when its reply or failure arrives, which keeps a single poll chain going.
     * Example: retryIndex 3 gives a 180-second wait.
     */
    protected void scheduleRefresh() {
        mScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                pollStatus();
            }
        }, retryDelays[retryIndex], TimeUnit.SECONDS);
    }

    /**
     * Id of the local player, set from the register reply's "uid" or by restoreState. null means
     * not registered, and saveShortInfo sends nothing while it is null.
     */
    protected String mPlayerId = null;
    /**
     * Roster keyed by player id. The status in each PlayerInfo separates friends (1), players sent
     * a friend request (2), players with status 3, which also count as related, and random users
     * (0).
     */
    protected HashMap<String, PlayerInfo> mPlayers = new HashMap<String, PlayerInfo>();

    protected PlayerInfo getPlayer(String playerId) {
        return mPlayers.get(playerId);
    }

    /**
     * Only status 1 counts as a friend; status 2 and 3 are related but are not friends.
     */
    public boolean isFriend(String playerId) {
        PlayerInfo player = getPlayer(playerId);
        return player != null && player.getStatus() == 1;
    }

    /**
     * Related means status 1, 2 or 3. Unknown ids, status-0 random users and entries still at the
     * default 4 are not related.
     */
    public boolean isRelated(String playerId) {
        boolean res = false;
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            int status = player.getStatus();
            res = status == 1 ||
                    status == 3 ||
                    status == 2;
        }
        return res;
    }

    public String getPrivateName(String playerId) {
        String res = null;
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            res = player.getPrivateName();
        }
        return res;
    }

    public String getPublicName(String playerId) {
        String res = null;
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            res = player.getPublicName();
        }
        return res;
    }

    public String getAvatarId(String playerId) {
        String res = null;
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            res = player.getAvatarId();
        }
        return res;
    }

    public int getStatus(String playerId) {
        // 5 marks the local player, 4 a player that is not known
        int res = 4;
        // The local id is checked before the roster, so it reports 5 even if its own entry holds
        // another status. A null playerId throws here.
        if(playerId.equals(mPlayerId)) {
            res = 5;
        } else {
            PlayerInfo player = getPlayer(playerId);
            if (player != null) {
                res = player.getStatus();
            }
        }
        return res;
    }

    public long getExp(String playerId) {
        long res = 0;
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            res = player.getExp();
        }
        return res;
    }

    /**
     * Returns null both for an unknown player and for a missing key; only the unknown-player case
     * is logged.
     */
    public Object getPlayerData(String playerId, String key) {
        Object res = null;
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            res = player.getCustomData(key);
        } else {
            Log.e("PEWPEW", "NULL");
        }
        return res;
    }

    /**
     * Does nothing when the player has no entry in mPlayers.
     */
    public void setPlayerData(String playerId, String key, Object value) {
        PlayerInfo player = getPlayer(playerId);
        if (player != null) {
            player.setCustomData(key, value);
        }
    }

    /**
     * Uses getStatus, so asking for 5 returns the local id only when that id also has an entry in
     * mPlayers.
     */
    public ArrayList<String> getPlayerIdsByStatus(int status) {
        ArrayList<String> res = new ArrayList<String>();
        for (String playerId : mPlayers.keySet()) {
            if (getStatus(playerId) == status) res.add(playerId);
        }
        return res;
    }

    /**
     * Returns the related players ordered status 3 first, then 1, then 2, with each group in
     * descending exp.
     */
    public ArrayList<String> getSortedFriends() {
        ArrayList<String> res = new ArrayList<String>();
        for (String playerId : mPlayers.keySet()) {
            if (isRelated(playerId)) res.add(playerId);
        }
        // compareFriends works out an ascending order and then negates it. Example: s1 with status
        // 2 against s2 with status 1 gives cmp -1, which is returned as 1, so the status-2 player
        // sorts after the friend. With equal status and exp 500 against 200, cmp is 300 and is
        // returned as -300, so the 500-exp player comes first.
        Collections.sort(res, new Comparator<Object>() {
            public int compareFriends(String s1, String s2) {
                int cmp = 0;

                int status1 = getStatus(s1);
                int status2 = getStatus(s2);

                if (status1 != status2) {
                    if (status1 == 3)
                        cmp = 1;
                    else if (status2 == 3)
                        cmp = -1;
                    else if (status1 == 2)
                        cmp = -1;
                    else if (status2 == 2)
                        cmp = 1;
                } else {
                    cmp = (int)(getExp(s1) - getExp(s2));
                }
                return -1 * cmp;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareFriends((String)o1,(String) o2);
            }
        });
        return res;
    }

    /**
     * Uses the same status test as getPlayerIdsByStatus, including the local id reporting 5.
     */
    public int countByStatus(int status) {
        int count = 0;
        for (String playerId : mPlayers.keySet()) {
            if (getStatus(playerId) == status) count++;
        }
        return count;
    }

    /**
     * Counts by stored status only, so the local player counts only if its own entry holds status
     * 1.
     */
    public int countAccepted() {
        int count = 0;
        for (String playerId : mPlayers.keySet()) {
            if (isFriend(playerId)) {
                count++;
            }
        }
        return count;
    }

    public boolean hasPlayerId() { return mPlayerId != null; }
    public String getPlayerId() { return mPlayerId; }
    /**
     * These read the local player's entry, so they return null until mPlayers holds an entry for
     * mPlayerId; register and restoreState add one.
     */
    public String getMyPrivateName() { return getPrivateName(getPlayerId()); }
    public String getMyPublicName() { return getPublicName(getPlayerId()); }
    public String getMyAvatarId() { return getAvatarId(getPlayerId()); }
    /**
     * Matches private names without regard to case. If several players match, the first in HashMap
     * iteration order wins, and that order is not defined. Random users have an empty private
     * name, so they only match an empty name. name must not be null.
     */
    public String findIdByPrivateName(String name) {
        String res = null;
        for (String id : mPlayers.keySet()) {
            if (name.equalsIgnoreCase(mPlayers.get(id).getPrivateName())) {
                res = id;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers are written by
     * saveState.
     */
    public HashMap<String, Object> getCustomData() {
        return mCustomData;
    }

    /**
     * Sends data as URL-encoded JSON, with the MD5 of the unencoded JSON at the start of the meta
     * field. Each meta entry follows as ",key:value" without URL encoding; for example, meta
     * {level: 7} gives "&meta=md5:<hash>,level:7". The null SocialRequest makes sendRequest use
     * request type 1 and timeout 0, and the reply is not handled here. Any exception, such as a
     * null meta value, stops the request and is only printed.
     */
    public void saveFullInfo(HashMap<String, Object> data, HashMap<String, Object> meta) {
        try {
            StringBuilder args = new StringBuilder(200);
            String json = new Gson().toJson(data);
            String hash = Md5Util.md5(json);
            String encodedJson = URLEncoder.encode(json);
            args.append("userFullInfoSave");
            args.append("&json=").append(encodedJson);
            args.append("&meta=md5:").append(hash);
            if(meta != null) {
                for (String key : meta.keySet()) {
                    args.append(",").append(key + ":" + meta.get(key).toString());
                }
            }
            sendRequest(args.toString(), (SocialRequest) null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends only after a player id is known, with the JSON URL-encoded and the reply ignored.
     * Exceptions are swallowed, so a failed encoding sends nothing.
     */
    public void saveShortInfo(HashMap<String, Object> data) {
        if(hasPlayerId()) {
            try {
                StringBuilder args = new StringBuilder(200);
                String json = new Gson().toJson(data);
                args.append("userShortInfoSave");
                args.append("&json=").append(URLEncoder.encode(json));
                sendRequest(args.toString(), (SocialRequest) null);
            }
            catch(Exception ex) {
            }
        }
    }

    /**
     * Each entry becomes "&key=value" with the value URL-encoded. Strings go as they are, and everything else goes as Gson
     * JSON with ObjectSerializer registered for Object. The Gson instance is built once per call,
     * on the first non-string value.
     */
    public void syncData(HashMap<String, Object> data) {
        StringBuilder args = new StringBuilder();
        Gson gson = null;
        for(String key : data.keySet()) {
            Object val = data.get(key);
            String value;
            if(val.getClass().isPrimitive() || val instanceof String) {
                value = val.toString();
            }
            else {
                if(gson == null) {
                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.registerTypeAdapter(Object.class, new ObjectSerializer());
                    gson = gsonb.create();
                }
                value = gson.toJson(val);
            }
            // Keys are appended as they are, while values are URL-encoded. Example: {"lvl":"3"}
            // adds "&lvl=3".
            args.append(String.format("&%s=%s", key, URLEncoder.encode(value)));
        }
        // Silent request of type 1. The raw reply bytes go to onBinaryReceived instead of
        // SocialRequest.onResponse, so errorCode, response and the finished notification are left
        // alone.
        sendRequest("sync" + args.toString(), new SocialRequest(true, 1) {
            @Override
            public void onResponse(int statusCode, byte[] data) {
            onBinaryReceived(statusCode, data);
            }
        });
    }

    /**
     * Hook for syncData replies. It does nothing here, so a subclass must override it to use the
     * bytes.
     */
    protected void onBinaryReceived(int statusCode, byte[] data) {
    }

    /**
     * Registers the local player with a nick, a district name and an avatar id. On success it
     * makes sure mPlayerId and the player's entry exist. A null playerName sends nothing and does
     * not call the callback.
     */
    public void sendFriendRequestRegister(final String playerName, String districtName, String iconId, final Callback callback) {
        if(playerName != null) {
            final String playerName2 = URLEncoder.encode(playerName);
            // A null district is sent as "<default>" without encoding. Otherwise newlines turn
            // into spaces before encoding, so "Port\nSide" is sent, and later stored, as "Port
            // Side". A null icon becomes "0".
            final String districtName2 = (districtName == null ? "<default>" : URLEncoder.encode(districtName.replaceAll("\n", " ")));
            final String iconId2 = (iconId == null ? "0" : iconId);

            sendRequest("register&userNick=" + playerName2 + "&companyName=" + districtName2 + "&avatarId=" + iconId2,
                    new SocialRequest(false) {

                        // Keeps an id that is already held. Otherwise it takes "uid" from the
                        // reply map, and when no id is found it sets 67108864, the code showError
                        // shows as soc_E_CONN_FAILED.
                        private boolean ensurePlayerId() {
                            boolean res = hasPlayerId();
                            if (!res) {
                                if (response != null) {
                                    HashMap<String, Object> data = (HashMap<String, Object>) response;
                                    String playerId = (String) data.get("uid");
                                    if (playerId != null) {
                                        mPlayerId = playerId;
                                        res = true;
                                    }
                                }
                                if (!res) {
                                    errorCode = 67108864;
                                }
                            }
                            return res;
                        }

                        @Override
                        public void onResponse(int statusCode, byte[] data) {
                            super.onResponse(statusCode, data);
                            if (errorCode == 0) {
                                // For a newly created entry avatarChanged stays true, so the
                                // avatar notification always fires on the first registration.
                                if (ensurePlayerId()) {
                                    PlayerInfo player = getPlayer(mPlayerId);
                                    boolean avatarChanged = true;
                                    if (player != null) {
                                        avatarChanged = !player.getAvatarId().equals(iconId2);
                                    } else {
                                        player = new PlayerInfo();
                                        mPlayers.put(mPlayerId, player);
                                    }
                                    // Names are stored decoded, so the public name holds the
                                    // cleaned district text or "<default>", not the raw argument.
                                    player.setPrivateName(URLDecoder.decode(playerName));
                                    player.setPublicName(URLDecoder.decode(districtName2));
                                    player.setAvatarId(iconId2);
                                    if (callback != null) {
                                        // The callback receives null and runs before the avatar
                                        // notification is posted.
                                        callback.onSuccess(null);
                                    }
                                    if (avatarChanged) {
                                        NotificationCenter.getInstance().postNotification("NotificationAvatarChanged", null, null);
                                    }
                                } else {
                                    showError(null);
                                    if(callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            } else if(callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onFailure() {
                            super.onFailure();
                            if(callback != null) {
                                callback.onFailure();
                            }
                        }

                        // execute marks the request cancelled, which keeps the base onFailure
                        // quiet. This override still reports the cancellation to the caller as a
                        // failure.
                        @Override
                        public void execute() {
                            super.execute();
                            if(callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                );
        }
    }

    /**
     * Gets or creates the entry, where new entries start at status 4, then copies whatever fields
     * the server map carries onto it.
     */
    protected void updatePlayer(String playerId, HashMap<String, Object> data) {
        PlayerInfo player = getPlayer(playerId);
        if (player == null) {
            player = new PlayerInfo();
            mPlayers.put(playerId, player);
        }
        applyPlayerFields(player, data);
    }

    /**
     * Maps server keys to fields: userNick to the private name, companyName to the public name,
     * plus avatarId, status, totalMoney and exp. Absent keys leave fields unchanged. Numeric
     * fields accept an Integer or a numeric String, and a non-numeric String throws
     * NumberFormatException to the caller. Example: {"status":"1","exp":"250"} sets status 1 and
     * exp 250.
     */
    protected void applyPlayerFields(PlayerInfo player, HashMap<String, Object> data) {
        String nick = (String)data.get("userNick");
        if(nick != null) player.setPrivateName(nick);

        String companyName = (String)data.get("companyName");
        if(companyName != null) player.setPublicName(companyName);

        String avatarId = (String)data.get("avatarId");
        if(avatarId != null) player.setAvatarId(avatarId);

        Object obj = data.get("status");
        if(obj instanceof Integer)
            player.setStatus((Integer)obj);
        else if(obj instanceof String)
            player.setStatus(Integer.parseInt((String)obj));

        obj = data.get("totalMoney");
        if(obj instanceof Integer)
            player.setMoney((Integer)obj);
        else if(obj instanceof String)
            player.setMoney(Long.parseLong((String)obj));

        obj = data.get("exp");
        if(obj instanceof Integer)
            player.setExp((Integer)obj);
        else if(obj instanceof String)
            player.setExp(Long.parseLong((String)obj));
    }

    /**
     * Sends a friend request by nick, and an empty or null name sends nothing. A nick that already
     * belongs to a related player is refused locally, with error 3003 if that player's status is 2
     * and 3002 otherwise. The matching text is then shown without contacting the server.
     */
    public void sendRequest(final String playerName, final Callback callback) {
        if(playerName != null && playerName.length() != 0) {
            String playerId = findIdByPrivateName(playerName);
            if (playerId != null && isRelated(playerId)) {
                if(getPlayer(playerId).getStatus() == 2) {
                    errorCode = 3003;
                } else {
                    errorCode = 3002;
                }
                showError(null);
            } else {
                sendRequest("friendRequestAdd&userNick=" + URLEncoder.encode(playerName),
                        new SocialRequest(false) {

                            @Override
                            public void onResponse(int statusCode, byte[] data) {
                                super.onResponse(statusCode, data);
                                // The reply must be a map holding the new player's data. "userId"
                                // may arrive as a String or an Integer and is turned into a string
                                // key.
                                if (errorCode == 0 &&
                                        (response instanceof HashMap<?, ?>)) {
                                    //noinspection unchecked
                                    HashMap<String, Object> userData = (HashMap<String, Object>) response;
                                    String playerId = null;
                                    Object obj = userData.get("userId");
                                    if (obj instanceof String) playerId = (String) obj;
                                    if (obj instanceof Integer) playerId = String.valueOf((int) obj);

                                    if (playerId != null) {
                                        updatePlayer(playerId, userData);
                                        // Status 2 is set after updatePlayer so that it overrides
                                        // any status field in the reply.
                                        getPlayer(playerId).setStatus(2);
                                        if (callback != null) {
                                            callback.onSuccess(null);
                                        }
                                        NotificationCenter.getInstance().postNotification("NotificationFriendsChanged", null, null);
                                    } else {
                                        // A reply without a usable userId is treated as the
                                        // 67108864 code.
                                        errorCode = 67108864;
                                        showError(null);
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                    }
                                } else if(callback != null) {
                                    callback.onFailure();
                                }
                            }

                            @Override
                            public void onFailure() {
                                super.onFailure();
                                if(callback != null) {
                                    callback.onFailure();
                                }
                            }

                            @Override
                            public void execute() {
                                super.execute();
                                if(callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Only related players can be removed. The entry is dropped locally only after the server
     * answers without an error.
     */
    public void removeFriend(final String friendId) {
        if (isRelated(friendId)) {
            sendRequest("friendRemove&friendId=" + friendId, new SocialRequest(false){
                @Override
                public void onResponse(int statusCode, byte[] data) {
                    super.onResponse(statusCode, data);
                    if (errorCode == 0) {
                        mPlayers.remove(friendId);
                        NotificationCenter.getInstance().postNotification("NotificationFriendsChanged", null, null);
                    }
                }
            }
            );
        }
    }

    /**
     * Nothing is sent for a player that is not related. Answer 2 removes the player locally. Any
     * other answer expects the reply map to carry the player's data with "userId", then adds or
     * updates the entry and sets status 1 after updatePlayer so that it wins over the reply's
     * status.
     */
    public void answerFriendRequest(final String friendId, final int answer) {
        if(isRelated(friendId)) {
            sendRequest("friendRequestAnswer&friendId=" + friendId + "&answer=" + String.valueOf(answer),
                    new SocialRequest(false){
                        @Override
                        public void onResponse(int statusCode, byte[] data) {
                            super.onResponse(statusCode, data);
                            if(errorCode == 0) {
                                if(answer == 2) {
                                    mPlayers.remove(friendId);
                                    NotificationCenter.getInstance().postNotification("NotificationFriendsChanged", null, null);
                                }
                                else {
                                    HashMap<String, Object> response = (HashMap<String, Object>) this.response;
                                    Object userId = response.get("userId");
                                    String playerId = (userId instanceof String || userId instanceof Integer) ? String.valueOf(userId) : null;
                                    if(playerId != null) {
                                        updatePlayer(playerId, response);
                                        mPlayers.get(playerId).setStatus(1);
                                        NotificationCenter.getInstance().postNotification("NotificationFriendsChanged", null, null);
                                    }
                                    else {
                                        errorCode = 67108864;
                                        showError(null);
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Replaces the related part of the roster with the server list. Entries with a "uid" other
     * than the local id are added or updated, related players missing from the list are removed,
     * and random users and other statuses are kept. Example: a roster of A(1), B(2) and C(0) with
     * a list holding only A leaves A and C. lastFriendsTime records when this happened, for
     * isFriendListStale.
     */
    protected void applyFriendList(ArrayList<HashMap<String, Object>> response) {
        HashSet<Object> playerIds = new HashSet<Object>();
        for(HashMap<String, Object> data : response) {
            String playerId = (String)data.get("uid");
            if(playerId != null && !playerId.equals(mPlayerId)) {
                updatePlayer(playerId, data);
                playerIds.add(playerId);
            }
        }
        // Removals are collected first and applied after the loop, because removing from mPlayers
        // while iterating its key set would throw ConcurrentModificationException.
        ArrayList<Object> toRemove = new ArrayList<Object>();
        for (String playerId : mPlayers.keySet()) {
            if (isRelated(playerId) && !playerIds.contains(playerId)) {
                toRemove.add(playerId);
            }
        }
        for(Object playerId : toRemove) {
            mPlayers.remove(playerId);
        }
        lastFriendsTime = TimeManager.getTime();
    }

    /**
     * Returns the sorted list as it stands now. A refresh, if one starts, arrives later through
     * NotificationFriendsChanged.
     */
    public ArrayList<String> fetchFriends() {
        refreshFriendsIfStale();
        return getSortedFriends();
    }

    public void refreshFriendsIfStale() {
        if(isFriendListStale()) {
            requestFriendList();
        }
    }

    public void requestFriendList() {
        sendRequest("friendList", new SocialRequest(false) {
            @Override
            public void onResponse(int statusCode, byte[] data) {
                super.onResponse(statusCode, data);
                if(errorCode == 0) {
                    ArrayList<HashMap<String, Object>> list = null;
                    //noinspection unchecked
                    list = (ArrayList<HashMap<String, Object>>) response;
                    if(list != null) {
                        applyFriendList(list);
                        NotificationCenter.getInstance().postNotification("NotificationFriendsChanged", null, null);
                    }
                }
            }
        });
    }

    /**
     * The list is stale once more than 60 units of TimeManager.getTime have passed since the last
     * applied list. With lastFriendsTime at 0, meaning never fetched or invalidated, it is stale
     * as soon as the clock passes 60.
     */
    public boolean isFriendListStale() {
        if (TimeManager.getTime() > lastFriendsTime + 60.0) {
            return true;
        }
        return false;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Makes the next refreshFriendsIfStale or fetchFriends request the list again.
     */
    public void invalidateFriendList() {
        lastFriendsTime = 0;
    }

    /**
     * Drops every status-0 entry, then adds the returned users as status 0, skipping the local
     * player and anyone related, so a random user never downgrades a friend. Example: a returned
     * uid that is already a friend stays at status 1 and keeps its nick.
     */
    protected void applyRandomUsers(ArrayList<HashMap<String, Object>> response) {
        ArrayList<Object> toRemove = new ArrayList<Object>();
        for(String playerId : mPlayers.keySet()) {
            if (getStatus(playerId) == 0) {
                toRemove.add(playerId);
            }
        }
        for(Object playerId : toRemove) {
            mPlayers.remove(playerId);
        }
        String playerId;
        PlayerInfo player;
        for(HashMap<String, Object> data : response) {
            playerId = (String)data.get("uid");
            if(isRelated(playerId) || playerId.equals(mPlayerId)) continue;
            updatePlayer(playerId, data);
            player = mPlayers.get(playerId);
            player.setStatus(0);
            // Blanking the private name after updatePlayer discards the nick the server sent, so
            // findIdByPrivateName cannot match random users by nick.
            player.setPrivateName("");
        }
        lastRandomTime = TimeManager.getTime();
    }

    protected double lastFriendsTime;
    protected double lastRandomTime;
    /**
     * Asks the server for 10 users once more than 60 time units have passed since the last applied
     * batch, and returns the status-0 ids held now. The new batch arrives later through
     * NotificationCommunityChanged.
     */
    public ArrayList<String> getRandomUsers() {
        if (TimeManager.getTime() > lastRandomTime + 60.0) {
            sendRequest("randomUsers&num=" + String.valueOf(10),
                    new SocialRequest(false) {
                        @Override
                        public void onResponse(int statusCode, byte[] data) {
                            super.onResponse(statusCode, data);
                            if (errorCode == 0) {
                                ArrayList<HashMap<String, Object>> list = null;
                                //noinspection unchecked
                                list = (ArrayList<HashMap<String, Object>>) response;
                                if (list != null) {
                                    applyRandomUsers(list);
                                    NotificationCenter.getInstance().postNotification("NotificationCommunityChanged", null, null);
                                }
                            }
                        }
                    }
            );
        }
        return getPlayerIdsByStatus(0);
    }

    /**
     * Parses a JSON object into a HashMap, with ObjectSerializer registered for HashMap. Any parse
     * error gives null instead of an exception. parsedData only supplies the HashMap class.
     */
    protected HashMap<String, Object> parseJson(String json) {
        HashMap<String, Object> parsedData = new HashMap<String, Object>();
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(HashMap.class, new ObjectSerializer());
        Gson gson = gsonb.create();
        HashMap<String, Object> res = null;
        try {
            res = gson.fromJson(json, parsedData.getClass());
        }
        catch (Exception ex) {
        }
        return res;
    }

    /**
     * Hook that parsePlayerList calls with each raw item before parsing its data; it does nothing
     * here.
     */
    protected void onPlayerUpdated(String playerId, HashMap<String, Object> data) {
    }

    /**
     * Each item needs string values for "id" and "data". The data string is parsed as JSON and
     * kept in input order. Items missing either field, or with data that does not parse, are
     * skipped, so the result can be shorter than the input.
     */
    protected ArrayList<HashMap<String, Object>> parsePlayerList(ArrayList<HashMap<String, Object>> response) {
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
        for(HashMap<String, Object> item : response) {
            String playerId = (String) item.get("id");
            String userData = (String) item.get("data");
            if (playerId != null && userData != null) {
                onPlayerUpdated(playerId, item);
                HashMap<String, Object> customData = parseJson(userData);
                if (customData != null) {
                    dataList.add(customData);
                }
            }
        }
        return dataList;
    }

    /**
     * Requests short info for one id; createUserCallback handles the reply.
     */
    protected void fetchShortInfo(String playerId, final Callback callback) {
        sendRequest("userShortInfoGet&userIds=" + playerId, createUserCallback(callback));
    }

    /**
     * Builds the handler used by fetchShortInfo, including the second step of fetchUserInfo.
     * sendFinishedEvent is overridden to do nothing, so the base onResponse posts no finished
     * event. This handler posts it itself on each path, and only after background parsing on
     * success.
     */
    protected SocialRequest createUserCallback(final Callback callback) {
        return new SocialRequest(false) {

            @Override
            public void onResponse(int statusCode, byte[] data) {
                // Posted with true before the reply is handled, separate from the plain finished
                // events that end the request.
                NotificationCenter.getInstance().postNotification("ActionSocRequestFinished", null, true);
                super.onResponse(statusCode, data);
                if(errorCode == 0) {
                    ArrayList<HashMap<String, Object>> response = null;
                    //noinspection unchecked
                    response = (ArrayList<HashMap<String, Object>>) this.response;
                    if(response != null) {
                        deliverList(callback, response);
                    } else {
                        // super.sendFinishedEvent calls the base version, which still posts unless
                        // the request is silent, because the override in this class is empty.
                        super.sendFinishedEvent();
                        errorCode = 67108864;
                        deliverEmpty(callback);
                    }
                } else {
                    super.sendFinishedEvent();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            // Parses on a background thread through AsyncTask and delivers in onPostExecute, so
            // the callback runs on the UI thread.
            protected void deliverList(final Callback callback, final ArrayList<HashMap<String, Object>> response) {
                // parse the player data off the UI thread, report the result on it
                new AsyncTask() {

                    private ArrayList<HashMap<String, Object>> dataSet;

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadRows((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object json) {
                        deliver((Void) json);
                    }

                    protected Void loadRows(Void[] params) {
                        dataSet = parsePlayerList(response);
                        return null;
                    }

                    // On success only the first parsed map is passed on, and an empty result sets
                    // the 67108864 code. deliverEmpty runs on both paths and reports failure only
                    // when errorCode is nonzero. The callback must not be null when data is
                    // present.
                    protected void deliver(Void data) {
                        NotificationCenter.getInstance().postNotification("ActionSocRequestFinished", null, null);
                        HashMap<String, Object> ret = null;
                        if (dataSet.size() > 0) {
                            ret = dataSet.get(0);
                            callback.onSuccess(ret);
                        } else {
                            errorCode = 67108864;
                        }
                        deliverEmpty(callback);
                    }
                }.execute(new Void[0]);
            }

            // Shows the error and calls onFailure only when errorCode is nonzero; with errorCode 0
            // it does nothing.
            protected void deliverEmpty(Callback callback) {
                if(errorCode != 0) {
                    showError(null);
                    if(callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            protected void sendFinishedEvent() {
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if(callback != null) {
                    callback.onFailure();
                }
            }

        };
    }

    /**
     * First step for a player not yet in the roster. The userInfo reply is stored through
     * updatePlayer, then fetchShortInfo runs, so the callback is answered by the second request's
     * handler.
     */
    protected void fetchUserInfo(String playerId, final Callback callback) {
        sendRequest("userInfo&uid=" + playerId,
                new SocialRequest(false) {
                    @Override
                    public void onResponse(int statusCode, byte[] data) {
                        super.onResponse(statusCode, data);
                        if(errorCode == 0) {
                            HashMap<String, Object> response = null;
                            //noinspection unchecked
                            response = (HashMap<String, Object>) this.response;
                            if(response != null) {
                                String playerId = (String)response.get("uid");
                                if(playerId != null) {
                                    updatePlayer(playerId, response);
                                    fetchShortInfo(playerId, callback);
                                } else {
                                    errorCode = 67108864;
                                }
                            } else {
                                errorCode = 67108864;
                            }
                            if(errorCode != 0) {
                                showError(null);
                                if(callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } else if(callback != null) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure() {
                        super.onFailure();
                        if(callback != null) {
                            callback.onFailure();
                        }
                    }
                }
        );
    }

    /**
     * Sends players already in mPlayers straight to fetchShortInfo and unknown ones through
     * fetchUserInfo first. The first branch answers with onFailure without sending anything.
     */
    public void fetchUser(String playerId, Callback callback) {
        if(playerId == mPlayerId) {
            if(callback != null) {
                callback.onFailure();
            }
        } else if(mPlayers.containsKey(playerId)  ) {
            fetchShortInfo(playerId, callback);
        } else {
            fetchUserInfo(playerId, callback);
        }
    }

    /**
     * fast restarts the back-off at 60 seconds; otherwise the index advances and wraps. Example:
     * index 4 (300 s) becomes (4+1)%5 = 0 (60 s).
     */
    protected void updateRetryIndex(boolean fast) {
        if(fast) {
            retryIndex = 0;
        } else {
            retryIndex = (retryIndex + 1) % retryDelays.length;
        }
    }

    /**
     * Posts the whole status map as NotificationSocStatusChanged and asks for fast polling when
     * "invites" is a nonzero numeric string. A missing, non-string or non-numeric value counts as
     * 0, because the parse exception is swallowed.
     */
    protected boolean applyStatus(HashMap<String, Object> data) {
        int invites = 0;
        try {
            invites = Integer.parseInt((String) data.get("invites"));
        } catch (Exception ex) {
        }
        boolean fast = invites != 0;
        NotificationCenter.getInstance().postNotification("NotificationSocStatusChanged", null, data);
        return fast;
    }

    /**
     * Silent status poll that keeps itself alive. Every reply, successful or not, schedules the
     * next poll, and a transport failure resets to the shortest delay. Each outside call starts
     * one more chain.
     */
    public void pollStatus() {
        sendRequest("getStatus&params=rating:invites:posts:blogDate:gifts", new SocialRequest(true) {
            @Override
            public void onResponse(int statusCode, byte[] data) {
                super.onResponse(statusCode, data);
                if (errorCode == 0) {
                    HashMap<String, Object> response = (HashMap<String, Object>) this.response;
                    if (response != null) {
                        boolean fast = applyStatus(response);
                        updateRetryIndex(fast);
                    }
                }
                // Runs even when errorCode is nonzero, so a server error keeps the current delay
                // and polling goes on.
                scheduleRefresh();
            }

            @Override
            public void onFailure() {
                // A failure resets to the shortest delay. super.onFailure would show nothing for
                // this silent request anyway.
                updateRetryIndex(true);
                scheduleRefresh();
            }
        });
    }

    /**
     * Non-silent requests get a timeout of 10000, while silent or callback-less ones get 0, as
     * passed to RequestManager.post. A null callback also uses request type 1. Requests go to
     * whatever mServerUrl holds, so setServerUrl must be called first.
     */
    protected void sendRequest(String request, SocialRequest callback) {
        int timeout = 0;
        if (callback != null && !callback.isSilent()) {
            timeout = 10000;
        }
        int reqType = 1;
        if (callback != null) reqType = callback.getRequestType();
        RequestManager.getInstance().post(mServerUrl, request, timeout, reqType, callback);
    }

    /**
     * Single-thread scheduler used only by scheduleRefresh; reset replaces it.
     */
    protected ScheduledThreadPoolExecutor mScheduler = new ScheduledThreadPoolExecutor(1);

    //region gift code
    public String fetchReferralCode(final Callback callback) {
        // Returns the cached code at once, or null if there is none, and always asks the server
        // again. When a cached code exists the request runs silently, with no busy notification or
        // error dialog. On success, a "code" string in the reply updates the cache, and the
        // callback receives the whole reply data.
        String res = null;
        if (mCustomData.containsKey("myRefferalCode")) {
            res = (String) mCustomData.get("myRefferalCode");
        }
        sendRequest("referralCodeGet", new SocialRequest(res != null) {
            @Override
            public void onResponse(int statusCode, byte[] data) {
                super.onResponse(statusCode, data);
                if (getErrorCode() == 0) {
                    if (callback != null) {
                        if (response instanceof HashMap<?, ?>) {
                            String referralCode = (String) ((HashMap<String, Object>) response).get("code");
                            if (referralCode != null) {
                                mCustomData.put("myRefferalCode", referralCode);
                            }
                        }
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
        return res;
    }

    /**
     * The code is added to the request as given. If the server answers 7001 or 7002, showError
     * uses the warning title.
     */
    public void applyReferralCode(String code, final Callback callback) {
        sendRequest("referralCodeApply&code=" + code, new SocialRequest(false) {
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
     * If the server answers 8001, 8002 or 8003, showError uses the warning title instead of the
     * connection title.
     */
    public void redeemCode(String code, final Callback callback) {
        sendRequest("redeemCodeApply&code=" + code, new SocialRequest(false) {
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
    //endregion

    //region error handling
    public class SocialRequest extends RequestManager.CancellableCallback implements Action {
        /**
         * The reply's "data" value after a successful onResponse. It is left unchanged on error,
         * so subclasses read it only when errorCode is 0.
         */
        protected Object response;
        /**
         * Silent requests post no started or finished notifications, show no dialogs and get
         * timeout 0 from sendRequest.
         */
        protected boolean silent;
        protected int requestType;

        public SocialRequest(boolean silent) {
            this(silent, 2);
        }

        /**
         * Constructing a request already posts ActionSocRequestStarted for non-silent requests, so
         * create one only when it will be sent. The one-argument constructor uses type 2, and
         * syncData uses type 1.
         */
        public SocialRequest(boolean silent, int type) {
            this.silent = silent;
            requestType = type;
            sendStartedEvent();
        }

        protected void sendStartedEvent() {
            if (!silent) {
                NotificationCenter.getInstance().postNotification("ActionSocRequestStarted", null, this);
            }
        }

        @Override
        public void onResponse(int statusCode, byte[] data) {
            // Parses the body through RequestManager.parseResponse and ends the busy state before
            // deciding the outcome. A null reply, or one with an "error" key, first sets the
            // 67108864 code. That code is replaced by the server's number when "error" holds an
            // Integer, while a wrongly typed "error" or "msg" is logged and the 67108864 code
            // stays. Otherwise "data" becomes response and errorCode becomes 0.
            String json = new String(data);
            HashMap<String, Object> reply = RequestManager.getInstance().parseResponse(statusCode, json);
            sendFinishedEvent();
            if (reply == null || reply.containsKey("error")) {
                setErrorCode(67108864);
                Integer errorId = null;
                String serverMsg = null;
                if (reply != null) {
                    try {
                        errorId = (Integer) reply.get("error");
                        if (errorId != null) {
                            setErrorCode(errorId.intValue());
                        }
                        if(reply.containsKey("msg")) {
                            serverMsg = (String) reply.get("msg");
                        }
                    } catch (ClassCastException e) {
                        Log.e("SocialManager", "invalid response");
                    }
                }
                // Silent requests skip every dialog but still leave the error code set for the
                // subclass to read.
                if (!silent) {
                    if (errorId == null) {
                        showError(serverMsg);
                    } else {
                        String title = org.cocos2d.g.c.g().b().getString(R.string.error);
                        String btnTitle = org.cocos2d.g.c.g().b().getString(R.string.buttonOkText);

                        // Error 2 gets a dialog built from resource strings, with the message
                        // chosen by which parameter name appears in the server's msg. If no name
                        // matches, the dialog gets a null message.
                        switch (errorId.intValue()) {
                            case 2:
                                String message = null;
                                if (serverMsg == null) serverMsg = "";
                                if (serverMsg.contains("userNick")) {
                                    message = org.cocos2d.g.c.g().b().getString(R.string.error_missing_name);
                                } else if (serverMsg.contains("companyName")) {
                                    message = org.cocos2d.g.c.g().b().getString(R.string.error_missing_districtname);
                                } else if (serverMsg.contains("code")) {
                                    message = org.cocos2d.g.c.g().b().getString(R.string.empty_code);
                                }
                                AlertDialogHelper.show(title, message, btnTitle, null);
                                break;
                            default:
                                showError(serverMsg);
                                break;
                        }
                    }
                }
            } else {
                response = reply.get("data");
                setErrorCode(0);
            }
        }

        protected void sendFinishedEvent() {
            if (!silent) {
                NotificationCenter.getInstance().postNotification("ActionSocRequestFinished", null, null);
            }
        }

        @Override
        public void onFailure() {
            // A request cancelled through execute fails with no notification or dialog.
            if (!silent && !cancelled) {
                NotificationCenter.getInstance().postNotification("ActionSocRequestFinished", null, null);
                showError((String) null);
            }
        }

        @Override
        public void execute() {
            // Only marks the request cancelled, which silences onFailure. Subclasses that must
            // tell their caller about the cancellation override this method.
            cancelled = true;
        }

        public boolean isSilent() {
            return silent;
        }

        /**
         * Lets the anonymous subclasses call showError(null) with the manager's current errorCode.
         */
        public void showError(String serverMsg) {
            SocialManager.this.showError(serverMsg);
        }

        public int getRequestType() { return requestType; }
    }
    /**
     * Picks a text id and a title id from errorCode and posts them as ActionShowMessage. Unknown
     * codes give networkErrorText, and codes 7001 to 8003 use warningTitleText instead of
     * errorConnection. A non-null server message is added as "text". Nothing is posted until the
     * game controller reports the game loaded, so earlier errors are dropped. Example: errorCode
     * 3003 gives textId soc_E_SRV_FRIEND_ALREADY_PENDING with the title errorConnection.
     */
    public void showError(String serverMsg) {
        HashMap<String, Object> args = new HashMap<String, Object>();

        String textId;
        String title = "errorConnection";
        switch (errorCode) {
            case 1:
                textId = "soc_E_SRV_ERROR";
                break;
            case 2:
                textId = "soc_E_SRV_MISSING_PARAM";
                break;
            case 3:
                textId = "soc_E_SRV_INVALID_PARAM";
                break;
            case 4:
                textId = "soc_E_SRV_USER_NOT_FOUND";
                break;
            case 1000:
                textId = "soc_E_SRV_REG_INVALID_NICK";
                break;
            case 1001:
                textId = "soc_E_SRV_REG_NICK_IN_USE";
                break;
            case 1002:
                textId = "soc_E_SRV_REG_INVALID_COMPANY_NAME";
                break;
            case 3001:
                textId = "error_no_player_with_this_name";
                break;
            case 3002:
                textId = "soc_E_SRV_FRIEND_ALREADY_ADDED";
                break;
            case 3003:
                textId = "soc_E_SRV_FRIEND_ALREADY_PENDING";
                break;
            case 3004:
                textId = "soc_E_SRV_FRIEND_REQUEST_NOT_FOUND";
                break;
            case 3005:
                textId = "soc_E_SRV_FRIEND_TOO_MANY_FRIENDS";
                break;
            case 3006:
                textId = "soc_E_FRIEND_DEL_TIMEOUT";
                break;
            case 4001:
                textId = "soc_E_WALL_USER_NOT_FOUND";
                break;
            case 4002:
                textId = "soc_E_SRV_WALL_MESSAGE_TOO_LONG";
                break;
            case 4003:
                textId = "soc_E_SRV_WALL_POST_BLOCKED_BY_USER";
                break;
            case 4004:
                textId = "soc_E_SRV_WALL_POST_BLOCKED_BY_SYS";
                break;
            case 4005:
                textId = "soc_E_SRV_WALL_INVALID_MESSAGE";
                break;
            case 5001:
                textId = "soc_E_GIFT_USER_NOT_FOUND";
                break;
            case 5002:
                textId = "soc_E_GIFT_USER_IS_NOT_YOUR_FRIEND";
                break;
            case 5003:
                textId = "soc_E_SRV_GIFT_INVALID_GIFT_CODE";
                break;
            case 5004:
                textId = "soc_E_SRV_GIFT_BLOCKED_BY_USER";
                break;
            case 5005:
                textId = "soc_E_SRV_GIFT_BLOCKED_BY_SYS";
                break;
            case 5006:
                textId = "soc_E_SRV_GIFT_TOO_MANY_GIFTS";
                break;
            case 5007:
                textId = "soc_E_GIFT_INVALID_MESSAGE";
                break;
            case 5008:
                textId = "soc_E_GIFT_MESSAGE_TOO_LONG";
                break;
            case 6001:
                textId = "soc_E_SRV_VOTE_USER_ALREADY_VOTED";
                break;
            case 67108864:
                textId = "soc_E_CONN_FAILED";
                break;
            case 7001:
                title = "warningTitleText";
                textId = "soc_E_SRV_REFERRAL_ALREADY_APPLIED";
                break;
            case 7002:
                title = "warningTitleText";
                textId = "invalid_referral_code";
                break;
            case 8001:
                title = "warningTitleText";
                textId = "invalid_gift_code";
                break;
            case 8002:
                title = "warningTitleText";
                textId = "soc_E_SRV_REDEEM_ALREADY_USED";
                break;
            case 8003:
                title = "warningTitleText";
                textId = "soc_E_SRV_REDEEM_EXPIRED";
                break;
        default:
                textId = "networkErrorText";
            break;
        }

        args.put("textId", textId);
        if(serverMsg != null) {
            args.put("text", serverMsg);
        }
        args.put("titleId", title);
        if(ServiceLocator.getGameController().isGameLoaded())
            NotificationCenter.getInstance().postNotification("ActionShowMessage", null, args);
    }
    //endregion

    public void setServerUrl(String url) { mServerUrl = url; }
    public String getServerUrl() { return mServerUrl; }
}
