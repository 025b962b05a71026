/*
 * Abstracts the Facebook login: authorize starts it from an activity with the requested
 * permissions and a callback, and onActivityResult takes the activity's results back to the
 * session.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * A Facebook login the portal asks for (command "fbconnect").
 */
public interface FacebookSession {
    void authorize(Activity activity, String[] permissions, FacebookAuthCallback callback);

    /**
     * The token of the last successful authorize, or null.
     */
    String getAccessToken();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
