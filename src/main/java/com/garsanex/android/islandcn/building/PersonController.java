/*
 * Runs the people on the island map: idle tourists, tourists wearing a clickable badge, staff
 * walkers and scripted visitors. Every walker also sits in one shared actor list, which tick
 * updates each frame and then prunes of finished entries. updateIfEnabled first expires badge
 * tourists that have stayed past their active period, then rolls each person group to promote an
 * idle tourist into a badge tourist. The timing state of each group (last add time, skip count,
 * period override) is kept inside the group config maps, and saveState and restoreState copy it in
 * and out. Clicking a badge tourist opens a deal dialog that pays or charges money, experience and
 * resources; clicking a visitor spends energy, grants its configured rewards and plays a leave
 * animation.
 */
package com.garsanex.android.islandcn.building;

import android.util.Log;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.util.ArrayUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.FlyingRewardLabel;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.MovableBase;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.StatusBubbleNode;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.Walker;
import com.garsanex.android.islandcn.WanderMover;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.dialogs.ResourceSliderDialog;
import com.garsanex.android.islandcn.dialogs.TouristDialog;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.trader.TraderItemWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PersonController {
	public interface Listener {
	}

	/**
	 * Held through a WeakReference so this controller does not keep the listener alive;
	 * setListener replaces it, or clears it when given null.
	 */
	private WeakReference<Listener> listener;

	private GridLayer map;
	private CityMap scene;

	/**
	 * Every walker that tick updates. Tourists, staff and visitors are added here as well as to
	 * their own lists, so a removal has to take an entry out of both lists.
	 */
	private ArrayList<Walker> actors = new ArrayList<Walker>();

	/**
	 * Pool of idle tourists. promoteTourist takes the first unpaused one, and makeTourist puts a
	 * badge tourist back here after its deal or when it expires.
	 */
	private ArrayList<BadgeTask> tourists = new ArrayList<BadgeTask>();
	/**
	 * Staff walkers. syncStaffCount adds or removes entries from the end to match a target derived
	 * from the building count.
	 */
	private ArrayList<StatusBubbleNode> staffs = new ArrayList<StatusBubbleNode>();
	/**
	 * Tourists that currently show a badge and are touchable. updateTourists expires them once
	 * their spawn time plus the group's activePeriod has passed.
	 */
	private ArrayList<BadgeTask> activeTourists = new ArrayList<BadgeTask>();
	/**
	 * Visitors added through spawnVisitorWithCallback or addVisitor. They leave through
	 * playLeaveAnimation, removeVisitor or clearVisitors.
	 */
	private ArrayList<BadgeTask> visitors = new ArrayList<BadgeTask>();
	/**
	 * Static and indexed by staff id. It is loaded only on the first construction and is then
	 * shared by every instance.
	 */
	private static ArrayList<HashMap<String, Object>> staffTemplates;
	/**
	 * Keyed by group name. Each value holds a "visitors" map keyed by visitor type, which
	 * getVisitorConfig reads.
	 */
	private static HashMap<String, Object> visitorTemplates;
	/**
	 * Group configs that are also written at runtime with skipsCount, lastAddTime and addPeriod,
	 * so the same maps carry both static settings and saved state.
	 */
	private ArrayList<HashMap<String, Object>> personGroups;

	/**
	 * Multiplies every period getAddPeriod returns, including the value advancePeriod stores back
	 * and the value saveState writes.
	 */
	private double periodMultiplier = 1.0;
	private double staffLimitMultiplier = 1.0;
	/**
	 * Set when group 3 wins its roll but no unpaused idle tourist exists. On the next updateGroups
	 * pass where group 3 is due, the roll is forced to succeed and the flag is cleared.
	 */
	private boolean forceStaffPromotion = false;

	/**
	 * Asked on each visitor click; returning false makes the click do nothing.
	 */
	public static interface DealCallback {
		public boolean canProceed();
	}

	/**
	 * Templates are static and are read only when still null, but the group list is loaded afresh
	 * for each controller, so group state is per instance.
	 */
	public PersonController(GridLayer map, CityMap scene) {
		if (staffTemplates == null)
			loadTemplates();
		loadGroups();
		this.map = map;
		this.scene = scene;
	}

	private void loadTemplates() {
		staffTemplates = (ArrayList<HashMap<String, Object>>) ServiceLocator.getFallbackProvider().getValue("touchStaff");
		visitorTemplates = GameData.getVisitorTemplates();
	}

	/**
	 * Adds up the "probability" of each staff id listed in a group's persons. If the total is more
	 * than 1e-4 away from 1, it logs an error and carries on; for example 0.5 + 0.3 = 0.8 is
	 * logged. Nothing is thrown.
	 */
	private void checkProbabilities() {
		for (int gid = 0; gid < personGroups.size(); gid++) {
			ArrayList<Integer> persons = (ArrayList<Integer>) personGroups.get(gid).get("persons");
			double sum = 0;
			for (int pid : persons) {
				HashMap<String, Object> template = staffTemplates.get(pid);
				sum += (Double) template.get("probability");
			}

			if (Math.abs(sum - 1) > 1e-4) {
				Log.e("PersonController", String.format("total probability is %1.5f for group %d", sum, gid));
			}
		}
	}

	private void loadGroups() {
		personGroups = (ArrayList<HashMap<String, Object>>) ServiceLocator.getFallbackProvider().getValue("personGroups");
		checkProbabilities();
	}

	/**
	 * Accepts two layouts. Without a "groups" key, the flat mSkipsCount, mLastAddTime and
	 * mCurrentStaffAddPeriod values go to group 0 only; a missing key or wrong type throws partway
	 * and is swallowed, so any setters that already ran keep their values. With "groups", saved
	 * entries are matched to configured groups by index, so the saved list must not be longer than
	 * personGroups.
	 */
	public void restoreState(HashMap<String, Object> state) {
		if (state != null) {
			if (!state.containsKey("groups")) {
				try {
					setSkipsCount(0, ((Integer) state.get("mSkipsCount")).intValue());
					setLastAddTime(0, ((Double) state.get("mLastAddTime")).doubleValue());
					if (state.containsKey("mCurrentStaffAddPeriod")) {
						setAddPeriod(0, ((Double) state.get("mCurrentStaffAddPeriod")).doubleValue());
					}
				} catch (Exception e) {
				}
			} else {
				ArrayList<HashMap<String, Object>> groups = (ArrayList<HashMap<String, Object>>) state.get("groups");
				for (int i = 0; i < groups.size(); ++i) {
					HashMap<String, Object> templ = personGroups.get(i);
					HashMap<String, Object> group = groups.get(i);
					templ.put("skipsCount", group.get("skipsCount"));
					Number addTime = (Number) group.get("lastAddTime");
					// A saved time later than now is clamped to now, so the group's next period
					// counts from the present instead of waiting past the future stamp.
					if (addTime.doubleValue() > TimeManager.getTime()) {
						addTime = TimeManager.getTime();
					}
					templ.put("lastAddTime", addTime);
					if (group.containsKey("addPeriod")) {
						templ.put("addPeriod", group.get("addPeriod"));
					}
				}
			}
		}
	}

	/**
	 * Always writes the "groups" layout. addPeriod is written only for groups with an override, so
	 * a reset group goes back to defaultAddPeriod after a restore. The stored value is
	 * getAddPeriod's result, which already includes periodMultiplier.
	 */
	public HashMap<String, Object> saveState() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < personGroups.size(); ++i) {
			HashMap<String, Object> group = new HashMap<String, Object>();
			group.put("skipsCount", new Integer(getSkipsCount(i)));
			group.put("lastAddTime", new Double(getLastAddTime(i)));
			if (personGroups.get(i).containsKey("addPeriod")) {
				group.put("addPeriod", new Double(getAddPeriod(i)));
			}
			groups.add(group);
		}

		data.put("groups", groups);
		return data;
	}

	/**
	 * Destroys the tourist and takes it out of actors, the touch layer and activeTourists. It does
	 * not remove it from the idle pool.
	 */
	public void removeTourist(BadgeTask tourist) {
		actors.remove(tourist);
		map.removeTouchable(tourist);
		tourist.destroy();
		activeTourists.remove(tourist);
	}

	/**
	 * Demotes a badge tourist to the idle pool: it stays in actors and keeps walking, but loses
	 * its badge and click listener and stops being touchable.
	 */
	public void makeTourist(BadgeTask tourist) {
		map.removeTouchable(tourist);
		tourists.add(tourist);
		tourist.setBadge((String) null);
		tourist.setActionListener((ActionListener) null);
		activeTourists.remove(tourist);
	}

	/**
	 * While the idle pool has members the clicked tourist rejoins it. When the pool is empty, the
	 * tourist is destroyed instead.
	 */
	private void onTouristClicked(BadgeTask tourist) {
		if (tourists.size() > 0) {
			Log.v("MapTouchStaffController", "makeTourist after click");
			makeTourist(tourist);
		} else {
			Log.v("MapTouchStaffController", "removeTourist after click");
			removeTourist(tourist);
		}
	}

	/**
	 * Reads a per-level array from the staff template and clamps the index to the last entry; at
	 * level 5 with three values, index 2 is used. A null template or missing key gives 0.
	 */
	private int getLevelValue(int pid, String key) {
		HashMap<String, Object> template = staffTemplates.get(pid);
		if (template != null) {
			ArrayList<Integer> values = (ArrayList<Integer>) template.get(key);
			if (values != null) {
				return values.get(Math.min(values.size() - 1, ServiceLocator.getSessionInfo().getLevel()));
			}
		}
		return 0;
	}

	private ArrayList<HashMap<String, Object>> getResources(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		if (template != null) {
			return (ArrayList<HashMap<String, Object>>) template.get("resources");
		}
		return null;
	}

	/**
	 * After the group has been clicked once (the counter is set in startVisitorDeal),
	 * probabilitySecond replaces probability if the group defines it.
	 */
	private double getGroupProbability(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		if (group.containsKey("probabilitySecond")
				&& CounterStorage.getInstance().getValue("personGroupFirstClick_" + String.valueOf(gid)) >= 1) {
			return CommonUtils.toDouble(group.get("probabilitySecond"));
		} else {
			return (Double) group.get("probability");
		}
	}

	/**
	 * A missing island_part gives -1, which updateGroups treats as active on every island.
	 */
	private int getIslandPart(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		Integer part = (Integer) group.get("island_part");
		return (part == null) ? -1 : part;
	}

	/**
	 * The override from advancePeriod or restoreState wins over defaultAddPeriod, and both are
	 * scaled by periodMultiplier.
	 */
	private double getAddPeriod(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		double result;
		if (group.containsKey("addPeriod")) {
			result = (Double) group.get("addPeriod");
		} else {
			result = (Double) group.get("defaultAddPeriod");
		}
		return result * periodMultiplier;
	}

	private void setAddPeriod(int gid, double period) {
		HashMap<String, Object> group = personGroups.get(gid);
		group.put("addPeriod", new Double(period));
	}

	/**
	 * With no stored time the result is 0, so a fresh group is due on the first updateGroups pass.
	 */
	private double getLastAddTime(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		if (group.containsKey("lastAddTime")) {
			return (Double) group.get("lastAddTime");
		}
		return 0;
	}

	private void setLastAddTime(int gid, double time) {
		HashMap<String, Object> group = personGroups.get(gid);
		group.put("lastAddTime", new Double(time));
	}

	private int getSkipsCount(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		Object count = group.get("skipsCount");
		return (count == null) ? 0 : (Integer) count;
	}

	private void setSkipsCount(int gid, int count) {
		HashMap<String, Object> group = personGroups.get(gid);
		group.put("skipsCount", new Integer(count));
	}

	/**
	 * Only checked for being above zero; that turns on skip counting and period growth in
	 * advancePeriod.
	 */
	private int getPeriodIncCount(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		Object value = group.get("periodIncCount");
		return (value == null) ? 0 : (Integer) value;
	}

	private double getPeriodIncMult(int gid) {
		HashMap<String, Object> group = personGroups.get(gid);
		Object value = group.get("periodIncMult");
		return (value == null) ? 0.0 : (Double) value;
	}

	/**
	 * Seconds a badge tourist of this group stays active. There is no default, so a missing key
	 * throws on unboxing.
	 */
	private int getActivePeriod(int groupId) {
		HashMap<String, Object> group = personGroups.get(groupId);
		return (Integer) group.get("activePeriod");
	}

	private ArrayList<Integer> getPersons(int groupId) {
		HashMap<String, Object> group = personGroups.get(groupId);
		return (ArrayList<Integer>) group.get("persons");
	}

	private String getIcon(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		return (String) template.get("icon");
	}

	private String getImagePath(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		return "mapstaff/" + ((String) template.get("image"));
	}

	private String getText(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		return (String) template.get("text");
	}

	private String getTitle(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		if (template.containsKey("title")) {
			return IslandGameManager.localize((String) template.get("title"));
		}
		return org.cocos2d.g.c.a.getString(R.string.touristhelpertitle);
	}

	/**
	 * Looks up the key with "Button" appended, e.g. "accept" reads "acceptButton". Returns null
	 * when the template has no such entry.
	 */
	private String getButtonText(int staffID, String key) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		String realKey = key + "Button";
		if (template.containsKey(realKey)) {
			return IslandGameManager.localize((String) template.get(realKey));
		}
		return null;
	}

	/**
	 * When multiple_texts is true, a number built from 1 + Math.random() * 2 is appended to the
	 * text key before localizing, so several keyed variants can be picked.
	 */
	private String getRandomText(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		String result;
		if (!template.containsKey("multiple_texts") || !((Boolean) template.get("multiple_texts"))) {
			result = IslandGameManager.localize(getText(staffID));
		} else {
			result = IslandGameManager
					.localize(getText(staffID) + CommonUtils.toInt(1 + Math.random() * 2));
		}
		return result;
	}

	private double getResProbability(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		return (Double) template.get("resProbability");
	}

	/**
	 * Reads a semicolon list with one rate per band of ten levels. Levels 1–10 use index 0 and
	 * 11–20 use index 1; past the end, the last rate is used. For example "1;1.5;2" at level 35
	 * gives index 3, which falls back to "2".
	 */
	private double getAdditionalRate(int groupID, int playerLevel) {
		HashMap<String, Object> group = personGroups.get(groupID);
		int level = (playerLevel - 1) / 10;
		String[] strRates = ((String) group.get("additional_rate")).split(";");
		if (level <= strRates.length - 1)
			return CommonUtils.toDouble(strRates[level]);
		else
			return CommonUtils.toDouble(strRates[strRates.length - 1]);
	}

	private String getResGroup(int staffID) {
		HashMap<String, Object> template = staffTemplates.get(staffID);
		return (String) template.get("resGroup");
	}

	/**
	 * Group keys have the form "gid_sid". "3_7" gives 3, and a key with no underscore counts as
	 * group 0.
	 */
	private int parseGroupId(String str) {
		String[] items = str.split("_");
		return (items.length == 1) ? 0 : Integer.parseInt(items[0]);
	}

	/**
	 * "3_7" gives 7, and a key with no underscore is read as the staff id itself, so "7" gives 7.
	 */
	private int parseStaffId(String str) {
		String[] items = str.split("_");
		return Integer.parseInt(items[(items.length == 1) ? 0 : 1]);
	}

	/**
	 * Drops the period override and skip count so the group returns to defaultAddPeriod and zero
	 * skips. lastAddTime is kept, so the next promotion still waits a full period.
	 */
	public void resetGroup(int groupId) {
		HashMap<String, Object> group = personGroups.get(groupId);
		group.remove("addPeriod");
		group.remove("skipsCount");

		Log.v("PersonController", String.format("gid = %d, period = %4.0fs, skips = %d", groupId,
				getAddPeriod(groupId), getSkipsCount(groupId)));
	}

	public void resetAllGroups() {
		for (int i = 0; i < personGroups.size(); ++i) {
			resetGroup(i);
		}
	}

	/**
	 * Zero makes every group due on the next updateGroups pass, subject to its level and island
	 * checks.
	 */
	public void resetAllLastAddTimes() {
		for (int i = 0; i < personGroups.size(); ++i) {
			setLastAddTime(i, 0);
		}
	}

	public void showVisitorBubble(String icon, org.cocos2d.l.e pt) {
		scene.spawnCollectibleAt(icon, pt, null);
	}

	/**
	 * Passes when resProbability is at least a random value in [0, 1), so 1.0 always passes. The
	 * resource name comes from getFormattedTime on the staff's resGroup, and an amount of 0 is
	 * raised to 1. "exp" is paid as experience, and anything else is added as a resource; both
	 * show a drop at the given position.
	 */
	private void tryGiveResource(int id, org.cocos2d.l.e pos) {
		double chance = getResProbability(id);
		if (chance >= Math.random()) {
			ResourceManager resMan = ServiceLocator.getSessionInfo().getResources();
			String role = getResGroup(id);
			String resource = resMan.getFormattedTime(role);
			int count = resMan.getAmount(role, resource);
			if (count == 0) {
				count = 1;
			}
			if ("exp".equals(resource)) {
				ServiceLocator.getSessionInfo().addExp(count);
				scene.spawnDrop(count, "exp", null, pos);
			} else {
				resMan.addResource(resource, count);
				scene.spawnDrop(count, "resource", resource, pos);
			}
		}
	}

	/**
	 * Makes the same roll as tryGiveResource but grants nothing. It returns name, icon and count,
	 * or an empty map when the roll fails, which is why callers test containsKey("name").
	 */
	private HashMap<String, Object> rollResource(int id, org.cocos2d.l.e pos) {
		double chance = getResProbability(id);
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (chance >= Math.random()) {
			ResourceManager resMan = ServiceLocator.getSessionInfo().getResources();
			String role = getResGroup(id);
			String resource = resMan.getFormattedTime(role);
			int count = resMan.getAmount(role, resource);
			if (count == 0) {
				count = 1;
			}
			result.put("name", resource);
			result.put("icon", "icons/" + resMan.getLargeIconPath(resource));
			result.put("count", count);
		}
		return result;
	}

	/**
	 * Leaves the list untouched and returns it unless the staff's resGroup contains "enchant".
	 * Otherwise each entry is cloned, so templates are not changed, and its count is multiplied by
	 * base_rate, player level and the group's additional rate. Negative counts round toward zero
	 * with ceil and positive counts round down with floor. For example, with base 0.1, level 7 and
	 * rate 1: -3 becomes -2.1, then -2; 3 becomes 2.1, then 2.
	 */
	private ArrayList<HashMap<String, Object>> applyEnchant(ArrayList<HashMap<String, Object>> res,
			int groupId, int resGroup) {
		ArrayList<HashMap<String, Object>> enchantRes = new ArrayList<HashMap<String, Object>>();
		if ((res == null) || (!getResGroup(resGroup).contains("enchant"))) {
			return res;
		}
		for (int i = 0; i < res.size(); i++) {
			HashMap<String, Object> resObj = new HashMap<String, Object>();
			resObj = (HashMap<String, Object>) res.get(i).clone();
			int count = (Integer) resObj.get("count");
			double baseRate = CommonUtils.toDouble(resObj.get("base_rate"));
			int playerLevel = ServiceLocator.getSessionInfo().getLevel();
			double additionalRate = getAdditionalRate(groupId, playerLevel);
			count = (count < 0) ? (int) Math.ceil(baseRate * playerLevel * additionalRate * count)
					: (int) Math.floor(baseRate * playerLevel * additionalRate * count);
			resObj.put("count", count);
			enchantRes.add(resObj);
		}
		return enchantRes;
	}

	/**
	 * Builds the tourist's deal from the staff template and shows it. Agree and disagree both end
	 * in resetGroup and either demote or destroy the tourist, except when the agree path stops
	 * early because of missing resources or money.
	 */
	private void startVisitorDeal(final BadgeTask tourist) {
		final int staffId = parseStaffId(tourist.getGroupKey());
		final int groupId = parseGroupId(tourist.getGroupKey());

		final int exp = getLevelValue(staffId, "exp");
		long money = getLevelValue(staffId, "money1");
		if (money != 0) {
			// The jittered amount is fixed before the dialog opens, so the price shown and the
			// amount paid are the same value.
			money = CommonUtils.jitterValue(money, 0.4);
		}
		final ArrayList<HashMap<String, Object>> rewards = applyEnchant(getResources(staffId),
				groupId, staffId);

		String text = getRandomText(staffId);
		String img = getImagePath(staffId);
		String title = getTitle(staffId);
		String yesText = getButtonText(staffId, "accept");
		String noText = getButtonText(staffId, "cancel");

		// Marked before the player answers, so later rolls for this group use probabilitySecond
		// even if the deal is declined.
		CounterStorage.getInstance().setValue(1, "personGroupFirstClick_" + String.valueOf(groupId));
		final long moneyCost = money;
		TouristDialog.showFull(title, img, text, (int) moneyCost, 0, exp, rewards,
				new TouristDialog.ButtonCallback() {
					@Override
					public boolean onAgree() {
						// Chooses between three paths: an enchant trade for groups with
						// additional_rate, a resource-cost check for other groups with rewards,
						// and the plain money and experience deal.
						boolean willRoll = false;
						SessionInfo sessionInfo = ServiceLocator.getSessionInfo();
						HashMap<String, Object> winData = new HashMap<String, Object>();
						HashMap<String, Object> advertisedMap = new HashMap<String, Object>();
						if (rewards != null) {
							ResourceManager rm = ServiceLocator.getSessionInfo().getResources();

							// Advertises absolute counts in the trader window data and defers the
							// trade to the willRoll block below.
							if (personGroups.get(groupId).containsKey("additional_rate")) {
								for (int i = 0; i < rewards.size(); i++) {
									advertisedMap.put((String) rewards.get(i).get("name"), Math
											.abs(((Integer) rewards.get(i).get("count")).intValue()));
								}
								winData.put("resources", advertisedMap);
								winData.put("desc", IslandGameManager
										.localize("tourist_enchant_0_res_window_text"));
								winData.put("buyButton", getButtonText(staffId, "buy"));
								winData.put("title", IslandGameManager
										.localize("tourist_enchant_0_res_window_title"));
								winData.put("text",
										IslandGameManager.localizeId(R.string.tourist_enchant_0_res_window_npc));
								willRoll = true;
							} else {
								// Negative counts are costs. For the first resource the player
								// lacks, a slider dialog offers the shortfall and the callback
								// returns false, so nothing is paid.
								for (int ii = 0; ii < rewards.size(); ii++) {
									HashMap<String, Object> res = rewards.get(ii);
									int count = (Integer) res.get("count");
									String name = (String) res.get("name");
									if (!rm.hasEnough(name, -count)) {
										// Shortfall example: a cost of 5 with 2 held gives 3,
										// which is then capped at getRollTimeForLevel for the
										// resource's price type.
										int curRes = (int) (-count - rm.getCount(name));
										int type = GameData.getPrice(name);
										int maxFreeRolls = ServiceLocator.getSessionInfo().getResources()
												.getRollTimeForLevel(type);
										curRes = (curRes >= maxFreeRolls) ? maxFreeRolls : curRes;
										ResourceSliderDialog.show(name, type, curRes, curRes);
										return false;
									}
								}
							}
						}

						// Every cost is checked by absolute value first. Only when all are
						// affordable are they deducted, with removeResource(name, -count) turning
						// -3 into 3, and the roll is granted at once.
						if (willRoll) {
							boolean canBuy = true;
							for (int i = 0; i < rewards.size(); i++) {
								int count = CommonUtils.toInt(rewards.get(i).get("count"));
								count = (count < 0) ? Math.abs(count) : count;
								if (!ServiceLocator.getSessionInfo().getResources().hasEnough(
										(String) rewards.get(i).get("name"), count)) {
									canBuy = false;
								}
							}
							if (canBuy) {
								for (int i = 0; i < rewards.size(); i++) {
									ServiceLocator.getSessionInfo().getResources().removeResource(
											(String) rewards.get(i).get("name"),
											(long) -CommonUtils.toInt(rewards.get(i).get("count")));
								}
								final HashMap<String, Object> rollRes = rollResource(staffId, tourist.getSpritePosition());
								finishResourceDeal(tourist, staffId, groupId, rollRes);
								AchievementManager.getInstance().addToCounter(1,
										"count_enchant_staff_clicked_for_resources");
								if (rollRes.containsKey("name")
										&& ((String) rollRes.get("name")).contains("enchant")) {
									AchievementManager.getInstance()
											.addToCounter(1, "count_tourists_enchants");
								}
							} else {
								// The roll is made before the window opens so its icon can be
								// shown. The result is granted only if onPurchased runs.
								final HashMap<String, Object> rollRes = rollResource(staffId, tourist.getSpritePosition());
								winData.put("dropRes", rollRes.get("icon"));
								winData.put("enchant", true);
								final boolean isEnchant = rollRes.containsKey("name")
										&& ((String) rollRes.get("name"))
												.contains("enchant");
								TraderItemWindow.show(winData, new TraderItemWindow.PurchaseListener() {
									@Override
									public void onPurchased() {
										finishResourceDeal(tourist, staffId, groupId, rollRes);
										AchievementManager.getInstance().addToCounter(1,
												"count_enchant_staff_clicked_for_piastres");
										if (isEnchant) {
											AchievementManager.getInstance()
													.addToCounter(1, "count_tourists_enchants");
										}
									}
								}, 0);
								return true;
							}
							return true;

						}

						// A negative moneyCost is a charge, so affordability is checked before
						// anything changes. A positive amount is always paid out.
						if (moneyCost < 0 && !sessionInfo.canAffordMoney1(moneyCost)) {
							WindowUtils.showNotEnoughMoney(0);
						} else {
							sessionInfo.addMoney1(moneyCost);
							sessionInfo.addExp(exp);
							scene.showFloatingValue(tourist.getSpritePosition(), (int) moneyCost, 0,
									exp, false, null);

							String achName = String.format("count_men_clicked_%d", staffId);
							AchievementManager.getInstance().addToCounter(1, achName);
							resetGroup(groupId);
							tryGiveResource(staffId, tourist.getSpritePosition());
							onTouristClicked(tourist);
							onChanged();

							// These are the raw template counts, not the enchanted ones, and each
							// is passed to addResource as stored, sign included.
							ArrayList<HashMap<String, Object>> res = getResources(staffId);
							if (res != null) {
								for (int i = 0; i < res.size(); i++) {
									String name = (String) res.get(i).get("name");
									int value = (Integer) res.get(i).get("count");
									ServiceLocator.getSessionInfo().getResources().addResource(name, value);
								}
							}

							AchievementManager.getInstance().addToCounter(1, achName);

							// The hero badge counter is rebuilt as the sum of the click counters
							// for staff ids 1 and 2.
							if (staffId == 1 || staffId == 2) {
								int sum = 0;
								for (int t = 1; t < 3; t++) {
									sum += AchievementManager.getInstance().getCounter(
											String.format("count_men_clicked_%d", t));
								}
								AchievementManager.getInstance().setCounter(sum, "count_badge_hero");
							}

							AchievementManager.getInstance().addToCounter(1, "count_badge_all_basic");
						}
						return true;
					}

					@Override
					public boolean onDisagree() {
						// Declining still resets the group's period and skips and removes the
						// tourist's badge.
						resetGroup(groupId);
						onTouristClicked(tourist);
						AchievementManager.getInstance().addToCounter(1, "count_badge_decline");
						return true;
					}
				}, true, yesText, noText);
	}

	/**
	 * Finishes an enchant trade. It grants the rolled resource if the roll succeeded and then does
	 * the same group reset, tourist demotion and counter updates as the money path.
	 */
	private void finishResourceDeal(BadgeTask tourist, int staffId, int groupId,
			HashMap<String, Object> rollRes) {
		String achName = String.format("count_men_clicked_%d", staffId);
		AchievementManager.getInstance().addToCounter(1, achName);
		resetGroup(groupId);
		if (rollRes.containsKey("name")) {
			int count = CommonUtils.toInt(rollRes.get("count"));
			String res = (String) rollRes.get("name");
			ServiceLocator.getSessionInfo().getResources().addResource(res, count);
			scene.spawnDrop(count, "resource", res, tourist.getSpritePosition());
		}
		onTouristClicked(tourist);
		onChanged();

		AchievementManager.getInstance().addToCounter(1, achName);
		AchievementManager.getInstance().addToCounter(1, "count_badge_all_basic");
	}

	/**
	 * Hook called after a completed deal; it does nothing here and can be overridden.
	 */
	protected void onChanged() {
	}

	/**
	 * Picks a staff id from the group's persons list through pickPersonIndex. A negative result
	 * leaves the tourist with no badge, key or listener. On success the key "gid_sid" and the
	 * spawn time drive later clicks and expiry.
	 */
	public void spawnTourist(final BadgeTask tourist, int groupId) {
		int staffId = TimeFormatter.pickPersonIndex(staffTemplates, getPersons(groupId));
		Log.v("personcontroller", String.valueOf(groupId) + " " + String.valueOf(staffId));
		if (staffId >= 0) {
			getLevelValue(staffId, "money1");
			tourist.setGroupKey(String.valueOf(groupId) + "_" + String.valueOf(staffId));
			tourist.setBadge(getIcon(staffId));
			ActionListener listener = new ActionListener() {
				@Override
				public void onClick() {
					startVisitorDeal(tourist);
				}

				@Override
				public void onShouldBeRemoved() {
					Log.v("MapTouchStaffController", "onShouldBeRemoved()");
				}
			};
			tourist.setSpawnTime(TimeManager.getTime());
			tourist.setActionListener(listener);
		}
	}

	/**
	 * With fromActors true the tourist is also added to actors. It becomes touchable and active
	 * and gets one 0.1 update step straight away.
	 */
	private void addTourist(BadgeTask tourist, boolean fromActors) {
		if (fromActors) {
			actors.add(tourist);
		}
		map.addTouchable(tourist, true);
		activeTourists.add(tourist);
		tourist.update(0.1f);
	}

	/**
	 * Only an unpaused idle tourist can be promoted. It is made active, given a staff role and
	 * taken out of the pool. When group 3 finds none, forceStaffPromotion is set. Returns whether
	 * a tourist was promoted.
	 */
	private boolean promoteTourist(int groupId) {
		BadgeTask tourist = null;
		for (BadgeTask t : tourists) {
			if (!t.isPaused()) {
				tourist = t;
				break;
			}
		}

		if (tourist != null) {
			addTourist(tourist, false);
			spawnTourist(tourist, groupId);
			tourists.remove(tourist);
		} else if (groupId == 3) {
			forceStaffPromotion = true;
		}

		return tourist != null;
	}

	/**
	 * Each expiry counts as a skip, and every tenth skip multiplies the period by periodIncMult.
	 * For example, 600 s × 1.5 on skip 10 becomes 900 s, stored as an override.
	 */
	private void advancePeriod(int groupId) {
		if (getPeriodIncCount(groupId) > 0) {
			int skips = getSkipsCount(groupId) + 1;
			setSkipsCount(groupId, skips);
			double period = getAddPeriod(groupId);
			if (skips % 10 == 0) {
				period *= getPeriodIncMult(groupId);
				setAddPeriod(groupId, period);
			}
			Log.v("PersonController", String.format("gid = %d period = %4.0fs, skips = %d",
					groupId, period, skips));
		}
	}

	/**
	 * Expired tourists are collected first and handled after the loop, because makeTourist and
	 * removeTourist both remove from activeTourists, which is being iterated. The pool size is
	 * read once: a non-empty pool means expired tourists are demoted, an empty one means they are
	 * destroyed.
	 */
	private void updateTourists() {
		double now = TimeManager.getTime();
		int touristCount = tourists.size();
		ArrayList<BadgeTask> remove = new ArrayList<BadgeTask>();
		ArrayList<BadgeTask> promote = new ArrayList<BadgeTask>();
		for (BadgeTask tourist : activeTourists) {
			int gid = parseGroupId(tourist.getGroupKey());
			if (tourist.getSpawnTime() + getActivePeriod(gid) <= now) {
				advancePeriod(gid);
				if (touristCount > 0) {
					Log.v("PersonController", "makeTourist");
					promote.add(tourist);
				} else {
					Log.v("PersonController", "removeTourist");
					remove.add(tourist);
				}
			}
		}

		for (BadgeTask tourist : remove) {
			removeTourist(tourist);
		}

		for (BadgeTask tourist : promote) {
			makeTourist(tourist);
		}
	}

	private int getMinLevel(int gid) {
		return CommonUtils.toInt(personGroups.get(gid).get("minLevel"));
	}

	/**
	 * Does nothing until the tutorial is done and the idle pool is non-empty. A group is due when
	 * lastAddTime + period <= now (last 1000, period 300, so due from 1300) and the player meets
	 * minLevel. A won roll with a successful promotion restarts the timer. A won roll with no
	 * promotable tourist leaves the timer alone, so the group tries again on the next call. A lost
	 * roll restarts the timer.
	 */
	private void updateGroups() {
		double now = TimeManager.getTime();
		int touristCount = tourists.size();
		if (!Tutorial.getInstance().isCompleted() || (touristCount <= 0)) {
			return;
		}
		int currentIsland = ServiceLocator.getSceneHost().getCityIndex();
		for (int i = 0; i < personGroups.size(); i++) {
			int islandPart = getIslandPart(i);
			double lastAddTime = getLastAddTime(i);
			// Clamps a stored future time. This pass still compares using the old local value.
			if (lastAddTime > now)
				setLastAddTime(i, now);
			if ((islandPart >= 0) && (islandPart != currentIsland)) {
				continue;
			}
			double groupPeriod = getAddPeriod(i);
			if ((lastAddTime + groupPeriod <= now)
					&& (getMinLevel(i) <= ServiceLocator.getSessionInfo().getLevel())) {
				double p = Math.random();
				if (forceStaffPromotion && i == 3) {
					// -0.1 is below any non-negative probability, so the forced roll always wins.
					p = -0.1;
					forceStaffPromotion = false;
				}
				if (p < getGroupProbability(i)) {
					if (promoteTourist(i)) {
						Log.v("PersonController", "tryMakeStaffFromTourist ok, gid = " + String.valueOf(i));
						setLastAddTime(i, now);
					}
				} else {
					setLastAddTime(i, now);
				}
			}
		}
	}

	/**
	 * Skipped while visiting another player. Expiry runs before spawning, so tourists demoted in
	 * this call can be promoted again in the same call.
	 */
	public void updateIfEnabled() {
		if (!ServiceLocator.getGameController().isVisitingOther()) {
			updateTourists();
			updateGroups();
		}
	}

	/**
	 * Clears the badge only from staff whose type matches and whose badge equals the given name,
	 * and makes them untouchable.
	 */
	public void clearStaffBadge(int groupId, String task) {
		for (StatusBubbleNode s : staffs) {
			if ((s.getType() == groupId) && (s.getBadge() != null) && (s.getBadge().equals(task))) {
				s.setBadgeVisible(false);
				s.setBadge((String) null);
				map.removeTouchable(s);
			}
		}
	}

	/**
	 * Same as clearStaffBadge for every badge of the given type, except the two named badges,
	 * which are kept.
	 */
	public void clearBadges(int priority) {
		for (StatusBubbleNode s : staffs) {
			if ((s.getType() == priority) && ((s.getBadge() != null)) && !s.getBadge().equals("badge_craft_employer.png")
					&& !s.getBadge().equals("badge_helmet.png")) {
				s.setBadgeVisible(false);
				s.setBadge((String) null);
				map.removeTouchable(s);
			}
		}
	}

	public void reset() {
		clearAll();
		resetAllGroups();
	}

	/**
	 * Destroys every actor, then makes active tourists and visitors untouchable and empties
	 * actors, activeTourists and visitors. The tourists and staffs lists are left as they are.
	 */
	public void clearAll() {
		for (Walker p : actors) {
			p.destroy();
		}
		for (BadgeTask t : activeTourists) {
			map.removeTouchable(t);
		}

		for (BadgeTask v : visitors) {
			map.removeTouchable(v);
		}
		actors.clear();
		activeTourists.clear();
		visitors.clear();
	}

	/**
	 * Collects finished badge tourists first, because removeTourist changes activeTourists.
	 */
	public void removeFinishedTourists() {
		ArrayList<BadgeTask> removed = new ArrayList<BadgeTask>();
		for (BadgeTask t : activeTourists) {
			if (t.isFinished())
				removed.add(t);
		}
		for (BadgeTask t : removed) {
			removeTourist(t);
		}
	}

	/**
	 * Destroys finished walkers and removes them from the list and from actors once the loop ends.
	 * For each Visitor, the part of the key before the first underscore is collected without
	 * duplicates and sent as one NotifyPersonRemoved notification.
	 */
	private void cleanupList(ArrayList<? extends Walker> list) {
		ArrayList<String> notif_groups = new ArrayList<String>();
		ArrayList<Walker> removed = null;
		int count = list.size();
		for (int i = 0; i < count; i++) {
			Walker person = list.get(i);
			if (person.isFinished()) {
				if (removed == null)
					removed = new ArrayList<Walker>(2);
				removed.add(person);
				person.destroy();
				if (person instanceof Visitor) {
					String groupId = ((Visitor) person).getGroupKey();
					String[] temp = groupId.split("_");
					if (temp != null) {
						if (temp.length > 0) {
							if (!notif_groups.contains(temp[0]))
								notif_groups.add(temp[0]);
						}
					}
				}
			}
		}
		if (removed != null) {
			list.removeAll(removed);
			actors.removeAll(removed);
			if (notif_groups.size() != 0) {
				NotificationCenter.getInstance().postNotification("NotifyPersonRemoved", null, notif_groups);
				Log.v("visitor", "Notif posted, group" + notif_groups.toString());
			}
		}
	}

	/**
	 * A walker whose update returns false or throws is marked finished instead of stopping the
	 * loop. The cleanup passes after the loop then remove it.
	 */
	public void tick(float dt) {
		for (int i = 0; i < actors.size(); i++) {
			Walker person = actors.get(i);
			try {
				if (person.update(dt) == false) {
					person.setFinished(true);
				}
			} catch (Exception e) {
				person.setFinished(true);
			}
		}
		cleanupList(tourists);
		cleanupList(staffs);
		cleanupList(visitors);
		removeFinishedTourists();
	}

	/**
	 * The target grows sub-linearly with the building count. With 10 buildings: 16^0.6 ≈ 5.28, ×
	 * 1.3 ≈ 6.86, − 4 ≈ 2.86, which rounds to 3. With 0 buildings the formula gives about -0.19,
	 * which rounds to 0 and is lifted to 1. While the resource cache is not ready the target is 0,
	 * so all staff are removed.
	 */
	public void syncStaffCount() {
		long count = 0;
		Log.e("", "staff check count");
		if (ServiceLocator.getResourceCache().isReady()) {
			// grows with the number of buildings, at least one staff member
			count = Math.max(1, Math
					.round(Math.pow(scene.getBuildingCount() + 6, 0.6f) * 1.3f - 4));
		}
		int activeCount = staffs.size();
		if (activeCount < count) {
			for (int i = 0; i < (count - activeCount); ++i) {
				addStaff();
			}
		} else if (activeCount > count) {
			for (int i = 0; i < (activeCount - count); ++i) {
				removeLastStaff();
			}
		}
	}

	/**
	 * The staff walker is added to both lists before a cell is looked for. When no cell is found,
	 * it stays in them unplaced and not walking, and null is returned.
	 */
	public StatusBubbleNode addStaff() {
		StatusBubbleNode t = new StatusBubbleNode(scene);
		staffs.add(t);
		actors.add(t);
		TilePoint pt = scene.randomCellNearBuilding();
		if (pt == null) {
			t = null;
		} else {
			t.setPosition(pt.tileX + 0.5f, pt.tileY + 0.5f);
			t.startWalking();
		}
		return t;
	}

	public void addActor(Walker actor) {
		actors.add(actor);
	}

	/**
	 * Touches only actors and the touch layer; the tourist lists are unchanged.
	 */
	public void addTouristToScene(BadgeTask tourist) {
		actors.add(tourist);
		map.addTouchable(tourist, true);
	}

	/**
	 * The counterpart of addTouristToScene. The tourist is not destroyed and stays in any tourist
	 * list.
	 */
	public void removeFromScene(BadgeTask tourist) {
		actors.remove(tourist);
		map.removeTouchable(tourist);
	}

	public void removeStaff(MovableBase staff) {
		staffs.remove(staff);
		actors.remove(staff);
		staff.destroy();
	}

	public void removeLastStaff() {
		if (staffs.size() > 0) {
			removeStaff(staffs.get(staffs.size() - 1));
		}
	}

	public void removeAllStaff() {
		for (MovableBase child : staffs) {
			actors.remove(child);
			child.destroy();
		}
		staffs.clear();
	}

	/**
	 * New tourists start in the idle pool and in actors, ready for promoteTourist.
	 */
	public BadgeTask createTourist(boolean addTask, org.cocos2d.l.e pos) {
		BadgeTask p = new BadgeTask(scene, pos, addTask);
		tourists.add(p);
		actors.add(p);
		return p;
	}

	public void removeEntity(WanderMover tourist) {
		tourists.remove(tourist);
		actors.remove(tourist);
		tourist.destroy();
	}

	public void removeAllEntities() {
		for (WanderMover t : tourists) {
			actors.remove(t);
			t.destroy();
		}
		tourists.clear();
	}

	public int getTouristCount() {
		return tourists.size();
	}

	/**
	 * The level is clamped to at least 1 and then raised by 2. Level 1 gives reps 3: log10(0.9) ×
	 * 40 ≈ -1.83, ceil -1, so 4 − 1 = 3. Level 10 gives reps 12: log10(3.6) × 40 ≈ 22.25, ceil 23,
	 * so 27. Both are then scaled by staffLimitMultiplier, and the result is 0 while the cache is
	 * not ready.
	 */
	public int getStaffLimit() {
		int reps = Math.max(ServiceLocator.getSessionInfo().getLevel(), 1);
		int result = 0;
		if (ServiceLocator.getResourceCache().isReady()) {
			reps += 2;
			result = (int) ((4 + Math.ceil(Math.log10(0.3f * reps) * 40)) * staffLimitMultiplier);
		}
		return result;
	}

	public void notifyEntities() {
		for (WanderMover acc : tourists) {
			acc.requestMove();
		}
	}

	/**
	 * Returns null when either building is missing, and callers treat that as no visitor.
	 */
	private MoveTask findPath(Building from, Building to) {
		if ((from == null) || (to == null)) {
			return null;
		}

		return scene.findPathBetween(from, to, 1);
	}

	/**
	 * Reads the key "group_type_instId" to find the visitor instance. A null "res" only plays the
	 * default click. A map grants each resource with its count, though each drop shows 1. A
	 * weighted list grants one picked entry. "bonus" maps reward table names to how many times to
	 * grant them. Any exception is logged and swallowed, so rewards already granted stay.
	 */
	public void applyVisitorEffect(BadgeTask visitor) {
		String strGroup = visitor.getGroupKey();
		try {
			if (strGroup != null) {
				String[] parts = strGroup.split("_");
				String group = parts[0];
				String type = parts[1];
				int instId = Integer.parseInt(parts[2]);
				HashMap<String, Object> data = getVisitorConfig(group, type);
				HashMap<String, Object> instance = ((ArrayList<HashMap<String, Object>>) data
						.get("instances")).get(instId);
				SessionInfo session = ServiceLocator.getSessionInfo();

				if (instance.containsKey("res")) {
					Object rewardObj = instance.get("res");
					String sound = (String) data.get("sound");
					if (rewardObj == null) {
						playSound(null, null, null);
					} else {
						String resName = null;
						if (rewardObj instanceof HashMap) {
							HashMap<String, Object> reward = (HashMap<String, Object>) rewardObj;
							Set<String> keys = reward.keySet();
							for (String key : keys) {
								int count = (Integer) reward.get(key);
								session.getResources().addResource(key, count);
								scene.spawnDrop(1, "resource", key, visitor.getSpritePosition());
								playSound(group, key, sound);
							}
						} else if (rewardObj instanceof ArrayList) {
							ArrayList<HashMap<String, Object>> reward = (ArrayList<HashMap<String, Object>>) rewardObj;
							int elem = ArrayUtils.pickWeightedIndex((ArrayList) reward);
							if (elem >= 0) {
								HashMap<String, Object> res = reward.get(elem);
								resName = (String) res.get("name");
								int value = (Integer) res.get("value");
								session.getResources().addResource(resName, value);
								showVisitorBubble("icons/" + ServiceLocator.getSessionInfo().getResources().getLargeIconPath(resName), visitor.getSpritePosition());
							}
							playSound(group, resName, sound);
						}
					}
				} else if (instance.containsKey("bonus")) {
					Object rewardObj = instance.get("bonus");
					String sound = (String) data.get("sound");
					HashMap<String, Object> reward = (HashMap<String, Object>) rewardObj;
					Set<String> keys = reward.keySet();
					for (String key : keys) {
						int times = (Integer) reward.get(key);
						for (int i = 0; i < times; ++i) {
							RewardTable table = GameData.getRewardTable(key);
							ArrayList<RewardItem> rewardItems = ServiceLocator.getDataStore()
									.grantRewards(table);
							ServiceLocator.getSceneHost().spawnDrops(rewardItems, visitor.getSpritePosition());
						}
						playSound(group, key, sound);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Person controller", "failed to show visitor effect: " + strGroup);
		}
	}

	/**
	 * The "xmas" group plays fixed sounds ("bells" or the other one). Otherwise the configured
	 * file plays, with the click sound as the last fallback.
	 */
	public void playSound(String group, String id, String fileName) {
		if ((group != null) && group.equals("xmas")) {
			if ((id != null) && id.equals("bells")) {
				SoundPlayer.play(R.raw.santa);
			} else {
				SoundPlayer.play(R.raw.snowman);
			}
		} else if (fileName != null) {
			SoundPlayer.playFile(fileName);
		} else {
			SoundPlayer.play(R.raw.mouse_click);
		}
	}

	/**
	 * Chooses the leave effect from the visitor config's "effect" name, and "shine" reuses the
	 * flower effect. An unlisted name gives null. While the resource cache is not ready, the
	 * default effect is used whatever the name.
	 */
	public org.cocos2d.a.a.a_2 createEffect(BadgeTask actor, org.cocos2d.a.e.d action) {
		org.cocos2d.a.a.a_2 effect = null;

		String groupKey = actor.getGroupKey();
		String[] groupSig = groupKey.split("_");
		HashMap<String, Object> data = getVisitorConfig(groupSig[0], groupSig[1]);
		String sig = (data == null) ? null : (String) data.get("effect");

		if (ServiceLocator.getResourceCache().isReady()) {
			if (sig.equals("firebt")) {
				effect = VisitorEffects.createFireEffect(actor, action);
			} else if (sig.equals("flower")) {
				effect = VisitorEffects.createFlowerEffect(actor, action);
			} else if (sig.equals("snow")) {
				effect = VisitorEffects.createSnowEffect(actor, action);
			} else if (sig.equals("zombie_kill")) {
				effect = VisitorEffects.createZombieKillEffect(actor, action);
			} else if (sig.equals("shine")) {
				effect = VisitorEffects.createFlowerEffect(actor, action);
			}
		} else {
			effect = VisitorEffects.createDefaultEffect(action);
		}
		return effect;
	}

	/**
	 * The visitor becomes untouchable at once. In the sequence below, the effect runs first, then
	 * the visitor leaves actors and visitors (so tick stops updating it), then the leave action
	 * plays, and only then is it destroyed.
	 */
	public void playLeaveAnimation(final BadgeTask visitor, org.cocos2d.a.e.d action) {

		map.removeTouchable(visitor);
		org.cocos2d.a.e.d removeVisitor = org.cocos2d.a.e.d.a(new org.cocos2d.a.a_2() {
			@Override
			public void a() {
				actors.remove(visitor);
				visitors.remove(visitor);
			}
		});
		org.cocos2d.a.e.d removeSelf = org.cocos2d.a.e.d.a(new org.cocos2d.a.a_2() {
			@Override
			public void a() {
				visitor.destroy();
			}
		});
		org.cocos2d.a.a.a_2 effect = createEffect(visitor, action);
		org.cocos2d.a.f.v show = org.cocos2d.a.f.v.a((org.cocos2d.a.f.v) effect, removeVisitor,
				(org.cocos2d.a.a.b) VisitorEffects.createLeaveAction(), removeSelf);
		visitor.getSprite().runAction(show);
	}

	public void removeVisitor(BadgeTask visitor) {
		actors.remove(visitor);
		visitors.remove(visitor);
		visitor.destroy();
	}

	/**
	 * energy is the positive cost, so the label shows it negated.
	 */
	private void showFloatingNumber(final Visitor visitor, int energy) {
		final FlyingRewardLabel rewardLabel = new FlyingRewardLabel(-energy);
		rewardLabel.setPosition(visitor.getSpritePosition());
		rewardLabel.setAnchorPoint(0.5f, 0);
		map.addChild(rewardLabel);
		// fade out while floating up, then remove the label
		rewardLabel.runAction(org.cocos2d.a.f.v.a(
				org.cocos2d.a.f.w.a(org.cocos2d.a.c.m.a(org.cocos2d.a.f.h.a(3f, 0)),
						org.cocos2d.a.f.l.a(3f, org.cocos2d.l.e.c(0, 50))),
				org.cocos2d.a.e.a_2.a(new Callback() {
					@Override
					public void invoke() {
						rewardLabel.removeSelf();
					}
				}, "invoke")));
	}

	/**
	 * Energy is charged through tryUseActionEnergy(-energy), and the cost is 0 while visiting
	 * another player. The badge clearing, rewards and click counters run inside the action passed
	 * to the leave animation, so they happen as that animation plays. Without enough energy, only
	 * the not-enough-energy window is shown.
	 */
	private void handleStaffClick(final Visitor visitor, String group, String key, int instId,
			String achName) {
		HashMap<String, Object> config = getVisitorConfig(group, key);
		int energy = (Integer) config.get("energy");
		if (ServiceLocator.getGameController().isVisitingOther()) {
			energy = 0;
		}
		if (ServiceLocator.getSessionInfo().tryUseActionEnergy(-energy)) {
			if (energy != 0) {
				if (achName != null) {
					AchievementManager.getInstance().addToCounter(1, achName);
				}
				showFloatingNumber(visitor, energy);
			}
			org.cocos2d.a.e.d action = org.cocos2d.a.e.d.a(
					new org.cocos2d.a.a_2() {
						@Override
						public void a() {
							visitor.setBadge((String) null);
							applyVisitorEffect(visitor);
							if (visitor.getModel() == 12) {
								AchievementManager.getInstance().addToCounter(1, "count_turkey_clicked");
							} else if (visitor.getModel() == 13) {
								AchievementManager.getInstance().addToCounter(1, "count_snowman_clicked");
							} else {
								String groupName = visitor.getGroupKey().split("_")[0];
								AchievementManager.getInstance().addToCounter(1, "count_" + groupName + "_men_clicked");
							}
						}
					});
			playLeaveAnimation(visitor, action);
		} else {
			WindowUtils.showNotEnoughEnergy();
		}
	}

	/**
	 * Each visitor is taken out of actors before it is destroyed, so tick never updates a
	 * destroyed visitor.
	 */
	public void clearVisitors() {
		for (BadgeTask visitor : visitors) {
			actors.remove(visitor);
			map.removeTouchable(visitor);
			visitor.destroy();
		}
		visitors.clear();
	}

	/**
	 * Returns null when the group or its "visitors" map is missing, or the type is unknown.
	 */
	private HashMap<String, Object> getVisitorConfig(String group, String key) {
		HashMap<String, Object> groupTempl = (HashMap<String, Object>) visitorTemplates.get(group);
		if (groupTempl == null) {
			return null;
		}

		HashMap<String, Object> visitors = (HashMap<String, Object>) groupTempl.get("visitors");
		if (visitors == null) {
			return null;
		}

		return (HashMap<String, Object>) visitors.get(key);
	}

	public void spawnVisitor(String group, String key) {
		spawnVisitorWithCallback(group, key, null, null);
	}

	/**
	 * Needs the pier building and a selected building, a config, a weighted instance index of 0 or
	 * more, and a path; any missing piece means nothing is spawned. The visitor is registered only
	 * if its first 0.1 update returns true. Its key joins group, type and instance, e.g. "xmas",
	 * "k" and 2 give "xmas_k_2".
	 */
	public void spawnVisitorWithCallback(final String group, final String key, String achName,
			DealCallback callback) {
		Building from = (Building) scene.getBuildingList().findById("pier");
		Building to = scene.getSelectedBuilding();
		if ((from == null) || (to == null)) {
			return;
		}

		HashMap<String, Object> data = getVisitorConfig(group, key);
		if (data == null) {
			return;
		}
		final String ach = achName;
		final DealCallback cb = callback;

		int model = (Integer) data.get("model");
		final int instId = ArrayUtils.pickWeightedIndex((ArrayList<Object>) data.get("instances"));

		if (instId < 0) {
			return;
		}

		String icon = (String) data.get("icon");
		final MoveTask path = findPath(from, to);
		if (path != null) {
			final Visitor visitor = new Visitor(scene, from, model);
			visitor.setPath(path);
			if (visitor.update(0.1f)) {
				visitor.setBadge(icon);
				visitor.setGroupKey(String.valueOf(group) + "_" + key + "_" + String.valueOf(instId));
				visitors.add(visitor);
				map.addTouchable(visitor, true);
				actors.add(visitor);
				ActionListener listener = new ActionListener() {
					@Override
					public void onClick() {
						// When the callback returns false the click is ignored.
						boolean shouldPrevent = (cb != null) && !cb.canProceed();
						if (!shouldPrevent) {
							handleStaffClick(visitor, group, key, instId, ach);
						}
					}

					@Override
					public void onShouldBeRemoved() {
						Log.v("visitor", "onShouldBeRemoved()");
					}
				};
				visitor.setActionListener(listener);
			}
		}
	}

	public void addVisitor(BadgeTask visitor) {
		visitors.add(visitor);
		map.addTouchable(visitor, true);
		actors.add(visitor);
	}

	/**
	 * Returns the live list, so changes made by callers affect this controller.
	 */
	public ArrayList<BadgeTask> getVisitors() {
		return visitors;
	}

	public void setListener(Listener value) {
		listener = null;
		if (value != null)
			listener = new WeakReference<Listener>(value);
	}

	/**
	 * Matches the whole group key exactly, e.g. "3_7". Matches are collected first because
	 * removeTourist changes actors, which is being iterated.
	 */
	public void removeTouristsById(String id) {
		ArrayList<BadgeTask> removedTourists = new ArrayList<BadgeTask>();
		for (Walker actor : actors) {
			if (actor instanceof BadgeTask) {
				BadgeTask tourist = (BadgeTask) actor;
				String gid = tourist.getGroupKey();
				if (gid != null) {
					if (gid.equals(id))
						removedTourists.add(tourist);
				}
			}
		}
		for (BadgeTask p : removedTourists) {
			removeTourist(p);
		}
	}

	/**
	 * Returns the live staff list that syncStaffCount and the badge methods work on.
	 */
	public ArrayList<StatusBubbleNode> getStaffs() {
		return staffs;
	}

}
