/*
 * Runs a random-chest event. The constructor tags each "chests" entry with an "order" index, and
 * open shows the chest dialog with the seconds left. applyRandomBonus picks one entry from a copy
 * of "bonuses": a free chest, a scripted step from "mn", or a weighted random draw. It then grants
 * the rewards, charges the price, logs analytics, shows the prize dialog, spawns drops at the
 * admin building and saves the game. Option keys such as "free_chest_given" and "currentStep"
 * carry state between calls.
 */
package com.garsanex.android.islandcn.events;

import android.util.Log;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.RuinsBuilding;
import com.garsanex.android.islandcn.dialogs.RandomChestDialog;
import com.garsanex.android.islandcn.dialogs.RandomChestPrizeDialog;
import org.cocos2d.g.c;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RandomChestsEvent extends EventAction implements EventHandler {
	
	/**
	 * Being static, it holds the id of the most recently constructed instance, and the static
	 * method reports that id to analytics.
	 */
	private static int eventId2;
	
	public RandomChestsEvent(int id, HashMap<String, Object> options) {
		super(id, options);	
		eventId2=id;
		
		ArrayList<HashMap<String,Object>> needToSalaryStaff = (ArrayList<HashMap<String,Object>>)options.get("chests");
		Integer i =0;
		// Each chest map gets its position in the list as "order"; for example, the third chest
		// gets 2.
		for(HashMap<String,Object> stf:needToSalaryStaff) {
			stf.put("order", i);
			i++;
		}
	}
	
	@Override
	public String getName() {
		return "randomChests";
	}

	@Override
	public void setStatus(int status) {}

	@Override
	public String getIconName() {
		return "events/event_randomchests.png";
	}
	
	@Override
	public void open() {	
		RandomChestDialog.show((int)(eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000), options);
	}
	
	public static void applyRandomBonus(long price, HashMap<String, Object> options) {
		// The list is cloned so that removing the excluded chest does not change the shared
		// "bonuses" option. ArrayList.clone is shallow, so the chest maps themselves are still
		// shared.
		ArrayList<HashMap<String, Object>> allBonuses = (ArrayList<HashMap<String, Object>>)
				((ArrayList<HashMap<String, Object>>)options.get("bonuses")).clone();
		
		HashMap<String, Object> bonusToApply = null;
		
		boolean prevExclusion = options.containsKey("free_chest_given");
		int bonusToExclude = -1;
		if(options.containsKey("free_chest")) {
			bonusToExclude = CommonUtils.toInt(options.get("free_chest"));
		}
		
		String bonusId = "custom bonus";
		// After the free chest has been given, that chest is taken out of the pool. Before then,
		// the chest whose id equals "free_chest" is picked outright and labelled "free bonus".
		if (prevExclusion == true) {
			if ( bonusToExclude >= 0) {
				HashMap<String, Object> excludedBonus = null;				
				for (HashMap<String, Object> chest : allBonuses) {
					int chestId = CommonUtils.toInt (chest.get("id"));					
					if (chestId == bonusToExclude) {
						excludedBonus = chest;
					}					
				}	
				
				allBonuses.remove(excludedBonus);
			}
		} else {			
			if(bonusToExclude >= 0) {						
				Iterator<HashMap<String, Object>> iterator = allBonuses.iterator();
				
				while(iterator.hasNext()) {
					HashMap<String, Object> chest = iterator.next();
					int chestId = CommonUtils.toInt (chest.get("id"));
					if(chestId == bonusToExclude) {
						bonusToApply = (HashMap<String, Object>) chest.get("bonus");
						bonusId = "free bonus";
						break;
					}
				}						
			}
		}
		
		ArrayList<String> mnArray = null;
		int currentStep = 0;
		if(options.containsKey("mn")) {
			mnArray = (ArrayList<String>)options.get("mn");
			
			if(options.containsKey("currentStep")) {
				currentStep = (Integer)options.get("currentStep");
			}
		}
		
		// A predefined chest sequence ("mn", indices XORed with the step) takes precedence over random choice
		if((bonusToExclude == -1 || prevExclusion == true) && mnArray != null && currentStep < mnArray.size()) {
			// The stored string is parsed and XORed with the step to give an index into the pool
			// after exclusion. For example, at step 2 an entry "3" gives index 1. The step then
			// advances, and once the sequence runs out, later calls fall back to the weighted
			// draw.
			int id = Integer.parseInt(mnArray.get(currentStep)) ^ (currentStep);			
			HashMap<String, Object> chest = allBonuses.get(id);
			bonusToApply = (HashMap<String, Object>) chest.get("bonus");
			bonusId = (String)chest.get("id");
			
			options.put("currentStep", ++currentStep);
		} else if(bonusToApply == null) {			
			// Weighted draw example: weights 1, 3 and 0 give a total of 4 and rand in [0, 4).
			// Values below 1 pick the first chest, 1 up to 4 pick the second, and a chest with
			// zero or negative weight is never picked.
			double probabilityAccumulator = 0;
			for(HashMap<String, Object> chest : allBonuses) {
				probabilityAccumulator+=CommonUtils.toDouble(chest.get("weight"));
			}
			
			// If the weights total zero or less, nothing is chosen: only the error below is logged
			// and no money is taken.
			if(probabilityAccumulator > 0) {
				double rand = Math.random();
				rand*=probabilityAccumulator;
				probabilityAccumulator = 0;
				double inusedProb= 0;
				
				for(HashMap<String, Object> chest : allBonuses) {
					double probability = CommonUtils.toDouble(chest.get("weight"));
					
					if (probability > 0)
					{
						inusedProb = probability + probabilityAccumulator;
						if(probabilityAccumulator<=rand && rand < inusedProb) {
							bonusToApply = (HashMap<String, Object>) chest.get("bonus");
							bonusId = (String)chest.get("id");
							break;
						}
						probabilityAccumulator = inusedProb;
					}				
				}
			}
		}

		if(bonusToApply != null) {
			RewardTable table = new RewardTable();
			table.parse(bonusToApply, bonusId);
			
			final ArrayList<RewardItem> rewards = ServiceLocator.getDataStore().grantRewards(table);
			
			// A price of 0 deducts nothing and tags the analytics item with "_free".
			ServiceLocator.getSessionInfo().addMoney2(-price);
			
			// Marking the free chest as given sends the next call down the exclusion path instead
			// of granting that chest again.
			if(bonusToExclude>=0)
				options.put("free_chest_given", true);
			
			NotificationCenter.getInstance().postNotification("NotifyRandomChestPackBought", null, options);
			
			String orderStat = String.valueOf(CommonUtils.toInt(options.get("order")));
			if(price == 0)
				orderStat = orderStat+"_free";
			
			Analytics.getInstance().logEvent("event_random_chest_bought", "event", String.valueOf(eventId2), "item", orderStat);
			
			SoundPlayer.play(R.raw.click_to_collect_profit);

			
			for(RewardItem reward : rewards) {
				String valueTrack = (reward.getValue() != null?reward.getValue():reward.getType());				
				Analytics.getInstance().logEvent("event_random_chest_drop", "event", String.valueOf(eventId2),"item", valueTrack,"count",String.valueOf(reward.getNumber()));					
			}
			
			RandomChestPrizeDialog.show(rewards, options);
			
			
			j admin;
			// Drops spawn at the centre of the "admin" building's main sprite, or of "admin2" when
			// there is no "admin". The centre is half the content size added to the sprite
			// position.
			if(ServiceLocator.getSceneHost().getBuildingList().findById("admin") != null) {
				admin = ((AdminBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("admin")).getMainSprite();
			} else {
				admin = ((RuinsBuilding)ServiceLocator.getSceneHost().getBuildingList().findById("admin2")).getMainSprite();
			}

			float cX = admin.getContentSize().a/2;		
			float cY = admin.getContentSize().b/2;			
			final e point = e.c(cX+admin.getPosition().a, cY+admin.getPosition().b);
			
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					ServiceLocator.getSceneHost().spawnDrops(rewards, point);

				}
			});	
			
			ServiceLocator.getGameController().saveGame();			
		}
		else {	
			Log.e("RandomChestsEventHandler", "Error while choosing bonus: bonusToApply is null");
		}
		
	}
}
