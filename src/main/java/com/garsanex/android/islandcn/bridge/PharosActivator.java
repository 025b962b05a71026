/*
 * Drives the lighthouse's quest steps: it shows or hides the quest badge on the building, runs
 * timed visits (a builder offer for quest_pharos_repair1 and a projector seller for
 * quest_pharos_repair3), spawns clickable ghosts, and handles paid or energy-based completion of
 * quest conditions. Quest events come in through the QuestListener methods, and a
 * NotificationCenter listener feeds each newly built building into per-type counters for
 * quest_pharos_upgrade3_4. The staffAddTime field and the builderPending and projectorSpawned
 * flags carry state between repeated setEnabled calls. Quest progress is kept in
 * AchievementManager counters and in each quest's stored "_staffAddTime" value.
 */
package com.garsanex.android.islandcn.bridge;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.DisplayConstants;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.Walker;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.BadgeTask;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.ShamanDeal;
import com.garsanex.android.islandcn.units.InvaderWalker;
import com.garsanex.android.islandcn.condition.Condition;
import com.garsanex.android.islandcn.buildings.PharosBuilding;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.dialogs.DonateDialog;
import com.garsanex.android.islandcn.dialogs.HireDialog;
import com.garsanex.android.islandcn.dialogs.MapEffects;
import com.garsanex.android.islandcn.dialogs.TouristDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.quest.Quest;
import com.garsanex.android.islandcn.quest.QuestCondition;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.GamePools;
import org.cocos2d.nodes.CCDirector;

public class PharosActivator implements QuestListener {

	/**
	 * Registers a listener for "NotifyBuildingBuilt" as soon as the object exists, so builds are
	 * counted even before any quest callback arrives.
	 */
	public PharosActivator(PharosBuilding pharos) {
		this.pharos = pharos;
		staffAddTime = 0;

		notifyListener = new NotificationListener("NotifyBuildingBuilt") {
			@Override
			public void onNotification(Object self, Object param) {
				// The notification's param is cast to Building, so anything else posted under this
				// name would throw ClassCastException here.
				Building newBuilding = (Building) param;
				PharosActivator.this.onBuildingBuilt(newBuilding);
			}
		};
		NotificationCenter.getInstance().addListener(notifyListener);
	}

	@Override
	public String getTitleText() {
		return "pharos";
	}

	@Override
	public String getName() {
		return CCDirector.sharedDirector().getActivity().getString(R.string.islanderName);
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
	public void setVisible(boolean vis) {
		if (vis) {
			pharos.showBadge();
		} else {
			pharos.removeBadge();
		}
	}

	@Override
	public void setIcon(String icon) {
		
	}
	
	/**
	 * Keeps the in-memory time and the quest's stored copy in step, so the schedule survives the
	 * field being reset to 0 on disable.
	 */
	private void saveStaffAddTime(final long newTime, Quest quest) {
		staffAddTime = newTime;
		quest.putStoredValue("_staffAddTime", staffAddTime);
	}
	
	@Override
	public void setEnabled(boolean en) {
		if (en) {
			pharos.playBadgeAnimation();
			// The builder offer runs only while the repair1 quest is active and fewer than 41
			// builders have been counted; reaching exactly 40 clears the helmet badge instead of
			// offering another hire.
			if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_repair1") && AchievementManager.getInstance().getCounter("count_pharos_upgrade1_1_employ_builder")<=40) {
				if(AchievementManager.getInstance().getCounter("count_pharos_upgrade1_1_employ_builder")==40)
				{
				    ServiceLocator.getSceneHost().getStaffManager().clearStaffBadge(4, "badge_helmet.png");
				}
				else {
					final Quest quest = ServiceLocator.getFriendList().getQuest("quest_pharos_repair1");
					
					// staffAddTime is 0 after construction or after setEnabled(false), so the
					// stored time is reloaded only then; a missing stored value leaves 0, which
					// makes the offer due at once.
					Object staffAddTimeStored = quest.getStoredValue("_staffAddTime");
					
					if (0 == staffAddTime && null != staffAddTimeStored)
					{
						staffAddTime = (Long)staffAddTimeStored;
					}
					
					// The next hire is offered only once the scheduled time has passed, and
					// builderPending stops a second offer while the first is still open.
					if (System.currentTimeMillis()>staffAddTime)
					{
						if (!builderPending)
						{
							if (BridgeHelper.collectProfits(4, "badge_helmet.png", 1, new BridgeHelper.Callback() {
								
								@Override
								public void call() {
									AchievementManager.getInstance().addToCounter(1, "count_pharos_upgrade1_1_employ_builder");
									// Each hire pushes the next offer 20 minutes out (20*60*1000 =
									// 1,200,000 ms), and builderPending is cleared only after the
									// new time is saved.
									saveStaffAddTime(System.currentTimeMillis() + 20*60*1000, quest);
									builderPending = false;
								}
							}))
							{
								// The flag is set only when collectProfits returns true; on false
								// nothing is pending and the next setEnabled(true) tries again.
								builderPending = true;
							}
						}
					}
				}
			}
			else if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_repair3") && ServiceLocator.getSessionInfo().getResources().getCount("pharos_projector")<1)
			{
				// Reached only while repair3 is active and the player owns no pharos_projector, so
				// buying one stops all later projector visits.
				updateProjector();
			}
			
		} else {
			pharos.removeBadge();
			// Resetting to 0 makes the next enable reload the time from the active quest's
			// storage.
			staffAddTime = 0;
		}
	}
	
