/*
 * Configures the activity window and the GL view at startup and then serves as the ResourceCache:
 * string-keyed maps of sprite caches and nodes, plus the high-detail setting. The setting is read
 * from and written to the "hiDetail" preference, and isReady also requires that the device is not
 * one of two excluded models on release 2.3.4. getDensityScale is a static helper that multiplies
 * display density by a factor chosen from the screen height.
 */
package com.garsanex.android.islandcn.graphics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.r.ResourceCache;
import com.garsanex.android.islandcn.util.GameGLSurfaceView;

import java.util.HashMap;

import org.cocos2d.g.g;
import org.cocos2d.opengl.h;

public class DisplaySetup implements ResourceCache, h.c {
	private boolean use16BitFormat;
	private boolean supportsDetail;

	private boolean hiDetail;
	
	private HashMap<String, SpriteCache> spriteCaches = new HashMap<String, SpriteCache>();
	private HashMap<String, g> nodes = new HashMap<String, g>();


	public DisplaySetup(Activity activity) {
		// Mode 0 is Context.MODE_PRIVATE; with no stored value high detail defaults to on.
		// setHighDetail writes the same file and key.
		SharedPreferences settings = activity.getSharedPreferences("ApplicationPrefsFile", 0);
		hiDetail = settings.getBoolean("hiDetail", true);

		// Disable title bar
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Disable notifications bar
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep screen from turning off
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Create the GL view and set it as the content of the activity
		GameGLSurfaceView gv = new GameGLSurfaceView(activity);
		gv.a(8, 8, 8, 8, 16, 0);
		gv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		org.cocos2d.g.c.g().a(gv);
		// setContentView comes after requestWindowFeature, which Android accepts only before
		// content is set.
		activity.setContentView(gv);

		h.a().a(this, new h.b() {

			@Override
			public void a(h.c callback) {
				org.cocos2d.g.c.g().a(1);
				org.cocos2d.g.c.g().b(org.cocos2d.g.c.d_3, true);
				org.cocos2d.g.c.g().b(org.cocos2d.g.c.d_3, false);
			}
		}, true);

		WindowManager mng = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(mng.getDefaultDisplay().getPixelFormat(), pixelFormat);
		// Only 16-bit displays pass ARGB_4444 to org.cocos2d.opengl.f.a; other depths leave it
		// untouched.
		if(pixelFormat.bitsPerPixel==16) {
			use16BitFormat = true;
			org.cocos2d.opengl.f.a(Bitmap.Config.ARGB_4444);
		}

		// High detail is not supported on HTC Sensation devices running 2.3.4
		if ((Build.MODEL.equals("HTC Sensation Z710e") || Build.MODEL.equals("HTC Sensation 4G"))
				&& Build.VERSION.RELEASE.equals("2.3.4")) {
			supportsDetail = false;
		} else {
			supportsDetail = true;
		}
	}

	/**
	 * Returns the stored preference alone, so on an excluded device isLoaded can be true while
	 * isReady is false.
	 */
	@Override
	public boolean isLoaded() {
		return hiDetail;
	}
	
	@Override
	public SpriteCache getTexture(String teture) {
		return spriteCaches.get(teture);
	}
	
	@Override
	public void putSpriteCache(String key, SpriteCache cache) {
		spriteCaches.put(key, cache);
	}
	
	@Override
	public void putNode(String key, g node) {
		nodes.put(key, node);
	}
	
	@Override
	public void setHighDetail(boolean hi) {
		// A call with the current value changes nothing and posts no notification. Otherwise the
		// notification is posted from a Runnable handed to org.cocos2d.g.c.g().d().a, and commit
		// writes the preference synchronously.
		if(hi!=hiDetail) {
			hiDetail = hi;
			
			org.cocos2d.g.c.g().d().a(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.getInstance().postNotification("NotifyDetailChanged", null, null);
				}
			});
			
			SharedPreferences settings = org.cocos2d.g.c.g().b().getSharedPreferences("ApplicationPrefsFile", 0);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putBoolean("hiDetail", hiDetail);
			prefsEditor.commit();
		}
	}

	public boolean usesLegacyRendering() {
		return false;
	}

	@Override
	public g getNode(String key) {
		return nodes.get(key);
	}

	@Override
	public boolean isReady() {
		return supportsDetail && hiDetail;
	}

	public static float getDensityScale() {

		float densityScale;
		DisplayMetrics dm = org.cocos2d.g.c.g().b().getResources().getDisplayMetrics();
		float actualDpi = org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().densityDpi;

		final float standartDpi = 160;
		final float tabletDpi = 320;
		final float largeTabletDpi = 480;
		final float tabletCoef = 0.81f;
		final float largeTabletCoef = 0.9f;
		// heightPixels rescaled to 160 dpi. Example: 480 px at 240 dpi gives 320, so coef 0.81
		// and, at density 1.5, a result of 1.215; 1920 px at 480 dpi gives 640, above 480, so coef
		// stays 1.
		float deviceDpi = standartDpi * dm.heightPixels / actualDpi;
		float coef = 1;
		if (deviceDpi <= tabletDpi ) 
			coef = tabletCoef;
		else if(deviceDpi > tabletDpi && deviceDpi <= largeTabletDpi)
			coef = largeTabletCoef;
		densityScale = coef * dm.density;
		return densityScale;
	}
}
