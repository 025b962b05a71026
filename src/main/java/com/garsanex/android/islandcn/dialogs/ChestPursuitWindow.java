/*
 * Builds and shows the dialog for a chest pursuit event, where a points counter from the session
 * grows toward four chest costs and bought chests switch to their opened icons. The static open
 * method checks a shared flag and posts the creation of a new window; the constructor finds the
 * event by id, reads titles, costs and icon paths from the window data map, wires the views and
 * registers two notification listeners. Later changes arrive through updateState, which redraws
 * the points text, price colours and progress bar, then marks bought chests and finishes the event
 * once all four are bought. Every exit path must clear the shared flag, or later open calls are
 * ignored.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.g.c;

public class ChestPursuitWindow {
	private Dialog dialog;
	private GameEvent event;
		
	private StrokedTextView finishedText;
	private TextView pointsText;
	private ProgressBar progressBar;
	private TextView chest1Price;
	private TextView chest2Price;
	private TextView chest3Price;
	private TextView chest4Price;
	private ImageView chest1Image;
	private ImageView chest2Image;
	private ImageView chest3Image;
	private ImageView chest4Image;
	/**
	 * Countdown view created just before the dialog is shown; updateState hides it once all four
	 * chests are bought.
	 */
	private CountdownTimerView pursuitPopup;
	private Button closeButton;

	/**
	 * Recounted from zero for each bought list that updateState applies; reaching 4 finishes the
	 * event.
	 */
	private int boughtCount;
	/**
	 * Session counter key for this event's points; update notifications are applied to chests only
	 * when they carry this same points_id.
	 */
	private String pointsId;
	private String pointsName;
	/**
	 * Costs are keyed by each chest entry's id field, not its list position; an id that never
	 * appears leaves its cost at 0, which always reads as reached.
	 */
	private int chest1Cost;
	private int chest2Cost;
	private int chest3Cost;
	private int chest4Cost;
	/**
	 * When true the progress bar and its background are hidden, the palms image is shown, and
	 * updateProgress does nothing.
	 */
	private boolean hideProgressBar;
	
	/**
	 * Asset paths under icons/chests/; closed icons are shown first, and opened ones replace them
	 * when a chest is bought and are passed to the pack window.
	 */
	private String chest1ClosedIcon;
	private String chest1OpenedIcon;
	private String chest2ClosedIcon;
	private String chest2OpenedIcon;
	private String chest3ClosedIcon;
	private String chest3OpenedIcon;
	private String chest4ClosedIcon;
	private String chest4OpenedIcon;

	/**
	 * The map passed to open, kept for the info dialog, the chest entries and the completion alert
	 * text.
	 */
	private HashMap<String, Object> data;
	
	/**
	 * Shared by all instances: open sets it before the window exists, and it is cleared on
	 * dismiss, cancel, close, the close notification, or when no matching event is found, so open
	 * ignores requests while one is pending or showing.
	 */
	private static boolean isWindowOpen = false;
	
	/**
	 * Held in fields so this window keeps its listeners; both are registered at the end of the
	 * constructor.
	 */
	private NotificationListener closeAction;
	private NotificationListener updateAction;
	
	/**
	 * multiplier is passed only to the countdown view and id selects the event; all view setup
	 * runs only when an event with that id exists, so an unknown id creates a dialog that is never
	 * shown.
	 */
	public ChestPursuitWindow(final long multiplier, HashMap<String, Object> windowData, final int id)
	{
		boughtCount = 0;
		hideProgressBar = false;
		chest1Cost = 0;
		chest2Cost = 0;
		chest3Cost = 0;
		chest4Cost = 0;
		
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.chestpursuit_view);

		data = windowData;

		// If present the value must be a Boolean; if absent the bar is shown.
		if(data.containsKey("hide_progress_bar"))
			hideProgressBar = (Boolean)data.get("hide_progress_bar");

		// Scans the chestPursuit events; if several share the id, the last one found wins.
		Iterator<GameEvent> it = ServiceLocator.getItemRegistry().getEventsByName("chestPursuit", true).iterator();
		while (it.hasNext()) {
			GameEvent e = it.next();
			if (e.getId() == id)
				event = e;
		}
		
		// With no event the dialog is never shown and no dismiss listener is set, so the flag that
		// open set must be cleared here or every later open call would be dropped.
		if (event == null)
			isWindowOpen = false;
		if(event != null){
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isWindowOpen = false;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isWindowOpen = false;
				}
			});
	
			closeButton = (Button) dialog.findViewById(R.id.close_window);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Status 4 marks a finished event (set when all four chests are bought), so
					// the close button then asks to complete the event instead of just closing.
					if (event != null) {
						if (event.getStatus() == 4)
							confirmCompleteEvent();
						else
							close();
					} else
						close();
				}
			});
	
			Button button_close = (Button) dialog.findViewById(R.id.button_close);
			button_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					close();
				}
			});
	
			finishedText = (StrokedTextView) dialog.findViewById(R.id.finished_text);
			// Made visible only once all four chests are bought.
			finishedText.setVisibility(View.INVISIBLE);
			
			progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
			// The 0 to 100 range matches the values updateProgress computes.
			progressBar.setMax(100);
			if(hideProgressBar)
			{
				progressBar.setVisibility(View.GONE);
				ImageView v = (ImageView) dialog.findViewById(R.id.progress_bg);
				v.setVisibility(View.GONE);
				v = (ImageView) dialog.findViewById(R.id.palms_image);
				v.setVisibility(View.VISIBLE);
			}
	
			StrokedTextView title = (StrokedTextView) dialog.findViewById(R.id.title);
			title.setText((String) data.get("title"));
	
			TextView descriptionText = (TextView) dialog.findViewById(R.id.event_description);
			descriptionText.setText((String) data.get("text"));
	
			pointsId = (String) data.get("points_id");
			pointsName = (String) data.get("points_name_2");
			pointsText = (TextView) dialog.findViewById(R.id.points);
			// The localized pattern receives the current counter value and the points name, in
			// that order; updateState rebuilds the same text on each update.
			String formattedPointsText = String.format(IslandGameManager.localize("pursuitpoint_got2"), ServiceLocator.getSessionInfo().getCounter(pointsId), pointsName);
			pointsText.setText(formattedPointsText);
	
			ImageView pointsImage = (ImageView) dialog.findViewById(R.id.points_image);
			Bitmap bmPointsIcon = null;
			// A non-empty style selects pursuit_<style>.png from the assets, otherwise the diamond
			// icon is used; a missing asset is logged and the layout's image stays.
			if (data.containsKey("style") && !data.get("style").equals("")) {
				String type = (String) data.get("style");
				try {
					bmPointsIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
							String.format("pursuit_%s.png", type)));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				try {
					bmPointsIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
                            "pursuit_diamond.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
	
			if (bmPointsIcon != null)
				pointsImage.setImageBitmap(bmPointsIcon);
	
			// Entries are matched by their id field; id and cost may be numbers or strings because
			// both pass through String.valueOf before parsing, and ids other than 1 to 4 are
			// skipped.
			for (Iterator<HashMap<String, Object>> i = ((ArrayList<HashMap<String, Object>>) data.get("chests")).iterator(); i.hasNext(); )
	        {
	            HashMap<String, Object> n = i.next();
	            int chestId = Integer.parseInt(String.valueOf(n.get("id")));
	            String icon_closed = (String) n.get("icon_closed");
	            String icon_opened = (String) n.get("icon_opened");
	            
	            switch (chestId) {
	                case 1:
	                    chest1Cost = Integer.parseInt(String.valueOf(n.get("cost")));
	                    // Custom icons are used only when both are given; otherwise this slot's
	                    // default pair is used.
	                    if(icon_closed != null && icon_opened != null)
	                    {
	                    	chest1ClosedIcon = "icons/chests/" + icon_closed;
	                    	chest1OpenedIcon = "icons/chests/" + icon_opened;
	                    }
	                    else
	                    {
	                    	chest1ClosedIcon = "icons/chests/event_leatherchest_02.png";
	       	             	chest1OpenedIcon = "icons/chests/event_leatherchest_01.png";
	                    }
	                    break;
	                case 2:
	                    chest2Cost = Integer.parseInt(String.valueOf(n.get("cost")));
	                    if(icon_closed != null && icon_opened != null)
	                    {
	                    	chest2ClosedIcon = "icons/chests/" + icon_closed;
	                    	chest2OpenedIcon = "icons/chests/" + icon_opened;
	                    }
	                    else
	                    {
	                    	chest2ClosedIcon = "icons/chests/event_woodenchest_02.png";
	       	             	chest2OpenedIcon = "icons/chests/event_woodenchest_01.png";
	                    }
	                    break;
	                case 3:
	                    chest3Cost = Integer.parseInt(String.valueOf(n.get("cost")));
	                    if(icon_closed != null && icon_opened != null)
	                    {
	                    	chest3ClosedIcon = "icons/chests/" + icon_closed;
	                    	chest3OpenedIcon = "icons/chests/" + icon_opened;
	                    }
	                    else
	                    {
	                    	chest3ClosedIcon = "icons/chests/event_metalchest_02.png";
	       	             	chest3OpenedIcon = "icons/chests/event_metalchest_01.png";
	                    }
	                    break;
	                case 4:
	                    chest4Cost = Integer.parseInt(String.valueOf(n.get("cost")));
	                    if(icon_closed != null && icon_opened != null)
	                    {
	                    	chest4ClosedIcon = "icons/chests/" + icon_closed;
	                    	chest4OpenedIcon = "icons/chests/" + icon_opened;
	                    }
	                	else
	                    {
	                    	chest4ClosedIcon = "icons/chests/event_goldenchest_02.png";
	       	             	chest4OpenedIcon = "icons/chests/event_goldenchest_01.png";
	                    }
	                    break;
	                default:
	                    break;
	            }
	        }
			
	        chest1Price = (TextView) dialog.findViewById(R.id.chest1_price);
	        chest2Price = (TextView) dialog.findViewById(R.id.chest2_price);
	        chest3Price = (TextView) dialog.findViewById(R.id.chest3_price);
	        chest4Price = (TextView) dialog.findViewById(R.id.chest4_price);
	        
	        // Prices start with the plain background; updatePriceColors and updateState restyle
	        // them right after.
	        chest1Price.setText(String.valueOf(chest1Cost));
	        chest2Price.setText(String.valueOf(chest2Cost));
	        chest3Price.setText(String.valueOf(chest3Cost));
	        chest4Price.setText(String.valueOf(chest4Cost));
	        
	        chest1Price.setBackgroundResource(R.drawable.score);
	        chest2Price.setBackgroundResource(R.drawable.score);
	        chest3Price.setBackgroundResource(R.drawable.score);
	        chest4Price.setBackgroundResource(R.drawable.score);
	        
	        chest1Image = (ImageView) dialog.findViewById(R.id.chest1_image);
	        chest2Image = (ImageView) dialog.findViewById(R.id.chest2_image);
	        chest3Image = (ImageView) dialog.findViewById(R.id.chest3_image);
	        chest4Image = (ImageView) dialog.findViewById(R.id.chest4_image);
	        
	        // Each icon loads in its own try so one missing asset does not stop the others; a
	        // failed load keeps the layout's image.
	        Bitmap chest1Icon = null, chest2Icon = null, chest3Icon = null, chest4Icon = null;
	        try {
	                chest1Icon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
                        chest1ClosedIcon));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        try {
	                chest2Icon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
	                        chest2ClosedIcon));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        try {
	                chest3Icon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
	                        chest3ClosedIcon));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        try {
	                chest4Icon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
	                        chest4ClosedIcon));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        
	        if (chest1Icon != null)
	            chest1Image.setImageBitmap(chest1Icon);
	        if (chest2Icon != null)
	            chest2Image.setImageBitmap(chest2Icon);
	        if (chest3Icon != null)
	            chest3Image.setImageBitmap(chest3Icon);
	        if (chest4Icon != null)
	            chest4Image.setImageBitmap(chest4Icon);
	
	        // Passing the window data applies any bought list it holds, while null only refreshes
	        // the text, colours, progress and close label; updateState posts its work, so it runs
	        // after the two calls below.
	        if(data.containsKey("bought"))
				updateState(data);
			else
				updateState(null);
	        
	        updatePriceColors();
			updateProgress();
	
			Button buttonInfo = (Button) dialog.findViewById(R.id.info);
			buttonInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The info dialog opens only while the event status is 0.
					if (event != null && event.getStatus() == 0)
						ChestPursuitDialog.show(data, id);
			}
			});
			
			ImageView eventIcon = (ImageView) dialog.findViewById(R.id.event_icon);
			// falls back to the points icon when the event icon can't be loaded
			Bitmap bmEventIcon = bmPointsIcon;
			// Without a style the event icon keeps its layout image; with one, a failed load shows
			// the points icon instead.
			if (data.containsKey("style") && !data.get("style").equals("")) {
				String type = (String) data.get("style");
				try {
					bmEventIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
							String.format("event_icon_%s.png", type)));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				eventIcon.setImageBitmap(bmEventIcon);
			}
			eventIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (event != null && event.getStatus() == 0)
						ChestPursuitDialog.show(data, id);
				}
			});
	
			// Click handlers take chests by list position, while costs and icons above come from
			// each entry's id, so they match only when the list holds its chests ordered by id 1
			// to 4; a list with fewer than four entries throws here.
			final ArrayList<HashMap<String, Object>> prices = (ArrayList<HashMap<String, Object>>) data.get("chests");
			final HashMap<String, Object> chest1 = prices.get(0);
			final HashMap<String, Object> chest2 = prices.get(1);
			final HashMap<String, Object> chest3 = prices.get(2);
			final HashMap<String, Object> chest4 = prices.get(3);	
			
			// The value read here may be numeric or a string, as in the parsing loop above.
			final int buyPoints = Integer.parseInt(String.valueOf(chest4.get("cost")));
	
			Button buyPointsButton = (Button) dialog.findViewById(R.id.buy_points);
			buyPointsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					buyPoints(buyPoints);
				}
			});
			
			// The image and the price of each chest open the same pack window with that chest's
			// entry, the event and its opened icon; updateState makes both unclickable once the
			// chest is bought.
			chest1Image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest1, event, chest1OpenedIcon);
				}
			});
	
			chest2Image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest2, event, chest2OpenedIcon);
				}
			});
			
			chest3Image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest3, event, chest3OpenedIcon);
				}
			});
			
			chest4Image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest4, event, chest4OpenedIcon);
				}
			});
	
			chest1Price.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest1, event, chest1OpenedIcon);
				}
			});
	
			chest2Price.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest2, event, chest2OpenedIcon);
				}
			});
			
			chest3Price.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest3, event, chest3OpenedIcon);
				}
			});
			
			chest4Price.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChestPursuitPackWindow.show(chest4, event, chest4OpenedIcon);
				}
			});
	
			// Other code can close this window or push an update by posting these notification
			// names; update info must be a map with this window's points_id to change chest
			// states.
			closeAction = new NotificationListener("ActionCloseChestPursuit") {
				@Override
				public void onNotification(Object target, final Object info) {
					isWindowOpen = false;
					dialog.dismiss();
				}
			};
			updateAction = new NotificationListener("ActionUpdateChestPursuitWindow") {
				@Override
				public void onNotification(Object target, final Object info) {
					updateState(info);
				}
			};
			NotificationCenter.getInstance().addListener(closeAction);
			NotificationCenter.getInstance().addListener(updateAction);
			pursuitPopup = new CountdownTimerView(dialog, multiplier, Color.argb(255, 255, 255, 0), 15, null, false, true, false);
			dialog.show();
		}
	}
	
	/**
	 * Returns at once while a window is pending or showing; the flag is set before posting, so
	 * repeated calls before the posted Runnable runs are dropped, and the window is built and
	 * shown inside that Runnable.
	 */
	static public void open(final long multiplier, final HashMap<String, Object> data, final int id){
		if (!isWindowOpen) {
			isWindowOpen = true;
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new ChestPursuitWindow(multiplier, data, id);
				}
			});
		}
	}

	/**
	 * Plays the click sound, dismisses, and clears the shared flag, which the dismiss listener
	 * also clears.
	 */
	private void close(){
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
		isWindowOpen = false;
	}
	
	private void buyPoints(int points){
	}
	
	/**
	 * Accepts null or a map; all view work is posted as a Runnable, so nothing has changed yet
	 * when this returns.
	 */
	public void updateState(Object data)
	{
		final Object info = data;
		
		c.g().d().post(new Runnable() {

            @Override
            public void run() {
            	// Relabels the close button when the event was already finished before this
            	// update.
            	if (event != null) {
					if (event.getStatus() == 4)
						closeButton.setText(IslandGameManager.localize("completeEvent"));
				}

            	String formattedPointsText = String.format(IslandGameManager.localize("pursuitpoint_got2"), ServiceLocator.getSessionInfo().getCounter(pointsId), pointsName);
        		pointsText.setText(formattedPointsText);
        		
        		// Colours are reset from the points first, so the bought styling below overrides
        		// them for bought chests.
        		updatePriceColors();
    			updateProgress();
    			
    			HashMap<String, Object> dat = (HashMap<String, Object>)info;
    			
    			// Only maps for this window's points_id mark chests; other maps or null stop after
    			// the refresh above.
    			if(info != null && dat.containsKey("points_id") && ((String)dat.get("points_id")).equals(pointsId))
    			{
    				if(dat.containsKey("bought"))
        			{
    					// The list holds chest ids; contains compares boxed Integers, so ids must
    					// be stored as Integer to match 1 to 4.
    					ArrayList<Integer> chests = (ArrayList<Integer>)dat.get("bought");
        				// Reset so the count reflects only this list; each id is checked once, so
        				// a list repeating an id still counts it once.
        				boughtCount = 0;
        				if(chests.contains(1))
        				{
        					chest1Price.setText(IslandGameManager.localize("bought"));
        					chest1Price.setBackgroundResource(R.drawable.score_full);
        					chest1Price.setClickable(false);
        					chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
        					chest1Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        					chest1Image.setClickable(false);
        					
        					Bitmap chest1OIcon = null;
        			        try {
        			                chest1OIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
        			                		chest1OpenedIcon));
        					} catch (IOException e1) {
        						e1.printStackTrace();
        					}
        			        
        			        if (chest1OIcon != null)
        			            chest1Image.setImageBitmap(chest1OIcon);
        			        
        					boughtCount++;
        				}
        				if(chests.contains(2))
        				{
        					chest2Price.setText(IslandGameManager.localize("bought"));
        					chest2Price.setBackgroundResource(R.drawable.score_full);
        					chest2Price.setClickable(false);
        					chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
        					chest2Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        					chest2Image.setClickable(false);
        					
        					Bitmap chest2OIcon = null;
        			        try {
        			                chest2OIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
        			                		chest2OpenedIcon));
        					} catch (IOException e1) {
        						e1.printStackTrace();
        					}
        			        
        			        if (chest2OIcon != null)
        			            chest2Image.setImageBitmap(chest2OIcon);
        			        
        					boughtCount++;
        				}
        				if(chests.contains(3))
        				{
        					chest3Price.setText(IslandGameManager.localize("bought"));
        					chest3Price.setBackgroundResource(R.drawable.score_full);
        					chest3Price.setClickable(false);
        					chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
        					chest3Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        					chest3Image.setClickable(false);
        					
        					Bitmap chest3OIcon = null;
        			        try {
        			                chest3OIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
        			                		chest3OpenedIcon));
        					} catch (IOException e1) {
        						e1.printStackTrace();
        					}
        			        
        			        if (chest3OIcon != null)
        			            chest3Image.setImageBitmap(chest3OIcon);
        			        
        					boughtCount++;
        				}
        				if(chests.contains(4))
        				{
        					chest4Price.setText(IslandGameManager.localize("bought"));
        					chest4Price.setBackgroundResource(R.drawable.score_full);
        					chest4Price.setClickable(false);
        					chest4Price.setTextColor(Color.argb(255, 255, 255, 255));
        					chest4Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        					chest4Image.setClickable(false);
        					
        					Bitmap chest4OIcon = null;
        			        try {
        			                chest4OIcon = BitmapFactory.decodeStream(c.g().b().getAssets().open(
        			                		chest4OpenedIcon));
        					} catch (IOException e1) {
        						e1.printStackTrace();
        					}
        			        
        			        if (chest4OIcon != null)
        			            chest4Image.setImageBitmap(chest4OIcon);
        			        
        					boughtCount++;
        				}
        				
        				// All four bought: hide the countdown, show the finished text and set
        				// status 4, which makes the close button confirm completion.
        				if(boughtCount == 4)
        				{
        					pursuitPopup.setVisibility(View.INVISIBLE);
        					finishedText.setVisibility(View.VISIBLE);
        					closeButton.setText(IslandGameManager.localize("completeEvent"));
        					event.setStatus(4);
        				}
        			}
    			}
            }
        });
	}
	
	/**
	 * Compares the current counter with each cost: reached costs get the full background with
	 * white text and a black shadow, others the plain background with brown text and no shadow.
	 * With 250 points and costs 100, 200, 300, 400, the first two show as reached.
	 */
	private void updatePriceColors()
	{
		long points = ServiceLocator.getSessionInfo().getCounter(pointsId);

		if(points >= chest1Cost)
		{
			chest1Price.setBackgroundResource(R.drawable.score_full);
			chest1Price.setTextColor(Color.argb(255, 255, 255, 255));
			chest1Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			chest1Price.setBackgroundResource(R.drawable.score);
			chest1Price.setTextColor(Color.argb(255, 87, 41, 0));
			chest1Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}
		
		if(points >= chest2Cost)
		{
			chest2Price.setBackgroundResource(R.drawable.score_full);
			chest2Price.setTextColor(Color.argb(255, 255, 255, 255));
			chest2Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			chest2Price.setBackgroundResource(R.drawable.score);
			chest2Price.setTextColor(Color.argb(255, 87, 41, 0));
			chest2Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}
		
		if(points >= chest3Cost)
		{
			chest3Price.setBackgroundResource(R.drawable.score_full);
			chest3Price.setTextColor(Color.argb(255, 255, 255, 255));
			chest3Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			chest3Price.setBackgroundResource(R.drawable.score);
			chest3Price.setTextColor(Color.argb(255, 87, 41, 0));
			chest3Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}
		
		if(points >= chest4Cost)
		{
			chest4Price.setBackgroundResource(R.drawable.score_full);
			chest4Price.setTextColor(Color.argb(255, 255, 255, 255));
			chest4Price.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
		}
		else
		{
			chest4Price.setBackgroundResource(R.drawable.score);
			chest4Price.setTextColor(Color.argb(255, 87, 41, 0));
			chest4Price.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		}
	}
	
	// maps the collected points onto the progress bar segments between the chest costs
	private void updateProgress() {
		if(!hideProgressBar)
		{
			double progress = 0;
			// Segments fill 0 to 6, 21 to 30, 46 to 54 and 70 to 79, jumping to the next segment
			// just past each cost. With costs 100, 200, 300, 400 and 150 points: 21 + (50 / 100) *
			// 9 = 25.5, shown as 25; exactly 100 points gives 6, and 400 or more gives 100.
			double points = Double.valueOf(ServiceLocator.getSessionInfo().getCounter(pointsId));
			if(points <= chest1Cost)
			{
				// With chest1Cost 0 and 0 points this is 0 / 0, which is NaN, and the int cast
				// below turns it into 0.
				progress = (points / (double)chest1Cost)*6;
			}
			else if(points > chest1Cost && points <= chest2Cost)
			{
				progress = 21 + ((points - chest1Cost) / (double)(chest2Cost - chest1Cost))*9;
			}
			else if(points > chest2Cost && points <= chest3Cost)
			{
				progress = 46 + ((points - chest2Cost) / (double)(chest3Cost - chest2Cost))*8;
			}
			else if(points > chest3Cost && points < chest4Cost)
			{
				// Strict less-than here, so reaching the fourth cost exactly goes straight to 100.
				progress = 70 + ((points - chest3Cost) / (double)(chest4Cost - chest3Cost))*9;
			}
			else if(points >= chest4Cost)
			{
				progress = 100;
			}
			// The cast truncates toward zero, so 25.5 shows as 25.
			progressBar.setProgress((int) progress);
		}
	    
	}
	/**
	 * The message comes from the window data's complete_event_alert; confirming closes the window
	 * and then asks the item registry to complete the event by id, and the no button has no
	 * callback.
	 */
	private void confirmCompleteEvent() {
		String title = IslandGameManager.localize("completeEventAlertTitle");
		String message = (String) data.get("complete_event_alert");
		String okButton = IslandGameManager.localize("buttonYesText");
		String cancelButton = IslandGameManager.localize("buttonNoText");
		AlertDialogHelper.Callback okCallback = new AlertDialogHelper.Callback() {

			@Override
			public void onClick() {
				close();
				if (event != null) {
					ServiceLocator.getItemRegistry().complete(event.getId());
				}
			}
		};
		AlertDialogHelper.show(title, message, okButton, okCallback, cancelButton, null, null);
	}
}