	// The projector man stays for 90 minutes, then a new visit is scheduled at a random moment of the next 12-hour period
	private boolean isProjectorDue() {
		boolean result = false;
		
		// Visits happen only in building state 2; in any other state this returns false and leaves
		// the schedule untouched.
		if (pharos.getState()!=2)
			return false;
		
		final long now = System.currentTimeMillis();
		final long period = 12 * 60 * 60 * 1000;
		final long future = staffAddTime + 90 * 60 * 1000;
		
		// A visit lasts 90 minutes from staffAddTime, so it is due only while staffAddTime < now <
		// staffAddTime + 5,400,000 ms.
		if (staffAddTime<now && now < future)
		{
			result = true;
		}
		
		// Once the window has ended, the next visit is saved here, so the call that reports the
		// end also reschedules.
		if (future<now)
		{
			// Example: with a 12-hour period of 43,200,000 ms, a visit at 01:00 of the current
			// block that ended by 03:00 gives block start < staffAddTime, so newTime moves to the
			// next block and the visit lands at a random moment in it; with staffAddTime 0 the
			// current block is kept and the random moment may already be past.
			long newTime = (int) (now / period);
			if (newTime*period<staffAddTime)
			{
				newTime += 1;
			}

			final Quest quest = ServiceLocator.getFriendList().getQuest("quest_pharos_repair3");
			saveStaffAddTime(newTime*period+(long)(Math.random()*period), quest);
		}
		
		return result;
	}
	
	private void updateProjector()
	{
		// Loads the stored visit time from quest_pharos_repair3 only when the field holds 0, as
		// setEnabled does for the builder.
		if (0 == staffAddTime)
		{
			final Quest quest = ServiceLocator.getFriendList().getQuest("quest_pharos_repair3");

			Object staffAddTimeStored = quest.getStoredValue("_staffAddTime");
			
			if (null != staffAddTimeStored)
			{
				staffAddTime = (Long)staffAddTimeStored;
			}
		}
		
		if (!projectorSpawned && isProjectorDue())
		{
			// The seller appears only while at least one tourist is on the map; otherwise the
			// check repeats on the next setEnabled call.
			if (pharos.getGrid().getStaffManager().getTouristCount() != 0)
			{
				projectorSpawned = true;
				CityMap m = pharos.getGrid();
				final Building bridge = (Building)m.getBuildingList().findById("bridge");
				// The seller is a BadgeTask showing badge_projector.png; the group key
				// "pharos_projector_man" is what every removeTouristsById call here uses to take
				// it away.
				BadgeTask walker = new BadgeTask(m, DisplayConstants.iconSizeLarge, false);
				walker.setModel(1);
				walker.setBadge("badge_projector.png");
				walker.setActionListener(new ActionListener() {
					
					@Override
					public void onShouldBeRemoved() {
						ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("pharos_projector_man");
					}
					
					@Override
					public void onClick() {
						// The dialog shows the price as -30000000, the same negative amount passed
						// to canAffordMoney1 and addMoney1 below.
						TouristDialog.show(
								IslandGameManager.localize("projector_man_title"),
								"icons/resources/pharos_projector_large.png",
								IslandGameManager.localize("projector_man_message"),
								-30000000,
								0,
								0,
								null,
								new TouristDialog.ButtonCallback() {
									
									@Override
									public boolean onDisagree() {
										return true;
									}
									
									@Override
									public boolean onAgree() {
										SessionInfo session = ServiceLocator.getSessionInfo();
										
										// On too little money only a warning is shown and the
										// seller stays; either way returning true lets the dialog
										// close.
										if (!session.canAffordMoney1(-30000000L))
										{
											WindowUtils.showNotEnoughMoney(0);
										}
										else
										{
											session.addMoney1(-30000000L);
											SoundPlayer.play(R.raw.click_to_collect_profit);
											
											// Granting the resource ends future visits, because
											// setEnabled checks pharos_projector before calling
											// updateProjector.
											ServiceLocator.getSessionInfo().getResources().addResource("pharos_projector",1L);
											ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("pharos_projector_man");
										}
										
										return true;
									}
								});
					}

				});
				m.getStaffManager().addVisitor(walker);
				
				walker.setGroupKey("pharos_projector_man");
				TilePoint buildingTile = bridge.getPosition();
				MoveTask moveTask = GamePools.obtainList();
				// The seller walks three tiles in a straight line at column +9 from the bridge,
				// from row -4 to row -6 relative to the bridge position.
				moveTask.add(buildingTile.tileX + 9, buildingTile.tileY-4);
				moveTask.add(buildingTile.tileX + 9, buildingTile.tileY-5);
				moveTask.add(buildingTile.tileX + 9, buildingTile.tileY-6);
				walker.setPath(moveTask);
				
				m.getStaffManager().addActor((Walker) walker);
			}
		}
		else if (projectorSpawned)
		{
			// When the 90-minute window is over, the seller is removed and the flag cleared so the
			// next scheduled window can spawn it again.
			if (!isProjectorDue())
			{
				ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("pharos_projector_man");
				projectorSpawned = false;
			}
		}
	}

