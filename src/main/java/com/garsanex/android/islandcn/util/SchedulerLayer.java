/*
 * Overrides h_ to register itself twice with org.cocos2d.c.d.b(), the second time passing
 * -2147483646 and true.
 */
package com.garsanex.android.islandcn.util;

public class SchedulerLayer extends org.cocos2d.f.a_2
{
    public SchedulerLayer()
    {
        super();
    }

    @Override
    protected void h_() {
        org.cocos2d.c.d.b().a(this);
        org.cocos2d.c.d.b().a(this, -2147483646, true);
    }

}
