/*
 * Loads a network picture into an ImageView off the main thread. load queues the work on one
 * background thread, fetch tries the cache file first and otherwise downloads and stores the
 * bytes, and the result is posted back to the main looper, where the view and the callback are
 * touched. With a single worker thread, loads run one at a time in the order they were requested.
 * One loader is shared by every caller in the process.
 */
package com.elnoren.ti.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts a picture from the net into an ImageView, keeping a copy in a cache file so it is fetched
 * once.
 */
public class ImageLoader {
    public interface Callback {
        void onLoaded(ImageView view, Bitmap bitmap);
    }

    private static ImageLoader instance;

    /**
     * Views may only be changed on the main thread, so results are handed back through this
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The context is not used; every caller gets the same instance, created under the class lock.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * The view shows the picture once it is there; the callback, if any, hears of it with null
     * when it could not be had.
     */
    public void load(final ImageView view, final String url, final File cacheFile, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, cacheFile);
                // Posting keeps setImageBitmap and the callback on the main thread. A null result
                // leaves the view's current picture in place but is still reported to the
                // callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                        if (callback != null) {
                            callback.onLoaded(view, bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url, File cacheFile) {
        try {
            // A cache file that exists but does not decode falls through to a fresh download,
            // which then overwrites it.
            if (cacheFile != null && cacheFile.exists()) {
                Bitmap cached = BitmapFactory.decodeFile(cacheFile.getPath());
                if (cached != null) {
                    return cached;
                }
            }
            if (url == null) {
                return null;
            }
            InputStream in = new URL(url).openStream();
            // The whole body is buffered so the same bytes can be decoded and, if they decode,
            // written to the cache unchanged.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            byte[] data = out.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Only bytes that decoded are cached, so a bad response is never served from the cache
            // later.
            if (bitmap != null && cacheFile != null) {
                // Creates the ti_icons folder on first use; the file write below needs it to
                // exist.
                cacheFile.getParentFile().mkdirs();
                FileOutputStream file = new FileOutputStream(cacheFile);
                file.write(data);
                file.close();
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
