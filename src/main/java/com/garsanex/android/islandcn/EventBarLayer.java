/*
 * Builds a column of tappable event buttons from the item registry's displayable events of types 0
 * and 4, one slot below another from the top, and keeps their remaining-time labels current
 * through a(float). The constructor works out how many slots fit, builds the buttons, and
 * subscribes to "NotificationEventsChanged", which rebuilds the whole column. While the layer is
 * entered, placement and removal notifications slide the column off to the left with hideEvents
 * and back with showEvents. A button's tag is its index in events, and expirationLabels maps event
 * ids to labels, so rebuildEvents must rebuild both together.
 */
package com.garsanex.android.islandcn;

import android.graphics.Bitmap;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.graphics.DisplaySetup;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ItemRegistry;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.SchedulerLayer;
import com.garsanex.android.islandcn.windows.AllEventsWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.d_2;
import org.cocos2d.a.f_2;
import org.cocos2d.a.f.m;
import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;
import org.cocos2d.e.b;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.d;
import org.cocos2d.g.j;
import org.cocos2d.l.e;
import org.cocos2d.l.g;
import org.cocos2d.opengl.h;

public class EventBarLayer extends b implements f_2 {
    /**
     * Slot count from computeMaxVisible; when there are more events than this, the last slot
     * becomes a "more" button instead of showing an event.
     */
    private int maxVisibleEvents;
    org.cocos2d.f.a_2 eventMenu;
    /**
     * Keyed by event id; a(float) refreshes only the labels registered here, and rebuildEvents
     * clears it before recreating the buttons.
     */
    private HashMap<Integer, d> expirationLabels;
    /**
     * Type-0 events come first, then type-4 events; a button's tag is its index here, so
     * onEventIconClicked relies on this order staying as it was built.
     */
    private ArrayList<GameEvent> events;
    private final g winSize;    
    private NotificationListener notificationListener;
    /**
     * Extra nodes keyed by event id; addEventItem attaches one to its event's button, hideEvents
     * hides them and showEventIcons shows them again.
     */
    private HashMap<Integer, org.cocos2d.g.g> iconNodes;
    /**
     * Cleared by hideEvents and by placing a building during the tutorial; only showEvents sets it
     * again.
     */
    private boolean tapEnabled = true;
    private float screenDensity;
    private final float padding = 10;
    NotificationListener actionListeners[];
    
    public EventBarLayer() {
        screenDensity = c.g().b().getResources().getDisplayMetrics().density;
        winSize = c.g().h();
        expirationLabels = new HashMap<Integer, d>();
        iconNodes = new HashMap<Integer, org.cocos2d.g.g>();
        events = new ArrayList<GameEvent>();
        
        // The rebuild is not run directly from the notification but handed over inside a callback
        // that receives a GL10.
        notificationListener = new NotificationListener("NotificationEventsChanged") {
            public void onNotification(Object sender, Object data) {
                h.a().a(new h.a_2() {
                    public void a(GL10 gl) {
                        rebuildEvents();
                    }
                });
            }
        };
        
        // This listener lives from construction until cleanup. The actionListeners below are
        // attached only between onEnter and onExit.
        NotificationCenter.getInstance().addListener(notificationListener);
        // Must come before rebuildEvents, which reads maxVisibleEvents.
        computeMaxVisible();
        rebuildEvents();
        d_2.a().a(this, this, 1.0f, false);
        
        // Created here but registered only in onEnter and removed in onExit; those methods use
        // indexes 0 to 5, so the array must keep exactly six entries.
        actionListeners = new NotificationListener[] {
            new NotificationListener("ActionPlaceOk") {
                public void onNotification(Object sender, Object data) {
                    showEvents(true);
                }
            },
            new NotificationListener("ActionPlaceCancel") {
                public void onNotification(Object sender, Object data) {
                    showEvents(true);
                }
            },
            new NotificationListener("ActionPlaceRoad") {
                public void onNotification(Object sender, Object data) {
                    hideEvents(true);
                }
            },
            new NotificationListener("ActionPlaceBuilding") {
                public void onNotification(Object sender, Object data) {
                    // During the tutorial the column stays on screen and only taps are blocked;
                    // ActionPlaceOk or ActionPlaceCancel then call showEvents, which turns taps
                    // back on.
                    if (Tutorial.getInstance().isCompleted())
                        hideEvents(true);
                    else
                        tapEnabled = false;
                }
            },
            new NotificationListener("ActionRelocateBuilding") {
                public void onNotification(Object sender, Object data) {
                    hideEvents(true);
                }
            },
            new NotificationListener("ActionRemoveStuff") {
                public void onNotification(Object sender, Object data) {
                    hideEvents(true);
                }
            },
        };
    }
    
