/*
 * Starts the game in one chain. onCreate installs the crash handler, wires the services into
 * ServiceLocator and shows a loading scene. loadStep then loads one atlas per run and, after the
 * last one, creates billing, the game manager and the island scene. gameManager stays null until
 * that final run, and gameStarted is set only at its end. Every lifecycle and key callback checks
 * gameStarted first, so callbacks that arrive while loading leave the game alone. Pause saves the
 * game, destroy ends the session, and activity results go to billing before anyone else.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.common.AdManager;
import com.garsanex.android.common.EncryptedAssetLoader;
import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.events.QuestActionHandler;
import com.garsanex.android.islandcn.events.RecalcActionHandler;
import com.garsanex.android.islandcn.events.ResendStatRequestActionHandler;
import com.garsanex.android.islandcn.events.ResetFlagsActionHandler;
import com.garsanex.android.islandcn.events.ResetTimeCheatActionHandler;
import com.garsanex.android.islandcn.graphics.DisplaySetup;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.Facebook3;
import com.garsanex.android.islandcn.util.AnalyticsWrapper;
import com.garsanex.android.islandcn.util.CrashReporter;
import com.garsanex.offerwall.OfferWall;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The game's activity. It starts the game: it makes itself the director's activity, sets up the
 * display, the services and the game manager, shows a loading scene while the sprite atlases load
 * and the island scene is built, then loads the saved game (or starts a new one) and shows the
 * island. It hands the Android lifecycle on to the game, opens the data files (through its
 * EncryptedAssetLoader), hands out the billing service and the hash of the package signature
 * that signs every server request.
 */
public class IslandActivity extends Activity {
    protected EncryptedAssetLoader resourceManager;
    private CrashReporter crashReporter;
    private IslandGameManager gameManager;
    /**
     * Set once the island is shown; pause and resume reach the game only from then on, and while a
     * game is loaded (not while the restore window waits for the player's choice).
     */
    private boolean gameStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.cocos2d.g.c.a = this;

        crashReporter = new CrashReporter(this);
        // Installed before the rest of setup, so an exception in any later step reaches the crash
        // reporter.
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

        resourceManager = new EncryptedAssetLoader(this);

        DisplaySetup displaySetup = new DisplaySetup(this);
        ServiceLocator.setResourceCache(displaySetup);
        // The settings the player and the game read before a map is loaded; each map sets its own.
        ConfigStore config = new ConfigStore(this, "config/config.plist", 2018516042L);
        // One ConfigStore answers both as fallback and as value provider.
        ServiceLocator.setFallbackProvider(config);
        ServiceLocator.setValueProvider(config);

        // Must be created before the next line, which reads the user id through
        // RequestManager.getInstance().
        new RequestManager(this);
        OfferWall.init(this, "YOUR_OFFERWALL_APP_ID", "YOUR_REQUEST_SECRET", RequestManager.getInstance().getUserId(), true);
        Facebook3.onCreate(savedInstanceState);
        AnalyticsWrapper.init(this);
        AdManager.startChartboost(this);

        ActionManager actions = ActionManager.getInstance();
        actions.register(new QuestActionHandler());
        actions.register(new RecalcActionHandler());
        actions.register(new ResendStatRequestActionHandler());
        actions.register(new ResetFlagsActionHandler());
        actions.register(new ResetTimeCheatActionHandler());

        // Listed up front, because the progress bar needs the step count when it is built.
        final ArrayList<String> atlases = new ArrayList<String>();
        listAtlases("atlases", atlases);

        // One step for each atlas and two for building the island scene.
        org.cocos2d.e.d loadingScene = new org.cocos2d.e.d();
        // With 10 atlases, for example, the bar has 12 steps.
        ProgressBarNode progressBar = new ProgressBarNode(atlases.size() + 2);
        org.cocos2d.l.g size = org.cocos2d.g.c.g().h();
        progressBar.setPosition(size.a / 2, size.b / 2);
        loadingScene.addChild(progressBar);
        org.cocos2d.g.c.g().runWithScene(loadingScene);

