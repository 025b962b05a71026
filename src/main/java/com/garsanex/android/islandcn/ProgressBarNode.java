/*
 * Shows a progress bar made of an empty image with a fill sprite on top, and advances it one step
 * for each "NotifyProgressChanged" notification. The listener is registered in the constructor and
 * removed in onExit, so a node that never exits stays registered.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;

import org.cocos2d.e.b;
import org.cocos2d.g.j;

public class ProgressBarNode extends b
{
    private int maxValue;
    private int currentValue;
    private org.cocos2d.a.c_2 fillBar;

    public ProgressBarNode(int aMaxValue)
    {
        // Runs the no-argument constructor first, so the images and the listener exist before the
        // maximum is stored.
        this();
        setMaxValue(aMaxValue);
    }

    public ProgressBarNode()
    {
        NotificationCenter.getInstance().addListener(progressListener);

        addChild(j.c("progressbar_empty.png"));

        fillBar = org.cocos2d.a.c_2.a("progressbar_full.png");
        fillBar.b(2);
        fillBar.a(0f);
        fillBar.setPosition(-1f, 4.5f);
        addChild(fillBar);
    }

    @Override
    public void onExit()
    {
        NotificationCenter.getInstance().removeListener(progressListener);
        super.onExit();
    }

    private NotificationListener progressListener = new NotificationListener("NotifyProgressChanged")
    {
        @Override
        public void onNotification(Object sender, Object args)
        {
            incrementProgress();
        }
    };

    /**
     * The fill is a percentage of maxValue. With maxValue 4, the first notification gives 25 and
     * the fourth gives 100.
     */
    private void incrementProgress()
    {
        if (currentValue <= maxValue)
        {
            currentValue++;
            float percent = 100 * ((float)currentValue / (float)maxValue);
            fillBar.a(percent);
        }
    }

    public void setMaxValue(int aMaxValue)
    {
        maxValue = aMaxValue;
    }
}
