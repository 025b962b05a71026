/*
 * Shows a congratulation dialog with an image, a message and up to two money amounts, queuing
 * requests that arrive while one is open. show() either adds a PendingBonus to a static queue or
 * sets the flag and posts construction through c.g().d(). When the dialog is dismissed, the
 * listener clears the flag and passes the oldest queued entry back to show(), so queued bonuses
 * appear one after another in arrival order. The image may be an asset path or a Bitmap.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class ShowBonusDialog {
	private static boolean isShowing = false;
	/**
	 * A first-in, first-out queue shared by all instances; it is only drained one entry per
	 * dismissal.
	 */
	private static Queue<ShowBonusDialog.PendingBonus> pendingQueue = new LinkedList<ShowBonusDialog.PendingBonus>();
	private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
	
	/**
	 * Holds the arguments of a show() call made while another dialog was open, so the call can be
	 * replayed later.
	 */
	private static class PendingBonus
	{
		String text;
		Object  image;
		int firstMoney;
		int secondMoney;
		
		public PendingBonus(Object image, String text, int firstMoney, int secondMoney)
		{
			this.text = text;
			this.image = image;
			this.firstMoney = firstMoney;
			this.secondMoney = secondMoney;
		}
	}
	
	/**
	 * The flag is set before posting, so a second call made before the first dialog is built is
	 * already queued.
	 */
	public static void show(final Object image, final String text, final int firstMoney, final int secondMoney)
	{
		if (isShowing)
		{
			pendingQueue.add(new PendingBonus(image, text, firstMoney, secondMoney));
		}
		else 
		{
			isShowing = true;
			c.g().d().post(new Runnable(){

				@Override
				public void run() {
					new ShowBonusDialog(image, text, firstMoney, secondMoney);
				}	
			});
		}
	}
	
	public ShowBonusDialog(Object image, String text, int firstMoney, int secondMoney)
	{
		// Uses the localized gratsTitleText string as the title.
		this(c.a.getString(R.string.gratsTitleText),image, text, firstMoney, secondMoney);
	}
	
	public ShowBonusDialog(String title,Object image, String text, int firstMoney, int secondMoney)
	{
		dialog.setContentView(R.layout.show_bonus_view);
		
		TextView titleText = (TextView) dialog.findViewById(R.id.title_text);
		titleText.setText(title);
		
		ImageView bonusImage = (ImageView) dialog.findViewById(R.id.image);
		TextView descrText = (TextView) dialog.findViewById(R.id.text_info);
		descrText.setText(text);
		
		// A String is opened as an asset path and a Bitmap is set directly; any other value,
		// including null, leaves the layout's default image.
		if (image instanceof String){
			try {
				
				AssetManager am = c.a.getAssets();
	            InputStream is = am.open((String)image);
	            Bitmap bmap=BitmapFactory.decodeStream(is);
	            bonusImage.setImageBitmap(bmap);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }
		} else if (image instanceof Bitmap){
	        try {
	            bonusImage.setImageBitmap((Bitmap)image);
	        }
	        catch (Exception e) {
	        }
		}
		
		RelativeLayout whiteLine1 = (RelativeLayout) dialog.findViewById(R.id.layout_money1);
		TextView text_m1 = (TextView) dialog.findViewById(R.id.text_money1);
		
		RelativeLayout whiteLine2 = (RelativeLayout) dialog.findViewById(R.id.layout_money2);
		TextView text_m2 = (TextView) dialog.findViewById(R.id.text_money2);
		
		Button bu_first = (Button) dialog.findViewById(R.id.but_first);
		bu_first.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v)
			{
				close();
			}		
		});
		
		// The first amount is shown whenever it is nonzero, and in red when negative (for example
		// -50). The second amount is shown only when positive.
		if (firstMoney != 0)
		{
			whiteLine1.setVisibility(View.VISIBLE);
			text_m1.setText(""+String.valueOf(firstMoney));
			if (firstMoney<0)
				text_m1.setTextColor(Color.RED);
		}
		else whiteLine1.setVisibility(View.GONE);
		if (secondMoney > 0)
		{
			whiteLine2.setVisibility(View.VISIBLE);
			text_m2.setText(""+String.valueOf(secondMoney));
		}
		else whiteLine2.setVisibility(View.GONE);
		
		Button close = (Button) dialog.findViewById(R.id.but_close);
		
		// Cancels instead of dismissing, so the cancel listener runs close(), which plays the
		// click sound before dismissing.
		close.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(android.view.View arg0)
			{
				dialog.cancel();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 
			 @Override
			 public void onDismiss(final DialogInterface dialog) {
				 d.b().a(true);
				 // The flag is cleared before polling, so show() opens the next entry instead of
				 // putting it back in the queue.
				 isShowing = false;
				 PendingBonus bonus = pendingQueue.poll();
				 if (bonus != null)
					 show(bonus.image, bonus.text, bonus.firstMoney, bonus.secondMoney);
			 	}
			});
		
		// Back-key cancels also arrive here; close() is posted through c.g().d() and then plays
		// the sound and dismisses.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				c.g().d().a(new Runnable() {
					@Override
					public void run() {
						close();
					}
				});
			}
		});
		
		dialog.show();
	}
	
	private void close()
	{
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
	
}
