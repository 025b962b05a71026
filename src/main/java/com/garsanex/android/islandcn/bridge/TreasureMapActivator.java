/*
 * Hooks the treasure map into the quest system; every callback is a no-op or returns a fixed
 * value, except setIcon, which passes the icon to the game controller's treasure maps.
 */
package com.garsanex.android.islandcn.bridge;

import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

public class TreasureMapActivator implements QuestListener {

	@Override
	public String getTitleText() {
		return "treasure_map";
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getAvatarPath() {
		return null;
	}

	@Override
	public void setVisible(boolean vis) {
	}

	@Override
	public void setEnabled(boolean en) {
	}

	@Override
	public void setText(String type, String text) {
	}

	@Override
	public boolean checkCondition(QuestCondition c, int conditionType) {
		// Never completes a condition, so no action on this listener can finish a quest step.
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

    @Override
    public void setIcon(String icon) {
        ServiceLocator.getGameController().getTreasureMaps().updateIcon(icon);
    }
}
