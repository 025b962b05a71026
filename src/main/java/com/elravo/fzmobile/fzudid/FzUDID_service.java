/*
 * Answers identifier lookups from other apps. onBind returns a binder that holds the value this
 * app has stored for the host named in the intent extra. Every transaction replies with the
 * caller's int echoed back, followed by that value.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FzUDID_service extends Service
{
    private static class FzBinder extends android.os.Binder
    {
        private String mFzUDID;
        
        public FzBinder(Context context, Intent intent)
        {
            SharedPreferences prefs = context.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0);
            String host = intent.getStringExtra(FZUDID_HOST_KEY);
            // Read once at bind time; null when nothing is stored for that host.
            mFzUDID = prefs.getString(FzUDID_manager.getKeyForHost(host), null);
            Logger.getLogger("FzUDID_manager").log(Level.FINE, "Loading fzudid from " + context.getPackageName() + " store " + mFzUDID);
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        {
            // The transaction code is ignored; FzUDID_manager compares the echoed int before it
            // reads the string.
            reply.writeInt(data.readInt());
            reply.writeString(mFzUDID);
            
            return true;
        }
    }
    
    public final static String FZUDID_PERMISSION = "com.elravo.fzmobile.permission.GETFZUDID";
    public final static String FZUDID_GET_ACTION = "com.elravo.fzmobile.GETFZUDID";
    public final static String FZUDID_HOST_KEY = "fzudid_host";
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Any other action gets a plain Binder with default transaction handling and no
        // identifier.
        return FZUDID_GET_ACTION.equals(intent.getAction()) ? new FzBinder(this, intent) : new Binder();
    }
}
