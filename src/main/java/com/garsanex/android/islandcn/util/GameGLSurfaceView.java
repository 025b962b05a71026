/*
 * Surface view that passes each new width and height to c.g().a before the superclass handles the
 * resize.
 */
package com.garsanex.android.islandcn.util;

import android.content.Context;

import org.cocos2d.g.c;

public class GameGLSurfaceView extends org.cocos2d.opengl.d
{
    public GameGLSurfaceView(Context context)
    {
        super(context);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
    {
        c.g().a(xNew, yNew);

        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }
}
