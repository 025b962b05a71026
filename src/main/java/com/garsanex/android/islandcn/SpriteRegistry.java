/*
 * Parses the sprite file on the first lookup and builds each SpriteInfo only when its variant is
 * asked for. It caches the result, so later calls for the same name return the same object. The
 * method's lock keeps the parse and both maps consistent across threads.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sprite description of each object variant, read from config/sprites.plist: variant name ->
 * dict with "frame" (main sprite frame), "anchorX"/"anchorY" and "sprites" (the extra sprites).
 */
public class SpriteRegistry {
    public static final SpriteRegistry instance = new SpriteRegistry();

    private HashMap<String, Object> data;
    private HashMap<String, SpriteInfo> infos = new HashMap<String, SpriteInfo>();

    /** The description of the variant, null when there is none. */
    public synchronized SpriteInfo getSpriteInfo(String name) {
        if (data == null) {
            // An unreadable file leaves an empty map, so the parse isn't retried and every name
            // then gives null.
            data = org.cocos2d.utils.g.a(new GameFileStream("config/sprites.plist", 0).getStream());
            if (data == null)
                data = new HashMap<String, Object>();
        }
        SpriteInfo info = infos.get(name);
        HashMap<String, Object> entry = (HashMap<String, Object>) data.get(name);
        // Names without an entry are not cached, so every such call looks them up again.
        if (info == null && entry != null) {
            info = new SpriteInfo();
            info.frameName = (String) entry.get("frame");
            info.extraSprites = (ArrayList<HashMap<String, Object>>) entry.get("sprites");
            info.anchorX = CommonUtils.toFloat(entry.get("anchorX"));
            info.anchorY = CommonUtils.toFloat(entry.get("anchorY"));
            infos.put(name, info);
        }
        return info;
    }
}
