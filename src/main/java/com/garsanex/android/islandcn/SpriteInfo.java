/*
 * Plain holder filled once by SpriteRegistry from one variant's entry; all fields are public and
 * have no defaults beyond Java's.
 */
package com.garsanex.android.islandcn;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * How a map object is drawn: its main sprite frame, the extra (often animated) sprites laid over
 * it and the anchor of the main sprite.
 */
public class SpriteInfo {
    public String frameName;
    public ArrayList<HashMap<String, Object>> extraSprites;
    public float anchorX;
    public float anchorY;
}
