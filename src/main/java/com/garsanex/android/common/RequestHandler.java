/*
 * Routes numbered notifications to network sends. dispatch accepts only id 1, whose params map
 * supplies a URL, a request string and, optionally, an object to send as JSON. The assembled
 * string goes to RequestManager.post as a signed POST on the manager's worker thread, with no
 * callback.
 */
package com.garsanex.android.common;

import android.content.Context;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class RequestHandler {
    protected RequestManager manager;

    /**
     * Building the handler builds a RequestManager, whose constructor makes it the instance that
     * RequestManager.getInstance returns.
     */
    public RequestHandler(Context aContext) {
        manager = new RequestManager(aContext);
    }

    /**
     * true means only that the id was recognised. sendFromMap may still drop the request without a
     * word.
     */
    public boolean dispatch(int notificationId, HashMap<String, Object> params) {
        boolean result = false;
        switch (notificationId) {
            case 1 :
                result = true;
                sendFromMap(params);
                break;
        }

        return result;
    }

    private void sendFromMap(HashMap<String, Object> params) {
        if (params != null) {
            String url = (String)params.get("url");
            String request = (String)params.get("request");
            if (url != null && request != null) {
                StringBuilder builder = new StringBuilder(request);
                Object toJsonObj = params.get("toJsonObj");
                if (toJsonObj != null) {
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(toJsonObj);

                    String jsonParam = "";
                    try {
                        jsonParam = URLEncoder.encode(jsonString, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return;
                    }
                    builder.append("&json=").append(jsonParam);
                }

                // A timeout of 0 means no connect timeout. Thread option 1 queues the request on
                // the manager's worker thread.
                manager.post(url, builder.toString(), 0, 1, null);
            }
        }
    }

}
