/*
 * Shows a building's title, text and icon with build, ignore and close buttons, and forwards
 * clicks to the caller's listeners. show allows one dialog at a time through the static isShowing
 * flag and builds the dialog inside a Runnable given to c.g().d().post. The flag is cleared only
 * from the dismiss listener, through a Runnable passed to c.g().d().a, and the build and ignore
 * callbacks are handed off the same way.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.g.c;

public class ShopInfoDialog
{
	
	private static boolean isShowing = false;
	private Dialog dialog;
	private String itemId;
	
	public static void show(final String title, final String info, final String itemId, final View.OnClickListener build,  final View.OnClickListener ignore)
	{
		if(!isShowing)
		{
			isShowing = true;
			
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new ShopInfoDialog(title, info, itemId, build, ignore);
				}
			});
		}
	}
	
	private ShopInfoDialog(String title, String info, String itemId, final View.OnClickListener build, final View.OnClickListener ignore)
	{
		this.itemId = itemId;

		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.shop_info_view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {					
				// Every button ends in dismiss, so this is the one place the flag is reset.
				c.g().d().a(new Runnable() {
					
					@Override
					public void run() {
						isShowing = false;
					}
				});
			}
		});
		
		Button butIgnore;
		
		Button but = (Button) dialog.findViewById(R.id.build_but);
		but.setText(R.string.buttonBuildText);
		but.setOnClickListener(new View.OnClickListener() {
			
			// Dismisses first, then schedules build.onClick with the same View; unlike ignore and
			// close, no click sound plays here.
			public void onClick(final View v) {
				dialog.dismiss();
				c.g().d().a(new Runnable() {
					
					@Override
					public void run() {
						build.onClick(v);
					}
				});
			}
		});
		
		butIgnore = (Button) dialog.findViewById(R.id.cancel_but);		
		butIgnore.setText(R.string.ignoreText);
		butIgnore.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(final View v) {
				// The ignore callback is scheduled before onCloseClick plays the sound and
				// dismisses; the close button does the same without calling ignore.
				c.g().d().a(new Runnable() {
					
					@Override
					public void run() {
						ignore.onClick(v);
					}
				});
				onCloseClick();
			}
		});
		
		Button butClose = (Button) dialog.findViewById(R.id.but_close);		
		butClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCloseClick();
			}
		});
		
		ImageView img = (ImageView)dialog.findViewById(R.id.image);
		TextView  titleText = (TextView)dialog.findViewById(R.id.title);
		TextView  textText = (TextView)dialog.findViewById(R.id.info_text);

		// A null title or info leaves the layout's own text.
		if(title!=null)
			titleText.setText(title);
		
		if(info!=null)
			textText.setText(info);

		// The icon loads only when the registry has an entry for itemId with a non-null "icon".
		// The image itself comes from GraphicsUtils.openBuildingIcon(itemId), not from that value.
		HashMap<String, Object> shopInfo = ServiceLocator.getStorageRegistry().getBuilding(itemId);
		if(shopInfo!=null)
		{
			String _bundle = (String)shopInfo.get("icon");
			if (_bundle!=null)
			{
				try {
					Bitmap b = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(itemId));
					img.setImageBitmap(b);
					// These text settings apply only after the bitmap is set, so a failed load
					// leaves them unchanged.
					textText.setSingleLine(false);
					textText.setMaxWidth(350);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		dialog.show();
	}
	
	private void onCloseClick()
	{
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
}
