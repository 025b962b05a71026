// Stand-in for the Funzay portal's sign-in (the portal is an outside service that cannot be
// reached): every login is refused, so FzService stays logged out and retries with its back-off.
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.exceptions.LoginFailedException;

import java.io.IOException;
import java.net.URI;

class LoginManager {
    LoginManager(Context context, GameValuesProvider provider) {
    }

    void login(URI host) throws LoginFailedException, IOException {
        throw new LoginFailedException("portal sign-in is not available: " + host);
    }
}
