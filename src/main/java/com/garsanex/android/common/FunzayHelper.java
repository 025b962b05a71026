/*
 * Keeps one portal view per activity in a static field and routes every game-to-portal call
 * through its FzController. init starts FzService with settings built from GameValues, lays a
 * full-screen FzView over the activity's content and registers the game as its observer. It then
 * pushes the player's support id, auth token, level and both permission flags. Before init every
 * other method does nothing, except the two flag setters, which also remember their value so that
 * init can apply it later.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.GameValuesProviderBase;
import com.garsanex.android.islandcn.ClientInfo;

/**
 * Connects the game to the Funzay portal: starts the portal's service, lays the portal's view
 * over the game and passes on the player's id, level and payments.
 */
public class FunzayHelper {
    /**
     * Bound to the activity it was created in; init replaces it when the activity differs.
     */
    private static FzView fzView;
    // Whether the game lets the portal show events and notifications now.
    private static boolean pushesAllowed = true;
    private static boolean notificationsAllowed = true;

    /**
     * The portal's settings: every value from GameValuesProviderBase.
     */
    static class GameValues extends GameValuesProviderBase {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The first call in an activity creates the view; later calls only pass the player's data
     * again.
     */
    public static void init(FzObserver game, ClientInfo info) {
        // The stored view's context is compared with this activity by identity. A different
        // activity instance therefore gets a fresh service start, view and observer.
        Activity activity = org.cocos2d.g.c.a;
        if (fzView == null || fzView.getContext() != activity) {
            Intent intent = new Intent(activity, FzService.class);
            // Intent extras must be Parcelable or Serializable, so the Settings object travels in
            // that form under KEY_SETTINGS.
            intent.putExtra("KEY_SETTINGS", new Settings(new GameValues()));
            activity.startService(intent);
            fzView = new FzView(activity);
            // addContentView adds the view on top of the existing content instead of replacing it,
            // filling the whole screen.
            activity.addContentView(fzView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fzView.addObserver(game);
        }
        FzController controller = fzView.getController();
        controller.setSupportId(info.getUserId());
        controller.setSupportExtra(info.getAuthToken());
        controller.setPlayerLevel(info.getLevel());
        // The remembered flags are applied here, so a change made before this view existed is not
        // lost.
        controller.setPushesAllowed(pushesAllowed);
        controller.setNotificationsAllowed(notificationsAllowed);
    }

    /**
     * Null before init.
     */
    public static FzView getFzView() {
        return fzView;
    }

    public static void showFunzay() {
        if (fzView != null) {
            fzView.getController().showFunzay();
        }
    }

    /**
     * type goes to the portal as the order id of the payment, amount as its fee field.
     */
    public static void logPayment(String productId, String currency, Double price, String type, Double amount) {
        if (fzView != null) {
            // savePayment takes the arguments in a different order from logPayment: type moves to
            // second place, and price comes before currency.
            fzView.getController().savePayment(productId, type, price, currency, amount);
        }
    }

    public static void setPlayerLevel(int level) {
        if (fzView != null) {
            fzView.getController().setPlayerLevel(level);
        }
    }

    public static void setPushesAllowed(boolean allowed) {
        pushesAllowed = allowed;
        if (fzView != null) {
            fzView.getController().setPushesAllowed(allowed);
        }
    }

    public static void setNotificationsAllowed(boolean allowed) {
        notificationsAllowed = allowed;
        if (fzView != null) {
            fzView.getController().setNotificationsAllowed(allowed);
        }
    }

    /**
     * Nothing of the portal pops up over a friend's island.
     */
    public static void onVisitStarted() {
        // Goes through the setters so that the flags are also remembered for a view created during
        // the visit.
        setPushesAllowed(false);
        setNotificationsAllowed(false);
    }

    public static void onVisitFinished() {
        setPushesAllowed(true);
        setNotificationsAllowed(true);
    }
}
