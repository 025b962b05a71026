/*
 * Lets the player pick a donation in steps of 1000, up to the smaller of the caller's cap and the
 * money1 balance rounded down to a thousand, and passes the chosen amount to a DonateListener.
 * show blocks repeat calls with the static isShowing flag and builds the dialog inside a Runnable
 * given to c.g().d().post. onDialogDismissed clears the flag and makes the counterpart calls to
 * the ones show makes. The seek bar alone sets the amount: the plus and minus buttons only move
 * its progress, and its change callback runs updateCount.
 */
package com.garsanex.android.islandcn.dialogs;

import com.garsanex.android.common.CommonUtils;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class DonateDialog
{
	public interface DonateListener
	{
		void onDonate(long amount);
	}
	
	private static boolean isShowing = false;
	private Dialog dialog;
	private DonateListener listener;
	private long maxAmount;
	private long donateAmount;
	private SeekBar seekBar;
	private TextView countText;
	private Button decButton;
	private Button incButton;
	
	public static void show(final DonateListener listener, final long amount, final String text)
	{
		// The flag is set before posting, so a second call made before the Runnable runs is also
		// dropped.
		if(!isShowing)
		{
			isShowing = true;
			// Paired with d.b().a(true) and c.g().q() in onDialogDismissed; any path that ends the
			// dialog must reach that method, or the counterpart calls are never made.
			d.b().a(false);
			c.g().p();
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new DonateDialog(listener, amount, text);
				}
			});
		}
	}
	
	private DonateDialog(final DonateListener listener, final long maxAmount, final String desciptionText)
	{
		// Below 1000 not even the minimum step fits, so only an alert is shown. onDialogDismissed
		// runs at once to undo what show set, and dialog stays null.
		if(ServiceLocator.getSessionInfo().getMoney1()<1000)
		{
            Resources resources = c.g().b().getResources();

			AlertDialogHelper.show(resources.getString(R.string.noDonateMoneyTitle), resources.getString(R.string.noDonateMoneyText), resources.getString(R.string.buttonOkText), null);
			onDialogDismissed();
			return;
		}
		
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.donate_view);
		
		this.listener = listener;
		
		TextView desciption = (TextView) dialog.findViewById(R.id.desciption);
		desciption.setText(desciptionText);
		
		ImageView image = (ImageView) dialog.findViewById(R.id.icon_border);
		try {
			Bitmap b = BitmapFactory.decodeStream(c.g().b().getAssets().open("icons/quests/quest_cond_money.png"));
			image.setImageBitmap(b);
		} catch (IOException e) {
			// A failed asset read is only printed; the dialog still opens without the icon.
			e.printStackTrace();
		}
		   		
		
		Button butClose = (Button) dialog.findViewById(R.id.button_close);		
		butClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCloseClick();
			}
		});
		
		Button butDonate = (Button) dialog.findViewById(R.id.button_donate);
		butDonate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDonateClick();
			}
		});
		
		incButton = (Button)dialog.findViewById(R.id.inc_1);
		incButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onIncClick();
			}
		});
		decButton = (Button)dialog.findViewById(R.id.dec_1);
		decButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onDecClick();
			}
		});
		
		seekBar = (SeekBar)dialog.findViewById(R.id.donateSeekBar);
		long bank = ServiceLocator.getSessionInfo().getMoney1();
		// Example: money1 5750 rounds down to 5000; with a cap of 8000, maxAmount is 5000 and the
		// bar's max is (5000-1000)/1000 = 4, so progress 0..4 stands for 1000..5000.
		bank = bank-bank%1000;
		this.maxAmount = Math.min(bank, maxAmount);
		long maxSeekValue = (this.maxAmount-1000)/1000;
		seekBar.setMax((int)maxSeekValue);
		// A max of 0 leaves 1000 as the only amount, and the thumb is swapped for empty.png scaled
		// to 61x69 times the density (122x138 at density 2). If loading fails, b stays null and
		// the default thumb is kept.
		if(maxSeekValue==0)
		{
			Bitmap b= null;
			
			try {			
				float s = c.g().b().getResources().getDisplayMetrics().density;		
				b = BitmapFactory.decodeStream(c.a.getAssets().open("empty.png"));
				b = Bitmap.createScaledBitmap(b, (int) (61*s), (int) (69*s), false);
				
			} catch(Exception e)
			{
				e.printStackTrace();
			}

			if(b!=null)
			{
				seekBar.setThumb(new BitmapDrawable(b));
			}
		}
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        public void onStopTrackingTouch(SeekBar seekBar) {            
	        }
	     
	        public void onStartTrackingTouch(SeekBar seekBar) {            
	        }
	     
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {           
	            updateCount(progress);
	        }
	    });
	    
	    countText = (TextView) dialog.findViewById(R.id.count);
	    // Must come after countText, incButton and decButton are found, because updateCount and
	    // updateButtons use all three.
	    updateCount(0);
	    
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				onDialogDismissed();
			}
		});
		
		dialog.show();
	}
	
	private void onCloseClick()
	{
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
	
	private void onDonateClick()
	{
		// The listener gets the amount before dismissal; dismiss then reaches onDialogDismissed
		// through the dismiss listener.
		if(listener!=null)
			listener.onDonate(donateAmount);
		SoundPlayer.play(R.raw.click_to_collect_profit);
		dialog.dismiss();
	}
	
	private void onIncClick()
	{
		// Goes through setProgress so onProgressChanged recomputes donateAmount; e.g. 3000 with
		// maxAmount 5000 gives a = 4000 and progress 3.
		long a = donateAmount+1000;
		if(a<=maxAmount)
		{
			seekBar.setProgress((int)((a-1000)/1000));
		}
	}
	
	private void onDecClick()
	{
		long a = donateAmount-1000;
		if(a>=1000)
		{
			seekBar.setProgress((int)((a-1000)/1000));
		}		
	}
	
	private void updateCount(int value)
	{
		// Inverse of the progress formula in the click handlers: progress 3 gives 3*1000+1000 =
		// 4000.
		donateAmount = value*1000+1000;
		
		countText.setText(CommonUtils.formatNumber(donateAmount));
		updateButtons();
	}
	
	private void updateButtons()
	{
		// Minus turns off at the 1000 floor and plus at or above maxAmount, the same bounds the
		// click handlers check.
		boolean minVal = donateAmount<=1000;
		boolean maxVal = donateAmount>=maxAmount; 
		
		decButton.setEnabled(minVal==false);
		incButton.setEnabled(maxVal==false);
	}
	
	private void onDialogDismissed()
	{
		isShowing = false;
		c.g().q();
		d.b().a(true);
	}
}
