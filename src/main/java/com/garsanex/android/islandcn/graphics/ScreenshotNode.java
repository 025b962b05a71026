/*
 * Node that grabs the screen right after its own draw, serving one pending request at a time and
 * reporting the bitmap or a failure to the requester.
 */
package com.garsanex.android.islandcn.graphics;

import android.graphics.Bitmap;

import com.garsanex.android.common.GraphicsUtils;

import javax.microedition.khronos.opengles.GL10;

public class ScreenshotNode extends org.cocos2d.e.d {
	public interface CaptureCallback {
		public void onFailed();
		public void onCaptured(Bitmap captured);
	}
	
	private boolean pending = false;
	private CaptureCallback callback;
	
	public void requestCapture(CaptureCallback callback) {
		// A request made while another is pending is dropped, and its callback never runs.
		if(!pending) {
			pending = true;
			this.callback = callback;
		}
	}
	
	// The screen is captured after the node has been drawn
	@Override
	public void visit(GL10 gl) {
		super.visit(gl);
		if(pending) {
			Bitmap captured = GraphicsUtils.captureScreen();
			if(captured!=null) {
				callback.onCaptured(captured);
			} else {
				callback.onFailed();
			}
			
			callback = null;
			pending = false;
		}
	}
}
