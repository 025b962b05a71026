/*
 * Opens the recipe dialog for the action's named recipe and attaches a confirm step that depends
 * on the recipe's state. A locked recipe can be learned only once the craft building achievement
 * counter is positive. An unlocked one opens the craft window on the craft building. Study time
 * has no field of its own: it is read from and written to the session's ResourceManager as the
 * recipe count under the action's name.
 */
package com.garsanex.android.islandcn.actions.impl;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.buildings.CraftBuilding;
import com.garsanex.android.islandcn.dialogs.CraftItemWindow;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.r.ServiceLocator;

public class RecipeStudyAction extends BaseAction {

    /**
     * Reads through ServiceLocator on every call, so the value matches the resource manager's
     * current recipe count.
     */
    public long getStudyTime()
    {
        final ResourceManager m = ServiceLocator.getSessionInfo().getResources();
        return m.getRecipeCount(getName());
    }

    public void setStudyTime(long newStudyTime) {
        final ResourceManager m = ServiceLocator.getSessionInfo().getResources();
        m.setRecipeCount(getName(),newStudyTime);
    }

    @Override
    public void execute()
    {
        final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

        // The achievement counter is consulted only after quest_craft_building is finished; before
        // that reg is 0, so CRoCB is false and learning is refused with a warning.
        long reg = ServiceLocator.getFriendList().isQuestFinished("quest_craft_building")? AchievementManager.getInstance().getCounter("count_now_craft_building") : 0L;

        final boolean CRoCB = reg > 0;
        final String name = getName();

        boolean recipe = resourceManager.isRecipeUnlocked(name);

        // Stays null when the recipe is unlocked but no craft building exists, so the dialog then
        // gets no confirm callback.
        WindowUtils.Callback infoCB = null;
        if(!resourceManager.isRecipeUnlocked(getName())){
            final boolean capLimit = CRoCB;
            infoCB = new WindowUtils.Callback() {
                @Override
                public void onConfirm() {
                    if (capLimit) {
                        resourceManager.learnRecipe(name, 0L);
                        AlertDialogHelper.show(IslandGameManager.localizeId(R.string.gratsTitleText),
                                String.format(IslandGameManager.localizeId(R.string.recipe_studying_completed_text),
                                        IslandGameManager.localize(name+"_product_text")),
                                IslandGameManager.localizeId(R.string.buttonOkText), null);
                    }
                    else
                    {
                        AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText),
                                IslandGameManager.localizeId(R.string.no_craft_building_alert),
                                IslandGameManager.localizeId(R.string.buttonOkText), null);
                    }
                }
            };
        }
        else
        {
            final CraftBuilding craft = (CraftBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("craft_building");
            if(craft != null)
            {
                infoCB = new WindowUtils.Callback() {
                    @Override
                    public void onConfirm() {
                        NotificationCenter.getInstance().postNotification("ActionHideWarehouse", null, null);
                        // ActionHideWarehouse is posted before the window opens; the first
                        // argument is the building's upgrade level plus 5, so upgrade level 2
                        // passes 7.
                        CraftItemWindow.showWithSelection( resourceManager.getCraftableEnchants(craft.getUpgradeLevel()+4+1, true, true), craft, name );
                    }
                };
            }
        }

        // recipe was captured before any callback could run, so the dialog shows the unlock state
        // as it was when execute started.
        WindowUtils.showRecipeDialog(name, recipe, infoCB);
    }

}
