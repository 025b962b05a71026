/*
 * Collects analytics events into a JSON array stored under EventsList in the OfferWallEvents
 * preferences and posts the whole array to the server's di.php after the device query string.
 * trackEvent reloads the stored list, appends the event, saves it and sends at once, while a timer
 * also sends the array once, 15 seconds after construction. The stored list is cleared only when a
 * response containing "hash" arrives, so events pile up and are resent until then. events and
 * urlParams are static and shared by all instances.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.garsanex.android.common.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventTracker
{
    private static JSONArray events = new JSONArray();
    private Context context;
    private static String urlParams;

    private Timer timer = null;

    public EventTracker(Context context) {
        this.context = context;
        if (timer == null) {
            timer = new Timer();
            // The 600000 ms period never takes effect because FlushTask cancels itself after its
            // first run.
            timer.schedule(new FlushTask(), 15000, 600000);
        }
    }

    /**
     * Restores the array saved by an earlier session so the timer's flush can resend it.
     */
    public EventTracker(Context context, String savedEvents) throws JSONException {
        events = new JSONArray(savedEvents);
        this.context = context;
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new FlushTask(), 15000, 600000);
        }
    }

    private class FlushTask extends TimerTask {
        @Override
        public void run() {
            sendEvents(events);
            cancel();
        }
    }

    /**
     * Runs the request on a new thread so the caller never waits; the array is serialized and
     * URL-encoded as the items parameter. Failures are only logged and leave the stored list as it
     * was.
     */
    private void sendEvents(final JSONArray events) {
        if (events == null || events.equals("")){
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    String deviceParams = DeviceInfo.buildRequestUrl();
                    urlParams = deviceParams + "&action=events&items=" + URLEncoder.encode(events.toString(), "UTF-8");

                    Log.i("OFFER", "URLParams: " + urlParams);

                    String url = RequestManager.getServerUrl(context) + "/di.php?";
                    String response = HttpHelper.sendRequest(url, urlParams, 15000, 30000);
                    if (response != null && response.contains("hash")) {
                        SharedPreferences prefs = context.getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.clear();
                        editor.commit();
                    }
                } catch (Exception e) {
                    Log.e("OFFEREvents", "Sending events failed");
                }
            }
        }).start();
    }

    /**
     * Rereads the stored list rather than using the static array, so events from a previous launch
     * are kept. Parameters become extra keys next to eventId, and a parameter named eventId
     * overwrites it.
     */
    public void trackEvent(String eventId, Hashtable<String,String> eventParams) throws JSONException {
        JSONObject event = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);

        String oldEvents  = prefs.getString("EventsList", "");

        if (oldEvents.equals("")) {
            events = new JSONArray();
        } else {
            events = new JSONArray(oldEvents);
        }

        event.put("eventId", eventId);
        if (eventParams != null) {
            for(Map.Entry<String, String> entry : eventParams.entrySet()) {
                event.put(entry.getKey(), entry.getValue());
            }
        }
        events.put(event);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EventsList", events.toString());
        editor.commit();
        sendEvents(events);
    }

}
