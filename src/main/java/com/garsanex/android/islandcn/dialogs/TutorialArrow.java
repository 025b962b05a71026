/*
 * Adds a bobbing arrow to a tutorial dialog: inflates the arrow layout into the anchor view, picks
 * one of four arrow images by angle quadrant, scales it by screen density, and starts an endlessly
 * reversing 20-pixel translate animation. The scale constants are static and computed once when
 * the class loads.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsanex.android.islandcn.R;

import org.cocos2d.g.c;

public class TutorialArrow {
	
	
	private final static float density = c.g().b().getResources().getDisplayMetrics().density;
	/**
	 * Example: density 2.4 gives a scale of 2.0 and an arrowSize of 120.
	 */
	private final static float arrowScale = density/1.2f;
	private final static int arrowSize = (int) (60*arrowScale);
        
	ImageView arrowImage ;
	boolean visible;
	
	public TutorialArrow(Dialog dialog, float angle, RelativeLayout anchorView) {
		visible = false;
		float[] directions = {1, 1, 1.1f, 0.9f};
		setup(dialog, angle, anchorView, directions);
	}	
	
	public TutorialArrow(Dialog dialog, float angle, RelativeLayout anchorView, float[] directions) {
		visible = false;
		setup(dialog, angle, anchorView, directions);
	}
	
	protected void setup(Dialog dialog, float angle, RelativeLayout anchorView, float[] directions) {
		Bitmap bitArrow;
		LayoutInflater ltInflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View huita = ltInflater.inflate(R.layout.tut_arrow, anchorView, false);
		anchorView.addView(huita);
		TranslateAnimation anm = new TranslateAnimation(0, 0, 0, 0);
		Log.e("Visiblity", String.valueOf(anchorView.getVisibility()));
		
		// Looked up through the dialog, so the anchor must sit in the dialog's view tree for the
		// freshly added arrow to be found.
		arrowImage = (ImageView)dialog.findViewById(R.id.arrow);
		
		
		
		try
		{
			// Angles [0,90) and [180,270) bob vertically, [90,180) and [270,360) horizontally;
			// negative angles or 360 and above fall back to the 0° image. Example: 200 selects
			// tut_arrow_180.png.
			if (angle >= 0 && angle < 90) 
			{
				bitArrow = BitmapFactory.decodeStream(c.a.getAssets().open("tut_arrow_0.png"));
				anm = new TranslateAnimation(0, 0, 0, 20);
			}
			else if (angle >= 90 && angle < 180) 
			{
				bitArrow = BitmapFactory.decodeStream(c.a.getAssets().open("tut_arrow_90.png"));
				anm = new TranslateAnimation(0, 20, 0, 0);
			}
			else if (angle >= 180 && angle < 270) 
			{
				bitArrow = BitmapFactory.decodeStream(c.a.getAssets().open("tut_arrow_180.png"));
				anm = new TranslateAnimation(0, 0, 0, 20);
			}
			else if (angle >= 270 && angle < 360) 
			{
				bitArrow = BitmapFactory.decodeStream(c.a.getAssets().open("tut_arrow_270.png"));
				anm = new TranslateAnimation(20, 0, 0, 0);
			}	
			else
			{
				bitArrow = BitmapFactory.decodeStream(c.a.getAssets().open("tut_arrow_0.png"));
				anm = new TranslateAnimation(0, 0, 0, 20);				
			}
		}
		catch (Exception e)
		{
			Log.e("tutorial", "no image for arrow");
			bitArrow = null;
		}
		
		
		Bitmap b = Bitmap.createScaledBitmap( bitArrow, (int) (bitArrow.getWidth() * arrowScale),
				(int) (bitArrow.getHeight() * arrowScale), true);
				arrowImage.setImageBitmap(b);

				ViewGroup.LayoutParams layoutParams = arrowImage.getLayoutParams();
				// Adds 35 before scaling: a 50-pixel-wide scaled bitmap at scale 2.0 gets a
				// 170-pixel layout width.
				layoutParams.width = (int) ((b.getWidth() + 35.0) * arrowScale);
				layoutParams.height = (int) ((b.getHeight() + 35.0) * arrowScale);
				arrowImage.setLayoutParams(layoutParams);

		anm.setInterpolator(new LinearInterpolator());
		// Runs forever, going back and forth at 500 ms per direction.
		anm.setRepeatCount(Animation.INFINITE);
		anm.setRepeatMode(Animation.REVERSE);
		anm.setDuration(500);
		anchorView.requestLayout();
		huita.requestLayout();
		arrowImage.setVisibility(RelativeLayout.VISIBLE);
		arrowImage.startAnimation(anm);
	}

}
