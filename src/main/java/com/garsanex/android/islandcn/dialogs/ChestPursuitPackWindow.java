/*
 * Shows an offer that sells a set of rewards for event points: a dialog with a title, header art,
 * description, one row per reward and a priced buy button. The static show method allows one
 * window at a time and builds it inside a posted Runnable; any dismissal clears that flag and
 * removes the update listener. The buy button goes to purchase, which either confirms and then
 * deducts points, applies each reward, posts "NotifyChestPursuitPackBought" and logs analytics,
 * or, when points are short, offers the points slider. An "ActionUpdateChestPursuitPackWindow"
 * notification makes refresh redraw the price label against the new balance.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;
import com.garsanex.android.islandcn.events.GameEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChestPursuitPackWindow {

	/**
	 * Static, so it covers every instance: set by show before the window exists and cleared only
	 * after a dismissal, so calls to show in between are ignored.
	 */
	private static boolean isShowing = false;
	/**
	 * Set when the confirmation alert opens and cleared by its cancel callback or by
	 * showBoughtDialog; while set, taps on the buy button do nothing, so confirmations can't
	 * stack.
	 */
	private static boolean isPurchasing = false;
	
	private GameEvent event;
	/**
	 * Offer map read by key: "title", "text", "cost", "id" and "resources", a list of reward maps.
	 */
	private HashMap<String, Object> data;
	private String pointsId;
	private String pointsName;
	private String notEnoughPointsAlert;
	private Dialog dialog;
	private TextView priceText;
	private ImageView buyIcon;
	/**
	 * Points icon asset chosen in the constructor from the event's "style" option; it stays null
	 * when the balance already covered the cost, and refresh then falls back to
	 * pursuit_diamond.png.
	 */
	private String iconName;
	private Button closeButton;
	/**
	 * Registered after the dialog is shown and removed by the dismiss listener, so refresh runs
	 * only while this window is up.
	 */
	private NotificationListener updateListener;
	
	/**
	 * The flag is set here rather than in the posted Runnable, so two quick calls still produce a
	 * single window.
	 */
	public static void show(final HashMap<String, Object> data, final GameEvent event, final String bgPath) {
		if ( isShowing )
			return;
		
		isShowing = true;

		org.cocos2d.g.c.g().d().post(new Runnable() {

			@Override
			public void run() {
				new ChestPursuitPackWindow(data, event, bgPath);
			}
			
		});
	}
	
	/**
	 * Reads the point id, the second points name and the shortage alert text from the event
	 * options, builds the dialog, shows it, and then subscribes to update notifications; bgPath
	 * names an asset image for the header.
	 */
	public ChestPursuitPackWindow(final HashMap<String, Object> data, final GameEvent event, final String bgPath) {
		HashMap<String, Object> options = event.getOptions();

	    this.event = event;
	    this.data = data;
	    this.pointsId = (String)options.get("points_id");
	    this.pointsName = (String)options.get("points_name_2");
	    this.notEnoughPointsAlert = (String)options.get("not_enough_points_alert");
	    
	    Activity activity = org.cocos2d.g.c.g().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.chest_pursuit_pack_view);
        // Runs on any dismissal (cancel, purchase or otherwise): the listener is removed so
        // refresh stops touching this dialog, and isShowing is cleared in a posted Runnable so
        // show works again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	NotificationCenter.getInstance().removeListener(updateListener);
            	org.cocos2d.g.c.g().d().a(new Runnable() {

					@Override
					public void run() {
						isShowing = false;							
					}

            	});
            }
        });
        
        TextView nameView = (TextView)dialog.findViewById(R.id.textView1);
        nameView.setText((String)data.get("title"));
        
        ImageView topImageView = (ImageView)dialog.findViewById(R.id.imageView1);
        Bitmap image = null;
        // A missing or unreadable asset only prints the stack trace; the header then keeps its
        // layout default.
        try {
			image = BitmapFactory.decodeStream(org.cocos2d.g.c.g().b().getAssets().open(bgPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        if (image != null)
        	topImageView.setImageBitmap(image);
        
        TextView descrView = (TextView)dialog.findViewById(R.id.textView2);
        descrView.setText((String)data.get("text"));
        
        priceText = (TextView)dialog.findViewById(R.id.btn_close_text);
        
        closeButton = (Button)dialog.findViewById(R.id.btn_close);
        // This button starts the purchase; isPurchasing blocks repeat taps while a confirmation is
        // pending.
        closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (!isPurchasing)
					purchase(data, options);
			}
		});
        
        // "cost" may be a number or a numeric String. This label is replaced below when the
        // balance already covers the cost.
        priceText.setText(String.format(IslandGameManager.localizeId(R.string.random_chests_open_button), CommonUtils.toInt(this.data.get("cost"))));
        buyIcon = (ImageView)dialog.findViewById(R.id.buy_for_icon);
        
        // Example: with cost 50 and a balance of 60 the label becomes the localized take text and
        // the points icon is hidden; with a balance of 40 the priced label stays and the icon is
        // loaded.
        if ( CommonUtils.toInt(data.get("cost")) <= ServiceLocator.getSessionInfo().getCounter(pointsId) ) {
        	priceText.setText(IslandGameManager.localize("soc_action_take"));
        	buyIcon.setVisibility(View.GONE);
        } else {
            // A style of "gold" gives pursuit_gold.png; a missing or empty style gives
            // pursuit_diamond.png.
            if (options.containsKey("style") && !options.get("style").equals("")){
                iconName = String.format("pursuit_%s.png",(String)options.get("style"));
            } else {
                iconName = "pursuit_diamond.png";
            }

            Bitmap icon = null;
        	try {
    			icon = BitmapFactory.decodeStream(org.cocos2d.g.c.g().b().getAssets().open(iconName));
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		
            if (icon != null)
            	buyIcon.setImageBitmap(icon);
        }
        
        Button butCancel = (Button)dialog.findViewById(R.id.but_cancel);
        butCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				close();
			}
		});
        
        LinearLayout resourceList = (LinearLayout)dialog.findViewById(R.id.linearLayout1);        
        // purchase walks the same list when granting rewards, so each row here stands for one
        // applyReward call.
        for (HashMap<String, Object> resourceInfo : (ArrayList<HashMap<String, Object>>)data.get("resources")) {
        	View row = createResourceView(resourceInfo);
        	resourceList.addView(row);
        }
        
        dialog.show();
        
        updateListener = new NotificationListener("ActionUpdateChestPursuitPackWindow") {
            public void onNotification(Object sender, Object param) {
                refresh();
            }
        };        
        NotificationCenter.getInstance().addListener(updateListener);
	}
	
	/**
	 * Builds one reward row: resolves the reward type, picks an icon and a localized name for it,
	 * shows the count, and wires the icon and the info button to a detail window chosen by type.
	 */
	private View createResourceView(HashMap<String, Object> resourceInfo) {
		Activity activity = org.cocos2d.g.c.g().b();
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

        final int count = CommonUtils.toInt(resourceInfo.get("count"));
        String id = (String)resourceInfo.get("id");
        String imgPath = null;
        String resourceName = "";
        Bitmap image = null;

        int number = 0;
        // An explicit "type" in the reward map wins; otherwise ResourceManager is asked, and a
        // "none" answer is refined from the id below.
        String type = (String)resourceInfo.get("type");
        if (type == null)
        	type = resourceManager.getType(id);
        // money1, money2 and xp become stats; an id whose text after the last underscore parses as
        // an integer, e.g. a_b_3, becomes blueprint_part with number 3; an id with an underscore
        // but no such number keeps "none" and is handled as a plain resource; an id without
        // underscore becomes a blueprint.
        if (type == "none") {
        	if (id.equals("money1") || id.equals("money2") || id.equals("xp"))
        		type = "stat";
        	else if (id.contains("_")) {
                final int iPos = id.lastIndexOf("_");
                String numberS = id.substring(iPos + 1);
                try {
                    number = Integer.parseInt(numberS);
                    type = "blueprint_part";
                }
                catch(Exception ex) {ex.printStackTrace();}
        	} else
        		type = "blueprint";
        }
        
        if (type != null) {
        	if (type.contains("blueprint")) {
                final BlueprintManager bManager = ServiceLocator.getSessionInfo().getBlueprintParts();
                // parseItem splits a part id into its blueprint name and part number, which
                // replace the id and number worked out above.
                if (type.equals("blueprint_part")) {
                    BlueprintEntry entry = bManager.parseItem(id);
                    number = entry.getNumber();
                    id = entry.getBlueprintName();
                    image = bManager.createShopIcon(id, String.valueOf(number), false, false);
                    resourceName =  bManager.getShortDescription(id, number);
                } else {
                    image = bManager.createShopIcon(id, null,false, false);
                    resourceName = (bManager.getBlueprintName(id));
                }
        	} else if(type.equals("building")){
        		resourceName = IslandGameManager.localize(id);
				
				Bitmap imageBm = null;
		    	try {
					imageBm = BitmapFactory.decodeStream(GraphicsUtils.openBuildingIcon(id));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				image = imageBm; 
        	} else if (type.equals("stat")) {
        		resourceName = IslandGameManager.localize(id);
        		// Stat icons are assets named after the id, e.g. money1 gives big_money1.png.
        		imgPath = "big_" + id + ".png";
        	} else {
        		resourceName = resourceManager.getLocalizedName(id);
        		// Plain resources use their discount icon path under the icons/ asset folder.
        		imgPath = "icons/" + resourceManager.getDiscountIconPath(id);
        	}
		}
        
        // only stat and plain resource icons are loaded from the assets
        if (imgPath != null) {
        	try {
				image = BitmapFactory.decodeStream(org.cocos2d.g.c.a.getAssets().open(imgPath));	
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        LayoutInflater layoutInflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        RelativeLayout row = (RelativeLayout)layoutInflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
        ImageView pic = (ImageView)row.findViewById(R.id.imageView3);
        pic.setImageBitmap(image);
        
        TextView name = (TextView)row.findViewById(R.id.TextView1);
        name.setText(resourceName);
        final TextView countText = (TextView)row.findViewById(R.id.textView2);
        
        // Stats show the bare number; every other reward appends the localized pieces text after a
        // space.
        if (type.equals("stat"))
        	countText.setText(String.valueOf(count));
        else
        	countText.setText(String.valueOf(count) + " " + IslandGameManager.localizeId(R.string.soc_pcsText));
        countText.setTextColor( Color.parseColor("#006400") );
        
        ImageView infoBtn = (ImageView)row.findViewById(R.id.imageView2);
        
        // Final copies are needed because type, id and number are reassigned above and the click
        // listener must capture them.
        final String finalType = type;
        final String finalId = id;
        final int finalNumber = number;
        
        // Blueprints and parts open BlueprintWindow with the count; a cert whose id starts with
        // build_ opens building info for the id minus that six-character prefix (build_farm gives
        // farm); buildings open building info for the id; anything else opens the generic item
        // info.
        View.OnClickListener onInfoClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (finalType != null) {            
					if (finalType.equals("blueprint")) {
	                    BlueprintWindow.show(finalId, count);
	                } else if (finalType.equals("blueprint_part")) {
	                    BlueprintWindow.show(finalId, finalNumber, count);
	                } else if (finalType.equals("cert")){
	                	if (finalId.startsWith("build_")) {
	                		String bId = finalId.substring(6);
	                		BuildingInfoDialog.showWithFlag(bId, true, true);
	                    } else{
	                    	WindowUtils.showItemInfo(finalId);
	                    }
	                }else if(finalType.equals("building")){
	                	String bId = finalId;
                		BuildingInfoDialog.showWithFlag(bId, true, true);
	                } else {
	                	WindowUtils.showItemInfo(finalId);
	                }
	            }
			}
		};
		
		if (type != null) {
	        // Stats have no detail view: the button is hidden while keeping its place in the row,
	        // and the listener is nulled so neither the button nor the icon acts on a tap.
	        if (type.equals("stat")) {
	        	infoBtn.setVisibility(View.INVISIBLE);
	        	onInfoClick = null;
	        } else {
	        	infoBtn.setVisibility(View.VISIBLE);
	        }
		}
		
        if (onInfoClick != null)
        	infoBtn.setOnClickListener(onInfoClick);
        
        pic.setOnClickListener(onInfoClick);
        
        return row;
	}
	
	/**
	 * Plays the click sound and dismisses; cleanup happens in the dismiss listener.
	 */
	public void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
	}
	
	/**
	 * Receives the event options captured by the constructor's click listener.
	 */
	private void purchase(final HashMap<String, Object> data, final HashMap<String, Object> options) {
		final int cost = Integer.valueOf((String) data.get("cost"));
		
		// The confirm handler below deducts with addCounter(-cost). This check only decides whether
		// the confirmation or the not-enough-points alert appears.
		if ( ServiceLocator.getSessionInfo().canAffordCounter(-cost, pointsId) ) {
			isPurchasing = true;
			
			String title = (String)this.data.get("title");
	        
			String format = IslandGameManager.localize("tryBuyChestPursuit2");
	        
			// An event may supply its own warning format; either format gets the cost first and
			// the points name second.
			if(options.containsKey("getChestPusuitWarningTextFormat")){
				String getPusuitWarningTextFormat = (String) options.get("getChestPusuitWarningTextFormat");
				format = getPusuitWarningTextFormat;
			}
			
			String pointsName = (String)options.get("points_name_2");
	        String text = String.format(format, cost, pointsName);
	        String btnOkText = IslandGameManager.localize("buttonYesText");
	        String btnCancelText = IslandGameManager.localize("buttonNoText");
	        
	        // used both for the cancel button and for closing the alert
	        AlertDialogHelper.Callback cancelCallback = new AlertDialogHelper.Callback() {
				@Override
				public void onClick() {
					isPurchasing = false;
				}
			};
	        
	        // The cancel button and closing the alert share cancelCallback, each clearing
	        // isPurchasing; after a confirmation showBoughtDialog clears it instead.
	        AlertDialogHelper.show(title, text, btnOkText, new AlertDialogHelper.Callback() {
	            public void onClick() {
	            	
					// Order: deduct the points, grant every reward, play the sound, dismiss this
					// window (which also unregisters the listener and clears isShowing), then
					// notify others and log.
					ServiceLocator.getSessionInfo().addCounter(-cost, pointsId);
					
					for (HashMap<String, Object> resourceInfo : (ArrayList<HashMap<String, Object>>)data.get("resources")) {
						ServiceLocator.getSessionInfo().applyReward(resourceInfo);
		    		}
	
					SoundPlayer.play(R.raw.click_to_collect_profit);
		        dialog.dismiss();

	            HashMap<String, Object> param = new HashMap<String, Object>();
	            // The id travels as an Integer in the notification but as the raw String in the
	            // analytics call below.
	            param.put("id", Integer.valueOf((String) data.get("id")));
	            param.put("points_id", options.get("points_id"));
	            if(options.containsKey("style"))
	                param.put("style",options.get("style"));
	            NotificationCenter.getInstance().postNotification("NotifyChestPursuitPackBought", null, param);
	            
	            // Whole seconds since the event was activated, truncated: 90500 ms gives 90.
	            long activeTime = (long)((System.currentTimeMillis() - event.getActivationTime()) / 1000);
				
				Analytics.getInstance().logEvent("event_chestpursuit_chest_bought", "id", (String) data.get("id"), "points_id", (String)options.get("points_id"), "time", activeTime);
				
				showBoughtDialog();
	            }
	        }, btnCancelText, cancelCallback, cancelCallback);
		} else {
			// The alert shows the event's own shortage text; its buy button opens the points
			// slider and its close button has no callback.
			String title = IslandGameManager.localize("cantBuyChestPursuitTitle");
	        String text = notEnoughPointsAlert;
	        String btnOkText = IslandGameManager.localize("buttonCloseText");
	        
	        AlertDialogHelper.show(title, text,
					IslandGameManager.localize("purchasePointsBuy"), 
					new AlertDialogHelper.Callback() {		
						@Override
						public void onClick() {
							// Computed at tap time from the current balance: cost 50 and balance
							// 35 give 15 missing points; the full cost goes along as the slider's
							// upper bound.
							int missingPoints = cost - ServiceLocator.getSessionInfo().getCounter(pointsId);
							
							PointsSliderWindow.show(missingPoints, cost, event);
						}
					}, 
					btnOkText, null, null);				
		}
	}
    
    /**
     * Clears isPurchasing, then shows a single-button alert whose button posts
     * "ActionCloseChestPursuit" and selects warehouse tab 2.
     */
    private void showBoughtDialog() {
		isPurchasing = false;
		
		Activity activity = org.cocos2d.g.c.g().b();        
        
        String title = activity.getString(R.string.resourcesBuyingTitle); 
        String text = activity.getString(R.string.scrollBoughtText); 
        String btnOkText = activity.getString(R.string.toWarehouse); 
        
        AlertDialogHelper.show(title, text, null, null, btnOkText, new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				NotificationCenter.getInstance().postNotification("ActionCloseChestPursuit", null, null);
				WarehouseDialog.setTab(2);
			}
		}, null);
	}
	
	/**
	 * Posted as a Runnable like show; the label is rebuilt with the buy_for_text format and then,
	 * as in the constructor, swapped for the take text when the balance covers the cost.
	 */
	public void refresh() {
		org.cocos2d.g.c.g().d().post(new Runnable() {
			@Override
			public void run() {
				priceText.setText(String.format(IslandGameManager.localizeId(R.string.buy_for_text), Integer.valueOf((String)data.get("cost"))));
				
				if ( Integer.valueOf((String)data.get("cost")) <= ServiceLocator.getSessionInfo().getCounter(pointsId) ) {
					priceText.setText(IslandGameManager.localize("soc_action_take"));
					buyIcon.setVisibility(View.GONE);
		        } else {
		            // iconName is null only when the constructor found the cost already covered
		            // and skipped choosing it.
		            if (iconName == null)
		                iconName = "pursuit_diamond.png";
		            
		            Bitmap icon = null;
		            try {
		    			icon = BitmapFactory.decodeStream(org.cocos2d.g.c.g().b().getAssets().open(iconName));
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    		
		    		if (icon != null)
		            	buyIcon.setImageBitmap(icon);
		        }
			}
		});
	}
}
