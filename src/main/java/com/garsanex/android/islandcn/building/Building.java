/*
 * Models one building placed on the island map: a lifecycle state with a start timestamp, a status
 * icon drawn above it, and game numbers (cost, profit, collect time, experience, repair and
 * upgrade prices) read from its configuration properties and then scaled by enchant effects,
 * global bonuses and debuffs fetched through ServiceLocator. setState records the new state and
 * its start time, shortens the duration for active buffs, and picks the status icon and sprite
 * variant. updateState compares elapsed time with the current state's duration and hands
 * completion to the building registry. The inner Slots class holds enchant slot names; toSaveMap
 * and loadFromMap round-trip state, slots and identity; fillInfoLayout builds the info panel rows.
 */
package com.garsanex.android.islandcn.building;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AnimationCache;
import com.garsanex.android.islandcn.DisplayConstants;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.MapBuilding;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.dialogs.info.InfoWindow;
import com.garsanex.android.islandcn.r.GameState;
import com.garsanex.android.islandcn.r.DataStore;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.ArrayUtils;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class Building extends MapBuilding
{
    /**
     * True when the current status has an icon or animation to draw. setVisible and setStatus use
     * it so that a visible grid shows the status sprite only when there is something to show.
     */
    boolean statusShown;

    /**
     * Saved and restored with the building; when it is at least 1 on load, slot index 1 is turned
     * from null into an empty slot.
     */
    private int enchantLevel    = 0;
    /**
     * Created only for buildings that canEnchantSlots approves, or when a save carries slot data;
     * null means the building has no enchant slots at all.
     */
    private Slots slots;

    /**
     * Enchant slot table. Each entry is null (not yet opened), the literal "empty" (open and free)
     * or an enchant name (occupied); the three predicates isNull, isEmpty and isOccupied separate
     * these cases and are all false for an index out of range.
     */
    public class Slots {
        private String names[];
        /**
         * Maps a slot index to a layout cell: indexes 0 and 1 share the first cell id, 2 and 3
         * share the second.
         */
        private int cellIds[] = { R.id.enchantCellLayout, R.id.enchantCellLayout,
                                  R.id.enchantCellLayout2, R.id.enchantCellLayout2
        };

        /**
         * names stays null until reset or setNames runs, and most methods here index names
         * directly, so one of those must be called first.
         */
        public Slots() {
            names = null;
        }

        /**
         * Returns the live array, not a copy; toSaveMap stores it directly.
         */
        public String []getNames() { return names; }

        public String getName(int id) { return names[id]; }

        /**
         * Any index outside 0..3 falls back to the first cell id instead of failing.
         */
        public int getCellId(int id) {
            if (id >= 0 && id < cellIds.length)
                return cellIds[id];
            else
                return cellIds[0];
        }

        /**
         * Scans from index 0 and writes into the first slot holding "empty"; null slots are
         * skipped, so an unopened slot is never filled. Returns false when no slot is free.
         */
        public boolean fillFirstEmpty(String name) {
            for(int i=0; i<names.length; i++)
                if (isEmpty(i)) {
                    setName(i, name);
                    return true;
                }
            return false;
        }

        /**
         * Writes only into a slot that is currently "empty", so an occupied or unopened slot is
         * never overwritten. Putting enchant_profit_1 on a building whose id is burger also bumps
         * a counter in CounterStorage.
         */
        public boolean setName(int id, String name) {
            if (isEmpty(id)) {
                names[id] = name;
                if (getId().equals("burger") && name.equals("enchant_profit_1"))
                {
                    CounterStorage.getInstance().addValue(1L, "count_burger_with_enchant_profit_1");
                }
                return true;
            }

            return false;
        }

        /**
         * Before freeing an occupied slot, the enchant name and this building are passed to
         * GameState.applyResource; the slot then becomes "empty". Returns false for empty, null or
         * invalid indexes.
         */
        public boolean clearSlot(int id, Building b) {
            if (isOccupied(id)) {
                ServiceLocator.getGameState().applyResource(names[id], b);
                names[id] = "empty";
                return true;
            }

            return false;
        }

        /**
         * A null or zero-length array resets to the default two-slot layout; any other array is
         * adopted as the backing store without copying.
         */
        public void setNames(String []newNames) {
            if (newNames == null || newNames.length == 0)
                reset();
            else
                names = newNames;
        }

        /**
         * Takes at most one name from the head of the list, placing it into the first slot that is
         * not occupied (null or empty), and removes it from the caller's list. If names remain,
         * the table grows by that count without filling, so the extra positions are left as the
         * copy produces them. Example: slots ["ench_a","empty"] and list [x, y] give ["ench_a", x]
         * and a resize by 1.
         */
        public void loadNames(ArrayList<String> newNames) {
            if (newNames == null || newNames.size() <= 0)
                return;

            for(int i=0; i<names.length; i++) {
                if (newNames.size() > 0 && !isOccupied(i)) {
                    names[i] = newNames.get(0);
                    newNames.remove(0);
                    break;
                }
            }

            if (newNames.size() > 0)
                resize(newNames.size(), false, false);
        }

        /**
         * Only a null entry is turned into "empty"; an occupied slot keeps its enchant.
         */
        public void markEmpty(int id) {
            if (isNull(id))
                names[id] = "empty";
        }

        public boolean isValidIndex(int id) {
            return (names != null && id >= 0 && id < names.length);
        }

        /**
         * False both for a valid index whose value is set and for any out-of-range index.
         */
        public boolean isNull(int id) { return isValidIndex(id) && (names[id] == null); }

        public boolean isEmpty(int id) {
            return isValidIndex(id) && (names[id] != null) && names[id].equals("empty");
        }

        public boolean isOccupied(int id) {
            return isValidIndex(id) && (names[id] != null) && !names[id].equals("empty");
        }

        /**
         * Grows or shrinks by delta relative to the current length. A zero delta, or a result
         * below two slots, returns silently; otherwise resizeTo does the checks and logging.
         * Example: length 2 and delta 2 asks resizeTo for 4.
         */
        public void resize(int delta, boolean force, boolean fill) {
            if (delta == 0)
                return;

            final int MIN_SLOTS_COUNT = 2;

            int newCapacity = names.length + delta;
            if (newCapacity < MIN_SLOTS_COUNT)
                return;

            resizeTo(newCapacity, force, fill);
        }

        /**
         * Refuses, with a warning, capacities below 2, an unchanged capacity, and shrinking unless
         * toce is true. Otherwise names is replaced by a copyPrefix of the requested length, and
         * when growing with fill each newly added index that is null becomes "empty".
         */
        public void resizeTo(int newCapacity, boolean toce, boolean fill) {
            final int MIN_SLOTS_COUNT = 2;
            final String TAG = "Building.Slots";

            if (newCapacity < MIN_SLOTS_COUNT) {
                Log.w(TAG, String.format("Can't resize slots array. Capacity must be greater than %d.", MIN_SLOTS_COUNT));
            } else if (newCapacity == names.length) {
                Log.w(TAG, "New capacity is equal to current capacity. Do nothing.");
            } else if (newCapacity < names.length && !toce) {
                Log.w(TAG, "Can't resize slots array. You must free occupied slots first.");
            } else {
                int oldCapacity = getCapacity();
                names = ArrayUtils.copyPrefix(names, newCapacity);
                if (newCapacity > oldCapacity && fill) {
                    for (int i = oldCapacity; i < newCapacity; i++)
                        markEmpty(i);
                }
            }
        }

        /**
         * Default layout: two slots, index 0 open as "empty", index 1 left null so it counts
         * neither as empty nor as occupied.
         */
        public void reset() {
            names = new String[2];
            markEmpty(0);
        }

        public boolean hasEmpty() {
            for(int i=0; i<names.length; i++)
                if (isEmpty(i))
                    return true;

            return false;
        }

        public int getCapacity() { return names.length; }

        /**
         * Looks up a per-index value from the game state's slot index array; returns 0 for an
         * invalid index, a missing array or an array shorter than the index.
         */
        public int getSlotExp(int id) {
            if (isValidIndex(id)) {
                int[] exp = ServiceLocator.getGameState().getSlotIndexes();
                if (exp != null && exp.length > id)
                    return exp[id];
            }

            return 0;
        }
    };

    public Slots getSlots() {
        return slots;
    }

    public int getEnchantLevel() {
        return enchantLevel;
    }

    /**
     * Refuses any enchant when the building has no slots or carries decline_enchant. Without an
     * impossible_enchant list every feature is allowed; with one, only features on that list are
     * refused.
     */
    @Override
    public boolean canEnchant(String feature) {
        if (slots == null)
            return false;

        if (properties.containsKey("decline_enchant"))
            return false;

        if (!properties.containsKey("impossible_enchant"))
            return true;

        ArrayList<String> banlist = (ArrayList<String>)properties.get("impossible_enchant");
        for(String s: banlist) {
            if (s.equals(feature))
                return false;
        }

        return true;
    }

    private long uniqueId;
    private long destroyMoneyPayed;

    /**
     * Maps a saved status name to the numeric codes used by state and status; an unrecognised name
     * falls back to 3, the working value.
     */
    public static int parseStatus(String s) {
        if (s.equals("PLACING")) {
            return 0;
        }
        else if (s.equals("BUILDING")) {
            return 1;
        }
        else if (s.equals("BROKEN")) {
            return 2;
        }
        else if (s.equals("WORKING")) {
            return 3;
        }
        else if (s.equals("UPGRADING")) {
            return 4;
        }
        else if (s.equals("DESTROYING")) {
            return 5;
        }
        else if (s.equals("DESTROYED")) {
            return 6;
        }
        else if (s.equals("REPAIRING")) {
            return 7;
        }
        else if (s.equals("LOCKED")) {
            return 8;
        }

        return 3;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    /**
     * Draws a random long from SecureRandom; the constructor assigns one to every new building,
     * and loadFromMap replaces it with the saved value when present.
     */
    public static long generateUniqueId() {
        SecureRandom random = new SecureRandom();
        return random.nextLong();
    }

    /**
     * State codes share their numbers with the status codes below and with parseStatus; code 6
     * (destroyed) has no STATE_ constant and is passed as a literal in markDestroyed.
     */
    private static final int STATE_PLACING = 0;
    private static final int STATE_BUILDING = 1;
    private static final int STATE_BROKEN = 2;
    private static final int STATE_WORKING = 3;
    private static final int STATE_UPGRADING = 4;
    private static final int STATE_DESTROYING = 5;
    private static final int STATE_REPAIRING = 7;
    private static final int STATE_LOCKED = 8;

    /**
     * Status codes choose the icon or animation in setStatus. setState sets status codes that
     * differ from the new state's own number, for example working sets status 0 and upgrading sets
     * status 3.
     */
    private static final int STATUS_PLACING      =  0;
    private static final int STATUS_BUILDING     =  1;
    private static final int STATUS_BROKEN       =  2;
    private static final int STATUS_WORKING      =  3;
    private static final int STATUS_UPGRADING    =  4;
    private static final int STATUS_DESTROYING   =  5;
    private static final int STATUS_DESTROYED    =  6;
    private static final int STATUS_REPAIRING    =  7;
    private static final int STATUS_LOCKED       =  8;

    /**
     * Positioned above the building at statusOffset and re-parented by refreshStatusSprite
     * whenever the map changes.
     */
    protected org.cocos2d.g.j statusSprite;
    protected org.cocos2d.l.e statusOffset;

    /**
     * profit is the building's cash per cycle before bonuses (getProfit applies those); payTime is
     * the base collect period in seconds; payTimes counts collections since the last breakage or
     * level-up and drives checkBreakage.
     */
    protected int profit, payTime, payTimes;

    /**
     * state is the lifecycle stage, status selects the icon shown; oldState keeps the state before
     * the last setState so restoreOldState can go back to it.
     */
    protected int state;
    protected int status;
    protected int oldState;

    protected int upgradeLevel;
    /**
     * Reference time for the current state: elapsed is now minus this value, so moving it earlier
     * shortens what remains without changing the duration.
     */
    protected double stateStartTime;

    /**
     * Per-upgrade-level tables parsed from properties. Each stays null when its property is
     * missing or cannot be parsed, and the matching getters then fall back to formulas.
     */
    ArrayList<Integer> collectExp;
    ArrayList<Integer> upgradeCost;
    ArrayList<Integer> upgradeTime;

    /**
     * Extra tile offsets, relative to the building position, that occupyCells and occupyGrid also
     * claim; flip swaps their axes.
     */
    private ArrayList<TilePoint> entries;

    public Building(CityMap _mMap, String _mId)
    {
        super(_mMap, _mId);
        // setState(0) runs before anything else; state starts at 0, so no broken counter is
        // decremented, and the placing variant is chosen from getPlace.
        setState(0);
        upgradeLevel = 0;
        // updateProfit must precede canEnchantSlots near the end of the constructor, since that
        // check reads getProfit and therefore the profit field.
        updateProfit();
        updatePayTime();
        status = 0;
        oldState = 0;
        uniqueId = generateUniqueId();

        statusSprite = new org.cocos2d.g.j();

        int dim = getSize();
        // The offset puts the icon dim*16 units to the right of the anchor x and dim*16 units up;
        // this local shadows the field until the assignment below.
        org.cocos2d.l.e statusOffset = org.cocos2d.l.e.c(getAnchorOffset().a + dim*16, dim*16);

        Object offsetval = (Object) properties.get("status_shift");
        if(offsetval != null)
        {
            // status_shift, when present, is parsed from its string form and applied to the offset
            // before it is stored.
            org.cocos2d.l.e offset = org.cocos2d.utils.f.a((String) offsetval);
            org.cocos2d.l.a.b.b(statusOffset, offset);
        }

        this.statusOffset = statusOffset;
        statusSprite.setPosition(sprite.getPositionRef().a + statusOffset.a, sprite.getPositionRef().b + statusOffset.b);

        // Anchor at bottom centre so the icon grows upward from the offset point;
        // refreshStatusSprite then attaches it to the status layer.
        statusSprite.setAnchorPoint(0.5f, 0.0f);
        refreshStatusSprite();

        statusSprite.setVertexZ(50);

        // Missing or malformed lists are swallowed here, leaving the field null so getCollectExp,
        // getUpgradeCost and getUpgradeTime use their defaults.
        try {
            collectExp = CommonUtils.parseIntList((String)properties.get("collect_exp"));
        }
        catch(Exception e) {
        }

        try {
            upgradeCost = CommonUtils.parseIntList((String)properties.get("upgrade_cost"));
        }
        catch(Exception e) {
        }

        try {
            upgradeTime = CommonUtils.parseIntList((String)properties.get("upgrade_time"));
        }
        catch(Exception e) {
        }

        // entries is a flat list of x, y pairs; an odd trailing value is ignored. Example: [1, 0,
        // 0, 1] gives tiles (1,0) and (0,1).
        Object e = properties.get("entries");
        if (e != null) {
            ArrayList<Integer>entr = (ArrayList<Integer>)e;
            int num = entr.size() / 2;
            entries = new ArrayList<TilePoint>(num);
            for (int i = 0; i < num; i++) {
                int x = entr.get(i * 2);
                int y = entr.get(i * 2 + 1);
                entries.add(new TilePoint(x, y));
            }
        }

        // Slots exist only for buildings that produce profit or energy, are not enchant-disabled
        // and are not priced in piastres; reset opens slot 0.
        if (canEnchantSlots()) {
            slots = new Slots();
            slots.reset();
        }
    }

    /**
     * Detaches the status sprite from any previous parent and adds it as a child under the
     * resource cache's status_layer entry for the status atlas, so the icon belongs to the current
     * scene.
     */
    protected void refreshStatusSprite()
    {
        if(statusSprite.getParent() != null)
            statusSprite.removeFromParentAndCleanup(true);

        org.cocos2d.opengl.f statusTexture = org.cocos2d.g.n.a().a("atlases/preloaded/status_atlas.png");
        ServiceLocator.getResourceCache().getTexture("status_layer")
                        .getOrCreateSprite(statusTexture)
                        .addChild(statusSprite);
    }

    /**
     * After the base class switches maps, the status sprite is reattached so it is not left under
     * the previous map's layer.
     */
    @Override
    public void setCityMap(final CityMap newMap) {
        super.setCityMap(newMap);
        refreshStatusSprite();
    }

    private Integer getPiastresExchangeRate() {
        return (Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRate");
    }

    private Integer getPiastresExchangeRateLuxury(){
        return (Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRateLuxurity");
    }

    public boolean usesPiastres() {
        return properties.containsKey("piastres");
    }

    public int getStatus() {
        return status;
    }

    /**
     * Does nothing when the status is unchanged. While not visiting another player, leaving status
     * 1 or 5 decrements the payable counter and entering one of them increments it, so the counter
     * tracks buildings currently in status 1 or 5. While visiting, only the repairing icon is kept
     * and every other status is drawn as placing (no icon).
     */
    public void setStatus(int _mStatus) {
        if(status != _mStatus)
        {
            if(!ServiceLocator.getGameController().isVisitingOther())
            if( status == STATUS_BUILDING || status == STATUS_DESTROYING )
            {
                decrementPayableCount();
                ServiceLocator.getGameController().refreshCounters();
            }

            status = _mStatus;

            // The stored status stays the real one; only the local copy is swapped when visiting,
            // so counters and saves keep the true value.
            int _mStatusLocal = status;
            if( ServiceLocator.getGameController().isVisitingOther() &&
                    (status != STATUS_REPAIRING) ) {
                _mStatusLocal = STATUS_PLACING;
            }

            String animationName = null;
            String imageName = null;

            switch( _mStatusLocal )
            {
                case STATUS_PLACING:
                    animationName = null;
                    imageName = null;

                    break;

                case STATUS_BUILDING:
                    animationName = null;
                    // Piastre buildings show no icon in status 1; others show the yellow buck
                    // image.
                    if(usesPiastres()) {
                        imageName = null;
                    } else {
                        imageName = "buck_yellow.png";
                    }

                    if(!ServiceLocator.getGameController().isVisitingOther())
                    {
                        incrementPayableCount();
                        ServiceLocator.getGameController().refreshCounters();
                    }

                    break;

                case STATUS_BROKEN:
                    animationName = null;
                    imageName = "status_broken.png";

                    break;

                case STATUS_WORKING:
                    animationName = "upgrade";
                    imageName = null;

                    break;

                case STATUS_UPGRADING:
                    animationName = null;
                    imageName = "status_destroy.png";

                    break;

                case STATUS_DESTROYING:
                    animationName = null;
                    // Piastre buildings show the green piastre image, others the green buck image.
                    imageName = usesPiastres() ? "piastre_green.png" : "buck_green.png";

                    if(!ServiceLocator.getGameController().isVisitingOther())
                    {
                        incrementPayableCount();
                        ServiceLocator.getGameController().refreshCounters();
                    }

                    break;

                case STATUS_DESTROYED:
                    animationName = "repair";
                    imageName = null;

                    break;

                case STATUS_REPAIRING:
                    animationName = null;
                    imageName = "status_clean.png";

                    break;

                case STATUS_LOCKED:
                    animationName = null;
                    imageName = "christmas_tree_gift.png";

                    break;

                default:
                    animationName = null;
                    imageName = null;

                    break;
            }

            // Any running animation from the previous status is stopped before the new icon is
            // attached, so an animation never lingers under a static image.
            statusSprite.stopAllActions();

            if(animationName != null)
            {
                // For an animated status the animation's first frame is attached to the sprite
                // before the animation action is run on it.
                org.cocos2d.g.a_2 animation = AnimationCache.getInstance().getAnimation(animationName);
                org.cocos2d.a.f.a_2 animate = org.cocos2d.a.f.a_2.a(animation);
                org.cocos2d.g.k frame = (org.cocos2d.g.k) animation.c().get(0);
                attachSprite("status_layer", statusSprite, frame);

                statusSprite.runAction(org.cocos2d.a.a.d.a(animate));

                statusShown = true;
            }
            else
            if(imageName != null)
            {
                org.cocos2d.g.k frame = org.cocos2d.g.l.a().c(imageName);
                attachSprite("status_layer", statusSprite, frame);

                statusShown = true;
            }
            else
            {
                statusShown = false;
            }

            // While the grid is hidden the sprite stays hidden; setVisible applies statusShown
            // once it is shown again.
            if( grid.isVisible() )
            {
                statusSprite.setVisible(statusShown);
            }
        }
    }

    /**
     * Producing requires a positive profit field and a state other than building or locked; broken
     * or upgrading buildings still count.
     */
    public boolean isProducing(){
        return (profit > 0) && (state != STATE_BUILDING) && (state != STATE_LOCKED);
    }

    /**
     * Uses the place property as the placing variant name, falling back to the id when it is
     * missing or not a string.
     */
    public String getPlace() {
        String tmpPlace = null;
        try {
            tmpPlace = (String)properties.get("place");
        }
        catch(Exception e) {}

        return tmpPlace==null ? id : tmpPlace;
    }

    /**
     * Variant name for the construction look, chosen by footprint size; a size 3 building gives
     * "constructing3".
     */
    public String getConstructingState() {
        int dim = getSize();

        return "constructing"+dim;
    }

    public String getBaseName() {
        return id;
    }

    public String getDefaultName() {
        return id;
    }

    /**
     * Both broken counters are untouched while visiting another player, so a visited island never
     * changes the local achievement counts.
     */
    public void decrementBrokenCount() {
        if(!ServiceLocator.getGameController().isVisitingOther())
        {
            AchievementManager.getInstance().addToCounter(-1L, "count_broken_buildings");
        }
    }

    public void incrementBrokenCount() {
        if(!ServiceLocator.getGameController().isVisitingOther())
        {
            AchievementManager.getInstance().addToCounter(1L, "count_broken_buildings");
        }
    }

    public void incrementPayableCount() {
        AchievementManager.getInstance().addToCounter(1L, "count_can_pay_buildings");
    }

    public void decrementPayableCount() {
        AchievementManager.getInstance().addToCounter(-1L, "count_can_pay_buildings");
    }

    /**
     * Order matters: the broken counter is decremented before the state changes, the old state is
     * remembered, and the start time is set to now so getRemainingTime equals the full duration
     * while the buffs below shorten it. Passing STATE_BROKEN when already broken decrements then
     * increments, leaving the count unchanged.
     */
    public void setState(int _mState)
    {
        if(state == STATE_BROKEN) {
            decrementBrokenCount();
        }

        oldState = state;
        state = _mState;
        stateStartTime = TimeManager.getTime();

        String stateName = null;

        switch(state)
        {
            case STATE_PLACING:
                stateName = this.getPlace();
                break;

            case STATE_BUILDING: {
                // A zero or negative construction time hands over to updateState and returns
                // early, so no constructing variant is set on this path.
                if( getConstructTime() <= 0 ) {
                    updateState();
                    return;
                } else {
                    int time = (int)getStateDuration();

                    if (hasEnergyUse()) {
                        // Each buff is a bonus total divided by 100 and taken off the remaining
                        // time through reduceStateTime. A total of 0 takes off nothing and a total
                        // of exactly 100 is skipped. Example: time 1000 and a bonus of 10 take off
                        // 100, leaving 900 in the local time.
                        float globalTimeBuff = (float) ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_build_time_energy_building_buff") / 100;

                        if (globalTimeBuff != 1.0f) {
                            int buffTime = (int) (globalTimeBuff * time);
                            time -= buffTime;
                            reduceStateTime(buffTime);
                        }
                    }

                    // This global buff acts on the time left after the energy buff. Example: 900
                    // left and a bonus of 20 take off 180, so 720 remain.
                    float globalTimeBuff = (float)ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_construct_time_building_buff")/100;

                    if( globalTimeBuff != 1.0f )
                    {
                        int buffTime = (int) (globalTimeBuff * time);
                        time -= buffTime;
                        reduceStateTime(buffTime);
                    }

                    stateName = this.getConstructingState();

                    break;
                }
            }

            case STATE_BROKEN:
                this.setStatus(2);
                incrementBrokenCount();
                stateName = this.getDefaultName();

                break;

            // Working clears the status icon and switches the sprite to the base variant.
            case 3:
                this.setStatus(0);
                stateName = this.getBaseName();

                break;

            // Upgrading sets status 3, which shows the upgrade animation. Up to three reductions
            // chain on the local time: energy buildings first, then the admin building, then the
            // global upgrade buff, each computed on what the previous one left. Example: 1000 s
            // with bonuses 10, 0 and 20 gives 1000 - 100 = 900, then 900 - 180 = 720.
            case 4:
            {
                this.setStatus(3);

                int time = (int)getStateDuration();

                if (hasEnergyUse()) {
                    float globalTimeBuff = (float) ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_upgrade_time_energy_building_buff") / 100;

                    if (globalTimeBuff != 1.0f) {
                        int buffTime = (int) (globalTimeBuff * time);
                        time -= buffTime;
                        reduceStateTime(buffTime);
                    }
                }

                if (isAdmin()) {
                    float globalTimeBuff = (float) ServiceLocator.getDataStore().getActiveBonusTotal("decrease_admin_upgrade_time_buff") / 100;

                    if (globalTimeBuff != 1.0f) {
                        int buffTime = (int) (globalTimeBuff * time);
                        time -= buffTime;
                        reduceStateTime(buffTime);
                    }
                }

                float globalTimeBuff = (float)ServiceLocator.getDataStore().getActiveBonusTotal("global_decrease_upgrade_time_building_buff")/100;

                if( globalTimeBuff != 1.0f )
                {
                    int buffTime = (int) (globalTimeBuff * time);
                    time -= buffTime;
                    reduceStateTime(buffTime);
                }

                stateName = this.getBaseName();

                break;
            }

            // Destroying shows status 4, the destroy image, and keeps the base variant.
            case STATE_DESTROYING:
                this.setStatus(4);
                stateName = this.getBaseName();

                break;

            // Repairing sets status 6 (the repair animation) and takes the repair buff off the
            // full repair duration; unlike the other cases there is no running local time here.
            case STATE_REPAIRING: {
                this.setStatus(6);

                float globalTimeBuff = (float) ServiceLocator.getDataStore().getActiveBonusTotal("global_fast_repair_time_buff") / 100;

                if (globalTimeBuff != 1.0f) {
                    int buffTime = (int) (globalTimeBuff * getStateDuration());
                    reduceStateTime(buffTime);
                }

                stateName = this.getBaseName();

                break;
            }

            // Locked reuses status 2, the broken image, but does not touch the broken counter.
            case STATE_LOCKED:
                this.setStatus(2);
                stateName = this.getDefaultName();
                break;
        }

        // States without a case here, such as 6, leave the current sprite variant in place.
        if(stateName != null)
        {
            setVariant(stateName);
        }
    }

    @Override
    public boolean isPlaceable() 
    {
        return false;
    }

    /**
     * Missing or non-Integer money1 or money2 properties read as 0; getCost relies on that 0 to
     * move to the next price source.
     */
    public int getMoney1()
    {
        int tmpMoney1 = 0;
        try {
            tmpMoney1 = (Integer)properties.get("money1");
        }
        catch(Exception e) {}

        return tmpMoney1;
    }

    public int getMoney2()
    {
        int tmpMoney2 = 0;
        try {
            tmpMoney2 = (Integer)properties.get("money2");
        }
        catch(Exception e) {}

        return tmpMoney2;
    }

    /**
     * Accepts baseCost as an Integer or a numeric string; anything else, or a string that fails to
     * parse, gives 0.
     */
    private int getBaseCost()
    {
        int tmpBaseCost = 0;
        try {
            Object baseCost = properties.get("baseCost");
            if(baseCost instanceof Integer)
            {
                tmpBaseCost = (Integer)properties.get("baseCost");
            }
            if(baseCost instanceof String) {
                tmpBaseCost = Integer.parseInt((String)properties.get("baseCost"));

            }
        }
        catch(Exception e) {}

        return tmpBaseCost;

    }

    /**
     * A non-zero origPrice on a building with no money1 price is converted with the piastre
     * exchange rate. Example: origPrice 3 at a rate of 100 becomes 300.
     */
    private int getOrigPrice()
    {
        int tmpOrigPrice = 0;
        try {
            tmpOrigPrice = (Integer)properties.get("origPrice");
            if(tmpOrigPrice != 0 && 0 == getMoney1())
            {
                tmpOrigPrice *= getPiastresExchangeRate();
            }
        }
        catch(Exception e) {}

        return tmpOrigPrice;

    }

    /**
     * The multiplier is fixed at 1, so these return the plain money values.
     */
    public int getMoney1Rounded()
    {
        float tmpMult = 1;
        return Math.round(tmpMult*getMoney1());
    }

    public int getMoney2Rounded()
    {
        float tmpMult = 1;
        return (int) (Math.round(tmpMult*getMoney2()));
    }

    /**
     * Price sources are tried in order until one is non-zero: baseCost, origPrice, money1, then
     * money2 times an exchange rate. currencyType 0 uses the normal rate, 1 the luxury rate, any
     * other value a rate of 1. Example: only money2 = 5 and a normal rate of 100 gives 500 for
     * type 0.
     */
    public long getCost(int currencyType) {
        long cost = 0;
        cost = getBaseCost();

        if (cost == 0)
        {
            cost = getOrigPrice();
        }

        if(cost == 0)
        {
            cost = getMoney1();
        }

        if(cost == 0) {
            int exchangeRate = 1;
            switch (currencyType) {
                case 0:
                    exchangeRate = getPiastresExchangeRate();
                    break;
                case 1:
                    exchangeRate = getPiastresExchangeRateLuxury();
            }

            cost = getMoney2() * exchangeRate;
        }
        return cost;
    }

    public long getPrimaryCost() {
        return getCost(0);
    }

    public int getExp()
    {
        int tmpExp = 0;
        try {
            tmpExp = (tmpExp = (Integer)properties.get("exp"));
        }
        catch(Exception e) {}

        return tmpExp;
    }

    public int getLevel()
    {
        int tmpLevel = 0;
        try {
            tmpLevel = (Integer)properties.get("level");
        }
        catch(Exception e) {}

        return tmpLevel;
    }

    public int getStaff()
    {
        int tmpStaff = 0;
        try {
            tmpStaff = (Integer)properties.get("staff");
        }
        catch(Exception e) {}

        return tmpStaff;
    }

    /**
     * Only negative staff values are reduced by the enchant. Example: staff -10 and an effect of
     * 30 give -10 * 0.7 = -7; positive staff is returned unchanged.
     */
    public int getStaffUse()
    {
        int staff = getStaff();

        if(staff < 0) {
            float multiplier = (float) ServiceLocator.getGameState().getEffectValue("enchantStaffReduction", this) / 100;
            staff = (int) (staff * (1 - multiplier));
        }

        return staff;
    }

    /**
     * Scales a value down by an enchant effect given in percent. Example: 200 with an effect of 25
     * gives 150; a zero value or null source is returned untouched.
     */
    public static int applyEnchant(int val, Object src, String enchantName) {
        if (val == 0 || src == null)
            return val;

        float k = (float)ServiceLocator.getGameState().getEffectValue(enchantName, src) / 100;
        return (int)((1 - k) * val);
    }

    public int getEnergy()
    {
        int tmpEnergy = 0;
        try {
            tmpEnergy = (Integer)properties.get("energy");
        }
        catch(Exception e) {}

        return tmpEnergy;
    }

    /**
     * Same reading as getEnergy, but negative values (consumption) are cut by the energy-reduction
     * enchant the way getStaffUse cuts staff.
     */
    public int getEnergyUse()
    {
        int energy = 0;
        try {
            energy = (Integer)properties.get("energy");
        }
        catch(Exception e) {}

        if(energy < 0) {
            float multiplier = (float) ServiceLocator.getGameState().getEffectValue("enchantEnergyReduction", this) / 100;
            energy = (int) (energy * (1 - multiplier));
        }


        return energy;
    }

    /**
     * Currency type 1 (luxury rate) for the base price plus every upgrade already bought.
     */
    public long getTotalCost() {
        return getCost(1) + getTotalUpgradeCost();
    }

    public HashMap<String, Object> getResources()
    {
        return (HashMap<String, Object>) properties.get("resources");
    }

    public String getPack()
    {
        return (String) properties.get("pack");
    }

    public boolean isExpDecreaseDisabled() {
        return properties.containsKey("not_decrease_exp");
    }

    /**
     * Only producers (positive energy) are boosted: per-level upgrade energy is added, then the
     * enchant, then the global multiplier and the add term (divided by 100). Example: energy 10,
     * level 2, upgrade energy 5 give 20; an enchant of 10 gives 22; a global mult of 50 gives 33.
     */
    public int getEnergyProduction()
    {
        int energy = getEnergyUse();
        if ( energy > 0)
        {
            energy = (int) ( (energy + upgradeLevel * getUpgradeEnergy()) * (1 +  (float)ServiceLocator.getGameState().getEffectValue("enchantEnergyIncrease", this)/100) );

            float add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "add") / 100.0f;
            float mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "mult") / 100.0f;

            energy = (int)( (int)(energy*(1 + mult))+add);
        }
        return energy;
    }
    public int getState() { return state; }

    /**
     * The experience factor from the building registry applies only when the decrease is not
     * disabled, there is no money2 price, the building is not a present, and its pack is null or
     * empty; otherwise the factor is 1.
     */
    private float getPriceFactor()
    {
        int money2 = getMoney2();
        boolean isPresent = isPresent();
        int level = getLevel();
        boolean pack = getPack()==null || getPack().equals("");

         return (!isExpDecreaseDisabled() && money2 <= 0 && !isPresent && pack)
             ? ServiceLocator.getSceneHost().getBuildingRegistry().getExpFactor(level)
             : 1.0f;
    }

    /**
     * construct_time divided by the controller's bonus multiplier; a missing value yields 0, which
     * setState treats as instant.
     */
    public int getConstructTime()
    {
        int tmpConstructTime = 0;
        try {
            tmpConstructTime = (Integer)properties.get("construct_time");
        }
        catch(Exception e) {}
        return (int) (tmpConstructTime / ServiceLocator.getGameController().getBonusMultiplier());
    }

    /**
     * Uses the per-level table while it has an entry for the current level; past it, half the
     * construction time grows by 1.3 per level. Example: construction 1000 at level 2 gives 1000 *
     * 0.5 * 1.69 = 845.
     */
    public int getUpgradeTime()
    {
        if( upgradeTime != null && upgradeLevel < upgradeTime.size() ) {
            return (int) (upgradeTime.get(upgradeLevel)/ServiceLocator.getGameController().getBonusMultiplier());
        }
        else
        {
            return (int) (getConstructTime() * 0.5 * Math.pow(1.3, upgradeLevel));
        }
    }

    /**
     * Half the construction time; the compound assignment truncates, so 1001 becomes 500.
     */
    private int getDestroyTime() {
        int def = getConstructTime();
        def *= 0.5f;

        return def;
    }

    /**
     * A missing or zero repair_time_mult means 0.5 of the collect time. Example: collect time 600
     * gives 300, divided by the bonus multiplier, then scaled by the global repair time bonus, so
     * -20 gives 300 * 0.8 = 240. The bonus multiplier is applied here and also inside
     * getCollectTime.
     */
    protected int getRepairTime() {
        double tmpBrokenRatio = 0;
        try {
            tmpBrokenRatio = (Double)properties.get("repair_time_mult");
        }
        catch(Exception e) {}

        if(tmpBrokenRatio == 0) {
            tmpBrokenRatio = 0.5;
        }

        int ratio = (int) (tmpBrokenRatio * getCollectTime());

        if( ratio > 0 )
        {
            ratio = (int)(ratio / ServiceLocator.getGameController().getBonusMultiplier());
        }

        ratio *= (ServiceLocator.getDataStore().getActiveBonusTotal("global_repair_time") + 100.0f) / 100.0f;
        return ratio;
    }

    /**
     * payTime is divided by the bonus multiplier, cut by the collect-time enchant and rounded,
     * then made 1.5 times longer under the collect debuff. Example: 3600 s, multiplier 1, enchant
     * 10 give 3240, or 4860 under the debuff. A zero or negative payTime is returned as is.
     */
    public int getCollectTime()
    {
        float ret = payTime;

        if( ret > 0 )
        {
            ret = Math.round(ret/ServiceLocator.getGameController().getBonusMultiplier() * (1-(float)ServiceLocator.getGameState().getEffectValue("enchantCollectTime", this)/100));

            if(ServiceLocator.getSessionInfo().getBuffs().isDeBuffCollectReached()) {
                ret = Math.round(ret * 1.5);
            }
        }

        return (int) ret;
    }

    /**
     * Profit grows linearly over the collect period and is capped at the full amount. Example:
     * collect time 3600, 900 s elapsed and profit 200 give 50. Outside the working state, or with
     * no collect time or profit, it is 0.
     */
    public int getAccumulatedProfit() {
        int accumulatedProfit = 0;

        float x = getCollectTime();
        int profit = getProfit();

        if( (state == STATE_WORKING) && (x > 0) && (profit > 0))
        {
            float dx = (float)getStateElapsed()/x;

            if( dx > 1.0f )
            {
                dx = 1.0f;
            }
            else
            if( dx < 0 )
            {
                dx = 0;
            }

            accumulatedProfit = (int)(dx*profit);
        }

        return accumulatedProfit;
    }

    /**
     * Piastre buildings return the raw profit. Otherwise the steps run in order: the profit-sum
     * bonus and profit enchant, then the handler profitBonus, then the global profit multiplier
     * plus its add term, and for unit sizes 2, 3 and 4 the beach bonus. Example: base 100, enchant
     * 20 gives 120, a global mult of 10 gives 132, add 5 gives 137.
     */
    public int getProfit()
    {
        int profitValue = profit;

        if (usesPiastres())
            return profitValue;
        if (profitValue == 0)
            return 0;

        profitValue = Math.round(profitValue * (ServiceLocator.getDataStore().getActiveBonusTotal("global_profit_summ")+100)/100 * (1 + (float)ServiceLocator.getGameState().getEffectValue("enchantProfit", this)/100));
        profitValue  = Math.round(profitValue * (1 + (float)ServiceLocator.getDataStore().getHandlerValue("profitBonus", this)/100));
        int addGlobal = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_profit", "add");
        float mult = (float)ServiceLocator.getDataStore().getActiveBonusTotalByType("global_profit", "mult")/100;
        profitValue = (int) (profitValue * (1 + mult)) + addGlobal;

        if (getUnitSize() == 2 || getUnitSize() == 4 || getUnitSize() == 3) {
            float beachAdd = (float)ServiceLocator.getDataStore().getActiveBonusTotalByType("global_profit_water_beach", "add");
            float beachMult = (float)ServiceLocator.getDataStore().getActiveBonusTotalByType("global_profit_water_beach", "mult")/100;
            profitValue = (int) ((int) (profitValue * (1 + beachMult)) + beachAdd);
        }

        return profitValue;
    }

    /**
     * Nothing advances while visiting another player. Each busy state compares elapsed time with
     * its duration using a strict greater-than and passes completion to the registry, or to
     * markDestroyed for destroying. In the working state the status tracks readiness: 5 once a
     * full collect period has passed, 1 (non-piastre only) once the warehouse threshold is
     * reached, and back to 0 when neither holds.
     */
    public void updateState() {
        if( ServiceLocator.getGameController().isVisitingOther() ) {
            return;
        }

        switch(state)
        {
            case 1:
                if( getStateElapsed() > getConstructTime() )
                {
                    ServiceLocator.getSceneHost().getBuildingRegistry().onBuildingBuilt(this);
                }
                break;
            case 3:
                if (isWaitingForWarehouse()) {
                    if (getStateElapsed() > getCollectTime()) {
                        setStatus(5);
                    } else if (!usesPiastres()) {
                        setStatus(1);
                    }
                }
                else
                if(status == 5 || status == 1) {
                    setStatus(0);
                }
                break;
            case 4:
                if( getStateElapsed() > getUpgradeTime() )
                {
                    ServiceLocator.getSceneHost().getBuildingRegistry().onUpgraded(this);
                }
                break;
            case 5:
                if( getStateElapsed() > getDestroyTime() )
                {
                    markDestroyed();
                }
                break;
            case 7:
                if( getStateElapsed() > getRepairTime() )
                {
                    ServiceLocator.getSceneHost().getBuildingRegistry().repair(this);
                }
            default:
                break;
        }
    }

    /**
     * State 6 has no case in setState, so the sprite variant is left as it is before the registry
     * destroys the building and it leaves the map.
     */
    public void markDestroyed() {
        setState(6);

        ServiceLocator.getSceneHost().getBuildingRegistry().destroyBuilding(this);
        removeFromMap();
        setSelected(true);
    }

    public double getStateElapsed() {
        return (TimeManager.getTime() - stateStartTime);
    }

    /**
     * Keyed on the state value even though the first two labels are status constants (4 is
     * upgrading, 5 is destroying). Placing, broken and locked have no duration, so their remaining
     * time is 0.
     */
    private float getStateDuration() {
        switch (state) {
            case STATUS_UPGRADING:
                return getUpgradeTime();
            case STATUS_DESTROYING:
                return getDestroyTime();
            case STATE_BUILDING:
                return getConstructTime();
            case STATE_REPAIRING:
                return getRepairTime();
            case 3:
                return getCollectTime();
            default:
                return 0;
        }
    }

    /**
     * Clamped at zero, so an overdue state reports 0 instead of a negative time.
     */
    public double getRemainingTime() {
        float remainingTime = (float)( getStateDuration() - (TimeManager.getTime()-stateStartTime) );

        if( remainingTime < 0 )
            remainingTime = 0;

        return remainingTime;
    }

    public void advanceStateStart(double delta) {
        stateStartTime -= delta;
    }

    /**
     * Carries time past the construction duration into the new working cycle. Example: 1100 s
     * elapsed on a 1000 s build starts working as if 100 s had already passed.
     */
    public void restartState()
    {
        double overtime = getStateElapsed() - getConstructTime();

        setState(STATE_WORKING);

        if( overtime > 0 )
            stateStartTime -= overtime;
    }

    public int getScaledExp() {
        return (int)(getExp() * getPriceFactor());
    }

    /**
     * Active only after the tutorial, or for the hotdog during the collect step. Piastre buildings
     * wait for the full profit, others for 70 percent of it. Example: profit 200 needs an
     * accumulated 140.
     */
    public boolean isWaitingForWarehouse()
    {
        if( Tutorial.getInstance().isCompleted() || (Tutorial.getInstance().isCollectTutorialStep() &&   getId().equals("hotdog")) )
        {
            int accumulatedProfit = getAccumulatedProfit();
            int profitValue = getProfit();
            if(accumulatedProfit >= (usesPiastres() ? profitValue : (int) (profitValue * 0.7)) && profitValue > 0)
            {

                return true;
            }
        }


        return false;
    }

    /**
     * Falls back to a built-in table when no list is configured or the index is past the list;
     * indexes beyond that table reuse its last value, 4.
     */
    public int getCollectExp(int index)
    {
        if(collectExp == null || index >= collectExp.size()) {
            final int wtf[] = {1, 2, 2, 3, 3, 4};
            if (index < wtf.length) {
                return wtf[index];
            } else {
                return wtf[wtf.length - 1];
            }
        }
        else
        {
            return collectExp.get(index);
        }
    }

    /**
     * The flat enchant adds effect/100 points, the percent enchant then adds to that, then the
     * global multiplier and add apply, and the exp debuff keeps a quarter. Example: 3 base,
     * enchantExp 200 gives 5, enchantExpPercent 40 adds 2 to make 7, a global mult of 100 gives
     * 14, and the debuff leaves 4.
     */
    public int getPayExp() {
        int exp = getCollectExp(this.upgradeLevel);

        GameState enchantService = ServiceLocator.getGameState();
        int flatExp = Math.round(exp + enchantService.getEffectValue("enchantExp", this) / 100.0f);
        int percentExp = flatExp + Math.round((int) (enchantService.getEffectValue("enchantExpPercent", this) / 100.0f * flatExp));

        int add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_exp", "add");
        int total = (int) (percentExp * (ServiceLocator.getDataStore().getActiveBonusTotalByType("global_exp", "mult") / 100.0f + 1.0f)) + add;

        return ServiceLocator.getSessionInfo().getBuffs().isDeBuffExpReached() ? Math.round(total * 0.25f) : total;
    }

    /**
     * Called when a cycle ends: the state timer restarts at once. With a destroy-chance enchant of
     * 100 or more nothing else happens. Otherwise payTimes grows, and the building breaks when (1
     * - barrier) * payTimes * (probability bonus + 100) / 100 exceeds a random threshold drawn
     * with a lower bound between 7 and 14 and 23 as the upper bound, and canRepair allows it. With
     * barrier 0 and no bonus, payTimes itself must exceed the draw.
     */
    public void checkBreakage()
    {
        stateStartTime = TimeManager.getTime();

        float barrier = (float)ServiceLocator.getGameState().getEffectValue("enchantDestroyChance", this) / 100;
        if(barrier < 1) {
            ++payTimes;

            float r = CommonUtils.randomInt(CommonUtils.randomInt(7, 14), 23);

            if ( (1 - barrier) * (payTimes * ((ServiceLocator.getDataStore().getActiveBonusTotal("global_breakage_probability") + 100.0f) / 100.0f)) > r && canRepair() ) {
                setState(STATE_BROKEN);
                payTimes = 0;
            }
            else
                setStatus(0);
        }
    }

    public boolean isBroken() {
        return state == STATE_BROKEN;
    }

    /**
     * Half a point per level above the first plus 1.7 times the level-0 collect experience.
     * Example: level 3 with a collect experience of 2 gives 1 + 3.4, rounded to 4.
     */
    public int getBreakageLimit() {
        float uplevel = (float) upgradeLevel - 1;
        float s = uplevel * 0.5f;
        if( s < 0 )
            s = 0;

        s += 1.7f * getCollectExp(0);

        return Math.round( s );
    }

    /**
     * Plants and monuments repair for free. Otherwise the multiplier comes from repair_cost_mult
     * or the defaultRepairCost value and is scaled by the primary cost, 1.2 per upgrade level, the
     * global repair cost bonus and the repair enchant. Example: 0.1 * 1000 * 1.2 at level 1 gives
     * 120.
     */
    public int getRepairCost() {
        if( this.properties.containsKey( "plant" ) || this.properties.containsKey( "monument" ) )
            return 0;

        double multiplier = 0;
        try {
            multiplier = (Double)properties.get("repair_cost_mult");
        }
        catch(Exception e) {}

        if( multiplier == 0 ) {
            multiplier = (Double)ServiceLocator.getValueProvider().getValue("defaultRepairCost");
        }

        float mult = (float)ServiceLocator.getDataStore().getActiveBonusTotal("global_repair_cost") + 100;
        mult /= 100;
        float enchMult = 1 - (float)ServiceLocator.getGameState().getEffectValue("enchantRepairCost", this) / 100;

        return (int)Math.round( multiplier * getPrimaryCost() * Math.pow( 1.2, upgradeLevel) * mult * enchMult);
    }

    public void startRepair() {
        setState(STATE_REPAIRING);
    }

    /**
     * Same overtime carry as restartState, measured against the repair time instead of the
     * construction time.
     */
    public void restartRepair() {
        double overtime = getStateElapsed() - getRepairTime();

        setState( STATE_WORKING );

        if( overtime > 0 )
            stateStartTime -= overtime;
    }

    @Override
    public boolean isSolid() {
        return (state == STATE_WORKING) || (state == STATE_BROKEN);
    }

    /**
     * Returns the destroy_cost property, or a quarter of the primary cost when it is missing.
     */
    @Override
    public int getDefaultZ() {
        Object z = properties.get( "destroy_cost" );
        return ( z != null ) ? (Integer)z : (int)(getPrimaryCost() * 0.25);
    }

    public int getDestroyExp() {
        return (int)(getExp() * 0.2 * getPriceFactor());
    }

    /**
     * Sending a plant to destroying during the bridge quest takes one back off that quest's plant
     * counter, but never below the point where it is already 0.
     */
    public void startDestroying()
    {
        setState(STATE_DESTROYING);

        if(    isPlant()
            && ServiceLocator.getFriendList().isQuestActive("quest_bridge_upgrade4_5")
            && AchievementManager.getInstance().getCounter("bridge_upgrade4_5_plant") > 0)
        {
            AchievementManager.getInstance().addToCounter(-1L, "bridge_upgrade4_5_plant");
        }
    }

    /**
     * The paid destroy money is cleared before setState returns to the remembered state.
     */
    public void restoreOldState()
    {
        setDestroyMoneyPayed(0);

        setState(oldState);
    }

    /**
     * Buildings with upgrade_resources allow one level per entry. Non-piastre buildings with no
     * profit allow 7 levels if they produce energy and none otherwise; every other building allows
     * 5.
     */
    public int getMaxUpgradeLevel() {
        int lev = 5;

        if( hasUpgradeResources() )
        {
            lev = getUpgradeResources().size();
        }
        else
        if( !usesPiastres() && getProfit() <= 0 )
        {
            if ( this.getEnergyUse() > 0) {
                lev = 7;
            }
            else {
                lev = 0;
            }
        }

        return lev;
    }

    public boolean canUpgrade() {
        return state == 3 && upgradeLevel < getMaxUpgradeLevel();
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    /**
     * Table price while an entry exists for the level, else a quarter of the primary cost times
     * defaultUpgradeCost raised to the level. Example: cost 1000, multiplier 1.5 and level 2 give
     * 250 * 2.25 = 562.
     */
    public int getUpgradeCost() {
        if( upgradeCost != null && upgradeLevel < upgradeCost.size() )
            return upgradeCost.get(upgradeLevel);

        double multiplier = 0;
        multiplier = (Double)ServiceLocator.getValueProvider().getValue("defaultUpgradeCost");

        double base = getPrimaryCost() * 0.25;

        return (int)(base * Math.pow( multiplier, upgradeLevel));
    }

    /**
     * Sums the price of each level below the current one, using the table entry where there is one
     * and the same formula as getUpgradeCost elsewhere.
     */
    public long getTotalUpgradeCost() {
        double result = 0;
        for (int i = 0; i < upgradeLevel; i++ ) {
            if( upgradeCost != null && i < upgradeCost.size() )
                result = result + upgradeCost.get(i);
            else
            {
                double multiplier = 0;
                multiplier = (Double)ServiceLocator.getValueProvider().getValue("defaultUpgradeCost");

                double baseResult = getPrimaryCost() * 0.25;

                result = result + (baseResult * Math.pow( multiplier, i));
            }
        }

        return (long)result;
    }

    public int getUpgradeExp() {
        return (int)(getExp()*0.1);
    }

    /**
     * For non-piastre buildings the upgrade_cash multiplier (or defaultUpgradeCash when missing or
     * zero) is raised to the level; piastre buildings keep a factor of 1. Example: max_cash 100,
     * multiplier 1.2 and level 2 give 144.
     */
    public int getMaxCash(int level)
    {
        double multiplier = 1;
        if( !usesPiastres() )
        {
            multiplier = 0;
            try {
                multiplier = ((Double)properties.get("upgrade_cash")).floatValue();
            }
            catch(Exception e) {}

            if(multiplier == 0) {
                multiplier = ((Double)ServiceLocator.getValueProvider().getValue("defaultUpgradeCash")).floatValue();
            }

            multiplier = Math.pow( multiplier, level);
        }

        int maxCash = 0;
        try {
            maxCash = (Integer)properties.get("max_cash");
        }
        catch(Exception e) {}

        return (int)(maxCash * multiplier);
    }

    private int getUpgradePayTime()
    {
        int upgradePayTime = 0;

        try {
            upgradePayTime = (Integer)properties.get("upgrade_pay_time");
        }
        catch(Exception e) {}

        return upgradePayTime;
    }

    /**
     * Base pay_time plus upgrade_pay_time for each level. Example: 600 + 120 * 2 = 840 at level 2.
     */
    public int getPayTime(int upgradeLevel)
    {
        float addedPayTime = 0;

        int payTimeBase = getUpgradePayTime();

        if( payTimeBase != 0 )
        {
            addedPayTime = (float) payTimeBase * upgradeLevel;
        }

        int tmpPayTime = 0;
        try {
            tmpPayTime = CommonUtils.toInt(properties.get("pay_time"));
        }
        catch(Exception e) {}

        return (int) (addedPayTime + tmpPayTime);
    }

    public void updateProfit() {
        profit = getMaxCash(upgradeLevel);
    }

    public void updatePayTime() {
        payTime = getPayTime(upgradeLevel);
    }

    /**
     * Overtime is measured against the current level's upgrade time before the level goes up; then
     * profit and pay time are recomputed for the new level and the working cycle starts with the
     * overtime carried. Unlike restartState, the overtime is applied without checking its sign.
     */
    public void levelUp() {
        double overtime = getStateElapsed() - getUpgradeTime();

        upgradeLevel++;
        payTimes = 0;
        updateProfit();
        updatePayTime();

        setState(STATE_WORKING);

        stateStartTime -= overtime;
    }

    public int getUpgradeEnergy() {
        int tmpUpgradeEnergy = 0;
        try {
            tmpUpgradeEnergy = CommonUtils.toInt(properties.get("upgrade_energy"));
        }
        catch(Exception e) {}

        return tmpUpgradeEnergy;
    }

    /**
     * The per-level upgrade energy gets the enchant and the global electricity bonus the way
     * getEnergyProduction scales energy; the compound assignment truncates to int, and
     * non-positive values are returned unscaled.
     */
    public int getUpgradeEnergyTotal() {
        int result = 0;
        try {
            result = CommonUtils.toInt(properties.get("upgrade_energy"));
            if( result > 0)
            {
                result *= (1 +  (float)ServiceLocator.getGameState().getEffectValue("enchantEnergyIncrease", this)/100);

                float add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "add") / 100.0f;
                float mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "mult") / 100.0f;

                result = (int)((int)(result*(1 + mult))+add);
            }
        } catch(Exception e) {}

        return result;
    }

    // Moves the state start back, but never past the end of the current state.
    private void reduceStateTime(int seconds) {
        // Example: 300 s remaining and a request of 500 moves the start back by only 300.
        int remainingTime = (int) getRemainingTime();
        int reduction = seconds > remainingTime ? remainingTime : seconds;
        stateStartTime -= (double) reduction;
    }

    public boolean isBusy() {
        return state == STATE_BUILDING || state == STATE_UPGRADING || state == STATE_DESTROYING || state == STATE_REPAIRING;
    }

    /**
     * Moves the start back past the whole remaining time plus one second so the strict
     * greater-than checks in updateState succeed on the immediate call.
     */
    public void finishNow() {
        stateStartTime -= getRemainingTime() + 1.0;
        updateState();
    }

    /**
     * Returns tier i+1 for the first threshold the remaining time is below. Example: 5000 s is not
     * below 1800 or 3600 but is below 7200, so tier 3. At 24 h or more the loop finishes and the
     * count, 11, is returned.
     */
    public int getTimeTier()
    {
        int []times = {
                30*60,      // 0.5
                1*60*60,    // 1
                2*60*60,    // 2
                3*60*60,    // 3
                4*60*60,    // 4
                6*60*60,    // 6
                8*60*60,    // 8
                12*60*60,   // 12
                18*60*60,   // 18
                24*60*60,   // 24
                24*60*60 };

        int numTiers = times.length;
        int remainingTime = (int) getRemainingTime();

        for(int i=0; i<numTiers - 1; i++) {
            if (remainingTime < times[i]) {
                return i+1;
            }
        }
        return numTiers;
    }

    /**
     * A missing or zero repair_speedup_mult defaults to 0.2.
     */
    private float getRepairSpeedup() {
        float value = 0;

        try {
            value = ((Double)properties.get("repair_speedup_mult")).floatValue();
        }
        catch(Exception e) {}

        if(value == 0) {
            value = 0.2f;
        }

        return value;
    }

    /**
     * Every branch scales by 1 + (level - 1) / 20. Upgrading charges 0.6 of the upgrade cost,
     * repairing charges profit (converted at the repair piastre rate for piastre buildings) times
     * the repair speedup, and other states 0.6 of the primary cost. Example: level 5 and a primary
     * cost of 1000 give 1000 * 1.2 * 0.6 = 720.
     */
    public int getAlternateCost() {
        int result = 0;

        switch(state) {
            case STATE_UPGRADING:
                result = (int)(getUpgradeCost()*(1.0+(getLevel()-1)/20.0)*0.6);
                break;
            case STATE_REPAIRING:
                result = (int)((int)((usesPiastres() ? ((Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRateRepair")).intValue() * profit : profit)*getRepairSpeedup())*(1.0+(getLevel()-1)/20.0)*1.0);
                break;
            default:
                result = (int)(getPrimaryCost()*(1.0+(getLevel()-1)/20.0)*0.6);
                break;
        }

        return result;
    }

    /**
     * Five percent of the building experience, or 0 while repairing; the tertiary and quaternary
     * variants below use 10 and 20 percent.
     */
    public int getSecondaryExp() {
        int result = 0;

        switch(state) {
            case STATE_REPAIRING:
                break;
            default:
                result = (int)(getExp()*0.05);
                break;
        }

        return result;
    }

    /**
     * A quarter of the state's full duration in seconds, not of the time left; applyPartialPayment
     * takes it off through reduceStateTime, which caps it at what remains.
     */
    public int getPartialCost() {
        return (int)(getStateDuration()*0.25f);
    }

    public void applyPartialPayment() {
        reduceStateTime(getPartialCost());
    }


    /**
     * Same level scaling as getAlternateCost, with a factor of 1.0 for upgrading and other states
     * and 1.7 for repairing.
     */
    public int getFullRepairCost() {
        int result = 0;

        switch(state) {
            case STATE_UPGRADING:
            {
                result = (int)(getUpgradeCost()*(1.0+(getLevel()-1)/20.0)*1.0);
                break;
            }
            case STATE_REPAIRING:
                result = (int)((int)((usesPiastres() ? ((Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRateRepair")).intValue() * profit : profit)*getRepairSpeedup())*(1.0+(getLevel()-1)/20.0)*1.7);
                break;
            default:
                result = (int)(getPrimaryCost()*(1.0+(getLevel()-1)/20.0)*1.0);
                break;
        }


        return result;
    }

    public int getTertiaryExp() {
        int result = 0;

        switch(state) {
            case STATE_REPAIRING:
                break;
            default:
                result = (int)(getExp()*0.1);
                break;
        }

        return result;
    }

    /**
     * Half the full state duration in seconds, again capped by reduceStateTime when applied.
     */
    public int getHalfRepairCost() {
        return (int) (getStateDuration()*0.5);
    }

    public void applyHalfRepairPayment() {
        reduceStateTime(getHalfRepairCost());
    }

    public int getQuaternaryExp() {
        int result = 0;

        switch(state) {
            case STATE_REPAIRING:
                break;
            default:
                result = (int)(getExp()*0.2);
                break;
        }

        return result;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isPayExpHidden() {
        return CommonUtils.toBoolean(properties.get("notShowPayExp"));
    }

    /**
     * The color "-1" means the value keeps its layout color; the wrappers below pass it for the
     * default cell.
     */
    public static View createCell(String name, String value, String iconName, int firstIndex)
    {
        return createCellWithIcon(name, value, new String("-1"), iconName, firstIndex, false, 0);
    }

    static private View createCellWithFlags(String name, String value, String iconName, int firstIndex, boolean isBold, int type) {
        return createCellWithIcon(name, value, new String("-1"), iconName, firstIndex, isBold, type);
    }

    static private View createCellWithIcon(String name, String value, String color, String iconName, int firstIndex, boolean isBold, int type) {
        return createCellFull(name, value, color, iconName, firstIndex, isBold, type, false);
    }

    /**
     * Inflates one row cell. type 1 draws the value in bold green and type 2 in bold dark red,
     * overriding any color given. The icon is loaded from assets under icons/building; a missing
     * icon is only logged. Cells after the first (firstIndex non-zero) get a -4 dp top margin, the
     * first one -2 dp.
     */
    static private View createCellFull(String name, String value, String color, String iconName, int firstIndex, boolean isBold, int type, boolean multiLine)
    {

        LayoutInflater layoutInflater
                = (LayoutInflater) org.cocos2d.g.c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout l = (RelativeLayout)layoutInflater.inflate(R.layout.building_view_item_cell, null, false);
        TextView itemCaption = (TextView)l.findViewById(R.id.item_caption);
        ImageView itemImage = (ImageView)l.findViewById(R.id.item_image);
        TextView itemValue = (TextView) l.findViewById(R.id.item_value);
        if (isBold) {
            itemCaption.setTypeface(null, Typeface.BOLD);
            itemValue.setTypeface(null,Typeface.BOLD);
        }

        if(!color.equals("-1")) {
            itemValue.setTextColor(Color.parseColor(color));
        }

        if (type == 1) {
            itemValue.setTextColor(Color.rgb(14, 118, 14));
            itemValue.setTypeface(null, Typeface.BOLD);
        } else if (type == 2) {
            itemValue.setTextColor(Color.parseColor("#a80000"));
            itemValue.setTypeface(null, Typeface.BOLD);
        }

        itemValue.setText(value);
        itemCaption.setText(name);

        // Multi-line cells put the value on its own line below a bold caption and add a top
        // margin.
        if (multiLine) {
            itemCaption.setTypeface(null, Typeface.BOLD);
            itemValue.setText("\n" + value);

            TableRow.LayoutParams params = (TableRow.LayoutParams) l.getLayoutParams();
            params.setMargins(params.leftMargin, 14, params.rightMargin, params.bottomMargin);
            l.setLayoutParams(params);

        }

        try
        {
            InputStream input = org.cocos2d.g.c.a.getAssets().open("icons/building/" + iconName);
            Bitmap regionImg = BitmapFactory.decodeStream(input);
            itemImage.setImageBitmap(regionImg);
        }
        catch(Exception e)
        {
            Log.e("Building", "icon item lost");
        }

        if (firstIndex != 0) {
            TableRow.LayoutParams lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, CommonUtils.toInt(Float.valueOf(-4.0f * org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().density)), 0, 0);

            l.setLayoutParams(lp);
        }
        else {
            TableRow.LayoutParams lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, CommonUtils.toInt(Float.valueOf(-2.0f * org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().density)), 0, 0);
            l.setLayoutParams(lp);
        }

        return l;
    }

    static public TextView createTextView(String text, String color, boolean isBold, boolean htmlText)
    {
        return createTextViewSized(text, color, isBold, 14, htmlText);
    }

    static public TextView createTextViewDefault(String text, String color, boolean isBold)
    {
        return createTextViewSized(text, color, isBold, 14, false);
    }

    /**
     * The color string goes through Color.parseColor, so it must be a valid color string. Bottom
     * padding is 4 dp, scaled by DisplayConstants.density.
     */
    static public TextView createTextViewSized(String text, String color, boolean isBold, int size, boolean htmlText)
    {
        Context context = org.cocos2d.g.c.g().b().getApplicationContext();
        TextView textView = new TextView(context);

        if (htmlText) {
            textView.setText(Html.fromHtml(text));
        } else {
            textView.setText(text);
        }

        textView.setTextColor(Color.parseColor(color));
        if(isBold) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        textView.setTextSize(size);
        textView.setPadding(0, 0, 0, (int)(4*DisplayConstants.density));

        return textView;
    }

    /////////////////////////////////////////////////////////
    //    Info Window                                      //
    /////////////////////////////////////////////////////////

    public void fillInfoLayout(InfoWindow infoWindow, LinearLayout layout) {

        // Rebuilds the panel from scratch each time; remainingTimeRep remembers the last countdown
        // shown, and firstCell is passed as firstIndex so only the first row gets the smaller top
        // margin.
        layout.removeAllViews();

        Integer remainingTimeRep = null;
        int firstCell = 0;

        if ( getId().equals("admin") ) {
            layout.addView(createTextViewDefault(IslandGameManager.localizeId(R.string.admin_building_info_short_text), "#733600", false));
        }

        boolean bHasBonuses = true;
        if(getBonuses() == null){
            bHasBonuses = false;
        }
        else if(getBonuses().size()  == 0){
            bHasBonuses = false;
        }

        // The level row is shown only for buildings without bonuses.
        if (upgradeLevel >= 0 && !bHasBonuses) {
            java.lang.String localMsg = IslandGameManager.localize("upgradeLevelComplexText2");
            layout.addView(createCell(IslandGameManager.localize("upgradeLevelComplexText1"), String.format(localMsg, upgradeLevel, getMaxUpgradeLevel()), "building_level.png", 0));
            firstCell = 1;
        }

        int profit = getProfit();

        ArrayList<String> enchants = getEnchantNames();

        ArrayList<String> enchName = new ArrayList<String>();

        // 0 - plain value, 1 - boosted value (green), 2 - penalized value (red)
        int highlight = 0;

        DataStore dataStore = ServiceLocator.getDataStore();

        // Collects the effect names of every occupied enchant slot; the rows below turn green when
        // a matching enchant is present.
        for (String name : enchants) {
            enchName.addAll(ServiceLocator.getGameState().getBonusNames(name));
        }

        if (profit > 0) {
            int AccumulatedProfit = getAccumulatedProfit();
            String message2;
            String iconName;
            if(usesPiastres()) {
                message2 = IslandGameManager.localizeId(R.string.cashComplexTextMoney2Value);
                iconName = "cash_piaster.png";
            } else {
                message2 = IslandGameManager.localizeId(R.string.cashComplexTextMoney1Value);
                iconName = "cash.png";
            }
            String caption = IslandGameManager.localizeId(R.string.cashComplexTextMoney2Caption);
            String value = String.format(message2, CommonUtils.formatNumberSpaced((long) AccumulatedProfit), CommonUtils.formatNumber((long) profit));
            if (enchName.contains("enchantProfit")) {
                highlight = 1;
            }
            int add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_profit", "add");
            float mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_profit", "mult") / 100.0f;

            // The profit row is green when a global profit bonus is active on a non-piastre
            // building, else only when enchantProfit is present.
            layout.addView(createCellWithFlags(caption, value, iconName, firstCell, false, (add == 0 && mult == 0.0f) || usesPiastres() ? highlight : 1));
            ++firstCell;
            highlight = 0;

            // The time-to-collect row appears only before profit is full. It shows a countdown
            // only in the working state, and is red under the collect debuff.
            if (AccumulatedProfit < profit) {
                message2 = IslandGameManager.localizeId(R.string.cashEstimatedComplexTextValue);
                int remainingTime = (int) getRemainingTime();
                remainingTimeRep = remainingTime;
                caption = IslandGameManager.localizeId(R.string.cashEstimatedComplexTextCaption);
                value = getState() == STATE_WORKING ? String.format(message2, CommonUtils.formatDuration(remainingTime)) : "--:--";
                if (enchName.contains("enchantCollectTime")) {
                    highlight = 1;
                }
                layout.addView(createCellWithFlags(caption, value, "cash_estimated.png", firstCell, false,
                        ServiceLocator.getSessionInfo().getBuffs().isDeBuffCollectReached() ? 2 : highlight));
                ++firstCell;
                highlight = 0;
            }
        }

        int energy = getEnergyUse();
        int exp = getPayExp();
        // Experience per collection is shown only for buildings that do not produce energy and do
        // not hide it, red under the exp debuff.
        if (exp > 0 && energy <= 0 && !isPayExpHidden()) {
            String message2 = IslandGameManager.localizeId(R.string.payExpComplexTextValue);
            String caption = IslandGameManager.localizeId(R.string.payExpComplexTextCaption);
            String value = String.format(message2, exp);

            if (enchName.contains("enchantExp") || enchName.contains("enchantExpPercent") || dataStore.getActiveBonusTotal("global_exp") > 0) {
                highlight = 1;
            }
            layout.addView(createCellWithFlags(caption, value, "pay_exp.png", firstCell, false,
                    ServiceLocator.getSessionInfo().getBuffs().isDeBuffExpReached() ? 2 : highlight));
            ++firstCell;
            highlight = 0;
        }

        // Producers show a "+" row, green with the energy enchant or any global electricity bonus;
        // consumers show their (negative) use, and a zero-energy row appears only when a reduction
        // enchant is present.
        energy = this.getEnergyProduction();
        if (energy > 0) {
            String message2 = IslandGameManager.localizeId(R.string.energyUseComplexTextValue);
            String caption = IslandGameManager.localizeId(R.string.energyUseComplexTextCaption);
            String value = String.format(message2, energy);

            int enchantHighlight = enchName.contains("enchantEnergyIncrease") ? 1 : highlight;
            float add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "add") / 100.0f;
            float mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_electricity", "mult") / 100.0f;

            layout.addView(createCellWithFlags(caption, "+" + value, "energy_use.png", firstCell, false, add == 0.0f && mult == 0.0f ? enchantHighlight : 1));
            ++firstCell;
            highlight = 0;
        } else {
            highlight = enchName.contains("enchantEnergyReduction") ? 1 : 0;

            if ((energy < 0) || (highlight == 1)) {
                String message2 = IslandGameManager.localizeId(R.string.energyUseComplexTextValue);
                layout.addView(createCellWithFlags(IslandGameManager.localizeId(R.string.energyUseComplexTextCaption), String.format(message2, energy), "energy_use.png", firstCell, false, highlight));
                ++firstCell;
                highlight = 0;
            }
        }

        int staff = this.getStaffUse();
        if (enchName.contains("enchantStaffReduction")) {
            highlight = 1;
        }

        // With non-negative staff and no reduction enchant, only the admin building shows a row,
        // listing the island's total staff; otherwise the staff use row is shown, green when the
        // reduction enchant is present.
        if (staff >= 0 && highlight != 1) {
            if (this.getId().equals("admin")) {
                String message2 = IslandGameManager.localizeId(R.string.staffUseComplexTextValue);
                String caption = IslandGameManager.localizeId(R.string.staffUseComplexTextCaption);
                int staffCount = ServiceLocator.getCounterSource().getTotalStaff();

                float add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_staff", "add") / 100.0f;
                float mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_staff", "mult") / 100.0f;
                if (add != 0.0f || mult != 0.0f) {
                    highlight = 1;
                }

                layout.addView(createCellWithFlags(caption, "+" + String.format(message2, staffCount), "staff.png", firstCell, false, highlight));
                ++firstCell;
                highlight = 0;
            }
        } else {
            String message2 = IslandGameManager.localizeId(R.string.staffUseComplexTextValue);
            layout.addView(createCellWithFlags(IslandGameManager.localizeId(R.string.staffUseComplexTextCaption), String.format(message2, staff), "staff.png", firstCell, false, highlight));
            ++firstCell;
            highlight = 0;
        }

        switch (this.getState()) {
            case STATE_BUILDING : {
                layout.addView(createTextViewDefault(IslandGameManager.localizeId(R.string.buildingBuildingText), "#0E760E", true));
                int remainingTime = (int) getRemainingTime();
                // Both values read the same bonus; the construction row drops to the plain style
                // whenever that multiplier is non-zero.
                float buffMult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_construct_time_building_buff", "mult") / 100.0f;
                float buffMult2 = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_construct_time_building_buff", "mult") / 100.0f;
                remainingTimeRep = remainingTime;
                String message2 = IslandGameManager.localizeId(R.string.buildingBuildingComplexTextValue);

                layout.addView(createCellWithFlags(IslandGameManager.localizeId(R.string.buildingBuildingComplexTextCaption), String.format(message2, CommonUtils.formatDuration(remainingTime)),
                        "constract_time.png", firstCell, false, buffMult2 != 0.0f || buffMult != 0.0f ? 0 : highlight));
                ++firstCell;

                break;
            }
            // The repair estimate subtracts the fast-repair buff from getRepairTime here; the real
            // reduction only happens later inside setState.
            case STATE_BROKEN : {
                remainingTimeRep = null;
                layout.addView(createTextViewDefault(IslandGameManager.localizeId(R.string.buildingNeedRepairText), "#ec3a36", true));
                String message2 = IslandGameManager.localizeId(R.string.repairComplexTextValue);
                String caption = IslandGameManager.localizeId(R.string.repairComplexTextCaption);
                int repairTime = this.getRepairTime();

                int add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_fast_repair_time_buff", "add");
                float mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_fast_repair_time_buff", "mult") / 100.0f;
                int repairHighlight = add != 0 || mult != 0.0f ? 1 : highlight;

                layout.addView(createCellWithFlags(caption, String.format(message2, CommonUtils.formatDuration((int) (repairTime * (1 - mult)) - add)), "constract_time.png", firstCell, false, repairHighlight));
                ++firstCell;

                break;
            }
            case STATE_WORKING : {
                // Working buildings list one line per bonus name, showing the absolute value from
                // the global bonuses table.
                ArrayList<Object> bonuses = getBonuses();
                if (bonuses != null) {
                    for ( String name : (ArrayList<String>) (ArrayList) bonuses ) {
                        if( name.length() > 0 ) {
                            layout.addView(createTextViewDefault(String.format(IslandGameManager.localize("bonus_" + name + "_text"),
                                    Math.abs(((Integer) ((HashMap) ((HashMap) ServiceLocator.getValueProvider().getValue("bonuses")).get(name)).get("value")).intValue())),
                                    "#733600", false));
                        }
                    }
                }

                break;
            }
            case STATE_UPGRADING : {
                layout.addView(createTextViewDefault(IslandGameManager.localizeId(R.string.buildingUpgradingText), "#0E760E", true));

                int remainingTime = (int) getRemainingTime();
                remainingTimeRep = remainingTime;
                String message2 = IslandGameManager.localizeId(R.string.buildingUpgradingComplexTextValue);

                layout.addView(createCell(IslandGameManager.localizeId(R.string.buildingUpgradingComplexTextCaption), String.format(message2, CommonUtils.formatDuration(remainingTime)), "constract_time.png", firstCell));
                ++firstCell;

                break;
            }
            case STATE_DESTROYING : {
                layout.addView(createTextViewDefault(IslandGameManager.localizeId(R.string.buildingDestroingText), "#ec3a36", true));

                int remainingTime = (int) getRemainingTime();
                remainingTimeRep = remainingTime;
                String message2 = IslandGameManager.localizeId(R.string.buildingDestroingComplexTextValue);

                layout.addView(createCell(IslandGameManager.localizeId(R.string.buildingDestroingComplexTextCaption), String.format(message2, CommonUtils.formatDuration(remainingTime)), "constract_time.png", firstCell));
                ++firstCell;

                break;
            }
            case STATE_REPAIRING : {
                layout.addView(createTextViewDefault(IslandGameManager.localizeId(R.string.buildingRepairingText), "#ec3a36", true));

                int remainingTime = (int) getRemainingTime();
                remainingTimeRep = remainingTime;
                String message2 = IslandGameManager.localizeId(R.string.buildingRepairingComplexTextValue);

                layout.addView(createCell(IslandGameManager.localizeId(R.string.buildingRepairingComplexTextCaption), String.format(message2, CommonUtils.formatDuration(remainingTime)), "constract_time.png", firstCell));
                ++firstCell;

                break;
            }
            default:
                break;
        }

        // A countdown that has reached zero asks the window to refresh so the panel reflects the
        // finished state.
        if (remainingTimeRep != null && remainingTimeRep.intValue() <= 0 && infoWindow != null) {
            infoWindow.refresh();
        }
    }

    public ArrayList<TilePoint> getUpgradeEntries() {
        return entries;
    }

    /**
     * After the base footprint, every entry tile offset from the building position is claimed too,
     * with the value 1.
     */
    @Override
    public void occupyCells() {
        super.occupyCells();

        int u = 1;
        ArrayList<TilePoint> ent = getUpgradeEntries();
        if (ent != null)
        {
            for(TilePoint pt : ent) {
                addCell(position.tileX + pt.tileX, position.tileY + pt.tileY, u);
            }
        }
    }

    /**
     * Marks range display on, releases the current cells and reclaims a full dim by dim square
     * with the given value u, then adds the entry tiles with the value 1.
     */
    public void occupyGrid(int u)
    {
        showingRange = true;

        int dim = getSize();

        releaseCells();

        this.occupiedCells = new ArrayList<>(dim*dim);

        for(int i=0; i<dim; i++) {
            for (int j = 0; j < dim; j++) {
                addCell(position.tileX+i, position.tileY+j, u);
            }
        }

        ArrayList<TilePoint> ent = getUpgradeEntries();
        if (ent != null)
        {
            for(TilePoint pt : ent) {
                addCell(position.tileX + pt.tileX, position.tileY + pt.tileY, 1);
            }
        }
    }

    /**
     * Keys written here must match loadFromMap: name, x, y, paytimes, flipped, uniq, enchantLevel
     * and slots (the live slot array), plus the state keys from saveStateTo.
     */
    public HashMap<String, Object> toSaveMap()
    {
        HashMap<String, Object> sObj = new HashMap<String, Object>();

        sObj.put("name", id);
        sObj.put("x", position.tileX);
        sObj.put("y", position.tileY);

        saveStateTo(sObj);
        sObj.put("paytimes", payTimes);

        sObj.put("flipped", flipped);

        sObj.put("uniq", uniqueId);

        sObj.put("enchantLevel", enchantLevel);
        if (slots != null) {
            sObj.put("slots", slots.getNames());
        }
        return sObj;
    }

    public void saveStateTo(HashMap<String, Object> saveMap)
    {
        saveMap.put( "state", state );
        saveMap.put( "statestarttime", stateStartTime );
        saveMap.put( "upgradelevel", upgradeLevel );
        saveMap.put( "status", status );
        saveMap.put( "oldstate", oldState );
        saveMap.put( "uniq", uniqueId );

        // The destroy payment key is written only when non-zero; loadFromMap treats a missing key
        // as leaving the value as it is.
        if( destroyMoneyPayed != 0 )
            saveMap.put( "mDestroyMoneyPayed", destroyMoneyPayed );
    }

    public int getPayTimes() {
        return payTimes;
    }

    /**
     * flipped and paytimes must be present, since they are unboxed directly. Flipping happens
     * first so entry offsets are swapped before any cells are claimed. loadStateFrom runs before
     * updateProfit and updatePayTime because those read the restored upgrade level.
     */
    public void loadFromMap(HashMap<String, Object> saveMap) {
        Log.d("", "Building loaded [" + id + "]");

        boolean isFlipped = (Boolean)saveMap.get("flipped");
        if( isFlipped )
            this.flip();

        Number uniqueIdNums = (Number)saveMap.get("uniq");
        if(uniqueIdNums != null)
            this.uniqueId = uniqueIdNums.longValue();

        loadStateFrom(saveMap);
        payTimes = (Integer)saveMap.get("paytimes");
        updateProfit();
        updatePayTime();

        setPosition                ( ((Number)saveMap.get("x")).intValue(), ((Number)saveMap.get("y")).intValue() );

        Number destroyMoney = (Number)saveMap.get( "mDestroyMoneyPayed" );
        if( destroyMoney != null )
            destroyMoneyPayed = destroyMoney.longValue();

        enchantLevel = CommonUtils.toInt(saveMap.get("enchantLevel"));

        Object slotData = saveMap.get("slots");
        // Buildings that cannot take slots and have no saved slot data keep whatever the
        // constructor made.
        if (!canEnchantSlots() && slotData == null)
            return;

        String [] slotNames = null;
        // Slot data may arrive as a list or as an array; an empty list leaves slotNames null,
        // which setNames turns into the default two-slot layout.
        if (slotData instanceof ArrayList<?>) {
            ArrayList<String> sd = (ArrayList<String>)slotData;
            int len = sd.size();
            if (len > 0) {
                slotNames = sd.toArray(new String[len]);
            }
        } else if (slotData instanceof String[]){
            slotNames = (String [])slotData;
        }

        slots = new Slots();
        slots.setNames(slotNames);

        if (enchantLevel >= 1) {
            slots.markEmpty(1);
        }
     }

    /**
     * setState runs with its side effects (counters, status icon, buff reductions) and is then
     * overridden: oldState, status and the saved start time replace what it set, so the saved
     * timing wins. upgradeLevel is restored last, after setState has already used the previous
     * level for its durations.
     */
    public void loadStateFrom( HashMap<String, Object> saveObj )
    {
        int _state = (Integer)saveObj.get("state");
        setState( _state );

        if( saveObj.containsKey("oldstate") )
            try {
                oldState = (Integer)saveObj.get("oldstate");
            }
            catch (Exception e) {

            }

        this.setStatus((Integer) saveObj.get("status"));

        Number n = (Number)saveObj.get("statestarttime");
        stateStartTime = n.doubleValue();

        upgradeLevel = (Integer)saveObj.get("upgradelevel");
    }

    @Override
    public boolean isMovable() {
        return !isPlaceable();
    }

    public boolean hasBuilding() {
        return properties.containsKey( "building" );
    }

    public void onUpdate() {

    }

    public boolean hasMoney2() {
        return getMoney2()>0;
    }

    public boolean isBuildingWithMoney2() {
        return hasBuilding() && hasMoney2();
    }

    public boolean isBuildingWithoutMoney2() {
        return hasBuilding() && !hasMoney2();
    }

    public boolean isPlant() {
        return properties.containsKey( "plant" );
    }

    public ArrayList<String> getGroup() {
        return (ArrayList<String>)properties.get("group");
    }

    public boolean isMonument() {
        return properties.containsKey( "monument" );
    }

    public boolean hasEnergyUse() {
        return getEnergyUse() > 0;
    }

    public boolean isAdmin() {
        return getId().equals("admin");
    }

    public boolean isPresent() {
        return properties.containsKey( "present" );
    }

    public void placeInWorld(int x, int y, int layerId, String iconName) {
        grid.showBuildingReward( this, x, y, 0, 0, layerId, iconName );
    }

    public void placeInWorldSized(int x, int y, int movex, int movey, int layerId, String iconName) {
        placeInWorldFull(x, y, movex, movey, layerId, iconName, 0);
    }

    public void placeInWorldFull(int x, int y, int movex, int movey, int layerId, String iconName, int offset) {
        grid.showBuildingReward( this, x, y, movex, movey, layerId, iconName, offset );
    }

    @Override
    public void removeFromMap() {
        statusSprite.removeFromParentAndCleanup(true);
        super.removeFromMap();
    }

    public org.cocos2d.l.e getStatusPosition()
    {
        return statusSprite.getPosition();
    }

    @Override
    public int getUnitSize() {
        return (Integer)properties.get("region");
    }

    /**
     * Grows slowly with the collect time in minutes and never drops below 1. Example: 3600 s is 60
     * minutes, and 80 raised to 0.45 is about 7.18; minus 3.65 that is 3.53, so 4 slots.
     */
    public int getWorkerSlots()
    {
        float exp = getCollectTime() / 60.0f;
        int slots = (int)(Math.ceil(java.lang.Math.pow(exp + 20.0f, 0.45f) - 3.65f));

        return slots >= 1 ? slots : 1;
    }

    public ArrayList<Object> getBonuses() {
        return properties.get("bonuses") != null ? (ArrayList<Object>)properties.get("bonuses") : null;
    }

    @Override
    public void flip() {
        super.flip();
        if (entries != null) {
            for (TilePoint pt : entries) {
                short tileX = pt.tileX;
                pt.tileX = pt.tileY;
                pt.tileY = tileX;
            }
        }
    }

    @Override
    protected void updateVertexZ(org.cocos2d.l.e p) {
        // Keeps the status sprite at statusOffset from the building position whenever the base
        // class moves it.
        super.updateVertexZ(p);
        if(statusSprite != null)
        {
            statusSprite.setPosition(p.a + statusOffset.a, p.b + statusOffset.b);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Showing the building shows its status sprite only when statusShown says there is an
        // icon; hiding always hides it.
        if(visible)
            statusSprite.setVisible(statusShown);
        else
            statusSprite.setVisible(visible);
        super.setVisible(visible);
    }

    // Resets start time of state, not affecting state duration (so, building/upgrading/repairing will start from 0%).
    public void resetStateStart() {
        stateStartTime = TimeManager.getTime();
    }

    public boolean hasConfigBonuses() {
        HashMap<String, Object> info = ServiceLocator.getStorageRegistry().getBuilding(id);
        return info == null ? false : info.containsKey("bonuses");
    }

    /**
     * Only working buildings that use no energy, have no configured bonuses and lack the
     * nowarehouse flag can move to the warehouse.
     */
    public boolean canMoveToWarehouse() {
        return state == STATE_WORKING && !hasEnergyUse() && !hasConfigBonuses() && !hasNoWarehouse();
    }

    protected boolean hasNoWarehouse() {
        return properties.containsKey("nowarehouse");
    }

    public boolean canRepair() {
        return true;
    }

    public HashMap<String, Object> getDrop() {
        return (HashMap<String, Object>)properties.get("drop");
    }

    public int getCollectSoundId() {
        return R.raw.click_to_collect_profit;
    }

    public String getBlueprint() {
        return (String)properties.get("blueprint");
    }

    public boolean hasBlueprint() {
        return getBlueprint() != null;
    }

    public boolean hasUpgradeResources()
    {
        return properties.containsKey( "upgrade_resources" );
    }

    public String getPayBonus() {
        return (String)properties.get("pay_bonus");
    }

    public String getRepairBonus() {
        return (String)properties.get("repair_bonus");
    }

    public String getUpgradeBonus() {
        return (String)properties.get("upgrade_bonus");
    }

    public String getCleanBonus() {
        return (String)properties.get("clean_bonus");
    }

    public String getDestroyBonus() {
        return (String)properties.get("destroy_bonus");
    }

    public void onSelect() {
    }

    public void onDeselect() {
    }

    public int getMaxCount()
    {
        Object cnt = properties.get( "maxcount" );
        return (cnt != null) ? ( Integer ) cnt : 0;
    }

    public long getDestroyMoneyPayed() {
        return destroyMoneyPayed;
    }

    public void setDestroyMoneyPayed(long destroyMoneyPayed) {
        this.destroyMoneyPayed = destroyMoneyPayed;
    }

    public boolean isRepairing() {
        return getStatus() == STATUS_REPAIRING;
    }

    /**
     * True only during the tutorial: for the pier at step 1 and for the hotdog at steps 4, 6 and
     * 7.
     */
    public boolean isTutorialTarget()
    {
        Tutorial gameState = Tutorial.getInstance();
        return !gameState.isCompleted() &&
              (    (gameState.getTutorialStep() == 1  && getId().equals("pier"))
                || (getId().equals("hotdog") && (gameState.getTutorialStep() == 4 || gameState.getTutorialStep() == 6 || gameState.getTutorialStep() == 7)) );
    }

    public String getIcon()
    {
        return (String)properties.get("icon");
    }

    public ArrayList<Object> getUpgradeResources() {
        return (ArrayList<Object>)properties.get("upgrade_resources");
    }

    public boolean isFirstPartOnly() {
        return properties.containsKey( "isFirstPartOnly" ) && (Boolean)properties.get("isFirstPartOnly");
    }
    /**
     * Returns names of occupied slots in slot order; empty and unopened slots are skipped, and a
     * building without slots yields an empty list.
     */
    public ArrayList<String> getEnchantNames() {
        ArrayList<String>ret = new ArrayList<String>();

        if (slots != null) {
            for(int i=0; i<slots.getCapacity(); i++) {
                if (slots.isOccupied(i))
                    ret.add(slots.getName(i));
            }
        }

        return ret;
    }

    public boolean isEnchantDisabled() {
        if (properties.containsKey("enchantDisable"))
            return CommonUtils.toBoolean(properties.get("enchantDisable"));
        else
            return false;
    }

    /**
     * Evaluated in the constructor after updateProfit, so getProfit already reflects the base cash
     * for the current level.
     */
    public boolean canEnchantSlots() {
        return (getProfit() > 0 || hasEnergyUse()) && !isEnchantDisabled() && !usesPiastres();
    }

    public boolean hasFreeSlot() { return slots!=null && slots.hasEmpty(); }
}
