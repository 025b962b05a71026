/*
 * Holds one player's progress: three currencies, experience and level, action energy, bit flags,
 * social account state, named counters, and the resource, warehouse, blueprint, buff and
 * content-pack managers it owns. The constructor registers the object with ServiceLocator, reads
 * config lists, builds the managers and subscribes to the game-updated notification. load fills
 * state from a save map, and toSaveMap writes it back under the same keys. Changes to money1,
 * money2 and experience go through the cooldowns object's checkAndReport, which can set cheat
 * flags. Experience that crosses thresholds in expLevels triggers levelUp, which pays bonuses,
 * refills energy and notifies several services, and applyReward turns a reward map into the
 * matching grant.
 */
package com.garsanex.android.islandcn.player;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CheatDetector;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.DeviceIds;
import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.TimeManager;
import com.garsanex.offerwall.OfferWall;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.BuffManager;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.LevelUpDialog;
import com.garsanex.android.islandcn.PackManager;
import com.garsanex.android.islandcn.PointSource;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.Warehouse;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.referrer.ReferrerTracker;
import com.garsanex.android.islandcn.social.Facebook3;
import com.garsanex.android.islandcn.social.OrkutManager;
import com.garsanex.android.islandcn.social.SocialSharing;
import com.garsanex.android.islandcn.social.TwitterHelper;
import com.garsanex.android.islandcn.social.VkClient;
import com.garsanex.android.islandcn.util.AnalyticsWrapper;
import com.garsanex.android.islandcn.util.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Most methods implement SessionInfo, and other code reaches this instance through
 * ServiceLocator.getSessionInfo(), which the constructor sets.
 */
public class PlayerProgress implements SessionInfo
{
	@Override
	public PackManager getContent()
	{
		return mContent;
	}

	/**
	 * Saved through savePacks under "content"; load restores it from that key or, when the key is
	 * absent, from the legacy "buildingPacks" list.
	 */
	private PackManager mContent;
	
	/**
	 * Parsed from fallback config strings in loadConfig during construction; load compares the
	 * collect and repair lists with mExp to set achievement counters.
	 */
	private ArrayList<Integer> mRandomEventCollectAmounts;
	private ArrayList<Integer> mRandomEventRepairAmounts;
	private ArrayList<Integer> mMarathonLevelKoefs;
	
	/**
	 * Volatile so that a read on another thread sees the latest written value; money3 is only ever
	 * set by load and resetProgress, never by an add method.
	 */
	private volatile long mMoney1;
	private volatile long mMoney2;
	private volatile long money3;
	private volatile long mExp;
	private volatile long mActionEnergy;
	/**
	 * Saved and loaded as "chestpursuit_points" and reset to 0 by resetProgress; nothing else in
	 * this class changes it.
	 */
	private volatile long chestPursuitPoints;
	public String facebookUserId = null;
	public String twitterUserId = null;
	
	/**
	 * Backing store for the named counters of addCounter, getCounter, canAffordCounter and
	 * resetCounter; values are Integer, and load replaces the whole map when the save has the key.
	 */
	private HashMap<String, Object> mChestPursuitPointsMap;
	private HashMap<String, Object> mSocialGroups;
	
	@Override
	public HashMap<String, Object> getSocialGroups()
	{
		return mSocialGroups;
	}
	
	@Override
	public String getFacebookUserId()
	{
		return facebookUserId;
	}
	
	@Override
	public String getTwitterUserId()
	{
		return twitterUserId;
	}
	
	@Override
	public void setFacebookUserId(String uid)
	{
		facebookUserId = uid;
	}
	
	@Override
	public void setTwitterUserId(String uid)
	{
		twitterUserId = uid;
	}
	
	/**
	 * Only checks, and deducts nothing: each value is a numeric String, for example {"wood":"5"}
	 * asks hasEnough("wood", 5), and the first shortfall returns false. A null map passes, and a
	 * value that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public boolean applyCounters(HashMap<String, Object> counters)
	{
		if(counters != null)
		{
			for (String counterId : counters.keySet()) 
			{
				int count = Integer.parseInt((String)counters.get(counterId));
				if(!getResources().hasEnough(counterId, count))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes each counter amount from the resources without checking, so applyCounters should be
	 * called first to confirm the amounts are available.
	 */
	@Override
	public void loadCounters(HashMap<String, Object> counters)
	{
		if(counters != null)
		{
			for (String counterId : counters.keySet()) 
			{
				int count = Integer.parseInt((String)counters.get(counterId));
				getResources().removeResource(counterId, count);
			}
		}
	}
	
	/**
	 * expLevels is a field initializer, so it is already read from config before this body runs.
	 * setSessionInfo comes first so that ServiceLocator can reach this object while the managers
	 * below are built.
	 */
	public PlayerProgress()
	{
		ServiceLocator.setSessionInfo(this);
		loadConfig();
		
		mChestPursuitPointsMap = new HashMap<String, Object>();
		mSocialGroups = new HashMap<String, Object>();
		
		mResources = new ResourceManager();
		mEnergyTimer = new EnergyTimer();
		mBlueprintParts = new BlueprintManager();
		mWarehouse = new Warehouse();
		// The warehouse is registered as the stats store that applyReward later uses to store
		// reward buildings.
		ServiceLocator.setStatsStore(mWarehouse);
		mWarehouse.setCapacity(2);
		mBuffs = new BuffManager();
		mBucksBonuses = CommonUtils.parseIntList((String)ServiceLocator.getFallbackProvider().getValue("bucksBonuses"));
		mPiastresBonuses = CommonUtils.parseIntList((String)ServiceLocator.getFallbackProvider().getValue("piastresBonuses"));

		mContent = new PackManager();
		
		// Each "NotifyGameUpdated" post runs refreshAfterGameUpdate on this instance.
		mGameUpdateListener = new NotificationListener("NotifyGameUpdated")
		{
			@Override
			public void onNotification(Object sender, Object param)
			{
				refreshAfterGameUpdate();
			}
		};
		NotificationCenter.getInstance().addListener(mGameUpdateListener);
	}

