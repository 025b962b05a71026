/*
 * Reads a picture shipped as a class resource and decodes it into a Bitmap, giving null when the
 * resource is absent and always closing the stream.
 */
package com.elnoren.ti.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * The panel's pictures, shipped next to this class (com/elnoren/ti/image/<name>). A picture that
 * is not there gives null.
 */
public class BitmapAssets {
    public static Bitmap loadBitmap(String name) {
        // A name without a leading slash is looked up relative to this class's package.
        InputStream in = BitmapAssets.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // A failure while closing is swallowed, so a bitmap that already decoded is still
            // returned.
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
