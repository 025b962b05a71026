/*
 * Holds a static Facebook client and an AsyncFacebookRunner wrapping it, both built when the class
 * loads, and exposes the volatile ready flag through isReady.
 */
package com.garsanex.android.islandcn.social;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

public class FacebookHolder {
	private static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private static AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
	private static boolean initialized = false;
	private static volatile boolean ready = false;
	
	public static boolean isReady() {
		return ready;
	}

	
	private static String ssoDataKey = "AndroidSSO_data";
	
}
