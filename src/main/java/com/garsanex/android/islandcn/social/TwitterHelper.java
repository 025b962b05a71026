/*
 * Both postStatus and postStatusWithMedia end in post, which builds an intent on the UI thread.
 * Text alone opens the tweet web intent; a picture is first saved to MediaStore and then sent as
 * image/png. The connected state is a boolean in the ApplicationPrefsFile preferences, so it
 * survives restarts, and logout removes it. The posting flag is true from the call until the
 * intent has been started or has failed. The share helpers make quiet posts with no callback, so
 * nothing goes out until a non-quiet post has connected the player.
 */
package com.garsanex.android.islandcn.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * Posts to Twitter through the device: a status opens Twitter's tweet page with the text, a
 * status with a picture is handed to the apps that share images. The player counts as connected
 * to Twitter after the first post made on request (not quiet); quiet posts, made on the player's
 * behalf, go out only once connected and never open a page unasked, so they are dropped.
 */
public class TwitterHelper {
    /**
     * The game's share link: type, id and the language code, e.g. ("level", "12", "en").
     */
    public static final String SHARE_URL_FORMAT = "http://links.example/share.php?type=%s&id=%s&lang=%s";

    private static final String PREFS = "ApplicationPrefsFile";
    private static final String AUTHORIZED_KEY = "twitterAuthorized";

    /**
     * Static; set before the Runnable is queued and cleared inside it.
     */
    private static boolean posting = false;

    public interface StatusCallback {
        void onSuccess();

        void onFailure();
    }

    public static boolean isAuthorized() {
        return getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(AUTHORIZED_KEY, false);
    }

    public static boolean isPosting() {
        return posting;
    }

    public static void logout() {
        // Only the flag is removed; the next non-quiet post that goes out sets it again.
        getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(AUTHORIZED_KEY).commit();
    }

    /**
     * rewardForShare marks a post that earns a reward; the reward itself is paid by the caller's
     * onSuccess.
     */
    public static void postStatus(String text, StatusCallback callback, boolean quiet, boolean rewardForShare) {
        // Text only: the null image makes post open the tweet page.
        post(null, text, callback, quiet);
    }

    public static void postStatusWithMedia(Bitmap image, String text, StatusCallback callback, boolean quiet) {
        post(image, text, callback, quiet);
    }

    public static void shareBuilding(String buildingName) {
        // The localized template receives the localized building name.
        postStatus(String.format(IslandGameManager.localize("twitterBuildingText"), IslandGameManager.localize(buildingName)), null, true, false);
    }

    public static void shareUpgrade(String text) {
        postStatus(text, null, true, false);
    }

    public static void shareRegion() {
        postStatus(IslandGameManager.localize("twitterRegionText"), null, true, false);
    }

    public static void shareMoneyCollected(long amount) {
        postStatus(String.format(IslandGameManager.localize("twitterMoneyText"), amount), null, true, false);
    }

    public static void shareGemComplete(String text) {
        postStatus(text, null, true, false);
    }

    public static void shareQuest(String text, String code) {
        // The code is appended after one space, e.g. text "Done" and code "ABC" give "Done ABC".
        postStatus(text + " " + code, null, true, false);
    }

    private static void post(final Bitmap image, final String text, final StatusCallback callback, boolean quiet) {
        // A quiet post made before the player has connected fails at once through the callback,
        // and no page is opened.
        if (quiet && !isAuthorized()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        posting = true;
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    Intent intent;
                    if (image == null) {
                        // Uri.encode percent-encodes the text so spaces and symbols survive in the
                        // query.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
                    } else {
                        // insertImage saves the bitmap to the device's image store, titled
                        // "island", with the text as its description. It returns null on failure,
                        // and the intent then carries the text only.
                        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image, "island", text);
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        if (path != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                        }
                    }
                    // NEW_TASK is added to every intent, text or image.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    sent = true;
                } catch (Exception e) {
                    sent = false;
                }
                // Cleared whether or not the start succeeded.
                posting = false;
                if (sent) {
                    // A started intent counts as success. The first success stores the flag and
                    // hands connectTwitter to c.g().d().a, once per connection.
                    if (!isAuthorized()) {
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(AUTHORIZED_KEY, true).commit();
                        org.cocos2d.g.c.g().d().a(new Runnable() {
                            @Override
                            public void run() {
                                ServiceLocator.getSessionInfo().connectTwitter();
                            }
                        });
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    private static Activity getActivity() {
        return org.cocos2d.g.c.g().b();
    }
}
