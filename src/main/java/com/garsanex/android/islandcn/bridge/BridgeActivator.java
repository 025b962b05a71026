/*
 * Drives the bridge quest chain as a QuestListener, reacting to setEnabled, setText and
 * checkCondition calls from quest code. Depending on the active quest it times builder badges on
 * staff bubbles, spawns beach invaders, activates or upgrades the bridge, starts the architect
 * quest, or charges money for condition shortcuts. Badge timing is kept both in staffAddTime and
 * in the quest's stored "_staffAddTime" value. The pending flag stops a second badge from being
 * posted while one still waits for its click. Invader spawning adds per-type live counts to the
 * persistent achievement counters so that, within this instance, live plus finished deals stay
 * within each type's limit.
 */
package com.garsanex.android.islandcn.bridge;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.Walker;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.ArchitectAction;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.condition.Condition;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.dialogs.DonateDialog;
import com.garsanex.android.islandcn.dialogs.HireDialog;
import com.garsanex.android.islandcn.dialogs.ResourceSliderDialog;
import com.garsanex.android.islandcn.dialogs.TouristDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.buildings.BridgeBuilding;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.units.InvaderWalker;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one bridge and its island. The title, name, subtitle and avatar are fixed and isActive
 * always returns false, so the real work happens in the enable, text and condition callbacks.
 */
public class BridgeActivator implements QuestListener {

    /**
     * One invader kind. name is both the resource the player hands over and the badge image
     * suffix, and amount is how much of it is taken. limit caps finished deals plus live invaders,
     * and damage is negated and passed to tryUseActionEnergy. spawned counts walkers that
     * currently carry this type and is not stored anywhere.
     */
    private static class InvaderType {
        String name;
        String counterKey;
        int amount;
        int limit;
        int damage;
        int spawned = 0;
    }

    private BridgeBuilding bridge;
    private CityMap island;
    /**
     * True while a badge posted through collectProfits waits for its click. The click callback
     * resets it, so until then setEnabled posts no further badge.
     */
    private boolean pending = false;
    /**
     * Epoch millis after which the next builder badge may appear. A value of 0 means it has not
     * yet been read from the quest, and setEnabled(false) sets it back to 0 so the stored value is
     * loaded again.
     */
    private long staffAddTime;
    private ArrayList<InvaderType> invaderTypes;

    private boolean paused = false;

    public BridgeActivator(CityMap island, BridgeBuilding bridge) {
        this.bridge = bridge;
        this.island = island;
        this.staffAddTime = 0;
        // The list is built per instance, so the spawned counts belong to this activator only.
        invaderTypes = createInvaderTypes();
    }

    /**
     * The three limits add up to 45 (20 + 15 + 10), the same number the beach invader counter is
     * compared with in setEnabled and spawnInvaders.
     */
    private ArrayList<InvaderType> createInvaderTypes() {
        ArrayList<InvaderType> types = new ArrayList<InvaderType>();
        InvaderType shell = new InvaderType();
        shell.name = "shell";
        shell.amount = 20;
        shell.counterKey = "counter_bridge_upgrade1_3_invader_shell";
        shell.limit = 20;
        shell.damage = 5;
        types.add(shell);
        InvaderType pearl = new InvaderType();
        pearl.name = "pearl";
        pearl.amount = 10;
        pearl.counterKey = "counter_bridge_upgrade1_3_invader_pearl";
        pearl.limit = 15;
        pearl.damage = 5;
        types.add(pearl);
        InvaderType goldenRing = new InvaderType();
        goldenRing.name = "golden_ring";
        goldenRing.amount = 5;
        goldenRing.counterKey = "counter_bridge_upgrade1_3_invader_golden_ring";
        goldenRing.limit = 10;
        goldenRing.damage = 5;
        types.add(goldenRing);
        return types;
    }

    @Override
    public String getTitleText() {
        return "bridge";
    }

    @Override
    public String getName() {
        return org.cocos2d.g.c.g().b().getString(R.string.islanderName);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getAvatarPath() {
        return "islanderAvatar.png";
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            bridge.showBadge();
        } else {
            bridge.removeBadge();
        }
    }

    /**
     * Writes the time to both the field and the quest, so that an instance whose field is still 0
     * can read it back in setEnabled.
     */
    private void saveStaffAddTime(long time, Quest quest){
        staffAddTime = time;
        quest.putStoredValue("_staffAddTime", staffAddTime);
    }



