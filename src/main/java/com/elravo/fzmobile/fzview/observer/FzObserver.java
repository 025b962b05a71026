package com.elravo.fzmobile.fzview.observer;

/**
 * Позволяет быть уведомлёну о событиях происходящих внутри {@code FzView}.
 */
public interface FzObserver {
    /**
     * Called on whichever thread invokes the matching FzObservableImpl method.
     */
    void onUserReward(String name, int value);

    void onShow();

    void onHide();

    void onEventsCountChange(int newCount);

    void onUserData(String json);
}
