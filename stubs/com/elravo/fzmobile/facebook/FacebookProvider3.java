// Stand-in for the Facebook login the portal asks for (Facebook sign-in is an outside service):
// every authorize fails, so the portal's page gets a null token.
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

public class FacebookProvider3 implements FacebookSession {
    @Override
    public void authorize(Activity activity, String[] permissions, FacebookAuthCallback callback) {
        callback.onError();
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
