/*
 * Short sounds go through a SoundPool that is created on first use and keyed by raw resource id,
 * while asset files go through a single MediaPlayer. The three static collections are shared by
 * the calling threads and the pool's load callback, and every access to them holds the class lock.
 * loadSound records a sample id and marks the resource as loading. play then either plays the
 * sample at once or queues it, and the callback clears the loading mark and plays any queued
 * sample. play(String) picks between the two paths by looking the name up as a raw resource.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays the game's sounds. Sounds from res/raw go through one SoundPool, loaded on first use (or
 * ahead of time with loadSound) and played as soon as they are loaded. Sounds named by a file in
 * the assets go through a MediaPlayer; isPlaying, isPaused, stop and release refer to that player.
 * Nothing plays while the "sound" setting in ApplicationPrefsFile is off (it defaults to on).
 */
public class SoundPlayer {
    /**
     * Null until getPool first runs; every later caller gets this same pool and its single load
     * listener.
     */
    private static SoundPool pool;
    // raw resource id -> SoundPool sample id, once loaded
    private static HashMap<Integer, Integer> samples = new HashMap<Integer, Integer>();
    // raw resource ids whose sample is still loading
    private static HashSet<Integer> loading = new HashSet<Integer>();
    // sample ids to play as soon as their loading completes
    private static HashSet<Integer> playOnLoad = new HashSet<Integer>();
    /**
     * The file started by the last successful playFile, or null after it completes or is released;
     * playFile releases the old player before it starts a new one.
     */
    private static MediaPlayer player;

    private static Activity getActivity() {
        return org.cocos2d.g.c.g().b();
    }

    /**
     * Read on every call, so switching the setting off affects the next sound; a missing key
     * counts as on.
     */
    private static boolean isEnabled(Activity activity) {
        return activity.getSharedPreferences("ApplicationPrefsFile", 0).getBoolean("sound", true);
    }

    private static synchronized SoundPool getPool() {
        if (pool == null) {
            // At most 8 samples sound at once, on the music stream.
            pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // The load callback takes the same class lock as play and loadSound before it
                    // touches the shared collections.
                    synchronized (SoundPlayer.class) {
                        // The callback gives only a sample id, so the map is searched by value;
                        // the == unboxes the stored Integer and compares numbers.
                        for (Integer resId : samples.keySet()) {
                            if (samples.get(resId) == sampleId)
                                loading.remove(resId);
                        }
                        // A queued sample is played once here and dropped from the queue either
                        // way; a nonzero status means the load failed, and the sample stays
                        // silent.
                        if (playOnLoad.remove(sampleId) && status == 0)
                            soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                }
            });
        }
        return pool;
    }

    /** Loads a raw sound into the pool so that a later play starts without delay. */
    public static synchronized void loadSound(int resId) {
        Activity activity = getActivity();
        // Resources already in samples are skipped, even while still loading, so repeated calls
        // load each sound only once.
        if (activity == null || samples.containsKey(resId))
            return;
        try {
            // load returns the sample id right away while the sample finishes loading in the
            // background. If load throws, nothing is recorded, so a later call tries again.
            samples.put(resId, getPool().load(activity, resId, 1));
            loading.add(resId);
        } catch (Exception e) {
            Log.e("SoundPlayer", "can't load sound " + resId, e);
        }
    }

    /** Plays a sound from res/raw. */
    public static synchronized void play(int resId) {
        Activity activity = getActivity();
        // With sound off this returns before loading, so play never loads a sample then.
        if (activity == null || !isEnabled(activity))
            return;
        // Nested call; loadSound takes the class lock that play already holds.
        loadSound(resId);
        Integer sampleId = samples.get(resId);
        // No sample id means the load threw or there was no activity, so nothing plays.
        if (sampleId == null)
            return;
        // A sample still loading can't be played yet, so it is queued for the load callback.
        // Because playOnLoad is a set, three plays made during one load give one sound.
        if (loading.contains(resId))
            playOnLoad.add(sampleId);
        else
            getPool().play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Plays a sound by name: the res/raw sound of that name (an extension is ignored), else the
     * asset file of that name.
     */
    public static void play(String name) {
        Activity activity = getActivity();
        if (name == null || activity == null)
            return;
        // Only the last dot starts an extension, and a dot at index 0 doesn't: "click.ogg" looks
        // up raw "click", while ".ogg" is looked up as it is.
        int dot = name.lastIndexOf('.');
        String resName = dot > 0 ? name.substring(0, dot) : name;
        int resId = activity.getResources().getIdentifier(resName, "raw", activity.getPackageName());
        // getIdentifier gives 0 when there is no such raw resource, and then the full name,
        // extension kept, is tried as an asset path.
        if (resId != 0)
            play(resId);
        else
            playFile(name);
    }

    /** Plays a sound file from the assets through the MediaPlayer, replacing the one playing. */
    public static synchronized void playFile(String fileName) {
        Activity activity = getActivity();
        if (fileName == null || activity == null || !isEnabled(activity))
            return;
        // The old player is released first, so a failed open leaves no player at all.
        release();
        try {
            AssetFileDescriptor fd = activity.getAssets().openFd(fileName);
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer done) {
                    synchronized (SoundPlayer.class) {
                        // Only the current player is cleared; if playFile has already replaced it,
                        // the field holds the new one and must stay. The finished player is
                        // released either way.
                        if (player == done)
                            player = null;
                    }
                    done.release();
                }
            });
            // prepare blocks while the class lock is held. Any failure in these steps is logged,
            // and player is then not set.
            mp.prepare();
            mp.start();
            // Set only after start succeeds.
            player = mp;
        } catch (Exception e) {
            Log.e("SoundPlayer", "can't play " + fileName, e);
        }
    }

    public static synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** A file that was started and has neither completed nor been released, but is not playing. */
    public static synchronized boolean isPaused() {
        // stop keeps the player, so a stopped file also counts as paused here.
        return player != null && !player.isPlaying();
    }

    public static synchronized void stop() {
        // The stopped player stays in the field until release or the next playFile.
        if (player != null && player.isPlaying())
            player.stop();
    }

    public static synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