	private NotificationListener mGameUpdateListener;

	/**
	 * Repairs save data after an update. A save whose previous version is below 93 receives one
	 * roll_energy_20, and any enchant roll with a negative count is raised to zero by adding its
	 * negation, so -3 gets +3. The counters and staff/bank refresh runs afterwards so that it sees
	 * the repaired amounts.
	 */
	protected void refreshAfterGameUpdate()
	{
		if(ServiceLocator.getGameController().getSaveStorage().getPreviousVersion() < 93)
		{
			mResources.addResource("roll_energy_20", 1);
		}

		ArrayList<HashMap<String, Integer>> randomRolls = (ArrayList<HashMap<String, Integer>>) (ArrayList) mResources.getEnchantResources();
		for (HashMap<String, Integer> randomRoll : randomRolls)
		{
			// Each enchant entry is a one-key map, and its only key is the roll name.
			String rollName = (String) randomRoll.keySet().toArray()[0];
			// fix negative amount
			long count = mResources.getCount(rollName);
			if (count < 0)
			{
				mResources.addResource(rollName, -count);
			}
		}
		
		ServiceLocator.getGameController().refreshCounters();
		ServiceLocator.getGameController().updateStaffAndBank();
	}

	/**
	 * Gives a fresh game one of each roll; resetProgress calls it after mResources.reset() so that
	 * the rolls are not wiped.
	 */
	protected void addStartingRolls()
	{
		mResources.addResource("roll_profit_1", 1);
		mResources.addResource("roll_economy_1", 1);
		mResources.addResource("roll_time_1", 1);
		mResources.addResource("roll_energy_20", 1);
	}

	/**
	 * Each key written here must match a key that load or its helpers read. TimeManager adds its
	 * own entries to the same map before it is returned.
	 */
	public HashMap<String, Object> toSaveMap()
	{
		HashMap<String, Object> saveMap = new HashMap<String, Object>();
		saveMap.put("money1", mMoney1);
		saveMap.put("money2", mMoney2);
		saveMap.put("money3", money3);
		saveMap.put("exp", mExp);
		saveMap.put("level", mLevel);
		saveMap.put("actionEnergy", mActionEnergy);
		saveMap.put("resources", mResources.save());
		saveMap.put("warehouse", mWarehouse.save());
		saveMap.put("buffs", mBuffs.saveState());
		saveMap.put("flags", mFlags);
		saveMap.put("secondIslandValidFlag", secondIslandValid);
		saveMap.put("saveID", saveId);
		saveMap.put("release", releaseBuild);
		saveMap.put("levelUpFacebookChecked", levelUpFacebookChecked);
		saveMap.put("levelUpTwitterChecked", levelUpTwitterChecked);
		saveMap.put("levelUpOrkutChecked", levelUpOrkutChecked);
		saveMap.put("levelUpVKChecked", levelUpVKChecked);
		saveMap.put("congratulationFacebookChecked", congratulationFacebookChecked);
		saveMap.put("congratulationTwitterChecked", congratulationTwitterChecked);
		saveMap.put("mEnergyTimer", mEnergyTimer.toMap());
		saveMap.put("content", mContent.savePacks());
		saveMap.put("blueprintParts", mBlueprintParts.getItemsData());
		saveMap.put("chestpursuit_points", chestPursuitPoints);
		saveMap.put("mChestPursuitPointsMap", mChestPursuitPointsMap);
		saveMap.put("facebookUserId", facebookUserId);
		saveMap.put("twitterUserId", twitterUserId);
		saveMap.put("socialGroups", mSocialGroups);
		
		TimeManager.getInstance().save(saveMap);
		
		return saveMap;
	}
	
