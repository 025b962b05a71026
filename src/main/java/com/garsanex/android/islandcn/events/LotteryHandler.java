/*
 * Event handler for the lottery while tickets sell, and base class of the two later lottery
 * stages, which only change open. createCallback wires the lotto window's buttons: the two panels
 * buy the ticket at index 0 or 1, ignore calls the inherited showIgnoreWarning, and share posts
 * options "fbText". setStatus does nothing in any stage.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.Purchases;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.dialogs.LottoDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lottery while tickets are on sale: the lotto window counts down to the draw. Its two panels buy
 * the simple and the cool ticket (the first two products of the "tickets" purchases); a bought
 * ticket is stored by the game manager as product type 3.
 */
public class LotteryHandler extends EventAction implements EventHandler {

	public LotteryHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "lottery";
	}

	@Override
	public void setStatus(int status) {
	}

	@Override
	public String getIconName() {
		return "events/event_lottery.png";
	}

	@Override
	public void open() {
		LottoDialog.show(createCallback(), getSecondsLeft(), false, options);
	}

	/**
	 * Protected so the subclasses reuse the same buttons; each call builds a new callback that
	 * reads the current options.
	 */
	protected LottoDialog.Callback createCallback() {
		return new LottoDialog.Callback() {
			@Override
			public void onPanel1() {
				buyTicket(0);
			}

			@Override
			public void onPanel2() {
				buyTicket(1);
			}

			@Override
			public void onIgnore() {
				showIgnoreWarning();
			}

			@Override
			public void onShare() {
				SocialSharing.shareFacebookText((String) options.get("fbText"));
			}
		};
	}

	private void buyTicket(int index) {
		ArrayList<Object> tickets = Purchases.getInstance().getTickets();
		// Example: when only one ticket product is listed, the second panel does nothing.
		if (index >= tickets.size()) {
			return;
		}
		// Connectivity is checked before billing availability, as for the other in-app offers.
		if (ServiceLocator.getNetworkSender().isConnected()) {
			PurchaseManager purchaseManager = PurchaseManager.getInstance();
			if (purchaseManager.isAvailable()) {
				// The ticket product id is taken from the purchase list, not from the options.
				purchaseManager.purchase((String) tickets.get(index));
			} else {
				// The network is up but billing is not available, so the player sees the billing
				// error.
				String caption = org.cocos2d.g.c.a.getString(R.string.error);
				String button = org.cocos2d.g.c.a.getString(R.string.buttonCloseText);
				AlertDialogHelper.show(caption, IslandGameManager.localizeId(R.string.google_play_unavailable), button, null);
			}
		} else {
			// Without a connection nothing is bought, and a connection error is shown instead.
			String caption = org.cocos2d.g.c.a.getString(R.string.errorConnection);
			String button = org.cocos2d.g.c.a.getString(R.string.buttonCloseText);
			AlertDialogHelper.show(caption, org.cocos2d.g.c.a.getString(R.string.networkErrorTextPurchaseWindow), button, null);
		}
	}
}
