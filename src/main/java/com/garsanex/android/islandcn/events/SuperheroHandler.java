/*
 * Opens the superhero dialog for the comic book store building. Its mode comes from asking the
 * scene host how many such buildings stand on the island, and status changes do nothing.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.SuperheroDialog;

import java.util.HashMap;

/**
 * Superhero event: until the comic book store stands on the island the window places it (mode -1),
 * afterwards it opens the store's window (mode 0).
 */
public class SuperheroHandler extends EventAction implements EventHandler {

	public SuperheroHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "superhero";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_superhero.png";
	}

	@Override
	public void open() {
		// Any count above zero, even several stores, gives mode 0; only a count of zero gives -1.
		int mode = ServiceLocator.getSceneHost().countBuildings("comic_book_store") > 0 ? 0 : -1;
		SuperheroDialog.show("comic_book_store", mode);
	}
}
