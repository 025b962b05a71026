/*
 * Hosts a web-based UI as a stack of full-size web views inflated from a layout: event, main,
 * hidden, notification and loading, each driven by its own controller, plus the public
 * FzController. Construction binds to FzService. Once connected, the view copies login cookies
 * into the main view, registers a listener and sends any stored push token. The service's onInit
 * callback attaches the JavaScript bridges and loads the hidden page. showFunzay shows the loading
 * view, then loads the requested location if the service reports a login, or records it as pending
 * until onInit or onError resolves it.
 */
package com.elravo.fzmobile.fzview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.R;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.webview.JSWebView;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FzView extends LinearLayout {
	/** Name of js stub */
	public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

	/**
	 * Same values as View.LAYER_TYPE_NONE, SOFTWARE and HARDWARE; setLayerType below passes them
	 * on only from Honeycomb.
	 */
	public static final int LAYER_TYPE_NONE = 0;
	public static final int LAYER_TYPE_SOFTWARE = 1;
	public static final int LAYER_TYPE_HARDWARE = 2;

	private final Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * runOnUiThread posts here, and a Handler created this way is bound to the looper of the
	 * constructing thread, so the work reaches the UI thread only when the view is constructed
	 * there.
	 */
	private Handler handler = new Handler();
	private FzObservableImpl observable = new FzObservableImpl();
	/**
	 * Copied from the measured size at each layout, so other threads can read it through
	 * getWidthMeasured and getHeightMeasured.
	 */
	private volatile int measuredWidth = 0;
	private volatile int measuredHeight = 0;
	/**
	 * Cleared in onDetachedFromWindow and read through isAlive.
	 */
	private volatile boolean alive = true;

	/** Location waiting to be shown */
	private volatile Constants.Location locationToShow;
	/**
	 * Pending comeFrom for locationToShow. Both are set while the user is not logged in and
	 * cleared once the location is loaded.
	 */
	private volatile String comeFromToShow;
	/**
	 * Last location loaded into the main view. A repeat request for it while the main view is
	 * visible is skipped.
	 */
	private volatile Constants.Location lastLocation;

	private FzController controller;
	private JSWebView webViewEvent;
	private JSWebView webViewMain;
	private JSWebView webViewHidden;
	private JSWebView webViewNotification;
	private JSWebView webViewLoading;

	private EventViewController controllerEvent;
	private MainFzViewController controllerMain;
	private HiddenFzViewController controllerHidden;
	private NotificationFzViewController controllerNotification;
	private LoadingFzViewController controllerLoading;

	/**
	 * Set by onMeasure. The first layout in portrait wraps the main and loading views for
	 * rotation.
	 */
	private boolean inPortrait = false;
	private boolean isRotatable = false;
	private volatile FzServiceInterface fzService;
	private ServiceConnection connection =  new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			fzService = null;
		}

		// The service reference is stored first because setCookiesToWebView and
		// addSelfAsServiceListener dereference it.
		public void onServiceConnected(ComponentName name, IBinder service) {
			fzService = FzServiceInterface.Stub.asInterface(service);
			setCookiesToWebView();
			addSelfAsServiceListener();
			checkAndSendPushToken();
		}
	};

	/**
	 * Service callbacks may arrive off the UI thread, so view work is posted to the handler.
	 */
	private FzServiceListener.Stub serviceListener = new FzServiceListener.Stub() {

		public void onInit() {
			setCookiesToWebView();
			handler.post(new Runnable() {

				public void run() {
					// Every view uses the same JavaScript object name, each bound to that view's
					// own controller; the loading view gets none.
					webViewEvent.addJavascriptInterface(controllerEvent, JAVASCRIPT_OBJECT_NAME);
					webViewMain.addJavascriptInterface(controllerMain, JAVASCRIPT_OBJECT_NAME);
					webViewHidden.addJavascriptInterface(controllerHidden, JAVASCRIPT_OBJECT_NAME);
					webViewNotification.addJavascriptInterface(controllerNotification, JAVASCRIPT_OBJECT_NAME);
					controllerHidden.loadHiddenWebviewUrl();

					// A pending location is shown only if the main or loading view is still up.
					// lastLocation is reset so that showFunzay does not skip the location as
					// already shown.
					if (locationToShow != null && (webViewMain.getVisibility() == VISIBLE || webViewLoading.isShown())) {
						lastLocation = null;
						showFunzay(locationToShow, comeFromToShow);
					}
				}
			});
		}

		public void onPushTokenUpdated() {
			checkAndSendPushToken();
		}

		public void onError(final int type) {
			handler.post(new Runnable() {
				public void run() {
					// TODO: support other error types
					if (locationToShow != null && webViewLoading.isShown()) {
						// Error type 2 shows the auth error text and any other type shows the HTTP
						// error text, and only while a location is pending with the loading view
						// shown.
						controllerMain.showErrorPage(getResources().getString(type == 2 ? R.string.funzay_auth_error : R.string.funzay_http_error));
					}
				}
			});
		}
	};

	/**
	 * Untyped overloads; anything that is not an FzObserver fails with ClassCastException.
	 */
	public void addObserver(Object observer) {
		addObserver((FzObserver) observer);
	}

	public void removeObserver(Object observer) {
		removeObserver((FzObserver) observer);
	}

	public FzView(Context context) {
		super(context);
		init();
	}

	public FzView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Notifies the view about background image related activity result
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		controllerMain.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Notifies the view about back button click
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Only back presses go to FzController.onBackPressed. It returns false when no loading,
		// event or main view is visible, which lets the default handling run.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (getController().onBackPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Notifies the view about resume app action
	 */
	public void onResume() {
		try {
			// The service is resumed only when it reports itself paused. A remote failure is
			// logged, and the hidden controller is still resumed.
			if(fzService != null && fzService.isPaused()) {
				fzService.onResume();
			}
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "FzService onResume remote exception", e);
		}
		controllerHidden.onResume();
	}

	/**
	 * Notifies the view about pause app action
	 */
	public void onPause() {
		try {
			if (fzService != null) {
				fzService.onPause();
			}
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "FzService onPause remote exception", e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A square size counts as landscape.
		inPortrait = getMeasuredHeight() > getMeasuredWidth();
	}

	/**
	 * Shows the view
	 * <p>Equal to <code>showFunzay(null)</code></p>
	 */
    void showFunzay() {
    	showFunzay(null, null);
    }

	/**
	 * Shows the view
	 * @param location where to show. Default location will be shown if null is provided.
	 */
    void showFunzay(Constants.Location location) {
    	showFunzay(location, null);
    }

	@SuppressWarnings("WeakerAccess")
	void showFunzay(Constants.Location location, final String comeFrom) {
		// Null falls back to PAGE_EMPTY, so loc is never null when compared with lastLocation.
		final Constants.Location loc = location == null ? Constants.Location.PAGE_EMPTY : location;
		handler.post(new Runnable() {
			public void run() {
				try {
					// Observers get onShow, which locks event pushes, and the loading view appears
					// only when neither the loading nor the main view is already up.
					if (!webViewLoading.isShown() && webViewMain.getVisibility() != VISIBLE) {
						observable.onShow();
						controllerLoading.show();
					}
					if (fzService != null && fzService.isLoggedIn()) {
						// For example, a second request for PAGE_EMPTY while the main view shows
						// PAGE_EMPTY changes nothing, while a different location or a hidden main
						// view triggers a reload.
						if (webViewMain.getVisibility() != VISIBLE || loc != lastLocation) {
							lastLocation = loc;
							controllerMain.showFunzai(loc, comeFrom);
							locationToShow = null;
							comeFromToShow = null;
						}
					} else {
						//  user is not yet authorised and got funzay screen request
						locationToShow = loc;
						comeFromToShow = comeFrom;
						controllerMain.waitingFunzai();
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Unexpected exception at FzView.showFunzai().loadUrl", ex);
				}
			}
		});
	}

	/**
	 * Wraps the main and loading webviews into {@link RotatedWrapper}
	 */
	private void convertToRotatable() {
		// Only the main and loading views get wrapped, and a view that is already a RotatedWrapper
		// is left as it is.
		int[] viewIds = new int[] {
				R.id.jSWebViewMain,
				R.id.jSWebViewLoading
		};
		for (int viewId : viewIds) {
			final View view = findViewById(viewId);
			if (view != null && !(view instanceof RotatedWrapper)) {
				final boolean isFocused = view.hasFocus();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				final ViewGroup parent = (ViewGroup) view.getParent();
				final int index = parent.indexOfChild(view); // Save the index to reinsert the wrapper at the same position.
				parent.removeView(view);
				final RotatedWrapper wrapper = new RotatedWrapper(getContext(), (JSWebView) view);
				wrapper.setLayoutParams(layoutParams);
				wrapper.setId(viewId); // Set the same view id;
				// The wrapper is added back in a later message, so until that runs the view is
				// missing from its parent. The saved index and focus state restore its place.
				post(new Runnable() {
					public void run() {
                        parent.addView(wrapper, index);
                        if (isFocused) {
                            wrapper.requestFocus();
                        }
					}
				});
			}
		}

		// Setting isRotatable stops onLayout from calling this again.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		isRotatable = true;
	}


	@Override
	protected void onDetachedFromWindow() {
		// Unbinding here pairs with the bindService call in init.
		alive = false;
		getContext().unbindService(connection);
		controllerNotification.onDetachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// In edit mode init creates no controllers, so the layout work is skipped.
		if (!isInEditMode()) {
			if (!isRotatable && inPortrait) {
				convertToRotatable();
			}
			controllerNotification.layout();
			// Every child is laid out to this view's full size, so the web views sit stacked over
			// each other.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).layout(0, 0, r - l, b - t);
			}
			measuredWidth = getMeasuredWidth();
			measuredHeight = getMeasuredHeight();
		}
	}

	private void init() {
		if (!isInEditMode()) {
			controller = new FzController(this);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.fzview, this);

			webViewEvent = (JSWebView) findViewById(R.id.jSWebViewEvent);

			View viewMain = findViewById(R.id.jSWebViewMain);
			// The layout may already contain a RotatedWrapper; the field always holds the inner
			// JSWebView.
			webViewMain = viewMain instanceof RotatedWrapper ? ((RotatedWrapper) viewMain).getDelegate() : (JSWebView) viewMain;
			isRotatable = viewMain instanceof RotatedWrapper;
			webViewHidden = (JSWebView) findViewById(R.id.jSWebViewHidden);
			webViewNotification = (JSWebView) findViewById(R.id.jSWebViewNotification);

			View viewLoading = findViewById(R.id.jSWebViewLoading);
			webViewLoading = viewLoading instanceof RotatedWrapper ? ((RotatedWrapper) viewLoading).getDelegate() : (JSWebView) viewLoading;

			// Controllers are created after all views are found. Each one reaches its view again
			// by id through FzView.
			controllerEvent = new EventViewController(this);
			controllerMain = new MainFzViewController(this);
			controllerHidden = new HiddenFzViewController(this);
			controllerNotification = new NotificationFzViewController(this);
			controllerLoading = new LoadingFzViewController(this);

			webViewEvent.setListener(controllerEvent);
			webViewMain.setListener(controllerMain);
			webViewHidden.setListener(controllerHidden);
			webViewNotification.setListener(controllerNotification);

			// Binding creates the service if needed, and the results arrive through connection.
			getContext().bindService(new Intent(getContext(), FzService.class), connection, Context.BIND_AUTO_CREATE);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			// Showing the UI adds a push lock and hiding it removes one, so events wait in the
			// queue while the UI is open.
			addObserver(new FzObserver() {
				public void onShow() {
					controllerEvent.lockPushes();
				}

				public void onHide() {
					controllerEvent.unlockPushes();
				}

				public void onUserData(String userData) {}

				public void onUserReward(String rewardMode, int count) {}

				public void onEventsCountChange(int eventCnt) {}
			});
		}
	}

	private void addSelfAsServiceListener() {
		try {
			fzService.addListener(serviceListener);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "RemoteException occured while addition of listener", e);
		}
	}

	/**
	 * Posts the runnable to the view's handler.
	 */
	void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	private void setCookiesToWebView() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Cookies are copied into the main web view for the service's host only when
					// the user is logged in.
					if (fzService.isLoggedIn()) {
						List<String> cookies = fzService.getCookies();
						String host = fzService.getHost();
						for (String cookie : cookies) {
							webViewMain.setCookie(host, cookie);
						}
					}
				} catch (RemoteException ex) {
					logger.log(Level.SEVERE, "Unexpected exception", ex);
				}
			}
		});
	}

	/**
	 * Checks if token exists and sends it to funzay
	 */
	private void checkAndSendPushToken() {
		// The stored token is removed once it is handed to the controller, so each stored token is
		// sent once.
		String pushToken = IoHelper.getProperty(getContext(), "push_token", null);
		if (pushToken != null) {
			getController().updatePushToken(pushToken);
			IoHelper.removeProperty(getContext(), "push_token");
		}
	}

	/**
	 * Adds an observer that will be listening all the view events
	 */
	public void addObserver(FzObserver fzObserver) {
		observable.addObserver(fzObserver);
	}

	/**
	 * Deletes an observer
	 */
	public void removeObserver(FzObserver fzObserver) {
		observable.removeObserver(fzObserver);
	}

	public FzObservableImpl getObservable() {
		return observable;
	}

	/**
	 * Returns controller of the view
	 */
	public FzController getController() {
		return controller;
	}

	/**
	 * Returns the host of funzay site
	 */
	URI getHost()  {
		// Any failure, including a null service or a malformed host, is logged and yields null.
		URI host = null;
		try {
			host = new URI(fzService.getHost());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unexpected exception at FzView.getHost", ex);
			assert false;
		}
		return host;
	}

	EventViewController getControllerEvent() {
		return controllerEvent;
	}

	HiddenFzViewController getControllerHidden() {
		return controllerHidden;
	}

	MainFzViewController getControllerMain() {
		return controllerMain;
	}

	NotificationFzViewController getControllerNotification() {
		return controllerNotification;
	}

	LoadingFzViewController getControllerLoading() {
		return controllerLoading;
	}

	FzServiceInterface getFzService() {
		return fzService;
	}

	JSWebView getWebViewMain() {
		return webViewMain;
	}

	JSWebView getWebViewEvent() {
		return webViewEvent;
	}

	JSWebView getWebViewHidden() {
		return webViewHidden;
	}

	JSWebView getWebViewLoading() {
		return webViewLoading;
	}

	int getWidthMeasured() {
		return measuredWidth;
	}

	int getHeightMeasured() {
		return measuredHeight;
	}

	public boolean isAlive() {
		return alive;
	}

	@Override
	public void setLayerType(int layerType, Paint paint) {
		// Below Honeycomb the call does nothing. The null checks cover calls made before init
		// assigns the web views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setLayerType(layerType, paint);
			if (webViewEvent != null) {
				webViewEvent.setLayerType(layerType, paint);
			}
			if (webViewLoading != null) {
				webViewLoading.setLayerType(layerType, paint);
			}
			if (webViewMain != null) {
				webViewMain.setLayerType(layerType, paint);
			}
			if (webViewHidden != null) {
				webViewHidden.setLayerType(layerType, paint);
			}
			if (webViewNotification != null) {
				webViewNotification.setLayerType(layerType, paint);
			}
		}
	}
}
