/*
 * Keeps the game's bonus state: reward handlers looked up by name and built on first use, plus two
 * lists of buff entries, active and pending, grouped by the 'param' that each buff name maps to in
 * the 'bonuses' table from the value provider. applyBonus sends a data map to the handler named by
 * its 'name' key. grantRewards rolls a reward table and credits each item to the session. Adding
 * or removing a buff runs applyGlobalEffects for its param, which refreshes electricity, staff,
 * action energy or the trader's timer. Totals sum each entry's 'value' from the same table, so
 * every buff name used here needs a row there.
 */
package com.garsanex.android.islandcn.bonus;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.DataStore;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.buildings.Trader;

import java.util.ArrayList;
import java.util.HashMap;

public class BonusManager implements DataStore
{
	/**
	 * Buffs queued but not yet in effect, keyed by bonus param. Several entries may share a name,
	 * and each removal takes out only the first match.
	 */
	private HashMap<String, ArrayList<BuffEntry>> pendingBonuses = new HashMap<String, ArrayList<BuffEntry>>();
	/**
	 * Buffs currently in effect, keyed by bonus param. The totals are summed per entry, so
	 * activating the same name twice counts it twice.
	 */
	private HashMap<String, ArrayList<BuffEntry>> activeBuffs = new HashMap<String, ArrayList<BuffEntry>>();
	/**
	 * Handlers keyed by getName(). findHandler fills this lazily, so after clearAll the next
	 * lookup builds fresh handlers from BonusFactory.
	 */
	private HashMap<String, RewardSource> bonusHandlers = new HashMap<String, RewardSource>();

	/**
	 * A handler with an existing name replaces the earlier one.
	 */
	public void registerHandler(RewardSource handler) {
		bonusHandlers.put(handler.getName(), handler);
	}

	// Returns the cached handler, creating and registering it on first use
	private RewardSource findHandler(String name) {
		RewardSource result = bonusHandlers.get(name);
		if (result == null) {
			// When the factory returns null nothing is cached, so the factory is asked again on
			// the next lookup of that name.
			result = BonusFactory.create(name);
			if (result != null) {
				registerHandler(result);
			}
		}
		return result;
	}

	/**
	 * Drops all buffs and cached handlers but fires no global effects, so values derived from
	 * buffs, such as electricity, are not refreshed here.
	 */
	public void clearAll() {
		pendingBonuses.clear();
		activeBuffs.clear();
		bonusHandlers.clear();
	}

	/**
	 * Only the pending lists are emptied. Active buffs and handlers stay.
	 */
	public void clearPendingBonuses() {
		pendingBonuses.clear();
	}

	@Override
	public void applyBonus(HashMap<String, Object> data, RewardCallback callback) {
		// A request with no 'name', or with a name no handler can be built for, is ignored and its
		// callback is never called.
		String name = (String)data.get("name");
		if (name != null) {
			RewardSource handler = findHandler(name);
			if (handler != null) {
				handler.loadAsync(data, callback);
			}
		}

	}

