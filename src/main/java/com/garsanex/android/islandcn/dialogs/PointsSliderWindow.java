/*
 * Lets the player buy event points with money2 in fixed-size packs picked on a slider. show allows
 * one window at a time through a volatile flag cleared on dismiss and builds the window in a
 * posted Runnable. Slider position p stands for p+1 packs, so the shown count and price are (p+1)
 * times the pack size and pack cost, and totalCost follows every change. Confirming a purchase
 * lowers money2, raises the points counter, logs analytics and posts updates for both
 * chest-pursuit windows.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.events.GameEvent;

import java.util.HashMap;

public class PointsSliderWindow {
	private GameEvent event;
	Dialog dialog;
	/**
	 * Money2 price of the current selection, rewritten on each slider change and read by buyPoints
	 * and its confirm callback.
	 */
	int totalCost;
	private static volatile boolean isOpen = false;
	
	/**
	 * amount is the number of points still missing; maxAmount sets how many packs the slider can
	 * reach.
	 */
	public static void show(final int amount, final int maxAmount, final GameEvent event) {
		if ( isOpen )
			return;
		
		isOpen = true;
		
		org.cocos2d.g.c.g().d().post(new Runnable() {
			
			@Override
			public void run() {
				new PointsSliderWindow(amount, maxAmount, event);
			}
			
		});
	}
	
	public PointsSliderWindow(int amount, int maxAmount, GameEvent event) {
		
        Activity activity = org.cocos2d.g.c.g().b();
        totalCost = 0;
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.slider_window);
		final HashMap<String, Object> options = event.getOptions();;
		this.event = event;
		final String pointsId = (String)options.get("points_id");
		final int packSize = Integer.valueOf((String)options.get("point_pack"));
		final int packCost = Integer.valueOf((String)options.get("point_pack_cost"));
		// Whole packs that fit in maxAmount, truncated: maxAmount 50 with packs of 20 gives 2, so
		// the slider range is 0..1.
		final int maxValue = maxAmount / packSize;	
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	isOpen = false;
            }
        });
		
		final TextView name = (TextView)dialog.findViewById(R.id.name);
		
		final TextView descr = (TextView)dialog.findViewById(R.id.desciption);
		final TextView price = (TextView)dialog.findViewById(R.id.price);
		final ImageView resImage = (ImageView)dialog.findViewById(R.id.icon_res);
		final SeekBar slider = (SeekBar)dialog.findViewById(R.id.slider);
		final TextView count = (TextView)dialog.findViewById(R.id.count);
		final TextView title = (TextView)dialog.findViewById(R.id.titleTextView);
		String titleText = this.event.getOptions().containsKey("title")?(String)this.event.getOptions().get("title"):
														IslandGameManager.localize("pursuitEventName");
		title.setText(titleText);

        ((RelativeLayout)dialog.findViewById(R.id.main_layout)).getBackground().setAlpha(128);
		
		final Button inc = (Button)dialog.findViewById(R.id.inc_1);
		final Button dec = (Button)dialog.findViewById(R.id.dec_1);
		
		descr.setText((String)options.get("slider_window_text"));
		name.setText((String)options.get("points_name"));
		// Labels start at progress 0 because the listener isn't attached yet; later setProgress
		// calls update them through the listener only when the position actually changes.
		count.setText(String.valueOf(( slider.getProgress()+1 )*packSize));
		final String priceFormat = org.cocos2d.g.c.g().b().getResources().getString(R.string.buy_for_text);
		totalCost = (( slider.getProgress()+1 )*packCost);
		price.setText(String.format(priceFormat, (( slider.getProgress()+1 )*packCost)));
		
		final String iconName;
		if (options.containsKey("style") && !options.get("style").equals("")){
			iconName = String.format("pursuit_%s.png",(String)options.get("style"));
		}else{
			iconName = "pursuit_diamond.png";
		}
				
		try {
			resImage.setImageBitmap(BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open(iconName)));
		} catch (Exception e) {
			Log.e("sliderWindow", "icon lost");
		}
		
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 2, pack size 20 and pack cost 5 show 60 points for 15.
				totalCost = (progress + 1) * packCost; 
				count.setText(String.valueOf((progress+1)*packSize));
				price.setText(String.format(priceFormat, totalCost));
				
				// Increase is disabled at the maximum and decrease at zero.
				if (slider.getMax() <= progress) {
					inc.setEnabled(false);
					dec.setEnabled(true);
				} else if (progress == 0) {
					inc.setEnabled(true);
					dec.setEnabled(false);
				} else {
					inc.setEnabled(true);
					dec.setEnabled(true);
				}
			}
		});
		
		// When maxAmount is below one pack, maxValue is 0 and the layout's own maximum stays.
		if (maxValue > 0) {
			slider.setMax(maxValue - 1);
		}
		
		// Packs needed, rounded up: 15 missing points with packs of 20 give 1 pack (progress 0);
		// 45 give 3 packs, capped at the slider maximum.
		int packsNeeded = (int)Math.ceil((double)amount/(double)packSize);
		if (packsNeeded > 0){
			// If money2 can't pay for the needed packs, the slider goes to the packs the balance
			// covers minus one: balance 12, pack cost 5 gives progress 1, i.e. 2 packs; SeekBar
			// clamps values outside 0..max.
			int balance = (int) ServiceLocator.getSessionInfo().getMoney2();
			if (balance < packsNeeded * packCost) {
				slider.setProgress((balance/packCost) - 1);
			} else {
				slider.setProgress(Math.min(slider.getMax(), packsNeeded - 1));
			}
		}
		
		int progress = slider.getProgress();
		String message = "progress:"+progress;
		Log.e("", message);
		
		// Repeats the listener's rule because the listener doesn't fire when progress stayed 0;
		// checking progress > 0 keeps decrease off when the maximum is 0.
		if (slider.getMax() <= progress) {
			inc.setEnabled(false);
			dec.setEnabled(progress > 0);
		} else if (progress == 0) {
			inc.setEnabled(true);
			dec.setEnabled(false);
		} else {
			inc.setEnabled(true);
			dec.setEnabled(true);
		}
		
		inc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// One step per tap; SeekBar clamps at the ends and the listener refreshes the
				// labels and totalCost.
				int progress = slider.getProgress()+1;
				slider. setProgress(progress);									
			}
		});
		dec.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int progress = slider.getProgress()-1;
				slider. setProgress(progress);
			}
		});
		final Button buy = (Button)dialog.findViewById(R.id.buy_res);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Points bought are (progress+1) packs, e.g. progress 1 with packs of 20 buys 40.
				buyPoints((slider.getProgress()+1)*packSize, pointsId);
			}
		});		
		Button close = (Button)dialog.findViewById(R.id.button_close);
		close.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void buyPoints(final int count, final String pointsId){
		// The money is taken with addMoney2 only when the user confirms. This check picks
		// between the confirmation and the not-enough-money window.
		if ( !ServiceLocator.getSessionInfo().canAffordMoney2(-totalCost) ) {
			WindowUtils.showNotEnoughMoney(1);
		} else {
			Activity activity = org.cocos2d.g.c.g().b();
	        
            String title = activity.getString(R.string.pursuitpointsBuyingTitle);
            String btnOkText = activity.getString(R.string.buttonOkText);
            String btnCancelText = activity.getString(R.string.buttonCancelText);
            activity.getString(R.string.resourcesBuyingText);
            String pointsName = (String)event.getOptions().get("points_name_2");
            // The format gets the point count, the money2 price and the points name, in that
            // order.
            String text = String.format(IslandGameManager.localize("pursuitpointsBuyingText2"), count, totalCost, pointsName);
	        
	        AlertDialogHelper.show( title, text, btnOkText, new AlertDialogHelper.Callback() {
	            public void onClick() {
	                SoundPlayer.play(R.raw.click_to_collect_profit);
					// totalCost is read at confirm time, so it matches the slider position the
					// alert was opened for unless the slider moved meanwhile.
					ServiceLocator.getSessionInfo().addMoney2(-totalCost);
							
					ServiceLocator.getSessionInfo().addCounter(count, pointsId);
					
					long activeTime = (long)((System.currentTimeMillis() - event.getActivationTime()) / 1000);
					
					Analytics.getInstance().logEvent("event_chestpursuit_points_bought", "points_id", pointsId,
							"count", count, "cost", totalCost, "time", activeTime );
					
					NotificationCenter.getInstance().postNotification("ActionUpdateChestPursuitWindow", null, null);
			        // This notification is the one that makes an open ChestPursuitPackWindow run
			        // refresh against the new balance.
			        NotificationCenter.getInstance().postNotification("ActionUpdateChestPursuitPackWindow", null, null);
					
	                // Dismissing clears isOpen through the dismiss listener; cancelling or closing
	                // the alert leaves the slider open.
	                dialog.dismiss();
	            }
	        }, btnCancelText, new AlertDialogHelper.Callback() {
				@Override
				public void onClick() {					
				}
			}, new AlertDialogHelper.Callback() {
				@Override
				public void onClick() {					
				}
			});
		}
	}
}
