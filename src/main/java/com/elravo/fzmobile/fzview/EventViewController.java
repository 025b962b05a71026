/*
 * Shows event pages one at a time in the event web view, and holds further event URLs in a queue
 * while one is shown or pushes are locked. The pushLock counter starts at 1, so nothing is shown
 * until unlockPushes runs. lockPushes and unlockPushes must be called in pairs, and reaching zero
 * releases one queued URL. showEvent reports its outcome to a JavaScript callback through the
 * hidden controller. closeEvent is called from page script, from back presses or on load errors;
 * it hides the view and moves on to the next queued URL.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.R;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements JSWebViewListener {

	private final Logger logger = Logger.getLogger(getClass().getName());

	/** Event js callback status codes */
	public static final int EventStatusCodeErrorFunzayShown = 120;
	public static final int EventStatusCodeErrorEventShown = 121;
	public static final int EventStatusCodeErrorEventsNotAllowed = 122;
	public static final int EventStatusCodeOk = 200;

	private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();
	private volatile boolean pushShown = false;
	private volatile int pushLock = 1;

	public EventViewController(FzView fzView) {
		super(fzView);
	}

	@JavascriptInterface
	public void closeEvent() {
		// Cleared on the calling thread before the UI work runs, so a showEvent arriving meanwhile
		// is no longer rejected as already shown.
		pushShown = false;
        getFzView().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSWebView webview = getWebView();
                    webview.loadUrl("about:blank");
                    webview.setVisibility(View.INVISIBLE);
                    webview.requestLayout();

                    pauseWebView();

                    showFromQueue();

                    logger.log(Level.FINE, "closeEvent");
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", ex);
                }
            }
        });
	}

	@JavascriptInterface
	public void showEvent() {
		logger.log(Level.FINE, "showEvent");
		getFzView().runOnUiThread(new Runnable() {
			public void run() {
				getWebView().setVisibility(View.VISIBLE);
				getWebView().requestLayout();
				getFzView().requestLayout();
			}
		});
	}

	public void lockPushes() {
		++pushLock;
		assert pushLock < 4; // Push was locked and unlocked wrong
	}

	public void unlockPushes() {
		--pushLock;
		assert pushLock >= 0; // Push was unlocked more times than locked
		// Clamps to zero when asserts are off, so an extra unlock cannot leave the counter
		// negative.
		if (pushLock < 0) {
			pushLock = 0;
		}
		if (pushLock == 0) {
			showFromQueue();
		}
	}

	/**
	 * The checks are ordered so that a lock wins over an already shown event; a state that is both
	 * locked and busy reports 122.
	 */
	void showEvent(String url, String callbackName) {
		if (pushLock > 0) {
			callbackShowEvent(callbackName, EventStatusCodeErrorEventsNotAllowed);
		} else if (pushShown) {
			callbackShowEvent(callbackName, EventStatusCodeErrorEventShown);
		} else {
			showEventImpl(url);
			callbackShowEvent(callbackName, EventStatusCodeOk);
		}
	}

	void showEventImpl(final String url) {
		if (pushShown || pushLock != 0) {
			pushQueue.offer(url);
		} else {
			// Set before the UI runnable is posted, so a second call arriving before it runs is
			// queued instead of loading over the first.
			pushShown = true;
			getFzView().runOnUiThread(new Runnable() {
				public void run() {
					JSWebView webview = getWebView();
					resumeWebView();
					try {
						webview.loadUrlWithAjax(new URI(url));
					} catch (URISyntaxException ex) {
						logger.log(Level.SEVERE, "Unexpected exception", ex);
						pushShown = false;
						pauseWebView();
						showFromQueue();
					}
				}
			});
		}
	}

	private void callbackShowEvent(String callbackName, int statusCode) {
		// For callback cb and status 200 this builds ;cb(200);.
		MessageFormat mf = new MessageFormat(";{0}({1});");
		String stmt = mf.format(new Object[]{callbackName, statusCode});
		getFzView().getControllerHidden().executeJs(stmt);
	}

	@Override
	protected int getWebViewId() {
		return R.id.jSWebViewEvent;
	}

	private void showFromQueue() {
		if (!pushQueue.isEmpty()) {
			// Takes one URL; if pushes are still locked or another event is showing, showEventImpl
			// puts it back at the tail of the queue.
			String url = pushQueue.poll();
			showEventImpl(url);
		}
	}

	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	public void onPageFinished(JSWebView view, String url) {
	}

	public void onErrorOccured(JSWebView view, String description, int errorCode) {
		closeEvent();
	}

	@Override
	public boolean onBackPressed() {
		closeEvent();
		return true;
	}

}
