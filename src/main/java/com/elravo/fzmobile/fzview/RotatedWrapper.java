/*
 * Presents a JSWebView turned a quarter turn whenever the space it is given is taller than wide.
 * The wrapper is a plain View rather than a parent: it measures, lays out and draws the delegate
 * itself, and forwards touch, key, focus, configuration and input-method calls to it. The delegate
 * reports visibility changes and redraw requests back through the listener callbacks. onMeasure
 * computes deltaY, the amount by which height exceeds width, and onLayout and onSizeChanged then
 * use it. On API 11 and later the whole view is rotated; below that, a pair of matrices rotates
 * the drawing and maps touches back.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener2;

public class RotatedWrapper extends View implements JSWebViewListener2 {



    /**
     * Every constructor sets this right after the superclass constructor returns, so it is null
     * only while that constructor runs.
     */
    private JSWebView mDelegateView;
    /**
     * Drawing transform used below API 11 when rotated, with mReverse as its inverse for touch
     * points; null means drawing and touches pass through unchanged.
     */
    private Matrix mForward = null;
    private Matrix mReverse = null;
    /**
     * Height minus width from the last measure, floored at zero; zero means no rotation.
     */
    private int deltaY = 0;

    public RotatedWrapper(Context context, JSWebView view) {
        super(context);
        mDelegateView = view;
        // The wrapper takes the delegate's visibility first, so the sync in init leaves both as
        // they were.
        super.setVisibility(mDelegateView.getVisibility());
        init();
    }

    public RotatedWrapper(Context context) {
        super(context);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDelegateView = new JSWebView(context);
        init();
    }

    public JSWebView getDelegate() {
        return mDelegateView;
    }

    private void init() {

        // Registers the wrapper for the delegate's visibility and invalidate callbacks.
        mDelegateView.setStateListener(this);
        // Being focusable and clickable lets the wrapper receive focus and touches itself, which
        // it then hands on to the delegate.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        mDelegateView.setVisibility(getVisibility());
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // The delegate gets the wrapper's bounds with the top pushed down by deltaY; for bounds
        // 0,0,800,800 and deltaY 320 it gets 0,320,800,800, an 800 by 480 box that matches its
        // swapped measure.
        mDelegateView.layout(left, top + deltaY, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For specs 480 wide and 800 high, deltaY is 320; for a landscape 800 by 480 it is 0.
        deltaY = Math.max(0,MeasureSpec.getSize(heightMeasureSpec)-MeasureSpec.getSize(widthMeasureSpec));

        if(deltaY > 0) {
            // taller than wide: measure the delegate with swapped dimensions
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            mDelegateView.measure(heightMeasureSpec, widthMeasureSpec);

        }  else {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            mDelegateView.measure(widthMeasureSpec,heightMeasureSpec);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both matrices are cleared first, so a later unrotated size leaves drawing and touches
        // untransformed.
        mForward = null;
        mReverse = null;

        // This relies on deltaY from the onMeasure that came before this size change, because
        // measuring runs before the layout that reports new sizes.
        if (Build.VERSION.SDK_INT >= 11) {

            // With deltaY at zero this resets both rotation and translation to 0, so switching
            // back to landscape undoes an earlier turn.
            setRotation(deltaY <= 0 ? 0f : 90f);
            setTranslationX(-deltaY);
        } else {
            if (deltaY > 0) {
                // no view rotation before API 11: rotate drawing and touch coordinates by hand
                mForward = new Matrix();
                mReverse = new Matrix();
                // The halves use integer division; for an 800 by 800 wrapper with deltaY 320 this
                // is a shift of 0,320 followed by a 90 degree turn about 400,400.
                mForward.postTranslate((getHeight() - getWidth())/2,(getWidth()-getHeight())/2+deltaY);
                mForward.postRotate(90f, getWidth()/2, getHeight()/2);
                mForward.invert(mReverse);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mForward != null) {
            canvas.save();
            // setMatrix replaces the canvas transform instead of combining with it; save and
            // restore bring the previous transform back after the delegate draws.
            canvas.setMatrix(mForward);
            mDelegateView.draw(canvas);
            canvas.restore();
        } else
            mDelegateView.draw(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the delegate changes here; the wrapper's own visibility is set through
        // super.setVisibility, in the first constructor and in onJSWebViewVisibilityChanged.
        mDelegateView.setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mReverse == null )
            return mDelegateView.dispatchTouchEvent(ev);

        // Raw screen coordinates are mapped through the inverse rotation, and the same event is
        // rewritten in place before the delegate sees it.
        float [] pt = { ev.getRawX(), ev.getRawY() };
        mReverse.mapPoints(pt);
        ev.setLocation(pt[0], pt[1]);

        return mDelegateView.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDelegateView.dispatchKeyEvent(event);
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        mDelegateView.dispatchConfigurationChanged(newConfig);
    }

    @Override
    public void dispatchDisplayHint(int hint) {
        super.dispatchDisplayHint(hint);
        mDelegateView.dispatchDisplayHint(hint);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The wrapper's own pre-IME handling runs, but its result is ignored and the delegate's
        // answer decides.
        super.dispatchKeyEventPreIme(event);
        return mDelegateView.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        super.dispatchKeyShortcutEvent(event);
        return mDelegateView.dispatchKeyShortcutEvent(event);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        mDelegateView.dispatchWindowFocusChanged(hasFocus);
    }

    @Override
    @ViewDebug.ExportedProperty(category = "focus")
    public boolean hasFocus() {
        // Because mDelegateView is null only during the superclass constructor, focus queries made
        // then fall back to the wrapper's own state.
        return mDelegateView == null ? super.hasFocus() : mDelegateView.hasFocus();
    }

    @Override
    public boolean hasFocusable() {
        return mDelegateView.hasFocusable();
    }

    @Override
    @ViewDebug.ExportedProperty(category = "focus")
    public boolean isFocused() {
        return  mDelegateView == null ? super.isFocused() : mDelegateView.isFocused();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The wrapper takes focus for itself, then reports whether the delegate accepted it.
        super.requestFocus(direction, previouslyFocusedRect);
        return mDelegateView.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return mDelegateView.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return mDelegateView.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Accepting any view as a proxy lets the input method keep using the delegate's connection
        // on the wrapper's behalf.
        return true;
    }


    @Override
    public void onJSWebViewVisibilityChanged(int visibility) {
        // Copies the delegate's visibility onto the wrapper without sending it back to the
        // delegate, as the overridden setVisibility would.
        super.setVisibility(visibility);
    }

    @Override
    public void onJSWebViewInvalidate() {
        invalidate();
    }

    @Override
    public void onJSWebViewInvalidate(int l, int t, int r, int b) {
        invalidate(l,t,r,b);
    }

    @Override
    public void onJSWebViewInvalidate(Rect dirty) {
        invalidate(dirty);
    }
}
