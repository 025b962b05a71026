// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCLabel (TrueType text).
package org.cocos2d.g;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * A text label. Its texture and content size follow the text as android.graphics.Paint measures
 * it in the label's font (an asset path such as fonts/X.TTF, or a system font name), or are the
 * fixed dimensions it was made with.
 */
public class d extends j {
    public static enum b {
        LEFT, CENTER, RIGHT;
    }

    private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    private final Paint paint = new Paint();
    private final org.cocos2d.l.g dimensions;
    private String text = "";

    private d(String font, float size, org.cocos2d.l.g dimensions) {
        paint.setTypeface(typeface(font));
        paint.setTextSize(size);
        this.dimensions = dimensions == null ? null : org.cocos2d.l.g.a(dimensions.a, dimensions.b);
    }

    public static d a(String text, String font, float size) {
        return a(text, null, b.LEFT, font, size, 0);
    }

    public static d a(String text, String font, float size, int extra) {
        return a(text, null, b.LEFT, font, size, extra);
    }

    /**
     * The alignment is not used here, whereas cocos2d's CCLabel draws the text aligned within the
     * given dimensions.
     */
    public static d a(String text, org.cocos2d.l.g dimensions, b alignment, String font, float size, int extra) {
        d label = new d(font, size, dimensions);
        label.a(text);
        return label;
    }

    /** setString. */
    public void a(String value) {
        text = value == null ? "" : value;
        float w = dimensions != null ? dimensions.a : (float) Math.ceil(paint.measureText(text));
        float h = dimensions != null ? dimensions.b : (float) Math.ceil(paint.descent() - paint.ascent());
        setTexture(new org.cocos2d.opengl.f(w, h));
    }

    private static synchronized Typeface typeface(String font) {
        Typeface face = fonts.get(font);
        if (face == null) {
            try {
                face = font.contains(".") ? Typeface.createFromAsset(c.a.getAssets(), font)
                        : Typeface.create(font, Typeface.NORMAL);
            } catch (RuntimeException ex) {
                face = Typeface.DEFAULT;
            }
            fonts.put(font, face);
        }
        return face;
    }
}
