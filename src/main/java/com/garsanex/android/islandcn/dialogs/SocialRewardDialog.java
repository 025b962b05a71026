/*
 * Adds a block of social sharing buttons to an existing reward dialog and, on submit(), posts the
 * reward to each connected network. Both constructors funnel into setup(). setup() registers four
 * registration-change listeners, inflates social_cell into social_layout, wires the Facebook and
 * Twitter buttons, picks a third provider from language and country, and schedules a first
 * refresh(). refresh() re-reads session flags and login state to show or hide the boxes and
 * caption, and rewires the third button and its checkbox. submit() posts share calls for each
 * logged-in network, choosing level-up or achievement variants by numericIds, and is the only
 * place the listeners are removed.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.social.SocialSharing;

import org.cocos2d.g.c;

public class SocialRewardDialog {
	private Dialog dialog;
	/**
	 * Kept so submit() can remove exactly the instances registered in setup(); the index order is
	 * Facebook, Twitter, Orkut, VK.
	 */
	NotificationListener[] notificationListeners;
	private boolean socialHidden = false;
	/**
	 * Possible values of provider, which decides the third network shown in orkut_box; provider is
	 * -1 until setup() picks one.
	 */
	private static int providerNone = 0;
	private static int providerOrkut = 1;
	private static int providerVk = 2;
	private int provider = -1;
	/**
	 * True for the level-up constructor and false for the string-id one; submit() uses it to
	 * choose which SocialSharing call each network gets.
	 */
	private boolean numericIds = true;
	private String stringId;
	int itemId;
	long primaryValue;
	long secondaryValue;

	/**
	 * Level-up form: the two values feed the Facebook and Twitter level-up shares, and stringId
	 * stays null.
	 */
	public SocialRewardDialog(Dialog a_dialog, int a_itemId, long p_primaryValue, long p_secondaryValue) {
		setup(a_dialog, a_itemId, p_primaryValue, p_secondaryValue);
	}

	/**
	 * String-id form: numericIds is cleared and stringId set before setup(), so submit() uses the
	 * id-based calls, and both values are zero.
	 */
	public SocialRewardDialog(Dialog a_dialog, String a_action, int a_itemId) {
		numericIds = false;
		stringId = a_action;
		setupDefaults(a_dialog, a_itemId);
	}

	private void setupDefaults(Dialog a_dialog, int a_itemId) {
		setup(a_dialog, a_itemId, 0, 0);
	}

	private void setup(Dialog a_dialog, int a_itemId, long p_primaryValue, long p_secondaryValue) {
		dialog = a_dialog;
		itemId = a_itemId;
		primaryValue = p_primaryValue;
		secondaryValue = p_secondaryValue;

		// Each listener only schedules a refresh, so any registration change re-evaluates the
		// whole social block.
		notificationListeners = new NotificationListener[4];
		NotificationCenter nc = NotificationCenter.getInstance();
		notificationListeners[0] = new NotificationListener("NOTIFICATION_FBREGISTRATION_CHANGED") {
			@Override
			public void onNotification(Object p_sender, Object p_arg) {
				scheduleRefresh();
			}
		};

		notificationListeners[1] = new NotificationListener("NOTIFICATION_TWITTERREGISTRATION_CHANGED") {
			@Override
			public void onNotification(Object p_sender, Object p_arg) {
				scheduleRefresh();
			}
		};

		notificationListeners[2] = new NotificationListener(" NOTIFICATION_ORKUTREGISTRATION_CHANGED") {
			@Override
			public void onNotification(Object p_sender, Object p_arg) {
				scheduleRefresh();
			}
		};

		notificationListeners[3] = new NotificationListener(" NOTIFICATION_VKREGISTRATION_CHANGED") {
			@Override
			public void onNotification(Object p_sender, Object p_arg) {
				scheduleRefresh();
			}
		};

		nc.addListener(notificationListeners[0]);
		nc.addListener(notificationListeners[1]);
		nc.addListener(notificationListeners[2]);
		nc.addListener(notificationListeners[3]);

		// Add social widgets
		RelativeLayout socialLayout = (RelativeLayout)dialog.findViewById(R.id.social_layout);
		LayoutInflater inflater = (LayoutInflater)c.g().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The cell is inflated with socialLayout as its parent for layout params but not attached,
		// then added explicitly with addView.
		socialLayout.addView(inflater.inflate(R.layout.social_cell, socialLayout, false));

		// Intercept social clicks
		((Button)dialog.findViewById(R.id.facebook)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialSharing.shareFacebookAchievement();
			}
		});

		((Button)dialog.findViewById(R.id.twitter)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialSharing.shareDefault();
			}
		});

		// Orkut settings
		if (IslandGameManager.getLanguage().equals("pt") && IslandGameManager.getCountry().equals("BR")) {
			// Provider selection: Portuguese with country BR picks Orkut, and Russian with any
			// country picks VK. Every other locale hides orkut_box and uses none.
			provider = providerOrkut;
		}
		else if (IslandGameManager.getLanguage().equals("ru")) {
			provider = providerVk;
		}
		else {
			((RelativeLayout)dialog.findViewById(R.id.orkut_box)).setVisibility(View.GONE);
			provider = providerNone;
		}
		// The first refresh is posted as well, so the initial state appears only when the posted
		// Runnable runs.
		scheduleRefresh();
	}

	/**
	 * Every refresh, including those triggered by notifications, goes through c.g().d().post, so
	 * refresh() runs from the posted Runnable and never inside the notification call.
	 */
	private void scheduleRefresh() {
		c.g().d().post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		// logged needs both bit 0x200 (menu) and bit 0x100 (msg). For Orkut it also needs 0x400,
		// and for VK 0x800.
		boolean menu = (ServiceLocator.getSessionInfo().getFlags() & 0x200) > 0;
		boolean msg = (ServiceLocator.getSessionInfo().getFlags() & 0x100) > 0;
		boolean androidOk = (ServiceLocator.getSessionInfo().getFlags() & 0x400) > 0;
		boolean androidVk = (ServiceLocator.getSessionInfo().getFlags() & 0x800) > 0;

		boolean logged = menu && msg;
		boolean fbConnected = SocialSharing.isFacebookLoggedIn();
		boolean twConnected = SocialSharing.isTwitterReady();
		boolean socRegistered = fbConnected && twConnected;
		boolean orkutConnected = false;

		if (provider == providerVk) {
			orkutConnected = SocialSharing.isVkLoggedIn();
			logged = logged && androidVk;
		}
		else if (provider == providerOrkut) {
			orkutConnected = SocialSharing.isOrkutLoggedIn();
			logged = logged && androidOk;
		}

		RelativeLayout captionBox = (RelativeLayout)dialog.findViewById(R.id.caption_box);
		TextView captionTextView = (TextView)captionBox.findViewById(R.id.caption);
		// The caption hides only when there is no third provider and both Facebook and Twitter are
		// connected. socialHidden copies that, so the whole social_layout hides in the same case.
		// Example: locale en with both connected gives hideCaption true and social_layout GONE;
		// with provider VK the caption never hides.
		boolean hideCaption = provider == providerNone && fbConnected && twConnected;
		captionBox.setVisibility(hideCaption ? View.GONE : View.VISIBLE);
		// The repeated log-in message appears only when logged is true and the caption is visible;
		// otherwise the first log-in message is used.
		if (logged && captionBox.getVisibility() == View.VISIBLE)
			captionTextView.setText(IslandGameManager.localizeId(R.string.awards_window_repeated_log_in_message));
		else
			captionTextView.setText(IslandGameManager.localizeId(R.string.awards_window_log_in_message));

		socialHidden = hideCaption;

		RelativeLayout fbBox = (RelativeLayout)dialog.findViewById(R.id.facebook_box);
		RelativeLayout twBox = (RelativeLayout)dialog.findViewById(R.id.twitter_box);
		// Each network box stays visible only while that network is not connected.
		fbBox.setVisibility(fbConnected ? View.GONE : View.VISIBLE);
		twBox.setVisibility(twConnected ? View.GONE : View.VISIBLE);

		final CheckBox orkutCheckbox = (CheckBox)dialog.findViewById(R.id.orkut_checkbox);
		Button orkutButton = (Button)dialog.findViewById(R.id.orkut);

		// orkut_box serves both Orkut and VK. Its button listener is replaced on every refresh and
		// set to null once that network is connected. The checkbox shows only when connected and
		// is reset from the stored level-up preference each time.
		if (provider == providerOrkut) {
			orkutButton.setOnClickListener(orkutConnected ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SocialSharing.shareOrkutFirstPost();
					orkutCheckbox.setChecked(true);
				}
			});

			orkutCheckbox.setVisibility(orkutConnected ? View.VISIBLE : View.GONE);
			orkutCheckbox.setChecked(ServiceLocator.getSessionInfo().isLevelUpOrkutChecked());
			orkutCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServiceLocator.getSessionInfo().setLevelUpOrkutChecked(orkutCheckbox.isChecked());
				}
			});
		}
		else if (provider == providerVk) {
			// VK reuses the Orkut button, restyled with the VK drawable.
			orkutButton.setBackgroundResource(R.drawable.vk_button);

			orkutButton.setOnClickListener(orkutConnected ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SocialSharing.shareVkWall();
					orkutCheckbox.setChecked(true);
				}
			});

			orkutCheckbox.setVisibility(orkutConnected ? View.VISIBLE : View.GONE);
			orkutCheckbox.setChecked(ServiceLocator.getSessionInfo().isLevelUpVKChecked());
			orkutCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServiceLocator.getSessionInfo().setLevelUpVKChecked(orkutCheckbox.isChecked());
				}
			});
		}

		// Applies the socialHidden value computed above to the whole block.
		dialog.findViewById(R.id.social_layout).setVisibility(socialHidden ? View.GONE : View.VISIBLE);

		NotificationCenter nc = NotificationCenter.getInstance();
		// Posts NotifyUpdateWindows at the end of every refresh, including the first.
		nc.postNotification("NotifyUpdateWindows", null, null);
	}

	public void submit() {
		// Login state is sampled here, while each share runs later inside its own posted Runnable.
		final boolean facebookRegistered = SocialSharing.isFacebookLoggedIn();
		final boolean twitterRegistered = SocialSharing.isTwitterReady();
		if (facebookRegistered) {
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					if (numericIds) {
						SocialSharing.shareFacebookLevelUp(itemId, primaryValue, secondaryValue);
					}
					else {
						SocialSharing.shareFacebookAd(stringId, itemId);
					}
				}
			});
		}
		if (twitterRegistered) {
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					if (numericIds) {
						// Twitter receives the values narrowed through CommonUtils.toInt, whereas
						// Facebook receives the longs.
						SocialSharing.shareTwitterLevelUp(itemId, CommonUtils.toInt(primaryValue), CommonUtils.toInt(secondaryValue));
					}
					else {
						SocialSharing.shareTwitterAchievement(stringId, itemId);
					}
				}
			});
		}

		CheckBox orkutCheckbox = (CheckBox)dialog.findViewById(R.id.orkut_checkbox);
		if (provider == providerOrkut) {
			final boolean orkutConnected = SocialSharing.isOrkutLoggedIn();
			// The third network is shared only when it is connected and its checkbox is both
			// checked and visible. A checkbox hidden by the last refresh blocks the share even if
			// it is checked.
			final boolean orkutPreferred = orkutCheckbox.isChecked() && orkutCheckbox.getVisibility() == View.VISIBLE;
			if (orkutConnected && orkutPreferred) {
				c.g().d().post(new Runnable() {
					@Override
					public void run() {
						if (numericIds) {
							SocialSharing.shareOrkutLevelUp(itemId);
						}
						else {
							SocialSharing.shareOrkutAchievement(stringId, itemId);
						}
					}
				});
			}
		}

		if (provider == providerVk) {
			final boolean vkConnected = SocialSharing.isVkLoggedIn();
			// Same rule as the Orkut branch, applied to the VK login and VK share calls.
			final boolean vkPreferred = orkutCheckbox.isChecked() && orkutCheckbox.getVisibility() == View.VISIBLE;
			if (vkConnected && vkPreferred) {
				c.g().d().post(new Runnable() {
					@Override
					public void run() {
						if (numericIds) {
							// The VK award carries the session's level instead of
							// primaryValue and secondaryValue.
							SocialSharing.shareVkLevelUp(itemId, ServiceLocator.getSessionInfo().getLevel());
						}
						else {
							SocialSharing.shareVkAchievement(stringId, itemId);
						}
					}
				});
			}
		}

		// Unregisters the four listeners added in setup(); no other method removes them.
		NotificationCenter nc = NotificationCenter.getInstance();
		nc.removeListener(notificationListeners[0]);
		nc.removeListener(notificationListeners[1]);
		nc.removeListener(notificationListeners[2]);
		nc.removeListener(notificationListeners[3]);
	}

	/**
	 * Reports the value set by the most recent refresh() that has run.
	 */
	public boolean isSocialHidden() {
		return socialHidden;
	}
}
