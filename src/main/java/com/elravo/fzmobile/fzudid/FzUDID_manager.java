/*
 * Resolves one identifier per host: sync first looks in this app's preferences and, if nothing is
 * stored there, asks every installed service that answers the get action. It binds to those
 * services one at a time, collects each answer and keeps the most frequent one. Readiness lives in
 * static fields shared by all instances, so each sync resets it, and getFzUDID, setNewFzUDID and
 * waitForData all depend on the lookup finishing. Control alternates between startService and
 * onServiceConnected until no matching service is left. The winner is then stored and threads
 * waiting on mutex are woken.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FzUDID_manager implements ServiceConnection
{
    
    public final static String PREFS_NAME = "funzay_prefs";
    public final static String PREF_KEY = "fzudid";
    
    /**
     * Guards changes to mInitialized and is the monitor waitForData sleeps on; every place that
     * sets mInitialized to true also calls notifyAll on it.
     */
    private final static Object mutex = new Object();
    
    /**
     * Counts how many services returned each identifier; an identifier answered by three services
     * maps to 3.
     */
    private Map<String, Integer> mReceivedFzUDIDs;
    final private Random mRandom;
    
    /**
     * Becomes true only when one of the matched services belongs to this app's own package; if the
     * queue runs out while it is still false, the lookup ends in an IllegalStateException.
     */
    private boolean serviceChecked;
    
    private String mHost;
    
    static private boolean mInitialized;
    /**
     * Static, so every caller sees the value from the latest sync or setNewFzUDID, whichever host
     * that was for.
     */
    static private String FzUDID = null;
    
    /**
     * Services still to be asked; startService removes each entry before binding to it, so the
     * list shrinks by one per step.
     */
    private List<ResolveInfo> mMatchingIntents;
    final private Context mContext;
    
    private final Logger logger = Logger.getLogger(getClass().getName());
    
    private FzUDID_manager(Context context, String host)
    {
        mContext = context;
        mRandom = new Random();
        mReceivedFzUDIDs = new HashMap<String, Integer>();
        mHost = host;
        // Each new manager marks the shared state not ready, so getFzUDID throws until this lookup
        // finishes.
        synchronized (mutex)
        {
            mInitialized = false;
        }
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        try
        {
            Parcel _data = Parcel.obtain();
            // A fresh random number per call; the service must echo it back as the first int of
            // the reply, which ties the reply to this request.
            int randomSeq = mRandom.nextInt();
            _data.writeInt(randomSeq);
            
            Parcel _reply = Parcel.obtain();
            service.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
            // Rewinds the request parcel so the number just written can be read back and compared
            // with the echoed one.
            _data.setDataPosition(0);
            if (_data.readInt() == _reply.readInt())
            {
                String receivedFzUDID = _reply.readString();
                if (receivedFzUDID != null)
                {
                    logger.log(Level.FINE, "Received fzudid: " + receivedFzUDID);
                    // Tallies the answer: the first sighting stores 1 and each repeat adds one.
                    if(mReceivedFzUDIDs.containsKey(receivedFzUDID))
                        mReceivedFzUDIDs.put(receivedFzUDID, mReceivedFzUDIDs.get(receivedFzUDID) + 1);
                    else
                        mReceivedFzUDIDs.put(receivedFzUDID, 1);   
                }
            }
            _data.recycle();
        }
        catch (RemoteException e)
        {
            logger.log(Level.FINE, "Error occured on getting fzudid from service", e);
        }
        
        // The connection is dropped after one exchange, and the next service is tried even when
        // the transaction failed, so one failing service does not stop the chain.
        mContext.unbindService(this);
        
        startService();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Do nothing
    }
    
    /**
     * Writes the current static FzUDID, not a parameter, under the per-host key; commit writes
     * synchronously.
     */
    static private void storeFzUDID(Context context, String host)
    {
        Logger.getLogger(FzUDID_manager.class.getSimpleName()).log(Level.INFO, "Loading fzudid saving to store");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(getKeyForHost(host), FzUDID);
        editor.commit();
    }

    static public String getKeyForHost(String host)
    {
        // Keys are per host, e.g. host "123" gives "fzudid:123".
        return PREF_KEY + ":" + host;
    }
    
    /**
     * Advances the lookup by one step: it binds to the next queued service or, once the queue is
     * empty, picks the result and releases waiters.
     */
    private void startService()
    {
        if (!mMatchingIntents.isEmpty())
        {
            ResolveInfo ri = mMatchingIntents.get(0);
            mMatchingIntents.remove(ri);
            
            logger.log(Level.FINE, "Trying service " + ri.loadLabel(mContext.getPackageManager()));
            
            if(mContext.getPackageName().equals(ri.serviceInfo.packageName))
            {
                serviceChecked = true;
            }
            
            ServiceInfo si = ri.serviceInfo;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(si.applicationInfo.packageName, si.name));
            intent.setAction(FzUDID_service.FZUDID_GET_ACTION);
            intent.putExtra(FzUDID_service.FZUDID_HOST_KEY, mHost);
            // When binding is refused no callback will arrive, so the next service is tried at
            // once by recursion.
            if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
            {
                startService();
            }
        }
        else
        {
            if(!serviceChecked)
            {
                onServiceNotRegistered();
            }
            
            // Sets the static FzUDID only when at least one answer arrived; otherwise the value
            // read by sync stays in place.
            getMostFrequentFzUDID();
            if (FzUDID == null)
            {
                logger.log(Level.FINE, "FzUDID not found locally");
            }
            else
            {
                storeFzUDID(mContext, mHost);
            }
            
            synchronized (mutex)
            {
                mInitialized = true;
                mutex.notifyAll();
            }
        }
    }
    
    /**
     * Orders keys by descending count in mReceivedFzUDIDs, so a TreeMap built with it puts the
     * most frequent identifier first.
     */
    private class ValueComparator implements Comparator<Object> {

        @Override
        public int  compare(final Object o1,final Object o2) {
            return mReceivedFzUDIDs.get(o1) < mReceivedFzUDIDs.get(o2) ? 1 : (mReceivedFzUDIDs.get(o1) == mReceivedFzUDIDs.get(o2)) ? 0 : -1 ;
        }
    }

    private void getMostFrequentFzUDID()
    {
        if(mReceivedFzUDIDs.isEmpty() == false)
        {
            TreeMap<Object, Integer> sortedMap = new TreeMap<Object, Integer>(new ValueComparator());
            sortedMap.putAll(mReceivedFzUDIDs);
            // Example: counts {a=1, b=3} sort as b then a, so b is chosen.
            FzUDID = (String) sortedMap.firstKey();
        }
    }

    static public String getFzUDID() throws FzNotReadyException
    {
        // Throws instead of returning while a lookup is pending; once ready, null means no
        // identifier was found locally or from any service.
        if (mInitialized == false)
        {
            throw new FzNotReadyException("FzUDID didn't initialized");
        }
        return FzUDID;
    }
    
    public static void setNewFzUDID(Context context, String fzudid, URI uri) throws FzNotReadyException
    {
        // Requires isInitialized; the value goes into the static field and is stored under the key
        // hostForURI gives, the same key sync(Context, URI) reads.
        if(isInitialized() == false)
            throw new FzNotReadyException("You can store new fzUDID only after trying to find it in local storage");
        FzUDID = fzudid;
        storeFzUDID(context, hostForURI(uri));
    }
    
    static public boolean isInitialized()
    {
        return mInitialized;
    }
    
    static public void sync(Context context, URI uri)
    {
        // Converts the URI to the same host key form that setNewFzUDID uses.
        sync(context, hostForURI(uri));
    }
    
    static public void sync(Context context, String host)
    {
        try
        {
            // getPermissionInfo throws NameNotFoundException when no installed package defines the
            // permission; this becomes an IllegalStateException before any manager is created.
            PackageManager pm = context.getPackageManager();
            pm.getPermissionInfo(FzUDID_service.FZUDID_PERMISSION, PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Application does not define permission " + FzUDID_service.FZUDID_PERMISSION);
        }
        
        FzUDID_manager manager = new FzUDID_manager(context, host);
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String stored = prefs.getString(getKeyForHost(host), null);
        // The stored value, or null, becomes the shared result right away; a service lookup
        // started below may replace it.
        FzUDID = stored;
        if (stored == null)
        {
            PackageManager pm = context.getPackageManager();
            Intent serviceIntent = new Intent(FzUDID_service.FZUDID_GET_ACTION);
            // Every installed service, in this app or another, that declares the get action is
            // queued to be asked.
            manager.mMatchingIntents = pm.queryIntentServices(serviceIntent, 0);
            manager.logger.log(Level.FINE, manager.mMatchingIntents.size() + " services matches FzUDID");
            
            if (manager.mMatchingIntents != null)
            {
                // Starts the chain; this call returns as soon as the first bind is requested, and
                // the result arrives later through onServiceConnected.
                manager.serviceChecked = false;
                manager.startService();
            }
            else
            {
                onServiceNotRegistered();
            }
            
        }
        else
        {
            manager.logger.log(Level.FINE, "FzUDID found in local storage: " + FzUDID);
            // Found locally: the state is ready at once and waiters are woken without any binding.
            synchronized (mutex)
            {
                mInitialized = true;
                mutex.notifyAll();        
            }
        }
    }
    
    public static void onServiceNotRegistered()
    {
        // Always throws, so callers never continue past it.
        throw new IllegalStateException("Service "
                + "com.elravo.fzmobile.fzudid.FzUDID_service"
                + " not registered in manifest");
    }
    
    /**
     * Blocks until some sync finishes, re-checking under the lock so a notifyAll between the check
     * and the wait is not missed. Interruptions are ignored and the wait resumes.
     * ServiceConnection callbacks are delivered on the main thread, so waiting there would keep
     * the lookup from finishing.
     */
    public static void waitForData()
    {
        while (isInitialized() == false)
        {
            synchronized (mutex)
            {
                if (isInitialized() == false)
                {
                    try
                    {
                        mutex.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }
    
    public static String hostForURI(URI uri)
    {
        // The key is the decimal String.hashCode of the whole URI text: the same text always gives
        // the same key, and the key may be negative, e.g. "-42".
        return Integer.toString(uri.toString().hashCode());
    }
}
