/*
 * Drives the game under Robolectric for tests. start() picks a loopback port, writes the server
 * address into the game's preferences, starts GameServer on it, makes AsyncTask work run inline,
 * registers the two bindable services, and only then sets up IslandActivity. After that, run()
 * moves the main looper on in slices of at most 100 ms and hands out started-service intents, and
 * runUntil, tap and tapButton are built on it. The inspection methods walk the visible node tree
 * of the running scene, reading private text, enabled, texture and frame fields by reflection, and
 * Robolectric's list of shown dialogs. stop() goes last: it cancels open dialogs before it tears
 * down the activity, the service and the server.
 */
package com.garsanex.android.islandcn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.service.FzService;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.server.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part of a game run under Robolectric: it starts the stand-in game server, launches
 * IslandActivity as the system would, runs the game clock, and tells what the player sees (the
 * running scene's labels, buttons and HUD images, and the texts of the open dialogs).
 */
public class GameHost {
    public GameServer server;
    public ActivityController<IslandActivity> controller;
    public IslandActivity activity;
    /** The portal's service, which the game starts and binds (Robolectric itself runs no service). */
    private ServiceController<FzService> fzService;
    /**
     * Raised by one for each intent delivered, so every startCommand gets a fresh id, counting
     * from 1.
     */
    private int startId;

    /**
     * The stand-in server's loopback port: a free one, picked once per JVM so that runs side by
     * side do not meet, unless set before the first start (Start sets it from -Dserver.port).
     */
    public static int port;

    /**
     * The order of steps matters: the port and the preference must be in place before setup()
     * reads server_url, and both bindings must be registered before the activity binds them.
     */
    public static GameHost start() throws Exception {
        GameHost host = new GameHost();
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 means not chosen yet; binding to 0 lets the system pick a free port, which is
        // read and then released when the socket closes, before GameServer opens it.
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        // The game's setting server_url points at the server's port before the game reads it.
        String url = app.getString(R.string.server_url).replaceFirst(":\\d+$", "") + ":" + port;
        // The trailing ":digits" is dropped and the chosen port appended: a value ending ":8080"
        // with port 54321 ends ":54321", and a value without a port just gets ":54321" added;
        // commit() writes the value before start() goes on.
        app.getSharedPreferences("ApplicationPrefsFile", 0).edit().putString("server_url", url).commit();
        host.server = GameServer.start(url);
        // The game's requests through AsyncTask run at once, so their replies wait in the main
        // looper for run(): no test waits for them in real time.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The services the game binds: the portal's, and the one that shares the device id.
        host.fzService = Robolectric.buildService(FzService.class).create();
        // Registering the intent with the created service's binder means a later bindService with
        // an equal intent receives that binder, so the game's intent must match this one.
        Intent fzIntent = new Intent(app, FzService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(fzIntent, fzIntent.getComponent(),
                host.fzService.get().onBind(fzIntent));
        // The device-id service is matched by its action together with its class; its controller
        // is not kept, so stop() never destroys it.
        Intent udidIntent = new Intent(FzUDID_service.FZUDID_GET_ACTION).setClass(app, FzUDID_service.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(udidIntent, udidIntent.getComponent(),
                Robolectric.buildService(FzUDID_service.class, udidIntent).create().get().onBind(udidIntent));
        // setup() drives the activity through create, start and resume, so the game has read its
        // settings and bound its services when start() returns.
        host.controller = Robolectric.buildActivity(IslandActivity.class).setup();
        host.activity = host.controller.get();
        return host;
    }

    public void stop() {
        // Windows left open are closed first, as the back key closes them: their cancel and
        // dismiss listeners clear the static "one window at a time" flags, which would otherwise
        // keep the next test's windows from opening.
        for (int i = 0; i < 5 && !dialogs().isEmpty(); i++) {
            for (Dialog dialog : dialogs())
                dialog.cancel();
            run(0.5);
        }
        // Teardown runs in the reverse of start: the activity first, then the portal's service,
        // then the server.
        if (controller != null)
            controller.pause().stop().destroy();
        if (fzService != null)
            fzService.destroy();
        if (server != null)
            server.stop();
    }

    /** Runs the main looper, and with it the game's frame clock, for the given time. */
    public void run(double seconds) {
        // Time is cut into slices: run(0.25) idles 100, 100, then 50 ms, delivering started
        // services after each; the cast truncates, so anything under 0.001 s becomes 0 ms and does
        // nothing.
        for (long ms = (long) (seconds * 1000); ms > 0; ms -= 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
            deliverStartedServices();
        }
    }

    /**
     * Runs the game in steps of 0.1 s until the condition holds, for at most the given game time,
     * but for at least 10 s of real time: server replies arrive on the network threads by the
     * wall clock (java.time is not on Robolectric's clock). Returns the condition.
     */
    public boolean runUntil(java.util.function.BooleanSupplier condition, double maxSeconds) {
        long start = java.time.Instant.now().toEpochMilli();
        // The loop goes on while the condition is false and either fewer than maxSeconds × 10
        // steps have run or less than 10 s of real time has passed: with maxSeconds 2, the 20
        // steps may end after 1 s, and steps continue until 10 s of real time.
        for (int i = 0; !condition.getAsBoolean()
                && (i < maxSeconds * 10 || java.time.Instant.now().toEpochMilli() - start < 10000); i++)
            run(0.1);
        // The condition is checked once more, so the result reflects the state after the last
        // step.
        return condition.getAsBoolean();
    }

    /** Hands the intents the game started the portal's service with to that service. */
    private void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every intent started since the last call; intents for other components are taken
        // off the queue and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents without a component are skipped, so only explicit starts of FzService reach
            // it.
            if (intent.getComponent() != null && FzService.class.getName().equals(intent.getComponent().getClassName()))
                fzService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** A tap on the game's view at a point of the window in GL coordinates (y up), as a finger would. */
    public void tap(float x, float y) {
        View view = org.cocos2d.g.c.g().d();
        // The y is flipped against the size's b component: with b of 480, a y of 100 becomes 380
        // counted from the top.
        float screenY = org.cocos2d.g.c.g().h().b - y;
        long down = SystemClock.uptimeMillis();
        // Both events carry the same down time, so they form one gesture; the 0.1 s between them
        // lets the game see the press before the release, and the 0.5 s after lets it react.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, screenY, 0));
        run(0.1);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, screenY, 0));
        run(0.5);
    }

    /**
     * Taps the HUD button centred at the point once it takes taps: the bottom menu switches its
     * buttons back on 700 ms after a window closed, by the wall clock, so this waits for that in
     * real time (at most 20 s of it, for a slow machine), while the game's clock moves little.
     */
    public void tapButton(float x, float y) throws Exception {
        org.cocos2d.f.b button = null;
        // A button matches when its centre is within 2 units on each axis; if several match, the
        // last one in tree order wins.
        for (org.cocos2d.f.b item : find(org.cocos2d.f.b.class)) {
            float[] at = center(item);
            if (Math.abs(at[0] - x) < 2 && Math.abs(at[1] - y) < 2)
                button = item;
        }
        if (button == null)
            throw new AssertionError("no button at " + x + ", " + y + "\n" + describe());
        // getDeclaredField looks only at this class, so the field must be declared on it and not
        // on a superclass.
        Field enabled = org.cocos2d.f.b.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // Each round sleeps 20 ms of real time and runs 0.02 s of game time; after 20 s the tap is
        // made anyway, even while the button is still off.
        for (long end = System.nanoTime() + 20000000000L; !enabled.getBoolean(button) && System.nanoTime() < end; ) {
            Thread.sleep(20);
            run(0.02);
        }
        tap(x, y);
    }

    public org.cocos2d.g.g scene() {
        return org.cocos2d.g.c.g().e();
    }

    /** The texts of the visible labels of the running scene. */
    public List<String> labels() {
        ArrayList<String> out = new ArrayList<String>();
        collectLabels(scene(), out);
        return out;
    }

    private static void collectLabels(org.cocos2d.g.g node, List<String> out) {
        // An invisible node hides its whole subtree, so its children are not visited; output is
        // depth-first, parent before children, and texts that are only whitespace are dropped.
        if (node == null || !node.getVisible())
            return;
        String text = labelText(node);
        if (text != null && text.trim().length() > 0)
            out.add(text);
        for (org.cocos2d.g.g child : node.getChildren())
            collectLabels(child, out);
    }

    /** The visible nodes of the given class in the running scene. */
    public <T> List<T> find(Class<T> type) {
        ArrayList<T> out = new ArrayList<T>();
        collect(scene(), type, out);
        return out;
    }

    private static <T> void collect(org.cocos2d.g.g node, Class<T> type, List<T> out) {
        // Same pruning as collectLabels: nodes under an invisible parent are never returned, even
        // if they are visible themselves.
        if (node == null || !node.getVisible())
            return;
        if (type.isInstance(node))
            out.add(type.cast(node));
        for (org.cocos2d.g.g child : node.getChildren())
            collect(child, type, out);
    }

    /** The visible sprites of the running scene whose image (frame or texture name) starts with the prefix. */
    public List<org.cocos2d.g.j> sprites(String prefix) {
        // The name map is built once and shared by every sprite, since imageNames reads it by
        // reflection on each call; a sprite with no known name gives "", so it matches only an
        // empty prefix.
        Map<Object, String> names = imageNames();
        ArrayList<org.cocos2d.g.j> out = new ArrayList<org.cocos2d.g.j>();
        for (org.cocos2d.g.j sprite : find(org.cocos2d.g.j.class))
            if (imageOf(sprite, names).startsWith(prefix))
                out.add(sprite);
        return out;
    }

    /** The dialogs on screen. */
    public List<Dialog> dialogs() {
        ArrayList<Dialog> out = new ArrayList<Dialog>();
        // Only dialogs still showing are kept, so dismissed ones drop out of the result.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                out.add(dialog);
        return out;
    }

    /** The texts of a dialog's visible text views; buttons in brackets. */
    public static List<String> texts(Dialog dialog) {
        ArrayList<String> out = new ArrayList<String>();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // Invisible and gone views prune their subtree; Button is a TextView, so it passes the
        // first test and is bracketed: "OK" becomes "[OK]".
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (text.length() > 0)
                out.add(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), out);
        }
    }

    /** What the player sees, as text: the scene's nodes that show something, then the dialogs. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        org.cocos2d.g.g scene = scene();
        org.cocos2d.l.g size = org.cocos2d.g.c.g().h();
        sb.append("Scene ").append(scene == null ? "none" : scene.getClass().getSimpleName())
                .append(" (").append((int) size.a).append(" x ").append((int) size.b).append(")\n");
        // Depth 1 indents the scene's nodes under the Scene line; the name map is built once for
        // the whole walk.
        describe(scene, 1, false, imageNames(), sb);
        for (Dialog dialog : dialogs()) {
            sb.append("Dialog ").append(dialog.getClass().getSimpleName()).append('\n');
            for (String text : texts(dialog))
                sb.append("  ").append(text.replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    private static void describe(org.cocos2d.g.g node, int depth, boolean inMap, Map<Object, String> names, StringBuilder sb) {
        // Labels print and stop, buttons print their image and then their other children, game
        // classes print their simple name and indent their children one level deeper, other
        // sprites print as images only outside the map, and any other node prints nothing but
        // passes its children on at the same depth.
        if (node == null || !node.getVisible())
            return;
        String indent = "  ".repeat(depth);
        String text = labelText(node);
        float[] at = center(node);
        String where = " at (" + Math.round(at[0]) + ", " + Math.round(at[1]) + ")";
        String cls = node.getClass().getName();
        // A game class is one in the com.garsanex. packages that is not anonymous.
        boolean game = cls.startsWith("com.garsanex.") && !node.getClass().isAnonymousClass();
        if (text != null) {
            if (text.trim().length() > 0)
                sb.append(indent).append("label \"").append(text).append('"').append(where).append('\n');
            // Returns even for an empty label, so a label's children are never described.
            return;
        }
        if (node instanceof org.cocos2d.f.b) {
            sb.append(indent).append("button ").append(imageOf(node, names)).append(where).append('\n');
            // Its first visible child is the image of its state; the rest (bars, labels) follow.
            boolean image = true;
            for (org.cocos2d.g.g child : node.getChildren()) {
                if (image && child.getVisible())
                    image = false;
                else
                    describe(child, depth + 1, inMap, names, sb);
            }
            return;
        }
        if (game) {
            sb.append(indent).append(node.getClass().getSimpleName());
            if (node instanceof CraftActions) {
                // The node count includes invisible nodes; from here on inMap stops plain images
                // below the map from being listed, which keeps the output short.
                sb.append(" (the map: ").append(count(node)).append(" nodes)\n");
                // Buildings are listed only while ServiceLocator has a scene host.
                if (ServiceLocator.getSceneHost() != null) {
                    sb.append(indent).append("  buildings:");
                    for (MapBuilding building : ServiceLocator.getSceneHost().getBuildingList().getItems())
                        sb.append(' ').append(building.getId());
                    sb.append('\n');
                }
                inMap = true;
            } else {
                sb.append('\n');
            }
        } else if (!inMap && node instanceof org.cocos2d.g.j) {
            String image = imageOf(node, names);
            if (image.length() > 0)
                sb.append(indent).append("image ").append(image).append(where).append('\n');
        }
        for (org.cocos2d.g.g child : node.getChildren())
            describe(child, game ? depth + 1 : depth, inMap, names, sb);
    }

    private static int count(org.cocos2d.g.g node) {
        // Counts the node and all its descendants, visible or not.
        int n = 1;
        for (org.cocos2d.g.g child : node.getChildren())
            n += count(child);
        return n;
    }

    /** The image a sprite, or the first visible sprite of a button, shows. */
    private static String imageOf(org.cocos2d.g.g node, Map<Object, String> names) {
        // A sprite's display frame name comes first; if the frame is null or unnamed, the object
        // returned by o() is looked up instead, and "" when neither is known.
        if (node instanceof org.cocos2d.g.j) {
            org.cocos2d.g.j sprite = (org.cocos2d.g.j) node;
            String name = sprite.displayFrame() != null ? names.get(sprite.displayFrame()) : null;
            if (name == null)
                name = names.get(sprite.o());
            return name == null ? "" : name;
        }
        // For other nodes, a depth-first search over visible children returns the first non-empty
        // name, and "" when there is none.
        for (org.cocos2d.g.g child : node.getChildren()) {
            if (child.getVisible()) {
                String name = imageOf(child, names);
                if (name.length() > 0)
                    return name;
            }
        }
        return "";
    }

    /** Sprite frames and textures by object, with their names. */
    @SuppressWarnings("unchecked")
    private static Map<Object, String> imageNames() {
        // Keys are compared by reference, not equals; frames are added after textures, so an
        // object present in both gets the frame's name.
        IdentityHashMap<Object, String> names = new IdentityHashMap<Object, String>();
        // The cast fails if the field holds a Map that is not a HashMap.
        for (Map.Entry<String, Object> e : ((HashMap<String, Object>) field(org.cocos2d.g.n.a(), "textures")).entrySet())
            names.put(e.getValue(), e.getKey());
        for (Map.Entry<String, Object> e : ((HashMap<String, Object>) field(org.cocos2d.g.l.a(), "frames")).entrySet())
            names.put(e.getValue(), e.getKey());
        return names;
    }

    /** The text of a label node, null for other nodes. */
    public static String labelText(org.cocos2d.g.g node) {
        // Each of these three classes has a field named text, read by reflection; any other node
        // gives null.
        if (node instanceof org.cocos2d.g.d || node instanceof org.cocos2d.g.e || node instanceof org.cocos2d.opengl.a_2)
            return (String) field(node, "text");
        return null;
    }

    private static Object field(Object target, String name) {
        // Walks from the runtime class up through its superclasses, so a field declared in a base
        // class is found, and a subclass field of the same name wins; an IllegalArgumentException
        // follows if no class declares it.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
    }

    /** The centre of a node in window coordinates (GL: y up). */
    public static float[] center(org.cocos2d.g.g node) {
        // Starts at the centre of the node's content in its own space and maps that point through
        // each node up to the root.
        org.cocos2d.l.g size = node.getContentSize();
        float x = size.a / 2;
        float y = size.b / 2;
        // Each step subtracts the anchor offset, scales, rotates, adds the position: a 100×40 node
        // with anchor (0.5, 0.5), scale 1, no rotation, at (200, 300) under a parent that leaves
        // points unchanged maps (50, 20) to (0, 0), then to (200, 300).
        for (org.cocos2d.g.g n = node; n != null; n = n.getParent()) {
            org.cocos2d.l.g s = n.getContentSize();
            org.cocos2d.l.e anchor = n.getAnchorPoint();
            org.cocos2d.l.e pos = n.getPosition();
            float ax = anchor.a * s.a;
            float ay = anchor.b * s.b;
            float px = (x - ax) * n.getScaleX();
            float py = (y - ay) * n.getScaleY();
            // A positive rotation turns the point clockwise with y up: at 90 degrees, (1, 0)
            // becomes (0, -1).
            if (n.getRotation() != 0) {
                double r = Math.toRadians(n.getRotation());
                float rx = (float) (px * Math.cos(r) + py * Math.sin(r));
                py = (float) (-px * Math.sin(r) + py * Math.cos(r));
                px = rx;
            }
            // For these two classes the anchor offset is added back, so their position places
            // their local origin rather than their anchor point.
            if (n instanceof org.cocos2d.e.b || n instanceof org.cocos2d.e.d) {
                px += ax;
                py += ay;
            }
            x = px + pos.a;
            y = py + pos.b;
        }
        return new float[] { x, y };
    }

    /** Draws the activity's window and the open dialogs into a PNG. */
    public void capture(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are kept at 1 or more because createBitmap rejects zero sizes; the
        // black fill gives transparent areas a background.
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            // Each dialog is drawn centred over the window, in the order dialogs() lists them, so
            // later ones cover earlier ones.
            canvas.translate((w - view.getWidth()) / 2f, (h - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        // Parent directories are created first, so the file can be written into a fresh directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