	public void load(HashMap<String, Object> saveMap)
	{
		// A save without an ID gets a new one made from the device ID and the current time.
		if (saveMap.containsKey("saveID"))
			saveId = (String)saveMap.get("saveID");
		else
			generateSaveId(org.cocos2d.g.c.a);
		
		// loadExp can call levelUp, which adds money and refills energy; actionEnergy is read
		// after it, so a saved energy value replaces that refill.
		loadMoney(saveMap);
		loadExp(saveMap);
		if (saveMap.containsKey("actionEnergy"))
			mActionEnergy = CommonUtils.toLong(saveMap.get("actionEnergy"));
		else
			mActionEnergy = getMaxActionEnergy();
		
		if(saveMap.containsKey("resources"))
			mResources.load((HashMap<String, Object>) saveMap.get("resources"));
		
		// Older saves kept the warehouse inside the first map. It is moved here and deleted from
		// map0 so that it loads only once.
		if(saveMap.containsKey("warehouse"))
		{
			mWarehouse.load((HashMap<String, Object>) saveMap.get("warehouse"));
		}
		else
		{
			// older saves kept the warehouse inside the first map
			HashMap<String, HashMap<String, Object>> saves = ServiceLocator.getGameController().getMaps();
			if(saves != null)
			{
				HashMap<String, Object> map0 = saves.get("map0");
				if(map0 != null)
				{
					if(map0.containsKey("warehouse"))
					{
						mWarehouse.load((HashMap<String, Object>) map0.get("warehouse"));
						saves.get("map0").remove("warehouse");
					}
				}
			}
		}
		if(saveMap.containsKey("blueprintParts"))
		{
			ArrayList<Object> itemsData = (ArrayList<Object>) saveMap.get("blueprintParts");
			mBlueprintParts.restoreItems((ArrayList) itemsData);
		}
		if(saveMap.containsKey("buffs"))
			mBuffs.loadState((HashMap<String, Object>) saveMap.get("buffs"));
		
		if(saveMap.containsKey("mEnergyTimer"))
			mEnergyTimer.load((HashMap<String, Object>)saveMap.get("mEnergyTimer"));
		// "flags" is required, because a missing key leaves null, which the Integer unboxing turns
		// into a NullPointerException.
		mFlags = (Integer) saveMap.get("flags");
		
		if (saveMap.containsKey("facebookUserId")) facebookUserId = (String) saveMap.get("facebookUserId");
		if (saveMap.containsKey("twitterUserId")) twitterUserId = (String) saveMap.get("twitterUserId");
		if (saveMap.containsKey("socialGroups")) mSocialGroups = (HashMap<String, Object>) saveMap.get("socialGroups");
		
		// Achievement counters for random-event collect and repair are rebuilt from the current
		// experience against the configured lists, not read from the save.
		int amountRandomEventCollect = ArrayUtils.indexOfFirstGreater(mRandomEventCollectAmounts, mExp);
		AchievementManager.getInstance().setCounter(amountRandomEventCollect, "counter_random_event_collect");
		int amountRandomEventRepair = ArrayUtils.indexOfFirstGreater(mRandomEventRepairAmounts, mExp);
		AchievementManager.getInstance().setCounter(amountRandomEventRepair, "counter_random_event_repair");
		
		if (saveMap.containsKey("release"))
			releaseBuild = (Boolean)saveMap.get("release");
		
		if(saveMap.containsKey("levelUpFacebookChecked"))
			levelUpFacebookChecked = (Boolean)saveMap.get("levelUpFacebookChecked");
		if(saveMap.containsKey("levelUpOrkutChecked"))
			levelUpOrkutChecked = (Boolean)saveMap.get("levelUpOrkutChecked");
		if(saveMap.containsKey("levelUpVKChecked"))
			levelUpVKChecked = (Boolean)saveMap.get("levelUpVKChecked");
		if(saveMap.containsKey("levelUpTwitterChecked"))
			levelUpTwitterChecked = (Boolean)saveMap.get("levelUpTwitterChecked");
		if(saveMap.containsKey("congratulationFacebookChecked"))
			congratulationFacebookChecked = (Boolean)saveMap.get("congratulationFacebookChecked");
		if(saveMap.containsKey("congratulationTwitterChecked"))
			congratulationTwitterChecked = (Boolean)saveMap.get("congratulationTwitterChecked");
		if(saveMap.containsKey("secondIslandValidFlag"))
			secondIslandValid = (Boolean)saveMap.get("secondIslandValidFlag");
		
		TimeManager.getInstance().load(saveMap);
		
		// New saves store packs as a map under "content"; without it, the legacy "buildingPacks"
		// list is passed to resetPacks, and that list may also be null.
		HashMap<String, Object> newStyleContent = (HashMap<String, Object>) saveMap.get("content");
		if(null != newStyleContent)
			mContent.loadPacks(newStyleContent);
		else
		{
			ArrayList<Object> packs = (ArrayList<Object>) saveMap.get("buildingPacks");
			mContent.resetPacks((ArrayList) packs);
		}
	}

	/**
	 * The cheat detector is seeded with loaded values only when it holds none, so any baseline it
	 * already has is kept. A missing money3 starts at the bucksInNewGame config value, and missing
	 * chest points start at 0.
	 */
	private void loadMoney(HashMap<String, Object> saveMap)
	{
		CheatDetector cheatDetector = ServiceLocator.getGameController().getCooldowns();
		mMoney1 = CommonUtils.toLong(saveMap.get("money1"));
		if (!cheatDetector.hasValue(PointSource.PS_Money1.getId()))
			cheatDetector.storeValue(PointSource.PS_Money1.getId(), mMoney1);
		mMoney2 = CommonUtils.toLong(saveMap.get("money2"));
		if (!cheatDetector.hasValue(PointSource.PS_Money2.getId()))
			cheatDetector.storeValue(PointSource.PS_Money2.getId(), mMoney2);
		
		if(saveMap.containsKey("money3"))
			money3 = CommonUtils.toLong(saveMap.get("money3"));
		else
			money3 = ((Integer)ServiceLocator.getFallbackProvider().getValue("bucksInNewGame"));
		
		if(saveMap.containsKey("chestpursuit_points"))
			chestPursuitPoints = CommonUtils.toLong(saveMap.get("chestpursuit_points"));
		else
			chestPursuitPoints = 0;
		
		if(saveMap.containsKey("mChestPursuitPointsMap"))
			mChestPursuitPointsMap = (HashMap<String, Object>)saveMap.get("mChestPursuitPointsMap");
	}

	/**
	 * Derives the level from experience. When the saved level is missing or lower than the
	 * computed one, levelUp runs from the saved level: saved 10 and computed 12 pays the level 11
	 * and 12 bonuses. A missing level uses the computed level capped at 61, so levelUp does
	 * nothing unless the computed level is above 61.
	 */
	private void loadExp(HashMap<String, Object> saveMap)
	{
		CheatDetector cheatDetector = ServiceLocator.getGameController().getCooldowns();
		mExp = CommonUtils.toLong(saveMap.get("exp"));
		if (!cheatDetector.hasValue(PointSource.PS_Exp.getId()))
			cheatDetector.storeValue(PointSource.PS_Exp.getId(), mExp);
		mLevel = ArrayUtils.indexOfFirstGreater(expLevels, mExp);
		// Experience at or beyond the last threshold counts one level past the index that was
		// found.
		if (mExp >= ((Integer)expLevels.get(expLevels.size() - 1)).intValue())
			mLevel += 1;
		Integer plrLevel = (Integer) saveMap.get("level");
		if(plrLevel == null || plrLevel < mLevel)
		{
			int newLevel = plrLevel != null ? plrLevel: (mLevel > 61 ? 61 : mLevel);
			levelUp(newLevel);
		}
	}

