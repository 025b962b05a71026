/*
 * Builds a label that shows reward amounts, each as a MixedTextLabel child with an icon. The
 * constructor picks either a vertical stack (withIcon) or a single horizontal row, and each layout
 * sets the content size to the bounding box of the children it placed. Opacity and color set on
 * the label are passed on to every child that implements d and are also kept locally for the
 * getters.
 */
package com.garsanex.android.islandcn;

import java.util.List;

import org.cocos2d.g.g;
import org.cocos2d.i.d;
import org.cocos2d.l.e;
import org.cocos2d.l.j;

public class FlyingRewardLabel extends g implements d
{
    /**
     * Returned by b() and updated by a_(); starts fully opaque.
     */
    int alpha = 255;
    /**
     * Returned by f_() and replaced by a(); starts white.
     */
    j color = j.a(255, 255, 255);

    /**
     * Stacks the items upward from y 0 in this order: bonus, xp, bonus piastres, piastres, bonus
     * bucks, bucks, with a 5-pixel gap between them. Width is the widest item. For example, a
     * bonus 20 high and an xp item 18 high put xp at y 25 and give a height of 43.
     */
    public void layoutRewardsWithIcon(int bucks, int piastres, int bonusBucks, int bonusPiastres, int xp, boolean big, String bonus, int bonusCount) {
        float w = 0;
        float h = 0;

        g item = null;

        if(bonus!=null)
        {
            String bonusNew;
            // A zero or negative count still shows "1" beside the bonus icon.
            if(bonusCount>0)
                bonusNew = String.valueOf(bonusCount);
            else
                bonusNew = "1";
            item = new MixedTextLabel(bonusNew, bonus, big, true);
            item.setPosition(e.c(0, 0));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            if (itemSize.a > 0) {
                w = itemSize.a;
            }
            h += ((itemSize.b));
        }

        // Amounts of zero or less are skipped entirely, with no gap kept for them.
        if(xp > 0) {
            if(h > 0) {
                h += 5;
            }

            String icon = big ? "fly_xp_large.png" : "fly_xp_light.png";
            String text = String.format("%d", xp);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(0, h));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            if (itemSize.a > w) {
                w = itemSize.a;
            }
            h += ((itemSize.b));
        }

        if (bonusPiastres > 0)
        {
            if(h>0)
            {
                h += 5;
            }

            String icon = big ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", bonusPiastres);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(0, h));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            if (itemSize.a > w)
            {
                w = itemSize.a;
            }
            h += ((itemSize.b));
        }
        if (piastres > 0)
        {
            if(h>0)
            {
                h += 5;
            }

            String icon = big ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", piastres);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(0, h));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            if (itemSize.a > w)
                w = itemSize.a;
            h += ((itemSize.b));

        }

        if (bonusBucks > 0)
        {
            if(h>0)
            {
                h += 5;
            }

            String icon = big ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bonusBucks);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(0, h));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            if (itemSize.a > w)
            {
                w = itemSize.a;
            }
            h += ((itemSize.b));
        }

        if (bucks > 0)
        {
            if(h>0)
            {
                h += 5;
            }

            String icon = big ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bucks);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(0, h));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            if (itemSize.a > w)
                w = itemSize.a;
            h += ((itemSize.b));
        }

        // If nothing was shown, the size is 0 by 0.
        setContentSize(org.cocos2d.l.g.a(w, h));

    }

    /**
     * Lays the items out in one row starting at x 0 with no gaps between them. Bucks and bonus
     * bucks sit directly side by side; piastres, bonus piastres and xp each get a 10-pixel gap
     * when something is already placed. Height is the tallest item. For example, bucks 30 wide and
     * bonus bucks 25 wide give w 55, so piastres start at x 65.
     */
    public void layoutRewards(int bucks, int piastres, int bonusBucks, int bonusPiastres, int xp, boolean big)
    {
        float w = 0;
        float h = 0;

        g item = null;

        if (bucks > 0)
        {
            String icon = big ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bucks);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(0, 0));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            // Bucks always come first, so the height can simply be set here; the later items take
            // the maximum.
            if (itemSize.b > 0)
                h = itemSize.b;
            w += itemSize.a;
        }

        // No gap is added before bonus bucks, so they touch the bucks item.
        if (bonusBucks > 0)
        {
            String icon = big ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bonusBucks);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(w, 0));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            h = (itemSize.b > h) ? itemSize.b : h;
            w += itemSize.a;
        }

        if (piastres > 0)
        {
            if(w>0)
            {
                w += 10;
            }

            String icon = big ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", piastres);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(w, 0));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            h = itemSize.b > h ? itemSize.b : h;
            w += itemSize.a;
        }

        if (bonusPiastres > 0)
        {
            if(w>0)
            {
                w += 10;
            }

            String icon = big ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", bonusPiastres);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(w, 0));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            h = itemSize.b > h ? itemSize.b : h;
            w += itemSize.a;

        }

        if(xp > 0) {
            if(w>0) {
                w += 10;
            }

            String icon = big ? "fly_xp_large.png" : "fly_xp_light.png";
            String text = String.format("%d", xp);

            item = new MixedTextLabel(text, icon, big, true);
            item.setPosition(e.c(w, 0));
            addChild(item);
            org.cocos2d.l.g itemSize = item.getContentSize();
            h = itemSize.b > h ? itemSize.b : h;
            w += itemSize.a;
        }

        setContentSize(org.cocos2d.l.g.a(w, h));
    }

    /**
     * withIcon selects the vertical layout that can include the named bonus icon; otherwise the
     * icon and count are ignored.
     */
    public FlyingRewardLabel(int bucks, int piastres, int bonusBucks, int bonusPiastres,  int xp,  boolean big, boolean withIcon, String icon, int count)
    {
        super();

        if (withIcon) {
            layoutRewardsWithIcon(bucks, piastres, bonusBucks, bonusPiastres, xp, big, icon, count);
        } else {
            layoutRewards(bucks, piastres, bonusBucks, bonusPiastres, xp, big);
        }
    }

    public FlyingRewardLabel(int bucks, int piastres, int bonusBucks, int bonusPiastres,  int xp,  boolean big, boolean withIcon, String icon)
    {
        // A count of 0 is shown as "1" in the vertical layout.
        this(bucks, piastres, bonusBucks, bonusPiastres, xp, big, withIcon, icon, 0);
    }

    /**
     * Shows only a count beside the energy bar icon; the content size is left unset here.
     */
    public FlyingRewardLabel(int count)
    {
        super();

        String text = String.format("%d", count);
        g item = new MixedTextLabel(text, "new_energybar_0.png", false, true);
        item.setPosition(0, 0);
        addChild(item);
    }

    @Override
    public void removeSelf()
    {
        // The label must already have a parent, because the removal goes through parent_.
        parent_.removeChild(this, true);
    }

    @Override
    public j f_()
    {
        return color;
    }

    @Override
    public int b()
    {
        return alpha;
    }

    @Override
    public void a_(int opacity)
    {
        // The child list can be null before any child is added, so it is checked first.
        List<g> children = getChildren();
        if (children != null)
        {
            for (g child : children)
            {
                // Only children that implement d take the opacity; other children are left
                // unchanged.
                if (child instanceof d)
                    ((d)child).a_(opacity);
            }
        }

        alpha = opacity;
    }

    @Override
    public void a(j color)
    {
        // Children implementing d get the same color, so the whole label tints as one.
        List<g> children = getChildren();
        if (children != null)
        {
            for (g child : children)
            {
                if (child instanceof d)
                    ((d)child).a(color);
            }
        }

        this.color = color;
    }
}