	@Override
	public void setText(String type, String text) {
		// Dispatches quest text commands by their type; an unknown type does nothing.
		if (type.equals("activatePharos")) {
			pharos.activate();
		} else if (type.equals("upgradePharos")) {
			int upgradeLevel = -1;
			try {
				if (text.contains("upgrade")) {
					// The level is the single character third from the end, e.g.
					// "quest_pharos_upgrade2_1" gives '2'; text without "upgrade" or with a
					// non-digit there leaves -1.
					upgradeLevel = Integer.parseInt(text.substring(text.length() - 3, text.length() - 2));
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The building advances only when the quest's level is at least its current level, so
			// a repeated or stale command cannot push it more than one stage past the quest.
			if (upgradeLevel >= pharos.getLevel()) {
				pharos.nextStage();
			} else {
				Log.e("PharosActivator", "QuestStage > pharos level");
			}
		} else if (type.equals("recalcEnergy")) {
			pharos.resetEnergyCount();
		} else if (type.equals("ghostsCheck")) {
			checkGhosts();
		} else if (type.equals("finishRepair2")) {
			pharos.resetEnergyCount();
			ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("pharos_ghost");
		}
	}

	private void checkGhosts() {
		// Ghosts appear only after the shaman deal quest is finished; until then that quest is
		// started if needed and a ShamanDeal visitor is added instead.
		boolean needToPayGhosts = !ServiceLocator.getFriendList().isQuestFinished("quest_shaman_deal_for_pharos");
		if (needToPayGhosts) {
			if (!ServiceLocator.getFriendList().isQuestActive("quest_shaman_deal_for_pharos")) {
				ServiceLocator.getFriendList().startQuest("quest_shaman_deal_for_pharos");
			}
			CityMap m = pharos.getGrid();
			m.getStaffManager().addVisitor(new ShamanDeal(m, this));
		} else {
			// Once 100 ghosts have been clicked, no more are spawned.
			if (AchievementManager.getInstance().getCounter("count_pharos_repair2_ghosts")<100) {
				spawnGhosts();
			}
		}
	}

	@Override
	public boolean isActive() {
		return false;
	}

	public void spawnGhosts() {
		CityMap m = pharos.getGrid();
		for (int i = 0; i < 5; i++) {
			final InvaderWalker ghost = new InvaderWalker(m, pharos, "ghost_walk");
			// 4*Math.random() is in [0, 4), so the step is -8, -9, -10 or -11.
			ghost.setStep(-(int) (4*Math.random())-8);

			ghost.setActionListener(new ActionListener() {
				@Override
				public void onShouldBeRemoved() {
				}

				@Override
				public void onClick() {
					SessionInfo r = ServiceLocator.getSessionInfo();
					// A click spends 5 action energy; on success the ghost gets step -8, loses its
					// badge and counts toward the 100 needed.
					if (r.tryUseActionEnergy(-5)) {
						ghost.setStep(-8);
						AchievementManager.getInstance().addToCounter(1,"count_pharos_repair2_ghosts");
						ghost.setBadgeImage((String) null);
						SoundPlayer.play("ghost_clicked");
						org.cocos2d.l.e point = ghost.getSprite().getPositionRef();
						org.cocos2d.l.g size = ghost.getSprite().getContentSizeRef();
						// The energy burst is placed from the sprite's position and content size,
						// with 23 added to that offset.
						MapEffects.playBurstEffect(org.cocos2d.l.e.c(point.a, point.b + size.b + 23), "action_energy_drop.png", 1);
						
						// The hundredth click removes every ghost still on the map through its
						// "pharos_ghost" group key.
						if (100<=AchievementManager.getInstance().getCounter("count_pharos_repair2_ghosts"))
						{
						    ServiceLocator.getSceneHost().getStaffManager().removeTouristsById("pharos_ghost");
						}
					} else {
						WindowUtils.showNotEnoughEnergy();
					}
				}
			});
			ghost.setGroupKey("pharos_ghost");
			ServiceLocator.getSceneHost().getStaffManager().addActor((Walker) ghost);
			// The camera centres on the first ghost only, so one spawn moves the view once.
			if (i==0) {
				IslandScene.getInstance().getSceneLayer().centerOnPoint(ghost.getSpritePosition());
			}
		}
	}

	@Override
	public boolean checkCondition(final QuestCondition c, int conditionType) {
		boolean res = false;

		String cond;
		// conditionType 0 selects the condition's main action; any other value selects its second
		// action.
		if (conditionType == 0) {
			cond = c.getAction();
		} else {
			cond = c.getSecondAction();
		}

		if (cond.equals("buyRequiredItems:")) {
			BridgeHelper.completeRequirement(c);
			res = true;
		} else if (cond.equals("applyEnergy")) {
			res = pharos.takeEnergy();
		} else if (cond.equals("buyMoney")) {
			BankNavigator.open();
			res = true;
		} else if (cond.equals("buyRequiredItemsUpLimitSlider")) {
			BridgeHelper.refundRequirement(c);
			res = true;
		} else if (cond.equals("applyEnergyRoll")) {
			// Energy rolls and the dialogs below leave res false; their effect lands later through
			// the callbacks and the "NotifyUpdateWindows" notification.
			applyEnergyRoll();
		} else if (cond.equals("donateMoney")) {
			DonateDialog.show(new DonateDialog.DonateListener() {
				@Override
				public void onDonate(long piastres) {
					SessionInfo si = ServiceLocator.getSessionInfo();
					si.addMoney1(-piastres);
					// Each donation is added to the counter "counter_<questId>_money1", and the
					// dialog is given the remaining amount counterValue - progressCount.
					AchievementManager.getInstance().addToCounter(piastres, "counter_" +c.getQuestId() + "_money1");
					NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
				}
			}, c.getCounterValue() - c.getProgressCount(), c.getLongDescription());
		} else if (cond.equals("hireBuilders")) {
			// Builders cost 3 units of money2 each: e.g. 5 still missing gives 15; nothing is
			// shown when none remain.
			final int rc = 3 * getRemainingAmount(c);
			if (rc > 0) {
				showPaymentConfirm(new AlertDialogHelper.Callback() {
					@Override
					public void onClick() {
						chargeAndCount(rc, c);
					}
				}, rc, c);
			}
		} else if (cond.equals("buyGhosts")) {
			// Ghosts cost 2 each: e.g. 30 still missing gives 60.
			final int rc = 2 * getRemainingAmount(c);
			if (rc > 0) {
				showPaymentConfirm(new AlertDialogHelper.Callback() {
					@Override
					public void onClick() {
						chargeAndCount(rc, c);
					}
				}, rc, c);
			}
		}
		return res;
	}
	
	private int getRemainingAmount(QuestCondition c) {
		Condition cond = c.getRequirement();
		// A condition with no requirement counts as 0 remaining, so callers never show a payment
		// dialog or reach chargeAndCount for it.
		return cond != null ? (int)(cond.getValue() - cond.getCurrentValue()) : 0;
	}
	
	private void showPaymentConfirm(final AlertDialogHelper.Callback c, final int b, QuestCondition cond) {
		Resources r = CCDirector.sharedDirector().getActivity().getResources();
		String confirmTitle = r.getString(R.string.infoTitleText);
		// The amount b is put into the localized warning text with String.format.
		String confirmText = String.format(r.getString(R.string.completeTaskForMoneyWarning), b);

		AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				SessionInfo session = ServiceLocator.getSessionInfo();
				// Affordability is checked with the negative amount, the same sign that
				// chargeAndCount passes to addMoney2; on failure the given callback is never run.
				if (!session.canAffordMoney2(-b)) {
					// Not enough money
					WindowUtils.showNotEnoughMoney(1);
				} else {
					if (c != null) {
						c.onClick();
					}
				}
			}
		};

		HireDialog.show(confirmTitle, confirmText, cond.getIconPath(), callback, b);
	}
	
