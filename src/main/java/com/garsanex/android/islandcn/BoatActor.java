/*
 * Moves a boat sprite across the map in a loop: sailing in, docking, waiting for workers, then
 * sailing out and starting again. arrive() places the boat and hands a callback for dock() to an
 * action; dock() does the same for onDocked(), and leave() does the same for arrive(). The state
 * field records the stage (0 arriving, 1 docking, 2 docked, 3 leaving), and update() polls it
 * together with the controller's worker count. The mode field picks the skin and the y lane;
 * autoMode and whether another player's island is being visited pick the start point and whether
 * the boat sails out at all.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.CityMap;

import org.cocos2d.a.c.t;
import org.cocos2d.a.f.m;
import org.cocos2d.l.e;

public class BoatActor extends Badge
{
    /**
     * Set in arrive, dock, onDocked and leave; update() reads only the value 2.
     */
    int state;
    int shipType;
    private boolean autoMode;
    /**
     * 0 shows the shipType skin, 1 the pirate skin; any other value also shows the shipType skin.
     */
    private int mode;
    CityMap controller;

    public BoatActor(CityMap controller_)
    {
        super("boat.png");
        controller = controller_;
        // The boat adds itself to the "map" node at z -3010 as soon as it is built.
        ServiceLocator.getResourceCache().getNode("map").addChild(this, -3010);
        // Starts far off-screen, which is left of the -400 test in setAutoMode.
        setPosition(-1000, -1000);
        setVertexZ(-500);
        state = 0;
        shipType = 0;
        mode = 0;
    }

    int getYPosition()
    {
        // Pirate mode uses a separate lane, 870 instead of 850, so mode must be set before any
        // position is computed.
        if(mode==1)
            return 870;
        else
            return 850;
    }

    @Override
    public void destroy()
    {
        removeFromParentAndCleanup(true);
        shipType = 0;
        mode = 0;
        // The boat rests at the dock (x 655) only in auto mode on the player's own island;
        // otherwise it waits off-screen at x -460.
        if (!ServiceLocator.getGameController().isVisitingOther() && autoMode)
            setPosition(655, getYPosition());
        else
            setPosition(-460, getYPosition());
    }

    public void setMode(int newmode)
    {
        mode = newmode;
        switch (mode)
        {
            case 0:
                setShipType(shipType);
                break;
            case 1:
                c(org.cocos2d.g.l.a().a("pirateShip.png"));
                NotificationCenter.getInstance().postNotification("NotifyBoatPirate", null, null);
                break;
            default:
                setShipType(shipType);
                break;
        }
    }

    public void setSkin(String skin)
    {
        c(org.cocos2d.g.l.a().a(skin));
        NotificationCenter.getInstance().postNotification("NotifyBoatSkinChanged", null, null);
    }

    /**
     * Bit 0x1 takes priority: flags 0x3 give mode 1, and 0x4 gives mode 2. With none of the bits
     * 0x1 to 0x8 set, the current mode is kept.
     */
    private void applyFlags()
    {
        int flags = ServiceLocator.getGameController().getFlags();

        if ((flags & 0x0001) != 0)
            setMode(1);
        else if ((flags & 0x000E) != 0)
            setMode(2);
    }

    public void arrive()
    {
        state = 0;
        stopAllActions();

        if (autoMode)
        {
            // A boat already in a special mode skips the flags and appears at the dock, reaching
            // dock() through the callback.
            if (mode != 0)
            {
                setPosition(655, getYPosition());
                runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.c.v.e(0.5f), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ dock();}}, "invoke")));
            }
            else if (!ServiceLocator.getGameController().isVisitingOther())
            {
                // Flags are applied before setPosition because getYPosition depends on the mode
                // they may set.
                applyFlags();
                setPosition(655, getYPosition());
                runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.c.v.e(0.5f), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ dock();}}, "invoke")));
            }
            else
            {
                applyFlags();
                setPosition(-460, getYPosition());
                runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.c.v.a(m.b(37.166668f, e.a(655, getYPosition()))), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ dock();}}, "invoke")));
            }
        }
        else
        {
            // Manual mode always resets to the normal skin and sails in from x -460.
            setMode(0);
            setPosition(-460, getYPosition());
            runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.c.v.a(m.b(37.166668f, e.c(655, getYPosition()))), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ dock();}}, "invoke")));
        }
    }

    public void notifyPirateArrived()
    {
        NotificationCenter.getInstance().postNotification("NotifyPirateArrived", null, null);
    }

    public void leave()
    {
        state = 3;

        if(mode!=0)
        {
            // In auto mode a special-mode boat never sails away; it runs through dock() again
            // instead of sailing off.
            if (autoMode)
            {
                runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.f.e.d(68.666664f), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ dock();}}, "invoke")));
                return;
            }
            else
                NotificationCenter.getInstance().postNotification("NotifyPirateLeft", null, null);
        }

        SoundPlayer.play(R.raw.liner_hooter);

        stopAllActions();
        // The callback to arrive() at the end of the sail to x 1600 is what restarts the loop.
        runAction(org.cocos2d.a.f.v.a(t.a(m.b(31.5f, e.c(1600, getYPosition()))), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ arrive();}}, "invoke")));
    }

    @Override
    public void update()
    {
        // leave() sets state to 3, so this check fires once per docking.
        if (state == 2 && controller.getWorkerCount() == 0)
            leave();
    }

    public void dock()
    {
        AchievementManager.getInstance().setCounter(0L, "count_bridge_upgrade4_1_badge_count_at_now");

        SoundPlayer.play(R.raw.liner_hooter);

        state = 1;

        stopAllActions();
        runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.f.e.d(120), org.cocos2d.a.e.a_2.a(new Callback() {public void invoke(){ onDocked();}}, "invoke")));
        // The pirate arrival notice goes out only for an auto-mode pirate boat.
        if(autoMode==true && mode==1)
            notifyPirateArrived();

        NotificationCenter.getInstance().postNotification("NotifyBoatArrived", null, null);
        controller.scheduleUnload(DisplayConstants.iconSizeMedium);
    }

    public void onDocked()
    {
        AchievementManager.getInstance().setCounter(0L, "count_bridge_upgrade4_1_badge_count_at_now");

        SoundPlayer.play(R.raw.liner_hooter);

        // Moving to state 2 lets update() start watching the worker count.
        state = 2;
        controller.resetStaff();
    }

    public void setShipType(int type)
    {
        shipType = type;
        // The type is stored even in a special mode, so a later setMode(0) restores the matching
        // skin; types other than 0 and 1 keep the current sprite.
        if (mode == 0)
        {
            switch (type)
            {
                case 0:
                    c(org.cocos2d.g.l.a().a("boat.png"));
                    break;
                case 1:
                    c(org.cocos2d.g.l.a().a("ship.png"));
                    break;
            }
        }
    }

    @Override
    public void onTick(float delta)
    {
    }

    public void setAutoMode(boolean set)
    {
        autoMode = set;

        // Flags are applied only while the boat is parked off-screen (x -1000 or -460), not while
        // it is on its route.
        if (getPosition().a < -400)
            applyFlags();
    }

    public void setSkinWhenFree(String skin)
    {
        // This applies only when visiting another island; on the player's own island the call does
        // nothing.
        if (!ServiceLocator.getGameController().isVisitingOther())
            return;
        autoMode = true;
        setSkin(skin);
    }
}
