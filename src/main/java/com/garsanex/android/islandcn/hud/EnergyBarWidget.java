/*
 * Draws an energy bar under a density-scaled root node and keeps its count label, fill, countdown
 * and plus icon in step with SessionInfo's action energy. refresh is the single update path. It is
 * called once from build, on each "NotifyEnergyChanged" notification (wrapped in a Runnable handed
 * to c.g().d()), and from the f_2 callback a(float), which onEnter schedules with 1.0f and onExit
 * unschedules. build only works while barNode is null, so calling it after hide rebuilds the bar
 * and re-registers the listener. Taps on the empty-bar sprite go to onBarClicked.
 */
package com.garsanex.android.islandcn.hud;

import android.content.res.Resources;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import org.cocos2d.a.c_2;
import org.cocos2d.a.f_2;
import org.cocos2d.f.a_2;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.d;
import org.cocos2d.g.g;
import org.cocos2d.g.j;

public class EnergyBarWidget extends org.cocos2d.e.b implements f_2 {
    private NotificationListener changeListener;
    private g barNode;
    private c_2 fullBar;
    private d energyLabel;
    private d timerLabel;
    private j timerSprite;
    private j plusButton;
    /**
     * Starts at -1 so the first refresh writes the label unless the energy itself reads -1.
     */
    private int lastEnergy = -1;
    private int lastMaxEnergy = -1;
    private g rootNode;

    public EnergyBarWidget()
    {
        org.cocos2d.l.g screenSize = c.g().h();

        float screenScale = c.g().b().getResources().getDisplayMetrics().density;

        rootNode = g.node();
        rootNode.setAnchorPoint(1,1);
        rootNode.setPosition(screenSize.a, screenSize.b);
        // Scaling by density lets every position below be given in density-independent units.
        rootNode.setScale(screenScale);
        addChild(rootNode);

        build();
    }

