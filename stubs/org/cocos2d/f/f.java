// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCMenuItemSprite.
package org.cocos2d.f;

import org.cocos2d.g.g;

/**
 * A menu item showing a node per state: normal, selected (while pressed) and disabled. The
 * images are its children at its origin; its content size is the normal image's.
 */
public class f extends b {
    private g normal;
    private g pressed;
    private g disabled;

    public static f a(g normal, g selected, Object target, String selector) {
        return a(normal, selected, null, target, selector);
    }

    public static f a(g normal, g selected, g disabledImage, Object target, String selector) {
        f item = new f();
        item.target = target;
        item.selector = selector;
        item.a(normal);
        item.b(selected);
        item.disabled = item.swap(null, disabledImage);
        item.show();
        return item;
    }

    /** setNormalImage. */
    public void a(g image) {
        normal = swap(normal, image);
        if (image != null) {
            setContentSize(image.getContentSizeRef());
        }
        show();
    }

    /** setSelectedImage. */
    public void b(g image) {
        pressed = swap(pressed, image);
        show();
    }

    /** setOpacity, passed to the images. */
    public void a_(int opacity) {
        for (g image : new g[] { normal, pressed, disabled }) {
            if (image instanceof org.cocos2d.i.d) {
                ((org.cocos2d.i.d) image).a_(opacity);
            }
        }
    }

    @Override
    public void a(boolean on) {
        super.a(on);
        show();
    }

    @Override
    void setSelected(boolean on) {
        super.setSelected(on);
        show();
    }

    private g swap(g old, g image) {
        if (old != null) {
            removeChild(old, true);
        }
        if (image != null) {
            image.setAnchorPoint(0, 0);
            image.setPosition(0, 0);
            addChild(image);
        }
        return image;
    }

    private void show() {
        boolean showPressed = selected && pressed != null;
        boolean showDisabled = !enabled && disabled != null;
        if (normal != null) {
            normal.setVisible(!showPressed && !showDisabled);
        }
        if (pressed != null) {
            pressed.setVisible(showPressed && !showDisabled);
        }
        if (disabled != null) {
            disabled.setVisible(showDisabled);
        }
    }
}