	private void chargeAndCount(final int b, QuestCondition cond) {
		SessionInfo session = ServiceLocator.getSessionInfo();
		session.addMoney2(-b);
		Analytics.getInstance().logEvent("egi", 
					"type", "action", 
					"cost", b, 
					"itemId", "questCondComplete", 
					"cond", cond.getRestrictionKey());

		// The requirement is not null here because callers pay only when the remaining amount is
		// above 0; a "counter" requirement is completed by setting its counter straight to the
		// target value.
		Condition c = cond.getRequirement();
		if (c.getType().equals("counter")) {
			String counterName = c.getSubType();
			AchievementManager.getInstance().setCounter(c.getValue(), counterName);
		}
		NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
	}
	
	private void applyEnergyRoll() {
		BridgeHelper.rollEnergy(new AlertDialogHelper.Callback() {
			@Override
			public void onClick() {
				ResourceManager r = ServiceLocator.getSessionInfo().getResources();
				// One roll_energy_20 item is used up, and its energy amount is taken off the
				// building's current state time.
				int energy = Integer.valueOf(r.getRollEnergyAmount("roll_energy_20"));
				r.addResource("roll_energy_20", -1);
				pharos.reduceStateTime(energy);
				SoundPlayer.play("energy_applied");
				NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
			}
		});
	}

