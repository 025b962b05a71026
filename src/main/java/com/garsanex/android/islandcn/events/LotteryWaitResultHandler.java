/*
 * Waiting lottery stage: open reuses the base callback and passes 0 seconds with the flag false,
 * so it differs from the sale stage only in the time left it gives.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.LottoDialog;

import java.util.HashMap;

/**
 * Lottery after the sale has closed and before the draw: the lotto window opens in its finished
 * state, with the share panel.
 */
public class LotteryWaitResultHandler extends LotteryHandler {

	public LotteryWaitResultHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "lotteryWaitResult";
	}

	@Override
	public void open() {
		LottoDialog.show(createCallback(), 0, false, options);
	}
}
