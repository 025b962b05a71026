/*
 * Drives one chest sprite that appears on the water at a fixed position, stays until it expires
 * and pays out when tapped. update, called from outside, compares the current time with appear and
 * expire times from the ResourceWallet timer, or from the game controller's chests for a special
 * chest, to show or fade the sprite, and onTap collects. A plain chest grants money or piastres
 * itself and has the timer schedule its next appearance; a special chest instead reports appear,
 * expire and collect to its ChestListener. The active flag and chestSprite together keep the
 * sprite from being shown twice.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.notify.LocalNotifier;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Removable;
import com.garsanex.android.islandcn.building.TouchHandler;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.player.ResourceWallet;

import java.util.HashMap;

import org.cocos2d.a.a.d;
import org.cocos2d.a.f.h;
import org.cocos2d.a.f.v;
import org.cocos2d.g.c;
import org.cocos2d.g.g;
import org.cocos2d.g.j;
import org.cocos2d.l.e;
import org.cocos2d.l.f;

public class WaterChest implements Removable, TouchHandler {
	public interface ChestListener
	{
		void onAppear(WaterChest chest);
		void onExpire(WaterChest chest);
		void onCollect(WaterChest chest);
	}
	
    /**
     * True from showChest until a plain chest is collected, fadeOut starts or removeChest runs;
     * update, containsPoint and tryCollect all branch on it.
     */
    private boolean active;
    private e position;
    private boolean special;
    /**
     * Registered local notification callback; while it is null, each update tries to register one.
     */
    private GameController.Callback notifier;
    /**
     * Supplies appear and expire times for plain chests and is told to scheduleNext when one ends.
     */
    private ResourceWallet timer;
    private g parentLayer;
    private j chestSprite;
    private ChestListener listener;

    public WaterChest(e position, g parent, ResourceWallet timer) {
        this.position = e.a(position.a, position.b);
        active = false;
        parentLayer = parent;
        this.timer = timer;
    }

    /**
     * Registers only for a plain chest that is not showing and only on map index 0; the earlier
     * notifier under the same "waterChest0" id is unregistered first so just one stays registered.
     */
    private void scheduleNotification() {
        if (active)
            return;

        if (special)
            return;

    	if(ServiceLocator.getGameController().getCurrentMapIndex() != 0)
    		return;
    	
    	ServiceLocator.getGameController().unregisterNotifier("waterChest" + "0");
        notifier = new GameController.Callback() {
            @Override
            public void handle(LocalNotifier builder) {
                // Delays are milliseconds from now; when the appear time has already passed
                // nothing is scheduled, e.g. appear 5 seconds ahead gives time1 5000.
                long time1 = ((long) timer.getAppearTime() - (long) TimeManager.getTime()) * 1000L;
                long time2 = 1000L * ((long) timer.getExpireTime() - (long) TimeManager.getTime());
                if (time1<=0)
                    return;

                String ticker = c.g().b().getResources().getString(R.string.notify_tickerText);
                HashMap<String, Object> textData = builder.getTemplate(!special ? "chest_appear" : "spec_chest_appear");
                String title = IslandGameManager.localize((String)textData.get("title"));
                String text = IslandGameManager.localize((String)textData.get("text"));
                builder.schedule(ticker, R.drawable.icon,
                        title,
                        text,
                        time1, time2);
            }
        };
        ServiceLocator.getGameController().registerNotifier("waterChest" + "0", notifier);

    }

    private boolean showChest() {
    	int regionId = ServiceLocator.getGameController().getCurrentMapIndex();
        // Refuses while active, while a sprite still exists (such as one still fading out) or when
        // the current map's water region is not activated.
        if (active || chestSprite != null || !ServiceLocator.getGameController().isWaterRegionActivated(regionId))
            return false;

        chestSprite = j.a("chest_open_01.png", true);
        chestSprite.setPosition(position);
        chestSprite.setAnchorPoint(e.c(0.0f, 0.0f));
        chestSprite.a_(0);
        parentLayer.addChild(chestSprite);
        chestSprite.setVertexZ(-550.0f);
        chestSprite.runAction(h.a(0.5f, 255));

        org.cocos2d.a.f.a_2 animation = org.cocos2d.a.f.a_2.a(AnimationCache.getInstance().getAnimation("chest_swim"));
        chestSprite.runAction(d.a(animation));
        active = true;
        return true;
    }

    /**
     * Does nothing without a sprite; otherwise a plain chest has the timer schedule its next
     * appearance before the sprite is detached and active cleared.
     */
    public void removeChest() {
        if (chestSprite != null) {
        	if (!special)
        		timer.scheduleNext();

            chestSprite.removeFromParentAndCleanup(true);
            chestSprite = null;
            active = false;
        }
    }

    public void fadeOut() {
        // active is cleared at once so taps and update ignore the chest while the sprite's new
        // action runs; that action carries a Callback that calls removeChest.
        active = false;
        if (chestSprite != null) {
            chestSprite.stopAllActions();
            chestSprite.runAction(v.a(h.a(0.5f, 0), org.cocos2d.a.e.a_2.a(new Callback() {
                @Override
                public void invoke() {
                	removeChest();
                }
            }, "invoke")));
        }
    }

    /**
     * For a plain chest the open animation starts and active is cleared before finishCollect, so a
     * second tap finds it inactive; a special chest stays active and only notifies its listener.
     */
    private void tryCollect() {
        if (active) {
        	 if (!special) {
                 playOpenAnimation();
                 active = false;
             }
            finishCollect();
        }
    }

    /**
     * Needs a non-null chestSprite; the action it runs carries a Callback that calls removeChest.
     */
    public void playOpenAnimation() {
        org.cocos2d.a.f.a_2 animation = org.cocos2d.a.f.a_2.a(AnimationCache.getInstance().getAnimation("chest_open"));
        chestSprite.runAction(v.a(animation, org.cocos2d.a.e.a_2.a(new Callback() {
            @Override
            public void invoke() {
            	removeChest();
            }
        }, "invoke")));
    }

    private void finishCollect() {
        if (special)
            SoundPlayer.play(R.raw.zamok);
        else
            SoundPlayer.play(R.raw.click_to_collect_profit);

        ServiceLocator.getGameController().isVisitingOther();

        if (special)
        {
            if (listener != null)
                listener.onCollect(this);
        }
        else
        {
            grantReward();
        }
    }

    protected void grantReward() {
        int piastres = 0;
        int money = 0;

        // Visiting another player always takes the money path; otherwise the random draw decides
        // between money and a single piastre.
        boolean isPiastresBonus = ServiceLocator.getGameController().isVisitingOther();
        if(!isPiastresBonus)
            isPiastresBonus = (Math.random() * 100 > 5); // 5% чтобы получить пиастры

        if(isPiastresBonus)
        {
            // Money is 20% of the counter source amount for the next level, cut to a tenth while
            // visiting; e.g. an amount of 5000 gives 1000, or 100 while visiting.
            money = (int)(ServiceLocator.getCounterSource().getAmount(ServiceLocator.getSessionInfo().getLevel()+1)*0.2);
            if(ServiceLocator.getGameController().isVisitingOther())
                money = (int)(money*0.1);

            ServiceLocator.getCounterSource().add((long) money);
        }
        else
        {
            piastres = 1;
            ServiceLocator.getSessionInfo().addMoney2((long)1);
        }

        ServiceLocator.getSceneHost().showFloatingValue(position, money, piastres, 0, false, null);
        WindowUtils.showBonus("Chest", money, piastres);
        // The achievement counter adds piastres converted at piastresExchangeRate plus money, e.g.
        // one piastre at rate 50 adds 50; the rate must be stored as an Integer.
        int rate = (Integer) ServiceLocator.getValueProvider().getValue("piastresExchangeRate");
        int achivBonus = piastres*rate + money;
        AchievementManager.getInstance().addToCounter(achivBonus, "counter_collected_bonuses");

        timer.scheduleNext();
    }

    @Override
    public void onTap() {
        tryCollect();
    }

    @Override
    public void destroy() {
        // Only removes the sprite while active; a chest that is already fading keeps its sprite
        // until the fade's Callback removes it.
        if (active) {
        	removeChest();
            active = false;
        }
    }

    private long getAppearTime()
    {
        // Special chests take their times from the game controller's chests, plain ones from
        // timer.
        return special ? ServiceLocator.getGameController().getChests().getAppearTime() : timer.getAppearTime();
    }

    private long getExpireTime()
    {
        return special ? ServiceLocator.getGameController().getChests().getExpireTime() : timer.getExpireTime();
    }

    @Override
    public void update() {
    	// Skipped entirely while visiting another player; times are in seconds.
    	if(ServiceLocator.getGameController().isVisitingOther())
    		return;
    	
        long now = (long)TimeManager.getTime();
        long appear = getAppearTime();
        long expire = getExpireTime();

        // Expiry is checked before appearance, both with strict comparisons; an expiring plain
        // chest schedules the next one and fades, while a special one tells its listener.
        if (active && now > expire) {
            if (special) {
                if (listener != null)
                    listener.onExpire(this);
            } else {
                timer.scheduleNext();
            }

            fadeOut();
        } else if (!active && now > appear) {
            // A special chest shows only while now is before its expire time, but onAppear is
            // called on every update where it is inactive past its appear time, whether or not the
            // sprite was shown.
            if (special) {
                if (now < expire)
                    showChest();

                if (listener != null)
                    listener.onAppear(this);
            } else {
                showChest();
            }
        }
        // Tried on every update until a notifier exists, since scheduleNotification declines while
        // the chest is active, for special chests or off map 0.
        if (notifier == null)
            scheduleNotification();
    }

    @Override
    public boolean containsPoint(e point) {
        // Inactive chests never report a hit, so taps during fade-out or after collection are
        // ignored.
        if (!active)
            return false;

        f r = f.a(position.a-20.0f, position.b-20.0f, 70.0f, 70.0f);
        return f.a(r, point);
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public boolean getSpecial() {
        return special;
    }

    @Override
    public void onTick(float tDiff) {
        // Do nothing
    }

    public j getChestSprite() { return chestSprite; }

    public void setListener(ChestListener listener) {
        this.listener = listener;
    }
}
