/*
 * Grants a reward that refills action energy. loadAsync refills and calls onComplete only while
 * energy is below the maximum. When energy is full it shows an error dialog instead, and the
 * callback is never invoked on that path.
 */
package com.garsanex.android.islandcn.bonus;

import android.content.res.Resources;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import java.util.HashMap;

public class RestoreEnergyBonus implements RewardSource {
    @Override
    public String getName() {
        return "restoreEnergyBonus";
    }

    @Override
    public void loadFrom(HashMap<String, Object> data) {

    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }

    @Override
    public void loadAsync(HashMap<String, Object> params, RewardCallback callback) {
        SessionInfo sessionInfo = ServiceLocator.getSessionInfo();

        // Strict less-than: at 50 of 50 energy the dialog branch runs, so a caller waiting on
        // onComplete gets no answer.
        if (sessionInfo.getActionEnergy() < sessionInfo.getMaxActionEnergy()) {
            sessionInfo.refillActionEnergy();
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            final Resources resources = org.cocos2d.g.c.g().b().getResources();
            String infoStr2 = resources.getString(R.string.cant_restore_energy_text);
            String titleStr = resources.getString(R.string.error);
            String close = resources.getString(R.string.buttonCloseText);
            AlertDialogHelper.show(titleStr, infoStr2, close, null);
        }
    }

    @Override
    public int toInt(Object params) {
        return 0;
    }

    @Override
    public void setParam(Object p) {

    }
}
