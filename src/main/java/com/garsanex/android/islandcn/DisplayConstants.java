/*
 * Static density and densityDpi taken from Android display metrics when the class is first loaded,
 * plus three fixed icon size constants.
 */
package com.garsanex.android.islandcn;

import org.cocos2d.g.c;
import org.cocos2d.l.e;

public class DisplayConstants {
	public static final float densityDpi = c.g().b().getResources().getDisplayMetrics().densityDpi;
	public static final float density = c.g().b().getResources().getDisplayMetrics().density;

	public static final e iconSizeLarge = e.c(49.0f, 104.0f);
    public static final e iconSizeMedium = e.c(42.0f, 65.0f);
	public static final e iconSizeSmall = e.c(51.0f, 59.0f);
}
