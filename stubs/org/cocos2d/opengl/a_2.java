// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCBitmapFontAtlas.
package org.cocos2d.opengl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Text in a bitmap font (a BMFont .fnt text file among the assets): the content size is the sum
 * of the characters' xadvance by the font's lineHeight. A font file that cannot be read logs a
 * warning and gives 0 x 0.
 */
public class a_2 extends org.cocos2d.g.m implements org.cocos2d.i.d {
    private static final HashMap<String, HashMap<Integer, Integer>> fonts = new HashMap<String, HashMap<Integer, Integer>>();

    /** Key -1 holds the line height. */
    private final HashMap<Integer, Integer> font;
    private org.cocos2d.l.j color = org.cocos2d.l.j.a(255, 255, 255);
    private int opacity = 255;
    private String text = "";

    private a_2(String fntFile) {
        font = load(fntFile);
        setAnchorPoint(0.5f, 0.5f);
    }

    public static a_2 a(String text, String fntFile) {
        a_2 label = new a_2(fntFile);
        label.a(text);
        return label;
    }

    /** setString. */
    public void a(CharSequence value) {
        text = value == null ? "" : value.toString();
        // Width is the plain sum of xadvance on a single line: kerning and newlines are not
        // handled and no per-character sprites are made, unlike cocos2d's CCBitmapFontAtlas, which
        // lays out a child sprite for each character.
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            Integer advance = font.get((int) text.charAt(i));
            w += advance == null ? 0 : advance;
        }
        Integer lineHeight = font.get(-1);
        setContentSize(org.cocos2d.l.g.a(w, lineHeight == null ? 0 : lineHeight));
    }

    public void a(org.cocos2d.l.j c) {
        color = c;
    }

    public void a_(int value) {
        opacity = value;
    }

    public int b() {
        return opacity;
    }

    public org.cocos2d.l.j f_() {
        return color;
    }

    private static synchronized HashMap<Integer, Integer> load(String fntFile) {
        HashMap<Integer, Integer> font = fonts.get(fntFile);
        if (font != null) {
            return font;
        }
        font = new HashMap<Integer, Integer>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                org.cocos2d.g.c.a.getAssets().open(fntFile), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                HashMap<String, String> kv = new HashMap<String, String>();
                for (String token : line.trim().split("\\s+")) {
                    int eq = token.indexOf('=');
                    if (eq > 0) {
                        kv.put(token.substring(0, eq), token.substring(eq + 1));
                    }
                }
                if (line.startsWith("common ") && kv.containsKey("lineHeight")) {
                    font.put(-1, Integer.parseInt(kv.get("lineHeight")));
                } else if (line.startsWith("char ") && kv.containsKey("id") && kv.containsKey("xadvance")) {
                    font.put(Integer.parseInt(kv.get("id")), Integer.parseInt(kv.get("xadvance")));
                }
            }
        } catch (Exception ex) {
            Log.w("cocos2d", "missing bitmap font " + fntFile + ": " + ex);
        }
        fonts.put(fntFile, font);
        return font;
    }
}