    private void computeMaxVisible() {
        // rebuildEvents repeats the same topY formula; the two must match for the slot count to
        // fit the layout.
        final float topY = winSize.b - padding/2 - 35 * screenDensity;
        // Example with winSize.b = 800, screenDensity = 2 and getDensityScale() = 1: topY = 800 -
        // 5 - 70 = 725, and (725 - 80) / (2 * 106) = 3.04, which truncates to 3 slots. A result of
        // 0 or less makes rebuildEvents add no buttons.
        maxVisibleEvents = (int)((topY - 80 * DisplaySetup.getDensityScale()) / (screenDensity * 106));
    }
    
    @Override
    protected void finalize() throws Throwable {
        // finalize runs only when the garbage collector reclaims the object, at no fixed time;
        // cleanup removes the same listener when the layer is cleaned up.
        NotificationCenter.getInstance().removeListener(notificationListener);
        d_2.a().b(this);
        
        super.finalize();
    }
    
    private void loadEvents() {
        ItemRegistry ir = ServiceLocator.getItemRegistry();

        ArrayList<GameEvent> ongoingEvents = ir.getEventsByType(0);
        // Clearing first makes a reload replace the list completely, so events that are no longer
        // displayable drop out.
        events.clear();
        for (GameEvent ev: ongoingEvents) {
            if (ev.isDisplayable())
                events.add(ev);
        }

        for (GameEvent ev: ir.getEventsByType(4)) {
            if (ev.isDisplayable())
                events.add(ev);
        }
    }
    
    private void rebuildEvents() {
        // Labels of the old buttons are dropped before those buttons are removed, so a(float) does
        // not keep updating detached labels.
        expirationLabels.clear();
        
        removeAllChildren(true);
        
        loadEvents();
        // With no displayable events, the layer is left with no children at all.
        if (events.isEmpty())
            return;
        
        eventMenu = new SchedulerLayer();
        eventMenu.setPosition(0, 0);
        eventMenu.setAnchorPoint(0, 0);
        
        float topY = winSize.b - padding/2 - 35 * screenDensity;
        
        boolean anyHasNew = false;
        float posY = topY;
        // Example with 5 events and maxVisibleEvents 3: slots 0 and 1 show events 0 and 1, slot 2
        // becomes the "more" button, and events 3 and 4 are only checked for isNew. With 3 or
        // fewer events, no slot is a "more" button.
        for (int i = 0; i < Math.min(events.size(), maxVisibleEvents); i++) {
            boolean is_last = (events.size() > maxVisibleEvents && i == maxVisibleEvents-1);
            // the last slot turns into a "more" button; it gets the badge if any hidden event is new
            if (is_last)
                for (int j = i + 1; j < events.size() && !anyHasNew; j++) {
                     GameEvent cur_event = events.get(j);
                     if (cur_event.isNew())
                         anyHasNew = true;
                }
            // The returned value is the top of the next slot. A skipped event leaves posY as it
            // was.
            posY = addEventItem(posY, i, is_last, anyHasNew);
        }
        
        if (eventMenu.getChildren() != null) {
            this.addChild(eventMenu);
            // Fills the labels at once instead of waiting for the next refresh.
            a(0f);
        }
    }
    
