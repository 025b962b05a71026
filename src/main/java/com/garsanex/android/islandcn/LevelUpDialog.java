package com.garsanex.android.islandcn;

import android.app.Activity;

/**
 * Tells the player the new level and the bucks and piastres it brings.
 */
public class LevelUpDialog {
    public static void showLevelUp(int level, long bucksBonus, long piastresBonus) {
        Activity activity = org.cocos2d.g.c.g().b();
        StringBuilder text = new StringBuilder(activity.getString(R.string.level_small_text, level));
        if (bucksBonus > 0)
            text.append('\n').append(activity.getString(R.string.addedIslandBucksText, bucksBonus));
        if (piastresBonus > 0)
            text.append('\n').append(activity.getString(R.string.addedGoldenPiastresText, piastresBonus));
        AlertDialogHelper.show(activity.getString(R.string.gratsTitleText), text.toString(),
                activity.getString(R.string.buttonOkText), null);
    }
}
