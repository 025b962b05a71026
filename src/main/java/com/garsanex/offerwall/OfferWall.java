/*
 * Public entry point: init builds one static instance that sets up DeviceInfo, and getInstance
 * returns it, or null before init or after a failed init. requestOffers passes the stored user id
 * on to OfferLoader, and the track methods record numbered events through a shared EventTracker.
 * When sendEvents is set and earlier events are still stored, the tracker is created at startup so
 * its timer resends them; otherwise it is created on the first tracked event.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONException;

public final class OfferWall {

    private static OfferWall instance = null;
    private static EventTracker eventTracker = null;

    private String userId;
    private OfferLoader offerLoader = null;
    private Context context;

    private OfferWall(Context ctx, String appId, String userId, String p, boolean sendEvents) throws JSONException {
        this.context = ctx;
        this.userId = userId;
        this.offerLoader = new OfferLoader();

        // The arguments map across names: userId becomes DeviceInfo's secret and p becomes its
        // guid, so the user id goes into the request hash.
        DeviceInfo.init(context, appId, userId, p);

        if (sendEvents) {
            SharedPreferences sp = this.context.getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);
            String oldEvents  = sp.getString("EventsList", "");

            // eventTracker is static, so a later init keeps an existing tracker instead of
            // starting another timer.
            if (eventTracker == null && !oldEvents.equals("")) {
                eventTracker = new EventTracker(this.context, oldEvents);
            }
        }
    }

    public static OfferWall getInstance() {
        return instance;
    }

    /**
     * Only JSONException, from corrupt stored events, is caught; the instance is then null.
     */
    public static void init(Context context, String appId, String userId, String p, boolean sendEvents) {
        try {
            instance = new OfferWall(context, appId, userId, p, sendEvents);
        } catch(JSONException e){
            instance = null;
            e.printStackTrace();
        }
    }

    public void requestOffers(Hashtable<String,String> params, OfferListener _listener) {
        offerLoader.requestOffers(_listener, params, userId);
    }

    /**
     * Creates the tracker on first use; JSON errors from corrupt stored events or bad parameters
     * are only logged.
     */
    public void trackEvent(String eventId, Hashtable<String,String> eventParams) {
        if (eventTracker == null) {
            eventTracker = new EventTracker(context);
        }
        try {
            eventTracker.trackEvent(eventId, eventParams);
        } catch (JSONException ex) {
            Log.e("EVENT", "Bad params");
        }
    }

    /**
     * Level events use id "0" with the level as a string; start uses "1" with no parameters.
     */
    public void trackLevel(Integer level) {
        Hashtable<String,String> params = new Hashtable<String, String>();
        params.put("level", level.toString());
        trackEvent("0", params);
    }

    public void trackStart() {
        trackEvent("1", null);
    }

    /**
     * Payments use id "2" with summa as Double.toString, e.g. 4.99 is sent as summa=4.99.
     */
    public void trackPayment(Double summa) {
        Hashtable<String,String> params = new Hashtable<String, String>();
        params.put("summa", summa.toString());
        trackEvent("2", params);
    }
}
