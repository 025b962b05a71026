package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.graphics.SpriteCache;

/**
 * Reached through ServiceLocator.getResourceCache(), which is null until registered.
 */
public interface ResourceCache {
    /**
     * Sprites are stored and read by sprite name through putSprite/getSprite; SpriteCache objects
     * go through putCache and getTexture by key.
     */
    void putSprite(String spriteName, org.cocos2d.g.g sprite);
    SpriteCache getTexture(String key);
    boolean isLoaded();
    boolean isReady();
    void putCache(String key, SpriteCache spriteCache);
    void setLoaded(boolean loaded);
    org.cocos2d.g.g getSprite(String spriteName);
}
