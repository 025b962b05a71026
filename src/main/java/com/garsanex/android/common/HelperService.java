/*
 * A bound service that receives Messenger messages. A what of 0 stops the service. Any other code
 * goes, with the bundle's "params" HashMap, to RequestHandler.dispatch, and codes it rejects fall
 * through to the default Handler.
 */
package com.garsanex.android.common;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.HashMap;

public class HelperService extends Service {
    /**
     * The handler is bound to the Looper of the thread that constructs the service.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    private RequestHandler commandHandler = new RequestHandler(this);

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(getClass().getSimpleName(), "onBind()");
        return messenger.getBinder();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            bundle = msg.getData();

            Log.v("HelperService", String.format("message.what = %d", msg.what));

            if (msg.what == 0) {
                stopSelf();

            } else {
                // A missing "params" entry passes null to dispatch.
                if (!commandHandler.dispatch(msg.what, (HashMap) bundle.get("params"))) {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
