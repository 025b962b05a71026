package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.graphics.SpriteCache;

/**
 * Reached through ServiceLocator.getResourceCache(), which is null until registered.
 */
public interface ResourceCache {
    /**
     * Nodes are stored and read by key through putNode/getNode; SpriteCache objects go through
     * putSpriteCache and getTexture by key.
     */
    boolean isLoaded();
    SpriteCache getTexture(String key);
    void putSpriteCache(String key, SpriteCache cache);
    void putNode(String key, org.cocos2d.g.g node);
    void setHighDetail(boolean hi);
    org.cocos2d.g.g getNode(String key);
    boolean isReady();
}
