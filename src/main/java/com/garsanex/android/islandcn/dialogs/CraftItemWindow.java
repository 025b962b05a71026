/*
 * Runs the crafting window for one CraftBuilding: a list of craftable items, a detail panel for
 * the selected one, and an action button that starts, speeds up or collects a craft, or requests a
 * building upgrade. The static show methods set isShowing and post construction. The constructor
 * builds the list, starts a one-second timer, and registers two NotificationCenter listeners.
 * Rebuilds go through refreshList, which fills progressIndices with the cells that have a running
 * enchant. Each timer tick, refreshProgress advances those cells and hands finished ones to
 * completeCrafts. Dismissal runs cleanup, which removes the listeners, stops the timer and clears
 * isShowing.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.buildings.CraftBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class CraftItemWindow
{
	// Static fields
	private static boolean isShowing = false;
	/**
	 * Number of description lines shown while collapsed. setDescriptionExpanded passes it to
	 * setMaxLines, and updateDescription compares the measured line count against it.
	 */
	private static int collapsedLineCount = 3;
	
	// Private fields
	private boolean expanded;
	/**
	 * Selected item's description without the trailing newline. updateDetails sets it, and the
	 * description methods reapply it with "\n" appended.
	 */
	private String descriptionText;
	/**
	 * Index into craftList and into the children of craftsContainer at once. The two stay aligned
	 * because refreshList adds exactly one cell per craftList entry, in list order.
	 */
	private int selectedIndex = 0;
	private NotificationListener updateListener;
	private NotificationListener closeListener;
	private Button okButton;
    private TextView resourceTitle;
    private TextView titleText;
    private TextView actionText;
    private ImageView actionIcon;
    /**
     * Each entry is a HashMap whose first key is an item id (see getItemId). Its value is a map
     * that may hold "needBadgeNew".
     */
    private ArrayList<Object> craftList;
    private final Dialog dialog;
    private LinearLayout craftsContainer;
    /**
     * Building whose running enchants and finished crafts decide each cell's state and which
     * branch the action button takes.
     */
    private CraftBuilding cityState;
    private ScheduledThreadPoolExecutor refreshExecutor;
    /**
     * Indices of cells that show a live progress bar. createItemCell and startCraft add to it,
     * refreshList clears it before rebuilding, and completeCrafts and speedUpCraft remove from it.
     */
    private HashSet<Integer> progressIndices = new HashSet<Integer>();
    private ResourceManager gameData = ServiceLocator.getSessionInfo().getResources();
    /**
     * Multiplier from dp to pixels for the margins and scroll offsets below; for example, 51dp at
     * density 2 is 102 px.
     */
    float density = c.g().b().getResources().getDisplayMetrics().density;
	
    // Constructors
	private CraftItemWindow(ArrayList<Object> inCraftList, CraftBuilding inCityState, final String itemIdToSelect)
	{
    	// The constructor must run where views may be built; show and showWithSelection post it
    	// through c.g().d(). The dialog is displayed only at the end, after every view and
    	// listener is set up.
    	dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
    	dialog.setContentView(R.layout.craft_item_view);
    	
    	craftList = inCraftList;
    	cityState = inCityState;
        
        craftsContainer = (LinearLayout) dialog.findViewById(R.id.craftsLayout);
        craftsContainer.setSoundEffectsEnabled(false);
        // Every way of closing ends here, including cancel() from the close button and dismiss()
        // from the close notification. So this is the single place where cleanup resets isShowing,
        // unregisters the listeners and stops the timer.
        dialog.setOnDismissListener(new Dialog.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				c.g().d().a(
						new Runnable()
						{
							@Override
							public void run()
							{
								cleanup();
								cityState.setPulseFlag(false);
							}
						});
			}
		});
        
		((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.play(R.raw.mouse_click);
				// cancel() also triggers the dismiss listener above, so cleanup still runs on this
				// path.
				dialog.cancel();
				cityState.setPulseFlag(false);
			}
		});
		
        if (refreshExecutor != null)
        {
        	stopTimer();
        }
        
        // First tick fires immediately, then every 1000 ms on the executor's own thread.
        // refreshProgress touches views, so each tick only posts it through c.g().d() instead of
        // running it there.
        refreshExecutor = new ScheduledThreadPoolExecutor(1);
        refreshExecutor.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
	            c.g().d().post(
            		new Runnable()
            		{
            			@Override
            			public void run()
            			{
        		            refreshProgress();
            			}
        			});
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
        
		okButton = (Button) dialog.findViewById(R.id.btn_ok);
        actionText = (TextView) dialog.findViewById(R.id.textView6);
        actionIcon = (ImageView) dialog.findViewById(R.id.imageView2);
        
        titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(IslandGameManager.localize("craft_main_window_title"));
        
        resourceTitle = (TextView) dialog.findViewById(R.id.textView1);
        
        selectedIndex = 0;        
        // Must run before anything that reads cells by index. selectItem, getItemId, and the
        // onShow search all rely on craftsContainer already holding one child per craftList entry.
        refreshList();
        final ScrollView scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
        // Preselection waits for onShow, which fires after dialog.show() at the end of the
        // constructor. The id is mapped to its recipe items, the first one is taken, and the cell
        // tagged with it is scrolled to and selected. Cells are assumed to be 67dp tall with a 3dp
        // offset; at density 2 and index 4 the scroll is 134*4-6 = 530 px. The loop does not
        // break, so if several cells match, the last one stays selected.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
			@Override
			public void onShow(DialogInterface dialog)
			{
				if (itemIdToSelect != null)
		        {
		            ArrayList<String> recipeCraftables = ServiceLocator.getSessionInfo().getResources().getRecipeItems(itemIdToSelect);
		            
		            if(recipeCraftables != null)
		            {
			        	String rsrcId = recipeCraftables.get(0);
			        	for (int index = 0; index < craftsContainer.getChildCount(); ++index)
			        	{
			        		if(craftsContainer.getChildAt(index).getTag() != null && craftsContainer.getChildAt(index).getTag().equals(rsrcId))
			        		{
			        			scrollView.scrollTo(0, (int)(67*density)*index - (int)(3*density));
			        			selectItem(index);
			        		}
			        	}
		            }
		        }            
			}
        });
        
        // Shows the title for index 0; the onShow selection above replaces it later through
        // selectItem.
        resourceTitle.setText(IslandGameManager.localize("resource_" + getItemId(selectedIndex)));
    	
        updateDetails();
        
        okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SoundPlayer.play(R.raw.mouse_click);
	            
        		String itemId = getItemId(selectedIndex);
	            // The "enchant" entry supplies "enchantCountAtLevel", a list indexed by building
	            // upgrade level.
	            HashMap enchantInfo = (HashMap)ServiceLocator.getFallbackProvider().getValue("enchant"); 
	            ArrayList<Object> enchantAmount = (ArrayList<Object>) enchantInfo.get("enchantCountAtLevel");
	            // Queue size allowed at the building's current level; the last entry covers higher levels
	            int level = cityState.getUpgradeLevel();
	            int queueLimit = 0;
	            // Worked example: with three entries [1,2,3], level 1 gives 2, and level 5 falls
	            // back to index 2, giving 3.
	            if(level >= enchantAmount.size())
	            {
	            	queueLimit = CommonUtils.toInt(enchantAmount.get(enchantAmount.size()-1));
	            }
	            else
	            {
	            	queueLimit = CommonUtils.toInt(enchantAmount.get(level));
	            }
	            
	            // A locked item can only trigger requestCraft, and only while no enchant is
	            // running; the callback rebuilds the window when it finishes. While anything is
	            // running, a busy warning is shown instead.
	            if (!isUnlocked(itemId))
	            {
	            	if(cityState.getEnchantList() == null || (cityState.getEnchantList() != null && cityState.getEnchantList().size() == 0))
					{
						cityState.requestCraft(new CraftBuilding.CraftCallback()
						{
							@Override
							public void onComplete()
							{
								refreshList();
								updateDetails();
							}
						});
					}
					else
					{
						AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText), IslandGameManager.localizeId(R.string.craftItemWindowBusy), IslandGameManager.localizeId(R.string.buttonOkText), null);
					}
	            }
	            else if ((cityState.getEnchantList() != null && cityState.getEnchantList().size() < queueLimit) && cityState.findCraft(itemId) == null && !cityState.hasEnchant(itemId))
	            {
	            	// New crafts are refused while any completed craft is still waiting, so the
	            	// player has to collect first.
	            	if (cityState.getCraftsCompleted().size() == 0)
	            	{
		                // startCraft can return early when money or ingredients fall short; the
		                // window is refreshed either way.
		                startCraft(getItemId(selectedIndex), selectedIndex);
		                updateDetails();
		                refreshList();
		                NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
	            	}
	            	else
	            	{
						AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText),
								IslandGameManager.localizeId(R.string.craft_building_busy_completed_enchants_alert),
								IslandGameManager.localizeId(R.string.buttonOkText), null);
	            	}
	            }
	            else if (cityState.hasEnchant(itemId))
	            {
	            	
	            	String title = IslandGameManager.localizeId(R.string.warningTitleText);
					String resName = ServiceLocator.getSessionInfo().getResources().getLocalizedName(itemId);
					
					// Seconds left equal startTime (ms) + craft time (s) * 1000 - now, divided by
					// 1000. Started 30,000 ms ago with time 120, this gives (120000-30000)/1000 =
					// 90. getLevelByAmount turns that into the money2 price shown in the prompt.
					int secLeft = (int) ((CommonUtils.toLong(cityState.findEnchant(itemId).get("startTime")) + gameData.getCraftResourceCount(itemId, "time")*1000 - System.currentTimeMillis())/1000);
					int level2 = gameData.getLevelByAmount(itemId, secLeft);
					String message3 = String.format(IslandGameManager.localizeId(R.string.instant_craft_complete_alert), resName, level2);
					final String yes = IslandGameManager.localizeId(R.string.buttonYesText);
					String no = IslandGameManager.localizeId(R.string.buttonNoText);
	            	AlertDialogHelper.show(title, message3, yes, new AlertDialogHelper.Callback() {
						// Guards against the confirm callback running twice, so the speedup is
						// paid at most once per prompt.
						boolean ignorePerform = false;
						@Override
						public void onClick()
						{
							if (ignorePerform)
								return;
							ignorePerform = true;
							speedUpCraft(itemId);
							NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
						}
					}, 
					no,
					null);
	            }
	            else if (cityState.hasCraft(itemId))
	            {
	            	cityState.collectCraft(itemId);
	            	NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
	            }
	            else
	            {
					// Reached when the item is unlocked but no earlier case applies. For example,
					// the queue is full and this item has neither a running enchant nor a finished
					// craft.
					AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText), IslandGameManager.localizeId(R.string.craft_item_one), IslandGameManager.localizeId(R.string.buttonOkText), null);
	            }
			}
		});
        
        // Any "NotifyUpdateWindows" post, including the ones this class sends after starting,
        // speeding up or collecting, rebuilds the list and the detail panel.
        updateListener = new NotificationListener("NotifyUpdateWindows")
		{
			@Override
			public void onNotification(Object obj1, Object obj2)
			{
				refreshList();
				updateDetails();
			} 
		};
        
		NotificationCenter.getInstance().addListener(updateListener);
		
		closeListener = new NotificationListener("ActionCloseWindow")
		{
			@Override
			public void onNotification(Object sender, Object data)
			{
				// The payload is expected to be a window name String; only the two craft window
				// names close this dialog.
				String windowName = (String)data;
				if(windowName.equals("CraftWindow") || windowName.equals("CraftItemWindow"))
					dialog.dismiss();
			}
		};
		
		NotificationCenter.getInstance().addListener(closeListener);
		
		dialog.show();
	}
	
    // Static methods
	public static void show(final ArrayList<Object> craftList, final CraftBuilding cityState)
	{
		// isShowing is set before construction is posted, so repeated calls made before the window
		// appears are ignored. Only cleanup clears it again. Before posting, show calls
		// d.b().a(false) and c.g().p().
		if (!isShowing)
		{
			isShowing = true;
			d.b().a(false);
			c.g().p();
			c.g().d().post(new Runnable() {
	            public void run() {
	            	new CraftItemWindow(craftList, cityState, null);
	            }
	        });
		}
	}

	/**
	 * Same as show, but passes an item id that the constructor's onShow handler scrolls to and
	 * selects.
	 */
	public static void showWithSelection(final ArrayList<Object> craftList, final CraftBuilding cityState, final String itemIdToSelect)
	{
		if (!isShowing)
		{
			isShowing = true;
			d.b().a(false);
			c.g().p();
			c.g().d().post(new Runnable() {
	            public void run() {
	            	new CraftItemWindow(craftList, cityState, itemIdToSelect);
	            }
	        });
		}
	}
	
	/**
	 * Cost is the money2 amount getLevelByAmount maps the remaining seconds to. The affordability
	 * check and the deduction use the same negative delta. Removing selectedIndex works because
	 * the action button always acts on the selected item. refreshList then rebuilds
	 * progressIndices from the building's state anyway.
	 */
	private void speedUpCraft(String itemId)
    {
		HashMap<String, Object> enchant = cityState.findEnchant(itemId);
		// The enchant can finish between the prompt and the confirmation; then nothing is charged.
		if (enchant == null)
			return;
		int secLeft = (int) ((CommonUtils.toLong(enchant.get("startTime")) + gameData.getCraftResourceCount(itemId, "time")*1000 - System.currentTimeMillis())/1000);
		int level = gameData.getLevelByAmount(itemId, secLeft);
		
    	if(ServiceLocator.getSessionInfo().canAffordMoney2(-level))
    	{
        	SoundPlayer.play(R.raw.click_to_collect_profit);
    		ServiceLocator.getSessionInfo().addMoney2((long)-level);
    		progressIndices.remove(selectedIndex);
            
            cityState.completeEnchant(itemId);

            AchievementManager.getInstance().addToCounter(1L, itemId+"_speedup_craft_complete");
            
            refreshList();
            updateDetails();
            Analytics.getInstance().logEvent("enchant_action_craft_speedup", "itemId", itemId);
    	}
    	else
    	{
    		WindowUtils.showNotEnoughMoney(1);
    	}

    }
    
    /**
     * Runs after refreshProgress has finished iterating progressIndices. Removing indices inside
     * that loop would throw ConcurrentModificationException. Each finished cell hides its bar and
     * is then redrawn as ready if the building now holds a finished craft for it.
     */
    private void completeCrafts(HashSet<Integer> indexes)
    {
    	Iterator<Integer> it = indexes.iterator();
    	while (it.hasNext())
    	{
    		int index = it.next();
    		progressIndices.remove(index);
    		
    	    View cell = craftsContainer.getChildAt(index);
    	    RelativeLayout layout = (RelativeLayout) cell.findViewById(R.id.progressBar_layout);
    	    layout.setVisibility(View.INVISIBLE);
    	    
    	    showReadyItem(index, cell);
    	}
    }
    
	/**
	 * Cells whose enchant record has no startTime, or whose craft time is 0, are left untouched. A
	 * cell whose finish time has passed is reset and its enchant is cleared from the building. Its
	 * index is collected and passed to completeCrafts after the loop.
	 */
	private void refreshProgress()
	{
	    HashSet<Integer> indexesToComplete = new HashSet<Integer>();
	    
		Iterator<Integer> it = progressIndices.iterator();
		while (it.hasNext())
		{
			int index = it.next();
		    View cell = craftsContainer.getChildAt(index);
		    TextView progressText = (TextView) cell.findViewById(R.id.progressTextView);
		    ProgressBar progressBar = (ProgressBar) cell.findViewById(R.id.progressBar);
		    RelativeLayout layout = (RelativeLayout) cell.findViewById(R.id.progressBar_layout);
		    TextView descriptionTextView = (TextView)cell.findViewById(R.id.craft_item_desc);

	        String itemId = getItemId(index);
	        HashMap<String, Object> info = cityState.findEnchant(itemId);
	        
	        if (info != null && info.containsKey("startTime"))
	        {
				long startTime = CommonUtils.toLong(info.get("startTime"));
				long time = gameData.getCraftResourceCount(itemId, "time");
				
				if (time != 0)
				{
					long finishTime = startTime + 1000 * time;
					// A finish time equal to now still counts as running, with 0 seconds left and
					// a full bar.
					if (finishTime >= System.currentTimeMillis())
					{
						// Copies the current params while running, but the finished branch edits
						// the params in place and adds CENTER_VERTICAL. That way the description
						// sits centred once the bar is hidden.
						RelativeLayout.LayoutParams parent = new RelativeLayout.LayoutParams(descriptionTextView.getLayoutParams());
						parent.setMargins((int)(51*density), (int)(5*density), (int)(4*density), 0);
						descriptionTextView.setLayoutParams(parent);

				    	int secondsLeft = (int)((finishTime - System.currentTimeMillis())/1000);
				    	progressBar.setProgress(progressPercent(secondsLeft, time));
				    	progressText.setText(CommonUtils.formatDuration(secondsLeft));
						layout.setVisibility(View.VISIBLE);
					}
					else
					{
						cityState.setPulseFlag(false);
						
						RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
						parent.setMargins((int)(51*density), 0, (int)(4*density), 0);
						parent.addRule(RelativeLayout.CENTER_VERTICAL);
						descriptionTextView.setLayoutParams(parent);

						layout.setVisibility(View.INVISIBLE);
				    	progressBar.setProgress(0);

						// removeFinishedEnchants runs before updateDetails, so the detail panel no
						// longer sees this item as running.
						cityState.removeFinishedEnchants();
						
				    	indexesToComplete.add(index);
				    	updateDetails();
	        		}
				}
	        }
		}
		
		completeCrafts(indexesToComplete);
	}
	
    private void showReadyItem(int index, View cell)
    {
        String itemId = getItemId(index);
	    HashMap<String, Object> craft = cityState.findCraft(itemId);
	    TextView descriptionTextView = (TextView)cell.findViewById(R.id.craft_item_desc);
        if (craft != null)
        {
			RelativeLayout.LayoutParams parent = new RelativeLayout.LayoutParams(descriptionTextView.getLayoutParams());
			parent.setMargins((int)(51*density), (int)(5*density), (int)(4*density), 0);
			descriptionTextView.setLayoutParams(parent);
    	    
    	    RelativeLayout layout = (RelativeLayout) cell.findViewById(R.id.progressBar_layout);
    	    ProgressBar progressBar = (ProgressBar) cell.findViewById(R.id.progressBar);
    	    TextView progressText = (TextView) cell.findViewById(R.id.progressTextView);
	    	progressBar.setProgress(progressBar.getMax());
	    	progressText.setText(IslandGameManager.localizeId(R.string.readyText));	    	
	    	progressText.setTextColor(Color.WHITE);
	    	progressText.setShadowLayer(2f, 0, 0, Color.argb(255, 0, 0, 0));
    	    layout.setVisibility(View.VISIBLE);
    	    cityState.checkCraftsCompleted();
        }
    }
	
	/**
	 * Elapsed share of the craft as a whole percent. With 90 of 120 seconds left, 100 - 90/120*100
	 * = 25. Results are clamped to 0..100. Callers pass a non-zero total; refreshProgress checks
	 * time != 0 first.
	 */
	private int progressPercent(int secondsLeft, long totalSeconds)
	{
		int percentage = (int)(100.0f - ((float)secondsLeft)/totalSeconds*100.0f);
		
		if (percentage > 100)
			return 100;
		else if (percentage < 0)
			return 0;
		else
			return percentage;
	}
	
	/**
	 * Checks every entry without stopping early, which is harmless since it has no side effects;
	 * an empty list yields true. An entry missing "subtype" or "count" counts as unavailable.
	 * Subtypes containing "recipe" are checked against recipe stock, all others against resource
	 * stock.
	 */
	private boolean allResourcesAvailable(ArrayList<Object> list)
	{
		boolean result = true;
		Iterator<Object> it = list.iterator();
		while (it.hasNext())
		{
			HashMap<String, Object> map = (HashMap<String, Object>)it.next();
			if (map == null || !map.containsKey("subtype") || !map.containsKey("count"))
			{
				result = false;
			}
			else
			{
				String subtype = (String)map.get("subtype");
				int count = CommonUtils.toInt(map.get("count"));
				if (subtype.contains("recipe"))
				{
					if (!gameData.canChangeRecipeCount(subtype, -count))
						result = false;
				}
				else
				{
					if (!gameData.hasEnough(subtype, count))
						result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Skips malformed entries. When reached through tryConsumeResources, allResourcesAvailable has
	 * already rejected any list that contains one.
	 */
	private void consumeResources(ArrayList<Object> list)
	{
		Iterator<Object> it = list.iterator();
		while (it.hasNext())
		{
			HashMap<String, Object> map = (HashMap<String, Object>)it.next();
			if (map != null && map.containsKey("subtype") && map.containsKey("count"))
			{
				String subtype = (String)map.get("subtype");
				int count = CommonUtils.toInt(map.get("count"));
				if (subtype.contains("recipe"))
				{
					gameData.removeRecipe(subtype, count);
				}
				else
				{
					gameData.removeResource(subtype, (long) count);
				}
			}
		}		
	}
	
	/**
	 * Only when every ingredient is available are they all consumed together; otherwise nothing is
	 * spent. In that case "count" is read as a String for the fallback map. If any priced
	 * ingredient is short, the trader dialog opens with every ingredient, so the player can buy
	 * the gap. Otherwise a plain warning is shown.
	 */
	@SuppressWarnings("unchecked")
	private boolean tryConsumeResources(String itemId)
	{
		boolean result = true;
		ArrayList<Object> list = gameData.getCraftResourceItems(itemId);
		if (!allResourcesAvailable(list))
		{
			HashMap<String, Object> fallbackRes = new HashMap<String, Object>();
			boolean hasSpecialResources = false;
			
			for(int i=0; i<list.size(); ++i)
			{
				HashMap<String, Object> map = (HashMap<String, Object>)list.get(i);				
				String subtype = (String)map.get("subtype");
				String count = (String)map.get("count");
				long inStockCount = 0;
				
				if (!subtype.contains("recipe"))
				{
					inStockCount = gameData.getCount(subtype);
				}
				else
				{
					inStockCount = gameData.getRecipeCount(subtype);
				}
					
				if(GameData.getPrice(subtype) > 0)
				{
					if(CommonUtils.toInt(count) > inStockCount) 
					{
						hasSpecialResources = true;
					}
				}
				else
				{
					if(CommonUtils.toInt(count) > inStockCount)
					{
					}
				}

				fallbackRes.put(subtype, count);
			}
			if(hasSpecialResources)
			{
				String text = String.format(IslandGameManager.localizeId(R.string.resources_bought_enchant_text), gameData.getLocalizedName(itemId));
				TraderItemDialog.show(fallbackRes, text, itemId, IslandGameManager.localize("ingredient_title"));
			}
			else
			{
				AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText), 
						IslandGameManager.localize("enchant_not_enough_resources"), 
						IslandGameManager.localizeId(R.string.buttonOkText), 
						null);
			}
			result = false;
		}
		else
		{
			consumeResources(list);
			refreshList();
		}
		
		return result;
	}
	
	/**
	 * money2 takes priority: when it is non-zero, money1 is ignored; when both are zero, only
	 * ingredients are needed. Ingredients are consumed before the money is deducted, so a failed
	 * ingredient check costs nothing. A failed money check leaves the ingredients untouched.
	 */
	private void startCraft(String itemId, int index)
    {
		long money1 = gameData.getCraftResourceCount(itemId, "money1");
		long money2 = gameData.getCraftResourceCount(itemId, "money2");
		
		// try to spend money2
		if (money2 != 0)
		{
			if (ServiceLocator.getSessionInfo().canAffordMoney2(-money2))
			{
				if(!tryConsumeResources(itemId))
				{
					return;
				}
				
				ServiceLocator.getSessionInfo().addMoney2(-money2);
			}
		else
		{
			WindowUtils.showNotEnoughMoney(1);
			return;
		}
		}
		else if (money1 != 0)
		{
			if (ServiceLocator.getSessionInfo().canAffordMoney1(-money1))
			{	
				if(!tryConsumeResources(itemId))
				{
					return;
				}
				
				ServiceLocator.getSessionInfo().addMoney1(-money1);
    		}
			else
			{
				WindowUtils.showNotEnoughMoney(0);
				return;
			}
		}
		else if (!tryConsumeResources(itemId))
		{
			return;
		}
        
    	// The notification below triggers refreshList, which rebuilds progressIndices from the
    	// building. The add here covers the time until that rebuild runs.
    	cityState.startEnchant(itemId);

    	progressIndices.add(index);
    	NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
    }
	
	@SuppressWarnings("unchecked")
	private String getItemId(int selectedIndex)
	{
		// Each craftList entry must hold exactly one key, because with more, which key comes first
		// in a HashMap is unspecified.
		return (String)((HashMap<String, Object>)craftList.get(selectedIndex)).keySet().toArray()[0];
	}
	
	private void refreshList()
	{
		// Full rebuild: every cell is recreated, and progressIndices is cleared so that
		// createItemCell can re-add only the items still running.
		craftsContainer.removeAllViews();
        progressIndices.clear();        
        
        HashMap<String, Object> craft;
        ArrayList<HashMap<String,Object>> enchants = new ArrayList<HashMap<String,Object>>();
        int index = 0;
		for (Object raw : craftList)
		{
			craft = (HashMap<String,Object>) raw;
			View item = createItemCell(craft, index);
			craftsContainer.addView(item);
			++index;
		}
	}
	
	private boolean isUnlocked(String resourceId)
	{
		// An item is unlocked up to one enchant level above the building's upgrade level. At
		// upgrade level 2, items of level 3 or lower are unlocked.
		int index = gameData.getEnchantLevel(resourceId);
		int collapsedState = cityState.getUpgradeLevel();
		
		if (index <= collapsedState + 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Uses the same unlock rule as isUnlocked and picks one of four plate images: unlocked or
	 * locked, each selected or not. Only selected cells show the arrow. Missing assets are only
	 * logged, so the cell keeps its previous image.
	 */
	private void updateArrow(View item, boolean value, int level)
	{
		ImageView arrow = (ImageView) item.findViewById(R.id.craft_arrow);
		ImageView icon = (ImageView) item.findViewById(R.id.craft_item_bg);
		int collapsedState = cityState.getUpgradeLevel();

		if (level <= collapsedState + 1)
		{
			if (value)
			{
		    	try
				{
					arrow.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("crafter_plate_select2_arrow.png")));
					arrow.setVisibility(View.VISIBLE);
				} catch (Exception e){
					Log.e("CraftItemWindow", "icon arrow lost");
				}
				
		    	try {
					icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("crafter_plate_select2.png")));
				} catch (Exception e){
					Log.e("CraftItemWindow", "icon arrow lost");
				}			
			}
			else
			{
				arrow.setVisibility(View.INVISIBLE);
		    	try {
					icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("crafter_plate_unselect.png")));
				} catch (Exception e){
					Log.e("CraftItemWindow", "icon arrow lost");
				}							
			}
		}
		else
		{
			arrow.setVisibility(View.INVISIBLE);
			if (value)
			{
		    	try {
					arrow.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("crafter_plate_select_lock_arrow.png")));
					arrow.setVisibility(View.VISIBLE);
				} catch (Exception e){
					Log.e("CraftItemWindow", "icon arrow lost");
				}	
		    	
		    	try
				{
					icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("crafter_plate_lock.png")));
				} catch (Exception e){
					Log.e("CraftItemWindow", "icon arrow lost");
				}			
			}
			else
			{
				arrow.setVisibility(View.INVISIBLE);
		    	try
				{
					icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("crafter_plate_lock_unselect.png")));
				} catch (Exception e){
					Log.e("CraftItemWindow", "icon arrow lost");
				}	
			}
		}
	}
	
    @SuppressWarnings("unchecked")
	private View createItemCell(HashMap<String, Object> info, final int index)
    {
    	// The item id becomes the cell's tag, which is how the onShow handler finds a cell for a
    	// given resource.
    	RelativeLayout item = (RelativeLayout) ((LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.craft_item_cell, null, false);
	    TextView descriptionTextView = (TextView)item.findViewById(R.id.craft_item_desc);
	    ImageView nameImageView = (ImageView)item.findViewById(R.id.craft_item_name);
	    RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.craft_left_panel);
	    RelativeLayout progressLayout = (RelativeLayout) item.findViewById(R.id.progressBar_layout);
	    String itemId = (String)info.keySet().toArray()[0];
	    ImageView newResInd = (ImageView)item.findViewById(R.id.new_icon);
	    if(((HashMap<String,Object>)info.get(itemId)).containsKey("needBadgeNew"))
	    {
	    	newResInd.setVisibility(View.VISIBLE);
	    }
	    
	    item.setSoundEffectsEnabled(false);
	    item.setTag(itemId);
	    int level = gameData.getEnchantLevel(itemId);
	    descriptionTextView.setText(IslandGameManager.localize(gameData.getNameKey(itemId)));
	    // A cell is tracked for per-second updates exactly when its item has a running enchant.
	    if (cityState.hasEnchant(itemId))
	    {
	    	progressIndices.add(index);
	    }

	    try {
	    	nameImageView.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + gameData.getLargeIconPath(itemId))));
		} catch (Exception e){
			Log.e("CraftItemWindow", "icon item lost");
		}
		
	    updateArrow(item, (selectedIndex == index), level);
	    
	    layout.setSoundEffectsEnabled(false);
	    layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(index);
			}
		});
	    
	    if (cityState.hasEnchant(itemId))
	    {
	    	progressLayout.setVisibility(View.VISIBLE);
	    }
	    else
	    {
		    progressLayout.setVisibility(View.INVISIBLE);
	    }

	    // Runs last, so a cell with a finished craft shows the full "ready" bar even if the branch
	    // above hid it.
	    showReadyItem(index, item);
    	
        return item;
    }
    
    private void selectItem(int index)
    {
    	// Clicking the already selected cell does nothing, so it plays no sound and triggers no
    	// detail rebuild.
    	if (selectedIndex != index)
    	{
	    	SoundPlayer.play(R.raw.mouse_click);
	    	updateArrow(craftsContainer.getChildAt(selectedIndex), false, gameData.getEnchantLevel(getItemId(selectedIndex)));
	    	selectedIndex = index;
	    	updateArrow(craftsContainer.getChildAt(selectedIndex), true, gameData.getEnchantLevel(getItemId(selectedIndex)));
	        resourceTitle.setText(IslandGameManager.localize("resource_" + getItemId(selectedIndex)));
	        updateDetails();
    	}
    }
    
    @SuppressWarnings("unchecked")
	private void updateDetails()
    {
        TextView descriptionTextView = (TextView)dialog.findViewById(R.id.craft_item_desc_collapse_textview);
		
		String itemId = getItemId(selectedIndex);
        descriptionText = gameData.getEnchantDescription(itemId);
        // The trailing "\n" marks text that updateDescription has not yet laid out. The work is
        // posted so that getLineCount is read after layout.
        descriptionTextView.setText(descriptionText+"\n");
         
        descriptionTextView.post(new Runnable() {
            public void run() {
            	updateDescription(descriptionTextView);
            }
        });

        TextView moneyCount = (TextView) dialog.findViewById(R.id.money_count);
        TextView timeCount = (TextView) dialog.findViewById(R.id.time_count);
        ImageView enchantIconImage = (ImageView) dialog.findViewById(R.id.enchant_icon);
        ImageView infoImage = (ImageView) dialog.findViewById(R.id.enchant_info);
        if(gameData.getEnchantInfoText(itemId) !="")
        {
        	infoImage.setVisibility(View.VISIBLE);
        	infoImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					WindowUtils.showItemInfo(itemId);
				}
			});
        }
        else
        {
        	infoImage.setVisibility(View.GONE);
        }
        
        try {
        	enchantIconImage.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + gameData.getLargeIconPath(itemId))));
		} catch (Exception e){
			Log.e("CraftItemWindow", "icon item lost");
		}
		
        LinearLayout resourcesLayout = (LinearLayout)dialog.findViewById(R.id.resourcesLayout);
        RelativeLayout moneyTimeLayout = (RelativeLayout)dialog.findViewById(R.id.money_time);
        TextView stateText = (TextView)dialog.findViewById(R.id.lowLevelText);
        
        // For a locked item, the cost panel is swapped for a message naming the required enchant
        // level, and the action text turns into an upgrade hint.
        if (!isUnlocked(itemId))
        {
        	moneyTimeLayout.setVisibility(View.INVISIBLE);
        	stateText.setVisibility(View.VISIBLE);
        	int level = gameData.getEnchantLevel(itemId);
			
			stateText.setText(String.format(IslandGameManager.localize("craftWindowNeedUpdate"), level));
            
            actionText.setText(IslandGameManager.localize("actionUpgradeHint"));
            actionIcon.setVisibility(View.GONE);
        }
        else
        {
        	moneyTimeLayout.setVisibility(View.VISIBLE);
        	stateText.setVisibility(View.GONE);

        	// The action text follows the same order as the button's branches: speed up a running
        	// enchant, take a finished craft, otherwise create.
        	if (cityState.hasEnchant(itemId))
	        {
	        	int secLeft = (int) ((CommonUtils.toLong(cityState.findEnchant(itemId).get("startTime")) + gameData.getCraftResourceCount(itemId, "time")*1000 - System.currentTimeMillis())/1000);
		    	String value = String.valueOf(gameData.getLevelByAmount(itemId, secLeft));
		    	String message2 = String.format(IslandGameManager.localize("craft_item_speedup_text"), value);
	            actionText.setText(message2);
	            actionIcon.setVisibility(View.VISIBLE);
	        }
	        else if (cityState.hasCraft(itemId))
	        {
	            actionText.setText(IslandGameManager.localizeId(R.string.soc_action_take));
	            actionIcon.setVisibility(View.GONE);
	        }
	        else
	        {
	            actionText.setText(IslandGameManager.localize("craft_item_create_text"));
	            actionIcon.setVisibility(View.GONE);
	        }
        }
        
        long money1 = gameData.getCraftResourceCount(getItemId(selectedIndex), "money1");
        long money2 = gameData.getCraftResourceCount(getItemId(selectedIndex), "money2");
        long time = gameData.getCraftResourceCount(getItemId(selectedIndex), "time");
        
        // Shows whichever currency amount is larger; with money1 0 and money2 15, it shows 15,
        // matching what startCraft charges.
        moneyCount.setText(CommonUtils.formatNumber(Math.max(money1, money2)));
        timeCount.setText(CommonUtils.formatDuration(CommonUtils.toInt(Long.valueOf(time))));

        ArrayList<Object> list = gameData.getCraftResourceItems(itemId);
        
        // The ingredient rows are rebuilt on every call, so owned counts and colours reflect
        // current stock.
        resourcesLayout.removeAllViews();
        Iterator<Object> it = list.iterator();
        while (it.hasNext())
        {
        	HashMap<String, Object> value = (HashMap<String, Object>)it.next();
        	View resourceRow = createResourceRow(value);
        	resourcesLayout.addView(resourceRow);
        }
    }
    
    /**
     * Text that fits in collapsedLineCount lines is shown in full, without the toggle. Longer text
     * starts collapsed with expanded = true, which holds the state the next click applies. The
     * first click expands and sets it to false, and the second collapses again.
     */
    private void updateDescription(TextView descriptionTextView)
    {
        ImageView moreTextButton = (ImageView)dialog.findViewById(R.id.more_text_button);
        
        if(descriptionTextView.getLineCount() <= collapsedLineCount)
        {
        	moreTextButton.setVisibility(View.GONE);
            expanded = false;
            setDescriptionExpanded(descriptionTextView, true);
        }
        else if(descriptionTextView.getText().toString().endsWith("\n"))
        {
            descriptionTextView.setHeight((int)(75*c.g().b().getResources().getDisplayMetrics().density));
            descriptionTextView.setText(descriptionText);
            
        	moreTextButton.setVisibility(View.GONE);

        	moreTextButton.setVisibility(View.VISIBLE);
            expanded = true;
            
            descriptionTextView.setText(descriptionText+"\n");
            setDescriptionExpanded(descriptionTextView, false);
            moreTextButton.setOnClickListener(new ImageView.OnClickListener()
            {
            	@Override
				public void onClick(View v)
				{
		            setDescriptionExpanded(descriptionTextView, expanded);
		            expanded = !expanded;
				}
			});
        }
    }
    
    private void setDescriptionExpanded(TextView descriptionTextView, boolean isExpanded)
    {
        ImageView moreTextButton = (ImageView)dialog.findViewById(R.id.more_text_button);
    	// Minimum frame height is 75dp, so 150 px at density 2. resizeFrame gets it along with the
    	// text view after maxLines changes.
    	int minHeight = (int)(75*c.g().b().getResources().getDisplayMetrics().density);
    	
        descriptionTextView.setMaxLines(isExpanded ? Integer.MAX_VALUE : collapsedLineCount);
        if (isExpanded)
        {
            moreTextButton.setImageResource(R.drawable.more_text_collapse);
            descriptionTextView.setText(descriptionText+"\n");
        }
        else
        {
            moreTextButton.setImageResource(R.drawable.more_text_expand);
            descriptionTextView.setText(descriptionText+"\n");
        }
    	
    	TextLayoutUtils.resizeFrame(dialog.findViewById(R.id.termsFrameLayout), descriptionTextView, minHeight);
    }
    
    /**
     * The isShowing check makes a second call skip the unregister and timer stop. show calls
     * d.b().a(false) and c.g().p(), while this calls d.b().a(true) unconditionally and c.g().q()
     * inside the check.
     */
    private void cleanup()
    {
    	d.b().a(true);
    	
    	if (isShowing)
		{
    		NotificationCenter.getInstance().removeListener(updateListener);
    		NotificationCenter.getInstance().removeListener(closeListener);
			isShowing = false;
			stopTimer();
	    	c.g().q();
		}
    }
    
    private void stopTimer()
    {
        // shutdown cancels the periodic task; a tick already posted before this can still run
        // refreshProgress once.
        refreshExecutor.shutdown();
        refreshExecutor = null;	    
    }
    
	private View createResourceRow(HashMap<String, Object> info)
	{
    	RelativeLayout item = (RelativeLayout) ((LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.craft_item_resource, null, false);
		
    	ImageView item_icon = (ImageView)item.findViewById(R.id.resource_image);
    	
    	final ImageView info_icon = (ImageView)item.findViewById(R.id.info_image);
    	
    	TextView countText = (TextView)item.findViewById(R.id.resource_count_text);
    	ImageView completeIcon = (ImageView)item.findViewById(R.id.complete);
    	
    	// An entry without "subtype" or "count" yields a blank inflated row.
    	if (!info.containsKey("subtype") || !info.containsKey("count"))
    	{
    		return item;
    	}
    	
    	final String subtype = (String)info.get("subtype");
    	long value = 0;
    	if (!subtype.contains("recipe"))
    	{
        	value = ServiceLocator.getSessionInfo().getResources().getCount(subtype);
        }
    	else
    	{
            value = ServiceLocator.getSessionInfo().getResources().getRecipeCount(subtype);
        }
    	
    	final long ownedFinal = value;
    	long need = CommonUtils.toLong(info.get("count"));
    	final long requiredCount = need;
    	
    	if(GameData.getPrice(subtype) > 0)
    	{
    		info_icon.setBackgroundResource(R.drawable.chest_button_add);
    		info_icon.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v)
    			{
    				// The add button offers the missing amount, capped by getRollTimeForLevel for
    				// the item's price level. If 10 are needed and 4 owned, 6 are missing; with a
    				// cap of 5, the slider opens at 5.
    				int missCount = (int) (requiredCount - ownedFinal);
    				int level = GameData.getPrice(subtype);
    				int mass = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(level); 
    				missCount = (missCount < mass ?  missCount : mass);
    				ResourceSliderDialog.show( subtype, level, missCount, missCount);
    			}
    		});
    	}
    	else
    	{
    		info_icon.setBackgroundResource(R.drawable.chestpursuit_info);
    		info_icon.setOnClickListener(new View.OnClickListener() {
     			
     			@Override
     			public void onClick(View v)
     			{
     				WindowUtils.showItemInfo(subtype);
     			}
     		});
    	}
    	
    	try {
    		item_icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + gameData.getLargeIconPath(subtype))));
		} catch (Exception e){
			Log.e("CraftItemWindow", "icon arrow lost");
		}
		
    	if (value < need)
    	{
    		completeIcon.setVisibility(View.INVISIBLE);
    		countText.setTextColor(Color.RED);
    	}
    	else
    	{
    		completeIcon.setVisibility(View.VISIBLE);
    		countText.setTextColor(Color.BLACK);
    	}
    	
    	// Ingredients above the "craft_building" level read from the storage registry hide their
    	// counts as "?/?". In that case the check mark is hidden and the text is black, whatever
    	// the stock.
    	if (CommonUtils.toInt(ServiceLocator.getStorageRegistry().getBuilding("craft_building").get("level")) >= gameData.getEnchantLevel(subtype))
    	{
        	countText.setText(String.valueOf(value) + "/" + String.valueOf(need));
    	}
    	else
    	{
    		completeIcon.setVisibility(View.INVISIBLE);
    		countText.setTextColor(Color.BLACK);
        	countText.setText("?/?");
    	}
		
		return item;
	}
}
