/*
 * Collects crash diagnostics and posts them as a URL-encoded form to ServerConfig.serverUrl when
 * installed as an uncaught exception handler. Beforehand, the game feeds it context: onGameStart
 * counts starts and logTexture records texture ids. Both go into the report along with heap
 * figures, session time and the persisted crash count. uncaughtException raises that count, sends
 * the report, then shows an alert and passes the throwable on to the previous default handler.
 */
package com.garsanex.android.islandcn.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Looper;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.events.ServerConfig;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Activity activity;
    /**
     * Captured at construction, so the reporter must be created before it is installed as the
     * default handler. If created afterwards, it would delegate to itself.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Static, so starts are counted across every CrashReporter instance; the flag passed to
     * onGameStart is ignored.
     */
    private static int gameStarts = 0;
    private long startTime;

    /**
     * Grows by one entry per logTexture call, duplicates included, and every entry is written into
     * the report.
     */
    private ArrayList<String> textures = new ArrayList<String>();

    public CrashReporter(Activity activity) {
        this.activity = activity;

        startTime = System.currentTimeMillis();

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private boolean isNetworkAvailable() {
        boolean result = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Any exception, including a null NetworkInfo when no network is active, yields false.
            result = networkInfo.isConnectedOrConnecting();
        } catch ( Exception ignored ) {}

        return result;
    }

    public void onGameStart(boolean b) {
        gameStarts++;
    }

    public void logTexture( String textureId ) {
        textures.add(textureId);
    }

    public void sendCrashReport(Throwable throwable) {
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        int totalCrashes = prefs.getInt("totalCrashes", 0);

        // When offline, the report is dropped rather than queued; only the crash count survives in
        // preferences.
        if (!isNetworkAvailable())
            return;

        StackTraceElement[] stack = throwable.getStackTrace();

        String trace = "";
        // The trace is built by concatenating throwable.toString with one indented line per stack
        // frame.
        trace += throwable.toString() + "\n\n";
        trace += "--------- Stack trace ---------\n\n";
        for (int i = 0; i < stack.length; i++) {
            trace += "    " + stack[i].toString() + "\n";
        }
        trace += "-------------------------------\n\n";

        // append the cause and its stack trace, if any
        trace += "--------- Cause ---------\n\n";
        // Only the direct cause is listed, and the Cause header is written even when there is no
        // cause.
        Throwable cause = throwable.getCause();
        if(cause != null) {
            trace += cause.toString() + "\n\n";
            stack = cause.getStackTrace();
            for(int i = 0; i < stack.length; i++) {
                trace += "    " + stack[i].toString() + "\n";
            }
        }
        trace += "-------------------------------\n\n";

        try {
            String data = URLEncoder.encode(trace, "UTF-8");


            PackageInfo pinfo;
            // Stays -1 if the package lookup fails, and the report is still sent.
            int versionCode=-1;
            try {
                pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            StringBuilder info = new StringBuilder();
            info.append("totalCrashes=")
                    .append( totalCrashes )
                    .append("\n");
            info.append("sessionTime=")
                    .append( System.currentTimeMillis() - startTime )
                    .append("\n");
            info.append("textures:");
            for ( String texture: textures) {
                info.append( texture ).append(";");
            }
            info.append("\n");
            info.append("gameStarted=")
                    .append( gameStarts )
                    .append("\n");
            info.append("native size: ")
                    .append( Debug.getNativeHeapSize() )
                    .append("\n");
            info.append("native allocated size: ")
                    .append( Debug.getNativeHeapAllocatedSize() )
                    .append("\n");
            info.append("native free size: ")
                    .append( Debug.getNativeHeapFreeSize() )
                    .append("\n");
            info.append("Heap size: ")
                    .append( Runtime.getRuntime().totalMemory() )
                    .append("\n");


            String information = URLEncoder.encode( info.toString(), "UTF-8");


            String state = null;
            // The save state is built only after at least one game start. Any failure while
            // building or serializing it just leaves the save field out.
            if ( gameStarts> 0 ) {
                try {
                    HashMap<String, Object> gameState = ServiceLocator.getGameController().buildSaveState();
                    StringBuilder sb = new StringBuilder();
                    com.google.gson.Gson jsonTool = new com.google.gson.Gson();
                    sb.setLength(0);
                    sb.append(jsonTool.toJson(gameState));
                    state = URLEncoder.encode( sb.toString(), "UTF-8");
                } catch (Exception e) {
                }
            }



            //obtain request
            StringBuilder request = new StringBuilder(200);
            // The body has the shape crashReport&vercode=..&data=..&info=.. with an optional
            // &save=... Each value is URL-encoded as UTF-8, a charset every Java platform must
            // support.
            request.append("crashReport");
            request.append("&vercode=").append(versionCode);
            request.append("&data=").append(data);
            request.append("&info=").append(information);
            if (state != null)
                request.append("&save=").append(state);


            RequestManager.getInstance().post(ServerConfig.serverUrl, request.toString(), 0, 0, null);
        } catch (UnsupportedEncodingException e) {
        }

    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        IslandGameManager.saveLocked = true;
        //--------------------------- увеличиваем количество креш
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        int i_totalCrashes = prefs.getInt("totalCrashes", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("totalCrashes", i_totalCrashes + 1);
        // commit writes synchronously, so sendCrashReport reads the new value: after two earlier
        // crashes, the report shows totalCrashes=3.
        editor.commit();
        //--------------------------

        throwable.printStackTrace();

        sendCrashReport(throwable);

        // On the main thread the previous handler runs at once, before the alert. On other threads
        // it runs only when the alert's OK button is clicked.
        if(Looper.getMainLooper().getThread() == thread)
            defaultHandler.uncaughtException(thread, throwable);

        // Out-of-memory errors get the not_enough_memory_msg text, and every other throwable gets
        // app_crash.
        if(throwable instanceof OutOfMemoryError)
            AlertDialogHelper.show(activity.getString(R.string.warningTitleText), IslandGameManager.localizeId(R.string.not_enough_memory_msg), activity.getString(R.string.buttonOkText), new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            });
        else
            AlertDialogHelper.show(activity.getString(R.string.warningTitleText), IslandGameManager.localizeId(R.string.app_crash), activity.getString(R.string.buttonOkText), new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            });
    }
}