	/**
	 * Handlers whose toMap returns null are left out, so only handlers with state, such as the
	 * economy and profit bonuses, appear in the result.
	 */
	public HashMap<String, Object> saveHandlerStates() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (String discoveryName: bonusHandlers.keySet()) {
			RewardSource processor = bonusHandlers.get(discoveryName);
			HashMap<String, Object> handlerData = processor.toMap();
			if (handlerData != null) {
				result.put(discoveryName, handlerData);
			}
		}
		return result;
	}

	/**
	 * Each key is a handler name. findHandler creates missing handlers first, so their saved state
	 * has somewhere to go, and names the factory cannot build are skipped. A null map does
	 * nothing.
	 */
	public void restoreHandlerStates(HashMap<String, Object> handlerStates) {
		if (handlerStates != null) {
			for (String discoveryName: handlerStates.keySet()) {
				RewardSource processor = findHandler(discoveryName);
				if (processor != null) {
					processor.loadFrom((HashMap<String, Object>)handlerStates.get(discoveryName));
				}
			}
		}
	}

	@Override
	public int getHandlerValue(String name, Object data) {
		// Returns 0 when no handler exists, otherwise the handler's own toInt. For example,
		// ProfitBonus returns 150 for a building whose stored value is 1.5.
		int result = 0;
		RewardSource handler = findHandler(name);
		if (handler != null) {
			result = handler.toInt(data);
		}
		return result;
	}

	@Override
	public void resetHandlerValue(String name, Object data) {
		// The reset is up to the handler: ProfitBonus drops the given building's entry,
		// EconomyBonus clears its data, and the other handlers here do nothing.
		RewardSource handler = findHandler(name);
		if (handler != null) {
			handler.setParam(data);
		}
	}

	@Override
	public ArrayList<RewardItem> grantRewards(RewardTable rewards) {
		// Items are credited before the list is returned, so the caller must not grant them again.
		ArrayList<RewardItem> result = rewards.roll();
		grantItems(result);
		return result;
	}


	@Override
	public String getBonusParam(String bonus) {
		// The bonus name must have a row in the 'bonuses' table. If it has none, bonusInfo is null
		// and the next line throws, and the same holds for the two getters below.
		HashMap<String, Object> bonusMap = (HashMap<String, Object>)ServiceLocator.getValueProvider().getValue("bonuses");
		HashMap<String, Object> bonusInfo = (HashMap<String, Object>)bonusMap.get(bonus);
		return (String)bonusInfo.get("param");
	}

	@Override
	public int getBonusValue(String bonus) {
		HashMap<String, Object> bonusMap = (HashMap<String, Object>)ServiceLocator.getValueProvider().getValue("bonuses");
		HashMap<String, Object> bonusInfo = (HashMap<String, Object>)bonusMap.get(bonus);
		return CommonUtils.toInt(bonusInfo.get("value"));
	}

	private String getBonusType(String bonus) {
		HashMap<String, Object> bonusMap = (HashMap<String, Object>)ServiceLocator.getValueProvider().getValue("bonuses");
		HashMap<String, Object> bonusInfo = (HashMap<String, Object>)bonusMap.get(bonus);
		// Bonuses without a type count as 'mult', which matters when getActiveBonusTotalByType
		// filters by type.
		return CommonUtils.defaultIfEmpty((String)bonusInfo.get("type"), "mult");
	}

	/**
	 * Buffs are filed under their param, not their name, so different buffs that share a param add
	 * up in getActiveBonusTotal.
	 */
	public void activateBonus(String bonusName, long duration) {
		String bonusParam = getBonusParam(bonusName);
		ArrayList<BuffEntry> bonuses = activeBuffs.get(bonusParam);
		if (bonuses == null) {
			bonuses = new ArrayList<BuffEntry>();
			activeBuffs.put(bonusParam, bonuses);
		}

		BuffEntry newBonus = new BuffEntry();
		newBonus.name = bonusName;
		newBonus.duration = duration;
		Log.e("buffs", "activateBuffBonus: " + newBonus.name);
		bonuses.add(newBonus);
		// This runs after the add, so the refreshed values already include the new buff.
		applyGlobalEffects(bonusParam);
	}

	/**
	 * Dispatches the same way as the first three branches of applyGlobalEffects, without the
	 * trader-time case.
	 */
	public void applyBuffSideEffects(String bonusParam) {
		if (bonusParam.equals("global_electricity") || bonusParam.equals("global_absolute_electricity")) {
			ServiceLocator.getGameController().updateElectricity();
		} else if (bonusParam.equals("global_staff") || bonusParam.equals("global_staff_add")) {
			ServiceLocator.getGameController().updateStaffAndBank();
		} else if (bonusParam.equals("global_increase_energy_bar_buff")) {
			SessionInfo info = ServiceLocator.getSessionInfo();
			info.clampActionEnergy();
		}
	}

	@Override
	public void applyGlobalEffects(String bonusParam) {
		// Any param not matched below triggers no immediate refresh.
		if (bonusParam.equals("global_electricity") || bonusParam.equals("global_absolute_electricity")) {
			ServiceLocator.getGameController().updateElectricity();
		} else if (bonusParam.equals("global_staff") || bonusParam.equals("global_staff_add")) {
			ServiceLocator.getGameController().updateStaffAndBank();
		} else if (bonusParam.equals("global_increase_energy_bar_buff")) {
			SessionInfo info = ServiceLocator.getSessionInfo();
			info.clampActionEnergy();
		} else if (bonusParam.equals("global_decrease_leo_time_to_return_buff")) {
			if (!ServiceLocator.getGameController().isLoading()) {
				recalcTraderTime();
			} else {
				// Defer the recalculation until the map has finished loading
				NotificationListener listener = new NotificationListener("NotifyMapLoaded") {
					@Override
					public void onNotification(Object sender, Object data) {
						// The listener is called on every NotifyMapLoaded and unregisters itself
						// only once loading has ended, so a notification that arrives too early
						// leaves it waiting for the next one.
						if (!ServiceLocator.getGameController().isLoading()) {
							recalcTraderTime();
							NotificationCenter.getInstance().removeListener(this);
						}
					}
				};
				NotificationCenter.getInstance().addListener(listener);
			}
		}
	}

	/**
	 * Pending entries carry no duration. They are only summed by getPendingBonusTotal and dropped
	 * by removePendingBonus or clearPendingBonuses.
	 */
	public void addPendingBonus(String bonusName) {
		String bonusParam = getBonusParam(bonusName);
		ArrayList<BuffEntry> bonuses = pendingBonuses.get(bonusParam);
		if (bonuses == null) {
			bonuses = new ArrayList<BuffEntry>();
			pendingBonuses.put(bonusParam, bonuses);
		}
		BuffEntry bonus = new BuffEntry();
		bonus.name = bonusName;
		bonuses.add(bonus);
	}

	@Override
	public void activateBonuses(ArrayList<Object> buffs, long duration) {
		if (buffs != null) {
			// Unlike addPendingBonuses, this loop does not check element types: a non-String
			// element fails with ClassCastException when the loop reads it.
			for (String buff: (ArrayList<String>)(ArrayList<?>)buffs) {
				activateBonus(buff, duration);
			}
		}
	}

	@Override
	public void addPendingBonuses(ArrayList<Object> buffs) {
		if (buffs != null) {
			for (Object buff: buffs) {
				// Elements that are not Strings are skipped without error.
				if (buff instanceof String) {
					String buffName = (String) buff;
					if (buffName != null) {
						addPendingBonus(buffName);
					}
				}
			}
		}
	}

	@Override
	public void removeActiveBonuses(ArrayList<Object> buffs) {
		if (buffs != null) {
			for (String buff: (ArrayList<String>)(ArrayList<?>)buffs) {
				removeActiveBonus(buff);
			}
		}
	}

	@Override
	public void removePendingBonuses(ArrayList<Object> buffs) {
		if (buffs != null) {
			for (String buff: (ArrayList<String>)(ArrayList<?>)buffs) {
				removePendingBonus(buff);
			}
		}
	}

	/**
	 * Only the first entry with this name is removed, so a buff activated twice stays active once.
	 * A name that is not in the list changes nothing and fires no effects.
	 */
	public void removeActiveBonus(String bonusName) {
		if (bonusName != null) {
			String bonusParam = getBonusParam(bonusName);
			ArrayList<BuffEntry> bonuses = activeBuffs.get(bonusParam);
			if (bonuses != null) {
				BuffEntry toRemove = null;
				for (BuffEntry bonus : bonuses) {
					if (bonus.name.equals(bonusName)) {
						toRemove = bonus;
						break;
					}
				}
				if (toRemove != null) {
					bonuses.remove(toRemove);
					String removedBuffParam = getBonusParam(toRemove.name);
					// The effects are refreshed after the removal, so the new values no longer
					// include this buff.
					applyGlobalEffects(removedBuffParam);
				}
			}
		}
	}

	/**
	 * Works like removeActiveBonus but on the pending lists, and it also reruns applyGlobalEffects
	 * for the param.
	 */
	public void removePendingBonus(String bonusName) {
		String bonusParam = getBonusParam(bonusName);
		ArrayList<BuffEntry> bonuses = pendingBonuses.get(bonusParam);
		if (bonuses != null) {
			BuffEntry toRemove = null;
			for (BuffEntry bonus : bonuses) {
				if (bonus.name.equals(bonusName)) {
					toRemove = bonus;
					break;
				}
			}
			if (toRemove != null) {
				bonuses.remove(toRemove);
				String removedBuffParam = getBonusParam(toRemove.name);
				applyGlobalEffects(removedBuffParam);
			}
		}
	}

	@Override
	public int getActiveBonusTotal(String bonusParam) {
		int result = 0;
		ArrayList<BuffEntry> bonuses = activeBuffs.get(bonusParam);
		if (bonuses != null) {
			for (BuffEntry bonus : bonuses) {
				int value = getBonusValue(bonus.name);
				result += value;
			}
		}
		return result;
	}

	@Override
	public int getActiveBonusTotalByType(String bonusParam, String type) {
		int result = 0;
		ArrayList<BuffEntry> bonuses = activeBuffs.get(bonusParam);
		if (bonuses != null) {
			for (BuffEntry bonus : bonuses) {
				if (type.equals(getBonusType(bonus.name))) {
					int value = getBonusValue(bonus.name);
					result += value;
				}
			}
		}
		return result;
	}

	@Override
	public int getPendingBonusTotal(String bonusParam) {
		int result = 0;
		ArrayList<BuffEntry> bonuses = pendingBonuses.get(bonusParam);
		if (bonuses != null) {
			for (BuffEntry bonus : bonuses) {
				int value = getBonusValue(bonus.name);
				result += value;
			}
		}
		return result;
	}


	/**
	 * Items are credited one by one in list order.
	 */
	public void grantItems(ArrayList<RewardItem> items) {
		for(RewardItem item : items)
			grantItem(item);
	}
	
	/**
	 * For resource, cert, rand_scroll and recipe the item's value names the target, and the
	 * blueprint types also pass getCount. Types not handled here are only logged.
	 */
	public void grantItem(RewardItem item) {
		String type = item.getType();
		int number = item.getNumber();
		
		SessionInfo info = ServiceLocator.getSessionInfo();
		
		if(type.equals("money1")) {
			// Both currencies are added only when the matching canAfford check returns true for
			// the amount.
			if (info.canAffordMoney1(number)) {
				info.addMoney1(number);
			}
		}
		else if(type.equals("money2")) {
			if (info.canAffordMoney2(number)) {
				info.addMoney2(number);
			}
		}
		else if(type.equals("exp")){
			info.addExp(number);
		}
		else if(type.equals("resource")){
			info.getResources().addResource(item.getValue(), number);
		}
		else if(type.equals("cert")){
			info.getResources().changeCert(item.getValue(), number);
		}
		else if(type.equals("rand_scroll")){
			info.getResources().addResource(item.getValue(), number);
		}
		else if(type.equals("blueprint_part") || type.equals("rand_blueprint_part")){
			info.getBlueprintParts().addItem(item.getValue(), number, item.getCount());
		}
		else if(type.equals("blueprint")){
			info.getBlueprintParts().addAllParts(item.getValue(), item.getCount());
		}
		else if(type.equals("energy")) {
			info.addActionEnergy(number);
		}
		else if(type.equals("recipe")) {
			info.getResources().addRecipe(item.getValue(), number);
		}
		Log.v(this.getClass().getName(), type + " " + String.valueOf(number) + " " + item.getValue());
	}

	private void recalcTraderTime() {
		// Nothing happens if no building with id 'trader' is on the map.
		Trader trader = (Trader)ServiceLocator.getSceneHost().getBuildingList().findById("trader");
		if (trader != null) {
			trader.recalcTime();
			Log.e("", "trader time recalced");
		}
	}

	/**
	 * Records one buff occurrence: the bonus name, whose table row supplies value, type and param,
	 * and the duration given at activation.
	 */
	private class BuffEntry {
		long duration;
		String name;
	}
}
