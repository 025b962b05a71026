// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCLabelAtlas (char-map label).
package org.cocos2d.g;

/**
 * Text drawn from a char map of fixed-size cells: the content size is the number of characters
 * times the cell width, by the cell height.
 */
public class e extends g {
    /**
     * Only the content size follows the text, and no character quads are built or drawn, unlike
     * cocos2d's CCLabelAtlas, which renders each character from the char map.
     */
    private final int itemWidth;
    private final int itemHeight;
    private final char startChar;
    private final org.cocos2d.opengl.f charMap;
    private String text = "";

    private e(String charMapFile, int itemWidth, int itemHeight, char startChar) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.startChar = startChar;
        this.charMap = n.a().a(charMapFile);
    }

    public static e a(String text, String charMapFile, int itemWidth, int itemHeight, char startChar) {
        e label = new e(charMapFile, itemWidth, itemHeight, startChar);
        label.a(text);
        return label;
    }

    /** setString. */
    public void a(String value) {
        text = value == null ? "" : value;
        setContentSize(org.cocos2d.l.g.a(text.length() * itemWidth, itemHeight));
    }
}
