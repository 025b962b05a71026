/*
 * Builds the resource tab's list: the held resources that are not items, then every recipe. As in
 * the item tab, the refresher built last is kept in a static field so reload() rebuilds it in
 * place, and refresh() clears the list first so each call replaces it.
 */
package com.garsanex.android.islandcn.dialogs.actions.refreshers;

import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.actions.Action;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.actions.impl.ClaimAction;
import com.garsanex.android.islandcn.actions.impl.RecipeStudyAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;

/**
 * The warehouse's resource tab (1): the resources held (the cell shows the count, a tap their
 * info) and the recipes, which are studied from here. Items of the item tab, hidden resources and
 * resources at zero are left out.
 */
public class ResourceRefresher implements Action {
    private static ResourceRefresher current;

    private ArrayList<BaseAction> actions = new ArrayList<BaseAction>();

    /**
     * The first page is 0; the tab shows all its cells on one page.
     */
    public ResourceRefresher(int page) {
        current = this;
        refresh();
    }

    public static void reload() {
        if (current != null) {
            current.refresh();
        }
    }

    @Override
    public ArrayList<BaseAction> getActions() {
        return actions;
    }

    @Override
    public void refresh() {
        actions.clear();
        ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
        for (String type : resources.getResourceTypes()) {
            long count = resources.getCount(type);
            // The negated isItem check keeps every item resource out of this tab, since the item
            // tab lists exactly those.
            if (count <= 0 || !resources.isKnownResource(type) || resources.isHidden(type) || BuildingRefresher.isItem(resources, type)) {
                continue;
            }
            ClaimAction action = new ClaimAction();
            action.setName(type);
            action.setDescription(resources.getIconPath(type));
            // The resource count travels in the action's timestamp field.
            action.setTimestamp(count);
            actions.add(action);
        }
        // Recipes are listed whatever their count.
        for (String recipe : resources.getRecipeNames()) {
            RecipeStudyAction action = new RecipeStudyAction();
            action.setName(recipe);
            // An unknown recipe resource gets no icon path; its cell is still added.
            if (resources.isKnownResource(recipe)) {
                action.setDescription(resources.getIconPath(recipe));
            }
            actions.add(action);
        }
    }
}
