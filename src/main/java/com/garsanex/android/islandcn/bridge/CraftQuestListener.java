/*
 * Connects the quest system to the craft building. The quest tracker reads the title key,
 * localized name, subtitle and avatar from it, and drives the building's badge through setVisible
 * and setEnabled. setText with the finish action marks the building built. checkCondition
 * completes a condition only when its action is the purchase action.
 */
package com.garsanex.android.islandcn.bridge;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.buildings.CraftBuilding;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;

/**
 * Quest listener for the craft building: its quests (activator "craft_building") show as the
 * building's badge, pulsing while a quest is new or ready. Its conditions can be bought. The
 * quest's finish action "activateCraftBuilding" makes the workshop work.
 */
public class CraftQuestListener implements QuestListener {

	public CraftQuestListener(CityMap world, CraftBuilding building) {
		this.building = building;
	}

	@Override
	public String getTitleText() {
		return "craft_building";
	}

	@Override
	public String getName() {
		return IslandGameManager.localize("albert_name");
	}

	@Override
	public String getSubtitle() {
		return IslandGameManager.localize("craft_building");
	}

	@Override
	public String getAvatarPath() {
		return "npc_albert.png";
	}

	@Override
	public void setIcon(String icon) {
	}

	@Override
	public void setText(String type, String text) {
		// The workshop's quest done: the building stops being a construction site and works.
		if (type.equals("activateCraftBuilding")) {
			building.markBuilt();
		}
	}

	@Override
	public void setVisible(boolean vis) {
		if (vis) {
			building.showBadge();
		} else {
			building.removeBadge();
		}
	}

	@Override
	public void setEnabled(boolean en) {
		// true removes the badge before playing its animation; false changes nothing, so the
		// current badge stays until setVisible(false) removes it.
		if (en) {
			building.removeBadge();
			building.playBadgeAnimation();
		}
	}

	@Override
	public boolean checkCondition(QuestCondition c, int conditionType) {
		boolean res = false;
		// Only this exact action, trailing colon included, is completed through BridgeHelper; for
		// any other action the method returns false and leaves the condition alone.
		if (c.getAction().equals("buyRequiredItems:")) {
			BridgeHelper.completeRequirement(c);
			res = true;
		}
		return res;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	private CraftBuilding building;
}
