/*
 * Connects the trader's quests to the Trader building: it shows or hides the quest badge, repairs
 * the building when the player can pay, and handles two quest text commands. "unloadInvaders" sets
 * the trader inactive and releases five clickable invaders that cost action energy to drive off.
 * "activateTrader" removes any invaders still left, activates the trader, counts the activation
 * and turns on the idol if one is present.
 */
package com.garsanex.android.islandcn.bridge;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.Walker;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.units.InvaderWalker;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.buildings.Idol;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import org.cocos2d.nodes.CCDirector;

import java.util.Random;

public class TraderActivator implements QuestListener {

	public TraderActivator(CityMap world, Trader trader) {
		this.world = world;
		this.trader = trader;
	}

    @Override
    public void setIcon(String icon) {

    }

	@Override
	public String getTitleText() {
		return "trader";
	}

	@Override
	public String getName() {
		return CCDirector.sharedDirector().getActivity().getString(R.string.traderName);
	}

	@Override
	public String getSubtitle() {
		return CCDirector.sharedDirector().getActivity().getString(R.string.traderName);
	}

	@Override
	public String getAvatarPath() {
		return "ipad/traderAvatar.png";
	}

	@Override
	public void setText(String type, String text) {
		if (type.equals("unloadInvaders")) {
			unloadInvaders();
		} else if (type.equals("activateTrader")) {
			activateTrader();
		}
	}
	
	@Override
	public void setVisible(boolean vis) {
		if (vis) {
			trader.showBadge();
		} else {
			trader.removeBadge();
		}
	}

	@Override
	public void setEnabled(boolean en) {
		if (en) {
			trader.playBadgeAnimation();
		}
		else {
			trader.removeBadge();
		}
	}

	@Override
	public boolean checkCondition(QuestCondition c, int conditionType) {
		String cond = c.getAction();
		boolean res = false;
		// Only the condition's main action is read here; conditionType is ignored.
		if (cond.equals("traderRepair")) {
			res = tryTraderRepair();
		} else if (cond.equals("buyRequiredItems:")) {
			BridgeHelper.completeRequirement(c);
			res = true;
		}
		return res;
	}
	
	private boolean tryTraderRepair() {
		boolean res = false;
		// Repair happens only if the registry says it can be paid; otherwise a not-enough-money
		// window is shown and false is returned.
		if (ServiceLocator.getSceneHost().getBuildingRegistry().canPayRepair(trader)) {
			ServiceLocator.getSceneHost().getBuildingRegistry().buildInstantly(trader);
			res = true;
		} else {
			WindowUtils.showNotEnoughMoney(0);
		}
		return res;
	}

	private void activateTrader() {
		clearInvaders();
		trader.activate();
		AchievementManager.getInstance().addToCounter(1, "count_trader_activated");
		// The idol is looked up by id and changed only if it is an Idol instance; a missing idol
		// is skipped.
		Building idol = (Building) ServiceLocator.getSceneHost().getBuildingList().findById("idol");
		if (idol instanceof Idol) {
			Idol idolBuilding = (Idol) idol;
			idolBuilding.setActive(true);
		}
	}

	private void unloadInvaders() {
		trader.setActive(false);
		CityMap m = world;
		// All five invaders share the group key "trader_invader", which clearInvaders uses to
		// remove them together.
		for (int i = 0; i < 5; i++) {
			final InvaderWalker cannibal = new InvaderWalker(m, trader);
			cannibal.setActionListener(new ActionListener() {
				@Override
				public void onShouldBeRemoved() {
				}

				@Override
				public void onClick() {
					SessionInfo r = ServiceLocator.getSessionInfo();
					// A click costs 1 action energy; on success the invader gets step 0, loses its
					// badge, is counted and plays one of three sounds picked at random.
					if (r.tryUseActionEnergy(-1)) {	
						cannibal.setStep(0);
						AchievementManager.getInstance().addToCounter(1,"count_invaders_driven_off");
						cannibal.setBadgeImage((String) null);
						Random rnd = new Random();
						int soundNum = rnd.nextInt(3);
						int[] soundFiles = new int[] { R.raw.invader_1, R.raw.invader_2, R.raw.invader_3 };
						SoundPlayer.play(soundFiles[soundNum]);
					} else {
						WindowUtils.showNotEnoughEnergy();
					}
				}
			});
			cannibal.setGroupKey("trader_invader");
			ServiceLocator.getSceneHost().getStaffManager().addActor((Walker) cannibal);
		}
	}
	
	public void clearInvaders() {
	    ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("trader_invader");
	}

	@Override
	public boolean isActive() {
		return false;
	}

	private CityMap world;
	private Trader trader;
}
