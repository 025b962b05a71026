/*
 * Passes the texture and rect unchanged to its superclass constructor and keeps the asset path
 * beside them. The path is set only in the constructor and never changes afterwards.
 */
package com.garsanex.android.islandcn.graphics;

/**
 * A sprite frame that also knows the asset path of its atlas image, so that the frame can be cut
 * out of the image as a bitmap.
 */
public class SpriteFrameData extends org.cocos2d.g.k {
    private String assetPath;

    public SpriteFrameData(org.cocos2d.opengl.f texture, org.cocos2d.l.f rect, String assetPath) {
        super(texture, rect);
        this.assetPath = assetPath;
    }

    public String getAssetPath() {
        return assetPath;
    }
}
