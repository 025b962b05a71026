/*
 * Keeps an in-memory list of GameEvent objects, creates them through the two addEvent overloads,
 * marks them with integer statuses and answers lookups by id, by getType name or by status. load
 * rebuilds the list from a saved map, and save writes back only the events whose status is 0, 5 or
 * 4. Most changes end in clear(), which only posts "NotificationEventsChanged" so listeners can
 * re-read the list. The constructor registers the instance with d_2 and finalize unregisters it;
 * the f_2 callback a(float) runs the expiry check. Lookups are linear scans in list order.
 */
package com.garsanex.android.islandcn.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.r.ItemRegistry;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.a.d_2;
import org.cocos2d.a.f_2;

public class EventManager implements ItemRegistry, f_2 {
    /**
     * Kept in insertion order: addEvent appends at the end, and load prepends while walking
     * backwards so the stored order is kept.
     */
    private ArrayList<GameEvent> events = new ArrayList<GameEvent>();

    public EventManager()
    {
        // Passes this twice, with 1.0f and false, to the same d_2 instance that finalize later
        // calls with this alone.
        d_2.a().a(this, this, 1.0f, false);
    }

    @Override
    protected void finalize() throws Throwable {
        d_2.a().a(this);
        super.finalize();
    }

    /**
     * Sets every event's status to 1 without posting, then empties the list. With withNotify false
     * updateNotification never posts, so the single notification comes from the final clear().
     */
    public void reset()
    {
        for (int i=0; i<events.size(); i++) {
            completeById(events.get(i).getId(), false);
        }

        events.clear();
        updateNotification(false);

        clear();
    }

    public void load(HashMap<String, Object> root)
    {
        // A null root or a root without "events" leaves the current list untouched and posts
        // nothing.
        if ((root == null) || (root.containsKey("events") == false)) {
            return;
        }

        events.clear();

        // Unchecked cast: a value under "events" that is not a list throws ClassCastException.
        ArrayList<HashMap<String, Object>> eventsData = (ArrayList<HashMap<String, Object>>) root.get("events");

        if (eventsData != null) {
            // Walks from the last entry and inserts each new event at index 0, so entries [A, B,
            // C] end up as [A, B, C].
            for (int i=eventsData.size()-1; i>=0; i--) {
                HashMap<String, Object> entry = eventsData.get(i);
                // Unboxing: a missing "eventId" throws NullPointerException and a non-Integer
                // value throws ClassCastException.
                int eventId = (Integer) entry.get("eventId");

                // Skips an entry whose eventId matches the getId of an event already added during
                // this load.
                if (getEvent(eventId) == null) {
                    GameEvent gameEvent = new GameEvent();
                    events.add(0, gameEvent);
                    gameEvent.updateFrom(entry);
                }
            }
        }

        clear();
    }

    public HashMap<String, Object> save()
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> eventsData = new ArrayList<HashMap<String, Object>>();

        for (GameEvent event : events) {
            // Events with status 1 are left out of the save. The two checks are exclusive, so each
            // kept event is written once.
            if ((event.getStatus() == 0) ||
                    event.getStatus() == 5) {
                eventsData.add(event.toMap());
            }

            if ((event.getStatus() == 4)) {
                eventsData.add(event.toMap());
            }


        }

        // The "events" key is always present, holding an empty list when nothing qualifies.
        result.put("events", eventsData);

