/*
 * Event handler for a building sold through in-app billing, plus static lookups the shop can call
 * by item id. Status 0 makes this instance the active one and registers it with PurchaseManager,
 * and status 1 or 2 undoes both. The static getters read only the active instance's product list.
 * onPurchased reacts only to product ids in that list; it then grants the building, completes the
 * event and shows an alert.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.dialogs.InappBuildingDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-app building event ("inapp_piaster_building"): a building sold through an in-app product,
 * with a discount or a bonus shown beside it. Options "building" names the building and
 * "products" lists the products by item id: {id, inappcode, discount, bonus}. The statics answer
 * for the active event; buying its product puts the building into the warehouse and completes
 * the event.
 */
public class ItemCatalog extends EventAction implements PurchaseManager.PurchaseListener, EventHandler {
	/**
	 * Only one handler is active at a time; a later activation replaces an earlier one.
	 */
	private static ItemCatalog active;

	public ItemCatalog(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "inapp_piaster_building";
	}

	@Override
	public void setStatus(int status) {
		if (status == 0) {
			active = this;
			// Removing first keeps a repeated status 0 from registering the same listener twice.
			PurchaseManager.getInstance().removeListener(this);
			PurchaseManager.getInstance().addListener(this);
		} else if (status == 1 || status == 2) {
			// An older handler that ends must not clear a newer one that has since become active.
			if (active == this) {
				active = null;
			}
			PurchaseManager.getInstance().removeListener(this);
		}
	}

	@Override
	public String getIconName() {
		return "events/event_inapp_building.png";
	}

	@Override
	public void open() {
		InappBuildingDialog.show(getSecondsLeft(), getBuilding(), options);
	}

	private String getBuilding() {
		return (String) options.get("building");
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> findProduct(int itemId) {
		ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) options.get("products");
		if (products != null) {
			for (HashMap<String, Object> product : products) {
				if (CommonUtils.toInt(product.get("id")) == itemId) {
					return product;
				}
			}
		}
		return null;
	}

	private static HashMap<String, Object> activeProduct(int itemId) {
		return active != null ? active.findProduct(itemId) : null;
	}

	/**
	 * The in-app product of the item, or null when no active event sells it.
	 */
	public static String getProductId(int itemId) {
		HashMap<String, Object> product = activeProduct(itemId);
		return product != null ? (String) product.get("inappcode") : null;
	}

	public static int getDiscountPercent(int itemId) {
		HashMap<String, Object> product = activeProduct(itemId);
		// Example: with no active event, or with an item not in its list, the discount is 0.
		return product != null ? CommonUtils.toInt(product.get("discount")) : 0;
	}

	public static int getBonusAmount(int itemId) {
		HashMap<String, Object> product = activeProduct(itemId);
		return product != null ? CommonUtils.toInt(product.get("bonus")) : 0;
	}

	/**
	 * False when no event is active or when building is null.
	 */
	public static boolean contains(String building) {
		return active != null && building != null && building.equals(active.getBuilding());
	}

	/**
	 * Opens the event's window when the building is the one on sale; false otherwise.
	 */
	public static boolean tryShowItem(String building) {
		if (contains(building)) {
			// contains has just checked that active is set.
			active.open();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean sellsProduct(String productId) {
		ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) options.get("products");
		if (products != null) {
			for (HashMap<String, Object> product : products) {
				if (productId.equals(product.get("inappcode"))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onPurchased(String id, String orderId, long purchaseTime, String developerPayload, String purchaseToken, String signature) {
		// Purchases of other products reach this listener too and are ignored.
		if (getBuilding() != null && sellsProduct(id)) {
			Building building = ServiceLocator.getSceneHost().createBuilding(getBuilding());
			ServiceLocator.getStatsStore().moveOutOfWarehouse(building, false);
			AchievementManager.getInstance().addToCounter(1L, "count_buy_building_offer");
			// "windowBlocked" is removed after a success, just as it is after a failure.
			options.remove("windowBlocked");
			// Completion comes after the building is handed over, so the reward is in place before
			// the event closes.
			eventManager.complete(eventId);

			String title = IslandGameManager.localizeId(R.string.inapp_after_buy_alert_title);
			// The localized building name fills the alert text's format slot.
			String text = String.format(IslandGameManager.localizeId(R.string.inapp_after_buy_alert_text), IslandGameManager.localize(getBuilding()));
			AlertDialogHelper.show(title, text, IslandGameManager.localizeId(R.string.buttonOkText), null);
		}
	}

	@Override
	public void onPurchaseStarted(String id) {
	}

	@Override
	public void onPurchaseFailed() {
		options.remove("windowBlocked");
	}
}
