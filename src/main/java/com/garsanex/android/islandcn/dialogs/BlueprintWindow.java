/*
 * Shows a modal dialog for one blueprint: it draws the part images at offsets from the first part,
 * overlays a quantity counter on each, and offers money2 purchases of all missing parts or of one
 * random part, plus a button that opens the building's info dialog. The static show overloads
 * store the blueprint id, purchase mode and buildNow flag in static fields, build the part list
 * for that mode, and post construction of the window, and the instance code then reads those
 * statics. The displayed cost is the blueprint's "money2" value times the number of missing parts.
 * After each purchase, refresh redraws the parts, the price labels and the panel visibility, then
 * posts notifications.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class BlueprintWindow
{

	/**
	 * Set by the main show method before the window is constructed, so an instance always uses the
	 * id from the latest show call, not one captured when the window was created.
	 */
	private static String blueprintId;
	/**
	 * Chooses between the two BuildingInfoDialog variants in buildBlueprint, together with the
	 * current mode.
	 */
	private static boolean buildNow;
	/**
	 * Set by show and read by the constructor, updateVisibility, populateParts, buildBlueprint and
	 * refresh to choose button text, which panels are hidden, how counters are filled and which
	 * building dialog opens.
	 */
	private static BlueprintWindow.PurchaseMode mode;
	private Dialog dialog;
	private NotificationListener boughtListener;
	/**
	 * Replaced with the store's missing-part list in the constructor, populateParts and refresh,
	 * so the initial empty list is never the one read for costs or visibility.
	 */
	private ArrayList<Integer> missingParts = new ArrayList<Integer>();;
	private RelativeLayout partsLayout;
	private RelativeLayout bottomLayout;
	
	/**
	 * Price of all missing parts, equal to singlePartCost times the number of missing parts, for
	 * example 5 times 3 missing parts gives 15; buyAllParts charges this amount and compares it
	 * against the money2 balance.
	 */
	int totalCost = 0;
	int singlePartCost = 0;
	
	/**
	 * AVAILABLE_PARTS shows owned parts with per-part counts, CERTAIN_PART shows one given part,
	 * WHOLE_BLUEPRINT shows every part with one shared count; RANDOM_PART gets no part list from
	 * show.
	 */
	public enum PurchaseMode {
        AVAILABLE_PARTS, CERTAIN_PART, RANDOM_PART, WHOLE_BLUEPRINT
    };
	
	
	/**
	 * data is the blueprint map read in show; its "building" entry drives the build button. parts
	 * and count are what show chose for the mode, and the dialog is displayed before this
	 * constructor returns.
	 */
	public BlueprintWindow(final HashMap<String,Object> data, ArrayList<BlueprintEntry> parts, int count)
	{
		dialog = new Dialog(c.g().b(),R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.blueprint_view);
		
		bottomLayout = (RelativeLayout)dialog.findViewById(R.id.ww_bottom);
		
		RelativeLayout parts_dialog = (RelativeLayout)dialog.findViewById(R.id.RelativeLayout03);
		partsLayout = (RelativeLayout)dialog.findViewById(R.id.RelativeLayout02);
		
		
		// These first cost values are computed before populateParts runs; they are computed again
		// below, after drawing, before any label is set.
		missingParts = ServiceLocator.getSessionInfo().getBlueprintParts().getMissingParts(blueprintId);
		HashMap<String,Object> blueprint = ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprint(blueprintId); 
		// A blueprint without a "money2" entry costs 0, which makes totalCost 0 and lets
		// updateVisibility hide the purchase panels.
		if(!blueprint.containsKey("money2"))
			this.singlePartCost = 0;
		else
			this.singlePartCost = (Integer)blueprint.get("money2");
		totalCost = singlePartCost*missingParts.size();
		
		
		// the "wonder" blueprint uses its own bottom panel instead of the parts panel
		if(blueprintId.equals("wonder"))
		{
			bottomLayout.setVisibility(View.VISIBLE);
			parts_dialog.setVisibility(View.GONE);
		} else
		{
			bottomLayout.setVisibility(View.GONE);
			parts_dialog.setVisibility(View.VISIBLE);
		}
		
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(String.format(c.g().b().getResources().getString(R.string.blueprintWithNameText), ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprintName(blueprintId)));
		
		Button clButton = (Button)dialog.findViewById(R.id.but_close);
        OnClickListener clL = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                c.g().d().a(new Runnable() {
            		@Override
            		public void run() {
            			closeWindow();
            		}
            	});
            }
        };
        clButton.setOnClickListener(clL);
        
        Button buyButton = (Button)dialog.findViewById(R.id.Button02);
        // Shows the "about building" text while parts are still missing or when not in
        // AVAILABLE_PARTS mode; only a complete blueprint in AVAILABLE_PARTS mode shows the build
        // text.
        if(missingParts.size() > 0 || !PurchaseMode.AVAILABLE_PARTS.equals(mode))
			buyButton.setText(IslandGameManager.localizeId(R.string.about_building_text));
		else
			buyButton.setText(IslandGameManager.localize("buttonBuildText"));
		buyButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Without a "building" entry in the blueprint map, the button does nothing.
				if(data.containsKey("building"))
				{
					String buildId = (String)data.get("building");					
					buildBlueprint(buildId);
					
				}
			}
        });
        
        
        // Drawing comes before the cost labels because populateParts itself refreshes missingParts
        // from the store.
        populateParts(data,parts,count);
        
        // Recomputed after drawing so that the labels and updateVisibility use the current missing
        // list and price.
        missingParts = ServiceLocator.getSessionInfo().getBlueprintParts().getMissingParts(blueprintId);
		HashMap<String,Object> hashMap = ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprint(blueprintId); 
		if(!hashMap.containsKey("money2"))
			this.singlePartCost = 0;
		else
			this.singlePartCost = (Integer)hashMap.get("money2");
		totalCost = singlePartCost*missingParts.size();
		
		
		TextView buyAllText = (TextView) dialog.findViewById(R.id.TextView01);
		TextView buyAllText2 = (TextView) dialog.findViewById(R.id.ww_buyAll_txt);
		TextView buyOneText = (TextView) dialog.findViewById(R.id.ww_buyOne_txt);
		buyAllText.setText(c.g().b().getString(R.string.buyAllBy) + " " + String.valueOf(totalCost));
		buyAllText2.setText(c.g().b().getString(R.string.buyAllBy) + " " + String.valueOf(totalCost));
		buyOneText.setText(c.g().b().getString(R.string.buyOneBy) + " " + String.valueOf(singlePartCost));
		
		
		
		Button buyAllButton = (Button)dialog.findViewById(R.id.Button01);
		Button buyAll = (Button)dialog.findViewById(R.id.ww_buyAll_btn);
		Button buyOne = (Button)dialog.findViewById(R.id.ww_buyOne_btn);
		
		
		// Must run after totalCost and missingParts are final, because it decides which purchase
		// panels to hide from them.
		updateVisibility();
		
		buyAllButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				buyAllParts(data, parts);
			}
        });
		
		buyAll.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				buyAllParts(data, parts);
			}
        });
		
		
		
		buyOne.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				buyOnePart(data, parts);
			}
        });
		
		dialog.show();
		
		// The handler closes this dialog on NotifyBlueprintBought, which refresh posts after a
		// purchase.
		boughtListener = new NotificationListener("NotifyBlueprintBought")
		{
			@Override
			public void onNotification(Object sender, Object param) {
				dialog.dismiss();
			}
		};
		
	}
	
	/**
	 * Only hides views and never makes one visible again. With no price (totalCost 0 while parts
	 * are missing), both the parts purchase layout and the bottom panel are hidden. Otherwise the
	 * parts purchase layout is hidden when nothing is missing or the mode is not AVAILABLE_PARTS.
	 */
	protected void updateVisibility()
	{
		// hide the purchase panels when there is nothing left to buy
		if(totalCost <= 0 && missingParts.size() != 0)
		{
			dialog.findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
			dialog.findViewById(R.id.ww_bottom_panel).setVisibility(View.GONE);
		}
		else
			if(missingParts.size() == 0 || !PurchaseMode.AVAILABLE_PARTS.equals(mode))
			{
				dialog.findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
				
			}
		
		// The "wonder" blueprint buys through the bottom layout, which is hidden once its total
		// price drops to 0 or below.
		if(blueprintId.equals("wonder")) {
			
			if(totalCost <= 0) {
				dialog.findViewById(R.id.ww_bottom).setVisibility(View.GONE);
			}
		}
			
		// For this blueprint the parts purchase layout is always hidden and its click listener
		// removed, whatever the costs.
		if(blueprintId.equals("quantum_generator"))
		{
			dialog.findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
			dialog.findViewById(R.id.RelativeLayout02).setOnClickListener(null);
		}
		
	}

	/**
	 * Default entry point: shows the parts the player owns, and the counters read the owned
	 * quantity of each part.
	 */
	public static void show(String tblueprintId){
		BlueprintWindow.show(tblueprintId, BlueprintWindow.PurchaseMode.AVAILABLE_PARTS, 0, 0, false);
	}
	
	/**
	 * Shows only part number partNumber with the counter fixed at count; buildNow stays false.
	 */
	public static void show(String tblueprintId, int partNumber, int count){
		BlueprintWindow.show(tblueprintId, BlueprintWindow.PurchaseMode.CERTAIN_PART, partNumber, count, false);
	}
	
	public static void show(String tblueprintId, int partNumber, int count, boolean buildNow){
		BlueprintWindow.show(tblueprintId, BlueprintWindow.PurchaseMode.CERTAIN_PART, partNumber, count, buildNow);
	}
	
	/**
	 * Shows every part of the blueprint, each labelled with the same allCount.
	 */
	public static void show(String tblueprintId, int allCount){
		BlueprintWindow.show(tblueprintId, BlueprintWindow.PurchaseMode.WHOLE_BLUEPRINT, 0, allCount, false);
	}
	
	public static void show(String tblueprintId, int allCount, boolean buildNow){
		BlueprintWindow.show(tblueprintId, BlueprintWindow.PurchaseMode.WHOLE_BLUEPRINT, 0, allCount, buildNow);
	}

	/**
	 * Statics are assigned first because the constructor, posted below, reads them when it runs.
	 * For example, WHOLE_BLUEPRINT with count 2 lists all parts with a x2 counter on each, while
	 * AVAILABLE_PARTS ignores count and passes 0.
	 */
	public static void show(String tblueprintId, BlueprintWindow.PurchaseMode mode, int partNum, int count, boolean buildNow)
	{
		blueprintId = tblueprintId;		
		BlueprintWindow.mode = mode;
		BlueprintWindow.buildNow = buildNow;
		final HashMap<String,Object> blueprint = ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprint(tblueprintId);
		
		final ArrayList<BlueprintEntry> parts;
		final int countValue;
		
		// A part number of 0 or less in CERTAIN_PART mode falls through to the final else branch
		// and yields no part list.
		if(PurchaseMode.CERTAIN_PART.equals(mode) && partNum > 0)
		{
			parts = new ArrayList<BlueprintEntry>();
			parts.add(new BlueprintEntry(tblueprintId,partNum));
			countValue = count;
		}		
		else
		{
			if(PurchaseMode.WHOLE_BLUEPRINT.equals(mode)) {
				parts = ServiceLocator.getSessionInfo().getBlueprintParts().getAllParts(tblueprintId);
				countValue = count;
			} else if(PurchaseMode.AVAILABLE_PARTS.equals(mode)){
				parts = ServiceLocator.getSessionInfo().getBlueprintParts().getItemsFor(tblueprintId);
				countValue = 0;
			} else {
				// RANDOM_PART, or CERTAIN_PART without a valid part number, gets a null list, so
				// populateParts draws the background only.
				parts = null;
				countValue = 0;
			}
		}
		final ArrayList<BlueprintEntry> partsF = parts;
		final int countValueF = countValue;
	    // Window construction is posted rather than done inline; the blueprint map, part list and
	    // count are fixed here, but the statics are read later, when the posted code runs.
	    c.g().d().post(new Runnable() {
    		@Override
    		public void run() {
    			new BlueprintWindow(blueprint, partsF, countValueF);
    		}
    	});
		
	}
	
	/**
	 * Clears the part layout, sets the blueprint background, then for each distinct part adds a
	 * scaled image and a counter. Asset names follow icons/resources/blueprint/<id>_back.png and
	 * <id>_part_<n>.png. A missing asset is logged and skipped, so the dialog still opens.
	 */
	public void populateParts(HashMap<String,Object> data,ArrayList<BlueprintEntry> parts, int count)
	{
		RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.relativeLayout2);
		RelativeLayout layoutI = (RelativeLayout)dialog.findViewById(R.id.info_layout);
		
		missingParts = ServiceLocator.getSessionInfo().getBlueprintParts().getMissingParts(blueprintId);		
		
		// Only the image layout is emptied here, so calls from refresh redraw the images from
		// scratch.
		layout.removeAllViews();

		RelativeLayout.LayoutParams layoutParams;

		try
		{			
			Bitmap tmp = BitmapFactory.decodeStream(c.a.getAssets().open("icons/resources/blueprint/"+blueprintId+"_back.png"));
			layout.setBackgroundDrawable(new BitmapDrawable(tmp));
		}
		catch (Exception exp)
		{
			Log.e("BlueprintWindow", "icon lost");
		}

		// Screen density converts the blueprint's stored positions and bitmap sizes into pixels.
		float scale = c.g().b().getResources().getDisplayMetrics().density;
		ArrayList<BlueprintEntry> parts2 = BlueprintManager.removeDuplicates(parts);
		// The drawing loop runs only with a non-null list whose deduplicated form is non-empty,
		// and it walks the deduplicated list.
		if(parts != null && parts2.size()> 0)
		{
			final ImageView imgPart[] = new ImageView[parts.size()];						
			String basePartName = parts.get(0).getBlueprintName();
			// part offsets are measured from the position of the first part
			Point res = ServiceLocator.getSessionInfo().getBlueprintParts().getPartPosition(basePartName, 1);
		
		// Each part is placed by its own stored position minus the first part's position. For
		// example, first part at (100,50), this part at (130,80) and density 2 give left and top
		// margins of 60 and 60.
		for (int i = 0; i < (int)parts2.size(); i++)
			{
				int scaledWidth = 0;
				int scaledHeight = 0;
				imgPart[i] = new ImageView(c.g().b());
				try
				{
					Bitmap tmp = BitmapFactory.decodeStream(c.a.getAssets().open("icons/resources/blueprint/"+blueprintId+"_part_" + String.valueOf(parts2.get(i).getNumber()) + ".png"));
					// Scaling is skipped when density is within 0.01 of 1. At density 1.5 a 40x30
					// bitmap becomes 60x45.
					if (Math.abs(scale - 1) > 0.01)
					{
						int width = tmp.getWidth();
						int height = tmp.getHeight();
						
						scaledWidth = (int)(((float) width) * scale);
						scaledHeight = (int)(((float) height) * scale);
												
						tmp = Bitmap.createScaledBitmap(tmp, scaledWidth, scaledHeight, true);
					}
					imgPart[i].setImageBitmap(tmp);
				}
				catch (Exception exp)
				{
					Log.e("BlueprintWindow", "icon lost");
				}
				basePartName = parts2.get(i).getBlueprintName();
				int count2 = parts2.get(i).getNumber();
				Point newPos = ServiceLocator.getSessionInfo().getBlueprintParts().getPartPosition(basePartName, count2);
				int diffX = (int)((newPos.x-res.x)*scale);
				int diffY = (int)((newPos.y-res.y)*scale);
				MarginLayoutParams p = new MarginLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(diffX,diffY,0,0);
				imgPart[i].setLayoutParams(p);				
				imgPart[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				layoutParams = new RelativeLayout.LayoutParams(p);
				layout.addView(imgPart[i], layoutParams);
				
				Point countPoint = ServiceLocator.getSessionInfo().getBlueprintParts().getCounterPosition(basePartName, count2);
				StrokedTextView counter = new StrokedTextView(c.g().b());
				counter.setIsStroked(true);
				counter.setStrokeWidth(4);				
				
				Typeface typeFace = counter.getTypeface();
				counter.setTextColor(Color.argb(255,255,255,0));
				counter.setStrokedColor(115, 54, 0);
				counter.setTextSize(20);
				counter.setTypeface(Typeface.create(typeFace, Typeface.BOLD));
				// In AVAILABLE_PARTS mode the count parameter is overwritten for each part with
				// the owned quantity. In the other modes every counter shows the same passed
				// count.
				if(PurchaseMode.AVAILABLE_PARTS.equals(mode)) {
					count = ServiceLocator.getSessionInfo().getBlueprintParts().countItem(basePartName, count2);
				}
				counter.setText("x"+String.valueOf(count));
				MarginLayoutParams p2 = new RelativeLayout.LayoutParams(150,50);
				
				// Counter positions come from the store and, unlike the images, are absolute
				// positions scaled by density, not offsets from the first part.
				p2.setMargins((int)(countPoint.x*scale),(int)(countPoint.y*scale),0,0);
				counter.setLayoutParams(p2);
				RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(p2);
				
				// Counters go into the info layout, not the cleared image layout.
				layoutI.addView(counter, lP);
				
	        }
			layout.requestLayout();
		}
	}

	private void closeWindow()
	{
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}


	/**
	 * Closes this dialog first, then opens one of four building dialogs. Outside AVAILABLE_PARTS
	 * it picks the locked or unlocked view by buildNow; in AVAILABLE_PARTS it picks the full or
	 * simple view by buildNow.
	 */
	private void buildBlueprint(final String buildId)
	{
		dialog.dismiss();
		if (!PurchaseMode.AVAILABLE_PARTS.equals(mode)) {
			if(buildNow)
				BuildingInfoDialog.showLocked(buildId, true);
			else
				BuildingInfoDialog.showUnlocked(buildId, true);
		} else {
			if(buildNow)
				BuildingInfoDialog.show(buildId);
			else
				BuildingInfoDialog.showSimple(buildId);
		}
		
	}
	
	/**
	 * Checks the money2 balance against totalCost before anything else, so a player short of money
	 * only gets the deposit prompt. With enough money and no missing parts, an info alert with
	 * just a cancel button appears. Otherwise the purchase happens only when the player confirms.
	 * If missingParts is null, nothing is shown.
	 */
	private void buyAllParts(final HashMap<String,Object> data, ArrayList<BlueprintEntry> parts)
	{		
		Resources res = c.g().b().getResources();
		// The money2 balance must be at least totalCost before a confirmation is offered.
		if(ServiceLocator.getSessionInfo().getMoney2() >= totalCost) {		
        	
			if(missingParts != null)
				if(missingParts.size() == 0)
				{
					
			    	String msg = c.g().b().getString(R.string.youHaveAllBlueprintText);
			    	AlertDialogHelper.show(c.g().b().getString(R.string.warningTitleText), msg,null,null, c.g().b().getString(R.string.buttonCancelText),null);				    	
				}
				else
				{
					String title = c.g().b().getString(R.string.warningTitleText);
					String msg = String.format(res.getString(R.string.blueprintBuyAllAcception), IslandGameManager.localize("blueprint_" + blueprintId), String.valueOf(totalCost));
	            	String cancelButton = c.g().b().getString(R.string.buttonCancelText);
	            	AlertDialogHelper.show(title, msg, c.g().b().getString(R.string.buttonBuyText), new AlertDialogHelper.Callback() {
	                	@Override
	                	public void onClick() {
	                		// Adds one of each missing part; missingParts and totalCost are read
	                		// when the buy button is pressed, not when the alert was built.
	                		for(int i = 0; i < missingParts.size(); i++) {
	                			ServiceLocator.getSessionInfo().getBlueprintParts().addItem(blueprintId, missingParts.get(i), 1);
	            			}
	                		// The charge is the negated totalCost passed to addMoney2, applied
	                		// after the parts are granted.
	                		ServiceLocator.getSessionInfo().addMoney2(-totalCost);
	                		Analytics.getInstance().logEvent("egi", "type", "blueprint", "cost", totalCost, "itemId", blueprintId);
	            			// Redraws from the owned-items list, which recomputes the costs and
	            			// posts NotifyBlueprintBought.
	            			refresh(data, ServiceLocator.getSessionInfo().getBlueprintParts().getItemsFor(blueprintId));
	            			NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
	                	}
	                }, cancelButton, null);
				}
		} else {
			String cantBuyTitle = c.g().b().getString(R.string.cantBuyRegionTitleError);
        	String notEnoughMoneyError = c.g().b().getString(R.string.notEnoughMoney1Error);
        	String cancelButton = c.g().b().getString(R.string.buttonCancelText);
        	AlertDialogHelper.show(cantBuyTitle, notEnoughMoneyError, c.g().b().getString(R.string.depositMoneyText), new AlertDialogHelper.Callback() {
            	@Override
            	public void onClick() {
            		BankNavigator.open();
            	}
            }, cancelButton, null);
		}
		
	}

	/**
	 * Same flow as buyAllParts but checks the balance against singlePartCost and grants one random
	 * missing part.
	 */
	private void buyOnePart(final HashMap<String,Object> data, ArrayList<BlueprintEntry> parts)
	{
		
		Resources res = c.g().b().getResources();
		if(ServiceLocator.getSessionInfo().getMoney2() >= this.singlePartCost) {
											        
	    	if(missingParts != null)
				if(missingParts.size() == 0)
				{
					String msg = c.g().b().getString(R.string.youHaveAllBlueprintText);
		        	
			    	AlertDialogHelper.show(c.g().b().getString(R.string.warningTitleText), msg, null,null, c.g().b().getString(R.string.buttonCancelText), null);
				}
				else
				{
					String title = c.g().b().getString(R.string.warningTitleText);
					String msg = String.format(res.getString(R.string.blueprintBuyOneAcception), IslandGameManager.localize("blueprint_" + blueprintId),  String.valueOf(singlePartCost));;
	            	String cancelButton = c.g().b().getString(R.string.buttonCancelText);
	            	AlertDialogHelper.show(title, msg, c.g().b().getString(R.string.buttonBuyText), new AlertDialogHelper.Callback() {
	                	@Override
	                	public void onClick() {
	                		// Money is deducted and the event logged only when tryAddRandomPart
	                		// reports success. On failure the dialog closes and an operation error
	                		// is shown, with no charge.
	                		if(ServiceLocator.getSessionInfo().getBlueprintParts().tryAddRandomPart(blueprintId)) {
	                			ServiceLocator.getSessionInfo().addMoney2(-singlePartCost);
	            				Analytics.getInstance().logEvent("egi", "type", "blueprint_part", "cost", singlePartCost, "itemId", blueprintId);
	                			refresh(data, ServiceLocator.getSessionInfo().getBlueprintParts().getItemsFor(blueprintId));
	                			NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
	                		} else {
	                			dialog.dismiss();
	                			WindowUtils.showOperationError();
	                		}
	                	}
	                }, cancelButton, null);
				}
		} else {
			String cantBuyTitle = c.g().b().getString(R.string.cantBuyRegionTitleError);
        	String notEnoughMoneyError = c.g().b().getString(R.string.notEnoughMoney1Error);
        	String cancelButton = c.g().b().getString(R.string.buttonCancelText);
        	AlertDialogHelper.show(cantBuyTitle, notEnoughMoneyError, c.g().b().getString(R.string.depositMoneyText), new AlertDialogHelper.Callback() {
            	@Override
            	public void onClick() {
            		BankNavigator.open();
            	}
            }, cancelButton, null);
		}
		
		
	}	
	
	/**
	 * Passes count 0; in AVAILABLE_PARTS mode populateParts replaces it with each part's owned
	 * quantity.
	 */
	private void refresh(HashMap<String, Object> data, ArrayList<BlueprintEntry> parts){
		populateParts(data, parts, 0);
		
		// Costs are recomputed after redrawing, so a finished blueprint gets totalCost 0 and the
		// build text on the build button.
		missingParts = ServiceLocator.getSessionInfo().getBlueprintParts().getMissingParts(blueprintId);
		HashMap<String,Object> blueprint = ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprint(blueprintId); 
		if(!blueprint.containsKey("money2"))
			this.singlePartCost = 0;
		else
			this.singlePartCost = (Integer)blueprint.get("money2");
		totalCost = singlePartCost*missingParts.size();
		
		Button buyButton = (Button)dialog.findViewById(R.id.Button02);
        if(missingParts.size() > 0 || !PurchaseMode.AVAILABLE_PARTS.equals(mode))
        	buyButton.setText(IslandGameManager.localizeId(R.string.about_building_text));
        else
        	buyButton.setText(IslandGameManager.localize("buttonBuildText"));
		
		TextView buyAllText = (TextView) dialog.findViewById(R.id.TextView01);
		TextView buyAllText2 = (TextView) dialog.findViewById(R.id.ww_buyAll_txt);
		TextView buyOneText = (TextView) dialog.findViewById(R.id.ww_buyOne_txt);
		buyAllText.setText(c.g().b().getString(R.string.buyAllBy) + " " + String.valueOf(totalCost));
		buyAllText2.setText(c.g().b().getString(R.string.buyAllBy) + " " + String.valueOf(totalCost));
		buyOneText.setText(c.g().b().getString(R.string.buyOneBy) + " " + String.valueOf(singlePartCost));
		
		updateVisibility();
		
		// Posted last, after the labels and visibility are updated; this window's boughtListener
		// dismisses the dialog when the notification reaches it.
		NotificationCenter.getInstance().postNotification("NotifyBlueprintBought", null, null);
	}

}