        return result;
    }

    @Override
    public void clear()
    {
        // Leaves the list unchanged and only posts the change notification.
        NotificationCenter.getInstance().postNotification("NotificationEventsChanged", null, null);
    }

    @Override
    public void addEvent(int type, String name, long ttl, int tnt, boolean isWork, String eventImageUrl, HashMap<String, Object> params)
    {
        // drop any stored event with the same id first
        GameEvent gameEvent = new GameEvent(type);
        // The id used here comes from the GameEvent built from type alone. The removal happens
        // even when init then fails.
        removeExisting(gameEvent);

        boolean result = gameEvent.init(type, name, ttl, tnt, isWork, eventImageUrl, params, null, false);

        // When init returns false the event is dropped silently, with no analytics, no
        // notification and no save mark.
        if (result == true) {
            insertEvent(gameEvent);
            gameEvent.setStatus(0);

            Analytics.getInstance().logEvent("eas", "eventType", name);
            clear();

            ServiceLocator.getGameController().markSaveNeeded();
        }
    }

    @Override
    public void addEvent(int type, String name, long ttl, int tnt, boolean isWork, String eventImageUrl, HashMap<String, Object> params, HashMap<String, Object> conditionParams, boolean isNew)
    {
        // drop any stored event with the same id first
        GameEvent gameEvent = new GameEvent(type);
        removeExisting(gameEvent);

        boolean result = gameEvent.init(type, name, ttl, tnt, isWork, eventImageUrl, params, conditionParams, isNew);

        if (result == true) {
            insertEvent(gameEvent);

            // isNew picks status 5 instead of 0. Status 5 events are saved but are not returned by
            // the status-0 lookups.
            if (isNew) {
                gameEvent.setStatus(5);
            } else{
                gameEvent.setStatus(0);
            }

            Analytics.getInstance().logEvent("eas", "eventType", name);
            clear();

            ServiceLocator.getGameController().markSaveNeeded();
        }
    }

    @Override
    public void setCompleted(int eventId, boolean clearEvents)
    {
        GameEvent event = findById(eventId);

        // An unknown id is ignored. Status 1 excludes the event from the status-0 lookups and from
        // save.
        if (event != null) {
            event.setStatus(1);

            if (clearEvents) {
                clear();
            }
        }
    }

    @Override
    public void complete(int eventId)
    {
        setCompleted(eventId, true);
    }

    @Override
    public void decrement(int eventId)
    {
        // The id must be stored: for an unknown id findById returns null and getLifeCounter
        // throws. For example, a counter of 1 becomes 0 and completes the event, while 3 becomes 2
        // and nothing else happens.
        GameEvent event = findById(eventId);
        int lifeCounter = event.getLifeCounter();

        lifeCounter -= 1;
        event.setLifeCounter(lifeCounter);

        if (lifeCounter <= 0) {
            complete(eventId);
        }
    }

    /**
     * Returns a new list holding only events with the given status, sorted by activation time with
     * the largest first.
     */
    @Override
    public ArrayList<GameEvent> getEventsByType(int status)
    {
        ArrayList<GameEvent> result = new ArrayList<GameEvent>();

        for(GameEvent event : events) {
            if ((event.getStatus()) == status) {
                result.add(event);
            }
        }

        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByActivation((GameEvent)lhs, (GameEvent)rhs);
            }

            public int compareByActivation(GameEvent event1, GameEvent event2) {
                // The long difference is reduced to -1, 0 or 1 before negating, so it is never
                // truncated to int. For times 100 and 200 the difference is -100, the inner value
                // is -1 and the result is 1, so 100 sorts after 200.
                long comparison = event1.getActivationTime() - event2.getActivationTime();
                return -(comparison > 0 ? 1 : (comparison == 0 ? 0 : -1));
            }
        });

        return result;
    }

    @Override
    public GameEvent getEvent(int eventId)
    {
        return findById(eventId);
    }

    private void insertEvent(GameEvent gameEvent)
    {
        events.add(gameEvent);
    }

    private void removeExisting(GameEvent event)
    {
        GameEvent existing = findById(event.getId());

        if (existing != null) {
            // The event is marked 1 and the notification is posted while it is still in the list;
            // it is removed only afterwards.
            completeById(existing.getId(), true);
            events.remove(existing);
        }
    }

    @Override
    public void removeEvent(GameEvent gameEvent)
    {
        GameEvent existing = findById(gameEvent.getId());

        // The status is read from the argument, not from the stored event; unless it is 4, nothing
        // is removed.
        if ((existing != null) && (gameEvent.getStatus()) == 4) {
            completeById(existing.getId(), true);
            events.remove(existing);
        }
    }

    private void completeById(int eventId, boolean withNotify)
    {
        GameEvent event = findById(eventId);

        if (event != null) {
            event.setStatus(1);

            if (withNotify) {
                clear();
            }
        }
    }

    private GameEvent findById(int eventId)
    {
        for (GameEvent event : events) {
            if ((event.getId()) == eventId) {
                return event;
            }
        }
        return null;
    }

    /**
     * checkExpired is called on every event, because the loop does not stop at the first true.
     * Withholding the post still lets each event update itself.
     */
    private void updateNotification(boolean withNotify)
    {
        boolean hasExpired = false;

        for (int i=0; i<events.size(); i++) {
            if (events.get(i).checkExpired()) {
                hasExpired = true;
            }
        }

        if (withNotify && hasExpired) {
            clear();
        }
    }

    @Override
    public void a(float dt)
    {
        // dt is not used; each call runs the expiry check and posts only if some event reports
        // expiry.
        updateNotification(true);
    }

    @Override
    public int indexOfName(String name)
    {
        ArrayList<GameEvent> active = getEventsByType(0);

        for (GameEvent event : active) {
            if (event.getType().equals(name)) {
                // Returns 0 as a found flag, not as a position; only status-0 events are searched.
                return 0;
            }
        }

        return -1;
    }

    @Override
    public GameEvent findByName(String name)
    {
        // Searches every status and returns the first match in list order.
        for(GameEvent e : events) {
            if(e.getType().equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public ArrayList<GameEvent> getEventsByName(String name, boolean includeComplete)
    {
        ArrayList<GameEvent> result = new ArrayList<GameEvent>();
        // Status-0 matches come first and status-4 matches follow, each group newest first, so the
        // combined list is not sorted as a whole.
        ArrayList<GameEvent> active = getEventsByType(0);

        for (GameEvent event : active) {
            if (event.getType().equals(name)) {
                result.add(event);
            }
        }

        if (includeComplete) {
            ArrayList<GameEvent> complete = getEventsByType(4);

            for (GameEvent event : complete) {
                if (event.getType().equals(name)) {
                    result.add(event);
                }
            }
        }

        return result;
    }

    @Override
    public GameEvent findAnyByName(String name)
    {
        // Prefers a status-0 match over a status-4 one. Events with any other status are never
        // returned.
        ArrayList<GameEvent> active = getEventsByType(0);

        for (GameEvent event : active) {
            if (event.getType().equals(name)) {
                return event;
            }
        }

        ArrayList<GameEvent> complete = getEventsByType(4);

        for (GameEvent event : complete) {
            if (event.getType().equals(name)) {
                return event;
            }
        }

        return null;
    }

    @Override
    public GameEvent findActiveById(int eventId)
    {
        ArrayList<GameEvent> active = getEventsByType(0);

        for (GameEvent event : active) {
            if (event.getId() == eventId) {
                return event;
            }
        }

        return null;
    }

    /**
     * Ids of the active events, newest first, as the profile sent to the server lists them.
     */
    public ArrayList<Integer> getActiveIds()
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (GameEvent event : getEventsByType(0)) {
            ids.add(event.getId());
        }
        return ids;
    }

    public Object serialize()
    {
        ArrayList<HashMap<String, Object>> conditionsList = new ArrayList<HashMap<String, Object>>();
        // Returns only the condition maps of status-0 events, newest first; events whose
        // toConditionMap gives null are skipped.
        ArrayList<GameEvent> active = getEventsByType(0);

        for (int i=0; i < active.size(); i++) {
            if (i < active.size()) {
                HashMap<String, Object> conditionsMap = active.get(i).toConditionMap();

                if (conditionsMap != null) {
                    conditionsList.add(conditionsMap);
                }
            }
        }

        return conditionsList;
    }
}
