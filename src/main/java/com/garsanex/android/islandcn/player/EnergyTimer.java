/*
 * Holds a running flag and the start of the current period in TimeManager seconds. Each callback a
 * counts the whole periods that have passed, adds that much action energy through the session info
 * and moves the start forward by exactly those periods, so a partial period carries over. Only
 * these two values are saved, so the period length is read from the config again after a load.
 */
package com.garsanex.android.islandcn.player;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * The action-energy timer: once started it counts down periods of actionEnergyTime seconds (from
 * the config), one after another, until it is stopped; each period that ends gives the player one
 * action energy. It is saved with the player, so periods that end while the game is closed count
 * too.
 */
public class EnergyTimer implements org.cocos2d.a.f_2 {
    private boolean running;
    private long startTime;

    public EnergyTimer() {
        // Looked at once a second for as long as the game runs.
        org.cocos2d.a.d_2.a().a(this, this, 1.0f, false);
    }

    private long getPeriod() {
        // A missing or zero config value becomes 1 second, which keeps the division and modulo
        // below from using zero.
        return Math.max(1L, CommonUtils.toLong(ServiceLocator.getFallbackProvider().getValue("actionEnergyTime")));
    }

    /** Starts a period now; a running timer goes on unchanged. */
    public void start() {
        if (!running) {
            running = true;
            startTime = (long) TimeManager.getTime();
        }
    }

    public void stop() {
        running = false;
    }

    /** Seconds left in the current period, 0 when stopped. */
    public long getTimeLeft() {
        if (!running)
            return 0;
        long period = getPeriod();
        // A clock set back before the start counts as no time elapsed. Example: period 300 and
        // elapsed 650 leave 300 - 50 = 250 seconds.
        long elapsed = Math.max(0L, (long) TimeManager.getTime() - startTime);
        return period - elapsed % period;
    }

    /** Gives one action energy for each period that has ended; reaching the maximum stops the timer. */
    @Override
    public void a(float dt) {
        if (!running)
            return;
        long period = getPeriod();
        // Example: period 300, start 1000 and now 1650 give 2 periods, so the start becomes 1600
        // and 2 energy are added. A time before the start gives 0 or less, so nothing is added.
        long periods = ((long) TimeManager.getTime() - startTime) / period;
        if (periods > 0) {
            startTime += periods * period;
            ServiceLocator.getSessionInfo().addActionEnergy(periods);
        }
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("running", Boolean.valueOf(running));
        map.put("startTime", Long.valueOf(startTime));
        return map;
    }

    public void load(HashMap<String, Object> map) {
        running = CommonUtils.toBoolean(map.get("running"));
        startTime = CommonUtils.toLong(map.get("startTime"));
    }
}
