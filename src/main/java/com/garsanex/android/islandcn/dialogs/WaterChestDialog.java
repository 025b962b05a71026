/*
 * Shows a countdown window with a title, two texts and a confirm button whose label is passed in;
 * confirming closes it and calls the listener's onConfirmed. A single-thread executor calls tick
 * once a second, and tick posts every view change through runOnUiThread. Every way of closing, by
 * any button, by cancel or by the countdown reaching zero, goes through close, which clears
 * isShowing and stops the executor.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class WaterChestDialog
{
	/**
	 * Set by show before construction is posted and cleared in close, so a call made while a
	 * window is pending or open is dropped.
	 */
	public static boolean isShowing = false;

	private Long remainingSeconds;
	private long startTime;
	private long endTime;
	final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

	private ScheduledThreadPoolExecutor timer;
	private TextView timerText;
	
	public static void show(final String title, final String text, final String text2,final String but_text, final long time, final WaterChestListener listener) {
		if (isShowing)
			return;
		isShowing = true;

		c.g().d().post(new Runnable() {
			public void run() {
				new WaterChestDialog(title, text, text2, but_text, time, listener);
			}
		});
	}
	
	private WaterChestDialog(String title, String text, String text2, String but_text, long time, final WaterChestListener listener) {
		
		dialog.setContentView(R.layout.waterchest_view);
		
		((TextView)(dialog.findViewById(R.id.waterchest_title))).setText(title);
		((TextView)(dialog.findViewById(R.id.main_text))).setText(text);
		((TextView)(dialog.findViewById(R.id.text2))).setText(text2);
		timerText = ((TextView)(dialog.findViewById(R.id.timerTextView)));
		
		
		//button
		Button refreshButton = (Button)dialog.findViewById(R.id.first_but);
		Button dontRefreshButton = (Button)dialog.findViewById(R.id.second_but);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				close();
				// Closes first and then notifies, so the listener runs with isShowing already
				// false and can show another window.
				listener.onConfirmed();
			}
		});
		
		refreshButton.setText(but_text);
		dontRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				close();
			}
		});

		((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				close();
			}
		});
		
		remainingSeconds = time; 

		startTime = System.currentTimeMillis()/1000 - time;
		endTime = System.currentTimeMillis()/1000 + time;

		// The first tick runs at once and already subtracts one second: with time 5 the window
		// opens showing 4, reaches 0 four ticks later and closes.
		tick();
		
		// запускаем таймер
		timer = new ScheduledThreadPoolExecutor(1);
		timer.scheduleAtFixedRate(new Runnable() {
			
			public void run() {WaterChestDialog.this.tick();}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface d) {
				close();
			}
		});
		dialog.show();
	}

	//каждую секунду
	private void tick() {
		remainingSeconds--;
		// Clamped at 0, so a time of 0 or less closes the window on the first tick.
		remainingSeconds = Math.max(remainingSeconds, 0);
		
		if(remainingSeconds == 0)
		{
			// таймер закончил отсчитывать.
			c.g().b().runOnUiThread(new Runnable() {
				public void run()
					{
						hideTimer();
						try {
							// Stops the executor here, so close then finds timer null and skips
							// its own shutdown.
							timer.shutdownNow();
							timer = null;
							close();
						} catch (Exception e) {e.printStackTrace();}
					}
			});
		}
		else
		{
			// Above 86400 seconds TimeFormatter is used, otherwise CommonUtils.formatDuration; for
			// example, 90000 takes the first and 3600 the second.
			final String timeText = remainingSeconds > (24 * 60 * 60) ? TimeFormatter.format(remainingSeconds.intValue(), true) : CommonUtils.formatDuration(remainingSeconds.intValue());
			c.g().b().runOnUiThread(new Runnable() {
				public void run() { timerText.setText(timeText); }
			});
			
		}
	}

	private void hideTimer() 
		{
			View timerSquare = dialog.findViewById(R.id.timerTextView);
			timerSquare.setVisibility(View.GONE);
		}
	private void close()
	{
		SoundPlayer.play(R.raw.mouse_click);
		isShowing = false;
		// stop the countdown so it does not fire after the dialog is gone
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		dialog.dismiss();
	}
	
	
	/**
	 * Receives the confirm button press only; the other button, the close button and cancel do not
	 * call it.
	 */
	public interface WaterChestListener {
		public void onConfirmed();
	}

}