        // Each step runs in its own frame, so the loading scene shows the progress.
        loadStep(atlases, 0);
    }

    /** Every atlas plist under the folder and its subfolders. */
    private void listAtlases(String folder, ArrayList<String> out) {
        try {
            for (String name : getAssets().list(folder)) {
                String path = folder + "/" + name;
                // A name with a dot counts as a file and one without as a folder. For example,
                // "ui/buttons.plist" is added, "ui" is searched in turn, and "ui/buttons.png" is
                // skipped.
                if (name.endsWith(".plist"))
                    out.add(path);
                else if (name.indexOf('.') < 0)
                    listAtlases(path, out);
            }
        } catch (IOException e) {
            // A folder that can't be listed is skipped; atlases already found stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Each run handles one index and schedules the next, so atlases load in list order. The run
     * whose index equals the list size builds the game. With 3 atlases, runs 0, 1 and 2 load them
     * and run 3 finishes the setup.
     */
    private void loadStep(final ArrayList<String> atlases, final int index) {
        org.cocos2d.g.c.g().d().a(new Runnable() {
            @Override
            public void run() {
                if (index < atlases.size()) {
                    org.cocos2d.g.l.a().addSpriteFrames(atlases.get(index));
                    // One notification per atlas loaded.
                    NotificationCenter.getInstance().postNotification("NotifyProgressChanged", null, null);
                    loadStep(atlases, index + 1);
                } else {
                    // Billing hands over the purchases paid while the game was closed once its
                    // setup ends (a later step); the game that takes them is loaded by then.
                    new PurchaseManager(IslandActivity.this, new Handler());
                    gameManager = new IslandGameManager();
                    // Registered before the scene is built, so code that reaches the game through
                    // ServiceLocator finds it.
                    ServiceLocator.setGameController(gameManager);
                    IslandScene scene = new IslandScene();
                    // May leave no game loaded, which is why the next check and the lifecycle
                    // callbacks ask isGameLoaded().
                    gameManager.onResumeSave();
                    // As after a restore (BackupController), the loaded island gets its wonder
                    // quests and treasure maps checked.
                    if (gameManager.isGameLoaded())
                        gameManager.onIslandReady();
                    org.cocos2d.g.c.g().runWithScene(scene);
                    crashReporter.onGameStart(true);
                    // Set last: until here gameManager may be null, and the checks on this flag
                    // keep onResume, onPause, onDestroy and onKeyDown from touching it.
                    gameStarted = true;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Facebook3.onStart();
        AdManager.onActivityStart(this);
        AnalyticsWrapper.startSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Facebook3.onStop();
        AdManager.onActivityStop(this);
        AnalyticsWrapper.endSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        org.cocos2d.g.c.g().q();
        AdManager.onActivityResume(this);
        if (FunzayHelper.getFzView() != null)
            FunzayHelper.getFzView().onResume();
        if (gameStarted && gameManager.isGameLoaded())
            gameManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The game is saved and its notifications scheduled before the engine call at the end of
        // this method.
        if (gameStarted && gameManager.isGameLoaded()) {
            gameManager.saveGame();
            gameManager.scheduleNotifications();
        }
        if (FunzayHelper.getFzView() != null)
            FunzayHelper.getFzView().onPause();
        org.cocos2d.g.c.g().p();
    }

    @Override
    protected void onDestroy() {
        if (gameStarted) {
            // The session that onResumeSave started ends with the activity.
            gameManager.stopNotifications();
            gameManager.saveAndRelease();
        }
        // Done outside the gameStarted check, so billing is disposed whenever getInstance()
        // returns one.
        if (PurchaseManager.getInstance() != null)
            PurchaseManager.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The game sees the key first. When it reports the key handled, the default handling, such
        // as Back finishing the activity, is skipped.
        if (gameStarted && gameManager.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseManager purchases = PurchaseManager.getInstance();
        // A result the billing helper handles stops here; super, Facebook and the overlay view see
        // only the rest.
        if (purchases != null && purchases.getHelper() != null
                && purchases.getHelper().handleActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
        Facebook3.onActivityResult(requestCode, resultCode, data);
        if (FunzayHelper.getFzView() != null)
            FunzayHelper.getFzView().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Facebook3.onSaveInstanceState(outState);
    }

    /** Null until the activity has created its loader; data files then can't be read. */
    public EncryptedAssetLoader getResourceManager() {
        return resourceManager;
    }

    public PurchaseManager getBillingService() {
        return PurchaseManager.getInstance();
    }

    /** The hash of the first certificate the package is signed with, 0 when it has none. */
    public int getSceneIndex() {
        try {
            // Signatures are filled in only because GET_SIGNATURES is requested.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0)
                return info.signatures[0].hashCode();
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A missing package and an empty signature list both give 0.
        return 0;
    }
}
