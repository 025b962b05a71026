/*
 * Final lottery stage: open reuses the base callback and passes no time left with the flag true,
 * where the sale stage and the waiting stage pass false.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.LottoDialog;

import java.util.HashMap;

/**
 * Lottery after the draw: the lotto window lists the winners of options "winners".
 */
public class LotteryResultHandler extends LotteryHandler {

	public LotteryResultHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "lotteryResult";
	}

	@Override
	public void open() {
		LottoDialog.show(createCallback(), 0, true, options);
	}
}
