/*
 * Fetches an image over HTTP and decodes it into a Bitmap. The Bitmap is either returned directly
 * or wrapped in a BitmapDrawable and handed to an ImageCallback through a Runnable given to
 * c.g().d().a.
 */
package com.garsanex.android.islandcn.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.cocos2d.g.c;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

    /**
     * Returns null when the connection or read throws IOException, or when BitmapFactory cannot
     * decode the response.
     */
    public static Bitmap downloadBitmap(String url) {

        Bitmap bitmap = null;

        try {
            URL aULL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)aULL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception",String.valueOf(e.getMessage()));
        }
        return bitmap;
    }

    public interface ImageCallback {
        void onLoaded(Drawable icon);
    }

    // runs on the calling thread
    public static void loadBitmapAsync(final String url, String key, final ImageCallback callback) {
        new Runnable() {
            @Override
            public void run() {
                final Bitmap b = downloadBitmap(url);
                // The download has already finished at this point, so only the callback is
                // deferred. b is null after a failed download and is wrapped as it is.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(new BitmapDrawable(b));
                    }
                });
            }
        }.run();
    }
}
