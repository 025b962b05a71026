/*
 * Wraps one event id and its options, and acts on the event through the item registry from
 * ServiceLocator. activate starts the stored GameEvent, deactivate completes it, and
 * getSecondsLeft reads its end time. showIgnoreWarning opens a two-step confirmation, and the
 * event is marked completed only when both dialogs are confirmed.
 */
package com.garsanex.android.islandcn.events;

import android.app.Activity;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ItemRegistry;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class EventAction {

    protected int eventId;
    protected HashMap<String, Object> options;
    protected ItemRegistry eventManager;
    
    /**
     * The registry is looked up once here and reused by activate, deactivate and getSecondsLeft.
     */
    public EventAction(int eventId, HashMap<String, Object> options) {
        this.eventId = eventId;
        this.options = options;
        eventManager = ServiceLocator.getItemRegistry();
    }
    
    /**
     * GameEvent.activate changes only a manually activated event; any other event is left as it
     * is.
     */
    public void activate() {
        eventManager.getEvent(eventId).activate();
    }

    public void deactivate() {
        eventManager.complete(eventId);
    }

    /**
     * Seconds until the event ends: its end time is in seconds and is compared with the clock
     * divided by 1000. Negative once the end has passed.
     */
    protected long getSecondsLeft() {
        return eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis() / 1000;
    }
    
    /**
     * The first dialog's yes button leads to the second dialog. The no buttons have no callback,
     * so they only close the dialog.
     */
    public void showIgnoreWarning() {
		Activity activity = org.cocos2d.g.c.g().b();

		String title = activity.getString(R.string.warningTitleText);
		String message = activity.getString(R.string.ignoreEventWarning1);
		String positive = activity.getString(R.string.buttonYesText); 
		String negative = activity.getString(R.string.buttonNoText);

		AlertDialogHelper.Callback positiveCallback = new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				showSecondWarning();
			}
		};

		AlertDialogHelper.show(title, message, positive, positiveCallback, negative, null, null, true);
	}

    private void showSecondWarning() {
		Activity activity = org.cocos2d.g.c.g().b();

		String title = activity.getString(R.string.warningTitleText);
		String message = activity.getString(R.string.ignoreEventWarning2);
		String positive = activity.getString(R.string.ignoreText);
		String negative = activity.getString(R.string.buttonCancelText);

		AlertDialogHelper.Callback positiveCallback = new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				ignoreEvent();
			}
		};

		AlertDialogHelper.show(title, message, positive, positiveCallback, negative, null, null, true);
	}

	/**
	 * Reached only through the second dialog's positive button.
	 */
	private void ignoreEvent() {
		ServiceLocator.getItemRegistry().setCompleted(eventId, true);
    }
}
