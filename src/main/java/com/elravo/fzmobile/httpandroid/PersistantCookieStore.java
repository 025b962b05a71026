/*
 * Keeps cookies both in memory and in SharedPreferences. The constructor loads every saved entry
 * and drops the expired ones, each add or removal writes through to the preferences, and reads
 * come from the in-memory map. Each entry is saved under the same name, domain and path key it has
 * in the map, with the cookie encoded as JSON, which keeps the two stores in step. The public
 * methods are synchronized, so one store can be shared between threads.
 */
package com.elravo.fzmobile.httpandroid;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cookies kept in the SharedPreferences, so the portal's session outlives the process. Cookies
 * are told apart by name, domain and path.
 */
public class PersistantCookieStore implements CookieStore {
    private static final String PREFS_NAME = "CookiePrefsFile";

    private final SharedPreferences prefs;
    /**
     * A linked map keeps insertion order, so getCookies returns cookies in the order their keys
     * were first stored; replacing a cookie keeps its position.
     */
    private final LinkedHashMap<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

    public PersistantCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Every preference value is treated as a cookie; entries that do not parse are skipped but
        // stay in the file.
        for (Object value : prefs.getAll().values()) {
            Cookie cookie = decode(String.valueOf(value));
            if (cookie != null) {
                cookies.put(key(cookie), cookie);
            }
        }
        // Drops cookies that expired while the app was not running, from both memory and the
        // preferences.
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        String key = key(cookie);
        // Adding an expired cookie deletes any stored cookie with the same key, which is how a
        // server removes a cookie.
        if (cookie.isExpired(new Date())) {
            cookies.remove(key);
            prefs.edit().remove(key).commit();
        } else {
            cookies.put(key, cookie);
            // commit writes synchronously, so the cookie is on disk before addCookie returns.
            prefs.edit().putString(key, encode(cookie)).commit();
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate over it while other threads add cookies.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<Cookie> it = cookies.values().iterator(); it.hasNext();) {
            Cookie cookie = it.next();
            if (cookie.isExpired(date)) {
                // Removing through the iterator avoids a ConcurrentModificationException; all
                // preference removals go into one editor, committed once.
                editor.remove(key(cookie));
                it.remove();
                cleared = true;
            }
        }
        editor.commit();
        return cleared;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        prefs.edit().clear().commit();
    }

    private static String key(Cookie cookie) {
        // A cookie named sid with domain d and path / gets the key "sid|d|/"; a null part appears
        // as "null".
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private static String encode(Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            // With no expiry key the cookie is a session cookie, and decode restores it without an
            // expiry date.
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            json.put("secure", cookie.isSecure());
            return json.toString();
        } catch (Exception e) {
            // On failure an empty string is stored; decode turns it into null, so it is skipped at
            // the next load.
            return "";
        }
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // The name is required, and an entry without it is unreadable; the other fields fall
            // back to null, or to false for secure.
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            if (json.has("expiry")) {
                cookie.setExpiryDate(new Date(json.getLong("expiry")));
            }
            cookie.setSecure(json.optBoolean("secure"));
            return cookie;
        } catch (Exception e) {
            return null;
        }
    }
}
