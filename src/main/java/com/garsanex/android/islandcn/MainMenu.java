/*
 * toggle() hops to the UI thread and either dismisses the open menu or builds a new one. Each
 * build reads the current detail and sound settings and labels the items after them, and the click
 * handler flips the captured value. Item positions and switch cases must stay in step.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.garsanex.android.islandcn.dialogs.HelpDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * The main menu that the MENU key opens and closes: help, more games, the graphics detail and
 * sound settings (both kept in ApplicationPrefsFile), and restoring a saved island.
 */
public class MainMenu {
    private AlertDialog dialog;

    /** Opens the menu, or closes it when it is open. */
    public void toggle(Object sender) {
        final Activity activity = org.cocos2d.g.c.g().b();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dismissed dialog stays in the field, but isShowing() is then false, so the
                // next toggle builds a fresh menu.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                else
                    show(activity);
            }
        });
    }

    private void show(final Activity activity) {
        // Mode 0 is the private mode, so only this app reads the file.
        final SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
        final boolean hiDetail = ServiceLocator.getResourceCache().isLoaded();
        // Defaults to on when never set. If sound is on, the item reads as on, and choosing it
        // writes false.
        final boolean sound = prefs.getBoolean("sound", true);
        // The order here is the index the click handler switches on, from 0 for help through 4 for
        // restore.
        String[] items = new String[] {
                activity.getString(R.string.mainMenuHelpText),
                activity.getString(R.string.mainMenuMoreGamesText),
                activity.getString(hiDetail ? R.string.mainMenuDetailHighText : R.string.mainMenuDetailLowText),
                activity.getString(sound ? R.string.mainMenuSoundOnText : R.string.mainMenuSoundOffText),
                activity.getString(R.string.mainMenuRestoreText)
        };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.mainMenuTitle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case 0:
                                HelpDialog.showHelp();
                                break;
                            case 1:
                                MoreGamesDialog.show();
                                break;
                            case 2:
                                // Flips the level read when the menu was built, not one read at
                                // click time.
                                ServiceLocator.getResourceCache().setHighDetail(!hiDetail);
                                break;
                            case 3:
                                // commit() writes the preference at once, before the handler
                                // returns.
                                prefs.edit().putBoolean("sound", !sound).commit();
                                break;
                            case 4:
                                IslandGameManager game = (IslandGameManager) ServiceLocator.getGameController();
                                new BackupController(game.getSaveStorage(), activity).open(false, game.getMetaMap());
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCloseText, null)
                .create();
        dialog.show();
    }
}