    /**
     * When enabled, at most one of three branches runs, tried in order. The first handles builder
     * badges for quest_bridge_repair1 up to 40 hires. The second handles starred builder badges
     * for quest_bridge_upgrade2_2 in city 0 up to 5 hires. The third clears the invaders once 45
     * beach deals are counted. When disabled, the badge is removed and the timer is reset.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            bridge.playBadgeAnimation();

            // At exactly 40 hires the helmet badge is cleared instead of a new one being posted.
            // Above 40 this branch is skipped and the next else-if is tried.
            if (ServiceLocator.getFriendList().isQuestActive("quest_bridge_repair1") &&
                    AchievementManager.getInstance().getCounter("count_bridge_upgrade1_1_employ_builder") <= 40) {
                if (AchievementManager.getInstance().getCounter("count_bridge_upgrade1_1_employ_builder") == 40) {
                    ServiceLocator.getSceneHost().getStaffManager().clearStaffBadge(4, "badge_helmet.png");
                } else {
                    final Quest quest = ServiceLocator.getFriendList().getQuest("quest_bridge_repair1");
                    Object storedValue = quest.getStoredValue("_staffAddTime");
                    // The stored time is read only while the field is 0, so a value set in memory
                    // is not replaced by the stored one.
                    if (staffAddTime == 0 && storedValue != null){
                        staffAddTime = (Long)storedValue;
                    }

                    // collectProfits returns false when no free level-4 bubble exists. pending
                    // then stays false, and a later setEnabled call tries again.
                    if (System.currentTimeMillis() > staffAddTime && !pending) {
                        pending = BridgeHelper.collectProfits(4, "badge_helmet.png", 1, new BridgeHelper.Callback(){
                            @Override
                            public void call(){
                                AchievementManager.getInstance().addToCounter(1, "count_bridge_upgrade1_1_employ_builder");
                                // The next builder badge becomes due 20 minutes after this click:
                                // 20 * 60 * 1000 = 1,200,000 ms.
                                saveStaffAddTime(System.currentTimeMillis() + 20 * 60 * 1000, quest);
                                pending = false;
                            }
                        });
                    }
                }
            } else if (ServiceLocator.getSceneHost().getCityIndex() == 0 && ServiceLocator.getFriendList().isQuestActive("quest_bridge_upgrade2_2") &&
                    AchievementManager.getInstance().getCounter("count_bridge_upgrade2_2_employ_builder") <= 5) {
                if (AchievementManager.getInstance().getCounter("count_bridge_upgrade2_2_employ_builder") == 5) {
                    ServiceLocator.getSceneHost().getStaffManager().clearStaffBadge(4, "badge_helmet_with_star.png");
                } else {
                    final Quest quest = ServiceLocator.getFriendList().getQuest("quest_bridge_upgrade2_2");
                    Object storedValue = quest.getStoredValue("_staffAddTime");
                    if (staffAddTime == 0 && storedValue != null){
                        staffAddTime = (Long)storedValue;
                    }
                    if (System.currentTimeMillis() > staffAddTime && !pending) {
                        pending = BridgeHelper.collectProfits(4, "badge_helmet_with_star.png", 1, new BridgeHelper.Callback(){
                            @Override
                            public void call() {
                                AchievementManager.getInstance().addToCounter(1, "count_bridge_upgrade2_2_employ_builder");
                                // The next badge is due 12 to 36 hours after the click: a fixed 12
                                // hours plus a random 0 to 24 hours. For example, a random value
                                // of 0.5 gives 12 h + 12 h = 24 h.
                                long delay = (long) (Math.random() * 24 * 60 * 60 * 1000);
                                saveStaffAddTime(delay + (System.currentTimeMillis() + 12 * 60 * 60 * 1000), quest);
                                pending = false;
                            }
                        });
                    }
                }
            } else if (ServiceLocator.getFriendList().isQuestActive("quest_bridge_upgrade1_3") &&
                    AchievementManager.getInstance().getCounter("count_bridge_upgrade1_3_beach_invader") >= 45) {
                // Once 45 deals are counted, all walkers grouped under bridge_invader are taken
                // off the map.
                ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("bridge_invader");
            }
        } else {
            bridge.removeBadge();
            staffAddTime = 0;
        }
    }

    @Override
    public void setIcon(String iconPath) {

    }

    /**
     * Dispatches quest stage commands by their text. Unknown commands are ignored, and activating
     * the bridge first removes any invaders.
     */
    @Override
    public void setText(String text, String text2) {
        if (text.equals("activateBridge")) {
            removeInvaders();
            bridge.activate();
        } else if (text.equals("upgradeBridge")) {
            // level stays -1 when text2 has no "upgrade" or its digit cannot be parsed. For
            // example, "quest_bridge_upgrade2_2" yields the substring "2".
            int level = -1;
            try {
                if (text2.contains("upgrade")) {
                    // The stage level is the third character from the end
                    level = Integer.parseInt(text2.substring(text2.length() - 3, text2.length() - 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bridge advances a stage only when the quest stage is not below its current
            // upgrade level. Otherwise only an error is logged.
            if (level >= bridge.getUpgradeLevel()) {
                bridge.nextStage();
            } else {
                Log.e("BridgeActivator", "QuestStage > bridge level");
            }
        } else if (text.equals("unloadInvaders")) {
            // Invaders are spawned only while map 0 is shown.
            if (ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
                spawnInvaders("count_bridge_upgrade1_3_beach_invader");
            }
        } else if (text.equals("recalcEnergy")) {
            bridge.resetEnergyCount();
        } else if (text.equals("architectCheck")) {
            checkArchitect();
        }
    }

    /**
     * Acts only on map 1 while the architect quest is unfinished. The quest is started, and its
     * counters reset and recorded, only if it is not already active. An ArchitectAction visitor is
     * added on every call that passes the first check.
     */
    private void checkArchitect() {
        boolean notHired;
        if (ServiceLocator.getGameController().getCurrentMapIndex() == 1) {
            notHired = !ServiceLocator.getFriendList().isQuestFinished("quest_bridge_upgrade3_3_architect");
        } else {
            notHired = false;
        }

        if (notHired) {
            if (!ServiceLocator.getFriendList().isQuestActive("quest_bridge_upgrade3_3_architect")) {
                ServiceLocator.getFriendList().startQuest("quest_bridge_upgrade3_3_architect");
                // The hire counter starts from 0 each time the quest is started.
                AchievementManager.getInstance().setCounter(0, "count_bridge_upgrade3_3_architect_hired");
                ArrayList<String> toMove = new ArrayList<String>();
                Quest questDesc = ServiceLocator.getFriendList().getQuest("quest_bridge_upgrade3_3_architect");
                // Remember how many of each required building existed before the architect was hired
                for (QuestCondition condition : questDesc.getConditions()) {
                    if (condition.getRequirementType().equals("building")) {
                        int count = (int) AchievementManager.getInstance().getCounter("count_total_" + condition.getRequirementKey());
                        // For example, the key "house" copies count_total_house into
                        // count_bridge_upgrade3_3_house_before_architect.
                        AchievementManager.getInstance().setCounter(count, "count_bridge_upgrade3_3_" + condition.getRequirementKey() + "_before_architect");
                    }
                }
            }
            CityMap cityMap = bridge.getGrid();
            cityMap.getStaffManager().addVisitor(new ArchitectAction(cityMap, this));
        }
    }

    /**
     * Gives a walker a random type that still has room and turns its click into a deal dialog. If
     * every type is full, the walker is removed and destroyed instead. After a successful deal the
     * same walker is assigned again, so one walker can go through several deals.
     */
    private void spawnInvader(final InvaderWalker invader, final String counterKey) {
        InvaderType type = null;
        // Pick a random invader type that is still below its limit
        Collections.shuffle(invaderTypes);
        for (int i = 0; i < invaderTypes.size(); ++i) {
            type = invaderTypes.get(i);
            // Room counts finished deals plus walkers carrying the type. For example, pearl with
            // 12 deals and 3 live walkers gives 15, which is not below 15, so pearl is skipped.
            long count = AchievementManager.getInstance().getCounter(type.counterKey) + type.spawned;
            if (count < type.limit) {
                break;
            } else {
                type = null;
            }
        }

        if (type != null) {
            final InvaderType chosen = type;
            type.spawned++;
            invader.setBadgeImage("badge_" + type.name + ".png");
            invader.setActionListener(new ActionListener() {
                @Override
                public void onClick() {
                    TouristDialog.showWithResource(
                            IslandGameManager.localize("invadercoaxtitle"),
                            "mapstaff/badgeSad_large.png",
                            IslandGameManager.localize("quest_bridge_upgrade1_3_invader_replic"),
                            0, 0, 0, chosen.name, chosen.amount, chosen.damage,
                            new TouristDialog.ButtonCallback() {
                                @Override
                                public boolean onAgree() {
                                    SessionInfo sessionInfo = ServiceLocator.getSessionInfo();
                                    boolean hasFood = sessionInfo.getResources().hasEnough(chosen.name, chosen.amount);

                                    if (!hasFood) {
                                        // The buy slider offers the shortfall, capped by
                                        // getRollTimeForLevel for the resource's price index. For
                                        // example, needing 10 while holding 4 offers 6, or less if
                                        // the cap is lower.
                                        int missFood = (int) (chosen.amount - sessionInfo.getResources().getCount(chosen.name));
                                        int resIndex = GameData.getPrice(chosen.name);

                                        int hours = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resIndex);
                                        missFood = missFood >= hours ? hours : missFood;

                                        ResourceSliderDialog.show(chosen.name, resIndex, (int) missFood, missFood);
                                        return false;
                                    }

                                    // Energy is checked only after the resource check passes, and
                                    // the resource is removed only once energy was used.
                                    boolean hasEnergy = sessionInfo.tryUseActionEnergy(-chosen.damage);
                                    if (!hasEnergy) {
                                        WindowUtils.showNotEnoughEnergy();
                                        return false;
                                    } else {
                                        invader.setStep(0);

                                        if(hasEnergy) {
                                            // Both the caller's overall beach counter and the
                                            // per-type counter advance by one for each deal.
                                            AchievementManager.getInstance().addToCounter(1, counterKey);
                                            AchievementManager.getInstance().addToCounter(1, chosen.counterKey);
                                            ServiceLocator.getSessionInfo().getResources().removeResource(chosen.name, chosen.amount);
                                            invader.setActionListener(null);
                                            invader.setBadge(null);
                                            // spawned is lowered before the new pick, so the
                                            // finished type frees its slot and may be chosen again
                                            // for this walker.
                                            chosen.spawned--;
                                            spawnInvader(invader, counterKey);
                                            SoundPlayer.play("invader_deal");
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onDisagree() {
                                    return true;
                                }
                            });
                }

                @Override
                public void onShouldBeRemoved() {

                }
            });
        } else {
            ServiceLocator.getSceneHost().getStaffManager().removeVisitor(invader);
            invader.destroy();
        }
    }

    /**
     * Returns once more than 45 deals are counted. Otherwise it spawns one walker per unit of
     * remaining room across the types, capped at 5. For example, room of 20 + 15 + 0 = 35 gives 5
     * walkers, while room of 2 + 0 + 0 gives 2.
     */
    private void spawnInvaders(String counterKey) {
        long inv = AchievementManager.getInstance().getCounter("count_bridge_upgrade1_3_beach_invader");
        if (inv > 45) {
            return;
        }

        int amount = 0;
        for (int i = 0; i < invaderTypes.size(); ++i) {
            InvaderType type = invaderTypes.get(i);
            long count = AchievementManager.getInstance().getCounter(type.counterKey);
            // This room ignores spawned and uses only the persisted counters. spawnInvader then
            // checks each walker against live counts too.
            long freeSpace = type.limit - count;
            if (0 < freeSpace) {
                amount += freeSpace;
            }
        }
        int max = 5;
        amount = Math.min(amount, max);

        for (int i = 0; i < amount; ++i) {
            InvaderWalker invader = new InvaderWalker(island, (Trader) island.getBuildingList().findById("trader"));
            invader.setGroupKey("bridge_invader");

            ServiceLocator.getSceneHost().getStaffManager().addVisitor(invader);
            spawnInvader(invader, counterKey);

            // Only the first walker gets setBadge with its assigned image here. The others keep
            // just the image set in spawnInvader.
            if (i == 0) {
                invader.setBadge(invader.getBadgeImage());
            }
        }
    }

    private void removeInvaders() {
        ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("bridge_invader");
    }

    /**
     * index 0 selects the condition's action, and any other index selects the second action.
     * result is true only for actions handled at once. Payment, donation and energy-roll actions
     * return false and apply their effect later through dialog callbacks.
     */
    @Override
    public boolean checkCondition(final QuestCondition condition, int index) {
        boolean result = false;
        String action = null;
        if (index == 0) {
            action = condition.getAction();
        } else {
            action = condition.getSecondAction();
        }

        if (action.equals("buyRequiredItems:")) {
            BridgeHelper.completeRequirement(condition);
            result = true;
        } else if (action.equals("buyRequiredItemsUpLimitSlider")) {
            BridgeHelper.refundRequirement(condition);
            result = true;
        } else if (action.equals("bridgeApplyEnergy")) {
            result = bridge.takeEnergy();
        } else if (action.equals("buyMoney")) {
            BankNavigator.open();
            result = true;
        } else if (action.equals("bridgeApplyEnergyRoll")) {
            applyEnergyRoll();
        } else if (action.equals("driveAway")) {
            final int COST = 10;
            // driveAway costs 10 per missing unit. For example, a counter value of 12 with
            // progress 9 costs (12 - 9) * 10 = 30.
            final int cost = (int) (condition.getCounterValue() - condition.getProgressCount()) * COST;
            showPayWarning(new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    payCost(cost, condition);
                }
            }, cost, condition);
        } else if (action.equals("donateMoney")) {
            DonateDialog.show(new DonateDialog.DonateListener() {
                @Override
                public void onDonate(long amount) {
                    // A donation is taken from money1 and added to counter_<questId>_money1. The
                    // dialog is given the remaining amount.
                    ServiceLocator.getSessionInfo().addMoney1(-amount);
                    AchievementManager.getInstance().addToCounter(amount, "counter_" + condition.getQuestId() + "_money1");
                    NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
                }
            }, condition.getCounterValue() - condition.getProgressCount(), condition.getLongDescription());
        } else if ("hireBuilders".equals(action) || "hireForemans".equals(action)) {
            final int COST;
            if ("hireBuilders".equals(action)) {
                // Builders cost 3 each and foremen 30 each; for example, 4 missing foremen cost
                // 120. When nothing is missing, no dialog is shown.
                COST = 3;
            } else {
                COST = 30;
            }
            long count = (condition.getCounterValue() - condition.getProgressCount());
            final int cost = COST * (int) count;
            if (cost > 0) {
                showPayWarning(new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        payCost(cost, condition);
                    }
                }, cost, condition);
            }
        }

        return result;
    }

    /**
     * Wraps the callback so that funds are checked when the button is pressed, not when the dialog
     * opens. If the player cannot afford the cost, the not-enough-money window appears and the
     * callback is not run.
     */
    private void showPayWarning(final AlertDialogHelper.Callback callback, final int cost, final QuestCondition condition) {
        Resources res = org.cocos2d.g.c.g().b().getResources();
        String buttonText = res.getString(R.string.infoTitleText);

        String text = String.format(res.getString(R.string.completeTaskForMoneyWarning), cost);

        AlertDialogHelper.Callback actualCallback = new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                SessionInfo sessionInfo = ServiceLocator.getSessionInfo();
                boolean enoughMoney = sessionInfo.canAffordMoney2(-cost);
                if (!enoughMoney) {
                    WindowUtils.showNotEnoughMoney(1);
                } else {
                    if (callback != null) {
                        callback.onClick();
                    }
                }
            }
        };
        HireDialog.show(buttonText, text, condition.getIconPath(), actualCallback, cost);
    }

