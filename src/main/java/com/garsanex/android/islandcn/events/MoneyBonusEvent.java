/*
 * Sells a discounted money pack as a timed event and completes the event once that pack is bought.
 * open() reads the pack's money amount and product code from the event options, records the amount
 * in the game controller's piastre purchase map under that code, then shows a sale dialog. The
 * dialog's buy button checks the network and billing availability before starting the purchase.
 * The instance listens to PurchaseManager from construction until setStatus(1) or setStatus(2),
 * and a purchase of the configured product completes the event.
 */
package com.garsanex.android.islandcn.events;

import android.util.Log;

import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.SuperSaleDialog2;

import java.util.HashMap;

public class MoneyBonusEvent extends EventAction implements PurchaseManager.PurchaseListener, EventHandler {
	/**
	 * Registration happens at construction, so purchase callbacks arrive even before open() is
	 * called; status 0 leaves the listener in place.
	 */
	public MoneyBonusEvent(int eventId0, HashMap<String, Object> options0) {
		super(eventId0, options0);
		PurchaseManager.getInstance().addListener(this);
	}


	@Override
	public String getName() {
		return "moneyBonusPack";
	}

	@Override
	public String getIconName() {
		return "event9.png";
	}

	@Override
	public void setStatus(int status) {
		switch (status) {
			case 0: {
				break;
			}
			case 1:
			case 2: {
				String inAppCode = (String)options.get("inappcode");
				if (inAppCode != null && inAppCode.length() > 0) {
				}
				PurchaseManager.getInstance().removeListener(this);
				break;
			}
		}
	}

	@Override
	public void	open() {
		String inAppCode = (String)options.get("inappcode");
		if (inAppCode != null && inAppCode.length() > 0) {
			Log.e("money", "" + String.valueOf(options.get("money2").getClass()));
			int money = 0;
			// The money2 option may be a String, Integer or Long; any other type leaves money at
			// 0.
			if (options.get("money2") instanceof String)
				money = Integer.parseInt((String)options.get("money2"));
			else if (options.get("money2") instanceof Integer)
				money = (Integer)options.get("money2");
			else if (options.get("money2") instanceof Long)
				money = ((Long)options.get("money2")).intValue();
			// Keyed by product code: options with inappcode X and money2 "500" store X -> 500.
			ServiceLocator.getGameController().getPiastrePurchases().put(inAppCode, money);
			startPurchase();
		}
	}

	public void startPurchase(){
		int money = 0;
		if (options.get("money2") instanceof String)
			money = Integer.parseInt((String)options.get("money2"));
		else if (options.get("money2") instanceof Integer)
			money = (Integer)options.get("money2");
		else if (options.get("money2") instanceof Long)
			money = ((Long)options.get("money2")).intValue();

		// sale is read with the same type handling as money2 and defaults to 0.
		int sale = 0;
		if (options.get("sale") instanceof String)
			sale = Integer.parseInt((String)options.get("sale"));
		else if (options.get("sale") instanceof Integer)
			sale = (Integer)options.get("sale");
		else if (options.get("sale") instanceof Long)
			sale = ((Long)options.get("sale")).intValue();

		final String inAppCode = (String)options.get("inappcode");
		
		// Time left until the event's end, e.g. an end of 1000 and a current time of 940 gives 60;
		// the cast drops any fraction, and the value goes negative once the end has passed.
		long time = (long)(eventManager.getEvent(eventId).getTimeEnd() - TimeManager.getTime());
		Log.e ("time", time + "");

		SuperSaleDialog2.show(money, sale, time, new SuperSaleDialog2.BuyListener() {
            @Override
            public void onBuy() {
                // Network is checked before billing, and each failure shows its own alert without
                // starting a purchase.
                if (ServiceLocator.getNetworkSender().isConnected()) {
                    PurchaseManager purchaseManager = PurchaseManager.getInstance();
                    if (purchaseManager.isAvailable()) {
                        purchaseManager.purchase(inAppCode);
                        ServiceLocator.getGameController().onPurchaseStarted(inAppCode);
                    } else {
                        String caption = org.cocos2d.g.c.a.getString(R.string.error);
                        String button = org.cocos2d.g.c.a.getString(R.string.buttonCloseText);
                        String msg = IslandGameManager.localizeId(R.string.google_play_unavailable);
                        AlertDialogHelper.show(caption, msg, button, null);
                    }
                } else {
                    String caption = org.cocos2d.g.c.a.getString(R.string.errorConnection);
                    String button = org.cocos2d.g.c.a.getString(R.string.buttonCloseText);
                    String msg = org.cocos2d.g.c.a.getString(R.string.networkErrorTextPurchaseWindow);
                    AlertDialogHelper.show(caption, msg, button, null);
                }
            }
        });
	}
	
	@Override
	public void onPurchased(String productId, String eventName, long time, String displayName, String openId,
			String purchaseReceipt) {
		// Every successful purchase is routed through onPurchaseCompleted; the other parameters
		// are unused.
		onPurchaseCompleted(productId);		
	}

	@Override
	public void onPurchaseStarted(String productId) {
	}

	public void onPurchaseCompleted(String productId) {
		String inAppCode = (String)options.get("inappcode");
		// The listener hears about every product, so only a match with the configured code
		// completes this event; productId must be non-null.
		if(inAppCode != null && productId.equals(inAppCode)) {
            eventManager.complete(eventId);
        }
	}
	
	@Override
	public void onPurchaseFailed() {
        // Failures carry no product id, so any failed purchase while this listener is registered
        // shows this alert.
        String caption = org.cocos2d.g.c.a.getString(R.string.error);
        String button = org.cocos2d.g.c.a.getString(R.string.buttonCloseText);
        String msg = org.cocos2d.g.c.a.getString(R.string.networkErrorText);
        AlertDialogHelper.show(caption, msg, button, null);
	}
}
