/*
 * Rebuilds the item tab's action list from the session's resources on each refresh: first the
 * items, then the certificates, then the tickets, in the order the resource manager returns them.
 * The last refresher built is kept in a static field, so reload() can rebuild that tab's list in
 * place. isItem decides which resources belong here, and the resource tab uses its negation.
 */
package com.garsanex.android.islandcn.dialogs.actions.refreshers;

import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.actions.Action;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.actions.impl.RollAction;
import com.garsanex.android.islandcn.actions.impl.TicketAction;
import com.garsanex.android.islandcn.actions.impl.TimedAction;
import com.garsanex.android.islandcn.actions.impl.UseItemAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;

/**
 * The warehouse's item tab (2): bonus items (rolls, enchants, buffs, confetti), chests, the
 * building certificates and the lottery tickets.
 */
public class BuildingRefresher implements Action {
    /**
     * The refresher built last, set in the constructor; reload() acts only on it.
     */
    private static BuildingRefresher current;

    private ArrayList<BaseAction> actions = new ArrayList<BaseAction>();

    /**
     * The first page is 0; the tab shows all its cells on one page.
     */
    public BuildingRefresher(int page) {
        current = this;
        refresh();
    }

    public static void reload() {
        if (current != null) {
            current.refresh();
        }
    }

    /**
     * Items are the resources used from the item tab: those with bonuses, confetti and chests.
     */
    static boolean isItem(ResourceManager resources, String type) {
        // ResourceRefresher skips exactly the resources this returns true for, so each resource
        // goes to one of the two tabs and never to both.
        return resources.hasBonuses(type) || resources.getSubtype(type).equals("confetti") || resources.getType(type).equals("chest");
    }

    @Override
    public ArrayList<BaseAction> getActions() {
        return actions;
    }

    @Override
    public void refresh() {
        // Clearing first makes each refresh replace the list, not append to it.
        actions.clear();
        ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
        for (String type : resources.getResourceTypes()) {
            long count = resources.getCount(type);
            // A resource appears only when it is held, known, not hidden and counts as an item.
            if (count <= 0 || !resources.isKnownResource(type) || resources.isHidden(type) || !isItem(resources, type)) {
                continue;
            }
            // A chest becomes a TimedAction that carries the count in its expiry field; every
            // other item becomes a RollAction that carries it as the quantity.
            if (resources.getType(type).equals("chest")) {
                TimedAction action = new TimedAction();
                action.setName(type);
                action.setDescription(resources.getIconPath(type));
                action.setExpiry(count);
                actions.add(action);
            } else {
                RollAction action = new RollAction();
                action.setName(type);
                action.setLabel(resources.getNameKey(type));
                action.setDescription(resources.getIconPath(type));
                action.setQuantity(count);
                actions.add(action);
            }
        }
        for (String cert : resources.getCertTypes()) {
            long count = resources.getCertCount(cert);
            // A certificate at zero is left out, and the count is shown as the cell's title text.
            if (count <= 0) {
                continue;
            }
            UseItemAction action = new UseItemAction();
            action.setItemName(cert);
            action.setTitle(String.valueOf(count));
            action.setDescription(resources.getCertIconPath(cert));
            actions.add(action);
        }
        // Tickets are listed without a count check, one cell per order id.
        for (String orderId : resources.getTicketIds()) {
            TicketAction action = new TicketAction();
            action.setName((String) resources.getTicket(orderId).get("productId"));
            action.setDescription(resources.getTicketIconPath(orderId));
            Object number = resources.getTicket(orderId).get("number");
            // A ticket without a number shows an empty number.
            action.setTicketNumber(number != null ? String.valueOf(number) : "");
            actions.add(action);
        }
    }
}
