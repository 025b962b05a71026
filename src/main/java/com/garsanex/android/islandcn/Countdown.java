/*
 * Runs one TimerTask per second from construction until the count reaches zero or stop() is
 * called. Each run lowers secondsLeft and reports to the listener according to the active flag,
 * which callers may flip at any time with setActive.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts whole seconds down to zero on a java.util.Timer thread. The listener hears onTick once a
 * second while the countdown is active, and onFinish once when it reaches zero. Both run on the
 * timer thread, so callers post any view work themselves.
 */
public class Countdown {

    public interface CountdownListener {
        public void onTick();

        public void onFinish();
    }

    private Timer timer;
    /**
     * Volatile because the timer thread writes these while other threads read them through
     * toString, setActive and stop.
     */
    private volatile int secondsLeft;
    private volatile boolean active;
    private CountdownListener listener;

    /**
     * Starts at once. While inactive, the seconds still run down but no tick is reported.
     */
    public Countdown(int seconds, boolean active, CountdownListener listener) {
        this.secondsLeft = seconds;
        this.active = active;
        this.listener = listener;
        this.timer = new Timer();
        // The first run comes one second after construction, then one every second. With 3
        // seconds, ticks come at 1, 2 and 3 seconds, and onFinish comes right after the third
        // tick.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onSecond();
            }
        }, 1000, 1000);
    }

    private void onSecond() {
        if (secondsLeft > 0) {
            secondsLeft -= 1;
        }
        if (active && listener != null) {
            listener.onTick();
        }
        if (secondsLeft <= 0) {
            // Read before stop(), which clears active; otherwise onFinish would never be reported.
            boolean report = active;
            stop();
            if (report && listener != null) {
                listener.onFinish();
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Cancels the timer. No tick or finish is reported afterwards.
     */
    public void stop() {
        active = false;
        timer.cancel();
    }

    /**
     * The time left, for example "1:05" for 65 seconds.
     */
    @Override
    public String toString() {
        return CommonUtils.formatDuration(secondsLeft);
    }
}
