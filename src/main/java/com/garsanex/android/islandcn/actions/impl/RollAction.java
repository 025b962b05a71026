/*
 * Uses an inventory item according to its subtype. An item with bonuses goes through a Use dialog
 * for the roll subtype, or the enchant dialog for subtypes containing enchant, or else is applied
 * straight away unless it is a buff. An item without bonuses reacts only when its subtype is
 * confetti. Each confirmed path posts ActionHideWarehouse before applying bonuses or showing
 * confetti.
 */
package com.garsanex.android.islandcn.actions.impl;

import android.content.res.Resources;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;

public class RollAction extends BaseAction {
    private  long quantity;

    @Override
    public void execute()
    {
        final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();


        if(resourceManager.hasBonuses(getName()))
        {
            // Checks run in order: exact roll first, then any subtype containing enchant, so a
            // subtype such as roll_enchant lands in the enchant branch.
            if(resourceManager.getSubtype(getName()).equals("roll")) {

                String title = resourceManager.getLocalizedName(getName());

                Resources res = c.g().b().getResources();

                String packResource = res.getString(R.string.buttonUseText);
                String cancel = res.getString(R.string.buttonCancelText);
                String desc = resourceManager.getDescriptionText(getName());

                // When canAdd is false the item can still be used; the dialog only appends the
                // rollApplyWarning text to the description.
                if ( ! resourceManager.canAdd(getName()) )
                {
                    String warning = res.getString(R.string.rollApplyWarning);
                    desc += " " + warning;
                }

                // On confirm, ActionHideWarehouse is posted first and the bonuses are applied
                // after it.
                AlertDialogHelper.show(title, desc, packResource, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        NotificationCenter.getInstance().postNotification("ActionHideWarehouse", null, null);
                        resourceManager.applyBonuses(getName());
                    }
                }, null, null);

            }
            else if(resourceManager.getSubtype(getName()).contains("enchant"))
            {
                WindowUtils.showEnchantDialog(getName(), false, new WindowUtils.Callback() {
                    @Override
                    public void onConfirm() {
                        // Enchants need player level 5 or higher at confirm time; a level 4 player
                        // gets the short restriction warning and nothing is applied.
                        if (ServiceLocator.getSessionInfo().getLevel() >= 5) {
                            NotificationCenter.getInstance().postNotification("ActionHideWarehouse", null, null);
                            resourceManager.applyBonuses(getName());
                        } else {
                            AlertDialogHelper.showWarning(R.string.enchant_level_restriction_short_alert);
                        }
                    }
                });
            }
            else if(!resourceManager.getSubtype(getName()).equals("buff"))
            {
                // Any other subtype except buff is applied at once with no dialog; a buff subtype
                // does nothing here.
                resourceManager.applyBonuses(getName());
            }
        }
        else
        {
            // Without bonuses only confetti items respond; every other subtype falls through with
            // no effect.
            if(resourceManager.getSubtype(getName()).equals("confetti"))
            {
                String title = resourceManager.getLocalizedName(getName());

                Resources res = c.g().b().getResources();

                String packResource = res.getString(R.string.buttonUseText);
                String cancel = res.getString(R.string.buttonCancelText);
                String desc = resourceManager.getDescriptionText(getName());

                AlertDialogHelper.show(title, desc, packResource, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        NotificationCenter.getInstance().postNotification("ActionHideWarehouse", null, null);
                        resourceManager.showConfetti();
                    }
                }, cancel, null);
            }
        }
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long newQuantity) {
        quantity = newQuantity;
    }

    /**
     * Rolls skip the confirmation step, the same as the base class default.
     */
    @Override
    public boolean isConfirmable() {
        return false;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
