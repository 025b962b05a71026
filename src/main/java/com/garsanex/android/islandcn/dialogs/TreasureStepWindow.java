/*
 * Builds and shows a modal window for one treasure-map step described by a data map: localized
 * title and description keyed by the "name" entry, an optional count of tasks still needed on a
 * linked quest, a density-scaled step image, a row of reward views from the "bonus" reward table,
 * and one or two buttons. The collect and awarded flags, the "action" entry and whether the player
 * is visiting another island decide which buttons appear and what they do. Collecting grants the
 * reward table and spawns drops from the admin building. Action buttons go through performAction,
 * which dispatches on the action string and may switch islands before centering the camera on a
 * target.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.MapBuilding;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SocialDialog;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardEntry;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.WonderGirlNpc;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.RuinsBuilding;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TreasureStepWindow {

	/**
	 * Holds the most recent map-loaded listener registered by performAction; each later island
	 * switch replaces the reference with a new listener.
	 */
	private static NotificationListener mapLoadedListener;

	/**
	 * Asset folder joined with the data's "src" entry, so src "a.png" opens
	 * "treasure_maps/steps/a.png".
	 */
	private static String stepsPath = "treasure_maps/steps/";

	private Dialog dialog;

	/**
	 * Shared across instances: set in show before the window exists and cleared only by the
	 * dismiss listener, so show calls made while a window is pending or open are ignored and their
	 * data is dropped.
	 */
	private static boolean isShowing = false;
	
	/**
	 * collect means the step's reward is ready to take and awarded means it was already granted.
	 * The flag is set before posting through c.g().d(), so two quick calls still produce a single
	 * window.
	 */
	public static void show(final HashMap<String, Object> data,final boolean collect,final boolean awarded)
	{
		if (!isShowing)
		{
			isShowing = true;
			c.g().d().post(new Runnable () {
				@Override
				public void run() {
					new TreasureStepWindow(data, collect, awarded);
				}
			});						
		}
	} 
	
	/**
	 * Reads the data keys "name", "src", "show_tasks_left", "quest", "bonus", "action" and
	 * "action_param", wires every handler, then shows the dialog at the end.
	 */
	protected TreasureStepWindow(final HashMap<String, Object> data,final boolean collect,final boolean awarded)
	{
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.treasure_maps_step_view);
		final String tmap = (String)data.get("name");
		final String localSrc = (String)data.get("src");
		
	    ImageView mage = (ImageView) dialog.findViewById(R.id.image);	    	    
	    TextView title = (TextView) dialog.findViewById(R.id.title_text);
	    TextView description = (TextView) dialog.findViewById(R.id.text_info);
	    title.setText(IslandGameManager.localize(tmap + "_title"));
	    description.setText(IslandGameManager.localize(tmap + "_description"));
	    
	    TextView tasksLeftText = (TextView) dialog.findViewById(R.id.text_task_left);
	    // The tasks-left line appears only when the data asks for it and the step is neither ready
	    // to collect nor awarded; every other case hides it.
	    if (data.containsKey("show_tasks_left") && CommonUtils.toBoolean(data.get("show_tasks_left")) && (collect == false) && (awarded == false)) {
		    String qName = (String)data.get("quest");
		    Quest quest = ServiceLocator.getFriendList().getQuest(qName);
		    if (quest != null) {
		    	// Only the quest's first condition is used to measure progress.
		    	QuestCondition q = (QuestCondition)quest.getConditions().get(0);
		        boolean use_counters_storage = CommonUtils.toBoolean(q.getData().get("save_start_value"));
	            String type = q.getRequirement().getType();// type
	            String sub_type = q.getRequirement().getSubType(); // subtype
	            long left = q.getRequirement().getValue(); // capacity 
	            long count; 
	            // The progress source depends on the requirement type: counters with
	            // save_start_value measure progress since the quest started (current minus stored
	            // start value), game_counter otherwise reads the global counter storage, resource
	            // reads the player's current stock, and unknown types fall back to achievement
	            // counters.
	            if(type.equals("game_counter")) 
	            {
	                if(use_counters_storage)
	                {
	                    count = q.getRequirement().getCurrentValue() - quest.getStartValue(q.getRestrictionKey());
	                } 
	                else 
	                { 
	                    count = CounterStorage.getInstance().getValue(sub_type); 
	                } 
	            } 
	            else if(type.equals("resource_diff")) 
	            { 
	                count = q.getRequirement().getCurrentValue(); 
	            } 
	            else if(type.equals("resource")) 
	            {
	            	count = ServiceLocator.getSessionInfo().getResources().getCount(sub_type);
	            }
	            else if(type.equals("buildingsNow"))
	            { 
	                count = q.getRequirement().getCurrentValue(); 
	            } 
	            else 
	            { 
	                if(use_counters_storage) 
	                { 
	                    count = q.getRequirement().getCurrentValue() - quest.getStartValue(q.getRestrictionKey()); 
	                } 
	                else
	                { 
	                     count = AchievementManager.getInstance().getCounter(sub_type); 
	                }      
	            }
	            
	            // Clamped at zero: with left 10 and count 7 the text shows 3; with count 12 the
	            // result is 0 and the text is hidden.
	            long tasksLeft = count >= left? 0 : (left - count);
	            if (tasksLeft > 0) {
	            	// The localized "<name>_left" string is used as a format pattern, so it needs
	            	// a specifier that accepts a long, such as %d.
	            	tasksLeftText.setText(String.format (IslandGameManager.localize(tmap + "_left"), tasksLeft));
	            } else {
	            	tasksLeftText.setVisibility(View.GONE);
	            }
		    } else {
		    	tasksLeftText.setVisibility(View.GONE);
		    }
	    } else {
	    	tasksLeftText.setVisibility(View.GONE);
	    }
	    
	    TextView yourReward = (TextView) dialog.findViewById(R.id.your_reward_text);
	    // Only awarded steps replace the reward header; otherwise the layout's own text stays.
	    if (awarded) {
	    	yourReward.setText(IslandGameManager.localizeId(R.string.did_and_got_award_text));
	    }
	    
	    Bitmap originalBitmap = null;
	    try {
			// A missing asset is only logged; the image view then keeps its layout default.
			originalBitmap = BitmapFactory.decodeStream(c.g().b().getAssets().open(stepsPath + localSrc));
		} catch (IOException e) {
			e.printStackTrace();
		}

		float density = c.g().b().getResources().getDisplayMetrics().density;

		if (originalBitmap != null) {
			// Scales by screen density, truncating to int: a 100x50 image at density 2.0 becomes
			// 200x100.
			Bitmap b = Bitmap.createScaledBitmap( originalBitmap, (int) (originalBitmap.getWidth() * density),
			(int) (originalBitmap.getHeight() * density), true);
			mage.setImageBitmap(b);
		}

	    // One reward view per table entry, appended in table order.
	    RewardTable rt = GameData.getRewardTable((String)data.get("bonus"));
	    LinearLayout bar = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
	    				    
	    for (RewardEntry re : rt.getItems()) 
	    {
	    	 bar.addView(createRewardView(re));
	    }
	    
	    Button butOk = (Button) dialog.findViewById(R.id.but_close);
	    butOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//when pressing on cross we should receive reward
				if (collect) {
					String bonus = (String)data.get("bonus");
					flyRewardsFromAdmin(bonus);
				}
				// Cancelling a dialog also dismisses it, so the dismiss listener below still
				// resets the showing flag.
				dialog.cancel();
			}
		});
			            
        // Closing through close(), cancel or the back key ends here, which is what lets show open
        // a new window again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		        	
			public void onDismiss(DialogInterface arg0) {
				isShowing=false;
				SoundPlayer.play(R.raw.mouse_click);
			}
		});
        
        //get action button
        RelativeLayout rL1 = (RelativeLayout) dialog.findViewById(R.id.button1_layout);
        RelativeLayout rL2 = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
        		final String action = (String)data.get("action");
        final HashMap<String, Object> action_param = (HashMap<String, Object>)data.get("action_param");
        		Button actionButton =(Button) dialog.findViewById(R.id.but_first);
        		TextView buttonText = (TextView) dialog.findViewById(R.id.textView6);
        			
        		Button butClose =(Button) dialog.findViewById(R.id.but_second);
				TextView buttonclose = (TextView) dialog.findViewById(R.id.TextView01);
				
				final ImageView completeImage = (ImageView) dialog.findViewById(R.id.imageComplete);//we need this for reward animation
				// Hidden by default; only the awarded and collect branches below make it visible.
				completeImage.setVisibility(View.INVISIBLE);
        		//set click handler button listener
        		
        		View.OnClickListener cancel = new View.OnClickListener() {
					
					public void onClick(View arg0) {
						close();
					}
				};
        		
        		// When visiting another player's island the action is suppressed and only the
        		// close button is offered.
        		boolean cannotSendInbox = ServiceLocator.getGameController().isVisitingOther();
        		// The first branch runs when collecting, or when there is no action and no award.
        		// Example: action "rate_game", awarded false, collect false goes to the else
        		// branch and, when not visiting, the first button runs performAction.
        		if ((action!=null || awarded)== false || collect)
        		{
        			//hide action button. no action to perform
        			if (collect) {
        				// When collecting, the first button grants the reward and closes, and the
        				// second button is hidden; the cross handler above grants too, but the
        				// window closes after whichever fires first.
        				SoundPlayer.play(R.raw.fanf_3);
        				actionButton.setOnClickListener(new View.OnClickListener() {									
        	    			public void onClick(View arg0) {
        	    				String bonus = (String)data.get("bonus");
        	    				flyRewardsFromAdmin(bonus);
        	    				close();
        	    			}
        	    		});                 		
        	    		rL2.setVisibility(View.GONE); 
        			}
        			else
        			{
        				// Neither an action nor an award: a single OK button that just closes.
        				rL2.setVisibility(View.GONE);                		
                		actionButton.setOnClickListener(cancel); 
                		buttonText.setText(IslandGameManager.localizeId(R.string.buttonOkText));
                		if (awarded) completeImage.setVisibility(View.VISIBLE);
        			}
            	}
            	else
            	{
            		if (awarded || cannotSendInbox) // регаемся только на событие закрыть окно. на правой кнопке написано ок. 
            		{
            			// Awarded steps also show the completion mark next to the lone close
            			// button.
            			rL1.setVisibility(View.GONE);                		
                		rL2.setVisibility(View.VISIBLE);   
                		
                		butClose.setOnClickListener(cancel);
                		completeImage.setVisibility(View.VISIBLE);
            		}
            		else
            		{
                		// performAction closes this window itself before dispatching, so the close
                		// call after it comes when the dialog is already dismissed.
                		actionButton.setOnClickListener(new View.OnClickListener() {									
	            			public void onClick(View arg0) {
	            				SoundPlayer.play(R.raw.mouse_click);
	            				performAction(action, action_param);
	            				close();
	            			}
	            		});
                		butClose.setOnClickListener(cancel); 
            		}
            	}
        		
        		// textView6 is the same view as buttonText, so the first button is relabelled as a
        		// reward button; the completion mark then scales from 0 to full size around its
        		// centre over 750 ms.
        		if (collect) {
        			//set text "Reward"
        			TextView rewardbutText = (TextView) dialog.findViewById(R.id.textView6);
        			rewardbutText.setText(IslandGameManager.localizeId(R.string.buttonRewardText));
        			
        			ScaleAnimation scale = new ScaleAnimation(0, 1, 0,1,                                          
        					  Animation.RELATIVE_TO_SELF, 0.5f, 
        					  Animation.RELATIVE_TO_SELF, 0.5f); 
        			scale.setDuration(750);
        			completeImage.setVisibility(View.VISIBLE);
        			completeImage.setAnimation(scale);
        		}
        			        
	    dialog.show();
	}	
	
	/**
	 * Grants the reward table through the data store and spawns the granted items as drops from
	 * the centre of the admin building's main sprite, using the "admin2" ruins when "admin" is not
	 * found. Example: sprite size 200x100 at position (50,80) gives a start point of (150,130).
	 */
	protected void flyRewardsFromAdmin(String bonus) {
		RewardTable rTable = GameData.getRewardTable(bonus);
		ArrayList<RewardItem> arr = ServiceLocator.getDataStore().grantRewards(rTable);
		float x = 0;
		float y = 0;
		j p;
		if (ServiceLocator.getSceneHost().getBuildingList().findById("admin") != null) {
			p = ((AdminBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("admin")).getMainSprite();
		}
		else {
			p = ((RuinsBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("admin2")).getMainSprite();			
		}

		x = p.getContentSize().a / 2;
		y = p.getContentSize().b / 2;
	
		e start = e.c(x+p.getPosition().a,
				y+p.getPosition().b);					
		ServiceLocator.getSceneHost().spawnDrops(arr, start);
	}

	/**
	 * Dismissing triggers the dismiss listener, which clears the showing flag and plays the click
	 * sound.
	 */
	protected void close()
	{		
		dialog.dismiss();				
	}
	
	/**
	 * Closes this window and the treasure map dialog first, then dispatches on the action string;
	 * unmatched actions do nothing beyond closing.
	 */
	private void performAction(String action, HashMap<String, Object> action_param)	{   
		
		close();
		
		TreasureMapDialog.hide();
        
		if (action.equals("add_friend"))
		{
			// With a player id the social tab opens directly; otherwise the island-name dialog
			// runs first and opens the same tab when done.
			if (ServiceLocator.getSocialService().hasPlayerId()) SocialDialog.showTabAndService(4, 3);
			else IslandNameDialog.show(new IslandNameDialog.DoneCallback() {
				@Override
				public void onDone() {
					SocialDialog.showTabAndService(4, 3);
				}
			});		                    
		}
		else if (action.equals("rate_game"))
		{
			ServiceLocator.getGameController().openRatingMarket();
		}
		else if (action.equals("post_screenshot_fb") || action.equals("post_screenshot_tw"))
		{
			// The screenshot is taken in a posted runnable rather than inline.
			c.g().d().post(new Runnable () {
                @Override
                 public void run() {					
                     ServiceLocator.getGameController().takeScreenshot();
                } 
			});               		
		}
		else if (action.equals("show_shop"))
		{
			// With parameters only a "shop_tab" entry has an effect (selecting that tab);
			// parameters without it do nothing, and no parameters opens the shop.
			if (action_param!=null) 
			{
				if (action_param.containsKey("shop_tab"))
				{
					int index_tab = CommonUtils.toInt(action_param.get("shop_tab"));
					IslandScene.getInstance().getCityController().selectTab(index_tab);
				}                		
			}
			else IslandScene.getInstance().getShop().showShop();
		}
		else if (action.equals("show_warehouse"))
		{
			// Same pattern as the shop: a "tab" entry selects a warehouse tab, and no parameters
			// opens the warehouse.
			if (action_param!=null) 
			{
				if (action_param.containsKey("tab"))
				{
					WarehouseDialog.setTab(Integer.valueOf(CommonUtils.toInt(action_param.get("tab"))));
				}
			}
			else  WarehouseDialog.show();
		}
		else if (action.equals("show_trader"))
		{
			Building b = (Building)ServiceLocator.getSceneHost().getBuildingList().findById("trader");
			// Trade opens only when a building with id "trader" exists and is a Trader.
			if (b!=null && b instanceof Trader) ((Trader)b).openTrade();
		}
		else if (action.contains("scroll_to_"))
		{
			// "scroll_to_" is 10 characters long, so "scroll_to_bridge" yields the building id
			// "bridge".
			String name = action.substring(10);
			// On map 0 the camera centres at once, and a failed lookup is swallowed leaving
			// nothing centred; on other maps the island is switched and centering waits for the
			// map-loaded notification.
			if (ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
				Building btn = null;
				try {
					btn = (Building)ServiceLocator.getSceneHost().getBuildingList().findById(name);
				}
				catch (Exception e) {}
				if (btn != null)
					IslandScene.getInstance().getSceneLayer().centerOnBuilding(btn);
			}
			else {
				ServiceLocator.getGameController().switchIslandAsync(false);
				mapLoadedListener = new NotificationListener("NotifyMapLoaded")
				{
					String targetName = name;
					@Override
					public void onNotification(Object sender, Object param)
					{
						final Building build = (Building) ServiceLocator.getSceneHost().getBuildingList().findById(targetName);
						IslandScene.getInstance().getSceneLayer().centerOnBuilding(build);
					}
				};
				NotificationCenter.getInstance().addListener(mapLoadedListener);
			}
		}
		else if (action.equals("move_to_craft_building"))
		{
			ServiceLocator.getGameController().getCurrentMapIndex(); 
			String toBuild;
			// Prefers the craft building when its id is known (not -1), otherwise targets the
			// trader.
			if (ServiceLocator.getGameController().getBuildingIdByName("craft_building") != -1)
				toBuild = "craft_building";
			else 
				toBuild = "trader";
			
			if (ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
				Building btn = null;
				try {
					btn = (Building)ServiceLocator.getSceneHost().getBuildingList().findById(toBuild);
				}
				catch (Exception e) {}
				if (btn != null)
					IslandScene.getInstance().getSceneLayer().centerOnBuilding(btn);
			}
			else {
				ServiceLocator.getGameController().switchIslandAsync(false);
				mapLoadedListener = new NotificationListener("NotifyMapLoaded")
				{
					String targetName = toBuild;
					@Override
					public void onNotification(Object sender, Object param)
					{
						final Building build = (Building) ServiceLocator.getSceneHost().getBuildingList().findById(targetName);
						IslandScene.getInstance().getSceneLayer().centerOnBuilding(build);
					}
				};
				NotificationCenter.getInstance().addListener(mapLoadedListener);
			}
		}
		else if (action.equals("move_to_bridge")) {
			// Centres on the bridge on the current map without switching islands.
			Building btn = (Building)ServiceLocator.getSceneHost().getBuildingList().findById("bridge");
			IslandScene.getInstance().getSceneLayer().centerOnBuilding(btn);			
		}
		else if (action.equals("move_to_world_wonder"))
		{
			// getBuildingIdByName's result is compared with the current map index, so it is
			// handled as the map holding the wonder; -1 means no world_wonder, so the wonder girl
			// on map 0 becomes the target. Example: current map 1 with result -1 gives 0, which
			// differs, so the island is switched first.
			final int mapTo = ServiceLocator.getGameController().getCurrentMapIndex();
			int currentMap = ServiceLocator.getGameController().getBuildingIdByName("world_wonder");
			final String wonderId = currentMap != -1? "world_wonder" : "world_wonder_girl";
			// the wonder girl is always on the main map
			if (currentMap == -1) currentMap = 0;
			
			// Shared by the immediate and the post-load paths: centres on the wonder building, or
			// on the wonder girl NPC when that is the target.
			final Callback callback = new Callback () {
				@Override
				public void call() {
					if (wonderId.equals("world_wonder")) {
						MapBuilding btn = null;
						try {
							btn = ServiceLocator.getSceneHost().getBuildingList().findById(wonderId);
						}
						catch (Exception e) {}
						if (btn != null)
							IslandScene.getInstance().getSceneLayer().centerOnBuilding(btn);
					}
					else {
						WonderGirlNpc girl = ServiceLocator.getSceneHost().getWonderGirl();
						IslandScene.getInstance().getSceneLayer().centerOnBuilding(girl);
					}
				}
			};
	
			if (mapTo == currentMap) {
				callback.call();
			}
			else {
				mapLoadedListener = new NotificationListener("NotifyMapLoaded"){
					@Override
					public void onNotification(Object sender, Object param) {
						callback.call();
					}
				};
				// Registered before switchIslandAsync, so a load notification sent during the switch is
				// not missed.
				NotificationCenter.getInstance().addListener(mapLoadedListener);
				ServiceLocator.getGameController().switchIslandAsync(false);
			}			
		}
	}
	
	/**
	 * Exactly three reward types count as currencies: money1, money2 and exp.
	 */
	private boolean isCurrency(String type)
	{
		if (type.equals("money2") || type.equals("money1") || type.equals("exp")) return true;
		else return false;
	}

	/**
	 * Inflates one reward row, then picks its icon, label, count text and click handler by reward
	 * type; a failed icon load still returns the row.
	 */
	private View createRewardView(final RewardEntry re) {
		
		final boolean isBlueprint = re.getType().equals("blueprint");

		LayoutInflater ltInflater = (LayoutInflater) c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rL = (RelativeLayout) ltInflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
		
		ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        final String iconName = re.getValue();
        final String type = re.getType();
        
		ImageView RLiconImage = (ImageView) rL.findViewById(R.id.imageView3);
		
		String iconpath = null;
		try {
			if(isBlueprint) 
			{
				// Blueprints share one fixed icon regardless of their value.
				iconpath = "icons/resources/blueprint/aqua_price.png";
			}
			else if (isCurrency(type)) 
			{
				// Currency icons are named from the type, such as "big_money1.png", except exp,
				// which uses "big_xp.png".
				if(type.equals("exp")) 
					iconpath = "big_xp.png";
				else 
					iconpath = "big_" + type + ".png";
			}
			else if (type.equals("building")) 
			{
				// Building icons come from GraphicsUtils by building id rather than from an asset
				// path.
				iconpath = null;
			}
			else 
			{
				// Other rewards take their icon path from the resource manager, under "icons/".
				iconpath = "icons/" + resourceManager.getIconPath(iconName);
			}
			
			Bitmap originalBitmap = null;
			if(type.equals("building")) 
			{
				originalBitmap = BitmapFactory.decodeStream(GraphicsUtils.openBuildingIcon(iconName));
			}
			else 
			{
				originalBitmap = BitmapFactory.decodeStream(c.a.getAssets().open(iconpath));
			}
			RLiconImage.setImageBitmap(originalBitmap);
		}
		catch (Exception e) {
			// Any failure, such as a missing asset, is logged with the path and leaves the icon
			// empty.
			Log.e("TreasureStepWindow", "icon lost: " + iconpath);
		}
	
		TextView RLnameButton = (TextView) rL.findViewById(R.id.TextView1);		
		// Blueprints and buildings are labelled by localizing their id, exp as "xp", other
		// currencies by their type, and everything else by the resource manager's localized name.
		RLnameButton.setText(isBlueprint ? IslandGameManager.localize(iconName): (isCurrency(type)?(type.equals("exp") ? IslandGameManager.localize("xp"): IslandGameManager.localize(type)): (type.equals("building") ? IslandGameManager.localize(iconName): resourceManager.getLocalizedName(iconName))));
        //insert reward count
		TextView RLdescriptionButton = (TextView) rL.findViewById(R.id.textView2);		
		// The shown count is the entry's maximum; currencies show the bare number and other items
		// append the localized pieces suffix, so 5 becomes "5" plus that suffix.
		String tmpDescr = String.valueOf(CommonUtils.toInt(Integer.valueOf(re.getMaxCount())));
		if(tmpDescr != null) {
			if (isCurrency(type)) 
			{
				RLdescriptionButton.setText(String.valueOf(tmpDescr));
			}
			else
			{				
				RLdescriptionButton.setText(String.valueOf(tmpDescr) + " " + IslandGameManager.localizeId(R.string.soc_pcsText));
			}
		}
		
		ImageView RLbuildingImage = (ImageView) rL.findViewById(R.id.imageView2);	
		View.OnClickListener orderHandler = null;
		// Click handling by type: blueprints open blueprint info, currencies get no handler and
		// hide the second image, buildings open building info, and any other type opens item info.
		if (isBlueprint)
		{
			RLbuildingImage.setVisibility(View.VISIBLE);

			orderHandler = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    WindowUtils.showBlueprintInfo(iconName);
                }

			};
		} else if (isCurrency(type))
		{
			RLbuildingImage.setVisibility(View.INVISIBLE);
		} else if (type.equals("building"))
		{
			RLbuildingImage.setVisibility(View.VISIBLE);
			orderHandler = new View.OnClickListener() {
	
                @Override
                public void onClick(View v) {
                    BuildingInfoDialog.showWithFlag(iconName, true, true);
                }
	        	
	        };
		} else if (type.equals("cert"))
		{
			RLbuildingImage.setVisibility(View.VISIBLE);
			orderHandler = new View.OnClickListener() {
	
                @Override
                public void onClick(View v) {
                	// A "build_" prefix (6 characters) marks a building certificate, so
                	// "build_farm" opens building info for "farm".
                	if(iconName.startsWith("build_")) 
                	{
                		BuildingInfoDialog.showWithFlag(iconName.substring(6), true, true);
                	}
                	else 
                	{
                		WindowUtils.showItemInfo(iconName);
                	}
                }	        	
	        };
		}
		else 
		{
			RLbuildingImage.setVisibility(View.VISIBLE);
			orderHandler = new View.OnClickListener() {
	
                @Override
                public void onClick(View v) {
                    WindowUtils.showItemInfo(iconName);
                }	        	
	        };
		}
		// Both images share one handler, which stays null for currencies.
		RLbuildingImage.setOnClickListener(orderHandler);
		RLiconImage.setOnClickListener(orderHandler);
		
		return rL;		
	}

	/**
	 * Lets the world-wonder branch run the same centering code either immediately or after the map
	 * loads.
	 */
	private static interface Callback {
		public void call();
	}

}
