/*
 * Sells one building through an in-app purchase. On status 0 it fills blank "inappcode" and
 * "building" options with defaults, writes them back into options, and registers itself with
 * PurchaseManager; status 1 or 2 unregisters it. open shows a timer window with the seconds left
 * until the event ends. A purchase whose id matches the in-app code creates the building, moves it
 * out of the warehouse, bumps an achievement counter, completes the event and shows a localized
 * confirmation.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.dialogs.EventTimerWindow;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.building.Building;

import java.util.HashMap;

public class PearlCaravanEvent extends EventAction implements PurchaseManager.PurchaseListener, ConditionalEvent {
	
	private String inAppCode;
	private String buildingName;
	
	public PearlCaravanEvent(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "pearlCaravan";
	}
	
	@Override
	public void setStatus(int status) {
		if(status == 0) {
			inAppCode = (String) options.get("inappcode");
			if(inAppCode == null || inAppCode.length()==0) {
				inAppCode = "com.elravo.pia.uniquebuilding01";
				options.put("inappcode", inAppCode);
			}
			
			buildingName = (String) options.get("building");
			if(buildingName == null || buildingName.length()==0)  {
				buildingName = "pearl_caravan";
				options.put("building", buildingName);
			}
			
			// The listener is registered only while the event is active. Status 1 or 2 removes it,
			// so later purchases are not seen here. A new event gets status 0 twice (GameEvent.init
			// and EventManager.addEvent), so it is registered once, not once per call.
			PurchaseManager.getInstance().removeListener(this);
			PurchaseManager.getInstance().addListener(this);
		} else if(status == 1 || status == 2) {
			PurchaseManager.getInstance().removeListener(this);
		}
	}
	
	@Override
	public String getIconName() {
		return "events/event_pearl_caravan.png";
	}

	@Override
	public void open() {
		// getTimeEnd is compared with wall-clock seconds, so an end time 3600 seconds ahead gives
		// a 3600-second countdown. The long difference is narrowed to int.
		EventTimerWindow.show(
				(int)(eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000), 
				buildingName, 
				options);
	}
	
	@Override
	public Object getConditions() {
		return null;
	}
	
	public String getInAppCode() {
		return inAppCode;
	}
	
	@Override
	public void onPurchaseStarted(String id) {
		// "windowBlocked" is set to true only when the key already exists. A failed purchase
		// removes the key, after which later purchase starts no longer set it.
		if(options.containsKey("windowBlocked")) {
			options.put("windowBlocked", true);
		}	
	}

	@Override
	public void onPurchaseFailed() {
		if(options.containsKey("windowBlocked")) {
			options.remove("windowBlocked");
		}
	}

	@Override
	public void onPurchased(String id, String transactionId, long unitsCount,
			String transactionDate, String packageId, String order) {
		// Purchases of other products also reach this listener and are ignored here.
		if(id.equals(inAppCode)) {
			
			Building addedBuilding = ServiceLocator.getSceneHost().createBuilding(buildingName);
			
			ServiceLocator.getStatsStore().moveOutOfWarehouse(addedBuilding, false);
			
			AchievementManager.getInstance().addToCounter(1L,"count_buy_building_offer");
			
			eventManager.complete(eventId);
			
			showBuyAlert();
		}
	}
	
	private void showBuyAlert() {

		String buildingLocName = IslandGameManager.localize(buildingName);
		String ti = IslandGameManager.localizeId(R.string.inapp_after_buy_alert_title);
		String txt = String.format(IslandGameManager.localizeId(R.string.inapp_after_buy_alert_text), buildingLocName);
		String bt = IslandGameManager.localizeId(R.string.buttonOkText);
		
		AlertDialogHelper.show(ti, txt, bt, new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {				
				WarehouseDialog.setTab(0);
			}			
		});
	}
}
