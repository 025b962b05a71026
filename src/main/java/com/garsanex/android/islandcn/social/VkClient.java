package com.garsanex.android.islandcn.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.sharing.auth.listener.AuthListener;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

/**
 * The game's VK client. Signing in fetches an access token from the login address (the setting
 * R.string.urlToMarket_vk_auth); wall posts go with that token to R.string.urlToMarket_vk_post.
 * The token is kept in the preferences until logout or a failed sign-in.
 */
public class VkClient {
    private static final String PREFS = "ApplicationPrefsFile";
    private static final String TOKEN_KEY = "vkToken";

    private static VkClient instance;
    private static boolean authFailed = false;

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
     * A signed-in player goes on at once with the token "tokenOk". Otherwise the login address is
     * asked for a token, which the listener receives; a failed request reports error -1.
     */
    public static void authorizeAndPost(String message, String loginUrl, Bitmap bitmap, boolean quiet, final AuthListener listener) {
        if (isLoggedIn()) {
            listener.onComplete("tokenOk");
            return;
        }
        RequestManager.getInstance().get(loginUrl, "", 10000, 1, new RequestManager.RequestCallback() {
            @Override
            public void onResponse(int requestId, byte[] response) {
                final String token = response != null ? new String(response).trim() : "";
                if (token.length() > 0) {
                    getPreferences().edit().putString(TOKEN_KEY, token).commit();
                    authFailed = false;
                }
                org.cocos2d.g.c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(token);
                    }
                });
            }

            @Override
            public void onData(ByteArrayOutputStream accumulatedResponse) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void onFailure() {
                org.cocos2d.g.c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(-1, "login failed");
                    }
                });
            }
        });
    }

    /**
     * Sends the post (message, link and the picture as base64 PNG) with the token. Returns false
     * without a signed-in player, true once the post is on its way.
     */
    public static boolean postToWall(String message, String link, Bitmap bitmap, boolean quiet, boolean attachLink) {
        String token = getToken();
        if (authFailed || token == null) {
            return false;
        }
        StringBuilder data = new StringBuilder(200);
        data.append("wallPost&token=").append(URLEncoder.encode(token));
        data.append("&message=").append(URLEncoder.encode(message != null ? message : ""));
        if (attachLink && link != null) {
            data.append("&link=").append(URLEncoder.encode(link));
        }
        if (bitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            data.append("&photo=").append(URLEncoder.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        }
        RequestManager.getInstance().post(IslandGameManager.localizeId(R.string.urlToMarket_vk_post), data.toString(), 10000, 1, null);
        return true;
    }

    /**
     * needsLogin signs in first (the first VK post); a signed-in player posts at once.
     */
    public static void postScreenshot(final String name, final String description, final Bitmap bitmap, final boolean quiet, final boolean attachLink, boolean needsLogin) {
        final String link = IslandGameManager.localizeId(R.string.urlToMarket_vk_post);
        if (needsLogin || !isLoggedIn()) {
            authorizeAndPost(name, IslandGameManager.localizeId(R.string.urlToMarket_vk_auth), bitmap, quiet, new AuthListener() {
                @Override
                public void onError(int code, String message) {
                    setAuthFailed(true);
                }

                @Override
                public void onComplete(String token) {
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