    /**
     * BridgeHelper.rollEnergy either opens a purchase slider or asks for confirmation. Only
     * confirming runs this callback, which spends one roll_energy_20 and shortens the bridge state
     * time by its energy amount.
     */
    private void applyEnergyRoll() {
        BridgeHelper.rollEnergy(new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
                int energy = Integer.valueOf(resourceManager.getRollEnergyAmount("roll_energy_20"));
                resourceManager.removeResource("roll_energy_20", 1);
                bridge.reduceStateTime(energy);
                SoundPlayer.play("energy_applied");

                NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
            }
        });
    }

    /**
     * Deducts money2 and logs the purchase. For a counter requirement, it sets the counter
     * straight to the requirement's value rather than adding to it.
     */
    private void payCost(int cost, QuestCondition condition) {
        ServiceLocator.getSessionInfo().addMoney2(-cost);
        Analytics.getInstance().logEvent("egi", "type", "action", "cost", cost, "itemId", "questCondComplete", "cond", condition.getRestrictionKey());
        Condition conditionRequirement = condition.getRequirement();
        if (conditionRequirement.getType().equals("counter")) {
            String key = conditionRequirement.getSubType();
            AchievementManager.getInstance().setCounter(conditionRequirement.getValue(), key);
        }
        NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
    }

}
