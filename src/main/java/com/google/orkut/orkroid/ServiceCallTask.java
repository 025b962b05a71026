package com.google.orkut.orkroid;

import android.os.AsyncTask;

import com.google.orkut.client.api.AuthException;
import com.google.orkut.client.api.ServiceRequest;

/**
 * Executes a ServiceRequest on a background thread.
 */
public class ServiceCallTask extends AsyncTask {
  /** Receives the result of a ServiceCallTask. */
  public interface Callback {

    /** @param name The name given to the task.
     * @param serviceRequest The request that was executed
     * @param exception Any error that occurred.  This is null if no error. */
    void onResult(String name, ServiceRequest serviceRequest, Exception exception);
  }


  String name;
  ServiceRequest request;
  Callback callback;

  /**
   * @param name A name that identifies this request.  It will be passed in to the callback
   *   and can be used to know what type of request this was.
   */
  private ServiceCallTask(String name, ServiceRequest request, Callback callback) {
    this.name = name;
    this.request = request;
    this.callback = callback;
  }

  /**
   * @param name A name that identifies this request.  It will be passed in to the callback
   *   and can be used to know what type of request this was.
   */
  public static void start(String name, ServiceRequest request, Callback callback) {
    // AsyncTask.execute must be called on the UI thread; the callback then also runs there.
    new ServiceCallTask(name, request, callback).execute();
  }

  /** {@inheritDoc} */
  @Override
  protected Object doInBackground(Object... objects) {
    try {
      // AuthException is returned as the result so it reaches the callback on the UI thread
      // instead of being thrown here.
      OrkutServiceHolder.getService().submit(request);
      return null;
    } catch (AuthException e) {
      return e;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onPostExecute(Object object) {
    // object is null on success, otherwise the AuthException; name and request come back unchanged
    // so one callback can serve several tasks.
    callback.onResult(name, request, (Exception) object);
  }
}
