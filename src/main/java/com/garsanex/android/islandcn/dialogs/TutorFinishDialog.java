/*
 * Shows a tutorial completion window that lists up to three rewards. The static show method
 * returns early if isShowing is already set, and otherwise posts the construction through
 * c.g().d(). The constructor calls c.g().p() and d.b().a(false), fills the views, shows the dialog
 * and records tutorial step 24. Dismissing the dialog, by either button, runs c.g().q() and
 * d.b().a(true) and clears isShowing, so these pairs and the flag must stay matched.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class TutorFinishDialog {
	/**
	 * Set before construction is even posted, so a second show call in the meantime is dropped;
	 * only the dismiss listener clears it.
	 */
	private static boolean isShowing = false;
	private Dialog dialog;
	private int xp;
	private int money1;
	private int money2;

	public static void show(final int money1, final int money2, final int xp) {
		if (isShowing)
			return;
		isShowing = true;

		c.g().d().post(new Runnable() {
			public void run() {
				new TutorFinishDialog(money1, money2, xp);
			}
		});
	}

	private TutorFinishDialog(int money1, int money2, int xp) {
		c.g().p();
		d.b().a(false);
		this.money1 = money1;
		this.money2 = money2;
		this.xp = xp;

		Activity activity = c.g().b();

		dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.tutor_finish_window);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog_) {
				c.g().d().a(new Runnable() {
					public void run() {
						isShowing = false;
						c.g().q();
						d.b().a(true);
					}
				});
			}
		});

		populate();

		dialog.show();

		Analytics.getInstance().trackTutorialStep(24);
	}
	
	private void populate()
	{
		ImageView glass_img = (ImageView)dialog.findViewById(R.id.glass_image);
		Bitmap bmp =null;
		// Read or decode failures are swallowed, and glass_img then keeps whatever image the
		// layout gave it.
		try {bmp = BitmapFactory.decodeStream(c.a.getAssets().open("glassAvatar.png"));}
		catch (Exception e){} if (bmp!=null) glass_img.setImageBitmap(bmp);
		ImageView avatar_img = (ImageView)dialog.findViewById(R.id.avatar_image);
		try {bmp = BitmapFactory.decodeStream(c.a.getAssets().open("girlAvatar.png"));}
		catch (Exception e){} if (bmp!=null) avatar_img.setImageBitmap(bmp);

		// The reward container is touched only when at least one amount is positive, and each row
		// is shown for a positive amount and hidden otherwise. For example, money1=50, money2=0
		// and xp=10 shows the first and third rows and sets the money2 row to GONE.
		if (money1 > 0 || money2 > 0 || xp > 0) {
			RelativeLayout reward = (RelativeLayout)dialog.findViewById(R.id.award_container);

			TextView textView = (TextView) reward.findViewById(R.id.money1_text);
			RelativeLayout layout = (RelativeLayout) reward.findViewById(R.id.money1_layout);
			if (money1 > 0) {
				textView.setText(String.valueOf(money1));
				layout.setVisibility(View.VISIBLE);
			} else
				layout.setVisibility(View.GONE);

			textView = (TextView) reward.findViewById(R.id.money2_text);
			layout = (RelativeLayout) reward.findViewById(R.id.money2_layout);
			if (money2 > 0) {
				textView.setText(String.valueOf(money2));
				layout.setVisibility(View.VISIBLE);
			} else
				layout.setVisibility(View.GONE);

			textView = (TextView) reward.findViewById(R.id.xp_text);
			layout = (RelativeLayout) reward.findViewById(R.id.xp_layout);
			if (xp > 0) {
				textView.setText(String.valueOf(xp));
				layout.setVisibility(View.VISIBLE);
			} else
				layout.setVisibility(View.GONE);
		}

		// Both buttons share this listener, so either one plays the click and dismisses, which
		// fires the reset in the dismiss listener.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		};

		((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(listener);
		((Button) dialog.findViewById(R.id.button_close)).setOnClickListener(listener);
	}

	private void closeDialog() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
}
