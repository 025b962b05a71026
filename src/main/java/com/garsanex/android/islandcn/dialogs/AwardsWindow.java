/*
 * Builds and shows a reward dialog with an image, a message, any qualifying amounts of two money
 * kinds, experience, energy and up to two resource rows, plus an optional social panel and a pair
 * of callback buttons. The static show entry point lets only one such dialog be open at a time.
 * While dialogShowing is set, further awards go into pendingQueue. The dismiss listener of the
 * open dialog clears the flag and replays the oldest queued award through show. Queued awards go
 * through the short constructor, so they get the default title, no buttons, no resources and no
 * energy.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class AwardsWindow
{
	private ButtonCallback listener;
	private Dialog dialog;
	private SocialRewardDialog socialPanel;

	/**
	 * Static flag shared by all instances. It is set by show before the dialog is built and
	 * cleared only in the dismiss listener.
	 */
	private static boolean dialogShowing = false;
	private static volatile boolean callbackPending = false;
	/**
	 * FIFO of awards requested while a dialog was open. One entry is taken per dismissal, so
	 * queued awards appear one after another.
	 */
	private static Queue<PendingAward> pendingQueue = new LinkedList<PendingAward>();



	/**
	 * Queues the award if a dialog is flagged as showing. Otherwise it sets the flag and posts the
	 * construction as a Runnable through c.g().d(). The flag is set before posting, so a later
	 * call is queued even if that Runnable has not run yet.
	 */
	public static void show(final Object image, final String text, final int money1, final int money2, int exp, String socialId, final String special)
	{

		if ( dialogShowing )
			pendingQueue.add(new PendingAward(socialId, text, image, exp, money1, money2, special) );
		else
		{
			dialogShowing = true;
			final int fexp = exp;
			final String fsocialId = socialId;
			c.g().d().post(new Runnable()
			{
				public void run()
				{
					new AwardsWindow(image, text, money1, money2, fexp, fsocialId, null, special);
				}
			});
		}

	}
	
	/**
	 * Uses R.string.gratsTitleText as the title and passes null resources and zero energy, so the
	 * resource loop is skipped and the energy row is hidden.
	 */
	public AwardsWindow(Object image, String text, int money1, int money2, int exp, String socialId, ButtonCallback callback, String special)
	{
		this(c.a.getString(R.string.gratsTitleText), image, text, money1, money2, exp, null, 0, socialId, callback, special);
	}

	/**
	 * Fills awards_view and shows it at once; rows whose amount does not qualify are set to GONE.
	 * socialId must not be null, since equals is called on it.
	 */
	public AwardsWindow(String dialogTitle, Object image, String text, final int money1, final int money2, int exp, ArrayList<HashMap<String, Object>> resources, int energy, final String socialId, ButtonCallback callback, String special)
	{
		listener = callback;

		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.awards_view);

		((TextView)dialog.findViewById(R.id.title_text)).setText(dialogTitle);
		RelativeLayout socialLayout = (RelativeLayout)dialog.findViewById(R.id.social_layout);

		// The social bonus is a quarter of the piastres bonus for the player's level, with the
		// level raised to at least 2. A bonus of 10 gives 10 / 4 = 2 by integer division; a bonus
		// of 0 or less gives 0.
		if (!socialId.equals(""))
		{
			int palmsCount = (int)ServiceLocator.getSessionInfo().getPiastresBonus(Math.max(ServiceLocator.getSessionInfo().getLevel(), 2));
			socialPanel = new SocialRewardDialog(dialog, socialId, palmsCount > 0 ? palmsCount / 4 : 0);
		}
		else
			socialLayout.setVisibility(View.GONE);

		RelativeLayout but_layout = (RelativeLayout)dialog.findViewById(R.id.but_layout);
		// The button row appears only with a callback. Each button dismisses only when its
		// callback returns true, so returning false keeps the dialog open.
		but_layout.setVisibility(listener != null ? View.VISIBLE : View.GONE);
		if(listener != null)
		{
			Button but_first = (Button)dialog.findViewById(R.id.but_first);
			Button but_second = (Button)dialog.findViewById(R.id.but_second);
			but_first.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(listener != null ? listener.onFirstButton() : true)
						dialog.dismiss();
				}
			});
			but_second.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(listener != null ? listener.onSecondButton() : true)
						dialog.dismiss();
				}
			});
		}

		ImageView awardImage = (ImageView)dialog.findViewById(R.id.image);
		TextView infoText = (TextView)dialog.findViewById(R.id.text_info);
		infoText.setText(text);
		// A String is read as an asset path and decoded, and a Bitmap is set directly. Any other
		// type, including null, leaves the ImageView as it is.
		if ( image instanceof String )
		{
			try
			{
	            AssetManager assets = c.a.getAssets();
				InputStream istr = assets.open((String)image);

				awardImage.setImageBitmap(BitmapFactory.decodeStream(istr));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if ( image instanceof Bitmap )
		{
			try {
				awardImage.setImageBitmap((Bitmap)image);
			}
			catch(Exception e) {

			}
		}

		RelativeLayout money1Layout = (RelativeLayout)dialog.findViewById(R.id.layout_money1);
		TextView money1Text = (TextView)dialog.findViewById(R.id.text_money1);
		RelativeLayout money2Layout = (RelativeLayout)dialog.findViewById(R.id.layout_money2);
		TextView money2Text = (TextView)dialog.findViewById(R.id.text_money2);
		RelativeLayout expLayout = (RelativeLayout)dialog.findViewById(R.id.layout_xp);
		TextView expText = (TextView)dialog.findViewById(R.id.text_xp);
		RelativeLayout energyLayout = (RelativeLayout)dialog.findViewById(R.id.layout_energy);
		TextView energyText = (TextView)dialog.findViewById(R.id.text_energy);
		ImageView energyImage = (ImageView)dialog.findViewById(R.id.image_energy);

		// Experience shows only when positive; zero or negative hides its row.
		if(exp > 0)
		{
			expLayout.setVisibility(View.VISIBLE);
			expText.setText("" + String.valueOf(exp));
		}
		else
		{
			expLayout.setVisibility(View.GONE);
		}

		// money1 shows for any nonzero value, so a cost such as -50 appears, in red.
		if(money1 != 0)
		{
			money1Layout.setVisibility(View.VISIBLE);
			money1Text.setText(""+String.valueOf(money1));
			if( money1 < 0) money1Text.setTextColor(Color.RED);
		}
		else
		{
			money1Layout.setVisibility(View.GONE);
		}

		// Unlike money1, money2 is hidden on zero and on negative values.
		if(money2 > 0)
		{
			money2Layout.setVisibility(View.VISIBLE);
			money2Text.setText(""+String.valueOf(money2));
		}
		else {
			money2Layout.setVisibility(View.GONE);
		}

		// This runs after the amounts are set, so its colour replaces the red of a negative
		// money1.
		if (special != null && special.equals("money1AndExp")) 
		{
			money1Text.setTypeface(null, Typeface.BOLD);
			money1Text.setTextColor(Color.parseColor("#0E760E"));
			expText.setTypeface(null, Typeface.BOLD);
			expText.setTextColor(Color.parseColor("#0E760E"));
		}

		if(resources != null)
		{
			// Only two row ids exist, so at most the first two maps are shown. Each map needs an
			// Integer under count and a String under name, or the unboxing or casts throw.
			int resourcesid[] = {R.id.layout_resources, R.id.layout_resources2};
			
			for (int i = 0; i < Math.min(resourcesid.length, resources.size()); i++)
			{
				RelativeLayout resourcesLayout = (RelativeLayout)dialog.findViewById(resourcesid[i]);

				HashMap<String, Object> mapRes = resources.get(i);
				int count = (Integer)mapRes.get("count");
				String id = (String)mapRes.get("name");

				resourcesLayout.setVisibility(View.VISIBLE);

				fillResourceRow(resourcesLayout, count, id);
			}
		}

		// A missing energy icon is logged, and the count is still shown.
		if(energy > 0)
		{
			try
			{
				AssetManager assets = c.a.getAssets();
				InputStream istr = assets.open("action_energy_drop.png");
				energyImage.setImageBitmap(BitmapFactory.decodeStream(istr));
			}
			catch (Exception e)
			{
				Log.e("AwardsWindow", "icon lost");
			}
			energyLayout.setVisibility(View.VISIBLE);
			energyText.setText(""+String.valueOf(energy));
		}
		else
		{
			energyLayout.setVisibility(View.GONE);
		}


		// Close cancels rather than dismisses, so the cancel listener's click sound is queued and
		// the dismiss listener then runs.
		Button close = (Button)dialog.findViewById(R.id.but_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.cancel();
			}
		});

		// Runs however the dialog closes. dialogShowing is cleared before the next award is
		// polled, since show would otherwise queue that award again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if ( socialPanel != null )
					socialPanel.submit();
				if ( listener != null )
					callbackPending = false;

				d.b().a(true);

				dialogShowing = false;
				PendingAward award = pendingQueue.poll();
				if (award!= null)
					AwardsWindow.show(award.image, award.text, award.money1, award.money2, award.xp, award.socialId, award.special);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				c.g().d().a(new Runnable(){
					@Override
					public void run(){
						playClickSound();
					}
				});

			}
		});
		dialog.show();
	}
	
	/**
	 * Loads the icon from icons/ plus the path the session resources give for id. A failed load is
	 * logged with the full name, and the count is still set, in red when negative.
	 */
	private void fillResourceRow(RelativeLayout row, int count, String id)
	{
		TextView countText = (TextView) row.findViewById(R.id.text_resources);
		ImageView imageView = (ImageView) row.findViewById(R.id.image_resources);
		String spriteName = "icons/" + ServiceLocator.getSessionInfo().getResources().getIconPath(id);

		try {
			AssetManager assets = c.a.getAssets();
			InputStream istr = assets.open(spriteName);
			imageView.setImageBitmap(BitmapFactory.decodeStream(istr));
		}
		catch(Exception e) {
			Log.e("AwardsWindow", "icon lost: " + spriteName);
		}

		countText.setText(String.valueOf(count));
		if( count < 0) countText.setTextColor(Color.RED);
	}


	private void playClickSound()
	{
		SoundPlayer.play(R.raw.mouse_click);
	}
	
	/**
	 * Each method returns whether the dialog should be dismissed after that button's click.
	 */
	public interface ButtonCallback
	{
		boolean onFirstButton();
		boolean onSecondButton();
	}

	/**
	 * Snapshot of the arguments of a deferred show call; it has no slot for a title, callback,
	 * resources or energy.
	 */
	private static class PendingAward
	{
		String socialId;
		String text;
		int xp;
		int money1;
		int money2;
		Object image;
		String special;

		public PendingAward(String socialId, String text, Object image, int xp, int money1, int money2, String special) {
			this.socialId = socialId;
			this.text = text;
			this.image = image;
			this.xp = xp;
			this.money1 = money1;
			this.money2 = money2;
			this.special = special;
		}
	}
}