	private void onBuildingBuilt(Building newBuilding) {
	    String class_name = newBuilding.getId();
	    if (class_name != null)
	    {
	    	// Each building type adds to its own counter only on map index 1 while
	    	// quest_pharos_upgrade3_4 is active, with caps of aquapark 1, hotdog 4, coffee 4,
	    	// icecream 4, burito 1, disco 2, catamaran_storm 2 and golf 1; builds past a cap are
	    	// not counted.
	    	if (class_name.equals("ww_aquapark") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_aqua")<1)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_aqua");
	    		}
	    	}
	    	
	    	if (class_name.equals("hotdog") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_hotdog")<4)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_hotdog");
	    		}
	    	}
	
	    	if (class_name.equals("coffee") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_coffee")<4)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_coffee");
	    		}
	    	}
	    	
	    	if (class_name.equals("icecream") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_icecream")<4)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_icecream");
	    		}
	    	}
	    	
	    	if (class_name.equals("burito") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_burito")<1)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_burito");
	    		}
	    	}
	
	    	if (class_name.equals("disco") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_disco")<2)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_disco");
	    		}
	    	}
	    	
	    	if (class_name.equals("catamaran_storm") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_catamaran_storm")<2)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_catamaran_storm");
	    		}
	    	}
	
	    	if (class_name.equals("golf") && ServiceLocator.getGameController().getCurrentMapIndex() == 1)
	    	{
	    		if (ServiceLocator.getFriendList().isQuestActive("quest_pharos_upgrade3_4") && AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_golf")<1)
	    		{
	    			AchievementManager.getInstance().addToCounter(1,"count_pharos_upgrade3_4_golf");
	    		}
	    	}
		}
	}

	private PharosBuilding pharos;
	private NotificationListener notifyListener;
	/**
	 * Next builder offer or start of the projector visit, in epoch milliseconds; 0 means not yet
	 * loaded from quest storage. Both schedules share this one field.
	 */
	private long staffAddTime;
	/**
	 * True while a builder offer from collectProfits is open, until its callback runs.
	 */
	private boolean builderPending = false;
	/**
	 * True while the projector seller is on the map.
	 */
	private boolean projectorSpawned = false;
}
