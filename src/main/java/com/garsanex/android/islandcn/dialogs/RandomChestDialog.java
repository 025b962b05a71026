/*
 * Shows a dialog offering two chests described by a params map, with a countdown that closes the
 * dialog when it runs out. The static show method uses the showing flag so that only one dialog
 * can be pending or open at a time. The constructor registers a "NotifyRandomChestPackBought"
 * listener, fills in the texts, sets up both chests and the timer, then shows the dialog. Its
 * dismiss listener is the one cleanup point for the timer, the static fields and the listener. Buy
 * taps are guarded by the static purchasing flag, which RandomChestPrizeDialog releases through
 * resetPurchasing when the prize dialog is dismissed.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.Countdown;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.events.RandomChestsEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

/*
 * Shows the two random chests on offer with a countdown timer
 */

public class RandomChestDialog {
	
	private Dialog dialog;
	
	/**
	 * Set to null on dismiss. The tick callback tests for null so that a tick arriving after
	 * dismissal does not touch the closed dialog.
	 */
	private Countdown timer;
	private NotificationListener packBoughtListener = null;
	
	/**
	 * Assigned only when the posted constructor runs, and cleared on dismiss.
	 */
	private static volatile RandomChestDialog instance = null;
	/**
	 * Set before the constructor is posted, so a second show call made while the first is still
	 * pending is ignored. It is reset by a null params map or by dismissal.
	 */
	private static volatile boolean showing = false;
	/**
	 * One flag shared by both buy buttons and every instance, so a second tap on either chest is
	 * ignored until the lock is released.
	 */
	private static volatile boolean purchasing = false;
	
