/*
 * Translates the game's busy states into the portal's two switches on FunzayHelper, which are
 * remembered even before the portal view exists.
 */
package com.garsanex.android.common;

/**
 * Keeps the portal's overlays from popping up while the player places a building or visits an
 * island. The flag holds back the portal's events, the notifications switch its notifications.
 */
public class NotificationGate {
    public static void setFlag(boolean busy) {
        // Inverted: busy true turns the portal's events off.
        FunzayHelper.setPushesAllowed(!busy);
    }

    public static void disallowNotifications() {
        FunzayHelper.setNotificationsAllowed(false);
    }

    public static void allowNotifications() {
        FunzayHelper.setNotificationsAllowed(true);
    }
}
