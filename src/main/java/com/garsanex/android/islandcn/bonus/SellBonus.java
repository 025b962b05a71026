/*
 * Lets the player pick a building and sell it for a share of its primary cost. loadAsync stores
 * the callback and rate, then registers a "NotifySelectBuilding" listener. It then posts
 * "ActionSelectBuilding" with a filter that decides which buildings qualify and shows hints. When
 * a selection notification with a "placed" key arrives, sell checks the building again, pays out
 * through the building registry and calls onComplete. It then unregisters the listener and clears
 * the stored state, so one loadAsync serves one attempt. Buildings with enchants first go through
 * a confirmation dialog guarded by a stored counter.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class SellBonus implements RewardSource {
    @Override
    public String getName() {
        return "sellBonus";
    }

    @Override
    public void loadFrom(HashMap<String, Object> data) {

    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }

    /**
     * Fraction of the building's primary cost that is paid out. It is used both for the hint
     * amount and for collectProfit.
     */
    private double rate;
    private RewardCallback callback;
    private NotificationListener listener;
    /**
     * Last building the filter accepted. It only decides whether a rejected building shows the
     * error hint: once any building has matched, rejections stay silent.
     */
    private Building selectedBuilding;

    /**
     * The building comes from the notification, not from the filter, so canSell runs again here.
     * The cleanup below runs whether or not a sale happened, including for a null building or too
     * little energy. A refused sale therefore ends the session without onComplete.
     */
    private void sell(Building building) {
        if (building != null && canSell(building)) {
            BuildingController con = ServiceLocator.getSceneHost().getBuildingRegistry();
            // Without enough energy for demolition, nothing is paid and the callback is skipped,
            // but cleanup still follows.
            if (con.hasEnergyForDemolition(building)) {
                con.collectProfit(building, this.rate);

                if (this.callback != null) {
                    this.callback.onComplete();
                }
            }
        }

        NotificationCenter.getInstance().removeListener(this.listener);
        this.callback = null;
        this.listener = null;
        this.selectedBuilding = null;
    }

    /**
     * All five conditions must hold. The id test excludes "pearl_caravan" even when every other
     * check passes.
     */
    private boolean canSell(Building building) {
        return building.isSolid() && building.getState() != 2
                && building.getMoney2() == 0 && building.getMoney1() != 0 && !building.getId().equals("pearl_caravan");
    }

    @Override
    public void loadAsync(final HashMap<String, Object> params, RewardCallback callback) {
        this.callback = callback;

        // З бонуса спочатку, з провайдера по дефолту
        Number rate = (Number) params.get("rate");
        // The Number cast accepts either an integer or a floating value in params. The provider
        // value is used only when "rate" is absent, and it must then be numeric, or the cast
        // fails.
        this.rate = rate != null
                ? rate.doubleValue()
                : ((Number) ServiceLocator.getFallbackProvider().getValue("buildingSellRate")).doubleValue();

        // The selection code consults this filter per building. Besides answering, it updates
        // selectedBuilding and the on-screen hint as a side effect.
        final BuildPlacementLayer.BuildingFilter filter = new BuildPlacementLayer.BuildingFilter() {
            @Override
            public boolean matches(Building building) {
                boolean can = canSell(building);
                if (can) {
                    selectedBuilding = building;
                    // The cast truncates the payout shown: a primary cost of 333 at rate 0.5 gives
                    // 166.5, shown as 166.
                    String mes = String.format(IslandGameManager.localize("sellHint"), (int) (selectedBuilding.getPrimaryCost() * SellBonus.this.rate));
                    IslandScene.getInstance().getManager().showHint(mes);
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("sellError"));
                }
                return can;
            }
        };

        this.listener = new NotificationListener("NotifySelectBuilding") {
            @Override
            public void onNotification(Object sender, Object userData) {
                HashMap data = (HashMap) userData;

                if (data != null) {
                    final Building building = (Building) data.get("building");
                    // Only a notification carrying "placed" can lead to a sale. Without it, an
                    // enchanted building may still raise the warning dialog, but pressing Yes
                    // sells nothing.
                    final boolean containsKey = data.containsKey("placed");
                    // A value above zero means the enchant warning is already up. Further
                    // notifications for enchanted buildings are then ignored until a button resets
                    // the counter to 0.
                    final boolean sellWarningLock = CounterStorage.getInstance().getValue("sellBldWithEnchantAlertAlreadyShowed") > 0;
                    // A null building or one without enchants goes straight to sell when "placed"
                    // is present. sell tolerates null and still unregisters and clears state.
                    if (building == null || building.getEnchantNames().size() <= 0) {
                        if (containsKey) {
                            sell(building);
                        }
                    } else {
                        // While the lock is set, the notification is dropped, and the listener
                        // stays registered for the next selection.
                        if (!sellWarningLock) {
                            CounterStorage.getInstance().setValue((long) 1, "sellBldWithEnchantAlertAlreadyShowed");
                            String title = (IslandGameManager.localizeId(R.string.warningTitleText));
                            String message = (IslandGameManager.localizeId(R.string.sell_building_with_enchant_alert));
                            String btnText1 = (IslandGameManager.localizeId(R.string.buttonYesText));
                            String btnText2 = (IslandGameManager.localizeId(R.string.buttonNoText));
                            // Yes resets the counter only when the notification carried "placed".
                            // Otherwise the counter stays at 1 and later enchant warnings are
                            // suppressed.
                            AlertDialogHelper.show(title, message, btnText1, (new AlertDialogHelper.Callback() {
                                        @Override
                                        public void onClick() {
                                            if (containsKey) {
                                                sell(building);
                                                CounterStorage.getInstance().setValue((long) 0, "sellBldWithEnchantAlertAlreadyShowed");
                                            }
                                        }
                                    }), btnText2, (new AlertDialogHelper.Callback() {
                                        @Override
                                        public void onClick() {
                                            // Declining clears the selection but leaves the
                                            // listener and callback in place, so the player can
                                            // still pick another building in the same session.
                                            ServiceLocator.getSceneHost().clearSelection();
                                            CounterStorage.getInstance().setValue((long) 0, "sellBldWithEnchantAlertAlreadyShowed");
                                        }
                                    })
                            );
                        }
                    }
                }
            }
        };

        // The listener is added before the selection request is posted, so the resulting selection
        // notifications have somewhere to go.
        NotificationCenter.getInstance().addListener(this.listener);

        org.cocos2d.g.c.g().d().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShop().setVisible(true);
                IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("selectBuildingHint"));
                NotificationCenter.getInstance().postNotification("ActionSelectBuilding", null, filter);
            }
        });
    }

    @Override
    public int toInt(Object params) {
        return 0;
    }

    @Override
    public void setParam(Object p) {

    }
}
