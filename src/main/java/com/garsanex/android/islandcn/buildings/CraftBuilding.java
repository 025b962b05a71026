/*
 * Models a crafting building that runs timed enchants, holds finished crafts until the player
 * collects them, and marks finished crafts with a badge on the map. A craft moves through two
 * lists: startEnchant adds an entry to enchantList, and removeFinishedEnchants (run on load and on
 * each updateState) hands overdue entries to completeEnchant. completeEnchant moves them to
 * craftsCompleted and raises the badge, and collectCraft later removes them, grants the item and
 * any drop bonus, and shows a result alert. checkedFlag and pulseBadge record which badge is up
 * and are reset by createBadge and removeBadge. Both lists, the energy count and the pulse state
 * are written by toSaveMap under the same keys that loadFromMap reads.
 */
package com.garsanex.android.islandcn.buildings;

import android.widget.LinearLayout;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.bridge.CraftQuestListener;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BuildingActionsDialog;
import com.garsanex.android.islandcn.dialogs.BuildingDialog;
import com.garsanex.android.islandcn.dialogs.info.InfoWindow;
import com.garsanex.android.islandcn.dialogs.CraftBuildingWindow;
import com.garsanex.android.islandcn.dialogs.WarehouseDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.social.SocialSharing;
import org.cocos2d.a.a.d;
import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;
import org.cocos2d.l.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CraftBuilding extends ActivatableBuilding implements Countable
{
	/**
	 * Each entry is a map with "name" and "startTime", in milliseconds from
	 * System.currentTimeMillis; startEnchant does not check for repeated names, so duplicates are
	 * possible.
	 */
	public ArrayList<Object> enchantList = new ArrayList<Object>();
	/**
	 * Entries that completeEnchant moves here wait until collectCraft removes them; while any
	 * remain, requestCraft refuses a new craft.
	 */
	private ArrayList<Object> craftsCompleted = new ArrayList<Object>();
	private boolean unlocked;
	/**
	 * Counts energy spent through tryConsumeEnergy plus any amounts passed to addEnergy, and is
	 * the value getCount reports.
	 */
	private int energyCount;
	/**
	 * Resource data is fetched once, when the building is constructed, and is then used for craft
	 * durations and for granting crafted items.
	 */
	private ResourceManager config2 = ServiceLocator.getSessionInfo().getResources();
	/**
	 * Set once a badge has been raised for finished crafts so that checkCraftsCompleted does not
	 * raise another; removeBadge clears it.
	 */
	private boolean checkedFlag = false;
	/**
	 * True while the pulsing badge from showEnchantBadge is up, and createBadge resets it; it is
	 * saved so that a reload shows the same kind of badge.
	 */
	private Boolean pulseBadge = false;
	private boolean pulseFlag = false;
	private NotificationListener gameLoadedListener;

	public CraftBuilding(CityMap grid, String type)
	{
		super(grid, type);
		badgeOffset = e.a(0.0f, -10.0f);

		// showBuildingUpgradeCounter returns early until the game is loaded, so a building loaded
		// before that point gets the check again when the game-loaded notification arrives.
		gameLoadedListener = new NotificationListener("NotifyGameLoaded") {
			@Override
			public void onNotification(Object notificator, Object data) {
				showBuildingUpgradeCounter();
			}};

		NotificationCenter.getInstance().addListener(gameLoadedListener);
	}

	@Override
	public QuestListener createNotifier()
	{
		return new CraftQuestListener(grid, this);
	}

	@Override
	public void flipDecorations()
	{
        // State 4 means upgrading, and then only the speedup actions are shown, not the craft
        // window.
        if (isUpgrading()) {
            BuildingActionsDialog.show(this);
        } else {
            CraftBuildingWindow.show(this);
        }

		// A nonzero click count stops checkQuestBadge from showing the quest badge again.
		CounterStorage.getInstance().addValue(1, "craftBuildingClick");
		// Opening the window drops the current badge; if crafts are still waiting for collection,
		// a static badge without the pulse replaces it.
		removeBadge();

		if (craftsCompleted.size() > 0 && badgeView == null)
		{
			loadConfig("enchant_complete_badge.png");
			createBadge();
		}
	}

	@Override
	public boolean isSolid()
	{
		return false;
	}

	public void setPulseFlag(boolean _pulseFlag)
	{
		pulseFlag = _pulseFlag;
	}

	public boolean isPulseFlag()
	{
		return pulseFlag;
	}

	/**
	 * Sets state 3 and bumps both build counters, which showBuildingUpgradeCounter reads and
	 * buildKey adds into its key.
	 */
	public void markBuilt()
	{
		activated = true;
        setState(3);
		AchievementManager.getInstance().addToCounter(1L, "count_craft_building_builded");
		AchievementManager.getInstance().addToCounter(1L, "count_craft_building_builded_after_168");
	}

	/**
	 * Raises one badge per round: a static badge when the craft window is open, otherwise the
	 * pulsing one. checkedFlag then blocks repeats until removeBadge clears it.
	 */
	public void checkCraftsCompleted()
	{
		if (craftsCompleted.size() > 0 && !checkedFlag)
		{
			if (CraftBuildingWindow.isShowing())
			{
				loadConfig("enchant_complete_badge.png");
				createBadge();
			}
			else
			{
				showEnchantBadge();
			}
			checkedFlag = true;
		}
	}

    @Override
    protected void createBadge()
    {
        // While visiting another map no badge is created, and both flags keep their values.
        if (!ServiceLocator.getGameController().isVisitingOther())
        {
            super.createBadge();
            pulseBadge = false;
            checkedFlag = true;
        }
    }

	private void showEnchantBadge()
	{
		if (!ServiceLocator.getGameController().isVisitingOther())
		{
			// An existing badge is left in place, so a second call does not stack badges.
			if (badgeView == null)
			{
				pulseBadge = true;
				badgeView = new Badge("enchant_complete_badge.png");
				badgeView.setListener(new ActionListener()
				{
					@Override
					public void onClick()
					{
						// Tapping the badge does the same as updating the building.
						onUpdate();
					}

					@Override
					public void onShouldBeRemoved()
					{
					}
				});
				updateBadgePosition();

				v pulseSequence = v.a(u.b(0.25f, 1.0f), u.b(0.25f, 0.9f));
				badgeView.runAction(d.a(pulseSequence));

				// The badge goes on the "map" node at z-order 5, is registered as touchable and is
				// ticked by the grid, so it is both drawn and able to receive taps.
				ServiceLocator.getResourceCache().getNode("map").addChild(badgeView, 5);
				grid.getMapLayer().addTouchable(badgeView, true);
				grid.addTicker(badgeView);
			}
		}
	}

	@Override
	protected void updateBadgePosition()
	{
		if (badgeView != null)
		{
			// Both components start from the sprite position plus badgeOffset; the first also adds
			// half the sprite's and half the badge's content size, and the second adds the
			// sprite's full content size.
			badgeView.setPosition(
					sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + badgeView.getContentSizeRef().a / 2 + badgeOffset.a,
					sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
		}
	}

	public void checkQuestBadge()
	{
		if (!ServiceLocator.getGameController().isVisitingOther())
		{
			// The quest badge appears only on an activated building that has never been clicked,
			// because flipDecorations increments this counter on every click.
			if (CounterStorage.getInstance().getValue("craftBuildingClick") == 0 && activated)
			{
				loadConfig("quest_badge_info.png");
				playBadgeAnimation();
			}
		}
	}

	@Override
	public void loadFromMap(HashMap<String, Object> buildingsMap)
	{
		// activated is restored before the superclass load, so getConstructingState and the
		// methods built on it already give the saved answer if that load uses them.
		if (buildingsMap.containsKey("isActivated"))
			activated = (Boolean) buildingsMap.get("isActivated");

		super.loadFromMap(buildingsMap);
		// isUnlocked and mEnergyCount are unboxed without a presence check, so saved data must
		// contain both keys.
		unlocked = (Boolean) buildingsMap.get("isUnlocked");
		energyCount = (Integer) buildingsMap.get("mEnergyCount");

		if (buildingsMap.containsKey("enchantInProgress"))
		    this.enchantList = (ArrayList) buildingsMap.get("enchantInProgress");

		if (buildingsMap.containsKey("mCraftsCompleted"))
			this.craftsCompleted = (ArrayList<Object>) buildingsMap.get("mCraftsCompleted");

		pulseBadge = CommonUtils.toBoolean(buildingsMap.get("_badgeMustPulse"));

		checkQuestBadge();
		// The order matters: enchants that finished while the game was closed are moved to
		// craftsCompleted before a badge is chosen. A pulsing badge is then restored if it was
		// saved that way; otherwise a static badge appears for any uncollected craft.
		removeFinishedEnchants();

		if (pulseBadge)
		{
			showEnchantBadge();
		}
		else if (this.craftsCompleted.size() > 0)
		{
			loadConfig("enchant_complete_badge.png");
			createBadge();
		}

		showBuildingUpgradeCounter();
	}

	private void showBuildingUpgradeCounter() {
		if (!ServiceLocator.getGameController().isGameLoaded()) {
			return;
		}

		// A level-0 building with a nonzero build count, while both counters ending in after_168
		// read zero, is set to upgrade level 3, and the upgrade counter is set to 3 to match.
		if (!ServiceLocator.getGameController().isVisitingOther()) {
			if(getUpgradeLevel() == 0 &&
				AchievementManager.getInstance().getCounter("craft_building_build_after_168") == 0 &&
				AchievementManager.getInstance().getCounter("count_craft_building_builded") != 0 &&
				AchievementManager.getInstance().getCounter("count_craft_building_builded_after_168") == 0) {
					upgradeLevel = 3;
					AchievementManager.getInstance().setCounter(3L, "count_craft_building_upgrade");
			}
		}
	}

	@Override
	public HashMap<String, Object> toSaveMap()
	{
		HashMap<String, Object> result = super.toSaveMap();
		result.put("isUnlocked", unlocked);
		result.put("enchantInProgress", enchantList);
		result.put("mEnergyCount", energyCount);
		result.put("mCraftsCompleted", craftsCompleted);
		result.put("_badgeMustPulse", this.pulseBadge);
		return result;
	}

	/**
	 * startTime is wall-clock milliseconds, which removeFinishedEnchants compares against the
	 * craft's configured time in seconds.
	 */
	public void startEnchant(String craft)
	{
		HashMap<String, Object> currentCraft = new HashMap<String, Object>();
		currentCraft.put("name", craft);
		currentCraft.put("startTime", System.currentTimeMillis());
		enchantList.add(currentCraft);
	}

	public ArrayList<Object> getEnchantList()
	{
		return enchantList;
	}

	/**
	 * When several entries share the name, the last one in the list is moved; an unknown name
	 * leaves both lists unchanged.
	 */
	public void completeEnchant(String craft)
	{
		HashMap<String, Object> currentCraft = null;
		Iterator<HashMap<String, Object>> iterator = (Iterator) enchantList.iterator();

		while (iterator.hasNext())
		{
			HashMap<String, Object> c = (HashMap<String, Object>) iterator.next();

			if (c.get("name").equals(craft))
			{
				currentCraft = c;
			}
		}

		if (currentCraft != null)
		{
			enchantList.remove(currentCraft);
			this.craftsCompleted.add(currentCraft);
			checkCraftsCompleted();
		}
	}

	/**
	 * Returns the first entry with the given name, or null when the list is null, empty or has no
	 * match.
	 */
	public HashMap<String, Object> findEnchant(String craft)
	{
		if (enchantList != null && enchantList.size() != 0)
		{
			for (Object aEnchantList1 : enchantList)
			{
				HashMap<String, Object> aEnchant = (HashMap<String, Object>) aEnchantList1;

				if (aEnchant.containsKey("name") && aEnchant.get("name").equals(craft))
					return aEnchant;
			}
		}
		return null;
	}

	public boolean hasEnchant(String craft)
	{
		if (enchantList != null)
		{
			Iterator<HashMap<String, Object>> iterator = (Iterator) enchantList.iterator();

			while (iterator.hasNext())
			{
				HashMap<String, Object> aEnchant = (HashMap<String, Object>) iterator.next();

				if (aEnchant.containsKey("name") && aEnchant.get("name").equals(craft))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ready names are gathered first and completed after the loop, because completeEnchant removes
	 * entries from enchantList and doing that inside the iteration would break the iterator. For
	 * example, a craft with time 60 started at 1,000,000 ms is ready once the clock passes
	 * 1,060,000 ms; a configured time of 0 never completes here.
	 */
	public void removeFinishedEnchants()
	{
		ArrayList<String> readyCraftList = new ArrayList<String>();
		Iterator<HashMap<String, Object>> iterator = (Iterator) enchantList.iterator();

		while (iterator.hasNext())
		{
			HashMap<String, Object> cArr = (HashMap<String, Object>) iterator.next();
			String curCraft = (String) cArr.get("name");
			HashMap<String, Object> enchant = findEnchant(curCraft);

			if (enchant != null && enchant.containsKey("startTime"))
			{
				long startTime = CommonUtils.toLong(enchant.get("startTime"));
				long isReady = config2.getCraftResourceCount(curCraft, "time");

				if (isReady != 0 && isReady * 1000 + startTime < System.currentTimeMillis())
				{
					readyCraftList.add(curCraft);
				}
			}
		}
		for (String aReadyCraftList : readyCraftList)
		{
			completeEnchant(aReadyCraftList);
		}
	}

	@Override
	public String getConstructingState()
	{
		// An unbuilt building shows the construction art; getPlace and getBaseName follow the same
		// switch.
		return activated ? "craft_building" : "constructing5";
	}

	@Override
	public String getPlace()
	{
		return getConstructingState();
	}

	@Override
	public String getBaseName()
	{
		return getConstructingState();
	}

	@Override
	public void updateState()
    {
        // While visiting another map, neither the superclass update nor enchant completion runs.
        if (!ServiceLocator.getGameController().isVisitingOther()) {
            super.updateState();
            removeFinishedEnchants();
        }
    }

	/**
	 * On success one unit of action energy is taken from the session and energyCount rises by one;
	 * otherwise the not-enough-energy window is shown and nothing changes.
	 */
	public boolean tryConsumeEnergy()
	{
		if (ServiceLocator.getSessionInfo().canUseActionEnergy(-1L)) {
			energyCount++;
            ServiceLocator.getSessionInfo().addActionEnergy(-1L);
			return true;
		} else {
			WindowUtils.showNotEnoughEnergy();
			return false;
		}
	}

	public void addEnergy(int count)
	{
		energyCount += count;
	}

	@Override
	public int getCount()
	{
		return energyCount;
	}

	/**
	 * Searches craftsCompleted, not enchantList, and returns the first match or null.
	 */
	public HashMap<String, Object> findCraft(String craft)
	{
		for (Object aCraftsCompleted : craftsCompleted)
		{
			HashMap<String, Object> aCraft = (HashMap<String, Object>) aCraftsCompleted;

			if (aCraft.containsKey("name") && aCraft.get("name").equals(craft))
			{
				return aCraft;
			}
		}
		return null;
	}

    public boolean isUpgrading() {
            return getState() == 4;
    }

	public interface CraftCallback {
        public void onComplete();
    }

    /**
     * Checks run in order: running enchant, upgrade, uncollected craft, level 3 or more. Only the
     * last case opens the upgrade offer (BuildingDialog), the only path that receives the callback.
     */
    public void requestCraft(final CraftCallback craftCallback) {
        if ((getEnchantList() != null) && (getEnchantList().size() > 0)) {
            String title = IslandGameManager.localizeId(R.string.warningTitleText);
            String message = IslandGameManager.localizeId(R.string.craftItemWindowBusy);
            AlertDialogHelper.show(title, message, IslandGameManager.localizeId(R.string.buttonOkText), null);
        }
        else if (isUpgrading()) {
            AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText),
                    IslandGameManager.localize("craft_building_upgrade_now"), IslandGameManager.localizeId(R.string.buttonOkText), null);
        }
        else if (craftsCompleted != null && craftsCompleted.size() > 0) {
            AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText),
                    IslandGameManager.localize("craft_building_take_enchant_firs"), IslandGameManager.localizeId(R.string.buttonOkText), null);
        }
        else if ( getUpgradeLevel() >= 3)
        {
            String downgradeText = IslandGameManager.localizeId(R.string.craft_building_upgrade_2);
            AlertDialogHelper.show(IslandGameManager.localizeId(R.string.craft_main_window_title), downgradeText, IslandGameManager.localizeId(R.string.buttonOkText), null);
        } else {
            BuildingDialog.show(this, craftCallback);
        }
    }

    /**
     * The key is the sum of the build and upgrade counters: 1 build and 2 upgrades give
     * "craft_building_03", and a sum of 10 gives "craft_building_010".
     */
    public static String buildKey() {
        long count = AchievementManager.getInstance().getCounter("count_craft_building_builded") + AchievementManager.getInstance().getCounter("count_craft_building_upgrade");
        return "craft_building_0" + String.valueOf(count);
    }

	@Override
	public void removeFromMap()
	{
		super.removeFromMap();
		ServiceLocator.getFriendList().removeListener("craft_building");
	}

	@Override
	public boolean isMovable()
	{
		return false;
	}

	public boolean isBuilt()
	{
		return activated;
	}

	public boolean hasCraft(String craft)
	{
		for (Object aCraftsCompleted : craftsCompleted)
		{
			HashMap<String, Object> aCraft = (HashMap<String, Object>) aCraftsCompleted;

			if (aCraft.containsKey("name") && aCraft.get("name").equals(craft))
			{
				return true;
			}
		}
		return false;
	}

	public ArrayList<Object> getCraftsCompleted()
	{
		return craftsCompleted;
	}

	/**
	 * Takes the last finished entry with the given name; with no match nothing happens, not even
	 * the alert.
	 */
	public void collectCraft(final String craft)
	{
		HashMap<String, Object> currentCraft = null;
		Iterator<Object> iterator = craftsCompleted.iterator();

		while (iterator.hasNext())
		{
			HashMap<String, Object> c = (HashMap<String, Object>) iterator.next();

			if (c.get("name").equals(craft))
			{
				currentCraft = c;
			}
		}

		if (currentCraft != null)
		{
			craftsCompleted.remove(currentCraft);

			// The badge is removed only when the last uncollected craft has been taken.
			if (craftsCompleted.size() == 0)
			{
				removeBadge();
			}

			String resourceName = "";

			if (currentCraft.containsKey("name"))
			{
				resourceName = (String) currentCraft.get("name");
			}

			config2.addResource(resourceName, 1L);

            final boolean droppedReward;
            final ArrayList<RewardItem> drops;
            // currentCraft is reused here to hold the resource description; a "dropBonus" entry
            // there names a reward table, and the items it grants are listed in the alert.
            if (!resourceName.equals("") && (currentCraft = ServiceLocator.getSessionInfo().getResources().getDescription(resourceName)) != null && currentCraft.containsKey("dropBonus") ) {
                RewardTable reward = RewardTable.loadTable((String) currentCraft.get("dropBonus"));
                drops = ServiceLocator.getDataStore().grantRewards(reward);
                droppedReward = true;
            } else {
                drops = new ArrayList<RewardItem>();
                droppedReward = false;
            }

			Analytics.getInstance().logEvent("enchant_action_craft", "itemId", resourceName);
            final String resourceName1 = ServiceLocator.getSessionInfo().getResources().getLocalizedName(resourceName);
			AchievementManager.getInstance().addToCounter(1L, "count_craft_enchants");
			AchievementManager.getInstance().addToCounter(1L, craft + "_craft_complete");

			// The alert is built inside a posted runnable, and the final locals above carry the
			// localized name and the drops into it.
			org.cocos2d.g.c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    String title = IslandGameManager.localizeId(R.string.craft_completed_title);
                    String message = String.format(IslandGameManager.localizeId(R.string.craft_completed_alert), resourceName1);
                    if (droppedReward && drops != null && drops.size() > 0) {
                        String drop = "";
                        for (RewardItem reward : drops) {
                            drop += ServiceLocator.getSessionInfo().getResources().getLocalizedName(reward.getValue());
                        }
                        String dropMessage = String.format(IslandGameManager.localizeId(R.string.craft_completed_alert_additional_drop), drop);
                        message = message + "\n\n" + dropMessage;
                    }

                    // The button closes the craft window, cancels placement and selects warehouse
                    // tab 2.
                    AlertDialogHelper.show(title, message, IslandGameManager.localizeId(R.string.toWarehouse), new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            NotificationCenter.getInstance().postNotification("ActionCloseWindow", null, "CraftWindow");
                            NotificationCenter.getInstance().postNotification("ActionPlaceCancel", null, null);
                            WarehouseDialog.setTab(2);
                        }
                    }, null, null, null);
                }
            });
			SocialSharing.shareFacebookText(craft);
            SocialSharing.shareTwitterText(craft);
			NotificationCenter.getInstance().postNotification("NotifyUpdateWindows", null, null);
		}
	}

    @Override
    public void setState(int state)
    {
        // buffNotifier joins the friend list only on the 0 to 1 transition and only once. This must
        // run before super.setState while this.state still holds the old value.
        if (buffNotifier != null && !ServiceLocator.getFriendList().hasListener(buffNotifier))
        {
            if (this.state == 0 && state == 1)
            {
                ServiceLocator.getFriendList().addListener(buffNotifier);
            }
        }

        super.setState(state);
    }

    @Override
    public void removeBadge()
    {
        super.removeBadge();
        // Clearing checkedFlag lets the next checkCraftsCompleted raise a badge again.
        checkedFlag = false;
    }

    @Override
    public void onDeselect()
    {
        // Deselecting hides the badge even while crafts are still waiting.
        removeBadge();
    }

    @Override
    public void onSelect()
    {
        // Selecting raises the badge again through checkCraftsCompleted if finished crafts remain.
        checkCraftsCompleted();
    }

    @Override
    public void levelUp()
    {
        super.levelUp();
        // The upgrade counter feeds into buildKey.
        AchievementManager.getInstance().addToCounter(1L, "count_craft_building_upgrade");
        NotificationCenter.getInstance().postNotification("mNotifyUpdateBuildingLevel", null, null);
    }

    @Override
    public void fillInfoLayout(InfoWindow returnBlock, LinearLayout layout)
    {
        // The layout is rebuilt from scratch on each call.
        layout.removeAllViews();
        String captionText = IslandGameManager.localizeId(R.string.buildingUpgradingText);
        String valueColor = "#0E760E";
        layout.addView(createTextViewDefault(captionText, valueColor, true));

        valueColor = IslandGameManager.localize("upgradeLevelComplexText1");
        // upgradeLevel counts from zero, so level 0 is shown as 1.
        captionText = String.valueOf(upgradeLevel + 1);
        layout.addView(createCell(valueColor, captionText, "building_level.png", 0));
        Integer returnResult = null;

        switch (state)
        {
        case 4:
            // Only state 4 adds the remaining-time row and records that time for the refresh check
            // below.
            int remainingTime = (int) getRemainingTime();
            returnResult = remainingTime;
            captionText = IslandGameManager.localizeId(R.string.buildingUpgradingComplexTextCaption);
            String valueText = IslandGameManager.localizeId(R.string.buildingUpgradingComplexTextValue);
            valueText = String.format(valueText, CommonUtils.formatDuration(remainingTime));
            layout.addView(createCell(captionText, valueText, "constract_time.png", 1));
            break;
        }

        // Requirements are fetched for getUpgradeLevel() + 2, the displayed number of the next
        // level: at upgradeLevel 1 the window shows level 2 and lists the enchants for level 3.
        ArrayList<String> reqResources = ServiceLocator.getSessionInfo().getResources().getEnchantsOfLevel(getUpgradeLevel() + 2);
        if ( reqResources != null && reqResources.size() > 0 )
        {
            String levelUpReq = "";
            for ( String resName : reqResources )
            {
                levelUpReq += ServiceLocator.getSessionInfo().getResources().getLocalizedName(IslandGameManager.localize(resName)) + " ";
            }
            String fmtText = "<br>" + String.format(IslandGameManager.localizeId(R.string.craft_building_upgrade_short), levelUpReq);
            layout.addView(createTextView(fmtText, "#733600", false, true));
        }

        // When the upgrade timer has run out, the info window is asked to refresh.
        if (returnResult != null && returnResult <= 0 && returnBlock != null)
        {
            returnBlock.refresh();
        }
    }
}
