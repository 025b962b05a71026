/*
 * Stand-in for a Graph API request of the Facebook SDK 3 (the Graph API cannot be reached here).
 * RequestAsyncTask runs it in memory: on a session that is not open it fails with an
 * AUTHENTICATION_REOPEN_SESSION error; a POST answers a new object that holds the text parameters
 * sent and a new id; a GET of "me" answers the session's user. Nothing is sent.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static int postCount = 0;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                }
            }
        });
    }

    /**
     * The game posts no graph object here (it sets the parameters instead), so the object is not
     * read.
     */
    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(session, graphPath, null, HttpMethod.POST, callback);
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putParcelable("picture", image);
        return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    Callback getCallback() {
        return callback;
    }

    /**
     * Answers the request as the Graph API would
     */
    Response run() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION,
                    "The session is not open"));
        }
        JSONObject graphObject = new JSONObject();
        try {
            if (httpMethod == HttpMethod.POST) {
                for (String key : parameters.keySet()) {
                    Object value = parameters.get(key);
                    if (value instanceof String) {
                        graphObject.put(key, value);
                    }
                }
                synchronized (Request.class) {
                    postCount++;
                    graphObject.put("id", session.getUserId() + "_" + postCount);
                }
            } else if ("me".equals(graphPath)) {
                // Only the id is answered; the Graph API's me object also holds the user's name
                // and other profile fields.
                graphObject.put("id", session.getUserId());
            } else {
                // Unlike the Graph API, a GET of any path but "me" fails here.
                return new Response(null, new FacebookRequestError(FacebookRequestError.Category.OTHER,
                        "Unknown path " + graphPath));
            }
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(FacebookRequestError.Category.CLIENT, e.getMessage()));
        }
        return new Response(graphObject, null);
    }
}
