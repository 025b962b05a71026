/*
 * Shows a sledge event dialog. A bar and slider track how many of the event item the player holds
 * against three tiers, three present controls preview reward tables, and a countdown runs until
 * the event end time. show allows one window at a time through the static isShowing flag, which is
 * cleared on dismiss or when no building is found. The constructor registers a listener that
 * refreshes progress on NotifyUpdateWindows, and a one-thread scheduled executor calls tick every
 * second. The dismiss listener shuts that executor down and unregisters the listener; when the
 * countdown reaches zero, tick hides the timer and closes the dialog.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.events.SledgeEvent;
import com.garsanex.android.islandcn.bonus.RewardEntry;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class SledgeWindow
{
	private Dialog dialog;
	private TextView timerText;
	private TextView countText;
	private ProgressBar progressBar;
	private RelativeLayout sliderLayout;
	private ImageView present1Image;
	private ImageView present2Image;
	private ImageView present3Image;
	private ImageView bagImage;
	private String sledgeId;
	private String itemKey = SledgeEvent.itemKey;
	/**
	 * Item-count thresholds read from SledgeEvent when the window is created. updateProgress
	 * divides by their differences, so it expects tier1 < tier2 < tier3.
	 */
	private final int tier1 = SledgeEvent.firstTier;
	private final int tier2 = SledgeEvent.secondTier;
	private final int tier3 = SledgeEvent.thirdTier;
    /**
     * Event length in seconds. startTime is endTime minus this, giving the span that the timer
     * colour is measured against.
     */
    private final int offset = SledgeEvent.duration;
	/**
	 * Index of the highest reached present, or -1 below tier1; it chooses which present and bag
	 * images are lit.
	 */
	private int selectedPresent = -1;
	private final ArrayList<String> presentIds = SledgeEvent.presentIds;
	boolean isOpen = false;

	/**
	 * Blocks a second window while one is pending or open; it is set in show before posting.
	 */
	private static boolean isShowing = false;

	/**
	 * Whole seconds left, counted down by tick rather than re-read from the clock.
	 */
	private Long remainingSeconds;
	private long startTime;
	private long endTime;
	private ScheduledThreadPoolExecutor timer;

	/**
	 * Registered in the constructor and removed on dismiss, or at once when no building is found.
	 */
	private NotificationListener notifyListener = new NotificationListener("NotifyUpdateWindows")
	{
		@Override
		public void onNotification(Object sender, Object object)
		{
			updateProgress();
		}
	};

	/**
	 * Posts construction through c.g().d() unless a window is already flagged. Calls made while
	 * one is showing are dropped, not queued.
	 */
	public static void show(final String sledgeId, final long endTime)
	{
		if(!isShowing) {
			isShowing = true;
			c.g().d().post(new Runnable() {
				public void run() {
					new SledgeWindow(sledgeId, endTime);
				}
			});
		}
	}
	
	/**
	 * The dialog is created, and its snowman sound played, in every case. The timer is built and
	 * the dialog shown only when the storage registry has a building for the id. Otherwise the
	 * listener and the flag are undone, so a later show can try again.
	 */
	private SledgeWindow(final String _sledgeId, final long _endTime)
	{
		NotificationCenter.getInstance().addListener(notifyListener);
		sledgeId = _sledgeId;
		createDialog();

		if(ServiceLocator.getStorageRegistry().getBuilding(sledgeId) != null)
		{
			bindButtons();
			bindViews();
			updateProgress();

			// Times are whole epoch seconds. The immediate tick sets the text before the first
			// scheduled tick and also uses up one second, so an end 100 s away first shows 99.
			remainingSeconds = _endTime - (System.currentTimeMillis() / 1000);
			startTime = _endTime - offset;
			endTime = _endTime;
			tick();

			// One background thread ticks every 1000 ms after a 1000 ms delay; tick routes its
			// view changes through runOnUiThread.
			timer = new ScheduledThreadPoolExecutor(1);

			timer.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					tick();
				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);

			dialog.show();
		}
		else
		{
			NotificationCenter.getInstance().removeListener(notifyListener);
			isShowing = false;
		}
	}

	private void hideTimer()
	{
		dialog.findViewById(R.id.timerTextView).setVisibility(View.GONE);
		dialog.findViewById(R.id.clock).setVisibility(View.GONE);
	}
	
	private void createDialog()
	{
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.sledge_view);
		SoundPlayer.play(R.raw.snowman);
		// The cleanup runs in a Runnable passed to c.g().d(). The executor may already be null
		// after the countdown closed the dialog, hence the null check.
		dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						c.g().d().a(new Runnable(){
							@Override
							public void run() {
								try{
									if(timer != null)
										timer.shutdownNow();
								}
								catch(Exception e)
								{
								}
								isShowing = false;
								NotificationCenter.getInstance().removeListener(notifyListener);
							}
						});
					}
				});
	}
	
	private void bindButtons()
	{
		Button closeButton = (Button) dialog.findViewById(R.id.but_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});


		// The button and the image of each present open the same preview, with indexes 0 to 2
		// matching presentIds.
		View.OnClickListener openPresent1 = new View.OnClickListener() {
			public void onClick(View v) {
				openPresent(0);
			}
		};

		View.OnClickListener openPresent2 = new View.OnClickListener() {
			public void onClick(View v) {
				openPresent(1);
			}
		};

		View.OnClickListener openPresent3 = new View.OnClickListener() {
			public void onClick(View v) {
				openPresent(2);
			}
		};

		Button present1Button = (Button) dialog.findViewById(R.id.present1_info);
		present1Button.setOnClickListener(openPresent1);
		Button present2Button = (Button) dialog.findViewById(R.id.present2_info);
		present2Button.setOnClickListener(openPresent2);
		Button present3Button = (Button) dialog.findViewById(R.id.present3_info);
		present3Button.setOnClickListener(openPresent3);

		present1Image = (ImageView) dialog.findViewById(R.id.present1_image);
		present2Image = (ImageView) dialog.findViewById(R.id.present2_image);
		present3Image = (ImageView) dialog.findViewById(R.id.present3_image);

        present1Image.setOnClickListener(openPresent1);
        present2Image.setOnClickListener(openPresent2);
        present3Image.setOnClickListener(openPresent3);
	}

	/**
	 * Each reward entry except xmas_paper_angel becomes a map with its max count as a string under
	 * count and its value under id. The icon, title and description keys use id + 1, so id 0 gives
	 * gift1.png, sledge_present1_title and sledge_present1_desc.
	 */
	private void openPresent(int id) {
		String presentId = presentIds.get(id);
        ArrayList<RewardEntry> resources = GameData.getRewardTable(presentId).getItems();
        ArrayList<HashMap<String, String>> convertedResources = new ArrayList<HashMap<String, String>>();

        for (RewardEntry resource : resources)
        {
            String resid = resource.getValue();
			if (resid.equals("xmas_paper_angel"))
				continue;
            HashMap<String, String> loot = new HashMap<String, String>();
            loot.put("count", String.valueOf(resource.getMaxCount()));
            loot.put("id", resid);
            convertedResources.add(loot);
        }

		Resources res = c.g().b().getResources();
		// Prepare arguments for the present window
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("resources", convertedResources);

		StringBuilder iconBuilder = new StringBuilder(20);
		iconBuilder.append("gift").append(String.valueOf(id + 1)).append(".png");
		args.put("icon", iconBuilder.toString());

		StringBuilder titleBuilder = new StringBuilder(100);
		titleBuilder.append("sledge_present").append(String.valueOf(id + 1)).append("_title");
		args.put("title", IslandGameManager.localize(titleBuilder.toString()));


		StringBuilder descBuilder = new StringBuilder(100);
		descBuilder.append("sledge_present").append(String.valueOf(id + 1)).append("_desc");
		args.put("text", IslandGameManager.localize(descBuilder.toString()));
		args.put("button", res.getString(R.string.buttonOkText));
		SoundPlayer.play(R.raw.gift_open);

		DiscountPackDialog.show(args, true, null);

	}
	
	private void bindViews()
	{
		TextView titleText = (TextView) dialog.findViewById(R.id.title);
        TextView infoText = (TextView) dialog.findViewById(R.id.info_text);
		timerText = (TextView) dialog.findViewById(R.id.timerTextView);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
		bagImage = (ImageView) dialog.findViewById(R.id.mainImage);
		sliderLayout = (RelativeLayout) dialog.findViewById(R.id.slider_layout);
		countText = (TextView) dialog.findViewById(R.id.count_letters);

		TextView value1 = (TextView) dialog.findViewById(R.id.value_1);
		TextView value2 = (TextView) dialog.findViewById(R.id.value_2);
		TextView value3 = (TextView) dialog.findViewById(R.id.value_3);
		TextView count1 = (TextView) dialog.findViewById(R.id.count_1);
		TextView count2 = (TextView) dialog.findViewById(R.id.count_2);
		TextView count3 = (TextView) dialog.findViewById(R.id.count_3);

		value1.setText(String.valueOf(tier1));
		value2.setText(String.valueOf(tier2));
		value3.setText(String.valueOf(tier3));
		count1.setText(String.valueOf(tier1));
		count2.setText(String.valueOf(tier2));
		count3.setText(String.valueOf(tier3));

		// The bar works in thousandths: tier1 maps to 150, tier2 to 500, and tier3 or more to
		// 1000.
		progressBar.setMax(1000);


		titleText.setText(R.string.sledge_window_title);
        infoText.setText(R.string.sledge_window_main_text);
	}
	
	/**
	 * Caps the count at tier3 and maps it piecewise onto the bar. Below tier1 gives 0, tier1 gives
	 * 150, up to tier2 rises linearly to 500, below tier3 rises from 500 toward 850, and tier3
	 * gives 1000. With tiers 10, 20 and 30 and a count of 15, progress is 150 + 5/10 * 350 = 325.
	 */
	private void updateProgress()
	{
		int count = (int)ServiceLocator.getSessionInfo().getResources().getCount(itemKey);
		if (count > tier3) count = tier3;
		int progress;
		// Slider offset in dp before scaling. The extra 2 dp is kept inside the range and set to 0
		// at both ends.
		int margin = 2;

		if (count < tier1)
		{
			progress = 0;
			margin = 0;
		}
		else if (count == tier1)
		{
			progress = 150;
			selectedPresent = 0;
		}
		else if (count <= tier2)
		{
			int barSize = tier2 + (int)(((float)count / (float)tier2) * tier2);
			progress = (int)(150.0f + ((float)(count - tier1) / (float)(tier2 - tier1)) * 350.0f);
            if (count == tier2)
                selectedPresent = 1;
            else
                selectedPresent = 0;
		}
		else if (count < tier3)
		{
			progress = (int)(500.0f + ((float)(count - tier2) / (float)(tier3 - tier2)) * 350.0f);
            if (count == tier3)
                selectedPresent = 2;
            else
                selectedPresent = 1;
		}
		else
		{
			progress = 1000;
            margin = 0;
			selectedPresent = 2;
		}
		
		progressBar.setProgress(progress);

		// Lights the image of the highest reached present and its matching bag; -1 leaves both
		// unchanged.
		switch (selectedPresent)
		{
			case 0:
				present1Image.setImageResource(R.drawable.sledge_gift1_on);
				bagImage.setImageResource(R.drawable.sledge_bag1);
				break;
			case 1:
				present2Image.setImageResource(R.drawable.sledge_gift2_on);
				bagImage.setImageResource(R.drawable.sledge_bag2);
				break;
			case 2:
				present3Image.setImageResource(R.drawable.sledge_gift3_on);
				bagImage.setImageResource(R.drawable.sledge_bag3);
				break;
			default:
				break;
		}
		countText.setText(String.valueOf(count));

		// Move the counter slider along the progress bar (in dp)
        if (progress != 0)
		    margin += (int)(Math.min(progress, 856.0f) * 434.0f / 1000.0f) - 22;
		

		// Progress is capped at 856 for the slider, and density turns dp into pixels. Progress 325
		// gives int(141.05) = 141, minus 22 is 119, plus 2 is a 121 dp margin.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderLayout.getLayoutParams();
		float scale = c.g().b().getResources().getDisplayMetrics().density;
        int targetMargin = (int)(margin * scale);
		params.setMargins(targetMargin, (int)(130.0f * scale), 0, 0);
	}
	
	/**
	 * Dismissing triggers the dismiss listener, which stops the executor and unregisters the
	 * listener.
	 */
	private void close()
	{
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}

	/**
	 * Runs on the executor thread, and once on the constructor's thread; all view work goes
	 * through runOnUiThread. The count stops at zero, and at zero the timer is hidden, the
	 * executor shut down and nulled, and the dialog closed.
	 */
	private void tick() {
		remainingSeconds--;
		remainingSeconds = Math.max(remainingSeconds, 0);

		if (remainingSeconds == 0) {
			Activity a = c.g().b();
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideTimer();

					try {
						timer.shutdownNow();
						timer = null;
						close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		else {
			// The colour follows the share of the event span still left by wall clock: above 40,
			// above 10, or 10 percent or less, with an endTime of 0 forcing the middle colour. A
			// span of 1000 s with 300 s left gives 30, the middle band.
			long duration = endTime - startTime;
			double timerPos = (double)(endTime - (System.currentTimeMillis() / 1000)) / (double)duration * 100.0;
			ColorStateList stateList = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

			if (timerPos > 40)
				stateList = ColorStateList.valueOf(Color.parseColor("#30D451"));
			else if (timerPos <= 40 && timerPos > 10)
				stateList = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
			else if (timerPos <= 10)
				stateList = ColorStateList.valueOf(Color.parseColor("#ec3a36"));

			if (endTime == 0)
				stateList = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

			final String time;
			// Over one day (86400 s) left uses TimeFormatter; shorter times use
			// CommonUtils.formatDuration.
			if (remainingSeconds.intValue() > 86400)
				time = TimeFormatter.format(remainingSeconds.intValue(), true);
			else
				time = CommonUtils.formatDuration(remainingSeconds.intValue());
			final ColorStateList stateListClone = stateList;

			Activity a = c.g().b();
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					timerText.setText(time);
					timerText.setTextColor(stateListClone);
				}
			});
		}
	}

}
