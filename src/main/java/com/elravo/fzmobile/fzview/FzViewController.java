/*
 * Base for controllers that each drive one web view of FzView: it holds the FzView, resolves the
 * managed web view by id while unwrapping a RotatedWrapper, and pauses or resumes that web view
 * from Honeycomb on.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.elravo.fzmobile.webview.JSWebView;

/**
 * Base class for controllers in this view
 */
public abstract class FzViewController {

	private final FzView fzView;

	public FzViewController(FzView fzView) {
		if(fzView == null) {
			throw new NullPointerException("fzView must not be null");
		}
		this.fzView = fzView;
	}

	protected FzView getFzView() {
		return fzView;
	}

	/**
	 * Looked up on every call because FzView can swap the view for a RotatedWrapper with the same
	 * id.
	 */
	JSWebView getWebView() {
		View view = getFzView().findViewById(getWebViewId());
		return view instanceof RotatedWrapper ? ((RotatedWrapper) view).getDelegate() : (JSWebView) view;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void pauseWebView() {
        // Below Honeycomb, pausing and resuming do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWebView().onPause();
        }
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void resumeWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWebView().onResume();
        }
	}

	/**
	 * Returns id of webview that this controller manages
	 */
	protected abstract int getWebViewId();

}
