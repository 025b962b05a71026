/*
 * Tracks timed buffs the player has running, keyed by buff name, along with the set of buff types
 * whose last buff has ended. Static definitions (type, time, bonuses, level, price) come from the
 * "buffs" map of the fallback provider. Applying a buff replaces any active buff of the same type,
 * stamps start and end times in epoch seconds and activates its bonuses in the data store; removal
 * deactivates them and may mark the type complete. saveState and loadState round-trip both
 * collections, and loadState drops expired buffs. pendingUpdate is raised when either debuff
 * session counter passes its configured threshold.
 */
package com.garsanex.android.islandcn;

import android.util.Log;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.WindowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BuffManager
{
	/**
	 * Buff name to a map holding "timeEnd" and "startTime" in epoch seconds plus "type"; entries
	 * are built by applyBuff and filtered by loadState.
	 */
	private HashMap<String, Object> activeBuffs;
	/**
	 * Holds buff types, not names, whose buff expired or was removed with delta true; applyBuff
	 * takes a type out again when a new buff of that type starts.
	 */
	private HashSet<String> completeBuffs;
	/**
	 * Only ever set to true inside this class, by loadState and removeBuff when isUpdateNeeded
	 * holds; callers reset it through setPendingUpdate.
	 */
	private boolean pendingUpdate;

	private NotificationListener gameLoadedListener;

	public BuffManager()
	{
		activeBuffs = new HashMap<String, Object>();
		completeBuffs = new HashSet<String>();
		pendingUpdate = false;

		// Shows the debuff alert on each "NotifyGameLoaded" notification; the listener is
		// registered with the notification center right after it is built.
		gameLoadedListener = new NotificationListener("NotifyGameLoaded")
		{

			@Override
			public void onNotification(Object sender, Object param)
			{
				WindowUtils.showDebuffAlert();
			}
		};

		NotificationCenter.getInstance().addListener(gameLoadedListener);
	}

	public HashMap<String, Object> saveState()
	{
		// The live activeBuffs and completeBuffs objects go into the map, not copies, so later
		// changes appear in it until it is serialized.
		HashMap<String, Object> save = new HashMap<String, Object>();

		save.put("currentBuffs", activeBuffs);
		save.put("completeBuffs", completeBuffs);

		return save;
	}

	@SuppressWarnings("unchecked")
	public void loadState(final HashMap<String, Object> save)
	{
		if (save != null)
		{
			// With a non-null save, "currentBuffs" must be present, because its keySet is read
			// straight away.
			HashMap<String, Object> buffs = (HashMap<String, Object>)save.get("currentBuffs");
			Set<String> buffNames = buffs.keySet();
			HashMap<String, Object> result = new HashMap<String, Object>();
			HashMap<String, Object> toRemove = new HashMap<String, Object>();

			for (String name : buffNames)
			{
				HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(name);
				long timeEnd = CommonUtils.toLong(buff.get("timeEnd"));
				long startTime = CommonUtils.toLong(buff.get("startTime"));

				// Compares against the current epoch seconds; a buff ending exactly now counts as
				// expired, e.g. timeEnd 1000 at now 1000 goes to toRemove.
				if (timeEnd > (System.currentTimeMillis() / 1000))
				{
					result.put(name, buff);
					ArrayList<Object> bonuses = BuffManager.getBuffBonuses(name);
					
					// Bonuses are reactivated with the stored startTime rather than the load time,
					// so the data store gets the moment the buff really began.
					ServiceLocator.getDataStore().activateBonuses(bonuses, startTime);
				}
				else
				{
					toRemove.put(name, buff);
				}
			}

			activeBuffs = result;
			// completeBuffs may arrive as a HashSet or as an ArrayList depending on how the save
			// was read back; any other type leaves the current set in place, and an exception
			// resets it to empty.
			try
			{
				Object completeobj = save.get("completeBuffs");
				if (completeobj instanceof HashSet)
				{
					completeBuffs = (HashSet<String>)save.get("completeBuffs");
				}
				else if (completeobj instanceof ArrayList)
				{
					completeBuffs = new HashSet<String>((ArrayList<String>)completeobj);
				}
			}
			catch (Exception e)
			{
				Log.e("cast", "Exception in loading complete buff from save");
				completeBuffs = new HashSet<String>();
			}

			// Expired buffs are processed only after completeBuffs is restored, otherwise their
			// types would be added to a set that is then replaced.
			buffNames = toRemove.keySet();
			for (String name : buffNames)
			{
				String type = getBuffType(name);
				this.completeBuffs.add(type);

				ArrayList<Object> bonuses = getBuffBonuses(name);

				for (int i=0; i<bonuses.size(); i++)
				{
					// Each bonus entry must be a String key; the data store turns it into a bonus
					// name whose global effects are then applied.
					String key = (String)bonuses.get(i);

					String bonusName = ServiceLocator.getDataStore().getBonusParam(key);
					ServiceLocator.getDataStore().applyGlobalEffects(bonusName);
				}
			}
		}
		else
		{
			activeBuffs = new HashMap<String, Object>();
			completeBuffs = new HashSet<String>();
		}
		
		// Runs after both branches, so a null save still raises the flag when a debuff threshold
		// is already passed.
		if(isUpdateNeeded())
			setPendingUpdate(true);
	}
	
	public boolean getPendingUpdate()
	{
		return pendingUpdate;
	}
	
	public void setPendingUpdate(boolean bValue)
	{
		pendingUpdate = bValue;
	}

	public void clearBuffs()
	{
		activeBuffs.clear();
		completeBuffs.clear();
	}
	
	public HashMap<String, Object> getActiveBuffs()
	{
		return activeBuffs;
	}

	public void activateBuff(final String buffName)
	{
		applyBuff(buffName, true);
	}

	/**
	 * Replaces rather than stacks: every active buff with the same type is removed first, with
	 * delta forwarded so removeBuff may mark the type complete and post NotifyBuffComplete, and
	 * the type is then taken out of completeBuffs again.
	 */
	@SuppressWarnings("unchecked")
	public void applyBuff(final String buffName, boolean delta)
	{
		String type = BuffManager.getBuffType(buffName);
		Set<String> activeKeys = activeBuffs.keySet();
		ArrayList<String> toRemove = new ArrayList<String>();

		// startTime is read once and stored, while timeEnd reads the clock again; e.g. a
		// 3600-second buff applied at 1000 gets startTime 1000 and timeEnd 4600.
		long startTime = System.currentTimeMillis()/1000;
		
		// Matching keys are collected first and removed after the loop, since removing during the
		// keySet iteration would break it.
		for (String key : activeKeys)
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)activeBuffs.get(key);
			String curType = (String)buff.get("type");
			if (curType.equals(type))
			{
				toRemove.add(key);
			}
		}

		removeBuffs(toRemove, delta);

		this.completeBuffs.remove(type);

		// A name missing from the definitions gets time 0, so its timeEnd is now and
		// removeExpiredBuffs drops it on its next run.
		long buffTime = getBuffTime(buffName);
		HashMap<String, Object> active = new HashMap<String, Object>();
		active.put("timeEnd", buffTime+(System.currentTimeMillis()/1000));
		active.put("type", type);
		active.put("startTime", startTime);

		activeBuffs.put(buffName, active);

		ArrayList<Object> bonuses = getBuffBonuses(buffName);
		ServiceLocator.getDataStore().activateBonuses(bonuses, startTime);

		Analytics.getInstance().logEvent("buff_apply", "itemId", buffName);

		// The posted parameter is the buff type, not the buff name.
		NotificationCenter.getInstance().postNotification("NotifyBuffChanged", null, type);
	}

	/*
		Удаляем список бифов
	*/
	public void removeBuffs(ArrayList<String> buffs)
	{
		removeBuffs(buffs, true);
	}

	/**
	 * Null or empty lists return at once; each name goes through removeBuff with the same delta.
	 */
	public void removeBuffs(ArrayList<String> buffs, boolean delta)
	{
		if (buffs == null || buffs.size() <= 0)
		{
			return;
		}

		for (String buffName : buffs)
		{
			removeBuff(buffName, delta);
		}
	}

	/*
		Удаляем указанный бифф из списка активных
	*/
	public void removeBuff(String buffName, boolean delta)
	{
		// A name that is not active is still processed: the bonuses of its definition are removed
		// from the data store all the same.
		activeBuffs.remove(buffName);

		ArrayList<Object> bonuses = getBuffBonuses(buffName);

		ServiceLocator.getDataStore().removeActiveBonuses(bonuses);

		// Only with delta true is the type recorded as complete and NotifyBuffComplete posted,
		// carrying the live completeBuffs set.
		if(delta)
		{
			String type = "";

			type = getBuffType(buffName);
			this.completeBuffs.add(type);
			NotificationCenter.getInstance().postNotification("NotifyBuffComplete", null, completeBuffs);
		}
		
		if(isUpdateNeeded())
			setPendingUpdate(true);
	}
	
	/**
	 * Returns the name of the first active buff whose stored type equals buffType in HashMap
	 * iteration order, or an empty string when none matches; entries without "type" are skipped.
	 */
	@SuppressWarnings("unchecked")
	public String findBuffByType(String buffType)
	{
		Set<String> keys = activeBuffs.keySet();
		String result = "";
		for(String buffName : keys)
		{
			HashMap<String, Object> buffData = (HashMap<String, Object>)activeBuffs.get(buffName);
			
			if(buffData.containsKey("type"))
			{
				String type = (String)buffData.get("type");
				if(!buffType.equals(type))
					continue;
				else
				{
					result = buffName;
					break;
				}
			}
		}
		return result;
	}
	
	/*
		Получаем все бифы из списка которые имеют указанный тип
	*/
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getBuffsOfType(String type)
	{
		// Scans the static definitions, not the active buffs; definitions lacking "type" never
		// match.
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");
		HashMap<String, Object> result = new HashMap<String, Object>();

		Set<String> allKeys = buffs.keySet();

		for (String key : allKeys)
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(key);

			if (buff.containsKey("type"))
			{
				String curType = (String)buff.get("type");
				if (type.equals(curType))
				{
					result.put(key, buff);
				}
			}
		}

		return result;
	}

	/*
		Получаем все бифы из списка которые имеют указанный тип. Возвращаемый массив отсортирован по уровню бифа
		По возрастанию.
	*/
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getSortedBuffsOfType(String type)
	{
		HashMap<String, Object> buffs = getBuffsOfType(type);
		ArrayList<Object> result = new ArrayList<Object>();

		Set<String> keys = buffs.keySet();

		// Each definition is wrapped in a one-key map so the sort keeps the buff name with its
		// data.
		for (String key : keys)
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(key);
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			tmp.put(key, buff);
			result.add(tmp);
		}

		Collections.sort(result, new Comparator<Object>()
			{
				@SuppressWarnings("unchecked")
				public int compare(Object a, Object b)
				{
					HashMap<String, Object> buff11 = (HashMap<String, Object>)a;
					HashMap<String, Object> buff22 = (HashMap<String, Object>)b;
					String name11 = (String)buff11.keySet().toArray()[0];
					String name22 = (String)buff22.keySet().toArray()[0];
					HashMap<String, Object> buff1 = (HashMap<String, Object>)buff11.get(name11);
					HashMap<String, Object> buff2 = (HashMap<String, Object>)buff22.get(name22);
					int level1 = CommonUtils.toInt(buff1.get("level"));
					int level2 = CommonUtils.toInt(buff2.get("level"));

					// Level 0 is treated as 1, so levels 0 and 1 compare equal; e.g. levels 0, 2,
					// 1 sort with 0 and 1 first, in either order, then 2.
					if (level1 == 0)
					{
						level1 += 1;
					}

					if (level2 == 0)
					{
						level2 += 1;
					}

					if (level1 == level2)
					{
						return 0;
					}

					return (level1-level2);
				}
		});

		return result;
	}

	/*
		Получаем массив бонусов бифа с указанным именем
	*/
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getBuffBonuses(String name)
	{
		ArrayList<Object> result = new ArrayList<Object>();
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");

		if (buffs.containsKey(name))
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(name);

			if (buff.containsKey("bonuses"))
			{
				result = (ArrayList<Object>)buff.get("bonuses");
			}
		}

		return result;
	}

	/*
		Получаем локализованное описание бифа с указанным именем.
	*/
	public String getBuffDescription(String name)
	{
		String desc = "";
		ArrayList<Object> bonuses = getBuffBonuses(name);

		if (bonuses != null && bonuses.size() > 0)
		{
			for (Object bonus : bonuses)
			{
				// Non-String bonus entries are skipped.
				if (bonus instanceof String)
				{
					String bonusName = (String)bonus;
					String text = IslandGameManager.localize(bonusName+"_desc");

					// If the localized text holds a format placeholder it receives the bonus
					// value; any exception from the lookup or the format keeps the unformatted
					// text.
					try
					{
						// Попытаемся добавить значение бонуса в описание
						int value = ServiceLocator.getDataStore().getBonusValue(bonusName);
						text = String.format(text, value);
					}
					catch (Exception e)
					{

					}

					// Each non-empty text becomes one HTML line prefixed with non-breaking spaces
					// and a dash and ended by <br/>.
					if (text.length() > 0)
					{
						desc = desc + "&nbsp&nbsp&nbsp- ";
						desc = desc + text;
						desc = desc + "<br/>";
					}
				}
			}
		}

		return desc;
	}

	/*
		Получаем продолжительность бифа в секундах
	*/
	@SuppressWarnings("unchecked")
	public long getBuffTime(String name)
	{
		// Returns 0 when the name or its "time" entry is missing.
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");

		if (buffs.containsKey(name))
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(name);

			if (buff.containsKey("time"))
			{
				return CommonUtils.toLong(buff.get("time"));
			}
		}

		return 0;
	}

	@SuppressWarnings("unchecked")
	public static String getBuffType(String name)
	{
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");

		if (buffs.containsKey(name))
		{
			HashMap<String, Object> info = (HashMap<String, Object>)buffs.get(name);

			if (info.containsKey("type"))
			{
				return (String)info.get("type");
			}
		}

		return "";
	}

	/*
		Проверяем бифф на наличие стоимости в определенной валюте.
	*/
	@SuppressWarnings("unchecked")
	public String getPriceCurrency(String name)
	{
		// money2 wins when a definition has both currencies; unknown names and definitions with
		// neither fall back to money1.
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");

		if (buffs.containsKey(name))
		{
			HashMap<String, Object> info = (HashMap<String, Object>)buffs.get(name);

			if (info.containsKey("money2"))
			{
				return "money2";
			}
			else if (info.containsKey("money1"))
			{
				return "money1";
			}
		}

		return "money1";
	}

	/*
		Получаем стоимость бифа в денежных единицах
	*/
	@SuppressWarnings("unchecked")
	public int getPrice(String name)
	{
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");
		
		// The player's level selects a "buffCost" entry, clamped to 1..size and then made
		// zero-based; e.g. level 12 with 10 costs reads index 9, level 0 reads index 0.
		int level = ServiceLocator.getSessionInfo().getLevel();
		int cost = 0;

		ArrayList<Object> costs = (ArrayList<Object>)ServiceLocator.getFallbackProvider().getValue("buffCost");
		if (level > costs.size())
		{
			level = costs.size();
		}
		if (level <= 0)
		{
			level = 1;
		}
		
		level--;
		cost = CommonUtils.toInt(costs.get(level));

		// A money2 entry overrides the level-based cost, and a name missing from the definitions
		// costs 0.
		if (buffs.containsKey(name))
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(name);

			if (buff.containsKey("money2"))
			{
				cost = CommonUtils.toInt(buff.get("money2"));
			}
		}
		else
		{
			cost = 0;
		}

		return cost;
	}

	/*
		Получаем дополнительную информацию по выбранному бифу
	*/
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getBuffData(String name)
	{
		// Returns the stored definition map itself, or a new empty map for unknown names.
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");
		HashMap<String, Object> result = new HashMap<String, Object>();

		if (buffs.containsKey(name))
		{
			result = (HashMap<String, Object>)buffs.get(name);
		}

		return result;
	}

	/*
		Удаляем бифы которые стали не активны.
	*/
	@SuppressWarnings("unchecked")
	public void removeExpiredBuffs()
	{
		// Collects names whose timeEnd is at or before now, then removes them through removeBuffs
		// with delta true, so each type becomes complete and NotifyBuffComplete is posted.
		Set<String> keys = activeBuffs.keySet();
		ArrayList<String> buffs = new ArrayList<String>();

		for (String key : keys)
		{
			HashMap<String, Object> buff = (HashMap<String, Object>)activeBuffs.get(key);
			long finish_time = CommonUtils.toLong(buff.get("timeEnd"));
			if (finish_time <= System.currentTimeMillis() / 1000)
			{
				buffs.add(key);
			}
		}

		if (buffs != null && buffs.size() > 0)
		{
			Log.e("buff", "RemoveFromUpdate");
			removeBuffs(buffs);
		}
	}

	/*
		Составляем массив с информацией об активных бифах.
	*/
	public ConcurrentHashMap<String, Object> getActiveBuffInfo()
	{
		return getActiveBuffInfoByType(null);
	}
	
	/*
		Составляем массив с информацией об активных бифах указанного типа (null - всех типов).
	*/
	@SuppressWarnings("unchecked")
	public ConcurrentHashMap<String, Object> getActiveBuffInfoByType(String type)
	{
		HashMap<String, Object> buffs = (HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("buffs");
		ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<String, Object>();
		synchronized(activeBuffs)
		{
			Set<String> tmpActiveBuffs = activeBuffs.keySet();
			for(String buff : tmpActiveBuffs)
			{
				HashMap<String, Object> buffInfo = (HashMap<String, Object>)activeBuffs.get(buff);
				String buffType = (String)buffInfo.get("type");
				if(type != null)
				{
					if(!type.equals(buffType))
						continue;
				}
				
				// Results are keyed by buff type, so two active buffs of one type would leave only
				// the last iterated; applyBuff keeps one per type. The active name must still
				// exist in "buffs" for its level to be read.
				HashMap<String, Object> currentBuff  = (HashMap<String, Object>)buffs.get(buff);
				
				long timeEnd = CommonUtils.toLong(buffInfo.get("timeEnd"));
				
				int level = CommonUtils.toInt(currentBuff.get("level"));
				ConcurrentHashMap<String, Object> tmp = new ConcurrentHashMap<String, Object>();
				tmp.put("name", buff);
				tmp.put("timeEnd", timeEnd);
				tmp.put("level", level);
	
				result.put(buffType, tmp);
			}
		}
		return result;
	}
	
	public boolean isUpdateNeeded()
	{
		// True when either session counter, named by getDeBuffExpKey or getDeBuffCollectTimeKey,
		// is strictly above its threshold; this is the OR of isDeBuffExpReached and
		// isDeBuffCollectReached.
		long time = CommonUtils.toLong(ServiceLocator.getFallbackProvider().getValue("deBuffExpThreshold"));
		long deuffExprTime = (long)ServiceLocator.getSessionInfo().getCounter(getDeBuffExpKey());
		long collectMax = CommonUtils.toLong(ServiceLocator.getFallbackProvider().getValue("deBuffCollectTimeThreshold"));
		long collectTime = (long)ServiceLocator.getSessionInfo().getCounter(getDeBuffCollectTimeKey());
				
		return (deuffExprTime > time) || (collectTime > collectMax);
	}
	
	public boolean isDeBuffExpReached()
	{
		long time = CommonUtils.toLong(ServiceLocator.getFallbackProvider().getValue("deBuffExpThreshold"));
		long deuffExprTime = (long)ServiceLocator.getSessionInfo().getCounter(getDeBuffExpKey());
		
		return deuffExprTime > time;
	}
	
	public boolean isDeBuffCollectReached()
	{
		long collectMax = CommonUtils.toLong(ServiceLocator.getFallbackProvider().getValue("deBuffCollectTimeThreshold"));
		long collectTime = (long)ServiceLocator.getSessionInfo().getCounter(getDeBuffCollectTimeKey());
		
		return collectTime > collectMax;
	}
	
	public static String getDeBuffExpKey()
	{
		return (String)ServiceLocator.getFallbackProvider().getValue("deBuffExp");
	}
	
	public static String getDeBuffCollectTimeKey()
	{
		return (String)ServiceLocator.getFallbackProvider().getValue("deBuffCollectTime");
	}
	
	public HashSet<String> getCompleteBuffs()
	{
		// Returns the live set, not a copy.
		return completeBuffs;
	}
	
	public void clearCompleteBuffs()
	{
		this.completeBuffs.clear();
	}
}