    /**
     * Builds the button for events[level] with its tag set to level, and returns the posY for the
     * next slot below it. Returns posY unchanged and adds nothing when the event has no icon or
     * the background asset cannot be opened.
     */
    protected float addEventItem(float posY, int level, boolean show_more, boolean anyHasNew) {
        GameEvent event = events.get(level);
        
        float gap = 4 * screenDensity;
        
        Bitmap icon = event.getIcon();
        if (icon == null)
            return posY;
        
        // With a "customIcon" option, the event icon itself is the button face, and no bar icon,
        // time label or new badge is added.
        boolean has_custom_icon = event.getOptions().containsKey("customIcon");
        
        Bitmap back_icon;
        if (!has_custom_icon) {
            try {
                InputStream is = c.a.getAssets().open("events/event_back.png");
                back_icon = CommonUtils.decodeBitmap(is);
            } catch (IOException ioe) {
                return posY;
            }
        } else {
            back_icon = icon;
        }
        
        j normal = new j(back_icon, null);
        j selected = new j(back_icon, null);
        
        f item = f.a(normal, selected, null, new Callback() {
            public void invoke(Object obj) {
                onEventIconClicked(obj);
            }
        }, "invoke");
        
        item.setTag(level);
        // Anchored at its top-left corner, so posY is the top edge of this slot.
        item.setAnchorPoint(0, 1.0f);
        item.setPosition(padding, posY);
        eventMenu.addChild(item);

        if (!has_custom_icon) {
            j bar_icon = new j(icon, null);
            bar_icon.setAnchorPoint(0, 0);
            bar_icon.setPosition(3, 24);
            item.addChild(bar_icon);

            int bar_w = (int)normal.getContentSize().a;
            // Half the background width centres the label; for "more", half the arrow width is
            // taken off so that label and arrow are centred together.
            int text_w = bar_w / 2;

            String text;
            org.cocos2d.l.j text_color;
            j arrow = null;
            if (show_more) {
                text = c.g().b().getString(R.string.moreWord);
                text_color = org.cocos2d.l.j.a(100, 50, 11);
                arrow = new j("events/moreevents_arrow.png");
                arrow.setAnchorPoint(0, 0);
                text_w -= arrow.getContentSize().a / 2;
            } else {
                text_color = org.cocos2d.l.j.a(87, 41, 0);
                // getTimeEnd is compared with the current time in whole seconds; for example, an
                // end 1000 seconds away gives seconds = 1000 for TimeFormatter.
                int seconds = (int)(event.getTimeEnd() - System.currentTimeMillis()/1000);
                text = TimeFormatter.format(seconds, true);
                if (text.length() <= 0)
                    text = " ";
                // Status 4 replaces the countdown with the short expired text; a(float) applies
                // the same override on each refresh.
                if (event.getStatus() == 4) {
                    text = IslandGameManager.localize("eventExpiredShort");
                }
            }

            org.cocos2d.g.g text_node = org.cocos2d.g.g.node();
            d label = d.a(text, "DroidSansMono", 13, 1);

            int x = (int)(text_w - label.getContentSize().a / 2);

            label.a(text_color);
            label.setAnchorPoint(0, 0);
            label.setPosition(x, 15 - (int) (label.getContentSize().b / 2));
            // Labels of disabled events start hidden; after that, a(float) sets their visibility
            // on each refresh.
            label.setVisible(show_more || event.isEnabled());

            text_node.addChild(label);
            item.addChild(text_node);

            if (arrow != null) {
                int label_arrow_w = (int)(label.getContentSize().a + arrow.getContentSize().a);
                x += label.getContentSize().a + 2;
                arrow.setPosition(x, 15 - (int)(arrow.getContentSize().b/2));
                text_node.addChild(arrow);
                // shrink label and arrow together so they fit into the bar
                if (label_arrow_w > 55) {
                    // Example: label_arrow_w = 70 gives scale 55/70 ≈ 0.786, and the node shifts
                    // right by round(70 * 0.214 / 2) = round(7.5) = 8, half the width lost to the
                    // shrink.
                    float scale = 55.0f / label_arrow_w;
                    text_node.setPosition(Math.round(label_arrow_w * (1.0f - scale) / 2), 0);
                    text_node.setScale(scale);
                }
            }

            // The "more" label is not registered, so a(float) never replaces it with a countdown.
            if (!show_more)
                expirationLabels.put(new Integer(event.getId()), label);

            // On the "more" button, the badge stands for any hidden new event; on an ordinary
            // button anyHasNew is false, because rebuildEvents sets it only at the last slot.
            if (event.isNew() || anyHasNew) {
                j new_badge = j.c("events/new_event_badge.png");
                new_badge.setAnchorPoint(0.5f, 0.5f);
                new_badge.setPosition(normal.getContentSize().a - 17, normal.getContentSize().b - 15);
                new_badge.runAction(org.cocos2d.a.a.d.a(v.a(u.b(0.25f, 1.1f), u.b(0.25f, 0.9f))));
                // Tag 1 lets onEventIconClicked remove the badge once the event is opened.
                new_badge.setTag(1);
                item.addChild(new_badge);
            }
        }
        
        // Content size is unscaled, and the next line scales the button by screenDensity, so the
        // on-screen height is size * screenDensity; for example, height 50, density 2 and gap 8
        // lower posY by 108.
        posY -= item.getContentSize().b * screenDensity + gap;
        item.setScale(screenDensity);
        
        org.cocos2d.g.g iconNode = iconNodes.get(event.getId());
        if (iconNode != null)
            item.addChild(iconNode);
        
        return posY;
    }
    