    public void build()
    {
        if (barNode == null) {
            barNode = g.node();
            barNode.setAnchorPoint(0, 0);
            barNode.setPosition(0, 0);
            rootNode.addChild(barNode);

            a_2 bg = a_2.a();
            bg.setAnchorPoint(0, 0);
            bg.setPosition(-240, -54);
            barNode.addChild(bg);

            // The empty-bar sprite is also the tap target; both of its states use the same image,
            // and "invoke" names the Callback method to call.
            f energyBg = f.a(
                    j.c("new_energybar_empty.png"),
                    j.c("new_energybar_empty.png"),
                    new Callback()
                    {
                        public void invoke(Object sender) {
                            onBarClicked(sender);
                        }
                    }, "invoke"
            );
            energyBg.setAnchorPoint(0,0);
            energyBg.setPosition(0, 0);
            bg.addChild(energyBg);

            String fullName = "new_energybar_full.png";
            fullBar = c_2.a(fullName);
            fullBar.setAnchorPoint(0.5f, 0.0f);
            fullBar.setPosition(energyBg.getContentSize().a / 2.0f, 3);
            fullBar.b(2);

            energyBg.addChild(fullBar);

            j energyShell = j.c("new_energybar_0.png");
            energyShell.setAnchorPoint(0, 0);
            energyShell.setPosition(11, 3);
            energyBg.addChild(energyShell);

            energyLabel = d.a(" ", "fonts/ARLRDBD.TTF", 12);
            energyLabel.setAnchorPoint(0.5f, 0.0f);
            energyLabel.setPosition(energyBg.getContentSize().a / 2.0f, 4);
            energyBg.addChild(energyLabel);

            timerSprite = j.c("new_energybar_timer.png");
            timerSprite.setAnchorPoint(0.5f, 1);
            timerSprite.setPosition(energyBg.getContentSize().a / 2.0f, 1);
            energyBg.addChild(timerSprite);

            timerLabel = d.a(" ", "fonts/ARLRDBD.TTF", 12);
            timerLabel.setAnchorPoint(0.5f, 0.0f);
            timerLabel.setPosition(timerSprite.getContentSize().a / 2.0f, 3);
            timerLabel.a(org.cocos2d.l.j.a(0xff, 0xea, 0x75));
            timerSprite.addChild(timerLabel);

            plusButton = j.c("new_energybar_plus.png");
            energyBg.addChild(plusButton);
            plusButton.setAnchorPoint(1, 0.5f);
            plusButton.setPosition(energyBg.getContentSize().a - 8, energyBg.getContentSize().b / 2.0f + 1);

            changeListener = new NotificationListener("NotifyEnergyChanged") {
                @Override
                public void onNotification(Object sender, Object obj) {
                    c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            };
            NotificationCenter.getInstance().addListener(changeListener);

            // Reset so that a rebuilt bar, whose label starts as " ", is written even if the
            // energy is unchanged since hide.
            lastEnergy = -1;
            lastMaxEnergy = -1;
            refresh();
        }
    }

    /**
     * Removes the bar and its listener. The scheduled a(float) keeps calling refresh, which does
     * nothing while barNode is null.
     */
    public void hide()
    {
        if (barNode != null) {
            rootNode.removeChild(barNode, true);
            if (changeListener != null) {
                NotificationCenter.getInstance().removeListener(changeListener);
                changeListener = null;
            }

            barNode = null;
        }
    }

    private void refresh()
    {
        if (barNode != null) {
            SessionInfo info = ServiceLocator.getSessionInfo();
            int curEnergy = (int) info.getActionEnergy();
            int maxEnergy = (int) info.getMaxActionEnergy();

            // Only the label is guarded by the change check; the fill, countdown and plus icon are
            // updated on every call.
            if ((curEnergy != lastEnergy) || (maxEnergy != lastMaxEnergy)) {
                String energyValue = String.format("%d/%d", curEnergy, maxEnergy);
                energyLabel.a(energyValue);
                lastEnergy = curEnergy;
                lastMaxEnergy = maxEnergy;
            }

            // Float division: 30 of 60 gives 50.0. A maxEnergy of 0 gives Infinity, or NaN when
            // curEnergy is also 0, rather than an exception.
            fullBar.a((float) 100 * curEnergy / maxEnergy);

            long timer = ServiceLocator.getSessionInfo().getEnergyTimeLeft();
            // The countdown sprite shows only while time is left; the long is cast to int before
            // formatting.
            if (timer > 0) {
                timerSprite.setVisible(true);
                timerLabel.a(CommonUtils.formatDuration((int) timer));
            } else {
                timerSprite.setVisible(false);
            }

            // The plus icon shows only while energy is below the maximum, which is also when a tap
            // opens the refill window.
            plusButton.setVisible(curEnergy < maxEnergy);
        }
    }

    @Override
    public void a(float delta) {
        refresh();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Stops the scheduled refresh and drops the listener. onEnter only reschedules, so after
        // leaving and re-entering, the bar is driven by the scheduled callback alone until build
        // runs again.
        unschedule(this);

        if (changeListener != null) {
            NotificationCenter.getInstance().removeListener(changeListener);
            changeListener = null;
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        schedule(this, 1.0f);
    }

    public void onBarClicked(Object sender)
    {
        SessionInfo info = ServiceLocator.getSessionInfo();
        int curEnergy = (int)info.getActionEnergy();
        int maxEnergy = (int)info.getMaxActionEnergy();

        // For example, level 3 at 20/20 shows the hint dialog, level 7 at 20/20 does nothing, and
        // 15/20 opens the refill window at any level.
        if ((info.getLevel() < 5) && (curEnergy >= maxEnergy)) {
            Resources res = c.g().b().getResources();
            AlertDialogHelper.show(res.getString(R.string.actionEnergyTitle), res.getString(R.string.actionEnergyHint), res.getString(R.string.buttonCloseText), null);

        } else if (curEnergy < maxEnergy) {
            WindowUtils.showEnergyRefill();
        }
    }
}
