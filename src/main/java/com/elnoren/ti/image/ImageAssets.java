/*
 * Wraps the bitmaps that BitmapAssets decodes into drawables tied to the context's resources, so
 * they are sized for the screen density. Both methods pass null through when the picture is
 * missing, and the button variant uses a stretchable nine-patch when the bitmap carries one.
 */
package com.elnoren.ti.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

/**
 * The panel's pictures as drawables scaled for the screen, or null when a picture is not there.
 */
public class ImageAssets {
    public static Drawable loadDrawable(Context context, String name) {
        Bitmap bitmap = BitmapAssets.loadBitmap(name);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A button picture stretches by its nine-patch when it has one.
     */
    public static Drawable loadButtonDrawable(Context context, String name) {
        Bitmap bitmap = BitmapAssets.loadBitmap(name);
        if (bitmap == null) {
            return null;
        }
        // The chunk is present only when the bitmap came from a compiled nine-patch, and
        // isNinePatchChunk rejects bytes that are not a valid chunk; otherwise the picture is
        // drawn plainly.
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            // The empty Rect sets no padding from the picture, and name becomes the NinePatch's
            // source name.
            return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), name);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
