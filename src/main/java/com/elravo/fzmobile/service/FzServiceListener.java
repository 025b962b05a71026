/*
 * Has the same shape as the service interface: listeners extend Stub, which registers itself under
 * its own descriptor, and asInterface recovers the local listener from a binder or gives null.
 * Error types reach onError as plain ints.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What FzService tells the views bound to it. FzService runs in the game's own process, so the
 * listener is handed over as it is; there is no cross-process proxy.
 */
public interface FzServiceListener extends IInterface {
    /**
     * The player is logged in to the portal.
     */
    void onInit() throws RemoteException;

    void onPushTokenUpdated() throws RemoteException;

    /**
     * 1 connect timeout, 2 login refused, 3 host down, 4 input/output error, 5 no network.
     */
    void onError(int type) throws RemoteException;

    abstract class Stub extends Binder implements FzServiceListener {
        private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceListener";

        public Stub() {
            // Registering under the descriptor lets asInterface return this same listener object.
            attachInterface(this, DESCRIPTOR);
        }

        public static FzServiceListener asInterface(IBinder binder) {
            return binder == null ? null : (FzServiceListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
