/*
 * Defines the service's operations as an IInterface with a local-only Stub. The service extends
 * Stub, which registers itself under the descriptor, and clients turn the IBinder they are bound
 * with back into the interface through asInterface. Because asInterface only queries the local
 * interface, it gives null for a binder from another process.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * FzService's binder. FzService runs in the game's own process, so a bound view gets the service's
 * own Stub back from asInterface; there is no cross-process proxy.
 */
public interface FzServiceInterface extends IInterface {
    boolean isLoggedIn() throws RemoteException;

    /**
     * The portal's session cookies, each as a Set-Cookie header value.
     */
    List<String> getCookies() throws RemoteException;

    String getHost() throws RemoteException;

    void addListener(FzServiceListener listener) throws RemoteException;

    void removeListener(FzServiceListener listener) throws RemoteException;

    void resetCookies() throws RemoteException;

    boolean isAlive() throws RemoteException;

    void onResume() throws RemoteException;

    void onPause() throws RemoteException;

    boolean isPaused() throws RemoteException;

    abstract class Stub extends Binder implements FzServiceInterface {
        private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface hand this same
            // object back.
            attachInterface(this, DESCRIPTOR);
        }

        public static FzServiceInterface asInterface(IBinder binder) {
            // A null binder gives null, and so does a binder not registered under this descriptor.
            return binder == null ? null : (FzServiceInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
