/*
 * Shows a modal list of every buff of one type, one row per buff, where the player can pay to
 * start a buff and can watch a live countdown for a running one. show sets a static flag and posts
 * construction; the constructor builds each row with createItemView and records row position to
 * item id in itemIdsByPosition. It also starts a one-second timer whose ticks post
 * updateCountdowns. A successful payment charges currency and updates the session's BuffManager,
 * marks that row's position as the only pending one, and redraws every row through refreshItems.
 * Dismissal clears the flag and stops the timer before the caller's callback runs.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.BuffManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class BuffSelectDialog {
	private ScheduledThreadPoolExecutor updateExecutor;
	/**
	 * Shared by all instances: set in show before construction is posted and cleared only in
	 * onDialogDismissed, so repeat show calls are dropped while a dialog is pending or open.
	 * Calling the constructor directly does not set it.
	 */
	private static boolean isShown = false;
	private final Dialog dialog;
	/**
	 * Holds row positions as strings, not item ids; updateCountdowns refreshes only these rows.
	 * Every add is preceded by a clear, so the set never holds more than one position.
	 */
	private HashSet<String> pendingIds = new HashSet<String>();
	private LinearLayout itemsLayout;
	/**
	 * Keys are row positions as strings and equal the child indexes in itemsLayout, because rows
	 * are added in list order; values are the item ids shown in those rows.
	 */
	private HashMap<String, Object> itemIdsByPosition = new HashMap<String, Object>();
	/**
	 * Multiplier applied to the coin icon bitmaps, e.g. a 20x20 asset at density 2.0 is scaled to
	 * 40x40.
	 */
	float density = c.g().b().getResources().getDisplayMetrics().density;
	/**
	 * Read once when the instance is created and used for every price, currency and active-buff
	 * lookup afterwards.
	 */
	private BuffManager specialists = ServiceLocator.getSessionInfo().getBuffs();
	
	/**
	 * Only the first call while no dialog is pending or open builds one; the flag is set before
	 * the post, so calls made before the runnable runs are ignored too.
	 */
	public static void show(final String a_buffType, final WindowUtils.Callback a_callback) {
		if (!isShown) {
			isShown = true;
			c.g().d().post(new Runnable() {
				
				@Override
				public void run() {
					new BuffSelectDialog(a_buffType, a_callback);
				}
			});	
		}
	}
	
	public BuffSelectDialog(final String a_buffType, final WindowUtils.Callback a_callback) {
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		
		dialog.setContentView(R.layout.buff_select_view);
		
		itemsLayout = (LinearLayout)dialog.findViewById(R.id.itemsLayout);
		
        // Dismissal work runs through c.g().d().a. onDialogDismissed comes before onConfirm, so
        // the flag is cleared and the timer stopped before the caller regains control, and a
        // callback that calls show again gets a new dialog.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface a_dlgInterface) {
				c.g().d().a(new Runnable() {
					@Override
					public void run() {
		                onDialogDismissed();
		                a_callback.onConfirm();
					}
				});
            }
        });
		
		// Cancelling a dialog also dismisses it, so closing ends in the dismiss listener and the
		// caller's onConfirm.
		Button closeButton = (Button)dialog.findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SoundPlayer.play(R.raw.mouse_click);
				dialog.cancel();
			}
		});
		
		// Behaves exactly like the close button: it only cancels, and the dismiss listener does
		// the rest.
		Button buildBut = (Button)dialog.findViewById(R.id.build_but);
		buildBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SoundPlayer.play(R.raw.mouse_click);
				dialog.cancel();
			}
		});
		
		// Each element is a map whose first key is taken as the buff id; the list order fixes the
		// row order.
		ArrayList<Object> buffsArray = BuffManager.getSortedBuffsOfType(a_buffType);
		
		ArrayList<String> ids = new ArrayList<String>();
		
		for (int i = 0; i < buffsArray.size(); i++) {
			HashMap<String, Object> buffInfo = (HashMap<String, Object>)buffsArray.get(i);
			// With more than one key, which key comes first depends on HashMap iteration order.
			String id = buffInfo.keySet().toArray()[0].toString();
			ids.add(id);
			// The loop index becomes the row position, which matches the child index the row gets
			// in itemsLayout.
			View view = createItemView(id, i);
			itemsLayout.addView(view);
		}
		// Started before show; the first tick comes one second later.
		startUpdateTimer();
		
		dialog.show();
	}
	
	/**
	 * Checks affordability without changing balances, passing the price negated, e.g. price 50 in
	 * money2 calls canAffordMoney2(-50). Any currency other than money1 and money2 counts as
	 * affordable.
	 */
	private boolean tryPay(final String a_id) {
		String worker_type_priceby = this.specialists.getPriceCurrency(a_id);
		int price = this.specialists.getPrice(a_id);
		
		if (worker_type_priceby.equals("money2")) {
			return ServiceLocator.getSessionInfo().canAffordMoney2(-price);
		}
		else if (worker_type_priceby.equals("money1")) {
			return ServiceLocator.getSessionInfo().canAffordMoney1(-price);
		}
		return true;
	}
	/**
	 * Subtracts the price by adding its negation to the matching balance; only money2 purchases
	 * are logged to analytics. Any other currency charges nothing.
	 */
	private void chargeCost(final String a_id) {
		String worker_type_priceby = this.specialists.getPriceCurrency(a_id);
		int price = this.specialists.getPrice(a_id);
		
		if (worker_type_priceby.equals("money2")) {
			ServiceLocator.getSessionInfo().addMoney2(-price);
			Analytics.getInstance().logEvent("egi", "type", "buff", "cost", price, "itemId", a_id);
		}
		else if (worker_type_priceby.equals("money1")) {
			ServiceLocator.getSessionInfo().addMoney1(-price);
		}
	}
	/**
	 * Inflates one row for a buff and binds its click handler, its price or countdown state, its
	 * icons and its texts; the instance fields it reads must already be set.
	 */
	private View createItemView(final String a_itemId, final int a_position) {
		
		LayoutInflater li = (LayoutInflater) c.g().b().getApplicationContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout buffItemView = (RelativeLayout)li.inflate(R.layout.buff_select_item_view, null, false);
		
		TextView titleText = (TextView)buffItemView.findViewById(R.id.titleText);
		TextView descText = (TextView)buffItemView.findViewById(R.id.descText);
		RelativeLayout greenlentLayout = (RelativeLayout)buffItemView.findViewById(R.id.greenlentLayout);
		RelativeLayout buttonLayout = (RelativeLayout)buffItemView.findViewById(R.id.buttonLayout);
		TextView countTextView = (TextView)buffItemView.findViewById(R.id.countTextView);
		ImageView smallDollarIcon = (ImageView)buffItemView.findViewById(R.id.dollarSmallIcon);
		
		RelativeLayout npcIconLayout = (RelativeLayout)buffItemView.findViewById(R.id.npcIcon);
		
		final String buffType = BuffManager.getBuffType(a_itemId);		

		final HashMap<String, Object> buffInfo = BuffManager.getBuffData(a_itemId);
		
		setIcons(npcIconLayout, buffType, buffInfo);
		
		final String worker_type_priceby = this.specialists.getPriceCurrency(a_itemId);
		final int price = this.specialists.getPrice(a_itemId);
		final String employeeBlockTitle = IslandGameManager.localizeId(R.string.buff_employee_block_title); 
		final String employeeBlockDescriptionFormat = IslandGameManager.localizeId(R.string.buff_employer_apply_text);
		final String employeeIsHiredLabelText = IslandGameManager.localizeId(R.string.workerHiredText);
		// Currency symbol placed before the price in the payment prompt, e.g. money1 at price 50
		// gives "$50" as the format argument.
		String typeText = null;
		if (worker_type_priceby.equals("money1")) {
			typeText = "$";
		}
		else if (worker_type_priceby.equals("money2")) {
			typeText = "€";
		}
		
		final String employeeBlockDescriptionText = String.format(employeeBlockDescriptionFormat, typeText + String.valueOf(price));

		// Used only on the warning path, when another buff of the same type was found; it applies
		// the buff through applyBuff with false.
		final AlertDialogHelper.Callback applyCallback = new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				// Affordability is checked before charging, so a failed check changes no balance;
				// the not-enough-money window gets 0 for money1 and 1 for money2.
				if(tryPay(a_itemId)) {
					chargeCost(a_itemId);
					specialists.applyBuff(a_itemId, false);
					pendingIds.clear();
					// Makes this row the only one the timer refreshes, then redraws every row,
					// since the purchase can change the state of other rows of the same type.
					pendingIds.add(String.valueOf(a_position));
					refreshItems();
				}
				else {
					if (specialists.getPriceCurrency(a_itemId).equals("money1")) {
						WindowUtils.showNotEnoughMoney(0);
					}
					else if(specialists.getPriceCurrency(a_itemId).equals("money2")) {
						WindowUtils.showNotEnoughMoney(1);
					}					
				}
			}
		};	
		
		// Used when no other buff of this type was found; it starts the buff through activateBuff.
		final AlertDialogHelper.Callback activateCallback = new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				if(tryPay(a_itemId)) {
					chargeCost(a_itemId);
					specialists.activateBuff(a_itemId);
					pendingIds.clear();
					pendingIds.add(String.valueOf(a_position));
					refreshItems();
				}
				else {
					if (specialists.getPriceCurrency(a_itemId).equals("money1")) {
						WindowUtils.showNotEnoughMoney(0);
					}
					else if(specialists.getPriceCurrency(a_itemId).equals("money2")) {
						WindowUtils.showNotEnoughMoney(1);
					}					
				}
			}
		};		
		
		// Clicks do nothing while this buff is in the active map; only inactive rows open a
		// prompt.
		buttonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!specialists.getActiveBuffs().containsKey(a_itemId)) {
					String hiredSpecialist = specialists.findBuffByType(buffType);
					// When a buff of the same type was found, a warning naming it comes first, and
					// confirming it opens the payment prompt wired to applyCallback.
					if (buffType != null && hiredSpecialist != "") {
						String warningTitle = IslandGameManager.localizeId(R.string.warningTitleText);
						String warningText = IslandGameManager.localize("hireSameSpecialist");
						String hireText = IslandGameManager.localize("butHireText");
						AlertDialogHelper.show(warningTitle, String.format(warningText, IslandGameManager.localize(hiredSpecialist + "_specialist")), hireText, new AlertDialogHelper.Callback() {
                            @Override
                            public void onClick() {
                                AlertDialogHelper.show(employeeBlockTitle, employeeBlockDescriptionText, employeeIsHiredLabelText, applyCallback, null, null);
                            }
                        }, null, null);
					}
					else {
						AlertDialogHelper.show(employeeBlockTitle, employeeBlockDescriptionText, employeeIsHiredLabelText, activateCallback, null, null);
					}
				}
			}
		});
		
		// Three states: active with time left shows the countdown, green layer and brown
		// background and is tracked by the timer; active but expired and not active both show the
		// price with a coin icon.
		if (specialists.getActiveBuffs().containsKey(a_itemId)) {
			long timerEnd = CommonUtils.toLong(((HashMap) specialists.getActiveBuffs().get(a_itemId)).get("timeEnd"));
			if (timerEnd > System.currentTimeMillis() / 1000) {
				// timeEnd is compared with the clock in whole seconds, e.g. timeEnd 1000 and a
				// current time of 940 seconds leave 60 seconds.
				int remainSec = (int)(timerEnd - (System.currentTimeMillis() / 1000));
				countTextView.setText(IslandGameManager.localize("remain") + ": " + CommonUtils.formatDuration(remainSec));
				greenlentLayout.setVisibility(View.VISIBLE);
				buttonLayout.setBackgroundResource(R.drawable.quest_brown_pane_bg);
				pendingIds.clear();
				pendingIds.add(String.valueOf(a_position));
			} 
			else {
				int price2 = this.specialists.getPrice(a_itemId);
				countTextView.setText(IslandGameManager.localize("butHireTextBy") + " " + String.valueOf(price2));
				smallDollarIcon.setVisibility(View.VISIBLE);
				greenlentLayout.setVisibility(View.INVISIBLE);
				
				Bitmap smallDollarBitmap = null;

				// Decodes the coin image for the currency and scales it by density; any exception
				// leaves the bitmap null, and the icon then keeps the image it was inflated with.
				try {
					if (this.specialists.getPriceCurrency(a_itemId).equals("money1")) {
						InputStream dollarStream = c.a.getAssets().open("icons/building/cash.png");
						smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
						smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
					}
					else if(this.specialists.getPriceCurrency(a_itemId).equals("money2")) {
						InputStream dollarStream = c.a.getAssets().open("icons/building/cash_piaster.png");
						smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
						smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
					}
				} catch (Exception ignored) {
				}
				if (smallDollarBitmap != null) {
					smallDollarIcon.setImageBitmap(smallDollarBitmap);
				}
				
				buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
			}
		} 
		else {
			int price2 = this.specialists.getPrice(a_itemId);
			countTextView.setText(IslandGameManager.localize("butHireTextBy") + " " + String.valueOf(price2));
			smallDollarIcon.setVisibility(View.VISIBLE);
			greenlentLayout.setVisibility(View.INVISIBLE);
			
			Bitmap smallDollarBitmap = null;

			try {
				if (this.specialists.getPriceCurrency(a_itemId).equals("money1")) {
					InputStream dollarStream = c.a.getAssets().open("icons/building/cash.png");
					smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
					smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
				}
				else if(this.specialists.getPriceCurrency(a_itemId).equals("money2")) {
					InputStream dollarStream = c.a.getAssets().open("icons/building/cash_piaster.png");
					smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
					smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
				}
			} catch (Exception ignored) {
			}
			if (smallDollarBitmap != null) {
				smallDollarIcon.setImageBitmap(smallDollarBitmap);
			}
			
			buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
		}
		
		// Recorded so refreshItems and updateCountdowns can find this row's id from its child
		// index.
		itemIdsByPosition.put(String.valueOf(a_position), a_itemId);
		
		String titleLoc = IslandGameManager.localize(a_itemId + "_specialist");
		titleText.setText(titleLoc);
		
		String workingTimeLoc = IslandGameManager.localizeId(R.string.specialist_time_work);
		// The value from getBuffTime is truncated to int and passed unchanged to formatDuration.
		int hoursAmount = (int) specialists.getBuffTime(a_itemId);
		workingTimeLoc = String.format(workingTimeLoc, CommonUtils.formatDuration(hoursAmount));
			
		// The description and the working time are joined with an HTML line break and rendered as
		// HTML.
		descText.setText(Html.fromHtml(this.specialists.getBuffDescription(a_itemId) + "<br />" + workingTimeLoc));
		
		return buffItemView;
	}
	
    /**
     * Acts only while the flag is set, so a repeated dismissal does nothing.
     */
    private void onDialogDismissed() {
        if (isShown) {
            isShown = false;
            stopUpdateTimer();
        }
    }	
    /**
     * A single-thread executor fires every 1000 ms after a one-second delay; each tick posts
     * updateCountdowns through c.g().d() instead of touching views on the executor thread.
     */
    private void startUpdateTimer() {
        updateExecutor = new ScheduledThreadPoolExecutor(1);
        updateExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        c.g().d().post(new Runnable() {
                            @Override
                            public void run() {
                                updateCountdowns();
                            }
                        });
                    }
                }, 1000, 1000, TimeUnit.MILLISECONDS);
    }	
    
    /**
     * Rebuilds every recorded row in place: icons, prompt texts, fresh click listeners and the
     * price or countdown state, all from current BuffManager data. Unlike createItemView it never
     * changes pendingIds, so it can be called while updateCountdowns is iterating over that set.
     */
    private void refreshItems() {
    	for (String pos: itemIdsByPosition.keySet()) {
    		// Row lookup relies on position keys matching child indexes, which holds because rows
    		// are never removed or reordered.
    		View buffItemView = itemsLayout.getChildAt(CommonUtils.toInt(pos));
    		final String a_itemId = (String) itemIdsByPosition.get(pos);
    		final String a_position = pos;
    		
    		final String buffType = BuffManager.getBuffType(a_itemId);
    		
    		final HashMap<String, Object> buffInfo = BuffManager.getBuffData(a_itemId);
    		
    		TextView titleText = (TextView)buffItemView.findViewById(R.id.titleText);
    		TextView descText = (TextView)buffItemView.findViewById(R.id.descText);
    		RelativeLayout greenlentLayout = (RelativeLayout)buffItemView.findViewById(R.id.greenlentLayout);
    		RelativeLayout buttonLayout = (RelativeLayout)buffItemView.findViewById(R.id.buttonLayout);
    		TextView countTextView = (TextView)buffItemView.findViewById(R.id.countTextView);
    		ImageView smallDollarIcon = (ImageView)buffItemView.findViewById(R.id.dollarSmallIcon);
    		
    		RelativeLayout npcIconLayout = (RelativeLayout)buffItemView.findViewById(R.id.npcIcon);
    		
    		setIcons(npcIconLayout, buffType, buffInfo);
    		
			final String worker_type_priceby = this.specialists.getPriceCurrency(a_itemId);
			final int price = this.specialists.getPrice(a_itemId);
			final String employeeBlockTitle = IslandGameManager.localizeId(R.string.buff_employee_block_title); 
			final String employeeBlockDescriptionFormat = IslandGameManager.localizeId(R.string.buff_employer_apply_text);
			final String employeeIsHiredLabelText = IslandGameManager.localizeId(R.string.workerHiredText);
			String typeText = null;
			if (worker_type_priceby.equals("money1")) {
				typeText = "$";
			}
			else if (worker_type_priceby.equals("money2")) {
				typeText = "€";
			}
			
			final String employeeBlockDescriptionText = String.format(employeeBlockDescriptionFormat, typeText + String.valueOf(price));
    		
    		// Same flow as in createItemView, but capturing the position from the map key.
    		final AlertDialogHelper.Callback applyCallback = new AlertDialogHelper.Callback() {
    			@Override
    			public void onClick() {
    				if(tryPay(a_itemId)) {
    					chargeCost(a_itemId);
    					specialists.applyBuff(a_itemId, false);
    					pendingIds.clear();
    					pendingIds.add(String.valueOf(a_position));
    					refreshItems();
    				}
    				else {
    					if (specialists.getPriceCurrency(a_itemId).equals("money1")) {
    						WindowUtils.showNotEnoughMoney(0);
    					}
    					else if(specialists.getPriceCurrency(a_itemId).equals("money2")) {
    						WindowUtils.showNotEnoughMoney(1);
    					}					
    				}
    			}
    		};	
    		
    		final AlertDialogHelper.Callback activateCallback = new AlertDialogHelper.Callback() {
    			@Override
    			public void onClick() {
    				if(tryPay(a_itemId)) {
    					chargeCost(a_itemId);
    					specialists.activateBuff(a_itemId);
    					pendingIds.clear();
    					pendingIds.add(String.valueOf(a_position));
    					refreshItems();
    				}
    				else {
    					if (specialists.getPriceCurrency(a_itemId).equals("money1")) {
    						WindowUtils.showNotEnoughMoney(0);
    					}
    					else if(specialists.getPriceCurrency(a_itemId).equals("money2")) {
    						WindowUtils.showNotEnoughMoney(1);
    					}					
    				}
    			}
    		};		
			
    		buttonLayout.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!specialists.getActiveBuffs().containsKey(a_itemId)) {
    					String hiredSpecialist = specialists.findBuffByType(buffType);
						if (buffType != null && hiredSpecialist != "") {
							String warningTitle = IslandGameManager.localizeId(R.string.warningTitleText);
							String warningText = IslandGameManager.localize("hireSameSpecialist");
							String hireText = IslandGameManager.localize("butHireText");
							AlertDialogHelper.show(warningTitle, String.format(warningText, IslandGameManager.localize(hiredSpecialist + "_specialist")), hireText, new AlertDialogHelper.Callback() {
                                @Override
                                public void onClick() {
                                    AlertDialogHelper.show(employeeBlockTitle, employeeBlockDescriptionText, employeeIsHiredLabelText, applyCallback, null, null);
                                }
                            }, null, null);
						}
						else {
							AlertDialogHelper.show(employeeBlockTitle, employeeBlockDescriptionText, employeeIsHiredLabelText, activateCallback, null, null);
						}
    				}
    			}
    		});
    		
    		if (specialists.getActiveBuffs().containsKey(a_itemId)) {
    			long timerEnd = CommonUtils.toLong(((HashMap) specialists.getActiveBuffs().get(a_itemId)).get("timeEnd"));
    			if (timerEnd > System.currentTimeMillis() / 1000) {
    				int remainSec = (int)(timerEnd - (System.currentTimeMillis() / 1000));
    				countTextView.setText(IslandGameManager.localize("remain") + ": " + CommonUtils.formatDuration(remainSec));
    				// Running rows hide the coin icon here, while createItemView leaves it as
    				// inflated.
    				smallDollarIcon.setVisibility(View.GONE);
    				greenlentLayout.setVisibility(View.VISIBLE);
    				buttonLayout.setBackgroundResource(R.drawable.quest_brown_pane_bg);
    			} 
    			else {
    				int price2 = this.specialists.getPrice(a_itemId);
    				countTextView.setText(IslandGameManager.localize("butHireTextBy") + " " + String.valueOf(price2));
    				smallDollarIcon.setVisibility(View.VISIBLE);
    				greenlentLayout.setVisibility(View.INVISIBLE);
    				
    				Bitmap smallDollarBitmap = null;

    				try {
    					if (this.specialists.getPriceCurrency(a_itemId).equals("money1")) {
    						InputStream dollarStream = c.a.getAssets().open("icons/building/cash.png");
    						smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
    						smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
    					}
    					else if(this.specialists.getPriceCurrency(a_itemId).equals("money2")) {
    						InputStream dollarStream = c.a.getAssets().open("icons/building/cash_piaster.png");
    						smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
    						smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
    					}
    				} catch (Exception ignored) {
    				}
    				if (smallDollarBitmap != null) {
    					smallDollarIcon.setImageBitmap(smallDollarBitmap);
    				}
    				
    				buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
    			}
    		} 
    		else {
    			int price2 = this.specialists.getPrice(a_itemId);
    			countTextView.setText(IslandGameManager.localize("butHireTextBy") + " " + String.valueOf(price2));
    			smallDollarIcon.setVisibility(View.VISIBLE);
    			greenlentLayout.setVisibility(View.INVISIBLE);
    			
    			Bitmap smallDollarBitmap = null;

    			try {
    				if (this.specialists.getPriceCurrency(a_itemId).equals("money1")) {
    					InputStream dollarStream = c.a.getAssets().open("icons/building/cash.png");
    					smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
    					smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
    				}
    				else if(this.specialists.getPriceCurrency(a_itemId).equals("money2")) {
    					InputStream dollarStream = c.a.getAssets().open("icons/building/cash_piaster.png");
    					smallDollarBitmap = BitmapFactory.decodeStream(dollarStream);
    					smallDollarBitmap = Bitmap.createScaledBitmap(smallDollarBitmap, (int)(smallDollarBitmap.getWidth() * density), (int)(smallDollarBitmap.getHeight() * density), true);
    				}
    			} catch (Exception ignored) {
    			}
    			if (smallDollarBitmap != null) {
    				smallDollarIcon.setImageBitmap(smallDollarBitmap);
    			}
    			
    			buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
    		}
    		
    		String titleLoc = IslandGameManager.localize(a_itemId + "_specialist");
    		titleText.setText(titleLoc);
    		
    		String workingTimeLoc = IslandGameManager.localizeId(R.string.specialist_time_work);
    		int hoursAmount = (int) specialists.getBuffTime(a_itemId);
    		workingTimeLoc = String.format(workingTimeLoc, CommonUtils.formatDuration(hoursAmount));
    			
    		descText.setText(Html.fromHtml(this.specialists.getBuffDescription(a_itemId) + "<br/>" + workingTimeLoc));
    		
    		// Text lengths and images can change, so the row is asked to measure and lay out
    		// again.
    		buffItemView.requestLayout();
    	}
    }
    
    /**
     * Runs once per tick. For each pending row whose buff is still active, it shows the seconds
     * left; once the end time has passed it removes the buff and redraws every row, which turns
     * that row back into a price button. Pending rows whose buff is no longer active are skipped.
     */
    private void updateCountdowns() {
    	for (String position : pendingIds) {
    		View buffItemView = itemsLayout.getChildAt(CommonUtils.toInt(position));
    		String a_itemId = (String) itemIdsByPosition.get(position);
    		TextView countTextView = (TextView)buffItemView.findViewById(R.id.countTextView);
    		if (specialists.getActiveBuffs().containsKey(a_itemId)) {
        		long timerEnd = CommonUtils.toLong(((HashMap) specialists.getActiveBuffs().get(a_itemId)).get("timeEnd"));
        		if (timerEnd > System.currentTimeMillis() / 1000) {
        			int remainSec = (int)(timerEnd - (System.currentTimeMillis() / 1000));
        			countTextView.setText(IslandGameManager.localize("remain") + ": " + CommonUtils.formatDuration(remainSec));
        		}
        		else {
        			// Expiry is detected here, so a buff only leaves BuffManager while its row is
        			// pending.
        			specialists.removeBuff(a_itemId, false);
        			refreshItems();
        		}
    		}
    	}
    }
    
    /**
     * Shutting down stops further periodic ticks; a tick that was already posted can still run
     * once. Setting the field to null makes a repeated call do nothing.
     */
    private void stopUpdateTimer() {
        if (updateExecutor != null) {
            updateExecutor.shutdown();
            updateExecutor = null;
        }
    }

    /**
     * Sets the shared frame and a sign icon chosen by buff type: profit, energy, staff or exp. Any
     * other type gives a null bitmap, which clears the sign. The background and worker images are
     * then set by setBackgrounds.
     */
    private void setIcons(final RelativeLayout a_layout, final String a_buffType, HashMap<String, Object> buffInfo) {
    	ImageView frameImage = (ImageView)a_layout.findViewById(R.id.frame);
    	ImageView workerSignImage = (ImageView)a_layout.findViewById(R.id.sign);
    	
    	frameImage.setImageBitmap(GraphicsUtils.loadAssetBitmap("icons/resources/blueprint/shop_border.png"));
    	
    	Bitmap icon = null;
    	if(a_buffType.equals("profit")) {
    		icon = GraphicsUtils.loadAssetBitmap("icons/building/cash.png");
    	}
    	else if(a_buffType.equals("energy")) {
    		icon = GraphicsUtils.loadAssetBitmap("icons/building/energy_use.png");
    	}
    	else if(a_buffType.equals("staff")) {
    		icon = GraphicsUtils.loadAssetBitmap("icons/building/staff.png");
    	}
    	else if(a_buffType.equals("exp")) {
    		icon = GraphicsUtils.loadAssetBitmap("icons/building/exp.png");
    	}
    	
    	workerSignImage.setImageBitmap(icon);
    	
		setBackgrounds(a_layout, a_buffType, buffInfo);
    }

	/**
	 * The level defaults to 0 when the data is null or has no level. Null data shows only the
	 * no-buff worker. Level 0 shows worker_<type>_back with no background. Higher levels show a
	 * level background plus worker_<type>, e.g. level 2 of energy loads buff_2_back.png and
	 * worker_energy.png.
	 */
	private void setBackgrounds(final RelativeLayout a_layout, String a_buffType, HashMap<String, Object> a_buffInfo) {
		int buffLevel = 0;
		if (a_buffInfo != null && a_buffInfo.containsKey("level")) {
			buffLevel = CommonUtils.toInt(a_buffInfo.get("level"));
		}
		
		ImageView backImage = (ImageView)a_layout.findViewById(R.id.background);
		ImageView workerImage = (ImageView)a_layout.findViewById(R.id.worker);
		
    	Bitmap backBitmap = null;
    	Bitmap workerBitmap = null;
    	if(a_buffInfo == null) {
    		workerBitmap = GraphicsUtils.loadAssetBitmap("icons/buff/worker_nobuff.png");
    	}
    	else {
    		
    		if(buffLevel == 0) {
    			workerBitmap = GraphicsUtils.loadAssetBitmap(String.format("icons/buff/worker_%s_back.png", a_buffType));
    		}
    		else {
    			backBitmap = GraphicsUtils.loadAssetBitmap(String.format("icons/buff/buff_%d_back.png", buffLevel));
    			workerBitmap = GraphicsUtils.loadAssetBitmap(String.format("icons/buff/worker_%s.png", a_buffType));
    		}
    	}
    	
    	// A null background bitmap clears the view, so a row drawn again at level 0 does not keep
    	// an old background.
    	backImage.setImageBitmap(backBitmap);    	
    	workerImage.setImageBitmap(workerBitmap);
	}

}
