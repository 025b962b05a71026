/*
 * Wraps the Facebook SDK session for the game. The static hooks onCreate, onStart, onStop,
 * onSaveInstanceState and onActivityResult are forwarded from the host activity so that the active
 * Session is restored, tracked and given login results. Each publish call builds an object URL and
 * hands it to postAction, which checks login, may log in first and retry, then sends a POST
 * through executeRequests. Photo uploads follow the same login-then-send path; shared static flags
 * allow one upload at a time, and a successful upload is then tagged. onCreate must run before
 * logPurchase or logTutorialCompleted, because it creates the shared AppEventsLogger.
 */
package com.garsanex.android.islandcn.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class Facebook3 {

    public static String baseUrl = "http://island.example";
	/**
	 * Expands to baseUrl plus the messageId, values and fb_locale query parameters. baseUrl is
	 * read once, when this constant is initialized, so assigning baseUrl later does not change
	 * this format.
	 */
	private static final String postUrlFormat = baseUrl + "/facebook_post.php?messageId=%s&values=%s&fb_locale=%s";

    /**
     * Requested on every open for publish, both in login and in onCreate.
     */
    private static final List<String> publishPermissions = Arrays.asList("publish_actions", "publish_stream");

    /**
     * Created in onCreate. logPurchase and logTutorialCompleted dereference it, so they depend on
     * onCreate having run.
     */
    private static AppEventsLogger appEventsLogger;
    /**
     * Set while an upload request is in flight. uploadPhoto skips new uploads while it is set,
     * unless the two-minute timeout has passed.
     */
    private static boolean photoUploading = false;
    /**
     * Allows one resend after a CLIENT error; the upload callback reads and clears it before
     * deciding.
     */
    private static boolean photoClientRetry = false;
    /**
     * Start time of the latest upload in milliseconds, compared by isPhotoUploadTimedOut.
     */
    private static long lastPhotoTime = 0;
    private static String appId = "YOUR_FACEBOOK_APP_ID";


    /**
     * Shared callback with an empty body. onStart and login add it and onStop removes it, so
     * registration stays paired across the activity lifecycle.
     */
    private static Session.StatusCallback statusCallback = new Session.StatusCallback()
    {
        public void call(Session session, SessionState sessionState, Exception e)
        {

        }
    };

	public static void onCreate(Bundle savedInstanceState) {
        final Activity activity = org.cocos2d.g.c.g().b();

        // Acts only when no session is active, so a session that is already live is left
        // untouched.
        Session session = Session.getActiveSession();

        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, null, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(appId).build();
            }
            // Only a session in CREATED_TOKEN_LOADED is made active and opened for publishing; a
            // session in any other state is neither opened nor set active.
            if (session != null && SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
                Session.setActiveSession(session);
                Session.OpenRequest openRequest = new Session.OpenRequest((Activity) activity);
                openRequest.setPermissions(publishPermissions)
                        .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                openRequest.setCallback(statusCallback);
                session.openForPublish(openRequest);
            }
        }

        // Created outside the session branch, so the logger exists whichever path was taken above.
        appEventsLogger = AppEventsLogger.newLogger(activity);
	}
    /**
     * Pairs with the restoreSession call in onCreate, which reads this bundle back.
     */
    public static void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }
    public static void onStart()
    {
        Session session = Session.getActiveSession();
        if (session != null && statusCallback != null)
            session.addCallback(statusCallback);
        // Reports the app install for appId each time onStart runs.
        Settings.publishInstallAsync(org.cocos2d.g.c.g().b(), appId);
    }

    public static void onStop() {
        Session session = Session.getActiveSession();
        if (session != null)
            session.removeCallback(statusCallback);
    }

    /**
     * Forwards activity results to the active session, which is how the login dialog started by
     * openForPublish reports back.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(org.cocos2d.g.c.g().b(), requestCode, resultCode, data);
    }

    static void login() {
        login(null);
    }

    /**
     * Calls onSuccess and returns at once when already logged in. Otherwise it replaces a missing
     * or closed session with a new active one and opens it for publishing with SSO suppressed. The
     * completion callback is built only when the state is CREATED; in any other state
     * openForPublish gets a null callback, so the caller's callback is never invoked.
     */
    static void login(final ResponseCallback callback) {
        Session session = Session.getActiveSession();

        if (isLoggedIn()) {
            if (callback != null)
                callback.onSuccess();
            return;
        }

        final Activity activity = org.cocos2d.g.c.g().b();

        if (session == null || session.isClosed())
        {
            session = new Session.Builder(activity).setApplicationId(appId).build();
            session.addCallback(statusCallback);
            Session.setActiveSession(session);
        }

        if (session != null && !session.isClosed()) {
            Session.StatusCallback callback1 = null;
            if (SessionState.CREATED.equals(session.getState())) {
                callback1 = new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState sessionState, Exception e) {
                        // showConnectReward and the flag test run before connectFacebook is
                        // called. The callback removes itself at the end, so this handling runs
                        // only once.
                        if (sessionState.equals(SessionState.OPENED)) {
                            showConnectReward();

                            int flags = ServiceLocator.getSessionInfo().getFlags();
                            // Example: flags 512 has bit 9 set, so the play story is skipped and
                            // callback.onSuccess runs directly. With flags 0, publishPlay receives
                            // the callback and reports through postAction.
                            if ((flags & (1<<9)) == 0)	{
                                publishPlay(callback);
                            } else if (callback != null)
                                callback.onSuccess();
                            ServiceLocator.getSessionInfo().connectFacebook();

                            fetchUserId();

                            org.cocos2d.g.c.g().d().post(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationCenter.getInstance().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED", null, null);
                                }
                            });

                            session.removeCallback(this);
                        }
                        else if (sessionState.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            logout();
                        }
                    }
                };
            }
            try {
                Session.OpenRequest openRequest1 = new Session.OpenRequest(activity);
                openRequest1.setPermissions(publishPermissions);
                openRequest1.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                openRequest1.setCallback(callback1);
                session.openForPublish(openRequest1);
            } catch (FacebookException e) {
            }
        }
    }


    /**
     * Runs only when the active session is open. A successful /me response stores the user id and
     * saves the game; a failed or errored response leaves the stored id as it was.
     */
    static void fetchUserId() {
        final Session session = Session.getActiveSession();
        if (session.isOpened()) {
            executeRequests(Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (response != null && response.getError() == null) {
                        ServiceLocator.getSessionInfo().setFacebookUserId(user.getId());
                        ServiceLocator.getGameController().saveGame();
                    }
                }
            }));
        }
    }

    private static void clearUserId() {
		ServiceLocator.getSessionInfo().setFacebookUserId(null);
	}

    /**
     * Only an opened session counts as logged in; a created or closed session counts as logged
     * out.
     */
    protected static boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * Closes the session, wipes its cached token, clears the stored id, and posts the same
     * registration-changed notification that a successful login posts.
     */
    public static void logout() {
        Session session = Session.getActiveSession();
        if (session != null)
            session.closeAndClearTokenInformation();
        clearUserId();
        org.cocos2d.g.c.g().d().post(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED", null, null);
            }
        });
    }

	/**
	 * Each publish method puts one object URL under the property name of its action and posts to
	 * me/elravo-islandan:<action>. The last postAction argument decides whether a logged-out call
	 * logs in first: play, befriend, level and achievement pass true, and the others are dropped
	 * when logged out.
	 */
	static void publishPlay(ResponseCallback callback) {
		Bundle params = new Bundle();
		params.putString("pigame", buildObjectUrl("pigame", "Paradise Island for Android"));
		postAction("me/elravo-islandan:piplay", params, callback, true);
	}
	
	static void publishBefriend(String userName, ResponseCallback callback) {
		Bundle params = new Bundle();
		params.putString("piname", buildObjectUrl("piname", userName));
		postAction("me/elravo-islandan:pibefriend", params, callback, true);
	}
	
	static void publishCollect(long bucksAmount) {
		publishCollect(bucksAmount, null);
	}
	
	static void publishCollect(long bucksAmount, ResponseCallback callback) {
		Bundle params = new Bundle();
		// Example: 250 gives the value 250 Island Bucks, which is URL-encoded as 250+Island+Bucks.
		params.putString("money", buildObjectUrl("money", String.format("%d Island Bucks", bucksAmount)));
		postAction("me/elravo-islandan:collect", params, callback, false);
	}
	
	static void publishConstruct(String buildingName) {
		publishConstruct(buildingName, null);
	}
	
	static void publishConstruct(String buildingName, ResponseCallback callback) {
		Bundle params = new Bundle();
		params.putString("building", buildObjectUrl("building", buildingName));
		postAction("me/elravo-islandan:construct", params, callback, false);
	}
	
	static void publishNewTerritory() {
		publishNewTerritory(null);
	}
	
	static void publishNewTerritory(ResponseCallback callback) {
		Bundle params = new Bundle();
		params.putString("territory", buildObjectUrl("territory", "New Territory"));
		postAction("me/elravo-islandan:open", params, callback, false);
	}
	
	static void publishUpgrade(String buildingName, String level) {
        publishUpgrade(buildingName, level, null);
    }
	
	static void publishUpgrade(String buildingName, String level, ResponseCallback callback) {
		Bundle params = new Bundle();
		// Uses messageId upgradebuilding while the property name stays building; lvl goes as a
		// plain parameter beside the URL.
		params.putString("building", buildObjectUrl("upgradebuilding", buildingName));
		params.putString("lvl", level);
		postAction("me/elravo-islandan:upgrade", params, callback, false);
	}
	
	static void publishGem(String gem) {	publishGem(gem, null); }

    static void publishGem(String gem, ResponseCallback callback) {
        Bundle params = new Bundle();
        params.putString("gem", buildObjectUrl("gem", gem));
        postAction("me/elravo-islandan:create", params, callback, false);
    }

    /**
     * Logs the price in USD with the product id as fb_content_id.
     */
    public static void logPurchase(double priceUSD, String productId) {
        Bundle params = new Bundle();
        params.putString("fb_content_id", productId);
        appEventsLogger.logPurchase(BigDecimal.valueOf(priceUSD), Currency.getInstance("USD"), params);
    }
    public static void logTutorialCompleted() {
        appEventsLogger.logEvent("fb_mobile_tutorial_completion");
    }


    static void publishQuestComplete(String quest) { publishQuestComplete(quest, null); }
    static void publishQuestComplete(String quest, ResponseCallback callback) {
		Bundle params = new Bundle();
		params.putString("quest", buildObjectUrl("quest", quest));
		postAction("me/elravo-islandan:complete", params, callback, false);
	}
	
	static void publishLevelReached(String level, long xp, long coins, ResponseCallback callback) {
		Bundle params = new Bundle();
		// Packs level, xp and coins as level:xp:coins. For example, level 5, xp 1200 and coins 300
		// give 5:1200:300, whose colons are encoded as %3A. The same values also go as lvl, mone
		// and mtwo.
		params.putString("level", buildObjectUrl("level", String.format("%s:%d:%d", level, xp, coins)));
		params.putString("lvl", level);
		params.putLong("mone", xp);
		params.putLong("mtwo", coins);
		postAction("me/elravo-islandan:reach", params, callback, true);
	}
	
	static void publishAchievement(String achievement, ResponseCallback callback) {
		Bundle params = new Bundle();
		params.putString("achievement", buildObjectUrl("achievement", achievement));
		postAction("me/elravo-islandan:unlock", params, callback, true);
	}
	
	/**
	 * When logged out with reAuthorize true, it logs in and on success retries once with false, so
	 * a second logged-out state cannot loop; with false the action is dropped. When logged in, it
	 * posts params to graphPath and handles the reply in reqCallback.
	 */
	private static void postAction(final String graphPath, final Bundle params, final ResponseCallback callback, final boolean reAuthorize) {
        if (!isLoggedIn()) {
            if (reAuthorize) {
                login(new ResponseCallback() {
                    @Override
                    public void onSuccess() {
                        postAction(graphPath, params, callback, false);
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }
            return;
        }

        Request.Callback reqCallback = new Request.Callback() {
            public void onCompleted(Response response) {
                // A null response ends handling without calling either callback.
                if (response == null)
                    return;
                // A non-null id in the returned object counts as a successful post and bumps the
                // posting counter before onSuccess. If the object exists but has no id, neither
                // callback runs.
                PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
                if (postResponse != null) {
                    String postId = postResponse.getId();
                    if (postId != null) {
                        AchievementManager.getInstance().addToCounter(1L, "count_posting_facebook");
                        if (callback != null)
                            callback.onSuccess();
                    }
                } else if (response.getError() != null) {
                    FacebookRequestError error = response.getError();

                    // Auth and permission errors log out; with reAuthorize set, the repost with
                    // true logs in again through the logged-out branch. CLIENT errors repost once
                    // with false. Any other category reports failure and shows the connection
                    // warning.
                    switch (error.getCategory()) {
                        case AUTHENTICATION_RETRY:
                        case AUTHENTICATION_REOPEN_SESSION:
                        case PERMISSION:
                            logout();
                            if (reAuthorize)
                                postAction(graphPath, params, callback, true);
                            break;
                        case CLIENT:
                            if (reAuthorize)
                                postAction(graphPath, params, callback, false);
                            break;
                        default:
                            if (callback != null)
                                callback.onFailed();
                            AlertDialogHelper.showWarning(R.string.soc_vk_connectionError);
                            break;
                    }
                } else {
                    if (callback != null)
                        callback.onFailed();
                }
                // Runs after every non-null response, so a user id not stored at login is fetched
                // after a later post.
                if (!hasUserId())
                    fetchUserId();
            }
        };

        Session session = Session.getActiveSession();
        Request r=new Request(session, graphPath, params, HttpMethod.POST, reqCallback);
        executeRequests(r);
    }

    interface ResponseCallback {
        void onSuccess();
        void onFailed();
    }

    interface PostResponse extends GraphObject {
        String getId();
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into a byte array and recycles the bitmap before
     * delegating.
     */
    static void uploadPhoto(Bitmap im, String message, Point tagPointPos) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        im.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        im.recycle();
        uploadPhoto(im, bos.toByteArray(), message, tagPointPos);
    }

    /**
     * Logs in first when needed and, on success, retries with the same arguments. It skips the
     * call while another upload is in flight, unless that upload started more than two minutes
     * ago. setParameters then replaces the request's parameters with the bytes under picture plus
     * message.
     */
    static void uploadPhoto(final Bitmap bitmap, final byte[] photo, final String message, final Point tagPos) {
        if (!isLoggedIn()) {
            login(new ResponseCallback() {

                @Override
                public void onSuccess() {
                    uploadPhoto(bitmap, photo, message, tagPos);
                }

                @Override
                public void onFailed() {

                }
            });
            return;
        }

        if (photoUploading && !isPhotoUploadTimedOut())
            return;

        // Set before the request is queued, so a second call during this upload is rejected.
        photoUploading = true;
        lastPhotoTime = System.currentTimeMillis();

        Bundle params = new Bundle();
        params.putByteArray("picture", photo);
        params.putString("message", message);

        Request request = Request.newUploadPhotoRequest(Session.getActiveSession(),bitmap, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // The in-flight flag is cleared first so that a retry below is not blocked. The
                // retry flag is read and reset, giving each upload one CLIENT resend: a first
                // CLIENT error sees false, sets the flag and resends, and a second CLIENT error
                // shows the warning.
                photoUploading = false;
                boolean clientRetried = photoClientRetry;
                photoClientRetry = false;
                if (response.getError()!=null){
                    FacebookRequestError error = response.getError();

                    switch (error.getCategory()) {
                        case AUTHENTICATION_RETRY:
                        case AUTHENTICATION_REOPEN_SESSION:
                        case PERMISSION:
                            // After logout, the retry goes through the login path of uploadPhoto.
                            logout();
                            uploadPhoto(bitmap, photo, message, tagPos);
                            break;
                        case CLIENT:
                            if (!clientRetried) {
                                photoClientRetry = true;
                                uploadPhoto(bitmap, photo, message, tagPos);
                            } else
                                AlertDialogHelper.showWarning(R.string.soc_vk_connectionError);
                            break;
                        default:
                            AlertDialogHelper.showWarning(R.string.soc_vk_connectionError);
                            break;
                    }
                } else {
                    // Success handling, including tagging, is done by PhotoUploadCallback with the
                    // tag point.
                    new PhotoUploadCallback(tagPos.x, tagPos.y).onCompleted(response);
                }
            }
        });
        request.setParameters(params);

        executeRequests(request);
    }

    /**
     * Counts the photo, then for a valid photo id tags it with the group id from resources at the
     * stored point. It shows a result dialog and fetches the user id if one is missing.
     */
    static final class PhotoUploadCallback implements Request.Callback {

        int mTagPozX;
        int mTagPozY;

        PhotoUploadCallback(int tagPozX, int tagPozY) {
            this.mTagPozX = tagPozX;
            this.mTagPozY = tagPozY;
        }

        @Override
        public void onCompleted(Response response) {
            // Bumped before the response is checked, so responses that end in onFailure are
            // counted too.
            AchievementManager.getInstance().addToCounter(1L, "count_photos_made");

            PostResponse gResponse = response.getGraphObjectAs(PostResponse.class);

            if (response.getError() == null && gResponse.getId() != null) {
                Bundle parameters = new Bundle();
                parameters.putString("to", org.cocos2d.g.c.g().b().getResources().getString(R.string.FB_GROUP_ID));
                parameters.putString("x", String.valueOf(mTagPozX));
                parameters.putString("y", String.valueOf(mTagPozY));

                try {
                    String graphPath = String.format("%s/tags", gResponse.getId());
                    // Posts to <photoId>/tags with to, x and y; for id 123 and point (40, 80), the
                    // path is 123/tags with x=40 and y=80. No callback is attached, so its result
                    // is not awaited.
                    Request idRequest = Request.newPostRequest(Session.getActiveSession(), graphPath, null, null);
                    idRequest.setParameters(parameters);
                    executeRequests(idRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                onSuccess();

                if (!hasUserId())
                    fetchUserId();

            } else {
                onFailure();
            }
        }

        /**
         * Both dialogs are shown from a posted Runnable rather than inside the request callback.
         */
        private void onSuccess() {
            org.cocos2d.g.c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = org.cocos2d.g.c.g().b();
                    AlertDialogHelper.show(activity.getString(R.string.infoTitleText),
                            activity.getString(R.string.screenshotUploadedText),
                            activity.getString(R.string.buttonOkText), null);
                }
            });
        }

        private void onFailure() {
            org.cocos2d.g.c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = org.cocos2d.g.c.g().b();
                    AlertDialogHelper.show(activity.getString(R.string.error), activity.getString(R.string.screenshotUploadedError),
                            activity.getString(R.string.buttonCloseText), null);
                }
            });
        }
    }



	/**
	 * Creates and starts the async task inside runOnUiThread. An IllegalStateException while doing
	 * so is ignored, and the requests are then not sent.
	 */
	private static void executeRequests(final Request... requests) {
        org.cocos2d.g.c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestAsyncTask task = new RequestAsyncTask(requests);
                    task.execute();
                } catch (IllegalStateException e) {
                    // ignore invalid state error
                }
            }
        });

	}

    /**
     * Fixed value, so every object URL carries fb_locale=en_US.
     */
    private static String getLocale() {
        return "en_US";
    }

	/**
	 * Example: building and Gold Mine give
	 * baseUrl/facebook_post.php?messageId=building&values=Gold+Mine&fb_locale=en_US. Only value is
	 * encoded, and the raw value is used if encoding throws.
	 */
	private static String buildObjectUrl(String contentToPost, String value) {
		String vs = value;
		try {
			vs = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("FacebookSDK", e.getLocalizedMessage());
		}
		return String.format(postUrlFormat, contentToPost, vs, getLocale());
	}

    /**
     * An empty string counts as no id, the same as null.
     */
    private static boolean hasUserId() {
        String userId = ServiceLocator.getSessionInfo().getFacebookUserId();
        return userId != null && userId.length() > 0;
    }

    /**
     * Does nothing when bit 9 (mask 512) is set. When bit 8 (mask 256) is clear it shows
     * first_soc_facebook_reward; when set it shows second_soc_facebook_reward and adds totalBonus
     * through addMoney2. Both messages are formatted with coins, then totalBonus.
     */
    static void showConnectReward() {
        int flags = ServiceLocator.getSessionInfo().getFlags();
        if ((flags & (1<<9)) > 0)
            return;

        boolean publish = (flags & (1<<8)) > 0;

        int coins = CommonUtils.toInt(ServiceLocator.getValueProvider().getValue("facebookCoins"));
        int totalBonus = CommonUtils.toInt(ServiceLocator.getValueProvider().getValue("totalSocConnectCoins"));
        String title = IslandGameManager.localize("gratsTitleText");
        String closeButtonText = IslandGameManager.localize("buttonCloseText");
        String message;
        if (!publish) {
            message = String.format(IslandGameManager.localize("first_soc_facebook_reward"), coins, totalBonus);
        } else {
            message = String.format(IslandGameManager.localize("second_soc_facebook_reward"), coins, totalBonus);
            ServiceLocator.getSessionInfo().addMoney2(totalBonus);
        }
        AlertDialogHelper.show(title, message, closeButtonText, null);
    }

    /**
     * True once more than 1000 * 60 * 2 = 120000 ms have passed since lastPhotoTime.
     */
    private static boolean isPhotoUploadTimedOut() {
        long delta = System.currentTimeMillis() - lastPhotoTime;
        return delta > 1000 * 60 * 2;
    }
}
