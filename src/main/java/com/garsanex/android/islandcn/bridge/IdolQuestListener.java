/*
 * Connects the quest system to the idol. The quest tracker reads the title key, localized name,
 * subtitle and avatar from it, and drives the idol's badge through setVisible and setEnabled. Only
 * the "unlockIdol" action of setText changes the idol, and only conditions with the purchase
 * action are completed here.
 */
package com.garsanex.android.islandcn.bridge;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.buildings.Idol;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;

/**
 * Quest listener for the idol: its quests (activator "idol") show as the idol's badge, pulsing
 * while a quest is new or ready. A quest's "unlockIdol" action unlocks the idol for donations.
 */
public class IdolQuestListener implements QuestListener {

	public IdolQuestListener(Idol idol) {
		this.idol = idol;
	}

	@Override
	public String getTitleText() {
		return "idol";
	}

	@Override
	public String getName() {
		return IslandGameManager.localize("islanderName");
	}

	@Override
	public String getSubtitle() {
		return IslandGameManager.localize("idol");
	}

	@Override
	public String getAvatarPath() {
		return "islanderAvatar.png";
	}

	@Override
	public void setIcon(String icon) {
	}

	@Override
	public void setText(String type, String text) {
		if (type.equals("unlockIdol")) {
			idol.setUnlocked(true);
		}
	}

	@Override
	public void setVisible(boolean vis) {
		if (vis) {
			idol.showBadge();
		} else {
			idol.removeBadge();
		}
	}

	@Override
	public void setEnabled(boolean en) {
		// true removes the badge and then plays its animation; false changes nothing and leaves
		// the badge to setVisible(false).
		if (en) {
			idol.removeBadge();
			idol.playBadgeAnimation();
		}
	}

	@Override
	public boolean checkCondition(QuestCondition c, int conditionType) {
		boolean res = false;
		// The action must match exactly, trailing colon included, before BridgeHelper completes
		// the requirement.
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

	private Idol idol;
}
