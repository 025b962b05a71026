package com.google.orkut.orkroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.orkut.client.api.AuthException;

/**
 * Loads the authorization URL in a {@link WebView}, picks the "verifier" code
 * from the page the user is sent to and uses it to fetch the access token.
 *
 */
public class OrkroidAuthActivity extends Activity {
  protected WebView webView;
  /**
   * Empty until a URL with oauth_verifier= is seen; set on the UI thread, then read by
   * AccessTokenTask in the background.
   */
  protected String verifier = "";

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set up a WebView.
    webView = new WebView(OrkroidAuthActivity.this);
    setContentView(webView);
    webView.getSettings().setJavaScriptEnabled(true);

    // Install a client that catches the return URL.
    webView.setWebViewClient(new VerifierWebViewClient());

    // Display a small waiting screen.
    webView.loadData(
        "<html><body>" + "<br><br><br>" + "<div align='center'>" +
          "Please wait..." + "</div>" +
        "</body></html>", "text/html", "utf-8");

    // Get the authorization URL and load it.
    new FetchTokenTask().execute();
  }

  /**
   * Sets the result code and finishes the activity.
   */
  protected void finishWithSuccess() {
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Puts this into the result intent and finishes the activity.
   *
   * @param e Error that will be put in the intent that is returned
   */
  protected void finishWithError(Exception e) {
    // The exception travels as a Serializable extra under the key "exception", with
    // RESULT_CANCELED as the result code.
    Intent data = new Intent();
    data.putExtra("exception", e);
    setResult(RESULT_CANCELED, data);
    finish();
  }

  /**
   * Fetches a URL to start the process to authorize the application to use
   * Orkut.
   */
  private class FetchTokenTask extends AsyncTask {

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Object doInBackground(Object... arg0) {
      try {
        // AuthException is returned instead of thrown so onPostExecute, on the UI thread, can
        // finish the activity with it.
        return OrkutServiceHolder.getService().getAuthorizationUrl();
      } catch (AuthException e) {
        return e;
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Object param) {
      // The result is either an exception or the URL string; its type picks the path.
      if (param instanceof Exception) {
        finishWithError((Exception) param);
      } else {
        String url = (String) param;
        webView.loadUrl(url);
      }
    }
  }

  /**
   * Uses the verifier code to fetch the access token.
   */
  private class AccessTokenTask extends AsyncTask {

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Object doInBackground(Object... arg0) {
      try {
        // Uses the verifier field, which onPageStarted sets before it starts this task.
        OrkutServiceHolder.getService().fetchAccessToken(verifier);
        return null;
      } catch (AuthException e) {
        return e;
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Object param) {
      // null means the access token was fetched; anything else is the AuthException.
      Exception ae = (Exception) param;
      if (ae == null) {
        finishWithSuccess();
      } else {
        finishWithError(ae);
      }
    }
  }

  /**
   * A client to be installed into the {@link WebView} used by this class. When
   * a URL carrying the "verifier" code is seen, fetches the code and finalizes
   * the setup with an {@link AccessTokenTask}.
   */
  private class VerifierWebViewClient extends WebViewClient {

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
     * java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // The first occurrence anywhere in the URL is taken.
      final int verifierIndex = url.indexOf("oauth_verifier=");
      if (verifierIndex >= 0) {
        // Success.
        final int verifierStart = verifierIndex + "oauth_verifier=".length();

        // For ...?oauth_token=t&oauth_verifier=ab%2Fc&x=1 the code is ab%2Fc, decoded below to
        // ab/c.
        int verifierEnd = url.indexOf("&", verifierStart);
        if (verifierEnd < 0) {
          // The verifier code was at the end of the URL.
          verifier = url.substring(verifierStart);
        } else {
          verifier = url.substring(verifierStart, verifierEnd);
        }
        // Decoded after slicing, so an encoded & inside the value does not cut it short.
        verifier = Uri.decode(verifier);
        // Display a small information screen.
        webView.loadData(
            "<html><body>" + "<br><br><br>" + "<div align='center'>" +
              "Authorizing " + TextUtils.htmlEncode(verifier) +
                "..." + "</div>" +
            "</body></html>", "text/html", "utf-8");

        // Finalize the authorization.
        new AccessTokenTask().execute();
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.
     * WebView, java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // false lets the WebView load every link itself, so each redirect still passes through
      // onPageStarted where the verifier is caught.
      return false;
    }
  }
}
