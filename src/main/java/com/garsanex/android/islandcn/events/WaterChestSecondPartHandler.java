/*
 * Shows a water chest dialog with four texts localized from the "waterChest2ndPart" keys and the
 * seconds left. Confirming the dialog asks the game controller to switch islands asynchronously.
 * The texts are localized again on every open, and the handler does nothing on status changes.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.dialogs.WaterChestDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * Added by the city map in the last two hours of the second island part's time. The window counts
 * down, and its button repairs the second part.
 */
public class WaterChestSecondPartHandler extends EventAction implements EventHandler {

	public WaterChestSecondPartHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "waterChest2ndPart";
	}

	@Override
	public void setStatus(int status) {
	}

	@Override
	public String getIconName() {
		return "events/event_waterChest.png";
	}

	@Override
	public void open() {
		WaterChestDialog.show(IslandGameManager.localize("waterChest2ndPart_title"),
				IslandGameManager.localize("waterChest2ndPart_text"),
				IslandGameManager.localize("waterChest2ndPart_text2"),
				IslandGameManager.localize("waterChest2ndPart_button"),
				getSecondsLeft(), new WaterChestDialog.WaterChestListener() {
					@Override
					public void onConfirmed() {
						// The switch is requested only from onConfirmed, so opening the window
						// alone changes nothing.
						ServiceLocator.getGameController().switchIslandAsync(true);
					}
				});
	}
}
