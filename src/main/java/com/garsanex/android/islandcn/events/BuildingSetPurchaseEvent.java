/*
 * Offers a set of buildings listed under the "buildings" option. On status 0 it merges each listed
 * building's settings into the stored settings at once, and again on every "NotifyMapLoaded"
 * notification, and it also listens for "ActionBuildingBuy". On status 1 or 2 it clears the
 * storage registry and removes both listeners. open passes the raw list to BuySetDialog, and a
 * click on this object shows the ignore warning.
 */
package com.garsanex.android.islandcn.events;

import android.view.View;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BuySetDialog;
import com.garsanex.android.islandcn.building.Building;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BuildingSetPurchaseEvent extends EventAction implements View.OnClickListener, EventHandler {
	private NotificationListener buildingBuyListener;
	private NotificationListener mapLoadedListener;
	
	public BuildingSetPurchaseEvent(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	protected void finalize() throws Throwable {
		NotificationCenter.getInstance().removeListener(buildingBuyListener);
		super.finalize();
	}

	@Override
	public String getName() {
		return "purchaseSet";
	}
	
	// Copies the event's building settings over the stored ones
	@SuppressWarnings("unchecked")
	private void applyBuildingOverrides() {		
		ArrayList<HashMap<String, Object>> buildings = null;
		try {
			// Only the cast to ArrayList is checked at run time. If the option holds another type,
			// the method returns without changing anything.
			buildings= (ArrayList<HashMap<String, Object>>)options.get("buildings");
		} catch( Exception e) {
			return;
		}	
		
		Iterator<HashMap<String,Object>> buildingsIT = buildings.iterator();
		while(buildingsIT.hasNext()) {
			HashMap<String, Object> obj = buildingsIT.next();
			String name = (String) obj.get("name");
			HashMap<String, Object> originalSettings = ServiceLocator.getStorageRegistry().getBuilding(name); 
			
			// A listed building with no stored settings is skipped rather than created.
			if(originalSettings == null) {
				continue;
			}

			Iterator<String> settingsIT = obj.keySet().iterator();			
			while(settingsIT.hasNext()) {
				String key = settingsIT.next();
				Object value = obj.get(key);

				// An existing key is overwritten only when the new value has the same runtime
				// class. For example, a stored Integer stays if the event supplies a String. Keys
				// the store lacks are added with any type, and the "name" entry is copied like any
				// other key.
				if(originalSettings.containsKey(key)) {
					Object originalValue = originalSettings.get(key);
					if(value.getClass().equals(originalValue.getClass()))
						originalSettings.put(key, value);
				} else {
					originalSettings.put(key, value);
				}
			}
		}		
	}
	
	private void resetBuildingCache() {
		ServiceLocator.getStorageRegistry().clear();	
	}
	
	@Override
	public void setStatus(int status) {
		if(status == 0) {
			buildingBuyListener = new NotificationListener("ActionBuildingBuy") {
				@Override
				public void onNotification(Object from, Object data) {
					onBuildingBought(data);
				}
			};
			
			mapLoadedListener = new NotificationListener("NotifyMapLoaded") {
				@Override
				public void onNotification(Object from, Object data) {
					applyBuildingOverrides();
				}
			};
			
			NotificationCenter.getInstance().addListener(buildingBuyListener);
			NotificationCenter.getInstance().addListener(mapLoadedListener);
			// The overrides are applied right away as well as on map load, so they are merged even
			// when no map-loaded notification follows.
			applyBuildingOverrides();
		} else if(status == 1 || status == 2) {		
			resetBuildingCache();
			NotificationCenter.getInstance().removeListener(buildingBuyListener);
			NotificationCenter.getInstance().removeListener(mapLoadedListener);
		}
	}
	
	@Override
	public String getIconName() {
		return "events/event_buildings_back_2.png";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void open() {	
		String ti = (String) options.get("title");
		String txt = (String) options.get("text");

		ArrayList<HashMap<String, Object>> buildings = null;
		try {
			// This is the same checked cast as in applyBuildingOverrides: a value that is not a
			// list aborts without showing the dialog.
			buildings = (ArrayList<HashMap<String, Object>>)options.get("buildings");
		} catch( Exception e) {
			return;
		}	
		
		BuySetDialog.show(ti, txt, this, buildings);		
	}
	
	public void onBuildingBought(Object data) {
		Building buyed = (Building) data;
	}

	@Override
	public void onClick(View v) {
		showIgnoreWarning();
	}
}
