/*
 * Lays out a text sprite and a digit sprite side by side on one row and lets colour and opacity
 * set on the label reach both. Each add method places its sprite at the running x offset and
 * returns its scaled width, which the constructors accumulate into a content size of total width
 * by 20. The setters forward to each child implementing d and keep the values for the getters.
 */
package com.garsanex.android.islandcn;

import java.util.Iterator;

import org.cocos2d.g.g;
import org.cocos2d.i.d;
import org.cocos2d.l.j;

public class MixedTextLabel extends g implements d {

    int alpha = 255;
    j color = j.a(255, 255, 255);


    /**
     * Anchor (0, 0.5) puts the sprite's left edge at startX, centred vertically on y 12; the
     * returned width is content size .a times scale.
     */
    public float addTextSprite(String text, float startX, float scale) {
        org.cocos2d.g.j sprite = org.cocos2d.g.j.c(text);
        sprite.setPosition(org.cocos2d.l.e.c(startX, 12));
        sprite.setAnchorPoint(org.cocos2d.l.e.c(0, 0.5f));
        sprite.setScale(scale);
        addChild(sprite);

        return sprite.getContentSize().a * scale;
    }

    public float addTextSpriteDefault(String text, float startX) {
        return addTextSprite(text, startX, 1.0f);
    }

    /**
     * Uses the "digit_atlas_03.fnt" font at double scale when isXMAS; like addTextSprite it
     * returns the scaled width. Example: width 30 with isXMAS gives 60.
     */
    public float addDigitSprite(String digits, float startX, boolean isXMAS) {
        float scale = 1;
        float xOffest = 0;
        String newFont = "digit_atlas_03.fnt";

        if (isXMAS) {
            scale = 2.0f;
        }
        String newFontNorm = newFont;
        org.cocos2d.opengl.a_2 digitSprite = org.cocos2d.opengl.a_2.a(digits, newFontNorm);

        digitSprite.setPosition(startX + xOffest, 0 + 10.5f);
        digitSprite.setAnchorPoint(org.cocos2d.l.e.c(0, 0.5f));
        digitSprite.setScale(scale);
        addChild(digitSprite);

        return digitSprite.getContentSize().a * scale;
    }

    /**
     * When digitFirst is true the text is placed first and the digits follow it; otherwise the
     * digits come first. Example: text 40 wide at scale 0.5 then digits 30 wide at scale 2 gives
     * width 80.
     */
    public MixedTextLabel(String digits, String text, boolean isXMAS, boolean digitFirst, float textScale) {

        float totw = 0;
        if (digitFirst) {
            totw += addTextSprite(text, totw, textScale);
            totw += addDigitSprite(digits, totw, isXMAS);
        } else {
            totw += addDigitSprite(digits, totw, isXMAS);
            totw += addTextSprite(text, totw, textScale);
        }

        setContentSize(org.cocos2d.l.g.a(totw, 20));
    }

    /**
     * Same layout as the other constructor with the text kept at scale 1.
     */
    public MixedTextLabel(String digits, String text, boolean isXMAS, boolean digitFirst) {

        float totw = 0;
        if (digitFirst) {
            totw += addTextSpriteDefault(text, totw);
            totw += addDigitSprite(digits, totw, isXMAS);
        } else {
            totw += addDigitSprite(digits, totw, isXMAS);
            totw += addTextSpriteDefault(text, totw);
        }

        setContentSize(org.cocos2d.l.g.a(totw, 20));
    }

    /**
     * Only children implementing d receive the colour; the value is kept for f_.
     */
    @Override
    public void a(j color) {
        Iterator<g> iter = getChildren().iterator();
        while (iter.hasNext()) {
            g node = (g)iter.next();
            if (node instanceof d) {
                d pNode = (d)node;
                pNode.a(color);
            }
        }
        this.color = color;
    }

    @Override
    public void a_(int opacity) {
        Iterator<g> iter = getChildren().iterator();
        while (iter.hasNext()) {
            g node = (g)iter.next();
            if (node instanceof d) {
                d pNode = (d)node;
                pNode.a_(opacity);
            }
        }
        this.alpha = opacity;
    }

    @Override
    public void removeSelf() {
        parent_.removeChild(this, true);
    }

    @Override
    public j f_() {
        return color;
    }

    @Override
    public int b() {
        return alpha;
    }
}
