/*
 * Connects world wonder quests to a WorldWonderBuilding: it shows the badge, forwards the
 * "gotoNextStage" text command, and completes conditions by paying for the required items,
 * applying energy or using an energy roll. An energy roll is capped at what the condition still
 * needs, so a roll never adds more than the work left.
 */
package com.garsanex.android.islandcn.bridge;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.buildings.WorldWonderBuilding;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

public class WorldWonderActivator implements QuestListener {

	public WorldWonderActivator(WorldWonderBuilding wonder) {
		this.wonder = wonder;
	}

	@Override
	public void setIcon(String icon) {
		
	}
	
	@Override
	public String getTitleText() {
		return "world_wonder";
	}

	@Override
	public String getName() {
		return IslandGameManager.localize("worldWonderName");
	}

	@Override
	public String getSubtitle() {
		return IslandGameManager.localize("worldWonderName");
	}

	@Override
	public String getAvatarPath() {
		return "wonderAvatar.png";
	}

	@Override
	public void setVisible(boolean vis) {
		if (vis) {
			wonder.showBadge();
		} else {
			wonder.removeBadge();
		}
	}

	@Override
	public void setEnabled(boolean en) {
		if (en) {
			wonder.playBadgeAnimation();
		} else {
			wonder.removeBadge();
		}
	}

	@Override
	public void setText(String type, String text) {
		if (type.equals("gotoNextStage")) {
			// The command only calls getPiastresExchangeRateLuxury on the building; its result is
			// not used.
			wonder.getPiastresExchangeRateLuxury();
		}
	}

	@Override
	public boolean checkCondition(final QuestCondition c, int conditionType) {
		boolean res = false;

		String cond;
		// conditionType 0 reads the main action; any other value reads the second action.
		if (conditionType == 0) {
			cond = c.getAction();
		} else {
			cond = c.getSecondAction();
		}

		if (cond.equals("buyRequiredItems:")) {
			BridgeHelper.completeRequirement(c);
			res = true;
		} else if (cond.equals("applyEnergy")) {
			// The condition's result is the boolean returned by the building's getOrigPrice.
			res = wonder.getOrigPrice();
		} else if (cond.equals("bridgeApplyEnergyRoll")) {
			// The work still needed is the counter target minus the progress already made.
			int workAmount = (int) (c.getCounterValue() - c.getProgressCount());
			rollBridgeEnergy(workAmount);
		}
		return res;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	private void rollBridgeEnergy(final int payment) {
		BridgeHelper.rollEnergy(new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				ResourceManager r = ServiceLocator.getSessionInfo().getResources();
				int energy = Integer.valueOf(r.getRollEnergyAmount("roll_energy_20"));
				r.addResource("roll_energy_20", -1);
				// One roll_energy_20 item is used up either way, but only up to the work still
				// needed is added: e.g. a roll worth 20 with 12 remaining adds 12.
				int actualEnergy = Math.min(energy, payment);
				wonder.addEnergy(actualEnergy);
				NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
			}
		});
	}

	private WorldWonderBuilding wonder;
}
