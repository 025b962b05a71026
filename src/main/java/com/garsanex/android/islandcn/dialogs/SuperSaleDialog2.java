/*
 * Shows a sale offer dialog with a money amount, a discount percentage and a running countdown,
 * one dialog at a time. show() sets a static flag and posts construction through c.g().d(); calls
 * made while the flag is set are dropped. The buy button notifies the listener and dismisses the
 * dialog, the close button only dismisses it, and every dismissal clears the flag.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import org.cocos2d.g.c;

public class SuperSaleDialog2  {
	
	private static boolean isShowing = false;
	private CountdownTimerView countdown;

	public interface BuyListener {
		public void onBuy();
	}
	
	/**
	 * Returns at once; the flag is already set before the posted Runnable builds the dialog.
	 */
	public static void show(final int countMoney, final int discountPercent,final long countdownMills,final BuyListener listener)
	{
		if (!isShowing)
	    {
			isShowing = true;
			c.g().d().post(new Runnable(){
				public void run()
				{
					new SuperSaleDialog2(countMoney, discountPercent, countdownMills, listener);
				}	
			});
	    }
	}
	
	public SuperSaleDialog2(final int countMoney, final int discountPercent, final long countdownMills, final BuyListener listener) 
	{
		final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		
		dialog.setContentView(R.layout.super_sale_window);
		
		// Attaches a countdown to this dialog, running for countdownMills in opaque white; the
		// remaining arguments are passed as they stand.
		countdown = new CountdownTimerView(dialog, Long.valueOf(countdownMills), Integer.valueOf(Color.argb(0xff, 0xff, 0xff, 0xff)), (Integer)20, null, true, true);
		
		TextView count_money_text = (TextView) dialog.findViewById(R.id.count_money_text);
		TextView percent_text = (TextView) dialog.findViewById(R.id.percent_of_discount);
		
		// For example, a discountPercent of 30 is shown as "30%".
		String percentText = new StringBuilder(String.valueOf(discountPercent)).append("%").toString();
		
		count_money_text.setText(new StringBuilder(String.valueOf(countMoney)).toString());
		
		
		percent_text.setText(percentText);
		
		// If the localized folder name cannot be read, "en" is kept, so for_eng is then shown.
		String assetsLanguage = "en";
		try {
			assetsLanguage = c.a.getString(R.string.localized_assets_folder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView engText =(TextView) dialog.findViewById(R.id.for_eng);
		if (assetsLanguage.equals("en")) {
			engText.setVisibility(View.VISIBLE);
		}
		else engText.setVisibility(View.INVISIBLE);
		
		Button close = (Button) dialog.findViewById(R.id.but_close);
		close.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v)
			{
				dialog.dismiss();
			}
			
		});
		
		Button buyButton = (Button)dialog.findViewById(R.id.btn_buy);
	    buyButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The click sound plays only when a listener exists, but the dialog is dismissed
				// either way.
				if(listener != null){
					SoundPlayer.play(R.raw.mouse_click);
					listener.onBuy();
				}
				dialog.dismiss();
				
				
			}
	    	
	    });
		
	    // Runs for every way the dialog closes, so show() can open a new offer afterwards.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 
			 @Override
			 public void onDismiss(final DialogInterface dialog) {
				 isShowing = false;
			 	}
			});

		dialog.show();
	    
	}

}
