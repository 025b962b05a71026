/*
 * showLevelUp only posts a Runnable; the text, the dialog and its listeners are all built when
 * that Runnable runs. The close button cancels the dialog, and the dismiss listener submits the
 * social posts, so they go out however the window closes.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.garsanex.android.islandcn.dialogs.SocialRewardDialog;

/**
 * Tells the player the new level and the bucks and piastres it brings, in the award window's
 * layout. Its social block posts the new level to each network the player is logged in to when
 * the window closes; the post's reward is a quarter of the piastres bonus, as for an award.
 */
public class LevelUpDialog {
    public static void showLevelUp(final int level, final long bucksBonus, final long piastresBonus) {
        org.cocos2d.g.c.g().d().post(new Runnable() {
            public void run() {
                Activity activity = org.cocos2d.g.c.g().b();
                // For level 5, 0 bucks and 40 piastres, the text has two lines: the level and the
                // piastres. A bonus of 0 or less adds no line.
                StringBuilder text = new StringBuilder(activity.getString(R.string.level_small_text, level));
                if (bucksBonus > 0)
                    text.append('\n').append(activity.getString(R.string.addedIslandBucksText, bucksBonus));
                if (piastresBonus > 0)
                    text.append('\n').append(activity.getString(R.string.addedGoldenPiastresText, piastresBonus));
                final Dialog dialog = new Dialog(activity, R.style.SettingsDialogTheme);
                dialog.setContentView(R.layout.awards_view);
                ((TextView) dialog.findViewById(R.id.title_text)).setText(R.string.gratsTitleText);
                ((TextView) dialog.findViewById(R.id.text_info)).setText(text);
                // Only the close button stays; the button row is hidden.
                dialog.findViewById(R.id.but_layout).setVisibility(View.GONE);
                // The long division rounds the reward down: 40 piastres give 10, and 3 give 0.
                final SocialRewardDialog socialPanel = new SocialRewardDialog(dialog, (int) (piastresBonus / 4), bucksBonus, piastresBonus);
                dialog.findViewById(R.id.but_close).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // cancel() also dismisses, so the dismiss listener runs for the button
                        // just as for Back.
                        dialog.cancel();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        socialPanel.submit();
                    }
                });
                dialog.show();
            }
        });
    }
}
