/*
 * Uses a named item. Names starting with build_ open the building info dialog, while any other
 * name asks for confirmation and then applies the item's bonuses. The action always reports itself
 * as confirmable, and it reports its item name in place of the base name.
 */
package com.garsanex.android.islandcn.actions.impl;

import android.content.res.Resources;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.dialogs.BuildingInfoDialog;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;

public class UseItemAction extends BaseAction {
    private String itemName;
    private String title;

    @Override
    public void execute()
    {
        // A null item name makes execute do nothing.
        if (itemName != null)
        {
            if (itemName.startsWith("build_"))
            {
                // For build_farm the dialog receives farm as the building and build_farm as the
                // full item name.
                BuildingInfoDialog.showWithAction(itemName.substring("build_".length()), itemName);
            }
            else {
                final ResourceManager m = ServiceLocator.getSessionInfo().getResources();

                Resources res = c.g().b().getResources();

                String title = res.getString(R.string.warningTitleText);
                String packResource = res.getString(R.string.buttonUseText);
                String cancel = res.getString(R.string.buttonCancelText);
                String desc = m.getDescriptionText(itemName);
                // The dialog title is the generic warning title, and the description comes from
                // the resource manager for this item.
                AlertDialogHelper.show(title, desc, packResource, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        applyItem();
                    }
                }, cancel, null);
            }
        }
    }

    private void applyItem()
    {
        ResourceManager m = ServiceLocator.getSessionInfo().getResources();

        // An item without bonuses passes through the dialog but its confirm changes nothing.
        if (m.hasBonuses(itemName))
            m.applyBonuses(itemName);
    }

    public String getTitle() {
        return title;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isConfirmable() {
        return true;
    }

    @Override
    public String getName()
    {
        return itemName;
    }
}
