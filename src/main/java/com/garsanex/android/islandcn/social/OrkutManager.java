/*
 * Sends the game's Orkut posts through one OrkutService kept in OrkutServiceHolder, which
 * getService creates on first use. Both updateRegistration and uploadPhoto go through submit.
 * submit treats an AuthException as not signed in: it clears the authorized flag and opens
 * OrkroidAuthActivity, and the post is not retried. The first successful submit after that sets
 * the flag and passes a Runnable calling connectOrkut on the session info to c.g().d().a.
 */
package com.garsanex.android.islandcn.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.orkut.client.api.AuthException;
import com.google.orkut.client.api.OrkutService;
import com.google.orkut.client.api.ServiceRequest;
import com.google.orkut.orkroid.OrkroidAuthActivity;
import com.google.orkut.orkroid.OrkutServiceHolder;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * The game's Orkut posts, through the Orkut service shared in OrkutServiceHolder. A post made
 * before the service is authorized opens the Orkut sign-in page (OrkroidAuthActivity); the first
 * post that goes through marks the player as connected to Orkut.
 */
public class OrkutManager {
    /**
     * Kept only in memory: false at start, set by a successful submit, cleared by an AuthException
     * or by clearAccessToken.
     */
    private static boolean authorized = false;

    public interface OrkutCallback {
        void onComplete();
    }

    private static OrkutService getService() {
        OrkutService service = OrkutServiceHolder.getService();
        if (service == null) {
            service = new OrkutService();
            OrkutServiceHolder.setService(service);
        }
        return service;
    }

    public static boolean isLoggedIn() {
        return authorized;
    }

    /**
     * Dropping the holder's service makes the next getService create a fresh one.
     */
    public static void clearAccessToken() {
        authorized = false;
        OrkutServiceHolder.setService(null);
    }

    /**
     * Posts an activity with the message and description; the callback runs once it is posted.
     * firstPost marks the post the game makes when the player first connects.
     */
    public static void updateRegistration(String message, String description, OrkutCallback callback, boolean firstPost) {
        // The callback runs only when submit returns true; after an AuthException it is never
        // called.
        if (submit(new ServiceRequest().put("message", message).put("description", description)) && callback != null) {
            callback.onComplete();
        }
    }

    public static void uploadPhoto(Bitmap photo, String caption) {
        submit(new ServiceRequest().put("photo", photo).put("caption", caption));
    }

    private static boolean submit(ServiceRequest request) {
        try {
            getService().submit(request);
        } catch (AuthException e) {
            authorized = false;
            Activity activity = org.cocos2d.g.c.g().b();
            activity.startActivity(new Intent(activity, OrkroidAuthActivity.class));
            return false;
        }
        // Only the change from not authorized to authorized reports the connection, so
        // connectOrkut is requested once per sign-in rather than for every post.
        if (!authorized) {
            authorized = true;
            org.cocos2d.g.c.g().d().a(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getSessionInfo().connectOrkut();
                }
            });
        }
        return true;
    }
}
