/*
 * Builds and drives the in-game social window, a tabbed Android Dialog whose five radio tabs
 * switch one container between three areas: a shared ListView (community, friends, wall), a
 * profile panel, and a services panel with a code-entry and sharing sub-panel. The static show
 * method blocks a second window and posts construction to run later. The constructor inflates the
 * panels, registers notification listeners that refresh the visible tab, and wires every button.
 * refreshTabs decides which area is visible and calls refreshList, refreshProfile or
 * updateServicePanel. Tab index, scroll position, service mode and referral code are static, so
 * they carry over to the next window, and FriendsAdapter reads that same tab state plus friendIds
 * or wallPosts to build each row.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.MailShare;
import com.garsanex.android.islandcn.social.SocialNetworkClient;
import com.garsanex.android.islandcn.social.SocialSharing;
import com.garsanex.android.islandcn.social.TwitterHelper;
import com.garsanex.android.islandcn.dialogs.TextInputDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.dialogs.ChangeNameDialog;
import com.garsanex.android.islandcn.dialogs.ChooseGiftWindow;
import com.garsanex.android.islandcn.dialogs.AvatarDialog;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.util.AnalyticsWrapper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class SocialDialog {
    /**
     * Set before the window is built and cleared only from the runnable queued in the dismiss
     * handler, so show calls made while a window exists or is still pending are ignored.
     */
    private static boolean sDialogOpen = false;

    private Dialog dialog;
    /**
     * Index into tabButtonIds (0 community, 1 friends, 2 profile, 3 wall, 4 services), not a view
     * id; being static, it lets a reopened window return to the last tab unless show passes
     * another.
     */
    private static int currentTab = 0;
    /**
     * First visible list row, saved on dismiss and reset to 0 on every tab click; refreshList and
     * the wall callbacks scroll back to it.
     */
    private static int savedScrollPosition = 0;

    /**
     * Cached after the first successful fetch; while it is null, the Facebook, Twitter, VK and
     * mail actions show an error alert instead of sharing.
     */
    private static String referralCode = null;
    /**
     * 0 shows the grid of three service buttons; 1, 2 and 3 show the shared panel in friend-code,
     * gift-code or referral-sharing form, as filled in by updateServicePanel.
     */
    private static int serviceMode = 0;

    private View profileView;
    private View servAllView;
    private View serviceView;
    private NotificationListener friendsChangedListener;
    private NotificationListener communityChangedListener;
    private NotificationListener avatarChangedListener;
    /**
     * Player ids for the community or friends tab, replaced on each refreshList; the adapter reads
     * it by row position.
     */
    private ArrayList<String> friendIds;
    /**
     * Wall entries as maps with keys uid, companyName, exp, text, id and ctime; null while a load
     * is in flight, which makes the adapter report zero rows.
     */
    private ArrayList<HashMap<String, Object>> wallPosts;
    /**
     * When false, the profile view is never inflated and only the wall tab is reachable.
     */
    private boolean isOwnIsland;
    private ListView listView;
    private FriendsAdapter adapter;

    /**
     * Radio button ids in tab order; a clicked tab's child index is used as an index into this
     * array, so the order must match the RadioGroup's children.
     */
    private final int[] tabButtonIds = { 
    		R.id.RB01, 
    		R.id.RB02, 
    		R.id.RB03, 
    		R.id.RB04, 
    		R.id.RB05 };

    /**
     * These named ids are compared against tabButtonIds[currentTab] throughout, so reordering the
     * array changes which tab each name refers to.
     */
    private final int communityTabId = tabButtonIds[0];

    private final int friendsTabId = tabButtonIds[1];

    private final int profileTabId = tabButtonIds[2];

    private final int wallTabId = tabButtonIds[3];

    private final int servicesTabId = tabButtonIds[4];
	
    // -- Dialog creation -------------------------------------------------------------------------

    public static void show(final boolean isOwn, final int tab, final int service) {
    	// Only the first call creates a window; later calls before dismissal do nothing, even when
    	// they ask for a different tab.
    	if (!sDialogOpen) {
            sDialogOpen = true;
            
            d.b().a(false);
            
            c.g().p();
            // Construction runs from the posted Runnable rather than inline; the a(false) and p()
            // calls made before it are paired with the a(true) and q() calls queued on dismiss.
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new SocialDialog(isOwn, tab, service);
                }
            });
    	}
    }

    public static void showDefault() {
        // Own island, friends tab (index 1), no service preselected.
        show(true, 1, -1);
    }

    public static void showTab(int tab) {
        show(true, tab, -1);
    }

    /**
     * The service argument takes effect only when tab is 4, the services tab.
     */
    public static void showTabAndService(int tab, int service) {
        show(true, tab, service);
    }


    /**
     * Builds the window in a fixed order: list and adapter first, then serviceView before
     * servAllView, then the profile view and listeners for one's own island, then tab wiring and
     * the close and cancel handlers, and finally show.
     */
    public SocialDialog(boolean isOwn, int tab, int service) {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.soc_view);

        final RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.container_layout);
        
        listView = (ListView) dialog.findViewById(R.id.listview);
        
        final ListView list = listView;
        
        adapter = new FriendsAdapter(c.g().b());
        list.setAdapter(adapter);

        // Eliminate space between elements
        list.setDivider(null);
        list.setDividerHeight(0);

        // Must run before addServAllView, which looks up the three service buttons inside
        // serviceView and would dereference a null field otherwise.
        addServiceView(layout);
        addServAllView(layout);

        currentTab = tab;
        isOwnIsland = isOwn;

        // Visiting another island forces the wall tab whatever tab was requested, and skips the
        // profile view and all three listeners.
        if (!isOwn) {
            currentTab = 3;
        } else {
            addProfileView(layout);

            // A preset service mode applies only when opening straight on the services tab;
            // otherwise the static mode from the previous window is kept.
            if (currentTab == 4) {
                serviceMode = service;
                refreshTabs();
            }

            friendsChangedListener = new NotificationListener("NotificationFriendsChanged") {
                @Override
                public void onNotification(Object sender, Object data) {

                    AchievementManager am = AchievementManager.getInstance();

                    // Both counters are read before counting. If the newer counter is still 0, the
                    // older "count_friends_added" total is carried over when "friendly1" is
                    // already unlocked. Otherwise it is held back as subCount. Example: new
                    // counter 0, older total 4, not unlocked, 6 friends with status 1 → subCount
                    // 4, setCounter(2).
                    int subCount = 0;
                    int allFriendsCount = (int) am.getCounter("count_achi_friend_added");
                    if (allFriendsCount == 0) {
                        allFriendsCount = (int) am.getCounter("count_friends_added");
                        if(am.isUnlocked("friendly1")) {
                            am.setCounter(allFriendsCount, "count_achi_friend_added");
                        } else {
                            subCount = allFriendsCount;
                        }
                    }

                    // The achievement counter only moves upward here: a current count at or below
                    // the stored value leaves it unchanged.
                    int curFriendsCount = ServiceLocator.getSocialService().countByStatus(1);

                    if(curFriendsCount > am.getCounter("count_achi_friend_added")) {
                        if(curFriendsCount - subCount >= 0) {
                            AchievementManager.getInstance().setCounter(curFriendsCount - subCount, "count_achi_friend_added");
                        }
                    }

                    // Counters are updated on every notification, but the list is rebuilt only
                    // while the friends tab is showing.
                    if (tabButtonIds[currentTab] == friendsTabId) {
                        refreshList();
                    }
                }
            };
            NotificationCenter.getInstance().addListener(friendsChangedListener);

            communityChangedListener = new NotificationListener("NotificationCommunityChanged") {
                @Override
                public void onNotification(Object sender, Object data) {
                    if (tabButtonIds[currentTab] == communityTabId) {
                        refreshList();
                    }
                }
            };
            NotificationCenter.getInstance().addListener(communityChangedListener);

            // Avatar changes only redraw the profile panel, and only while it is visible.
            avatarChangedListener = new NotificationListener("NotificationAvatarChanged") {
                @Override
                public void onNotification(Object sender, Object data) {
                    if (tabButtonIds[currentTab] == profileTabId) {
                        refreshProfile();
                    }
                }
            };

            NotificationCenter.getInstance().addListener(avatarChangedListener);
        }

        // Applies the chosen tab's visibility before the dialog is shown; for the services preset
        // this is the second call.
        refreshTabs();

        // Attach listeners to buttons
        final RadioGroup tabs = (RadioGroup)dialog.findViewById(R.id.tabs);
        // Each tab's position in the RadioGroup becomes currentTab when clicked, which is why
        // child order must match tabButtonIds.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tabView = tabs.getChildAt(i);
            
            tabView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View button) {
                    int index = tabs.indexOfChild(button);
                    currentTab = index;
                    playClickSound();
                    // Switching tabs always starts the new list at the top.
                    savedScrollPosition = 0;
                    refreshTabs();
                }
            });
            
            // On another island every tab except index 3 (wall) is hidden, matching currentTab
            // being forced to 3 above.
            if (!isOwn && i != 3) {
                tabView.setVisibility(View.GONE);
            }
        }

        // Checks the button by id so the radio state matches currentTab, including the forced wall
        // tab.
        tabs.check(tabButtonIds[currentTab]);

        if (!isOwn) {
            // With a single visible tab, the tab bar's layout width is set to a fixed 300 pixels.
            int width = 300;
            tabs.getLayoutParams().width = width;
        }

        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View button) {
                // Cancelling also dismisses the dialog, so the dismiss listener below runs its
                // cleanup for this path too.
                dialog.cancel();
            }
        });
        ((Button) dialog.findViewById(R.id.but_invfriend)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View button) {
                inviteOrPost();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
                        // Saved here so the next window restores this row through refreshList,
                        // unless a tab click resets it first.
                        savedScrollPosition = listView.getFirstVisiblePosition();
                        // Removes the three listeners so a closed window is no longer refreshed by
                        // notifications.
                        NotificationCenter.getInstance().removeListener(communityChangedListener);
                        NotificationCenter.getInstance().removeListener(friendsChangedListener);
                        NotificationCenter.getInstance().removeListener(avatarChangedListener);
                        // sDialogOpen is cleared only inside this queued runnable, so show stays
                        // blocked until it has run.
                        c.g().d().a(new Runnable() {
                            @Override
                            public void run() {
                                sDialogOpen = false;
                                d.b().a(true);
                                c.g().q();
                            }
                        });
                        		
					}
				});

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
            @Override
            public void onCancel(DialogInterface arg0) {
                // Runs only when the dialog is cancelled (close button, back key, or the add-money
                // button); a plain dismiss, as in visitIsland, skips the click sound queued here.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        playClickSound();
                        d.b().a(true);
                    }
                });
            }
        });
        
        dialog.show();

    }

    // -- Helpers ---------------------------------------------------------------------------------

    protected void addServAllView(RelativeLayout layout) {

        Context context = c.g().b().getApplicationContext();
        LayoutInflater servInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is attached to the container only at the end, after every
        // listener is set.
        servAllView = servInflater.inflate(R.layout.serv_all_view, null, false);
        
        Button btnCancel = (Button) servAllView.findViewById(R.id.serv_all_btn_cancel);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                serviceMode = 0;
                refreshTabs();
            }
        });

        ((ImageView)serviceView.findViewById(R.id.ibtn_serv1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceMode = 1;
                refreshTabs();
            }
        });

        ((ImageView)serviceView.findViewById(R.id.ibtn_serv2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceMode = 2;
                refreshTabs();
            }
        });

        ((ImageView)serviceView.findViewById(R.id.ibtn_serv3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceMode = 3;
                refreshTabs();
            }
        });

        ((ImageView)servAllView.findViewById(R.id.serv_all_btn_facebook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postToFacebook();
            }
        });

        ((ImageView)servAllView.findViewById(R.id.serv_all_btn_twitter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Twitter is not yet ready, shareTwitterWall is called first and
                // postToTwitter runs from its callback; otherwise the post goes out at once.
                if (!SocialSharing.isTwitterReady()) {
                    SocialSharing.shareTwitterWall(new SocialSharing.ShareCallback() {
                        @Override
                        public void onShared() {
                            postToTwitter();
                        }
                    });
                } else {
                    postToTwitter();
                }
            }
        });

        ImageView orkutBtn = (ImageView)servAllView.findViewById(R.id.serv_all_btn_orkut);
        // Language pt with country BR keeps this button for Orkut; language ru turns it into a VK
        // button with another image; every other locale hides it.
        if (IslandGameManager.getLanguage().equals("pt") && IslandGameManager.getCountry().equals("BR")) {
            orkutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postToOrkut();
                }
            });
        } else if (IslandGameManager.getLanguage().equals("ru")) {
            orkutBtn.setImageResource(R.drawable.vk_button);
            orkutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postToVk();
                }
            });
        } else {
            orkutBtn.setVisibility(View.GONE);
        }

        ((ImageView)servAllView.findViewById(R.id.serv_all_btn_mail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMail();
            }
        });

        layout.addView(servAllView);
    }

    /**
     * Without a referral code an error alert is shown; with one, sharing goes ahead only when
     * checkSharedCodeLimit(0) returns true, while postToTwitter passes 1.
     */
    public void postToFacebook() {
        if (referralCode == null) {
            Activity activity = c.g().b();
            String title = activity.getString(R.string.error);
            String ok = activity.getString(R.string.buttonOkText);
            String message = activity.getString(R.string.no_referal_code_fbtw_error);
            AlertDialogHelper.show(title, message, ok, null);
        } else if (SocialSharing.checkSharedCodeLimit(0)) {
            SocialSharing.shareFacebookReferralCode(referralCode);
        }
    }

    public void postToTwitter() {
        if (referralCode == null) {
            Activity activity = c.g().b();
            String title = activity.getString(R.string.error);
            String ok = activity.getString(R.string.buttonOkText);
            String message = activity.getString(R.string.no_referal_code_fbtw_error);
            AlertDialogHelper.show(title, message, ok, null);
        } else if (SocialSharing.checkSharedCodeLimit(1)) {
            // The message is serv_twit_msg, a newline, the my-code label with the code, a newline
            // and the hashtag, then a space and the share URL. Example, code AB12 in an English
            // locale: "<msg>\n<label> AB12\n#IslandStudio <url>".
            String msg = c.a.getString(R.string.serv_twit_msg);
            
            String tag = "#IslandStudio";
            Locale current = Locale.getDefault();
            
            // Only the default locale's language decides the tag; pt gives #IslandStudioBR
            // whatever the country.
            if (current.getLanguage().equals("pt")) {
                tag = "#IslandStudioBR";
            } 

            msg += '\n' + c.a.getString(R.string.serv_referal_MyCode) + 
            		" " + (referralCode != null ? referralCode : "");

            msg += "\n" + tag;

            // The format's placeholders receive, in order, the two fixed tokens and the locale
            // code from SocialSharing.
            String url = String.format(TwitterHelper.SHARE_URL_FORMAT, "piname", "pibefriend", SocialSharing.getLocaleCode());

            SocialSharing.share(msg + " " + url, 0, true);

            AnalyticsWrapper.trackEventParam("twitter", "rcs");

            // After sharing, a second link is opened, chosen by language in the same way as the
            // hashtag.
            if (Locale.getDefault().getLanguage().equals("pt")) {
                SocialSharing.openLink("/action.php?type=post&link=twi_ilha");
            } else {
                SocialSharing.openLink("/action.php?type=post&link=twi_island");
            }
        }
    }

    public void postToOrkut() {
        SocialSharing.shareOrkutReferralCode(referralCode);
    }

    public void postToVk() {
        if (referralCode == null) {
            Activity activity = c.g().b();
            String title = activity.getString(R.string.error);
            String ok = activity.getString(R.string.buttonOkText);
            String message = activity.getString(R.string.no_referal_code_fbtw_error);
            AlertDialogHelper.show(title, message, ok, null);
        } else {

            String msg = c.a.getString(R.string.serv_vk_msg);

            msg += '\n' + c.a.getString(R.string.serv_referal_MyCode) +
                    " " + (referralCode != null ? referralCode : "");

            String url = IslandGameManager.localizeId(R.string.urlToMarket_vk_inv);
            // adult is true when bit 0x800 of the session flags is set; its negation is passed as
            // shareVkImage's last argument.
            boolean adult = (ServiceLocator.getSessionInfo().getFlags() & 0x800) > 0;

            AnalyticsWrapper.trackEventParam("vk", "rcs");


            SocialSharing.shareVkImage(msg, url, "icon.png", true, !adult);
        }
    }

    public void sendMail() {
        if (referralCode == null) {
            Activity activity = c.g().b();
            String title = activity.getString(R.string.error);
            String ok = activity.getString(R.string.buttonOkText);
            String message = activity.getString(R.string.no_referal_code_fbtw_error);
            AlertDialogHelper.show(title, message, ok, null);
        } else {
            // counter_add_friend is incremented by 1 on every send attempt that passes the null
            // check, before the mail is handed to MailShare.
            CounterStorage.getInstance().addValue(1L, "counter_add_friend");

            // The subject is a fixed English string; only the body is localized, with the code
            // substituted into serv_mail_msg's format placeholder.
            String subject = "Paradise Island Friend Code!";
            String body = String.format(c.a.getString(R.string.serv_mail_msg), referralCode != null ? referralCode : "");

            MailShare.send(subject, body);
        }
    }

    /**
     * Inflates the grid of service buttons; their click handlers are set later in addServAllView.
     */
    protected void addServiceView(RelativeLayout layout) {

        Context context = c.g().b().getApplicationContext();
        LayoutInflater servInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        serviceView = servInflater.inflate(R.layout.service_view, null, false);

        layout.addView(serviceView);
    }
    
    /**
     * Inflated only for one's own island; each button opens a separate dialog, and addmoney also
     * cancels this window after opening the bank.
     */
    protected void addProfileView(RelativeLayout layout) {

        Context context = c.g().b().getApplicationContext();
        LayoutInflater profileInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        profileView = profileInflater.inflate(R.layout.profile_view, null, false);

        ((Button) profileView.findViewById(R.id.namechange_but)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changePlayerName();
			}
        });

        ((Button) profileView.findViewById(R.id.islnamechange_but)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                changeIslandName();
            }
        });

        ((Button) profileView.findViewById(R.id.addmoney_but)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View button) {
                BankNavigator.open();

                dialog.cancel();
            }
        });

        ((Button) profileView.findViewById(R.id.avatarchange_but)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				openAvatarEditor();
			}
		});
        
        layout.addView(profileView);
	}

    /**
     * Cost is 0 until the number of past public-name changes reaches freeNameChangeLimit, then
     * nameChangeCost. Example: limit 1, one earlier change, cost 50, so 50 is shown and checked
     * against money2. Money is deducted only in the success callback, after the server accepts the
     * new name with the unchanged private name and avatar.
     */
    protected void changeIslandName() {

        final SocialNetworkClient social = ServiceLocator.getSocialService();

        int changeCost = (Integer)ServiceLocator.getFallbackProvider().getValue("freeNameChangeLimit");
        int want = 0;

        if (social.getPublicNameChanges() >= changeCost) {
            want = (Integer) ServiceLocator.getFallbackProvider().getValue("nameChangeCost");
        }

        final int finalCost = want;

        String cancel = dialog.getContext().getString(R.string.soc_profile_ChangeIslandName);
        String caption= dialog.getContext().getString(R.string.soc_profile_EnterIslandName);
        String description = dialog.getContext().getString(R.string.soc_publicNameDesc);
        String buttonText = dialog.getContext().getString(R.string.soc_profile_EditIslandName);
        String initialValue = social.getMyPublicName();

        ChangeNameDialog.show(cancel, caption, description, buttonText, initialValue, want, new TextInputDialog.TextInputListener () {
            public void onCancel() {
                // Ignore
            }

            public void onConfirm(String name) {
                // Trims, then turns newlines into spaces, so "My\nIsle " becomes "My Isle".
                String newPublicName = name.trim().replaceAll("\n", " ");

                if (newPublicName != null && newPublicName.length() != 0) {
                    // The balance is checked before the request; an unchanged name costs nothing
                    // and sends nothing.
                    if (finalCost > ServiceLocator.getSessionInfo().getMoney2()) {
                        WindowUtils.showNotEnoughMoney(1);
                    } else {
                        if (!newPublicName.equals(social.getMyPublicName())) {

                            // The same registration call serves both name kinds; here the private
                            // name and avatar go unchanged and only the public name is new.
                            social.sendFriendRequestRegister(
                                    social.getMyPrivateName(),
                                    newPublicName,
                                    social.getMyAvatarId(),
                                    new SocialManager.Callback() {
                                        public void onSuccess(Object data) {
                                            // Adds the negated cost; with a free change finalCost
                                            // is 0 and the balance stays the same.
                                            ServiceLocator.getSessionInfo().addMoney2(-finalCost);

                                            Analytics.getInstance().logEvent("egi",
                                                    "type",
                                                    "action",
                                                    "cost",
                                                    finalCost,
                                                    "itemId",
                                                    "publicNameChange"
                                            );

                                            // The change count rises only on success, so a failed
                                            // request does not use up a free change.
                                            social.incrementPublicNameChanges();
                                            refreshProfile();
                                        }

                                        public void onFailure() {
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    showEmptyNameError();
                }
            }

            public void onSkip() {
                // Ignore
            }
        });
    }

    /**
     * Mirrors changeIslandName for the private name: cost depends on private-name changes, and the
     * public name and avatar are sent unchanged.
     */
    protected void changePlayerName() {

        final SocialNetworkClient social = ServiceLocator.getSocialService();

        int changeCost = (Integer)ServiceLocator.getFallbackProvider().getValue("freeNameChangeLimit");
        int want = 0;

        if (social.getPrivateNameChanges() >= changeCost) {
            want = (Integer) ServiceLocator.getFallbackProvider().getValue("nameChangeCost");
        }

        final int finalCost = want;

        String cancel = dialog.getContext().getString(R.string.soc_profile_ChangePlayerName);
        String caption= dialog.getContext().getString(R.string.soc_profile_EnterPlayerName);
        String description = dialog.getContext().getString(R.string.soc_uniqueNameDesc);
        String buttonText = dialog.getContext().getString(R.string.soc_profile_EditPlayerName);
        String initialValue = social.getMyPrivateName();

        ChangeNameDialog.show(cancel, caption, description, buttonText, initialValue, want, new TextInputDialog.TextInputListener () {
            public void onCancel() {
                // Ignore
            }

            public void onConfirm(String newPrivateName) {
                // Null or empty input shows the error and stops before any cost check.
                if (newPrivateName == null || newPrivateName.length() == 0) {
                    showEmptyNameError();
                    return;
                }

                newPrivateName = newPrivateName.trim().replaceAll("\n", " ");
                if (finalCost > ServiceLocator.getSessionInfo().getMoney2()) {
                    WindowUtils.showNotEnoughMoney(1);
                } else {
                    if (!newPrivateName.equals(social.getMyPrivateName())) {
                        social.sendFriendRequestRegister(
                                newPrivateName,
                                social.getMyPublicName(),
                                social.getMyAvatarId(),
                                new SocialManager.Callback() {

                                    public void onSuccess(Object data) {

                                        social.incrementPrivateNameChanges();
                                        ServiceLocator.getSessionInfo().addMoney2(-finalCost);

                                        Analytics.getInstance().logEvent(
                                                "egi",
                                                "type",
                                                "action",
                                                "cost",
                                                finalCost,
                                                "itemId",
                                                "privateNameChange"
                                        );

                                        refreshProfile();
                                    }

                                    public void onFailure() {
                                    }
                                }
                        );
                    }
                }
            }

            public void onSkip() {
                // Ignore
            }
        });
    }

	/**
	 * The wall tab loads asynchronously through loadWall; other tabs rebuild friendIds
	 * synchronously, invalidate the adapter and scroll to the saved row with a 10-pixel offset
	 * from the top.
	 */
	public void refreshList() {
		if (tabButtonIds[currentTab] == wallTabId) {
			loadWall();
		} else {
			friendIds = getCurrentList();
			adapter.clearImageCache();
			adapter.notifyDataSetInvalidated();
			listView.setSelectionFromTop(savedScrollPosition, 10);

            // The empty-friends hint appears only on the friends tab; an empty community list
            // shows nothing.
            boolean noFriends = tabButtonIds[currentTab] == friendsTabId && friendIds.size() == 0;

            dialog.findViewById(R.id.noFriendsText).setVisibility(noFriends ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Null or empty codes are ignored. On success, a map response with an actions entry has that
     * list passed to the network sender; other responses and failures give no visible feedback.
     */
    public void redeemFriendCode(String secretCode) {
        if (secretCode != null && !secretCode.equals("")) {
            ServiceLocator.getSocialService().applyReferralCode(
                    secretCode,
                    new SocialManager.Callback() {

                        public void onSuccess(Object data) {
                            if (data instanceof HashMap && ((HashMap)data).containsKey("actions")) {
                                ArrayList actions = (ArrayList)((HashMap)data).get("actions");
                                ServiceLocator.getNetworkSender().sendAll(actions);
                            }
                        }

                        public void onFailure() {
                        }
                    }
            );
        }
    }

    /**
     * Same flow as redeemFriendCode, but through redeemCode.
     */
    public void redeemGiftCode(String secretCode) {
        if (secretCode != null && !secretCode.equals("")) {
            ServiceLocator.getSocialService().redeemCode(
                    secretCode,
                    new SocialManager.Callback() {

                        public void onSuccess(Object data) {
                            if (data instanceof HashMap && ((HashMap)data).containsKey("actions")) {
                                ArrayList actions = (ArrayList)((HashMap)data).get("actions");
                                ServiceLocator.getNetworkSender().sendAll(actions);
                            }
                        }

                        public void onFailure() {
                        }
                    }
            );
        }
    }

    /**
     * fetchReferralCode may return a code at once and also report one later through the callback;
     * either path stores it in the static field and redraws the service panel. When a code comes
     * back at once, updateServicePanel re-enters, finds referralCode set and does not fetch again.
     */
    public void loadReferralCode() {
        String ref = ServiceLocator.getSocialService().fetchReferralCode(new SocialManager.Callback() {
            public void onSuccess(Object data) {
                if (data instanceof HashMap) {
                    HashMap map = (HashMap) data;

                    if (map.get("code") != null) {
                        referralCode = (String) map.get("code");

                        updateServicePanel();
                    }
                }
            }

            public void onFailure() {
            }
        });

        if (ref != null) {
            referralCode = ref;
            updateServicePanel();
        }
    }

    /**
     * Resets the shared panel to the input layout with an empty, unfocused field before filling it
     * for the current mode, because the same views serve modes 1 to 3. Mode 0 leaves the panel as
     * reset, and refreshTabs never shows it in that mode.
     */
    private void updateServicePanel() {
        TextView caption = (TextView) servAllView.findViewById(R.id.serv_all_caption);
        TextView text = (TextView) servAllView.findViewById(R.id.serv_all_text);
        EditText editText = (EditText) servAllView.findViewById(R.id.serv_all_edit);
        Button editButton = (Button) servAllView.findViewById(R.id.serv_all_btn_send);
        View linear = servAllView.findViewById(R.id.serv_all_layout_soc);

        editText.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        linear.setVisibility(View.GONE);

        editText.setText("");
        editText.clearFocus();

        if (serviceMode == 1) {

            caption.setText(c.a.getString(R.string.serv_friend_enterCodeTitle));
            editText.setHint("<"+c.a.getString(R.string.serv_friend_textboxText)+ ">");

            text.setText(Html.fromHtml(c.a.getString(R.string.serv_friend_maintext)));
            // A new listener replaces the previous one on each call, so the send button always
            // matches the current mode.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText input = (EditText) servAllView.findViewById(R.id.serv_all_edit);
                    redeemFriendCode(input.getText().toString());
                }
            });

        } else if (serviceMode == 2){

            caption.setText(c.a.getString(R.string.serv_giftcode_enterCodeTitle));
            editText.setHint("<"+c.a.getString(R.string.serv_giftcode_textboxText)+ ">");
            text.setText(Html.fromHtml(c.a.getString(R.string.serv_giftcode_fbAndTwitter)));
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText input = (EditText) servAllView.findViewById(R.id.serv_all_edit);
                    redeemGiftCode(input.getText().toString());
                }
            });

        } else if (serviceMode == 3){
            // Sharing mode swaps the input row for the row of sharing buttons.
            editText.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            linear.setVisibility(View.VISIBLE);

            // Fetched only when no code is cached; until it arrives, the caption shows the label
            // followed by a space and nothing else.
            if (referralCode == null)
                loadReferralCode();

            caption.setText(c.a.getString(R.string.serv_referal_YourCode) + " " + (referralCode != null ? referralCode : ""));
            text.setText(Html.fromHtml(c.a.getString(R.string.serv_referal_bigText)));
        }
    }

	/**
	 * Central visibility switch: it hides both service views, then shows one content area for
	 * currentTab. The profile and services branches touch profileView, which exists only on one's
	 * own island; this holds because other islands can reach only the wall tab.
	 */
	private void refreshTabs() {
        Button button = (Button) dialog.findViewById(R.id.but_invfriend);
        // The action button posts on the wall tab and invites on the others; it is hidden on the
        // profile and services tabs.
        if (tabButtonIds[currentTab] == wallTabId) {
            button.setText(R.string.soc_action_post);
        } else {
            button.setText(R.string.soc_inviteFriendTitle);
        }

        serviceView.setVisibility(View.GONE);
        servAllView.setVisibility(View.GONE);

        if (tabButtonIds[currentTab] == profileTabId) {
            profileView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            refreshProfile();
        } else if (tabButtonIds[currentTab] == servicesTabId) {
            listView.setVisibility(View.GONE);
            profileView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);

            // Mode 0 shows the button grid; any other mode shows the shared panel, refilled for
            // that mode.
            if (serviceMode == 0) {
                serviceView.setVisibility(View.VISIBLE);
            } else {
                servAllView.setVisibility(View.VISIBLE);
                updateServicePanel();
            }
        } else {
            button.setVisibility(View.VISIBLE);

            if(isOwnIsland) {
                profileView.setVisibility(View.GONE);
            }
        
            listView.setVisibility(View.VISIBLE);
            refreshList();
        }
    }

    /**
     * Switches on currentTab directly: 0 gives random users, 1 gives friends, and any other tab
     * gets a new empty list.
     */
    private ArrayList<String> getCurrentList() {

        SocialManager social = ServiceLocator.getSocialService();

        ArrayList<String> currentList;

        switch (currentTab) {
        case 0:
            currentList = social.getRandomUsers();
            break;
        case 1:
            currentList = social.fetchFriends();
            break;
        default:
            currentList = new ArrayList<String>();
            break;
        }

        return currentList;
    }
    
    /**
     * Reads every profile value fresh from the social service and session info; called on
     * switching to the profile tab, on an avatar notification while it shows, and after a
     * successful name change.
     */
    private void refreshProfile() {

        SocialNetworkClient social = ServiceLocator.getSocialService();

    	((TextView)profileView.findViewById(R.id.socnamedesc)).setText(social.getMyPrivateName());
    	((TextView)profileView.findViewById(R.id.islandname_desc)).setText(social.getMyPublicName());
    	((TextView)profileView.findViewById(R.id.lvltxt)).setText(String.valueOf(ServiceLocator.getSessionInfo().getLevel()));
    	((TextView)profileView.findViewById(R.id.text_xp)).setText(String.valueOf(ServiceLocator.getSessionInfo().getExp()));
    	((TextView)profileView.findViewById(R.id.text_money1)).setText(String.valueOf(ServiceLocator.getSessionInfo().getMoney1()));
        ((TextView)profileView.findViewById(R.id.text_money2)).setText(String.valueOf(ServiceLocator.getSessionInfo().getMoney2()));

        int iconId = WindowUtils.getFaceIcon(social.getMyAvatarId());
        ((ImageView)profileView.findViewById(R.id.image)).setImageResource(iconId);

        ((TextView)profileView.findViewById(R.id.friendsdesc)).setText(String.valueOf(social.countAccepted()));
        ((TextView)profileView.findViewById(R.id.text_like)).setText(String.valueOf(social.getLikes(social.getPlayerId())));
   }
    
    // -- Click handlers --------------------------------------------------------------------------
    
    private void playClickSound() {
    	SoundPlayer.play(R.raw.mouse_click);
    }
    
    /**
     * Nothing is removed until the user presses the remove button in the alert; the close button
     * only closes it.
     */
    private void confirmRemoveFriend(final String playerId) {
        Resources rs = c.g().b().getResources();

        String title = rs.getString(R.string.soc_removeFriendTitle);
        String message = rs.getString(R.string.soc_removeFriendText);

        String ok = rs.getString(R.string.soc_action_remove);
        String cancel = rs.getString(R.string.buttonCloseText);

        AlertDialogHelper.show(title, message, ok, new AlertDialogHelper.Callback() {
			public void onClick() {
                ServiceLocator.getSocialService().removeFriend(playerId);
			}
		}, cancel, null, null);
    }

    /**
     * Title and hint are fixed English strings, not resources; whatever text is confirmed is sent
     * to reportWallMessage unchanged.
     */
    private void promptReport(final String postId) {
        TextInputDialog.show("Reason", "Enter reason", "Enter reason", "<enter reason>", new TextInputDialog.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                ServiceLocator.getSocialService().getVoteStore().reportWallMessage(postId, text);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSkip() {

            }
        });
    }

    /**
     * Clears wallPosts and invalidates the adapter first, so the list is empty while the request
     * runs. The wall owner is the player on one's own island, otherwise the id from getSaveName.
     * Non-list responses and failures leave the list empty.
     */
    public void loadWall() {
        wallPosts = null;
        adapter.clearImageCache();
        adapter.notifyDataSetInvalidated();

        // On one's own island the wall belongs to the player, and otherwise to the id from
        // getSaveName (the island being visited).
        String personId = isOwnIsland ?
                ServiceLocator.getSocialService().getPlayerId() :
                ServiceLocator.getGameController().getSaveName();

        ServiceLocator.getSocialService().getVoteStore().getWallMessages(personId, new SocialManager.Callback() {
            public void onSuccess(Object data) {
                if (data instanceof ArrayList) {
                    wallPosts = ((ArrayList)data);
                    Log.e("PEWPEW", "update2");
                    adapter.clearImageCache();
                    adapter.notifyDataSetInvalidated();
                    listView.setSelection(savedScrollPosition);
                }
            }
            public void onFailure() {
            }
        });
    }

    /**
     * Reloads the whole wall after a successful delete rather than removing the row locally.
     */
    private void deleteWallPost(String postId) {
        ServiceLocator.getSocialService().getVoteStore().deleteWallMessage(postId, new SocialManager.Callback() {
            public void onSuccess(Object data) {
                loadWall();
            }

            public void onFailure() {
            }
        });
    }

    public void sendGift(String friendId) {
        ChooseGiftWindow.show(friendId, dialog);
    }

    /**
     * Uses dismiss, not cancel, so the cancel handler's click sound does not play; the dismiss
     * cleanup still runs.
     */
    private void visitIsland(final String friendId) {
        ServiceLocator.getGameController().visitIsland(friendId);
        dialog.dismiss();
    }

    private void showEmptyNameError() {
        Resources rs = c.g().b().getResources();
        AlertDialogHelper.show(
                rs.getString(R.string.error),
                rs.getString(R.string.soc_E_emptyNameText),
                rs.getString(R.string.buttonCloseText), null
        );
    }

    private static void showEmptyMessageError() {
        Resources rs = c.g().b().getResources();
        AlertDialogHelper.show(
                rs.getString(R.string.error),
                rs.getString(R.string.empty_message),
                rs.getString(R.string.buttonCloseText), null
        );
    }

    /**
     * The same bottom button either writes on the wall or sends a friend request, depending on the
     * current tab. A wall post is trimmed with newlines turned into spaces, and empty text shows
     * an error. On success the response replaces wallPosts directly, without a second request.
     */
    public void inviteOrPost() {
        if (tabButtonIds[currentTab] == wallTabId) {
            Resources rs = c.g().b().getResources();
            TextInputDialog.show(
                    rs.getString(R.string.soc_wallWrite),
                    rs.getString(R.string.soc_newMessageDescriptionText),
                    null,
                    rs.getString(R.string.soc_wallPlaceholder),
                    new TextInputDialog.TextInputListener() {

                        public void onCancel() {
                        }

                        public void onConfirm(String only) {
                            String text = only.trim().replaceAll("\n", " ");
                            if (text == null || text.length() == 0) {
                                showEmptyMessageError();
                                return;
                            }

                            SocialNetworkClient social = ServiceLocator.getSocialService();

                            String personId = isOwnIsland ?
                                    social.getPlayerId() :
                                    ServiceLocator.getGameController().getSaveName();

                            social.getVoteStore().addWallMessage(personId, text, new SocialManager.Callback() {
                                public void onSuccess(Object data) {
                                    wallPosts = ((ArrayList) data);
                                    adapter.clearImageCache();
                                    adapter.notifyDataSetInvalidated();
                                    listView.setSelection(savedScrollPosition);
                                }

                                public void onFailure() {
                                }
                            });
                        }

                        public void onSkip() {
                            // Ignore
                        }
                    }
            );
        } else {
            Resources rs = c.g().b().getResources();
            TextInputDialog.show(
                    rs.getString(R.string.soc_inviteFriendTitle),
                    rs.getString(R.string.soc_inputFriendName),
                    rs.getString(R.string.soc_friendsDesc),
                    rs.getString(R.string.soc_friendNamePlaceholder),
                    new TextInputDialog.TextInputListener() {

                        public void onCancel() {
                            // Ignore
                        }

                        public void onConfirm(String friendName) {
                            // Empty names show the error; on success an info alert confirms the
                            // request, while failures stay silent.
                            if (friendName != null && friendName.length() != 0) {
                                ServiceLocator.getSocialService().sendRequest(friendName,
                                        new SocialManager.Callback() {

                                            public void onSuccess(Object data) {
                                                Resources rs = c.g().b().getResources();
                                                AlertDialogHelper.show(
                                                        rs.getString(R.string.infoTitleText),
                                                        rs.getString(R.string.soc_success_invite_message),
                                                        rs.getString(R.string.buttonOkText), null);
                                            }

                                            public void onFailure() {
                                            }
                                        }
                                );

                            } else {
                                showEmptyNameError();
                            }
                        }

                        public void onSkip() { }
                    }
            );
        }
    }

	protected void openAvatarEditor() {
		AvatarDialog.show();
	}

    /**
     * success is 1 from the adapter's accept button and 2 from its decline button.
     */
    private void respondToFriendRequest(String friendId, int success) {
        ServiceLocator.getSocialService().answerFriendRequest(friendId, success);
    }

    /**
     * Unlike the bottom wall button, this path passes the entered text on unchanged and with no
     * callback.
     */
    public void postWallMessage(final String friendId) {
        Resources rs = c.g().b().getResources();
        TextInputDialog.show(
                rs.getString(R.string.soc_wallWrite),
                rs.getString(R.string.soc_newMessageDescriptionText),
                null,
                rs.getString(R.string.soc_wallPlaceholder),
                new TextInputDialog.TextInputListener() {

                    public void onCancel() {
                        // Ignore
                    }

                    public void onConfirm(String text) {
                        ServiceLocator.getSocialService().getVoteStore().addWallMessage(friendId, text);
                    }

                    public void onSkip() {
                        // Ignore
                    }
                });
    }

    /**
     * Holds no data of its own: getCount and getView read the outer class's currentTab, wallPosts
     * and friendIds, so callers invalidate it after changing them. getItem returns null and
     * getItemId returns 0.
     */
    public class FriendsAdapter extends BaseAdapter {
        private Context context;
        /**
         * Soft-referenced bitmaps keyed by int, emptied whenever the list data is replaced.
         */
        HashMap<Integer, SoftReference<Bitmap>> imageCache = new HashMap<Integer, SoftReference<Bitmap>> ();
        
	    public FriendsAdapter(Context context){
	    	this.context = context;
	    }
	    
	    public int getCount() {
            int retVal = 0;
	    	
            // Null data counts as zero rows, which keeps the list empty during a wall load.
            if (tabButtonIds[currentTab] == wallTabId) {
                if (wallPosts != null) retVal = wallPosts.size();
	        } else {
                if (friendIds != null) retVal = friendIds.size();
	        }
	        
	        return retVal;
	    }

	    public Object getItem(int arg0) {
	        return null;
	    }

	    public long getItemId(int arg0) {
	        return 0;
	    }
	    
	    public void clearImageCache() {
	    	imageCache.clear();
	    }
	    
		public View getView(final int position, View view, ViewGroup parent) {
			// Rows are recycled, so every widget whose state varies is reset below before being
			// set for this position.
			if (view == null) {
		        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = inflater.inflate(R.layout.community_cell, parent, false);
			}
			ImageView image = (ImageView)view.findViewById(R.id.image);
            TextView title = (TextView)view.findViewById(R.id.playername_caption);
            TextView pendindText = (TextView)view.findViewById(R.id.pending_text_view);
            TextView timestamp = (TextView)view.findViewById(R.id.soc_text_timestamp);
            TextView lvltext = (TextView)view.findViewById(R.id.lvltxt);
            TextView wallMessage = (TextView)view.findViewById(R.id.wall_message);
            TextView likes = (TextView)view.findViewById(R.id.likes);
            final Button remBut = (Button)view.findViewById(R.id.but_removeFriend);
            final Button visitBut = (Button)view.findViewById(R.id.soc_visit_but);
            final Button giftBut = (Button)view.findViewById(R.id.soc_gift_but);
            final Button postBut = (Button)view.findViewById(R.id.soc_post_but);
            final Button compBut = (Button)view.findViewById(R.id.btn_complain);

            final String personId;
            String name;
            int status;
            long xp;

            if (tabButtonIds[currentTab] == wallTabId) {
                // Wall rows take name and experience from the post map; exp arrives as a string
                // and is parsed, so a non-numeric value throws NumberFormatException. Status still
                // comes from the social service.
                personId = (String) wallPosts.get(position).get("uid");
                name = (String) wallPosts.get(position).get("companyName");
                xp = Integer.parseInt((String) wallPosts.get(position).get("exp"));
                status = ServiceLocator.getSocialService().getStatus(personId);
            } else {
                personId = friendIds.get(position);
                name = ServiceLocator.getSocialService().getPublicName(personId);
                xp = ServiceLocator.getSocialService().getExp(personId);
                status = ServiceLocator.getSocialService().getStatus(personId);
            }

            Resources rs = c.g().b().getResources();

            title.setText(name);
            // Level is derived from experience through the session info, for wall rows and list
            // rows alike.
            int lvl = ServiceLocator.getSessionInfo().getLevelForExp(xp);
            lvltext.setText(String.valueOf(lvl));

            int iconId = WindowUtils.getFaceIcon(ServiceLocator.getSocialService().getAvatarId(personId));
            image.setImageResource(iconId);

            likes.setText(String.valueOf(ServiceLocator.getSocialService().getLikes(personId)));

            // The id is kept as the button's tag, and the listener reads it back at click time.
            visitBut.setTag(personId);
            visitBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View button) {
                    visitIsland(((String) button.getTag()));
                }
            });

            // Default hidden state for a recycled row; the branches below turn on only what
            // applies.
            pendindText.setVisibility(View.GONE);
            timestamp.setVisibility(View.GONE);
            wallMessage.setVisibility(View.GONE);
            compBut.setVisibility(View.INVISIBLE);
            remBut.setVisibility(View.INVISIBLE);


            // Status picks which of post, gift and visit are visible; status 5 hides all three,
            // and values not listed leave them as they were.
            switch (status) {
                case 0: {
                    postBut.setVisibility(View.INVISIBLE);
                    giftBut.setVisibility(View.INVISIBLE);
                    visitBut.setVisibility(View.VISIBLE);

                    break;
                }

                case 1: {
                    postBut.setVisibility(View.INVISIBLE);
                    giftBut.setVisibility(View.VISIBLE);
                    visitBut.setVisibility(View.VISIBLE);

                    break;
                }

                case 2: {
                    postBut.setVisibility(View.INVISIBLE);
                    giftBut.setVisibility(View.VISIBLE);
                    visitBut.setVisibility(View.VISIBLE);

                    break;
                }

                case 3: {
                    postBut.setVisibility(View.VISIBLE);
                    giftBut.setVisibility(View.VISIBLE);
                    visitBut.setVisibility(View.VISIBLE);

                    break;
                }

                case 5: {
                    postBut.setVisibility(View.INVISIBLE);
                    giftBut.setVisibility(View.INVISIBLE);
                    visitBut.setVisibility(View.INVISIBLE);

                    break;
                }

                default:
                    break;
            }
	        
	        // Wall rows show the message, a delete button bound to the post id, the report button
	        // only on one's own island, and the post time.
	        if (tabButtonIds[currentTab] == wallTabId) {
                wallMessage.setVisibility(View.VISIBLE);
                wallMessage.setText((String) wallPosts.get(position).get("text"));

                remBut.setVisibility(View.VISIBLE);
                remBut.setTag((String) wallPosts.get(position).get("id"));
                remBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View button) {
                        deleteWallPost((String) button.getTag());
                    }
                });

                compBut.setVisibility(isOwnIsland ? View.VISIBLE : View.GONE);
                compBut.setTag((String) wallPosts.get(position).get("id"));
                compBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View button) {
                        promptReport((String)button.getTag());
                    }
                });

                timestamp.setVisibility(View.VISIBLE);

                // ctime is in seconds and is multiplied by 1000 to get milliseconds; for example
                // "1700" gives 1700000.
                long date = Long.parseLong((String) wallPosts.get(position).get("ctime")) * 1000;
                timestamp.setText(TimeFormatter.format(date));
	        }

            // On the friends tab every row gets a remove button; status 3 turns gift and post into
            // accept and decline, and status 2 shows the pending label and hides gift.
            if (tabButtonIds[currentTab] == friendsTabId) {
                remBut.setVisibility(View.VISIBLE);
                remBut.setTag(personId);
                remBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        confirmRemoveFriend((String) button.getTag());
                    }
                });

                if (status == 3) {
                    giftBut.setText(rs.getString(R.string.soc_action_accept));
                    giftBut.setBackgroundResource(R.drawable.but_green);

                    final String id = personId;

                    giftBut.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            respondToFriendRequest(id, 1);
                        }
                    });

                    postBut.setText(rs.getString(R.string.soc_action_decline));
                    postBut.setBackgroundResource(R.drawable.but_gold);

                    postBut.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            respondToFriendRequest(id, 2);
                        }
                    });
                }

                if (status == 2) {
                    pendindText.setVisibility(View.VISIBLE);
                    giftBut.setVisibility(View.INVISIBLE);
                }
            }


            // For any status other than 3, the buttons get back their post and gift text, colours
            // and actions, undoing accept and decline styling left on a recycled row. The post
            // button is set invisible here, so it ends hidden for all these statuses.
            if (status != 3) {
                postBut.setText(rs.getString(R.string.soc_action_post));
                postBut.setBackgroundResource(R.drawable.but_gold);

                postBut.setVisibility(View.INVISIBLE);
                final String id = personId;

                postBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        postWallMessage(id);
                    }
                });

                giftBut.setText(rs.getString(R.string.soc_action_gift));
                giftBut.setBackgroundResource(R.drawable.but_green);

                giftBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        sendGift(id);
                    }
                });
            }

			return view;
	    }
	}
}