	private void loadConfig()
	{
		mRandomEventCollectAmounts = CommonUtils.parseIntList((String) ServiceLocator.getFallbackProvider().getValue("amountRandomEventCollect"));
		mRandomEventRepairAmounts = CommonUtils.parseIntList((String) ServiceLocator.getFallbackProvider().getValue("amountRandomEventRepair"));
		mMarathonLevelKoefs = CommonUtils.parseIntList((String) ServiceLocator.getFallbackProvider().getValue("marathonLevelKoefs"));
	}
	
	@Override
	public ArrayList<Integer> getRandomEventCollectAmounts()
	{
		return mRandomEventCollectAmounts;
	}
	
	@Override
	public ArrayList<Integer> getRandomEventRepairAmounts()
	{
		return mRandomEventRepairAmounts;
	}
	
	public ArrayList<Integer> getMarathonLevelKoefs()
	{
		return mMarathonLevelKoefs;
	}
	
	private volatile int mLevel;
	/**
	 * expLevels.get(L) is the experience needed to leave level L: with [0, 100, 250], level 1
	 * needs 100 and level 2 needs 250, and level 3 equals the list size, where no threshold is
	 * left.
	 */
	ArrayList<Object> expLevels = (ArrayList<Object>) ServiceLocator.getFallbackProvider().getValue("expArray");
	private ArrayList<Integer> mBucksBonuses;
	private ArrayList<Integer> mPiastresBonuses;
	private ResourceManager mResources;
	private EnergyTimer mEnergyTimer;
	private BlueprintManager mBlueprintParts;
	private Warehouse mWarehouse;
	private BuffManager mBuffs;

	private volatile boolean secondIslandValid;
	private boolean releaseBuild;
	private String saveId;
	
	public boolean levelUpTwitterChecked;
	public boolean levelUpOrkutChecked;
	public boolean levelUpVKChecked;
	public boolean levelUpFacebookChecked;
	
	public boolean congratulationTwitterChecked;
	public boolean congratulationFacebookChecked;
	
	@Override
	public long getExp()
	{
		return mExp;
	}

	/**
	 * With [0, 100, 250], level 1 and 40 exp returns 100 - 40 = 60; at a level equal to the list
	 * size it returns 0.
	 */
	@Override
	public long getExpToNextLevel()
	{
		if(mLevel < expLevels.size())
			return ((Integer)expLevels.get(mLevel)).intValue() - mExp;
		else
			return 0;
	}

	@Override
	public void addExpToNextLevel()
	{
		addExp(getExpToNextLevel());
	}
	
	/**
	 * checkAndReport receives the old and new totals and the PS_Exp amount, and a false result
	 * sets PlrCheatsExp while the experience is still added. The loop can pass several thresholds
	 * at once: with [0, 100, 250], level 1 and 40 + 300 exp climbs to 3.
	 */
	@Override
	public void addExp(long exp)
	{
		int oldLevel = mLevel;
		if (!ServiceLocator.getGameController().getCooldowns().checkAndReport(PointSource.PS_Exp.getId(), mExp, mExp + exp, PointSource.PS_Exp.getAmount()))
			addFlag(Flags.PlrCheatsExp);
		mExp += exp;
		while (mLevel < expLevels.size())
		{
			if (mExp >= ((Integer)expLevels.get(mLevel)).intValue())
				mLevel++;
			else 
				break;
		}

		if(oldLevel != mLevel)
		{
			// The referrer goal fires only on the add that first carries the level from below 3 to
			// 3 or more.
			if(oldLevel < 3 && mLevel >= 3)
			{
				ReferrerTracker.trackGoal(org.cocos2d.g.c.a, 5);
			}

			// The old level is passed so that levelUp can pay the bonus for every level gained in
			// this one call.
			levelUp(oldLevel);
		}
		
		AchievementManager.getInstance().setCounter(mExp, "count_exp");
	}

	/**
	 * The else belongs to the inner if: a level below 1 gives 0 and a level at or past the list
	 * size gives 1. Otherwise progress is the share of the current level's span: with [0, 100,
	 * 250], level 2 and 175 exp gives (175-100)/(250-100) = 0.5, clamped to 0..1.
	 */
	@Override
	public float getLevelProgress()
	{
		float progress = 0.0f;

		if (mLevel >= 1)
		if (mLevel < expLevels.size())
		{
			long left = ((Integer)expLevels.get(mLevel)).intValue();
			long freezedLevel = (mLevel > 0) ? ((Integer)expLevels.get(mLevel - 1)).intValue() : 0;

			progress = (float)(mExp - freezedLevel) / (float)(left - freezedLevel);

			if (progress < 0.0f)
				progress = 0.0f;
			if (progress > 1.0f)
				progress = 1.0f;
		}
		else
			progress = 1.0f;
		return progress;
	}

	@Override
	public int getLevel()
	{
		return mLevel;
	}

	/**
	 * Levels of 81 and above use 80, and the result is then clamped to the last list index; level
	 * 95 with a 60-entry list reads index 59.
	 */
	@Override
	public long getBucksBonus(int level)
	{
		int lvl = level;
		if (81 <= lvl)
			lvl = 80;
		lvl = Math.min(lvl, mBucksBonuses.size() - 1);
		return mBucksBonuses.get(lvl);
	}

	/**
	 * Uses the same clamping as getBucksBonus on the piastres list.
	 */
	@Override
	public long getPiastresBonus(int level)
	{
		int lvl = level;
		if (81 <= lvl)
			lvl = 80;
		lvl = Math.min(lvl, mPiastresBonuses.size() - 1);
		return mPiastresBonuses.get(lvl);
	}

