/*
 * Shows the more-games list in a themed Dialog backed by one MoreGamesController shared across
 * showings, so rows and icons from an earlier showing stay in the list while a new load runs. The
 * static shown flag allows one dialog at a time: show() sets it, and only the dismiss listener
 * clears it.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.cocos2d.g.c;

public class MoreGamesDialog implements MoreGamesController.MoreGamesListener{
	private Dialog dialog;
	private static boolean shown = false;
	private static MoreGamesController controller;
			
	public static void show() {
		if (shown)
			return;
		
		shown = true;
		c.g().p();
		c.g().d().post(new Runnable() {
			@Override
			public void run() {
				new MoreGamesDialog();
			}
		});
	}
	public MoreGamesDialog() {
		dialog = new Dialog(c.g().b(), R.style.MoreGamesTheme);
		dialog.setContentView(R.layout.moregames_view);

		Activity activity = c.g().b();
		
		// Created once and reused; each new dialog registers itself as listener, replacing the
		// previous one.
		if (controller == null) 
			controller = new MoreGamesController(activity);
		
		controller.setListener(this);
		
		ListView listView = (ListView)dialog.findViewById(R.id.listview);
		
		listView.setAdapter(controller.getAdapter());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		controller.load();

		Button butClose = (Button)dialog.findViewById(R.id.but_close);
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() runs the cancel listener, which plays the click sound, and then the
				// dismiss listener, which resets shown.
				dialog.cancel();
			}
		});		
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				c.g().d().a(new Runnable() {
					@Override
					public void run() {
						shown = false;
						c.g().q();
					}
				});
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				c.g().d().a(new Runnable() {
					@Override
					public void run() {						
						playClickSound();
					}
				});
			}
		});
		
		
		dialog.show();
	}
	
	private void playClickSound() {
		SoundPlayer.play(R.raw.mouse_click);
	}
	
	protected void hideProgress() {
		View progressView = dialog.findViewById(R.id.progressBar1);
		progressView.setVisibility(View.GONE);		
	}

	@Override
	public void onLoaded() {
		hideProgress();
	}

	@Override
	public void onClose() {
		// Called by the controller after a game or store page is opened; dismissing also resets
		// shown through the dismiss listener.
		dialog.dismiss();		
	}

	@Override
	public void onLoadFailed() {
		hideProgress();
		
		// The failure text appears only when no rows remain from an earlier successful load.
		if (controller.getAdapter().getCount() == 0) {
			dialog.findViewById(R.id.textView_failload).setVisibility(View.VISIBLE);
		}
	}	
}
