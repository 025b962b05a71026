/*
 * Offers one building named by the "building" option. open shows a shop dialog: its confirm click
 * goes through onClick and onConfirm to applyBuilding, and its other button shows the ignore
 * warning. While status 0 is in effect, a listener on "ActionBuildingBuy" watches purchases. When
 * the bought building's id equals the option, it adds one to the "count_buy_building_offer"
 * achievement counter and deactivates the event. Status 1 or 2 removes that listener.
 */
package com.garsanex.android.islandcn.events;

import android.view.View;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.dialogs.ResourcesInfoDialog;
import com.garsanex.android.islandcn.dialogs.ShopInfoDialog;
import com.garsanex.android.islandcn.building.Building;

import java.util.HashMap;

public class BuildingPurchaseEvent extends EventAction implements View.OnClickListener, EventHandler {
	private NotificationListener buildingBuyListener;
	
	public BuildingPurchaseEvent(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	protected void finalize() throws Throwable {
		NotificationCenter.getInstance().removeListener(buildingBuyListener);
		super.finalize();
	}

	@Override
	public String getName() {
		return "purchaseBuilding";
	}
	
	@Override
	public void setStatus(int status) {
		if(status == 0) {
			// Each status 0 call creates a new listener and the field keeps only the latest one,
			// so the removal on status 1 or 2 reaches only that one.
			buildingBuyListener = new NotificationListener("ActionBuildingBuy") {
				@Override
				public void onNotification(Object from, Object data) {
					onBuildingBought(data);
				}
			};
			
			NotificationCenter.getInstance().addListener(buildingBuyListener);

		} else if(status == 1 || status == 2) {		
			NotificationCenter.getInstance().removeListener(buildingBuyListener);
		}
	}
	
	@Override
	public String getIconName() {
		return "events/event_buildings_back.png";
	}

	@Override
	public void open() {	
		ShopInfoDialog.show((String)options.get("title"), (String)options.get("text"), (String)options.get("building"), this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				showIgnoreWarning();
			}
		});
	}
	
	public void onConfirm() {
		applyBuilding();
	}
	
	private void applyBuilding() {
		String buildingName = (String)options.get("building");
		if(buildingName != null) {
			// The dialog depends on the stored settings. A non-empty "resources" map shows the
			// resources dialog. Otherwise the simple building dialog opens only when ItemCatalog
			// does not contain the name, so a catalog item with no resources opens nothing.
			HashMap<String, Object> settings2  = ServiceLocator.getStorageRegistry().getBuilding(buildingName);
			
			if(settings2.get("resources") != null && ((HashMap<String,Object>)settings2.get("resources")).size() > 0) {
				ResourcesInfoDialog.show(buildingName);	
			} else if (!ItemCatalog.contains(buildingName)) {
				BuildingInfoDialog.showSimple(buildingName);	
			}
		}
	}
	
	public void onBuildingBought(Object data) {
		// The cast throws ClassCastException if the notification carries anything other than a
		// Building. A null payload is ignored.
		Building buyed = (Building) data;
		
		if(buyed != null) {
			String checkBuildingName= (String)options.get("building");
			
			if(checkBuildingName!= null && buyed.getId().equals(checkBuildingName)) {
				AchievementManager.getInstance().addToCounter(1L,"count_buy_building_offer");	
				deactivate();
			}
		}
	}

	@Override
	public void onClick(View v) {
		onConfirm();
	}
}
