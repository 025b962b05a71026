package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.BaseObservable;
import com.elravo.fzmobile.fzview.observer.FzViewObserver;
import com.elravo.fzmobile.helpers.IoHelper;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FzController {

	private final Logger logger = Logger.getLogger(getClass().getName());

	/** Key for support id in settings */
	public static final String SUPPORT_ID_KEY = "inGamePlayerId";

	/** Key for support extra data in settings */
	public static final String SUPPORT_EXTRA_KEY = "supportExtra";

	private final FzView fzView;

	/**
	 * Mirrors the lock state so repeated calls with the same value add or remove at most one push
	 * lock.
	 */
	private volatile boolean pushesAllowed = false;

	private BaseObservable<FzViewObserver> privateEventsObservable = new BaseObservable<FzViewObserver>();

	public FzController(FzView fzView) {
		// Fails fast, because every method dereferences fzView.
		if(fzView == null) {
			throw new NullPointerException("fzView must not be null");
		}
		this.fzView = fzView;
	}

	/**
	 * Raises the default funzay page.
	 */
    public void showFunzay() {
    	fzView.showFunzay();
    }

    /**
	 * Raises the funzay page at the given location.
	 */
    public void showFunzay(Constants.Location location) {
    	fzView.showFunzay(location);
    }

    /**
	 * Stores provided ID at settings. It will be used to identify the user.
	 */
	public void setSupportId(String supportId) {
		IoHelper.setProperty(fzView.getContext(), SUPPORT_ID_KEY, supportId);

		logger.log(Level.FINE, "Set support id to " + supportId);
	}

	/**
	 * Stores provided supportExtra data at settings.
	 */
	public void setSupportExtra(String supportExtra) {
		IoHelper.setProperty(fzView.getContext(), SUPPORT_EXTRA_KEY, supportExtra);
	}

	/**
	 * Set whether events can be shown.
	 * <p>Default value is false</p>
	 */
	public void setPushesAllowed(boolean allowed) {
		if (allowed && !pushesAllowed) {
			fzView.getControllerEvent().unlockPushes();
			pushesAllowed = true;
		} else if (!allowed && pushesAllowed) {
			fzView.getControllerEvent().lockPushes();
			pushesAllowed = false;
		}
	}

	/**
	 * Set whether any notification can be shown.
	 */
	public void setNotificationsAllowed(boolean allowed) {
		fzView.getControllerNotification().setNotificationsAllowed(allowed);
	}

	/**
	 * Sends event about payment to funzay.
	 * @param productId obligatory id of product, for example 'pearl_package_1'
	 * @param orderId not obligatory
	 * @param price of the payment if it is known
	 * @param currency of the payment if it is known
	 * @param fee fee if it is known
	 */
	public void savePayment(String productId, String orderId, Double price, String currency, Double fee) {
		if (productId == null) {
			throw new NullPointerException("productId must not be null");
		}
		// Doubled apostrophes are literal quotes in MessageFormat, so only productId is always
		// quoted. A null argument is formatted as the text null, which becomes a JS null.
		String stmt = "jsBridge.savePayment(''{0}'',{1},{2},{3},{4});";
		MessageFormat mf = new MessageFormat(stmt);
		// Optional strings are quoted here rather than in the pattern, so null stays an unquoted
		// JS null. For example, productId "p1", orderId null and price 1.5 give
		// "jsBridge.savePayment('p1',null,1.5,null,null);".
		orderId = orderId == null ? null : MessageFormat.format("''{0}''", orderId);
		currency = currency == null ? null : MessageFormat.format("''{0}''", currency);
		fzView.getControllerHidden().executeJsSafely(mf.format(new Object[]{productId, orderId,
				price == null ? null : price.toString(), currency, fee == null ? null : fee.toString()}));
	}

	/**
	 * Updates push token that is later used for push notifications.
	 */
	public void updatePushToken(String token) {
		if (token == null) {
			throw new NullPointerException("token must not be null");
		}
		String stmt = "jsBridge.updatePushToken(''{0}'');";
		MessageFormat mf = new MessageFormat(stmt);
		fzView.getControllerHidden().executeJsSafely(mf.format(new Object[]{token}));
	}

	/**
	 * Sends player's level to funzay.
	 * @param level player's current level
	 */
	public void setPlayerLevel(int level) {
		String stmt = "jsBridge.setPlayerLevel({0});";
		MessageFormat mf = new MessageFormat(stmt);
		// Inserted unquoted, so the JS side receives a number.
		fzView.getControllerHidden().executeJsSafely(mf.format(new Object[]{String.valueOf(level)}));
	}

	/**
	 * Returns the stored number of events
	 */
	public int getNumberOfEvents() {
		String eventsCount = IoHelper.getProperty(fzView.getContext(), "events_number", "0");
		// Returns 0 when nothing is stored. A stored value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(eventsCount);
	}

	void onJsMessage(String eventKey, String data) {
		for (FzViewObserver observer : privateEventsObservable.getObservers()) {
			observer.onJsMessage(eventKey, data);
		}
	}

	/**
	 * Sends player data request to funzay.
	 */
	public void getUserData() {
		String stmt = "jsBridge.getUserData();";
		fzView.getControllerHidden().executeJsSafely(stmt);
	}

	/**
	 * Get UDID alias.
	 * @return String UDID alias
	 */
	public String getUDID() throws FzNotReadyException {
		return FzUDID_manager.getFzUDID();
	}

	void addObserver(FzViewObserver observer) {
		privateEventsObservable.addObserver(observer);
	}

	void removeObserver(FzViewObserver observer) {
		privateEventsObservable.removeObserver(observer);
	}

	/**
	 * Checked in this order: loading overlay, event view, main view. Closing an event always
	 * consumes the key, and the main controller's result is ignored. Returns false only when none
	 * is visible, so the key falls through to default handling.
	 */
	boolean onBackPressed() {
		boolean result = true;
		if (fzView.getControllerLoading().getWrapper().getVisibility() == View.VISIBLE) {
			result = fzView.getControllerLoading().onBackPressed();
		} else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {
			fzView.getControllerEvent().closeEvent();
		} else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {
			fzView.getControllerMain().onBackPressed();
		} else {
			result = false;
		}
		return result;
	}

}