	/**
	 * Does nothing unless the level actually rose. The money bonuses are summed over every level
	 * gained, so going from 4 to 6 pays bonus(5) + bonus(6), and they are not paid once the new
	 * level is 81 or more. The energy refill, dialog and notifications happen for every rise.
	 */
	private void levelUp(int fromLevel)
	{
		if (fromLevel < mLevel)
		{
			if (getLevel() == 3 || getLevel() == 5)
			{
				org.cocos2d.g.c.g().b().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
					}
				});
			}
			
			GoogleAnalyticsTracker.getInstance().trackEvent("Events", "LevelUp", "Performed", getLevel());
			
			HashMap<String, String> event = new HashMap<String, String>();
			event.put("LevelUp", getLevel() + "");
			
			AnalyticsWrapper.trackLevel(mLevel);
			
			long bucks = 0;
			long piastres = 0;
			for (int i = fromLevel + 1; i <= getLevel(); ++i)
			{
				bucks += getBucksBonus(i);
				piastres += getPiastresBonus(i);
			}

			if (getLevel() < 81)
			{
				addMoney1(bucks);
				addMoney2(piastres);
			}
			refillActionEnergy();

			// The dialog shows only the new level's bonus, not the summed amount that was paid.
			LevelUpDialog.showLevelUp(getLevel(), getBucksBonus(getLevel()), getPiastresBonus(getLevel()));
			
			String stamp = "stamp_level" + getLevel();
			// The stamp counter records the level-up time in whole seconds since the epoch.
			AchievementManager.getInstance().setCounter((int)(System.currentTimeMillis() * 0.001), stamp);
			
			ServiceLocator.getGameController().sendProfileToServer();
			FunzayHelper.setPlayerLevel(mLevel);
			OfferWall.getInstance().trackLevel(Integer.valueOf(getLevel()));
			NotificationCenter.getInstance().postNotification("NotifySetParam", Integer.valueOf(getLevel()), null);
			ServiceLocator.getGameController().checkUnlockRegions();
			
			// The level, money and energy changes above are all left for the next save, which
			// markSaveNeeded requests.
			ServiceLocator.getGameController().markSaveNeeded();
			Analytics.getInstance().logEvent("elu", "level", Integer.valueOf(mLevel));
		}
	}

	@Override
	public long getMoney1()
	{
		return mMoney1;
	}

	@Override
	public void addMoney1(long money1)
	{
		changeMoney1(money1, false);
	}
	
	/**
	 * The amount is signed. The check and flag work as in addExp, and the change is applied even
	 * when flagged. ignoreAnalytics skips only the timed-event tracking: spending (negative)
	 * always adds to count_spend_money1, and earning adds to count_money1_per_session.
	 */
	public void changeMoney1(long money1, boolean ignoreAnalytics)
	{
		if (!ServiceLocator.getGameController().getCooldowns().checkAndReport(PointSource.PS_Money1.getId(), mMoney1, mMoney1 + money1, PointSource.PS_Money1.getAmount()))
			addFlag(Flags.PlrCheatsMoney1);
		mMoney1 += money1;

		if (!ignoreAnalytics) 
		{
			trackMoneyEvent("money1", money1);
		}
		
		AchievementManager.getInstance().setCounter(mMoney1, "count_money1");
		
		if(money1 < 0)
			CounterStorage.getInstance().addValue(-money1, "count_spend_money1");
		if(money1 > 0)
			CounterStorage.getInstance().addValue(money1, "count_money1_per_session");
	}

	/**
	 * Positive amounts start a timed event, negative ones end it with the magnitude, and zero does
	 * nothing.
	 */
	private void trackMoneyEvent(String key, long value) 
	{
		if (value > 0) 
		{
			AnalyticsWrapper.startTimedEvent(key, value);
		}
		else if (value < 0) 
		{
			AnalyticsWrapper.endTimedEvent(key, -value);
		}
	}
	
	/**
	 * Costs are passed as negative amounts: with 40 money1, canAffordMoney1(-50) gives -10 and so
	 * false.
	 */
	@Override
	public boolean canAffordMoney1(long money1)
	{
		return mMoney1 + money1 >= 0;
	}

	@Override
	public long getMoney2()
	{
		return mMoney2;
	}

	@Override
	public boolean canAffordMoney2(long money2)
	{
		return mMoney2 + money2 >= 0;
	}
	
	@Override
	public void addMoney2(long money2)
	{
		changeMoney2(money2, false);
	}
	
	/**
	 * Works like changeMoney1 but keeps no spend or per-session counters.
	 */
	public void changeMoney2(long money2, boolean ignoreAnalytics)
	{
		if (!ServiceLocator.getGameController().getCooldowns().checkAndReport(PointSource.PS_Money2.getId(), mMoney2, mMoney2 + money2, PointSource.PS_Money2.getAmount()))
			addFlag(Flags.PlrCheatsMoney2);
		mMoney2 += money2;
		if (!ignoreAnalytics) 
		{
			trackMoneyEvent("money2", money2);
		}
		
		AchievementManager.getInstance().setCounter(mMoney2, "count_money2");
		
	}

	/**
	 * Unlike loadMoney, the cheat detector baselines are overwritten unconditionally so that they
	 * match the fresh values. Each social reset logs out of its service and clears its login flag.
	 */
	public void resetProgress()
	{
		CheatDetector cheatDetector = ServiceLocator.getGameController().getCooldowns();
		
		mMoney1 = ((Integer)ServiceLocator.getFallbackProvider().getValue("bucksInNewGame")).intValue();
		cheatDetector.storeValue(PointSource.PS_Money1.getId(), mMoney1);
		mExp = 0;
		cheatDetector.storeValue(PointSource.PS_Exp.getId(), mExp);
		mLevel = 1;
		mMoney2 = 0;
		cheatDetector.storeValue(PointSource.PS_Money2.getId(), mMoney2);
		money3 = ((Integer)ServiceLocator.getFallbackProvider().getValue("bucksInNewGame")).intValue();
		mActionEnergy = ((Integer)ServiceLocator.getFallbackProvider().getValue("maxActionEnergy")).intValue();

		mResources.reset();
		mBlueprintParts.clearItems();
		mWarehouse.reset();
		mBuffs.clearBuffs();

		resetFacebookState();
		resetTwitterState();
		resetOrkutState();
		resetVKState();

		twitterUserId = null;
		facebookUserId = null;
		if(mSocialGroups != null)
			mSocialGroups.clear();
		else
			mSocialGroups = new HashMap<String, Object>();
		mContent.clearPacks();
		
		// The rolls are added after mResources.reset(), which would otherwise remove them.
		addStartingRolls();
		chestPursuitPoints = 0;
	}

	private int mFlags = 0;

	@Override
	public void removeFlag(int flag)
	{
		// Clears only the given bits, so removing a bit that is not set leaves mFlags unchanged.
		mFlags = mFlags & ~flag;
	}

	@Override
	public void addFlag(int flag)
	{
		// Every call also reaches grantSocialCoins, which pays only when the argument is exactly
		// one of the login flags; a combined mask pays nothing. The connect methods check the bit
		// first so that coins are granted once.
		mFlags |= flag;

		grantSocialCoins(flag);
	}

	/**
	 * Reading flags can set SecondIslandBought once map 1 is active; the OR is repeated on each
	 * read, and this flag grants no coins.
	 */
	public int refreshFlags()
	{
		if (ServiceLocator.getGameController().isMapActivated(1))
			addFlag(Flags.SecondIslandBought);
		return mFlags;
	}
	
	@Override
	public int getFlags()
	{
		return refreshFlags();
	}

	/**
	 * Coin amounts come from the value provider at call time, and each amount goes through
	 * addMoney2, so the cheat check and analytics apply to it too.
	 */
	private void grantSocialCoins(int flag)
	{
		if(flag == Flags.FacebookLoggedIn)
		{
			long coins = (Integer)ServiceLocator.getValueProvider().getValue("facebookCoins");
			addMoney2(coins);
		}
		else if(flag == Flags.TwitterLoggedIn)
		{
			long coins = (Integer)ServiceLocator.getValueProvider().getValue("twitterCoins");
			addMoney2(coins);
		}
		else if (flag == Flags.OrkutLoggedIn)
		{
			// Orkut grants no coins
		}
		else if (flag == Flags.VKLoggedIn)
		{
			long coins = (Integer)ServiceLocator.getValueProvider().getValue("vkCoins");
			addMoney2(coins);
		}
	}
	
	/**
	 * Returns the first index from 1 whose threshold exceeds exp: with [0, 100, 250], 40 gives 1,
	 * 100 gives 2, and 300 runs off the end and gives 3.
	 */
	@Override
	public int getLevelForExp(long exp)
	{
		int i = 1;

		for (; i < expLevels.size(); i++)
		{
			if (exp < ((Integer)expLevels.get(i)).intValue())
				break;
		}
		return i;
	}

	@Override
	public int getLevelCount()
	{
		return expLevels.size();
	}

	/**
	 * Indexes expLevels directly, so the level must be below getLevelCount().
	 */
	@Override
	public long getExpForLevel(int level)
	{
		return ((Integer)expLevels.get(level)).intValue();
	}

	@Override
	public BuffManager getBuffs()
	{
		return mBuffs;
	}

	@Override
	public ResourceManager getResources()
	{
		return mResources;
	}

	@Override
	public BlueprintManager getBlueprintParts()
	{
		return mBlueprintParts;
	}

	/**
	 * Only the first connection sets the flag, grants coins through addFlag, posts the
	 * notification and tracks the event; later calls do nothing.
	 */
	@Override
	public void connectFacebook()
	{
		if ((mFlags & Flags.FacebookLoggedIn) == 0)
		{
			addFlag(Flags.FacebookLoggedIn);
			NotificationCenter.getInstance().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED", null, null);
			AnalyticsWrapper.trackEvent("fb");
		}
	}

	@Override
	public void connectTwitter()
	{
			if ((mFlags & Flags.TwitterLoggedIn) == 0)
			{
				addFlag(Flags.TwitterLoggedIn);
				NotificationCenter.getInstance().postNotification("NOTIFICATION_TWITTERREGISTRATION_CHANGED", null, null);
				AnalyticsWrapper.trackEvent("twitter");
				// The device language picks which share link is opened: "pt" uses one link and
				// every other language uses the other.
				if (Locale.getDefault().getLanguage().equals("pt"))
				{
					SocialSharing.openLink("/action.php?type=post&link=twa_ilha");
				}
				else
				{
					SocialSharing.openLink("/action.php?type=post&link=twa_island");
				}
			}
	}

	@Override
	public void connectOrkut()
	{
		if ((mFlags & Flags.OrkutLoggedIn) == 0)
		{
			addFlag(Flags.OrkutLoggedIn);
			NotificationCenter.getInstance().postNotification(" NOTIFICATION_ORKUTREGISTRATION_CHANGED", null, null);
		}
	}

	@Override
	public void connectVK()
	{
		if ((mFlags & Flags.VKLoggedIn) == 0)
		{
			addFlag(Flags.VKLoggedIn);
			NotificationCenter.getInstance().postNotification(" NOTIFICATION_VKREGISTRATION_CHANGED", null, null);
		}
	}

	private void resetFacebookState()
	{
		Facebook3.logout();
		removeFlag(Flags.FacebookLoggedIn);
	}

	private void resetTwitterState()
	{
		TwitterHelper.logout();
		removeFlag(Flags.TwitterLoggedIn);
	}

	private void resetOrkutState()
	{
		OrkutManager.clearAccessToken();
		removeFlag(Flags.OrkutLoggedIn);
	}

	private void resetVKState()
	{
		VkClient.logout(true);
		removeFlag(Flags.VKLoggedIn);
	}

	@Override
	public void setLevelUpTwitterChecked(boolean levelUpChecked)
	{
		levelUpTwitterChecked = levelUpChecked;
	}

	/**
	 * Computed on every call from active bonuses: base 100 with mult 20 and add 5 gives (int)(100
	 * * 1.2) + 5 = 125. Because of that the maximum can drop after a bonus ends, which
	 * clampActionEnergy handles.
	 */
	@Override
	public long getMaxActionEnergy()
	{
		int baseValue = CommonUtils.toInt(ServiceLocator.getFallbackProvider().getValue("maxActionEnergy"));
		int addEnergy = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_energy_bar_buff", "add");
		int mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_energy_bar_buff", "mult");
		baseValue = (int) (baseValue * (1.0f + mult / 100f));

		return baseValue + addEnergy;
	}

	@Override
	public void clampActionEnergy()
	{
		if (mActionEnergy > getMaxActionEnergy())
			mActionEnergy = getMaxActionEnergy();
	}

	@Override
	public long getActionEnergy()
	{
		return mActionEnergy;
	}
	
	/**
	 * The amount is a signed change. Reaching the maximum clamps to it and stops the timer;
	 * anything below is floored at 0 and starts the timer, which refills the energy.
	 */
	@Override
	public void addActionEnergy(long energy)
	{
		mActionEnergy += energy;
		if (mActionEnergy >= getMaxActionEnergy())
		{
			stopEnergyTimer();
			mActionEnergy = getMaxActionEnergy();
		}
		else
		{
			if (mActionEnergy < 0)
				mActionEnergy = 0;
			startEnergyTimer();
		}
		
		// The clamp and the timer update run even for a zero change, but listeners hear only about
		// non-zero changes.
		if(energy != 0)
			NotificationCenter.getInstance().postNotification("NotifyEnergyChanged", null, null);
	}
	
	/**
	 * Costs are negative amounts: with 8 energy, -10 is refused and nothing changes.
	 */
	@Override
	public boolean tryUseActionEnergy(long energy)
	{
		boolean result = false;
		if (canUseActionEnergy(energy))
		{
			addActionEnergy(energy);
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean canUseActionEnergy(long energy)
	{
		return mActionEnergy + energy >= 0;
	}
	
	@Override
	public void refillActionEnergy()
	{
		// Adds exactly the gap to the maximum, so addActionEnergy clamps and stops the timer.
		addActionEnergy(getMaxActionEnergy() - mActionEnergy);
	}

	@Override
	public void stopEnergyTimer()
	{
		mEnergyTimer.stop();
	}
	
	public void startEnergyTimer()
	{
		mEnergyTimer.start();
	}

	@Override
	public long getEnergyTimeLeft()
	{
		// Reports 0 while the energy is full, whatever the timer holds.
		return (mEnergyTimer != null && mActionEnergy < getMaxActionEnergy()) ? mEnergyTimer.getTimeLeft() : 0;
	}

	@Override
	public boolean isLevelUpOrkutChecked()
	{
		return levelUpOrkutChecked;
	}

	@Override
	public void setLevelUpOrkutChecked(boolean levelUpChecked)
	{
		levelUpOrkutChecked = levelUpChecked;
	}

	@Override
	public boolean isLevelUpVKChecked()
	{
		return levelUpVKChecked;
	}
	
	@Override
	public void setLevelUpVKChecked(boolean isLevelUp)
	{
		levelUpVKChecked  = isLevelUp;
	}
	
	@Override
	public void setSecondIslandValid(boolean valid)
	{
		secondIslandValid = valid;
	}
	
	@Override
	public boolean isSecondIslandValid()
	{
		return secondIslandValid;
	}

	@Override
	public void generateSaveId(Context context)
	{
		// The ID is the device ID, an underscore and the current epoch milliseconds.
		saveId  = DeviceIds.getDeviceId(context) + "_" + String.valueOf(System.currentTimeMillis());
		Log.v("generation new saveID", String.valueOf(saveId));
	}
	
	@Override
	public String getSaveId()
	{
		return saveId;
	}

	/**
	 * Each value is a distinct single bit, so any mix of them can be stored together in mFlags.
	 */
	public static interface Flags
	{
		final static int TwitterLoggedIn = 0x100;
		final static int FacebookLoggedIn = 0x200;
		final static int OrkutLoggedIn = 0x400;
		final static int VKLoggedIn = 0x800;
		
		final static int PlrCheatsMoney1 = 0x0020;
		final static int PlrCheatsMoney2 = 0x0010;
		final static int SecondIslandBought = 0x0001;
		
		final static int PlrCheatsExp = 0x0040;
	}

	@Override
	@Deprecated
	public long getChestPursuitPoints()
	{
		return chestPursuitPoints;
	}

	/**
	 * A missing counter starts from 0: addCounter(3, "x") on an empty map stores 3.
	 */
	@Override
	public void addCounter(int amount, String counterName)
	{
		int currentValue = getCounter(counterName);
		currentValue+=amount;
		mChestPursuitPointsMap.put(counterName, currentValue);
	}

	/**
	 * A counter that was never set is unaffordable even for a non-negative amount; with x = 3,
	 * amount -5 gives -2 and so false.
	 */
	@Override
	public boolean canAffordCounter(int amount, String counterName)
	{
		return mChestPursuitPointsMap.containsKey(counterName)  ? (((Integer)mChestPursuitPointsMap.get(counterName)) + amount >= 0) : false;
	}

	@Override
	public int getCounter(String counter)
	{
		if(mChestPursuitPointsMap.containsKey(counter))
			return (Integer)mChestPursuitPointsMap.get(counter);
		return 0;
	}

	@Override
	public void resetCounter(String counter)
	{
		mChestPursuitPointsMap.put(counter, 0);
	}

	/**
	 * Takes the resource name from "name", or from "id" when "name" is absent, and returns false
	 * only when both are missing. An unknown or unguessed type returns true without granting
	 * anything.
	 */
	@Override
	public boolean applyReward(HashMap<String, Object> reward)
	{
		String type = (String)reward.get("type");
		String resName = reward.containsKey("name") ? (String)reward.get("name") : (String)reward.get("id");

		if(resName == null)
			return false;

		String[] parts = resName.split("_");
		
		// without an explicit type, guess it from the name
		if (type == null)
		{
			// Two parts with a second part of "02" or longer than two characters become
			// "blueprint" only when that name is a known blueprint; "ship_02" that is not
			// registered stays untyped, because the short-part branch below is never reached.
			if (parts.length <= 2			// key_01 or key_name
					&& parts.length > 1
					&& (parts[1].equals("02") || parts[1].length() > 2)) 
			{
				StringBuilder builder = new StringBuilder();
				if (ServiceLocator.getSessionInfo().getBlueprintParts().getNames().contains(builder.append(parts[0]).append("_").append(parts[1]).toString())) 
				{
					resName = builder.toString();
					type = "blueprint";
				}
			} 
			else if (parts.length > 2)		// key_01_03
			{
				type = "blueprint_part";
			} 
			else if (parts.length <= 2 		// key_01
					&& parts.length > 1 
					&& parts[1].length() < 3) 
			{
				type = "blueprint_part";
			}
			
			// A name found in the resource descriptions overrides any blueprint guess and becomes
			// "cert" or "resources".
			if (((HashMap<String, Object>) GameData.getResourceData().get("desc"))
							.containsKey(resName)) 
			{
				HashMap<String, Object> info = (HashMap<String, Object>) ((HashMap<String, Object>) GameData
						.getResourceData().get("desc")).get(resName);
				type = info.containsKey("type")
						&& info.get("type").equals("cert") ? "cert"
						: "resources";
			} 
			else 
			{
				// Names equal to "xp" or containing "money" become "stat", and known building
				// names become "building".
				if (resName.equals("xp") || resName.contains("money")) 
					type = "stat";
				else if(ServiceLocator.getStorageRegistry().getBuildingNames().contains(resName))
					type = "building";
			}
		}

		// A type that could not be guessed is treated like any other unmatched type.
		if (type == null)
			return true;

		if(type.equals("building"))
		{
			String code = resName;
			int count = CommonUtils.toInt(reward.get("count"));
			// Each copy is created by the scene host, stored in the stats store and counted toward
			// the count_buy_building_offer achievement.
			for(int i = 0; i < count; ++i)
			{
				Building buildingView = ServiceLocator.getSceneHost().createBuilding(code);
				ServiceLocator.getStatsStore().storeBuilding(buildingView);
				AchievementManager.getInstance().addToCounter(1L, "count_buy_building_offer");
			}
			return true;
		}
		else if (type.contains("resource") || type.contains("invent")
				|| type.contains("cert") || type.contains("recipe")) 
		{
			ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
			int count = CommonUtils.toInt(reward.get("count"));
			// Types are matched with contains, so both "resource" and "resources" add inventory.
			if (type.contains("resource") || type.contains("invent")) {
				resources.addResource(resName, count);
			} else if (type.contains("cert")) 
			{
				resources.changeCert(resName, count);
			} else if (type.contains("recipe")) 
			{
				resources.addRecipe(resName, count);
			}
			return true;
		}
		else if (type.equals("stat")) 
		{
			int count = CommonUtils.toInt(reward.get("count"));
			// Stat names other than xp, money1 or money2 fall through to the final return true, so
			// nothing is granted for them.
			if (resName.equals("xp")) 
			{
				ServiceLocator.getSessionInfo().addExp(count);
				return true;
			}
			if (resName.equals("money1")) 
			{
				ServiceLocator.getSessionInfo().addMoney1(count);
				return true;
			}
			if (resName.equals("money2")) 
			{
				ServiceLocator.getSessionInfo().addMoney2(count);
				return true;
			}
		}
		else if (type.contains("blueprint")) 
		{
			BlueprintManager blueprintManager = ServiceLocator.getSessionInfo()
					.getBlueprintParts();

			Integer part_number = null;

			if (type.equals("blueprint_part")) 
			{
				// An explicit "part" key gives the part number; otherwise parseItem splits the
				// name into a blueprint name and a part number.
				if (reward.containsKey("part"))
				{
					part_number = CommonUtils.toInt(reward.get("part"));
				}
				else
				{
					BlueprintEntry be = blueprintManager.parseItem(resName);					
					resName = be.getBlueprintName();
					part_number = be.getNumber();
				}
			}
			
			Integer count = CommonUtils.toInt(reward.get("count"));

			if (!blueprintManager.hasBlueprint(resName)) 
			{
				while (count > 0) 
				{
					blueprintManager.addRandomItem();
					--count;
				}
			}

			if (type.equals("blueprint")) 
			{
				blueprintManager.addAllParts(resName, count);
				return true;
			} 
			else if (type.equals("blueprint_part")) 
			{
				// Only this branch passes on the manager's own success result; the other types
				// return true once the grant is made.
				return blueprintManager.addItem(resName, part_number, count);
			}
		}
		return true;
	}
}
