/*
 * Shows a strip with one small icon for each known flag in the set ("energy", "staff", "profit" or
 * "exp"), laid out left to right inside the strip's container.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.building.Removable;
import com.garsanex.android.islandcn.building.TouchHandler;
import com.garsanex.android.islandcn.util.FiveSpriteStrip;

import java.util.HashSet;

import org.cocos2d.g.c;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

public class BuildingInfoBar  extends FiveSpriteStrip implements Removable, TouchHandler
{
    /**
     * a is the horizontal step between icons and b is the y offset of the row; with a 5-pixel
     * start, the third icon sits at x 41.
     */
    public static e ICON_SIZE = e.a(18, 11);
    public static int iconStartX = 5;
    float density;

    public BuildingInfoBar(String[] spritesNames_, float height, HashSet<String> flags)
    {
        super(spritesNames_, height);
        density = c.g().b().getResources().getDisplayMetrics().density;

        // One position object is moved right after each icon, so each icon starts where the
        // previous one ended.
        e position = e.a(iconStartX, ICON_SIZE.b);

        // Icons follow the HashSet's iteration order, so their left-to-right order is not fixed;
        // unknown flags add nothing and take no space.
        for (String flag : flags)
        {
            if (flag.equals("energy"))
            {
                j sprite = j.c("icons/building/energy_use.png");
                sprite.setAnchorPoint(e.a());
                sprite.setPosition(position);
                container.addChild(sprite);
                position.a += ICON_SIZE.a;
            }
            if (flag.equals("staff"))
            {
                j sprite = j.c("icons/building/staff.png");
                sprite.setAnchorPoint(e.a());
                sprite.setPosition(position);
                container.addChild(sprite);
                position.a += ICON_SIZE.a;
            }
            if (flag.equals("profit"))
            {
                j sprite = j.c("icons/building/cash.png");
                sprite.setAnchorPoint(e.a());
                sprite.setPosition(position);
                container.addChild(sprite);
                position.a += ICON_SIZE.a;
            }
            if (flag.equals("exp"))
            {
                j sprite = j.c("icons/building/exp.png");
                sprite.setAnchorPoint(e.a());
                sprite.setPosition(position);
                container.addChild(sprite);
                position.a += ICON_SIZE.a;
            }
        }
    }

    @Override
    public void destroy()
    {
        // Destroying the bar only detaches it through the strip's removeSelf.
        super.removeSelf();
    }

    @Override
    public void update()
    {

    }

    @Override
    public void onTick(float delta)
    {

    }

    @Override
    public boolean containsPoint(e location)
    {
        // Returning false means taps never land on the bar, so onTap is never reached through a
        // hit test.
        return false;
    }

    @Override
    public void onTap()
    {

    }
}