    public void onEventIconClicked(Object obj) {
        if (tapEnabled) {
            org.cocos2d.g.g sender = (org.cocos2d.g.g)obj;
            int level = sender.getTag();
            
            // Tags never exceed maxVisibleEvents - 1, so this matches only the last slot of an
            // overflowing list, which opens the full list.
            if (level >= maxVisibleEvents-1 && events.size() > maxVisibleEvents) {
                AllEventsWindow.show();
            } else {
                ItemRegistry ir = ServiceLocator.getItemRegistry();
                // The tag is checked against the current list, and the event is fetched again by
                // id; if the registry no longer has it, the click does nothing.
                if (level < events.size()) {
                    GameEvent e = events.get(level);
                    GameEvent event = ir.getEvent(e.getId());
                    if (event != null) {
                        event.setNew(false);
                        sender.removeChildByTag(1, true);
                        event.getHandler().open();
                    }
                }
            }
        }
    }
    
    // refreshes the remaining-time labels
    public void a(float delta) {
        // Each refresh reads the event by id from the registry; labels whose id the registry no
        // longer knows are left as they are.
        for (Integer evId: expirationLabels.keySet()) {
            d label = expirationLabels.get(evId);
            GameEvent event = ServiceLocator.getItemRegistry().getEvent(evId);
            if (event != null && label != null) {
                // Disabled events and a timeEnd of 0 hide the label instead of showing a
                // countdown.
                boolean is_secret = !event.isEnabled() || event.getTimeEnd() == 0;
                label.setVisible(!is_secret);
                if (!is_secret) {
                    int seconds = (int)(event.getTimeEnd() - System.currentTimeMillis()/1000);
                    String text = TimeFormatter.format(seconds, true);
                    // An empty formatted time leaves the previous text in place.
                    if (text != null && text.length() > 0) {
                        org.cocos2d.g.g node = label.getParent();
                        if (node != null) {
                            // The label sits in text_node inside the button, so this grandparent
                            // is the button, and half its width is the centre used when it was
                            // built.
                            node = node.getParent();
                            if (node != null) {
                                int x = (int) (node.getContentSize().a / 2);
                                label.a(text);
                                if (event.getStatus() == 4)
                                    label.a(IslandGameManager.localize("eventExpiredShort"));
                                label.setPosition((int) (x - label.getContentSize().a / 2), 15 - (int) (label.getContentSize().b / 2));
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void moveLayer(e dest, boolean smooth) {
        if (smooth) {
            // Stopping the running actions first keeps an earlier smooth move from running
            // alongside this one when hide and show follow quickly.
            stopAllActions();
            runAction(m.b(0.5f, dest));
        } else {
            setPosition(dest);
        }
    }
    
    public void hideEvents(boolean smooth) {
        tapEnabled = false;
        // Cancels a pending showEventIcons from an earlier showEvents, so icons do not reappear
        // while the column is hidden.
        unscheduleAllSelectors();
        if (eventMenu != null && eventMenu.getChildren() != null) {
            for (org.cocos2d.g.g button : eventMenu.getChildren()) {
                org.cocos2d.f.b menuItem = (org.cocos2d.f.b)button;
                // The same a(boolean) call that showEvents makes with true.
                menuItem.a(false);
            }
            
            for (org.cocos2d.g.g node : iconNodes.values()) {
                node.setVisible(false);
            }
        }
        
        // Slides the column 200 * screenDensity to the left of its home position (0, 0).
        moveLayer(e.c(-200 * screenDensity, 0), smooth);
    }

    public void showEvents(boolean smooth) {
        unscheduleAllSelectors();
        if (eventMenu != null && eventMenu.getChildren() != null) {
            for (org.cocos2d.g.g button : eventMenu.getChildren()) {
                org.cocos2d.f.b menuItem = (org.cocos2d.f.b)button;
                menuItem.a(true);
            }

            // One-shot: the callback unschedules itself, so showEventIcons runs once, 0.5 seconds
            // after this call, while the slide from moveLayer is under way.
            schedule(new f_2() {
                public void a(float dt) {
                    unschedule(this);
                    showEventIcons();
                }
            }, 0.5f);
        }
        
        moveLayer(e.c(0, 0), smooth);

        // Taps come back at once, before the delayed icon reveal.
        tapEnabled = true;
    }
    
    public void onEnter() {
        NotificationCenter center = NotificationCenter.getInstance();
        center.addListener(actionListeners[0]);
        center.addListener(actionListeners[1]);
        center.addListener(actionListeners[2]);
        center.addListener(actionListeners[3]);
        center.addListener(actionListeners[4]);
        center.addListener(actionListeners[5]);
        
        super.onEnter();
    }
    
    public void onExit() {
        NotificationCenter center = NotificationCenter.getInstance();
        center.removeListener(actionListeners[0]);
        center.removeListener(actionListeners[1]);
        center.removeListener(actionListeners[2]);
        center.removeListener(actionListeners[3]);
        center.removeListener(actionListeners[4]);
        center.removeListener(actionListeners[5]);
        
        super.onExit();
    }

    /** The scene that holds the layer is replaced: the listener added in the constructor goes. */
    @Override
    public void cleanup() {
        NotificationCenter.getInstance().removeListener(notificationListener);
        super.cleanup();
    }

    public void removeEventIcon(int eventIdentifier) {
        org.cocos2d.g.g icon = iconNodes.get(eventIdentifier);
        if (icon != null) {
            // Removing it from the map as well keeps later rebuilds from reattaching it to a new
            // button.
            icon.removeFromParentAndCleanup(true);
            iconNodes.remove(eventIdentifier);
        }
    }

    protected void showEventIcons() {
        for (org.cocos2d.g.g icon: iconNodes.values()) {
            icon.setVisible(true);
        }
        // Refreshes the labels at once, then calls d_2 with the same arguments the constructor
        // used.
        a(0f);

        d_2.a().a(this, this, 1.0f, false);
    }
}
