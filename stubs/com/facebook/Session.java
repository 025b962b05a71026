/*
 * Stand-in for the session of the Facebook SDK 3 (Facebook's sign-in service cannot be reached
 * here). A session is built for an application id, opened by openForPublish and closed by
 * closeAndClearTokenInformation; each change of state goes to the status callbacks on the main
 * thread. Opening makes an access token for this device's user and keeps it in the app's
 * preferences, so a session built later starts as CREATED_TOKEN_LOADED until it is closed. No login
 * screen is shown and nothing is sent.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Session {
    private static final String PREFS = "com.facebook.session";
    private static final String SAVED_SESSION = "com.facebook.session.saved";

    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private final SharedPreferences tokenCache;
    private final String applicationId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;

    private Session(Context context, SharedPreferences tokenCache, String applicationId, String accessToken) {
        this.tokenCache = tokenCache != null ? tokenCache : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.applicationId = applicationId;
        this.accessToken = accessToken;
        state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * @return the session saveSession put into bundle, or null if it holds none
     */
    public static Session restoreSession(Context context, SharedPreferences tokenCache, StatusCallback callback, Bundle bundle) {
        Bundle saved = bundle.getBundle(SAVED_SESSION);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context, tokenCache, saved.getString("applicationId"), saved.getString("accessToken"));
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null) {
            return;
        }
        Bundle saved = new Bundle();
        saved.putString("applicationId", session.applicationId);
        saved.putString("accessToken", session.accessToken);
        bundle.putBundle(SAVED_SESSION, saved);
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public synchronized boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Opens the session for publishing. The user of this device is signed in at
     * once; without an activity or an application id the login fails.
     */
    public void openForPublish(OpenRequest request) {
        synchronized (this) {
            if (isClosed()) {
                throw new FacebookException("Cannot open a closed session");
            }
            if (request.callback != null) {
                addCallback(request.callback);
            }
            // The SDK throws UnsupportedOperationException when a session that is already open is
            // opened again; this stub just returns.
            if (isOpened()) {
                return;
            }
            if (request.activity == null || applicationId == null) {
                setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login failed: no activity or application id"));
                return;
            }
            if (accessToken == null) {
                accessToken = UUID.randomUUID().toString();
                tokenCache.edit().putString("token:" + applicationId, accessToken).commit();
            }
            // The SDK moves through OPENING first, so its callbacks see that state before OPENED;
            // here they see only OPENED.
            setState(SessionState.OPENED, null);
        }
    }

    /**
     * The stand-in opens without a login screen, so no activity result belongs to a session
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public synchronized void closeAndClearTokenInformation() {
        tokenCache.edit().remove("token:" + applicationId).commit();
        accessToken = null;
        if (!isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    /**
     * Id of the user of this device, made at the first login and kept across sessions
     */
    synchronized String getUserId() {
        String userId = tokenCache.getString("userId", null);
        if (userId == null) {
            userId = String.valueOf(100000000L + new Random().nextInt(900000000));
            tokenCache.edit().putString("userId", userId).commit();
        }
        return userId;
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<StatusCallback> copy;
                synchronized (callbacks) {
                    copy = new ArrayList<StatusCallback>(callbacks);
                }
                for (StatusCallback callback : copy) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * A token kept from an earlier login for this application id is loaded into the session
         */
        public Session build() {
            SharedPreferences cache = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The SDK falls back to the application id in the manifest's metadata when none is
            // set; here it stays null, so opening fails.
            return new Session(context, cache, applicationId, cache.getString("token:" + applicationId, null));
        }
    }

    public static class OpenRequest {
        private final Activity activity;
        /**
         * Kept but never read; no permission is checked or granted here.
         */
        private List<String> permissions;
        private SessionLoginBehavior loginBehavior;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Kept for the request; the stand-in has no single sign-on to suppress
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
