package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.l.e;

// Converts between map tile coordinates and screen coordinates; the screen offset depends on the current map
public class IsoTransform {
	private static void projectIso(e src, e dst) {
		dst.b(src.b, -src.a);
		dst.b(dst.a - dst.b, (dst.a + dst.b) * 0.5f);
		dst.a *= 16;
		dst.b *= 16;
	}

	public static void toIso(e src, e dst) {
		projectIso(src, dst);
		int guiLocation = ServiceLocator.getGameController().getCurrentMapIndex();
		if (guiLocation == 1 ) {
			dst.a += -1300;
			dst.b += 475;
		} if (guiLocation == 0 ) {
			dst.a += -1062;
			dst.b += 450;
		}
	}

	public static void fromIso(e src, e dst) {
		dst.a(src);
		int guiLocation = ServiceLocator.getGameController().getCurrentMapIndex();
        if (guiLocation == 0 ) {
			dst.a -= -1062;
			dst.b -= 450;
		}
        if (guiLocation == 1 ) {
			dst.a -= -1300;
			dst.b -= 475;
		}

        // The map offset is taken off before dividing by 16, because toIso adds it only after
        // scaling by 16.
        dst.a /= 16;
		dst.b /= 16;

		// Inverse of the projection done in projectIso
		final float tmp = (dst.b * 2 - dst.a) / 2;
		dst.a = dst.a + tmp;
		dst.b = tmp;

		dst.b(-dst.b, dst.a);
	}
}
