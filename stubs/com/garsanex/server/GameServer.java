/*
 * Stand-in for the game's own servers, which cannot be had here: the signed game and social
 * endpoint (/ep.php: registration, friends, user info, status polling, island data, backups,
 * sync, referral and redeem codes, walls, gifts, leaderboards, votes, lottery tickets, payments,
 * warning, crash and statistics reports), the more-games list (/ourgames.php), event images
 * (/images/<name>), the news page (/blog), the offer wall (/di.php), the install tracker
 * (/install.php) and the share pings (/action.php). A plain HTTP server on the loopback port of the game's setting server_url
 * (RequestManager.getServerUrl). It checks every signed request with the client's secret and formula
 * (RequestManager.buildParams), keeps its state in memory per instance, users keyed by the
 * device's udid, and answers each action from that state:
 * hash=md5(json + secret)&json={"rand":"<echo>","data":...}, or {"rand":...,"error":n,"msg":...}.
 */
package com.garsanex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class GameServer {
    /** The secret the client signs with (RequestManager) and checks replies with. */
    public static final String SECRET = "YOUR_REQUEST_SECRET";

    private static final int LEADERBOARD_SIZE = 250;
    private static final int BACKUPS_KEPT = 20;

    /** A refused request: the error code and message of the reply. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One device, and once registered, one player. */
    private static class User {
        String udid;
        String uid;
        String nick;
        String company;
        String avatar;
        int likes;
        String shortInfo;
        String referralCode;
        String referredBy;
        HashMap<String, Long> values = new HashMap<String, Long>();
        /** The other player's uid and this player's side of the tie: 1 friend, 2 asked, 3 asked by. */
        LinkedHashMap<String, Integer> relations = new LinkedHashMap<String, Integer>();
        ArrayList<HashMap<String, Object>> wall = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> gifts = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> backups = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> payments = new HashMap<String, Object>();
        HashSet<String> redeemed = new HashSet<String>();
        HashSet<String> votes = new HashSet<String>();
        /** How many of the server's events and commands this device was handed on its syncs. */
        int eventsSent;
        int actionsSent;
    }

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final Random random = new Random();

    private final HashMap<String, User> devices = new HashMap<String, User>();
    private final HashMap<String, User> players = new HashMap<String, User>();
    private final HashMap<String, HashMap<String, Object>> pendingGifts = new HashMap<String, HashMap<String, Object>>();
    private final HashSet<String> committedGifts = new HashSet<String>();
    private final HashMap<String, String> tickets = new HashMap<String, String>();
    private final HashMap<String, ArrayList<HashMap<String, Object>>> redeemCodes = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    private final LinkedHashMap<String, Long> games = new LinkedHashMap<String, Long>();
    private final HashMap<String, byte[]> images = new HashMap<String, byte[]>();
    private final ArrayList<HashMap<String, Object>> reports = new ArrayList<HashMap<String, Object>>();
    private final ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
    private final ArrayList<HashMap<String, Object>> offers = new ArrayList<HashMap<String, Object>>();
    private final ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
    private int nextUid = 1;
    private int nextId = 1;
    private long lastBackupDate;
    private String blogDate;
    private String blogNews;

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server with empty state on the loopback port of the given address, the value of the
     * game's setting server_url (for example "http://localhost:8080").
     */
    public static GameServer start(String serverUrl) throws IOException {
        int port = URI.create(serverUrl).getPort();
        return new GameServer(port < 0 ? 80 : port);
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** An image served under /images/<name>, for example "events/halloween.png". */
    public synchronized void putImage(String name, byte[] data) {
        images.put(name, data);
    }

    /** A code players can redeem once each; the reply hands them the actions. */
    public synchronized void addRedeemCode(String code, ArrayList<HashMap<String, Object>> actions) {
        redeemCodes.put(code, actions);
    }

    /**
     * Starts an event for every player: each device is handed it once, in the reply to its next
     * profile sync, as {eventId, type, timeEnd, lifeCounter, displayable, icon, options, ...}.
     */
    public synchronized void addEvent(HashMap<String, Object> event) {
        events.add(event);
    }

    /**
     * An offer of the offer wall, which every device is handed when it asks for offers:
     * {name, description, cost, amount, appURL, iconURL, maxTimesToDisplay[, windowTitle, terms, buttonText]}.
     */
    public synchronized void addOffer(HashMap<String, Object> offer) {
        offers.add(offer);
    }

    /** A command ({action, ...}) every device is handed once, in the reply to its next sync. */
    public synchronized void pushAction(HashMap<String, Object> action) {
        actions.add(action);
    }

    /** The blog's latest post and its date, which the status poll answers as blogDate. */
    public synchronized void setBlogDate(String date, String news) {
        blogDate = date;
        blogNews = news;
    }

    /**
     * What was reported or pinged so far, oldest first: each entry has "kind" (install, share,
     * warnReport, crashReport, stat, bin, abuse, events, payment) and the fields that came with it.
     */
    public synchronized ArrayList<HashMap<String, Object>> getReports() {
        return new ArrayList<HashMap<String, Object>>(reports);
    }

    /**
     * Sends one signed action as the device udid would, as another player beside the game, and
     * returns the reply's json, for example send("friend-1", "register&userNick=Ann&companyName=Bay&avatarId=2").
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> send(String udid, String data) {
        String rand = String.valueOf(100000000 + random.nextInt(900000000));
        String tail = data + "&imsi=&uniq=" + udid + "&guid=" + udid + "&version=1&ver=1&saveID=&signHash=0";
        String body = "udid=" + udid + "&imei=0&rand=" + rand + "&hash=" + md5(SECRET + udid + "0" + tail + rand)
                + "&action=" + tail;
        String reply = answerSigned(body, "localhost:" + getPort());
        return gson.fromJson(reply.substring(reply.indexOf("&json=") + 6), HashMap.class);
    }

    //region transport
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), Charset.defaultCharset());
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/images/")) {
                byte[] image = image(path.substring("/images/".length()));
                if (!signedGet(query == null ? "" : query)) {
                    respond(exchange, 403, "bad hash".getBytes());
                } else if (image == null) {
                    respond(exchange, 404, "not found".getBytes());
                } else {
                    respond(exchange, 200, image);
                }
            } else if (path.equals("/install.php") || path.equals("/action.php")) {
                ping(path.equals("/install.php") ? "install" : "share", query == null ? "" : query);
                respond(exchange, 200, "ok".getBytes());
            } else if (path.equals("/blog")) {
                respond(exchange, 200, blog().getBytes(Charset.defaultCharset()));
            } else if (path.equals("/di.php")) {
                String reply = offerWall(query == null ? body : query);
                if (reply == null) {
                    respond(exchange, 403, "bad hash".getBytes());
                } else {
                    respond(exchange, 200, reply.getBytes(Charset.defaultCharset()));
                }
            } else if (path.equals("/ep.php") || path.equals("/ourgames.php")) {
                String text = body.length() > 0 ? body : (query == null ? "" : query);
                respond(exchange, 200, answerSigned(text, host).getBytes(Charset.defaultCharset()));
            } else {
                respond(exchange, 404, "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, String.valueOf(e).getBytes());
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /**
     * A signed request is udid=&imei=&rand=&hash=&action=<action>[&k=v...]&<device info>, and
     * hash = md5(secret + udid + imei + everything after "action=" + rand).
     */
    private synchronized String answerSigned(String text, String host) {
        int split = text.indexOf("&action=");
        HashMap<String, String> head = parseParams(split < 0 ? text : text.substring(0, split));
        String rand = head.containsKey("rand") ? head.get("rand") : "";
        if (split < 0) {
            return reply(rand, null, 3, "missing parameter action");
        }
        String tail = text.substring(split + "&action=".length());
        String expected = md5(SECRET + head.get("udid") + head.get("imei") + tail + rand);
        if (!expected.equals(head.get("hash"))) {
            return reply(rand, null, 1, "bad hash");
        }
        int end = tail.indexOf('&');
        String action = end < 0 ? tail : tail.substring(0, end);
        HashMap<String, String> params = parseParams(tail);
        try {
            return reply(rand, act(action, params, device(head.get("udid")), host), 0, null);
        } catch (Refusal e) {
            return reply(rand, null, e.code, e.getMessage());
        }
    }

    private String reply(String rand, Object data, int error, String msg) {
        LinkedHashMap<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("rand", rand);
        if (error != 0) {
            reply.put("error", error);
            reply.put("msg", msg);
        } else if (data != null) {
            reply.put("data", data);
        }
        String json = ascii(gson.toJson(reply));
        return "hash=" + md5(json + SECRET) + "&json=" + json;
    }
    //endregion

    //region actions
    private Object act(String action, HashMap<String, String> p, User me, String host) throws Refusal {
        switch (action) {
            case "register":
                return register(me, p.get("userNick"), p.get("companyName"), p.get("avatarId"));
            case "friendRequestAdd":
                return addFriend(player(me), p.get("userNick"));
            case "friendRequestAnswer":
                return answerFriend(player(me), p.get("friendId"), p.get("answer"));
            case "friendRemove":
                removeFriend(player(me), p.get("friendId"));
                return null;
            case "friendList": {
                User user = player(me);
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (String uid : user.relations.keySet()) {
                    list.add(info(players.get(uid), user, "uid"));
                }
                return list;
            }
            case "randomUsers":
                return randomUsers(player(me), toInt(p.get("num")));
            case "userInfo":
                return info(other(p.get("uid")), me, "uid");
            case "userShortInfoGet": {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (String uid : String.valueOf(p.get("userIds")).split("[:,]")) {
                    User user = players.get(uid);
                    if (user != null && user.shortInfo != null) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("id", uid);
                        item.put("data", user.shortInfo);
                        list.add(item);
                    }
                }
                return list;
            }
            case "userShortInfoSave":
                player(me).shortInfo = required(p, "json");
                return null;
            case "getStatus":
                return status(player(me), String.valueOf(p.get("params")).split(":"));
            case "userFullInfoSave":
                saveBackup(me, required(p, "json"), String.valueOf(p.get("meta")));
                return null;
            case "userFullInfoList": {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (HashMap<String, Object> backup : me.backups) {
                    HashMap<String, Object> item = new HashMap<String, Object>(backup);
                    item.remove("json");
                    list.add(0, item);
                }
                return list;
            }
            case "userFullInfoGet":
                for (HashMap<String, Object> backup : me.backups) {
                    if (backup.get("date").equals(p.get("date"))) {
                        return backup.get("json");
                    }
                }
                throw new Refusal(3, "no backup of date " + p.get("date"));
            case "sync": {
                for (String key : p.keySet()) {
                    setValue(me, key, p.get(key));
                }
                HashMap<String, Object> handed = new HashMap<String, Object>();
                handed.put("events", new ArrayList<HashMap<String, Object>>(events.subList(me.eventsSent, events.size())));
                handed.put("actions", new ArrayList<HashMap<String, Object>>(actions.subList(me.actionsSent, actions.size())));
                me.eventsSent = events.size();
                me.actionsSent = actions.size();
                return handed;
            }
            case "referralCodeGet":
                return referralCode(player(me));
            case "referralCodeApply":
                applyReferralCode(player(me), required(p, "code"));
                return null;
            case "redeemCodeApply":
                return redeem(player(me), required(p, "code"));
            case "wallMessageList":
                return wall(other(p.get("uid")));
            case "wallMessageAdd":
                addWallMessage(player(me), p.get("uid"), p.get("text"));
                return null;
            case "wallMessageDelete":
                deleteWallMessage(player(me), p.get("messageId"));
                return null;
            case "wallMessageAbuse": {
                User user = player(me);
                if (findMessage(p.get("messageId")) == null) {
                    throw new Refusal(3, "no message " + p.get("messageId"));
                }
                report("abuse", user.udid, p, "messageId", "text");
                return null;
            }
            case "giftAdd":
                return addGift(player(me), p.get("uid"), p.get("giftCode"));
            case "giftCommit":
                return commitGifts(player(me), String.valueOf(p.get("giftIds")).split(":"));
            case "giftList": {
                User user = player(me);
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (HashMap<String, Object> gift : user.gifts) {
                    list.add(0, new HashMap<String, Object>(gift));
                }
                if ("1".equals(p.get("remove"))) {
                    user.gifts.clear();
                }
                return list;
            }
            case "leaderboard":
                return leaderboard(required(p, "leaderboardId"), toInt(p.get("pos")), toInt(p.get("num")));
            case "leaderboardUserRank": {
                User user = player(me);
                ArrayList<User> ranked = ranking(required(p, "leaderboardId"));
                int pos = ranked.indexOf(user) + 1;
                HashMap<String, Object> rank = new HashMap<String, Object>();
                rank.put("pos", pos == 0 || pos > LEADERBOARD_SIZE ? LEADERBOARD_SIZE + 1 : pos);
                return rank;
            }
            case "vote":
                vote(player(me), other(p.get("uid")), p.get("type"), toInt(p.get("value")));
                return null;
            case "lottoTicketsRegister":
                return registerTickets(me, required(p, "tickets"));
            case "staticAndroid":
                return acceptPayments(me, required(p, "data"));
            case "warnReport":
                report(action, me.udid, p, "mes", "type");
                return null;
            case "crashReport":
                report(action, me.udid, p, "vercode", "data", "info", "save");
                return null;
            case "stat":
            case "bin":
                report(action, me.udid, p, p.keySet().toArray(new String[0]));
                return null;
            case "mg":
                return moreGames(required(p, "proj"), toInt(p.get("vercode")), host);
            default:
                throw new Refusal(3, "unknown action " + action);
        }
    }

    private User device(String udid) {
        User user = devices.get(udid);
        if (user == null) {
            user = new User();
            user.udid = udid;
            devices.put(udid, user);
        }
        return user;
    }

    private static User player(User me) throws Refusal {
        if (me.uid == null) {
            throw new Refusal(4, "user not registered");
        }
        return me;
    }

    private User other(String uid) throws Refusal {
        User user = players.get(uid);
        if (user == null) {
            throw new Refusal(4, "user not found " + uid);
        }
        return user;
    }

    private static String required(HashMap<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        if (value == null || value.length() == 0) {
            throw new Refusal(2, "missing parameter " + key);
        }
        return value;
    }

    private User findByNick(String nick) {
        for (User user : players.values()) {
            if (user.nick.equalsIgnoreCase(nick)) {
                return user;
            }
        }
        return null;
    }

    /** A new device gets the next uid; a registered one keeps its uid and changes its profile. */
    private HashMap<String, Object> register(User me, String nick, String company, String avatar) throws Refusal {
        if (nick == null || nick.trim().length() == 0) {
            throw new Refusal(2, "missing parameter userNick");
        }
        if (company == null || company.trim().length() == 0) {
            throw new Refusal(2, "missing parameter companyName");
        }
        User owner = findByNick(nick);
        if (owner != null && owner != me) {
            throw new Refusal(1001, "nick in use");
        }
        if (me.uid == null) {
            me.uid = String.valueOf(nextUid++);
            players.put(me.uid, me);
        }
        me.nick = nick;
        me.company = company;
        me.avatar = avatar == null ? "0" : avatar;
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("uid", me.uid);
        return data;
    }

    /** The public record of user as viewer sees it, its id under idKey ("uid" or "userId"). */
    private HashMap<String, Object> info(User user, User viewer, String idKey) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(idKey, user.uid);
        data.put("userNick", user.nick);
        data.put("companyName", user.company);
        data.put("avatarId", user.avatar);
        Integer status = viewer.relations.get(user.uid);
        data.put("status", status == null ? 0 : status);
        data.put("totalMoney", String.valueOf(value(user, "money")));
        data.put("exp", String.valueOf(value(user, "exp")));
        return data;
    }

    private HashMap<String, Object> addFriend(User me, String nick) throws Refusal {
        User friend = nick == null ? null : findByNick(nick);
        if (friend == null || friend == me) {
            throw new Refusal(3001, "no player named " + nick);
        }
        Integer status = me.relations.get(friend.uid);
        if (status != null && status == 1) {
            throw new Refusal(3002, "already friends");
        }
        if (status != null && status == 2) {
            throw new Refusal(3003, "request already sent");
        }
        if (status != null && status == 3) {
            // both asked: they are friends
            me.relations.put(friend.uid, 1);
            friend.relations.put(me.uid, 1);
        } else {
            me.relations.put(friend.uid, 2);
            friend.relations.put(me.uid, 3);
        }
        return info(friend, me, "userId");
    }

    /** Answer 2 turns the request down; any other answer makes the two friends. */
    private HashMap<String, Object> answerFriend(User me, String friendId, String answer) throws Refusal {
        Integer status = me.relations.get(friendId);
        if (status == null || status != 3) {
            throw new Refusal(3004, "no request from " + friendId);
        }
        User friend = players.get(friendId);
        if ("2".equals(answer)) {
            me.relations.remove(friendId);
            friend.relations.remove(me.uid);
        } else {
            me.relations.put(friendId, 1);
            friend.relations.put(me.uid, 1);
        }
        return info(friend, me, "userId");
    }

    private void removeFriend(User me, String friendId) throws Refusal {
        if (me.relations.remove(friendId) == null) {
            throw new Refusal(3, "not a friend " + friendId);
        }
        players.get(friendId).relations.remove(me.uid);
    }

    private ArrayList<HashMap<String, Object>> randomUsers(User me, int num) {
        ArrayList<User> others = new ArrayList<User>();
        for (User user : players.values()) {
            if (user != me && !me.relations.containsKey(user.uid)) {
                others.add(user);
            }
        }
        Collections.shuffle(others, random);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < others.size() && i < num; i++) {
            list.add(info(others.get(i), me, "uid"));
        }
        return list;
    }

    /** Counts as strings, as the client reads them: requests waiting, gifts waiting, likes, wall posts. */
    private HashMap<String, Object> status(User me, String[] names) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (String name : names) {
            if (name.equals("invites")) {
                int invites = 0;
                for (Integer status : me.relations.values()) {
                    if (status == 3) {
                        invites++;
                    }
                }
                data.put(name, String.valueOf(invites));
            } else if (name.equals("gifts")) {
                data.put(name, String.valueOf(me.gifts.size()));
            } else if (name.equals("rating")) {
                data.put(name, String.valueOf(me.likes));
            } else if (name.equals("posts")) {
                data.put(name, String.valueOf(me.wall.size()));
            } else if (name.equals("blogDate") && blogDate != null) {
                data.put(name, blogDate);
            }
        }
        return data;
    }

    /** The news page: the latest post under its date. */
    private synchronized String blog() {
        return "<html><body>" + (blogDate == null ? "" : "<h3>" + blogDate + "</h3><p>" + blogNews + "</p>") + "</body></html>";
    }

    /** meta is "md5:<md5 of json>[,key:value...]"; the pairs are kept with the backup and its date. */
    private void saveBackup(User me, String json, String meta) throws Refusal {
        HashMap<String, Object> backup = new HashMap<String, Object>();
        for (String pair : meta.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                backup.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        if (!md5(json).equals(backup.remove("md5"))) {
            throw new Refusal(3, "json does not match its md5");
        }
        for (String key : backup.keySet()) {
            setValue(me, key, (String) backup.get(key));
        }
        // dates are seconds, one backup each
        lastBackupDate = Math.max(System.currentTimeMillis() / 1000, lastBackupDate + 1);
        backup.put("date", String.valueOf(lastBackupDate));
        backup.put("json", json);
        me.backups.add(backup);
        if (me.backups.size() > BACKUPS_KEPT) {
            me.backups.remove(0);
        }
    }

    /** Whole numbers sent with sync or a backup's meta; the leaderboards rank by them. */
    private static void setValue(User me, String key, String value) {
        try {
            me.values.put(key, Long.parseLong(value));
        } catch (NumberFormatException e) {
        }
    }

    private HashMap<String, Object> referralCode(User me) {
        if (me.referralCode == null) {
            String code;
            do {
                code = Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
            } while (findByReferralCode(code) != null);
            me.referralCode = code;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("code", me.referralCode);
        return data;
    }

    private User findByReferralCode(String code) {
        for (User user : players.values()) {
            if (code.equalsIgnoreCase(user.referralCode)) {
                return user;
            }
        }
        return null;
    }

    private void applyReferralCode(User me, String code) throws Refusal {
        User referrer = findByReferralCode(code);
        if (referrer == null || referrer == me) {
            throw new Refusal(7002, "invalid referral code");
        }
        if (me.referredBy != null) {
            throw new Refusal(7001, "referral already applied");
        }
        me.referredBy = referrer.uid;
    }

    private HashMap<String, Object> redeem(User me, String code) throws Refusal {
        ArrayList<HashMap<String, Object>> actions = redeemCodes.get(code);
        if (actions == null) {
            throw new Refusal(8001, "invalid code");
        }
        if (!me.redeemed.add(code)) {
            throw new Refusal(8002, "code already used");
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("actions", actions);
        return data;
    }

    /** Newest first, each with its author's current name and exp. */
    private ArrayList<HashMap<String, Object>> wall(User owner) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> message : owner.wall) {
            HashMap<String, Object> item = info(players.get(message.get("uid")), owner, "uid");
            item.put("id", message.get("id"));
            item.put("text", message.get("text"));
            item.put("ctime", message.get("ctime"));
            list.add(0, item);
        }
        return list;
    }

    private void addWallMessage(User me, String uid, String text) throws Refusal {
        User owner = players.get(uid);
        if (owner == null) {
            throw new Refusal(4001, "user not found " + uid);
        }
        if (text == null || text.trim().length() == 0) {
            throw new Refusal(4005, "empty message");
        }
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("id", String.valueOf(nextId++));
        message.put("uid", me.uid);
        message.put("owner", owner.uid);
        message.put("text", text);
        message.put("ctime", String.valueOf(System.currentTimeMillis() / 1000));
        owner.wall.add(message);
    }

    private HashMap<String, Object> findMessage(String messageId) {
        for (User user : players.values()) {
            for (HashMap<String, Object> message : user.wall) {
                if (message.get("id").equals(messageId)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** The wall's owner and the message's author may delete it. */
    private void deleteWallMessage(User me, String messageId) throws Refusal {
        HashMap<String, Object> message = findMessage(messageId);
        if (message == null || !(me.uid.equals(message.get("uid")) || me.uid.equals(message.get("owner")))) {
            throw new Refusal(4006, "unable to delete message " + messageId);
        }
        players.get(message.get("owner")).wall.remove(message);
    }

    /** A gift to a friend waits as a transaction until the sender commits it. */
    private HashMap<String, Object> addGift(User me, String uid, String giftCode) throws Refusal {
        User friend = players.get(uid);
        if (friend == null) {
            throw new Refusal(5001, "user not found " + uid);
        }
        Integer status = me.relations.get(uid);
        if (status == null || status != 1) {
            throw new Refusal(5002, "not your friend " + uid);
        }
        if (giftCode == null || giftCode.length() == 0) {
            throw new Refusal(5003, "invalid gift code");
        }
        String id = String.valueOf(nextId++);
        HashMap<String, Object> gift = new HashMap<String, Object>();
        gift.put("id", id);
        gift.put("uid", me.uid);
        gift.put("to", uid);
        gift.put("giftCode", giftCode);
        pendingGifts.put(id, gift);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("id", id);
        return data;
    }

    /** Delivers the sender's pending gifts; ids already delivered are confirmed again. */
    private ArrayList<String> commitGifts(User me, String[] ids) {
        ArrayList<String> committed = new ArrayList<String>();
        for (String id : ids) {
            HashMap<String, Object> gift = pendingGifts.get(id);
            if (gift != null && me.uid.equals(gift.get("uid"))) {
                pendingGifts.remove(id);
                HashMap<String, Object> delivered = new HashMap<String, Object>(gift);
                delivered.remove("to");
                delivered.put("ctime", String.valueOf(System.currentTimeMillis() / 1000));
                delivered.put("isTaken", false);
                players.get(gift.get("to")).gifts.add(delivered);
                committedGifts.add(me.uid + ":" + id);
                committed.add(id);
            } else if (committedGifts.contains(me.uid + ":" + id)) {
                committed.add(id);
            }
        }
        return committed;
    }

    private long value(User user, String category) {
        if (category.equals("friends")) {
            int count = 0;
            for (Integer status : user.relations.values()) {
                if (status == 1) {
                    count++;
                }
            }
            return count;
        }
        Long value = user.values.get(category);
        return value == null ? 0 : value;
    }

    private ArrayList<User> ranking(final String category) throws Refusal {
        if (!category.matches("luxury|exp|money|awards|friends|accuracy")) {
            throw new Refusal(3, "unknown leaderboard " + category);
        }
        ArrayList<User> ranked = new ArrayList<User>(players.values());
        Collections.sort(ranked, (a, b) -> {
            int cmp = Long.compare(value(b, category), value(a, category));
            return cmp != 0 ? cmp : Integer.compare(Integer.parseInt(a.uid), Integer.parseInt(b.uid));
        });
        return ranked;
    }

    /** The players ranked pos (from 1) to pos + num - 1, within the first 250. */
    private ArrayList<HashMap<String, Object>> leaderboard(String category, int pos, int num) throws Refusal {
        ArrayList<User> ranked = ranking(category);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = Math.max(pos, 1); i < pos + num && i <= ranked.size() && i <= LEADERBOARD_SIZE; i++) {
            User user = ranked.get(i - 1);
            HashMap<String, Object> entry = new HashMap<String, Object>();
            entry.put("pos", i);
            entry.put("uid", user.uid);
            entry.put("userNick", user.nick);
            entry.put("companyName", user.company);
            entry.put("avatarId", user.avatar);
            entry.put("value", String.valueOf(value(user, category)));
            list.add(entry);
        }
        return list;
    }

    /** One vote of each type for each player; the value is added to the player's likes. */
    private void vote(User me, User target, String type, int value) throws Refusal {
        if (!me.votes.add(target.uid + ":" + type)) {
            throw new Refusal(6001, "already voted");
        }
        target.likes += value;
    }

    /** Each ticket, by its order id, gets a number once. */
    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> registerTickets(User me, String json) throws Refusal {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (Object item : parseList(json)) {
            Object orderId = item instanceof Map ? ((Map<String, Object>) item).get("orderId") : null;
            if (orderId != null) {
                String key = me.udid + ":" + orderId;
                if (!tickets.containsKey(key)) {
                    tickets.put(key, String.valueOf(nextId++));
                }
                HashMap<String, Object> ticket = new HashMap<String, Object>();
                ticket.put("orderId", String.valueOf(orderId));
                ticket.put("ticketId", tickets.get(key));
                list.add(ticket);
            }
        }
        return list;
    }

    /** Every payment with an order id is kept and accepted. */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> acceptPayments(User me, String json) throws Refusal {
        ArrayList<String> accepted = new ArrayList<String>();
        for (Object item : parseList(json)) {
            if (item instanceof Map && ((Map<String, Object>) item).get("orderID") != null) {
                String orderId = String.valueOf(((Map<String, Object>) item).get("orderID"));
                if (!me.payments.containsKey(orderId)) {
                    me.payments.put(orderId, item);
                    HashMap<String, Object> entry = new HashMap<String, Object>((Map<String, Object>) item);
                    entry.put("kind", "payment");
                    entry.put("udid", me.udid);
                    reports.add(entry);
                }
                accepted.add(orderId);
            }
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("accepted", accepted);
        return data;
    }

    private ArrayList<?> parseList(String json) throws Refusal {
        try {
            ArrayList<?> list = gson.fromJson(json, ArrayList.class);
            if (list != null) {
                return list;
            }
        } catch (RuntimeException e) {
        }
        throw new Refusal(3, "not a JSON list");
    }

    /** The other games that asked this server for the list, each at the newest build it reported. */
    private ArrayList<HashMap<String, Object>> moreGames(String proj, int vercode, String host) {
        Long build = games.get(proj);
        games.put(proj, build == null ? vercode : Math.max(build, vercode));
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (String game : games.keySet()) {
            if (!game.equals(proj)) {
                HashMap<String, Object> entry = new HashMap<String, Object>();
                entry.put("package", game);
                entry.put("name", game);
                entry.put("latestBuild", games.get(game));
                entry.put("iconUrl", "http://" + host + "/images/" + game + ".png");
                list.add(entry);
            }
        }
        return list;
    }

    private void report(String kind, String udid, HashMap<String, String> p, String... keys) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put("kind", kind);
        entry.put("udid", udid);
        for (String key : keys) {
            if (p.containsKey(key)) {
                entry.put(key, p.get(key));
            }
        }
        reports.add(entry);
    }
    //endregion

    //region plain endpoints
    /**
     * An image the server was handed, else the game's own art of that name: the names the game asks
     * for are the paths of its event art (an event's icon, its handler's icon).
     */
    private synchronized byte[] image(String name) {
        byte[] image = images.get(name);
        if (image == null && org.cocos2d.g.c.a != null) {
            try (java.io.InputStream in = org.cocos2d.g.c.a.getAssets().open(name)) {
                image = in.readAllBytes();
            } catch (IOException e) {
                // neither: not found
            }
        }
        return image;
    }

    /** A GET signed like a POST, its query udid=&imei=&rand=&hash=&action=...; */
    private static boolean signedGet(String query) {
        int split = query.indexOf("&action=");
        if (split < 0) {
            return false;
        }
        HashMap<String, String> head = parseParams(query.substring(0, split));
        String tail = query.substring(split + "&action=".length());
        return md5(SECRET + head.get("udid") + head.get("imei") + tail + head.get("rand")).equals(head.get("hash"));
    }

    private synchronized void ping(String kind, String query) {
        HashMap<String, String> p = parseParams(query);
        HashMap<String, Object> entry = new HashMap<String, Object>(p);
        entry.put("kind", kind);
        reports.add(entry);
    }

    /**
     * The offer wall signs md5(appId:appVer:country:andID:lang:devName:os:devType:flags:secret:rand)
     * and checks the reply's md5(json + secret), sent as hash=<md5>&json=<json>: the offers added,
     * and no money (no offer is ever completed here).
     */
    private synchronized String offerWall(String query) {
        HashMap<String, String> p = parseParams(query);
        String signed = p.get("appId") + ":" + p.get("appVer") + ":" + p.get("country") + ":" + p.get("andID") + ":"
                + p.get("lang") + ":" + p.get("devName") + ":" + p.get("os") + ":" + p.get("devType") + ":"
                + p.get("flags") + ":" + SECRET + ":" + p.get("rand");
        if (!md5(signed).equals(p.get("hash"))) {
            return null;
        }
        String json;
        if ("events".equals(p.get("action"))) {
            report("events", p.get("udid"), p, "items");
            json = "{}";
        } else {
            json = "{\"offer\":" + ascii(gson.toJson(offers)) + ",\"money\":[]}";
        }
        return "hash=" + md5(json + SECRET) + "&json=" + json;
    }
    //endregion

    //region helpers
    /**
     * Splits k=v pairs on '&'. Values are sent both URL-encoded and raw, so a value that starts
     * with '{' or '[' runs to the end of its JSON and is kept as sent; others are URL-decoded.
     * The first of a repeated key wins.
     */
    private static HashMap<String, String> parseParams(String text) {
        HashMap<String, String> raw = parseRaw(text);
        for (String key : raw.keySet()) {
            String value = raw.get(key);
            if (!value.startsWith("{") && !value.startsWith("[")) {
                try {
                    raw.put(key, URLDecoder.decode(value, Charset.defaultCharset()));
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return raw;
    }

    private static HashMap<String, String> parseRaw(String text) {
        HashMap<String, String> params = new HashMap<String, String>();
        int i = 0;
        int n = text.length();
        while (i <= n) {
            int start = i;
            while (i < n && text.charAt(i) != '=' && text.charAt(i) != '&') {
                i++;
            }
            String key = text.substring(start, i);
            String value = "";
            if (i < n && text.charAt(i) == '=') {
                int valueStart = ++i;
                if (i < n && (text.charAt(i) == '{' || text.charAt(i) == '[')) {
                    i = skipJson(text, i);
                }
                while (i < n && text.charAt(i) != '&') {
                    i++;
                }
                value = text.substring(valueStart, i);
            }
            if (key.length() > 0 && !params.containsKey(key)) {
                params.put(key, value);
            }
            i++;
        }
        return params;
    }

    private static int skipJson(String text, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return i + 1;
            }
        }
        return i;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Non-ASCII characters as \\uXXXX, so the reply's bytes and its hash do not depend on a charset. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Lowercase hex md5 of the text's bytes in the default charset, as the client computes it. */
    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    //endregion
}
