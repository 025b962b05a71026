/*
 * Fans each event out to every registered FzObserver, calling the matching method on each in turn.
 * Observers are kept in a BaseObservable, and registration and removal go straight to its set.
 * Because iteration runs over a snapshot, an observer added during a notification misses the
 * notification in progress.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Позволяет другим объектам подписываться и отписываться от событий происходящих в {@code FzView}.
 */
public class FzObservableImpl {
    private BaseObservable<FzObserver> observable;

    public FzObservableImpl() {
        observable = new BaseObservable<FzObserver>();
    }

    public void addObserver(FzObserver observer) {
        observable.addObserver(observer);
    }

    public void removeObserver(FzObserver observer) {
        observable.removeObserver(observer);
    }

    public void onUserReward(String name, int value) {
        // An exception thrown by one observer ends the loop, so observers later in the set do not
        // get this event.
        for (FzObserver e : observable.getObservers()) {
            e.onUserReward(name, value);
        }
    }

    public void onShow() {
        for (FzObserver e : observable.getObservers()) {
            e.onShow();
        }
    }

    public void onHide() {
        for (FzObserver e : observable.getObservers()) {
            e.onHide();
        }
    }

    public void onEventsCountChange(int newCount) {
        for (FzObserver e : observable.getObservers()) {
            e.onEventsCountChange(newCount);
        }
    }

    public void onUserData(String json) {
        for (FzObserver e : observable.getObservers()) {
            e.onUserData(json);
        }
    }
}
