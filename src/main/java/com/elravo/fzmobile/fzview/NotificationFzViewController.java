/*
 * Shows queued notification pages one at a time as a strip that slides down from the top of the
 * view, stays for three seconds and slides back. A single animator thread, started in the
 * constructor, takes each URI and waits for permission through a semaphore. It then loads the page
 * and blocks on a latch until a helper thread has run the show, hold and hide phases, or the load
 * has failed. The animation phases only update showPercent and request layout, and layout turns
 * showPercent into a negative top margin. onDetachedFromWindow stops the animator by clearing
 * alive and interrupting it.
 */
package com.elravo.fzmobile.fzview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.fzmobile.R;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.webview.AjaxLoadCallback;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.fzmobile.webview.PageLoadCallback;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

class NotificationFzViewController extends BaseFzViewController implements JSWebViewListener {
    public static final String WELCOME_PATH = "/notifications/welcome";
    private static final long NOTIFICATION_SHOW_TIME_MSEC = 300;
    private static final long NOTIFICATION_HIDE_TIME_MSEC = 300;
    private static final long NOTIFICATION_VISIBILITY_TIME_MSEC = 3000;
    private static final float NOTIFICATION_HEIGHT_DPI = 50;
    /**
     * Fraction of the strip that is shown, from 0 (hidden) to 1 (fully shown). The animation
     * thread writes it and layout reads it.
     */
    private volatile float showPercent;
    private volatile boolean alive;
    private LinkedBlockingQueue<URI> notifications;
    /**
     * Starts with no permits, so nothing is shown until setNotificationsAllowed(true).
     */
    private final Semaphore allowedSemaphore;

    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    URI uri = notifications.take();
                    // The URI is taken before the permit, so while notifications are not allowed
                    // the animator holds this URI and waits here.
                    allowedSemaphore.acquire();
                    final CountDownLatch latch = new CountDownLatch(1);
                    loadUrlToWebView(uri, new PageLoadCallback() {
                        @Override
                        public void onLoadSuccess() {
                            // The animation runs on its own thread so the load callback returns at
                            // once. The finally block releases the animator even when the phases
                            // are interrupted.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        presentNotification();
                                        Thread.sleep(NOTIFICATION_VISIBILITY_TIME_MSEC);
                                        hideNotification();
                                    } catch (InterruptedException e) {

                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void onLoadFailure() {
                            latch.countDown();
                        }
                    });
                    latch.await(); //wait until the notification is shown and hidden before taking the next one
                } catch (InterruptedException e) {
                    // An interrupt while alive only abandons the current item, and the loop goes
                    // on to the next one; after onDetachedFromWindow the thread ends.
                    if (!alive) return;
                }
            }
        }
    };
    private final Thread animatorThread;

    public NotificationFzViewController(FzView fzView) {
        super(fzView);
        showPercent = 0.0f;
        alive = true;
        notifications = new LinkedBlockingQueue<URI>();
        allowedSemaphore = new Semaphore(0);
        animatorThread = new Thread(animator);
        animatorThread.start();
    }

    public void setNotificationsAllowed(boolean allowed) {
        if (allowed) {
            // Draining first keeps the count from overflowing, and Integer.MAX_VALUE permits mean
            // acquire in practice never blocks. Disallowing drains to zero, so the next acquire
            // blocks.
            allowedSemaphore.drainPermits();
            allowedSemaphore.release(Integer.MAX_VALUE);
        } else {
            allowedSemaphore.drainPermits();
        }
    }

    void onDetachedFromWindow() {
        // alive must be false before the interrupt, because the animator's catch reads it to
        // decide whether to exit.
        alive = false;
        animatorThread.interrupt();
    }

    void layout() {
        Resources res = getContext().getResources();
        float density = res.getDisplayMetrics().density;
        float screenWidth = getFzView().getWidth();
        float popupHeight = NOTIFICATION_HEIGHT_DPI * density;
        // With density 2 the strip is 100 px high. showPercent 0 gives a margin of -101 (fully
        // above the view), 0.5 gives -51, and 1 gives -1.
        float marginTop = -popupHeight * (1 - showPercent) - 1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) screenWidth, (int) popupHeight);
        params.setMargins(0, (int) marginTop, 0, 0);
        getWebView().setLayoutParams(params);
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewNotification;
    }

    public void addNotificationToQueue(URI notificationUri) {
        // The queue is unbounded, so offer always accepts.
        notifications.offer(notificationUri);
    }

    private void presentNotification() throws InterruptedException {
        final long startTimeMsec = System.currentTimeMillis();
        long finishTimeMsec = startTimeMsec + NOTIFICATION_SHOW_TIME_MSEC;
        long currentTimeMsec = startTimeMsec;
        // Steps about every 20 ms, and showPercent is the elapsed fraction of 300 ms; 150 ms in
        // gives 0.5. The UI step makes the web view visible and resumes it the first time it finds
        // it hidden.
        while (currentTimeMsec < finishTimeMsec) {
            DeviceInfo.sleep(20);
            showPercent = (float) (currentTimeMsec - startTimeMsec) / (finishTimeMsec - startTimeMsec);
            currentTimeMsec = System.currentTimeMillis();
            // Checked on every frame so that detaching ends the animation promptly; the exception
            // reaches the helper thread's catch.
            if (!alive) throw new InterruptedException();
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webView = getWebView();
                    if (webView.getVisibility() != View.VISIBLE)  {
                        webView.setVisibility(View.VISIBLE);
                        resumeWebView();
                    }
                    webView.requestLayout();
                }
            });
        }
    }

    private void hideNotification() throws InterruptedException {
        final long startTimeMsec = System.currentTimeMillis();
        long finishTimeMsec = startTimeMsec + NOTIFICATION_HIDE_TIME_MSEC;
        long currentTimeMsec = startTimeMsec;
        while (currentTimeMsec < finishTimeMsec) {
            DeviceInfo.sleep(20);
            // Mirrors the show phase, counting down from 1 toward 0 over 300 ms.
            showPercent = 1 - (float) (currentTimeMsec - startTimeMsec) / (finishTimeMsec - startTimeMsec);
            currentTimeMsec = System.currentTimeMillis();
            if (!alive) throw new InterruptedException();
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().requestLayout();
                }
            });
        }
        // Only when no other notification is waiting is the view blanked, hidden and paused;
        // otherwise it stays live for the next one.
        if (notifications.size() == 0) {
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webView = getWebView();
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.INVISIBLE);
                    webView.requestLayout();
                    pauseWebView();
                }
            });
        }
    }

    private void loadUrlToWebView(final URI uri, final AjaxLoadCallback pageLoadCallback) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrlWithAjax(uri, pageLoadCallback);
            }
        });
    }

    @Override
    public void onPageFinished(JSWebView jsWebView, String url) {

    }

    @Override
    public void onPageStarted(JSWebView jsWebView, String url, Bitmap favicon) {

    }

    @Override
    public void onErrorOccured(JSWebView jsWebView, String url, int code) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed load is replaced with an empty page so that no error content appears in
                // the strip.
                getWebView().loadData("<html><body></body></html>", "text/html", "utf-8");
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
