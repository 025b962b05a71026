/*
 * Lets the player pick a saved island to restore. Local backup files and the live state are
 * gathered into a RestoreDialog at once, then the server's list is fetched and merged in. The
 * dialog reports choices through RestoreListener. A local choice is read on a worker thread and a
 * remote one is downloaded, then the load runs via GameController.postToGl, and reset and a
 * success message follow on the UI thread. backups, pendingSave, currentState and restoreMode
 * persist from open or showNext until reset, and a counter in shared preferences limits how often
 * showNext reopens the dialog.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.ObjectSerializer;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.dialogs.BlockWindow;
import com.garsanex.android.islandcn.dialogs.RestoreDialog;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public class BackupController implements RestoreDialog.RestoreListener  {

    private SaveManager saveManager;

    private Activity activity;

    /**
     * Created in showDialog; dismissed and cleared in reset.
     */
    private RestoreDialog backupList;
    /**
     * At most one loading window is referenced at a time; hideLoading closes and clears it.
     */
    private BlockWindow loadingDialog;

    /**
     * Entries shown in the dialog. sortBackups keeps index 0 pinned at the top, and that entry is
     * the live state when one was given. Selecting index 0 means continue.
     */
    private ArrayList<HashMap<String, Object>> backups;
    /**
     * When true, continuing or closing marks a save as needed, and a restore skips the
     * before_restore backup.
     */
    private boolean pendingSave;
    /**
     * Live state shown as the first entry; collectBackups stamps it with the current time in
     * seconds.
     */
    private HashMap<String, Object> currentState;

    /**
     * Passed to loadProfileAndNotify on restore; reset puts it back to 0.
     */
    private int restoreMode;

    public BackupController(SaveManager saveManager, Activity activity) {

        this.saveManager = saveManager;
        this.activity = activity;
        restoreMode = 0;
    }

    /**
     * Does nothing while a restore dialog is open. Otherwise resets the persisted auto-open
     * counter to 4 and shows the dialog with that count. showNext can then reopen it four more
     * times, with counts 3, 2, 1 and 0.
     */
    public void open(boolean b_pendingSave, HashMap<String, Object> state, int mode) {
        if (RestoreDialog.isOpen)
            return;

        pendingSave = b_pendingSave;
        restoreMode = mode;

        currentState = state;


        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        int openCounter = 4;
        prefsEditor.putInt("bmAutoOpenCounter", openCounter);
        prefsEditor.commit();

        // showDialog builds dialogs, so it runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showDialog(4);
            }
        });
    }

    public void open(boolean b_pendingSave, HashMap<String, Object> state) {
        open(b_pendingSave, state, 0);
    }

    /**
     * Reopens only while the persisted counter is positive, decrementing it before showing.
     * pendingSave is cleared, so continuing from this showing marks no save.
     */
    public void showNext(HashMap<String, Object> state) {
        if (RestoreDialog.isOpen)
            return;

        currentState = state;

        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
        int openCounter = prefs.getInt("bmAutoOpenCounter", 0);
        if (openCounter > 0) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            openCounter -= 1;
            prefsEditor.putInt("bmAutoOpenCounter", openCounter);
            prefsEditor.commit();

            pendingSave = false;

            final int counter = openCounter;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showDialog(counter);
                }
            });
        }
    }

    /**
     * Local entries appear at once; loadRemoteBackups then adds the server's entries through
     * onRemoteLoaded.
     */
    private void showDialog(int counter) {
        Resources resources = activity.getResources();

        // reserve_msg1_2 is formatted with the counter, for example 3 on the first showNext after
        // open.
        String msg = String.format(resources.getString(R.string.reserve_msg1_2), counter);

        collectBackups();
        backupList = new RestoreDialog(backups, this, true, msg);

        loadRemoteBackups();
    }

    private void loadRemoteBackups() {

        final Resources resources = activity.getResources();

        // The response bytes are decoded as a string and parsed by RequestManager. A null result
        // or an "error" key counts as failure; otherwise "data" is taken as the list of remote
        // entries.
        final RequestManager.CancellableCallback callback = new RequestManager.CancellableCallback() {
            @Override
            public void onResponse(int id, byte[] response) {

                String Url = new String(response);

                HashMap<String, Object> server_rpc = RequestManager.getInstance().parseResponse(id, Url);

                // The loading window closes before merging, whether or not parsing worked.
                hideLoading();

                boolean isSuccessful = false;
                ArrayList<HashMap<String, Object>> data = null;

                if (server_rpc != null && !server_rpc.containsKey("error")) {
                    isSuccessful = true;

                    try {
                        data = (ArrayList<HashMap<String, Object>>)server_rpc.get("data");

                        isSuccessful = true;
                    } catch (Exception e) {
                        data = null;
                    }
                }
                onRemoteLoaded(data, isSuccessful);
            }

            @Override
            public void onFailure() {

                // A cancel has already merged and hidden through cancelCallback, so this path then
                // does nothing.
                if (!cancelled) {
                    hideLoading();
                    onRemoteLoaded(null, false);

                    AlertDialogHelper.show(resources.getString(R.string.errorConnection),
                            resources.getString(R.string.loadRemotesFailedText),
                            resources.getString(R.string.buttonCloseText),
                            null );
                }
            }

        };

        // Cancelling marks the callback, so a late onFailure is ignored, and shows the local list
        // flagged as failed.
        BlockWindow.CancelCallback cancelCallback =  new BlockWindow.CancelCallback() {
            @Override
            public void onCancel() {

                callback.setCancelled(true);
                onRemoteLoaded(null, false);
                hideLoading();
            }
        };

        String msg = resources.getString(R.string.loadingBackupsInfoText);

        // Created before the request is sent, so a fast response finds it and closes it.
        loadingDialog = new BlockWindow(cancelCallback,  msg);

        // Request id 10000 with up to 2 retries, sent to /ep.php.
        int serial_rpc = 10000;
        int max_retries = 2;

        RequestManager.getInstance().post(RequestManager.getServerUrl(activity) + "/ep.php", "userFullInfoList", serial_rpc, max_retries, callback);

    }


    // local backups

    private void readLocalBackup(String path, String meta_name) {
        // Adds one entry for the save at path, or nothing when the file is missing, empty or
        // unreadable. Every failure throws into the catch, which only logs.
        try {

            HashMap<String, Object> info_temp = new HashMap<String, Object>();

            File file = new File(activity.getFilesDir(), path); // get local copy

            File meta_file = new File(activity.getFilesDir(), meta_name); // get local copy info from meta file

            if (!file.exists())
                throw new Exception();

            if (file.length() == 0)
                throw new Exception();


            // Meta files hold comma-separated key:value pairs: "level:12,exp:3400" gives level
            // "12" and exp "3400". A token that doesn't split into exactly two parts is skipped.
            if(meta_file.exists()) {

                FileReader in = new FileReader(meta_file);

                int mfSize = (int) meta_file.length();

                char[] tempBuffer = new char[mfSize];

                in.read(tempBuffer);

                String buff = new String(tempBuffer);

                StringTokenizer st = new StringTokenizer(buff, ",");

                while(st.hasMoreElements()) {

                    String key_value = (String) st.nextToken();

                    String[] param = key_value.split(":");

                    if(param.length == 2) {
                        info_temp.put(param[0], param[1]);
                    }
                }
            }
            else {

                // Without a meta file, the full profile is read. The summary values come from its
                // "meta" map, and the level is derived from the experience.
                HashMap<String, Object> state = saveManager.readProfile(path, null);

                if (state== null)
                    throw new Exception();

                HashMap<String, Object> meta = (HashMap<String, Object>)state.get("meta");

                int money1 = CommonUtils.toInt(meta.get("money1"));
                int money2 = CommonUtils.toInt(meta.get("money2"));
                int exp = CommonUtils.toInt(meta.get("exp"));

                int level = ServiceLocator.getSessionInfo().getLevelForExp((long) exp);

                info_temp.put("money1", String.valueOf(money1));
                info_temp.put("money2", String.valueOf(money2));
                info_temp.put("exp",    String.valueOf(exp));
                info_temp.put("level",  String.valueOf(level));

            }

            // Modification time in seconds, the same unit as currentState's date, so sortBackups
            // compares like with like.
            long lastModified = file.lastModified() / 1000;

            info_temp.put("date", String.valueOf(lastModified));
            info_temp.put("localPath", path);

            Log.v("BackupManager", "loaded: " + path);

            backups.add(info_temp);

        }
        catch(Exception excp)
        {
            Log.e("BackupManager", "failed to read " + path);
        }
    }

    /**
     * Sorts newest first by the numeric "date" string, keeping whichever entry is at index 0 in
     * front. Entries with no date move toward the end.
     */
    private void sortBackups() {
        if (backups == null || backups.size() == 0)
            return;

        final HashMap<String, Object> first = backups.get(0);
        Collections.sort(backups, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                String date0 = (String)lhs.get("date");
                String date1 = (String)rhs.get("date");

                int diff;
                // The pinned entry gives diff 1 as lhs and is returned as -1, so it sorts ahead.
                // For dates "100" and "200", diff is -100 and the result is 100, so the 200 entry
                // comes first.
                if (lhs == first) {
                    diff = 1;
                } else if (rhs == first) {
                    diff = -1;
                } else if (date0 == null) {
                    diff = -1;
                } else if (date1 == null) {
                    diff = 1;
                } else {
                    long time0 = 0, time1;
                    try {
                        time0 = Long.parseLong(date0);
                        time1 = Long.parseLong(date1);
                    } catch (NumberFormatException e) {
                        time1 = 0;
                    }

                    diff = (int)(time0 - time1);
                }

                return -diff;
            }
        });
    }

    /**
     * Rebuilds the list in this order: the live state first, then local saves from the current app
     * version down to 62, then before_restore.sav. The list is then sorted.
     */
    private void collectBackups() {
        backups = new ArrayList<HashMap<String, Object>>();

        if (currentState != null) {
            long now = System.currentTimeMillis();
            currentState.put("date", String.valueOf(now / 1000));

            backups.add(0, currentState);
        }

        int version = CommonUtils.getAppVersionCode(activity);
        // For version 64 this reads backup_64, backup_63 and backup_62 plus their upd-prefixed
        // copies. The 20-entry cap is checked once per version, before both reads, and
        // before_restore.sav is read after the loop, so the list can pass 20.
        for (int i = 0; i <= version - 62; i ++) {

            if (backups.size() >= 20)
                break;

            String backup_name = "backup_" + (version - i) + ".sav";
            String meta_name = "backup_" + (version - i) + ".meta";
            readLocalBackup(backup_name, meta_name);

            meta_name = "upd" + meta_name;
            backup_name = "upd" + backup_name;
            readLocalBackup(backup_name, meta_name);
        }

        String backup_name = "before_restore.sav";
        String meta_name = "before_restore.meta";
        readLocalBackup(backup_name, meta_name);

        Log.v("BackupManager", "total backups : " + String.valueOf(backups.size()));

        sortBackups();
    }

    /**
     * Appends remote entries to the local ones and re-sorts with the pinned entry still first.
     * !success is passed to setData as the failure flag.
     */
    private void onRemoteLoaded(ArrayList<HashMap<String, Object>> remoteBackups, boolean success) {
        if (remoteBackups != null) {
            for (HashMap<String, Object> backup: remoteBackups) {
                backups.add(backup);
            }
        }

        sortBackups();
        backupList.setData(backups, !success);
    }

    /**
     * Does nothing if a loading window exists; a window made here has no cancel callback.
     */
    private void showLoading() {

        if(loadingDialog == null) {
            Resources resources = activity.getResources();

            String msg = resources.getString(R.string.loadingIslandText);
            loadingDialog = new BlockWindow(null, msg);
        }
    }

    private void hideLoading() {
        if(loadingDialog != null) {
            loadingDialog.close();

            loadingDialog = null;
        }
    }

    /**
     * Clears all per-session state and dismisses the dialog. If no game is loaded yet, a new game
     * is started.
     */
    private void reset() {
        hideLoading();

        backups = null;
        if (backupList != null) {
            backupList.dismiss();
        }
        backupList = null;
        currentState = null;
        pendingSave = false;
        restoreMode = 0;

        if (!ServiceLocator.getGameController().isGameLoaded()) {
            ServiceLocator.getGameController().startNewGame(false);
        }
    }

    /**
     * A null backup, from a failed read, parse or download, only shows an error. Otherwise the
     * load runs via postToGl: unless a save was pending, the current profile is first backed up as
     * before_restore, then the chosen state is loaded with restoreMode.
     */
    private void restoreBackup(final HashMap<String, Object> backup) {
        final Resources resources = activity.getResources();

        if (backup == null) {
            hideLoading();
            String errorText = resources.getString(R.string.loadFailedText);
            AlertDialogHelper.show(resources.getString(R.string.error),
                    errorText,
                    resources.getString(R.string.buttonCloseText),
                    null);
        } else {
            showLoading();

            final BackupController controller = this;
            final GameController gameController = ServiceLocator.getGameController();
            gameController.postToGl(new Runnable() {
                @Override
                public void run() {

                    if (!pendingSave) {
                        String path = saveManager.getProfileFileName();
                        if (path != null) {
                            saveManager.createBackup(path, "before_restore", null);
                        }
                    }

                    gameController.loadProfileAndNotify(backup, restoreMode);
                    NotificationCenter.getInstance().postNotification("NotifyCheckTreasureMaps", null,  null);

                    gameController.onIslandReady();

                    // Detaching the listener stops the dialog from calling back into this
                    // controller once the restore is done.
                    if (backupList != null)
                        backupList.setListener(null);

                    // reset and the success message touch dialogs, so they go back to the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controller.reset();
                            AlertDialogHelper.show(
                                    resources.getString(R.string.infoTitleText),
                                    resources.getString(R.string.islandRestoredText),
                                    resources.getString(R.string.buttonOkText),
                                    null);
                        }
                    });
                }
            });
        }
    }

    /**
     * A remote entry is fetched by appending its "date" value to the userFullInfoGet request.
     */
    private void downloadBackup(HashMap<String, Object> info) {
        String date = (String)info.get("date");

        String url = "userFullInfoGet&date=" + date;

        final Resources resources = activity.getResources();

        final RequestManager.CancellableCallback callback = new RequestManager.CancellableCallback() {
            @Override
            public void onResponse(int id, byte[] response) {

                String Url = new String(response);

                HashMap<String, Object> server_rpc = RequestManager.getInstance().parseResponse(id, Url);

                hideLoading();

                HashMap<String, Object> state = null;

                if (server_rpc != null && !server_rpc.containsKey("error")) {

                    try {
                        // The payload is a JSON string, parsed into a HashMap by Gson with
                        // ObjectSerializer registered as the HashMap adapter.
                        String luajson_object = (String)server_rpc.get("data");

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(HashMap.class, new ObjectSerializer());

                        Gson gson = gsonBuilder.create();
                        // The loading window reopens and pauseGame runs before parsing, so
                        // restoreBackup follows with both already done.
                        showLoading();
                        pauseGame();
                        state = gson.fromJson(luajson_object, HashMap.class);

                    } catch (Exception e) {
                        e.printStackTrace();
                        state = null;
                    }
                }

                // Called whether or not parsing worked; a null state leads to the error message.
                restoreBackup(state);

            }

            @Override
            public void onFailure() {

                // A cancelled request ends without a message.
                if (!cancelled) {
                    hideLoading();
                    restoreBackup(null);
                }
            }

        };


        // Cancelling hides the window and marks the callback. A later onFailure is then ignored.
        BlockWindow.CancelCallback cancelCallback = new BlockWindow.CancelCallback() {
            public void onCancel() {

                hideLoading();
                callback.setCancelled(true);
            }
        };

        String msg = resources.getString(R.string.loadingBackupText);
        loadingDialog = new BlockWindow(cancelCallback, msg);

        int serial_rpc = 10000;
        int max_retries = 2;

        RequestManager.getInstance().post(RequestManager.getServerUrl(activity) + "/ep.php", url, serial_rpc, max_retries, callback);


    }


    /**
     * Negative indices and indices past the list are ignored. Index 0 continues and closes; any
     * other index restores backups.get(index).
     */
    public void onBackupSelected(int index) {

        if (index < 0)
            return;

        if (index == 0) { // continue
            if (pendingSave) {
                ServiceLocator.getGameController().markSaveNeeded();
            }

            reset();
        } else {
            if (backups == null || index >= backups.size())
                return;

            final HashMap<String, Object> info = backups.get(index);
            if (info.containsKey("localPath")) {

                final String localPath = (String)info.get("localPath");

                showLoading();

                // Local profiles are read off the UI thread, with pauseGame called there first.
                // restoreBackup is then posted to the UI thread with the state read, which may be
                // null.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pauseGame();
                        final HashMap<String, Object> state = saveManager.readProfile(localPath, null);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                restoreBackup(state);
                            }
                        });
                    }
                }).start();

            } else {
                downloadBackup(info);
            }
        }

    }

    @Override
    public void onRestoreSlot(int index) {

        onBackupSelected(index);
    }

    /**
     * Closing without a choice behaves like continue.
     */
    @Override
    public void onDialogClosed() {
        if (pendingSave) {
            ServiceLocator.getGameController().markSaveNeeded();
        }

        reset();
    }

    /**
     * Starts the remote list load again.
     */
    @Override
    public void onRestoreCancelled() {

        loadRemoteBackups();
    }

    /**
     * Called before a chosen backup is read or parsed.
     */
    private void pauseGame() {

        org.cocos2d.g.c.g().p();
    }

}
