/*
 * Stand-in for the task of the Facebook SDK 3 that runs Graph API requests (see Request). execute
 * answers each request in memory, then calls the requests' callbacks on the main thread. A task
 * runs once.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class RequestAsyncTask {
    private final Request[] requests;
    private boolean executed = false;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    public RequestAsyncTask execute() {
        if (executed) {
            throw new IllegalStateException("The task has already been executed");
        }
        executed = true;
        final ArrayList<Response> responses = new ArrayList<Response>();
        // Unlike the SDK's background task, the requests are answered on the calling thread before
        // execute returns.
        for (Request request : requests) {
            responses.add(request.run());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < requests.length; i++) {
                    if (requests[i].getCallback() != null) {
                        requests[i].getCallback().onCompleted(responses.get(i));
                    }
                }
            }
        });
        return this;
    }
}
