/*
 * Posts game events (wall invites, level-ups, achievements, buildings, upgrades, collected money,
 * codes, photos, screenshots) to Twitter, Facebook, Orkut and VK through TwitterHelper, Facebook3,
 * OrkutManager and VkClient, using static methods with no state of their own. Most public entry
 * points first check ServiceLocator's network sender and then either return silently or show a
 * connection dialog. Next they call the network helper, then ping the share tracker through
 * openLink with a link code chosen by whether the device language is "pt", and often record an
 * analytics event. Rewards reach ServiceLocator's counter source only from success callbacks. The
 * daily cap on shared Facebook codes is written by the referral-code success path and read by
 * checkSharedCodeLimit; VK and Orkut first-post state is read from session flag bits 0x800 and
 * 0x400.
 */
package com.garsanex.android.islandcn.social;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.util.AnalyticsWrapper;
import com.sharing.auth.listener.AuthListener;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class SocialSharing {
    /**
     * Wall invite with no completion callback; it goes through shareTwitterWall, which pays a
     * reward of 0.
     */
    public static void shareDefault() {
        shareTwitterWall(null);
    }

    /**
     * The tweet is the localized wall text, a share URL, then random hashtags, joined by single
     * spaces. The URL is built from TwitterHelper.SHARE_URL_FORMAT with kind "pigame", the
     * URL-encoded title and the locale code. It posts through the six-argument share with reward
     * 0, not quiet and with errors shown. The callback fires only after TwitterHelper reports
     * success, and never when the tutorial is unfinished or the device is offline.
     */
    public static void shareTwitterWall(final ShareCallback callback) {
        String shareString = org.cocos2d.g.c.g().b().getString(R.string.soc_twitterWallMessage);
        String name = "";
        try {
            // URLEncoder turns spaces into '+', so the title enters the URL as one query-safe
            // token; if encoding throws, the error is logged and the URL is built with an empty
            // name.
            name = URLEncoder.encode("Paradise Island for Android", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("TwitterCard", e.getLocalizedMessage());
        }
        String shareUrl = String.format(TwitterHelper.SHARE_URL_FORMAT, "pigame", name, getLocaleCode());
        shareString += " " + shareUrl + " " + getRandomHashtags();

        share(shareString, 0, false, true, true, callback);
    }

    /**
     * The level-up string is formatted with the session level, playCount and goldToNextLevel in
     * that order, so its placeholders must take three integers in that order. gemsRevard reaches
     * the counter source only if the tweet succeeds. The tracker ping and the analytics event run
     * regardless, even when share returns early because the tutorial is unfinished or the device
     * is offline.
     */
    public static void shareTwitterLevelUp(final int gemsRevard, int playCount, int goldToNextLevel) {
        String shareString = org.cocos2d.g.c.g().b().getString(R.string.soc_twitterLevelUp);
        int level = ServiceLocator.getSessionInfo().getLevel();
        // Example: level 12 on a pt_BR device fills the format with "level", "12" and "pt_BR".
        String shareUrl = String.format(TwitterHelper.SHARE_URL_FORMAT, "level", String.valueOf(level), getLocaleCode());
        shareString = String.format(shareString, level, playCount, goldToNextLevel);
        shareString += " " + shareUrl + " " + getRandomHashtags();
        share(shareString, gemsRevard, false);
        String locale = Locale.getDefault().getLanguage();
        // Locale.getLanguage gives only the language part, so pt_BR and pt_PT both pick the
        // "_ilha" link and every other language picks "_island"; the same split recurs throughout
        // this class.
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=twt_ilha");
        } else {
            openLink("/action.php?type=post&link=twt_island");
        }
        AnalyticsWrapper.trackEventParam("twitter", "levelup");
    }

    /**
     * The achievement name comes from key "achi_<id>_caption", so id "builder3" reads
     * "achi_builder3_caption", and twitterAwardText must take one %s for it. Posting, reward and
     * tracking behave as in shareTwitterLevelUp, with the analytics param "ad".
     */
    public static void shareTwitterAchievement(String id, int gemsAward) {
        String achievmentName = IslandGameManager.localize("achi_" + id + "_caption");
        String bodyText = String.format(org.cocos2d.g.c.g().b().getString(R.string.twitterAwardText), achievmentName);
        String shareUrl = String.format(TwitterHelper.SHARE_URL_FORMAT, "achievement", id, getLocaleCode());
        bodyText += " " + shareUrl + " " + getRandomHashtags();

        share(bodyText, gemsAward, false);
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=two_ilha");
        } else {
            openLink("/action.php?type=post&link=two_island");
        }
        AnalyticsWrapper.trackEventParam("twitter", "ad");
    }

    /**
     * Joins language and country with an underscore, so "pt" and "BR" give "pt_BR"; a locale with
     * no country yields a trailing underscore, as in "en_".
     */
    public static String getLocaleCode() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        return language + "_" +  country;
    }

    /**
     * Six orderings of the same three tags; getRandomHashtags picks one per post, so repeated
     * tweets differ in text. Entries are appended as-is after the share URL.
     */
    public static String[] hashtagsPortuguese = {
            "#Android #Androidgames #PalmStudioBR",
            "#Android #PalmStudioBR #Androidgames",
            "#Androidgames #PalmStudioBR #Android",
            "#PalmStudioBR #Android #Androidgames",
            "#PalmStudioBR #Androidgames #Android",
            "#Androidgames #Android #PalmStudioBR"
    };

    /**
     * The same six orderings, used for every language other than "pt".
     */
    public static String[] hashtagsDefault = {
            "#Android #Androidgames #Palmstudio",
            "#Android #Palmstudio #Androidgames",
            "#Androidgames #Palmstudio #Android",
            "#Palmstudio #Android #Androidgames",
            "#Palmstudio #Androidgames #Android",
            "#Androidgames #Android #Palmstudio"
    };

    /**
     * Draws an index in [0, length) with a fresh Random on each call, so every entry is equally
     * likely; an empty array would make nextInt throw IllegalArgumentException.
     */
    public static String getRandomHashtags() {
        Random r = new Random();
        String adressee;
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            int length = hashtagsPortuguese.length;
            int number = r.nextInt(length);
            adressee = hashtagsPortuguese[number];
        } else {
            int length = hashtagsDefault.length;
            int number = r.nextInt(length);
            adressee = hashtagsDefault[number];
        }
        return adressee;
    }

    public static String getGameHashtag() {
        return "#Palmstudio";
    }

    /**
     * Publishes a level-reached story with the session level as text and the XP range startXp to
     * finishXp. rewardValue is credited only from onSuccess and only when nonzero; failures are
     * ignored. The tracker ping and analytics run right after the publish call, whatever its
     * outcome, and an offline device returns silently with no dialog.
     */
    public static void shareFacebookLevelUp(final int rewardValue, long startXp, long finishXp) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        Facebook3.publishLevelReached(String.valueOf(ServiceLocator.getSessionInfo().getLevel()), startXp, finishXp, new Facebook3.ResponseCallback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                if (rewardValue != 0) {
                    // The counter add is wrapped in a Runnable and handed to
                    // org.cocos2d.g.c.g().d().a, the same route share uses for Twitter rewards;
                    // the cast widens the int reward to long.
                    org.cocos2d.g.c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLocator.getCounterSource().add((long) rewardValue);
                        }
                    });
                }
            }
        });
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=fbt_ilha");
        } else {
            openLink("/action.php?type=post&link=fbt_island");
        }
        AnalyticsWrapper.trackEventParam("fb", "levelup");
    }

    /**
     * Publishes an achievement story for id. Reward, failure handling, tracker ping ("fbo" link)
     * and the analytics param "ad" follow the pattern of shareFacebookLevelUp.
     */
    public static void shareFacebookAd(String id, final int rewardValue) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        Facebook3.publishAchievement(id, new Facebook3.ResponseCallback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                if (rewardValue != 0) {
                    org.cocos2d.g.c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLocator.getCounterSource().add((long) rewardValue);
                        }
                    });
                }
            }
        });
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=fbo_ilha");
        } else {
            openLink("/action.php?type=post&link=fbo_island");
        }
        AnalyticsWrapper.trackEventParam("fb", "ad");
    }

    /** Starts the Facebook login; a first login records the connection and pays its coins. */
    public static void connectFacebook() {
        Facebook3.login();
    }

    /**
     * Unlike most Facebook methods, shows the connection dialog when offline. When online it only
     * starts Facebook3.login and pings the "fba" link; it publishes no story here and records no
     * analytics event.
     */
    public static void shareFacebookAchievement() {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            showConnectionError();
            return;
        }

        Facebook3.login();
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=fba_ilha");
        } else {
            openLink("/action.php?type=post&link=fba_island");
        }
    }

    /**
     * Publishes a construction story for the building name and pings the shared Facebook tracker
     * link; an offline device returns silently.
     */
    public static void shareFacebookNewBuilding(String name) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        Facebook3.publishConstruct(name);
        openFacebookLink();
        AnalyticsWrapper.trackEventParam("fb", "bldnew");
    }

    /**
     * These Twitter variants return silently unless Twitter is authorized and the device is
     * connected, then ping through openTwitterBuildingLink.
     */
    public static void shareTwitterNewBuilding(String buildingName) {
        if (!isTwitterReady() || !ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        TwitterHelper.shareBuilding(buildingName);
        openTwitterBuildingLink();
        AnalyticsWrapper.trackEventParam("twitter", "bldnew");
    }

    public static void shareTwitterUpgrade(String issuedString) {
        if (!isTwitterReady() || !ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        TwitterHelper.shareUpgrade(issuedString);
        openTwitterBuildingLink();
        AnalyticsWrapper.trackEventParam("twitter", "bldupg");
    }

    /**
     * The upgrade story takes the building name and its level, both as text.
     */
    public static void shareFacebookUpgrade(String name, String level) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        Facebook3.publishUpgrade(name, level);
        openFacebookLink();
        AnalyticsWrapper.trackEventParam("fb", "bldupg");
    }

    /**
     * Publishes a new-territory story; unlike the building and upgrade shares, it records no
     * analytics event.
     */
    public static void updateFacebookStatus() {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        Facebook3.publishNewTerritory();
        openFacebookLink();
    }

    public static void updateTwitterStatus() {
        if (!isTwitterReady() || !ServiceLocator.getNetworkSender().isConnected()) {
            return;
        }

        TwitterHelper.shareRegion();
        openTwitterBuildingLink();
    }

    /**
     * Passes quiet as true, which in the two-argument form lets the publish go ahead even when the
     * network sender reports no connection.
     */
    public static void shareFacebookAmount(long amount) {
        shareFacebookAmount(amount, true);
    }

    /**
     * The connection check returns only when the device is offline and quiet is false, so
     * quiet=true skips the check and no dialog is shown either way. An amount of 0 is dropped, so
     * reportSessionIncome(0) posts nothing to Facebook.
     */
    public static void shareFacebookAmount(long amount, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected() && !quiet) {
            return;
        }

        if (amount == 0) {
            return;
        }

        Facebook3.publishCollect(amount);
        openFacebookLink();
    }

    /**
     * Only this one-argument form checks Twitter authorization; the two-argument form does not. It
     * then passes quiet=true, which skips the connection check as in shareFacebookAmount.
     */
    public static void shareTwitterAmount(long amount) {
        if (!isTwitterReady()) {
            return;
        }

        shareTwitterAmount(amount, true);
    }

    /**
     * Same quiet and zero rules as the Facebook form; it posts a money-collected tweet.
     */
    public static void shareTwitterAmount(long amount, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected() && !quiet) {
            return;
        }

        if (amount == 0) {
            return;
        }

        TwitterHelper.shareMoneyCollected(amount);
        openTwitterBuildingLink();
    }

    /**
     * The money collected in the last session is posted as a collect story where the player is
     * connected; nothing is posted for 0.
     */
    public static void reportSessionIncome(long amount) {
        // Facebook is attempted without a login check here, while Twitter passes the authorization
        // gate in the one-argument shareTwitterAmount.
        shareFacebookAmount(amount);
        shareTwitterAmount(amount);
    }

    /**
     * Keeps the best session income in the counter count_money1_session_record.
     */
    public static void updateSessionRecord(long amount) {
        AchievementManager.getInstance().updateCounterMax(amount, "count_money1_session_record");
    }

    public static void shareFacebookText(String postText) {
        // The default quiet=true means an offline call returns without any dialog.
        shareFacebookText(postText, true);
    }

    /**
     * Here quiet only decides whether a dialog appears; unlike the amount variants, an offline
     * call always returns before publishing. The text is published through publishGem.
     */
    public static void shareFacebookText(String postText, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            if (!quiet)
                showConnectionError();
            return;
        }

        Facebook3.publishGem(postText);
        openFacebookLink();
    }

    public static void shareTwitterText(String postText) {
        if (!isTwitterReady()) {
            return;
        }

        // Authorization is checked only here; the delegate is called with quiet=true, so an
        // offline call stays silent.
        shareTwitterText(postText, true);
    }

    /**
     * As in shareFacebookText, an offline call always returns and quiet only controls the dialog;
     * the text goes out through shareGemComplete.
     */
    public static void shareTwitterText(String postText, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            if (!quiet) {
                showConnectionError();
            }
            return;
        }

        TwitterHelper.shareGemComplete(postText);
        openTwitterBuildingLink();
    }

    public static void shareFacebookCode(String code) {
        shareFacebookCode(code, true);
    }

    /**
     * Publishes the code as a quest-complete story; offline handling matches shareFacebookText.
     */
    public static void shareFacebookCode(String code, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            if (!quiet)
                showConnectionError();
            return;
        }

        Facebook3.publishQuestComplete(code);
        openFacebookLink();
    }

    /**
     * Posts text and code together as a quest tweet; authorization is checked only in this form
     * before it delegates with quiet=true.
     */
    public static void shareTwitterPair(String postText, String codeText) {
        if (!isTwitterReady()) {
            return;
        }

        shareTwitterPair(postText, codeText, true);
    }

    public static void shareTwitterPair(String postText, String codeText, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            if (!quiet) {
                showConnectionError();
            }
            return;
        }

        TwitterHelper.shareQuest(postText, codeText);
        openTwitterBuildingLink();
    }

    /**
     * An offline device always gets the dialog. Uploads the bitmap with its caption and position,
     * then pings the "fbp" link; it records no analytics event.
     */
    public static void shareFacebookPhoto(Bitmap photo, String caption, Point position) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            showConnectionError();
            return;
        }

        Facebook3.uploadPhoto(photo, caption, position);
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=fbp_ilha");
        } else {
            openLink("/action.php?type=post&link=fbp_island");
        }
    }


    /**
     * Shorthand with errors shown, rewardValueForShare true and no callback.
     */
    public static void share(String message, final int rewardValue, final boolean quiet) {
        share(message, rewardValue, quiet, true, true, null);
    }

    public static void share(String message, final int rewardValue, final boolean quiet, final boolean showError, final boolean rewardValueForShare) {
        share(message, rewardValue, quiet, showError, rewardValueForShare, null);
    }

    /**
     * Main Twitter post path. Nothing happens until the tutorial is completed, not even an error
     * dialog. Offline shows the dialog only when showError is true; quiet does not affect this
     * check and is passed only to TwitterHelper.postStatus, together with rewardValueForShare. On
     * success rewardValue is added even when 0, then callback.onShared runs if one was given;
     * failure does nothing.
     */
    public static void share(String message, final int rewardValue, final boolean quiet, final boolean showError, final boolean rewardValueForShare, final ShareCallback callback) {
        if (!Tutorial.getInstance().isCompleted()) return;

        if (!ServiceLocator.getNetworkSender().isConnected()) {
            if (showError)
                showConnectionError();
            return;
        }

        TwitterHelper.postStatus(message, new TwitterHelper.StatusCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
                org.cocos2d.g.c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        ServiceLocator.getCounterSource().add((long) rewardValue);
                    }
                });

                if (callback != null) {
                    callback.onShared();
                }
            }
        }, quiet, rewardValueForShare);
    }

    /**
     * Completion hook for share; it is called only from postStatus success, after the reward
     * Runnable has been handed off.
     */
    public interface ShareCallback {
        void onShared();
    }

    /**
     * networkType 0 uses the Facebook code counter and lastShareTime0, and 1 the Twitter counter
     * and lastShareTime1; any other value returns false with no dialog. A counter above 4 shows
     * the limit dialog and returns false, so five shares inside the window block the sixth.
     * Example: lastShareTime0 = T and counter 5 means that at T+3600 sharing is blocked, while at
     * T+90000 the counter resets to 0 and sharing is allowed.
     */
    public static boolean checkSharedCodeLimit(int networkType) {
        boolean canBeShared = false;
        if (networkType == 0) {
            // The window starts at the first share of a batch, because shareFacebookReferralCode
            // stores lastShareTime0 only while the counter is 0. The difference is compared with a
            // day in seconds, so both times must be in seconds. Once more than a day has passed,
            // the reset happens before the counter is read.
            double lastPacketsStartTimestamp = TimeManager.getTime() - CounterStorage.getInstance().getValue("lastShareTime0");
            double oneDayInSeconds = 86400.;
            if (lastPacketsStartTimestamp > oneDayInSeconds) {
                AchievementManager.getInstance().setCounter(0L, "count_fb_shared_code");
            }
            long counterValue = AchievementManager.getInstance().getCounter("count_fb_shared_code");
            if (counterValue > 4) {
                String title = IslandGameManager.localize("error");
                String buttonText = IslandGameManager.localize("buttonOkText");
                AlertDialogHelper.show(title, IslandGameManager.localize("too_many_shared_codes_fb"), buttonText, null);
            } else {
                canBeShared = true;
            }
        } else if (networkType == 1) {
            double lastPacketsStartTimestamp = TimeManager.getTime() - CounterStorage.getInstance().getValue("lastShareTime1");
            double oneDayInSeconds = 86400.;
            if (lastPacketsStartTimestamp > oneDayInSeconds) {
                AchievementManager.getInstance().setCounter(0L, "count_tw_shared_code");
            }
            long counterValue = AchievementManager.getInstance().getCounter("count_tw_shared_code");
            if (counterValue > 4) {
                String title = IslandGameManager.localize("error");
                String buttonText = IslandGameManager.localize("buttonOkText");
                AlertDialogHelper.show(title, IslandGameManager.localize("too_many_shared_codes_tw"), buttonText, null);
            } else {
                canBeShared = true;
            }
        }
        return canBeShared;
    }

    /**
     * Title from errorConnection, body from networkErrorText and button from buttonCloseText, with
     * null as the last argument.
     */
    private static void showConnectionError() {
        String errorConnection = org.cocos2d.g.c.a.getString(R.string.errorConnection);
        String errorMe = org.cocos2d.g.c.a.getString(R.string.buttonCloseText);
        AlertDialogHelper.show(errorConnection, org.cocos2d.g.c.a.getString(R.string.networkErrorText), errorMe, null);
    }

    /**
     * Pings the share tracker: path is the part after the server address (the setting server_url).
     */
    public static void openLink(String path) {
        // The path is appended with no separator, so it must start with '/'. Example: the server
        // URL followed by "/action.php?type=post&link=fbt_island".
        RequestManager.getInstance().requestUrl(RequestManager.getServerUrl(org.cocos2d.g.c.a) + path, 10000, 1, null);
    }

    /**
     * Thin status checks that delegate to each network's helper; isTwitterReady gates the Twitter
     * share methods above.
     */
    public static boolean isFacebookLoggedIn() {
        return Facebook3.isLoggedIn();
    }

    public static boolean isTwitterReady() {
        return TwitterHelper.isAuthorized();
    }

    public static boolean isVkLoggedIn() {
        return VkClient.isLoggedIn();
    }

    public static boolean isOrkutLoggedIn() {
        return OrkutManager.isLoggedIn();
    }

    /**
     * The same tracker link as shareTwitterLevelUp, shared by the building, upgrade, region,
     * amount, text and quest tweets.
     */
    private static void openTwitterBuildingLink() {
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=twt_ilha");
        } else {
            openLink("/action.php?type=post&link=twt_island");
        }
    }

    /**
     * The same "fbt" link as shareFacebookLevelUp, shared by the construct, upgrade, territory,
     * collect, gem and quest stories.
     */
    private static void openFacebookLink() {
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=fbt_ilha");
        } else {
            openLink("/action.php?type=post&link=fbt_island");
        }
    }


    /**
     * Posts the first Orkut message with the description. Its completion marks Orkut as connected
     * in the session and sets the level-up Orkut check. It passes true as the last argument,
     * unlike the level-up and achievement posts.
     */
    public static void shareOrkutFirstPost() {
        Resources res = org.cocos2d.g.c.g().b().getResources();
        String message = res.getString(R.string.orkut_first_post_text);
        String description = res.getString(R.string.orkut_description);

        OrkutManager.updateRegistration(message, description, new OrkutManager.OrkutCallback() {
            @Override
            public void onComplete() {
                ServiceLocator.getSessionInfo().connectOrkut();
                ServiceLocator.getSessionInfo().setLevelUpOrkutChecked(true);
            }
        }, true);
    }

    /**
     * Posts soc_orkutLevelUp formatted with the session level; no completion callback is passed,
     * so the session is not updated afterwards.
     */
    public static void shareOrkutLevelUp(final int reward) {
        String fmt = org.cocos2d.g.c.g().b().getString(R.string.soc_orkutLevelUp);
        int level = ServiceLocator.getSessionInfo().getLevel();
        String message = String.format(fmt, level);

        Resources res = org.cocos2d.g.c.g().b().getResources();
        String description = res.getString(R.string.orkut_description);
        OrkutManager.updateRegistration(message, description, null, false);
    }

    /**
     * The caption from "achi_<id>_caption" is formatted into orkut_award_text and posted without a
     * callback.
     */
    public static void shareOrkutAchievement(String id, final int rewardCount) {
        String achievement = IslandGameManager.localize("achi_" + id + "_caption");
        String fmt = org.cocos2d.g.c.g().b().getString(R.string.orkut_award_text);
        Resources res = org.cocos2d.g.c.g().b().getResources();
        String description = res.getString(R.string.orkut_description);
        String message = String.format(fmt, achievement);
        OrkutManager.updateRegistration(message, description, null, false);
    }

    /**
     * A null code stops with an error dialog before anything is posted.
     */
    public static void shareOrkutReferralCode(String code) {
        if (code == null) {
            Activity activity = org.cocos2d.g.c.g().b();
            String title = activity.getString(R.string.error);
            String buttonText = activity.getString(R.string.buttonOkText);
            AlertDialogHelper.show(title, activity.getString(R.string.no_referal_code_fbtw_error), buttonText, null);
            return;
        }
        // 0x400: first Orkut post already made
        if ((ServiceLocator.getSessionInfo().getFlags() & 0x400) == 0) {
            // The first post and the referral post are sent back to back; the referral post does
            // not wait for the first post's callback.
            shareOrkutFirstPost();
        }

        String message = String.format(org.cocos2d.g.c.a.getString(R.string.serv_orkut_msg), code == null ? "" : code);
        Resources res = org.cocos2d.g.c.g().b().getResources();
        String description = res.getString(R.string.orkut_description);
        // On completion, shows the info dialog and adds 1 to counter_add_friend in CounterStorage.
        OrkutManager.updateRegistration(message, description, new OrkutManager.OrkutCallback() {
            @Override
            public void onComplete() {
                Activity activity = org.cocos2d.g.c.g().b();
                String title = activity.getString(R.string.infoTitleText);
                String buttonText = activity.getString(R.string.buttonOkText);
                AlertDialogHelper.show(title, activity.getString(R.string.orkut_after_sharing_referal_code), buttonText, null);
                CounterStorage.getInstance().addValue(1L, "counter_add_friend");
            }
        }, true);
    }


    /**
     * Unlike shareTwitterAchievement, the caption is resolved by resource name through
     * getIdentifier; a missing name gives id 0, and getString then throws
     * Resources.NotFoundException. getAchievement(id) must not return null, since data.group is
     * read directly. Achievements with a group use their level and the group total as maxLevel;
     * the rest keep both at 1, which turns off the digit stripping below.
     */
    public static void shareVkAchievement(String id, int rewardCount) {
        Resources res = org.cocos2d.g.c.a.getResources();
        String captionId = "achi_" + id + "_caption";
        String achievement = res.getString(res.getIdentifier(captionId, "string", org.cocos2d.g.c.a.getPackageName()));

        String fmt = org.cocos2d.g.c.g().b().getString(R.string.vkAwardText);
        String message = String.format(fmt, achievement);
        String iconFileName = "icons84/icon84_" + AchievementManager.getInstance().getIconFileName(id);

        AchievementManager.AchievementData data = AchievementManager.getInstance().getAchievement(id);
        AchievementManager.getInstance().isUnlocked(id);
        String groupId = data.group;

        int level = 1;
        int maxLevel = 1;
        if (groupId != null) {
            level = data.level;
            maxLevel = AchievementManager.getInstance().getCounterTotal(groupId);
        }

        // Icons of leveled achievements are shared per group: strip the trailing level digit
        String achievementId = id;
        // Trace: "builder3_part1" with maxLevel 3 has suffix "part1", and the prefix drops six
        // characters to "builder3", then its trailing "3" to "builder", giving "builder_part1".
        // "farmer2" with maxLevel 3 becomes "farmer", and with maxLevel 1 ids stay unchanged. Ids
        // shorter than 5 characters make substring throw.
        String partOne = "part1";
        String partTwo = "part2";
        String suffix = achievementId.substring(achievementId.length() - 5, achievementId.length());
        boolean partitionedAchievement = suffix.equals(partOne) || suffix.equals(partTwo);
        if (partitionedAchievement) {
            String prefix = achievementId.substring(0, achievementId.length() - 6);
            if (CommonUtils.isNumeric(prefix.substring(prefix.length() - 1, prefix.length())) && maxLevel > 1) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            achievementId = prefix + "_" + suffix;
        } else {
            if (CommonUtils.isNumeric(achievementId.substring(achievementId.length() - 1, achievementId.length())) && maxLevel > 1) {
                achievementId = achievementId.substring(0, achievementId.length() - 1);
            }
        }

        // createIcon gets the group-level id plus level and maxLevel; if it returns null,
        // shareVkBitmap returns without posting after its connection check.
        Bitmap bitmap = AchievementManager.getInstance().createIcon(achievementId, level, maxLevel, true);
        String link = IslandGameManager.localizeId(R.string.urlToMarket_vk_achi);
        // 0x800: first VK post already made
        boolean needsToLogin = (ServiceLocator.getSessionInfo().getFlags() & 0x800) <= 0;

        AnalyticsWrapper.trackEventParam("vk", "ad");
        // (flags & 0x800) is either 0 or 0x800, so "<= 0" acts as "== 0": login is requested while
        // the bit is clear. The post is not quiet.
        shareVkBitmap(message, link, bitmap, false, needsToLogin);
    }


    /**
     * VK wall invite with the soc_vkWallMessage text, the VK auth link and "icon.png", which
     * loadBitmap resolves as drawable "icon" or asset "icon.png".
     */
    public static void shareVkWall() {
        String fmt = org.cocos2d.g.c.g().b().getString(R.string.soc_vkWallMessage);
        String link = IslandGameManager.localizeId(R.string.urlToMarket_vk_auth);
        boolean needsToLogin = (ServiceLocator.getSessionInfo().getFlags() & 0x800) <= 0;
        AnalyticsWrapper.trackEventParam("vk", "playing");
        shareVkImage(fmt, link, "icon.png", false, needsToLogin);
    }

    /**
     * An offline device always gets the dialog, and a null bitmap then ends silently. Both
     * branches post the message and vk_description joined by a newline. With login,
     * authorizeAndPost gets the auth link and the listener makes the real wall post with the
     * caller's link. Without login, postToWall is called directly and its result is ignored, so no
     * session state changes.
     */
    public static void shareVkBitmap(final String message, final String link, final Bitmap bitmap, final boolean quiet, boolean login) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            showConnectionError();
            return;
        }

        final String attachmentDescription = org.cocos2d.g.c.a.getString(R.string.vk_description);

        if (bitmap == null) return;

        if (login && bitmap != null) {
            String loginUrl = IslandGameManager.localizeId(R.string.urlToMarket_vk_auth);
            VkClient.authorizeAndPost(message + "\n" + attachmentDescription, loginUrl, bitmap, true, new AuthListener() {
                // handled makes onComplete act only once, even if the listener is completed more
                // than once.
                private boolean handled = false;

                @Override
                public void onError(int cancelCode, String cancelMessage) {
                    // Error code 6 leaves the auth-failed mark unset; any other code sets it,
                    // including the -3 used below.
                    if (cancelCode != 6) {
                        VkClient.setAuthFailed(true);
                    }
                }

                @Override
                public void onComplete(String token) {
                    if (handled) return;
                    handled = true;
                    // Proceeds only for the literal "tokenOk" or a token VkClient accepts;
                    // anything else, null included, returns with no dialog and no flag set.
                    if (token == null || !(token.equals("tokenOk") || VkClient.getInstance().isTokenValid(token))) {
                        return;
                    }
                    Log.v("VK", "Success: logged in");
                    // Only a successful wall post marks the post, connects VK in the session and
                    // sets the level-up VK check. A false result reports -3 to onError, which
                    // marks auth as failed, then shows the VK connection error dialog.
                    if (VkClient.postToWall(message + "\n" + attachmentDescription, link, bitmap, quiet, true)) {
                        VkClient.markPosted();
                        ServiceLocator.getSessionInfo().connectVK();
                        ServiceLocator.getSessionInfo().setLevelUpVKChecked(true);
                    } else {
                        onError(-3, token);
                        Activity activity = org.cocos2d.g.c.g().b();
                        String title = activity.getString(R.string.error);
                        String buttonText = activity.getString(R.string.buttonOkText);
                        AlertDialogHelper.show(title, activity.getString(R.string.soc_vk_connectionError), buttonText, null);
                    }
                }
            });
        } else {
            VkClient.postToWall(message + "\n" + attachmentDescription, link, bitmap, quiet, true);
        }
    }

    /**
     * Same flow as shareVkBitmap, except the bitmap comes from loadBitmap and a null bitmap does
     * not stop the call. With login requested it falls to the direct postToWall branch and posts
     * with a null bitmap.
     */
    public static void shareVkImage(final String message, final String link, String imageName, final boolean quiet, boolean login) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            showConnectionError();
            return;
        }
        final String attachmentDescription = org.cocos2d.g.c.a.getString(R.string.vk_description);
        final Bitmap bitmap = loadBitmap(imageName);

        if (login && bitmap != null) {
            String loginUrl = IslandGameManager.localizeId(R.string.urlToMarket_vk_auth);
            VkClient.authorizeAndPost(message + "\n" + attachmentDescription, loginUrl, bitmap, true, new AuthListener() {
                private boolean handled = false;

                @Override
                public void onError(int cancelCode, String cancelMessage) {
                    if (cancelCode != 6) {
                        VkClient.setAuthFailed(true);
                    }
                }

                @Override
                public void onComplete(String token) {
                    if (handled) return;
                    handled = true;
                    if (token == null || !(token.equals("tokenOk") || VkClient.getInstance().isTokenValid(token))) {
                        return;
                    }
                    Log.v("VK", "Success: logged in");
                    if (VkClient.postToWall(message + "\n" + attachmentDescription, link, bitmap, quiet, true)) {
                        VkClient.markPosted();
                        ServiceLocator.getSessionInfo().connectVK();
                        ServiceLocator.getSessionInfo().setLevelUpVKChecked(true);
                    } else {
                        onError(-3, token);
                        Activity activity = org.cocos2d.g.c.g().b();
                        String title = activity.getString(R.string.error);
                        String buttonText = activity.getString(R.string.buttonOkText);
                        AlertDialogHelper.show(title, activity.getString(R.string.soc_vk_connectionError), buttonText, null);
                    }
                }
            });
        } else {
            VkClient.postToWall(message + "\n" + attachmentDescription, link, bitmap, quiet, true);
        }
    }

    // Looks the image up as a drawable first, then as an asset
    public static Bitmap loadBitmap(String imageName) {
        // A trailing ".png" is removed for the drawable lookup. So "vk_levelup_icon.png" looks up
        // drawable "vk_levelup_icon" and otherwise the asset under its full name. A name shorter
        // than 4 characters makes substring throw inside the first try, which returns null without
        // trying assets.
        Bitmap bitmap = null;
        try {
            Activity activity = org.cocos2d.g.c.g().b();
            String resourceName = imageName;
            if (imageName.substring(imageName.length() - 4, imageName.length()).equals(".png")) {
                resourceName = imageName.substring(0, imageName.length() - 4);
            }
            int resId = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());

            // getIdentifier returns 0 when no drawable matches; that case and a failed decode both
            // leave null and fall through to the asset lookup.
            if (resId != 0) {
                InputStream inputStream = activity.getResources().openRawResource(resId);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                bitmap = null;
            }
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            // An exception in the drawable path returns null at once, skipping the asset lookup.
            e.printStackTrace();
            return bitmap;
        }
        try {
            // Asset names keep their extension and may include folders, as "icons84/..." does
            // elsewhere here; a missing asset makes open throw, and null is returned.
            InputStream inputStream = org.cocos2d.g.c.g().b().getAssets().open(imageName);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * An offline device gets the dialog. vk_post_bitmap_text is used for both name and
     * description. Login is requested while flag bit 0x800 is clear, quiet comes from the caller
     * and the fifth argument is false.
     */
    public static void shareVkScreenshot(Bitmap bitmap, boolean quiet) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            showConnectionError();
            return;
        }
        String name = org.cocos2d.g.c.g().b().getString(R.string.vk_post_bitmap_text);
        String desc = org.cocos2d.g.c.g().b().getString(R.string.vk_post_bitmap_text);
        AnalyticsWrapper.trackEventParam("vk", "ss");
        boolean needsToLogin = (ServiceLocator.getSessionInfo().getFlags() & 0x800) <= 0;
        VkClient.postScreenshot(name, desc, bitmap, quiet, false, needsToLogin);
    }

    /**
     * Formats soc_facebookLevelUp with the level given by the caller, not the session level, and
     * posts the "vk_levelup_icon.png" image with the VK post link.
     */
    public static void shareVkLevelUp(int gemsReward, int level) {
        String fmt = org.cocos2d.g.c.g().b().getString(R.string.soc_facebookLevelUp);
        String message = String.format(fmt, level);
        boolean needsToLogin = (ServiceLocator.getSessionInfo().getFlags() & 0x800) <= 0;

        AnalyticsWrapper.trackEventParam("vk", "levelup");
        shareVkImage(message, IslandGameManager.localizeId(R.string.urlToMarket_vk_post), "vk_levelup_icon.png", false, needsToLogin);
    }


    /**
     * An offline device gets the dialog. On success the Facebook shared-code counter grows by 1;
     * if it was 0, lastShareTime0 is first set to the current time, starting the window
     * checkSharedCodeLimit measures. An info dialog follows, and failure changes nothing. Example:
     * the first share at T sets lastShareTime0 = T and the counter to 1, shares 2 to 5 keep T, and
     * a check within a day then sees 5 > 4 and blocks.
     */
    public static void shareFacebookReferralCode(String friendUserIds) {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            showConnectionError();

            return;
        }

        Facebook3.publishBefriend(friendUserIds, new Facebook3.ResponseCallback() {
            @Override
            public void onSuccess() {
                long sharedCodeCounter = AchievementManager.getInstance().getCounter("count_fb_shared_code");
                if (sharedCodeCounter == 0) {
                    CounterStorage.getInstance().setValue((long) TimeManager.getTime(), "lastShareTime0");
                }
                AchievementManager.getInstance().addToCounter(1L, "count_fb_shared_code");
                Activity activity = org.cocos2d.g.c.g().b();
                String title = activity.getString(R.string.infoTitleText);
                String buttonText = activity.getString(R.string.buttonOkText);
                AlertDialogHelper.show(title, activity.getString(R.string.fb_after_sharing_referal_code), buttonText, null);
            }

            @Override
            public void onFailed() {
            }
        });
        // The "fbi" tracker ping and the "rcs" analytics event run whatever the publish outcome.
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("pt")) {
            openLink("/action.php?type=post&link=fbi_ilha");
        } else {
            openLink("/action.php?type=post&link=fbi_island");
        }
        AnalyticsWrapper.trackEventParam("fb", "rcs");
    }

}
