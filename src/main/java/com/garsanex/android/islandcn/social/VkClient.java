/*
 * Keeps the VK access token under vkToken in the ApplicationPrefsFile preferences, plus an
 * in-memory authFailed flag. A player counts as logged in only with a stored token and no failed
 * sign-in. postScreenshot signs in through authorizeAndPost when needed and then posts through
 * postToWall. When a post goes out, postScreenshot clears the failure and reports connectVK.
 * postToWall never signs in by itself, so a token must be stored before it is called.
 */
package com.garsanex.android.islandcn.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.sharing.auth.listener.AuthListener;
import com.sharing.vk.VkApi;

/**
 * The game's VK client, over the VK SDK (VkApi). Signing in asks the SDK for an access token for
 * the login address (R.string.urlToMarket_vk_auth); wall posts go to the SDK with that token.
 * The token is kept in the preferences until logout or a failed sign-in.
 */
public class VkClient {
    private static final String PREFS = "ApplicationPrefsFile";
    private static final String TOKEN_KEY = "vkToken";

    private static VkClient instance;
    /**
     * Set by a sign-in error in postScreenshot; cleared by logout, markPosted or a new token.
     * While it is true, isLoggedIn is false and postToWall refuses even with a stored token.
     */
    private static boolean authFailed = false;

    /**
     * synchronized, so two threads asking at once get the same instance; the instance itself holds
     * no fields, since all data is static.
     */
    public static synchronized VkClient getInstance() {
        if (instance == null) {
            instance = new VkClient();
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        return org.cocos2d.g.c.g().b().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getToken() {
        return getPreferences().getString(TOKEN_KEY, null);
    }

    public boolean isTokenValid(String token) {
        // Empty tokens never match. Once authorizeAndPost has stored the SDK's token, that same
        // token passes this check.
        return token != null && token.length() > 0 && token.equals(getToken());
    }

    public static boolean isLoggedIn() {
        return !authFailed && getToken() != null;
    }

    public static void setAuthFailed(boolean failed) {
        authFailed = failed;
    }

    /**
     * clearToken also forgets the access token, so the next post signs in again.
     */
    public static void logout(boolean clearToken) {
        // The failure is cleared even when the token is kept, so a stored token counts again.
        authFailed = false;
        if (clearToken) {
            getPreferences().edit().remove(TOKEN_KEY).commit();
        }
    }

    /**
     * A wall post that went out proves the token, so a failed sign-in before it no longer counts.
     */
    public static void markPosted() {
        authFailed = false;
    }

    /**
     * A signed-in player goes on at once with the token "tokenOk". Otherwise the SDK signs in for
     * the login address; the listener receives its token, or its error.
     */
    public static void authorizeAndPost(String message, String loginUrl, Bitmap bitmap, boolean quiet, final AuthListener listener) {
        if (isLoggedIn()) {
            // The placeholder is not a real token, so listeners must accept it before checking
            // isTokenValid, as postScreenshot does.
            listener.onComplete("tokenOk");
            return;
        }
        VkApi.authorize(loginUrl, new AuthListener() {
            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void onComplete(String token) {
                // The token is stored before the listener runs, so a listener that reads the
                // preferences already sees it.
                getPreferences().edit().putString(TOKEN_KEY, token).commit();
                authFailed = false;
                listener.onComplete(token);
            }
        });
    }

    /**
     * Posts the message, the link (with attachLink) and the picture with the token. Returns false
     * without a signed-in player or when the SDK refuses the post.
     */
    public static boolean postToWall(String message, String link, Bitmap bitmap, boolean quiet, boolean attachLink) {
        String token = getToken();
        if (authFailed || token == null) {
            return false;
        }
        // A null message is sent as empty text; the link is sent only with attachLink and is
        // otherwise null.
        return VkApi.wallPost(token, message != null ? message : "", attachLink ? link : null, bitmap);
    }

    /**
     * needsLogin signs in first (the first VK post); a signed-in player posts at once.
     */
    public static void postScreenshot(final String name, final String description, final Bitmap bitmap, final boolean quiet, final boolean attachLink, boolean needsLogin) {
        final String link = IslandGameManager.localizeId(R.string.urlToMarket_vk_post);
        // needsLogin forces the SDK sign-in even when a token is already stored.
        if (needsLogin || !isLoggedIn()) {
            authorizeAndPost(name, IslandGameManager.localizeId(R.string.urlToMarket_vk_auth), bitmap, quiet, new AuthListener() {
                @Override
                public void onError(int code, String message) {
                    // A sign-in error only sets the flag; nothing is posted.
                    setAuthFailed(true);
                }

                @Override
                public void onComplete(String token) {
                    // Name and description are joined with a newline, e.g. "Port" and "Level 3"
                    // post as two lines.
                    if (token != null && (token.equals("tokenOk") || getInstance().isTokenValid(token))
                            && postToWall(name + "\n" + description, link, bitmap, quiet, attachLink)) {
                        markPosted();
                        ServiceLocator.getSessionInfo().connectVK();
                    }
                }
            });
        } else if (postToWall(name + "\n" + description, link, bitmap, quiet, attachLink)) {
            markPosted();
            ServiceLocator.getSessionInfo().connectVK();
        }
    }
}