	/**
	 * Construction is deferred to a posted Runnable. With null params the constructor only clears
	 * showing, so no dialog appears and a later show call can try again.
	 */
	public static void show(final int countdown, final HashMap<String, Object> params) {
		if (!showing) {
			showing = true;
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					instance = new RandomChestDialog(countdown, params);
				}
			});
		}
	}
	
	/**
	 * Expects params to hold a "chests" list with at least two option maps. Entry 0 fills
	 * chest1_layout and entry 1 fills chest2_layout.
	 */
	public RandomChestDialog(int countdown, HashMap<String, Object> params) {
		if (params == null) {
			showing = false;
			return;
		}
		
		// The notification's second argument is the updated chest map, and onPackBought uses it to
		// rebuild the matching buy button.
		packBoughtListener = new NotificationListener("NotifyRandomChestPackBought") {
			@Override
			public void onNotification(Object o, Object o2) {
				onPackBought(o2);
			}
		};
		NotificationCenter.getInstance().addListener(packBoughtListener);
		
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.random_chests_view);
		
		// Both close() and the timer's onFinish end in dismiss(), so the timer is stopped and the
		// listener removed on either path.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				timer.setActive(false);
				timer = null;
				instance = null;
				showing = false;
				
				// Stop listening to PackBoughtNotification we don't need anymore
				NotificationCenter.getInstance().removeListener(packBoughtListener);
			}
		});
		
		View.OnClickListener closeButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		};
		
		Button ignoreButton = (Button) dialog.findViewById(R.id.button_ignore);
		Button closeButton = (Button) dialog.findViewById(R.id.button_close);
		
		ignoreButton.setOnClickListener(closeButtonListener);
		closeButton.setOnClickListener(closeButtonListener);
		
		// The title and the two info lines each pass the params value through defaultIfEmpty, with
		// a localized string as the fallback.
		String titleName = CommonUtils.defaultIfEmpty((String) params.get("title"), IslandGameManager.localizeId(R.string.random_chests_pack_title));
		TextView titleText = (TextView) dialog.findViewById(R.id.window_title);
		titleText.setText(titleName);
		
		String infoText1 = CommonUtils.defaultIfEmpty((String) params.get("info1"), IslandGameManager.localizeId(R.string.random_chests_info1));
		TextView info1 = (TextView) dialog.findViewById(R.id.info1);
		info1.setText(infoText1);
		
		String infoText2 = CommonUtils.defaultIfEmpty((String) params.get("info2"), IslandGameManager.localizeId(R.string.random_chests_info2));
		TextView info2 = (TextView) dialog.findViewById(R.id.info2);
		info2.setText(infoText2);
		
		ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) params.get("chests");
		
		setupChest((FrameLayout) dialog.findViewById(R.id.chest1_layout), products.get(0));
		setupChest((FrameLayout) dialog.findViewById(R.id.chest2_layout), products.get(1));
		
		// The timer is created before dialog.show(), so ticks can reach the timer_text view from
		// the start.
		startTimer(countdown);
		
		dialog.show();
	}
	
	/**
	 * Order 0 selects the first chest layout and any other order selects the second; for example,
	 * order 1 rebuilds the button in chest2_layout. The rebuild is run through runOnUiThread
	 * because it changes views.
	 */
	private void onPackBought(Object data) {
		final HashMap<String, Object> chest = (HashMap<String, Object>) data;
		final int layoutId;
		
		if (CommonUtils.toInt(chest.get("order")) == 0)
			layoutId = R.id.chest1_layout;
		else
			layoutId = R.id.chest2_layout;
		
		c.g().b().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupBuyButton(dialog.findViewById(layoutId), chest);
			}
		});
	}
	
	private void setupChest(FrameLayout rootLayout, HashMap<String, Object> chestOptions) {
		loadChestIcon(rootLayout, chestOptions);
		setupBuyButton(rootLayout, chestOptions);
	}
	
	/**
	 * Decides the price and appearance of a chest's buy button and, on each call, replaces its
	 * click listener. A free_chest key with a non-negative id makes the chest free unless
	 * free_chest_given is true. For example, free_chest=3 with free_chest_given false gives price
	 * 0, while free_chest_given true with price 50 charges 50. When free_chest is missing the id
	 * is -1 and "price" is always charged.
	 */
	private void setupBuyButton(View rootLayout, final HashMap<String, Object> options) {
		RelativeLayout buttonLayout = (RelativeLayout) rootLayout.findViewById(R.id.buy_chest_button);
		TextView buttonText = (TextView) rootLayout.findViewById(R.id.buy_chest_button_text);
		ImageView piastreIcon = (ImageView) rootLayout.findViewById(R.id.buy_chest_button_piastre);
		
		final int freeChestId = options.containsKey("free_chest") ? CommonUtils.toInt(options.get("free_chest")) : -1;
		boolean freeChestWasGiven = options.containsKey("free_chest_given") ? CommonUtils.toBoolean(options.get("free_chest_given")) : false;
		
		int price;
		if ((freeChestId < 0) || freeChestWasGiven) {
			price = CommonUtils.toInt(options.get("price"));
		} else {
			price = 0;
		}
		
		// A price of 0, whether it comes from the free chest or from the "price" value, gives the
		// green free button with no piastre icon.
		if (price == 0) {
			buttonText.setText(R.string.random_chests_open_button_free);
			buttonLayout.setBackgroundResource(R.drawable.button_green_fix);
			piastreIcon.setVisibility(View.GONE);
		} else {
			buttonText.setText(String.format(IslandGameManager.localizeId(R.string.random_chests_open_button2), price));
			buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
			piastreIcon.setVisibility(View.VISIBLE);
		}
		
		// The price is copied into a final local so the click listener keeps the value from the
		// time the button was built.
		final int finalPrice = price;
		buttonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!purchasing) {
					purchasing = true;

					// The check takes a negative amount, so a price of 50 passes -50, and
					// applyRandomBonus charges it. On success the lock stays set until the prize
					// dialog is dismissed. On failure the button is rebuilt and the lock released.
					if (finalPrice != 0 && !ServiceLocator.getSessionInfo().canAffordMoney2(-finalPrice)) {
						WindowUtils.showNotEnoughMoney(1);
						setupBuyButton(rootLayout, options);
						purchasing = false;
					} else {
						RandomChestsEvent.applyRandomBonus(finalPrice, options);
					}
				}
			}
		});
	}
	
	/**
	 * Tapping the chest image opens RandomChestsDialog for this chest's options and order. The
	 * cast needs "order" to be stored as an Integer, unlike the toInt conversions used elsewhere.
	 */
	private void loadChestIcon(View rootLayout, final HashMap<String, Object> options) {
		int order = (Integer) options.get("order");
		ImageView chestImage = (ImageView) rootLayout.findViewById(R.id.chest_image);
		final int finalOrder = order;
		chestImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RandomChestsDialog.show(options, finalOrder);
			}
		});
		
		String iconName = (String) options.get("icon");
		
		Bitmap bmp = null;
		
		try {
			if (iconName == null || iconName.equals("")) {
				// A null or empty "icon" falls back to the numbered hat asset, so order 0 loads
				// magician_hat_1.png.
				bmp = CommonUtils.decodeBitmap(GraphicsUtils.openAsset(String.format("icons/chests/magician_hat_%d.png", order + 1)));
			} else {
				bmp = CommonUtils.decodeBitmap(GraphicsUtils.openAsset("icons/chests/" + iconName));
			}
		} catch(Exception e) {
			// If loading fails, the error is logged and the image keeps whatever the layout sets.
			Log.e(getClass().getSimpleName(), "Icon lost");
			e.printStackTrace();
		}
		
		if (bmp != null) {
			chestImage.setImageBitmap(bmp);
		}
	}
	
	/**
	 * Each tick writes timer.toString() into timer_text. onFinish dismisses the dialog, and the
	 * dismiss listener then deactivates and clears the timer.
	 */
	private void startTimer(int countdown) {
		timer = new Countdown(countdown, true, new Countdown.CountdownListener() {
			@Override
			public void onTick() {
				c.g().b().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The timer is cleared once the dialog has been dismissed
						if (timer != null) {
							TextView timerText = (TextView) dialog.findViewById(R.id.timer_text);
							timerText.setText(timer.toString());
						}
					}
				});
			}
			
			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		});
	}
	
	public void close() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
	
	/**
	 * Called from RandomChestPrizeDialog's dismiss listener, so the buy lock stays held until the
	 * prize dialog closes.
	 */
	public static void resetPurchasing() {
		purchasing = false;
	}
}
