// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCDirector.
package org.cocos2d.g;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

/**
 * The director. Its frame clock runs on the main Looper (so Robolectric's clock drives it): each
 * frame runs the queued events, then, unless paused, the scheduler and the actions, then visits the
 * running scene. Nothing is rendered; d_3 is a GL10 whose calls do nothing and return 0.
 */
public class c {
    /** The Activity the GL view was attached in. */
    public static Activity a;
    public static GL10 d_3 = (GL10) Proxy.newProxyInstance(c.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "GL10 (no-op)";
                    default:
                        if (type == boolean.class) {
                            return false;
                        }
                        if (type == int.class) {
                            return 0;
                        }
                        if (type == float.class) {
                            return 0f;
                        }
                        // Other return types, such as glGetString's String, give null here, where
                        // a real GL10 returns the driver's value.
                        return null;
                }
            });

    /** Milliseconds between frames (30 frames a second). */
    static final long FRAME_MS = 33;

    private static c shared;

    private final org.cocos2d.l.g winSize = org.cocos2d.l.g.a(480, 320);
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
    private org.cocos2d.opengl.d view;
    private org.cocos2d.e.d running;
    private boolean paused;
    private Handler handler;
    private long lastFrame;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, FRAME_MS);
            long now = SystemClock.uptimeMillis();
            float dt = Math.max(0, now - lastFrame) / 1000f;
            lastFrame = now;
            mainLoop(dt);
        }
    };

    /**
     * Each call also starts the frame loop when it is not pending, so just asking for the director
     * starts frames; cocos2d's sharedDirector only returns the instance.
     */
    public static synchronized c g() {
        if (shared == null) {
            shared = new c();
        }
        shared.startClock();
        return shared;
    }

    /** (Re)starts the frame loop when it is not pending, e.g. after a test reset the main Looper. */
    private void startClock() {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            return;
        }
        if (handler == null) {
            handler = new Handler(main);
        }
        if (!handler.hasCallbacks(frame)) {
            lastFrame = SystemClock.uptimeMillis();
            handler.postDelayed(frame, FRAME_MS);
        }
    }

    private void mainLoop(float dt) {
        for (int n = events.size(); n > 0; n--) {
            Runnable r = events.poll();
            if (r == null) {
                break;
            }
            r.run();
        }
        if (!paused) {
            org.cocos2d.a.d_2.a().tick(dt);
            g.tickActions(dt);
        }
        if (running != null) {
            running.visit(d_3);
        }
    }

    /** Runs r on the game thread at the next frame, after the events queued before it. */
    public void queueEvent(Runnable r) {
        events.add(r);
    }

    /**
     * Makes scene the running scene (for the launcher; the game itself never switches scenes). The
     * previous scene gets onExit and cleanup; the new one gets onEnter.
     */
    public void runWithScene(org.cocos2d.e.d scene) {
        org.cocos2d.e.d old = running;
        if (old == scene) {
            return;
        }
        running = scene;
        if (old != null) {
            old.onExit();
            old.cleanup();
        }
        if (scene != null) {
            scene.onEnter();
        }
    }

    public Activity b() {
        return a;
    }

    /** Attaches the GL view; its Activity becomes a. */
    public void a(org.cocos2d.opengl.d glView) {
        view = glView;
        Context context = glView.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            a = (Activity) context;
        }
    }

    public org.cocos2d.opengl.d d() {
        return view;
    }

    public org.cocos2d.e.d e() {
        return running;
    }

    /** Window size (a copy); 480 x 320 until the view reports its size. */
    public org.cocos2d.l.g h() {
        return org.cocos2d.l.g.a(winSize.a, winSize.b);
    }

    /** Window size, the live object. */
    public org.cocos2d.l.g i() {
        return winSize;
    }

    /** Display size in pixels (the same as the window size here). */
    public org.cocos2d.l.g j() {
        return org.cocos2d.l.g.a(winSize.a, winSize.b);
    }

    public void a(int w, int h) {
        winSize.a = w;
        winSize.b = h;
    }

    /** convertToGL: screen (y down) to GL (y up) coordinates. */
    public void a(float x, float y, org.cocos2d.l.e out) {
        out.a = x;
        out.b = winSize.b - y;
    }

    /** Pauses the scheduler and the actions; queued events still run and the scene is visited. */
    public void p() {
        paused = true;
    }

    public void q() {
        paused = false;
    }

    public void a(int value) {
    }

    public void b(GL10 gl, boolean on) {
    }
}
