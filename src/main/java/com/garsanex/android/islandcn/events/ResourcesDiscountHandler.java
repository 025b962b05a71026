package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.ResourcesDiscountDialog;

import java.util.HashMap;

/**
 * Resource packs at a discount: the dialog lists options "packs"; its ignore button asks before
 * the event is dropped.
 */
public class ResourcesDiscountHandler extends EventAction implements EventHandler {

	public ResourcesDiscountHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName2() {
		return "resourcesDiscount";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_resources_discount.png";
	}

	@Override
	public void open() {
		ResourcesDiscountDialog.show(new ResourcesDiscountDialog.ActionCallback() {
			@Override
			public void execute() {
				showIgnoreWarning();
			}
		}, options, eventId);
	}
}
