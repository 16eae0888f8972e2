/*
 * Draws an image revealed from the bottom upward, one pixel row per posted step, looping back to a
 * single row once it reaches the top. Each size change resets the clip rectangle to the bottom
 * row. A posted ClippingRedrawRunnable then calls advanceClip, which raises the top edge,
 * invalidates and reposts itself until stopClipping removes it.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that uses clip rect to draw itself.
 * The height of the clip rect can be animated by using 
 * startClipping and stopClipping.
 *
 */
public class ClippingImageView extends ImageView {

    private final Rect clipRect;
    private boolean   clipping;
    private ClippingRedrawRunnable redrawTask;

    public ClippingImageView(Context context) {
        super(context);
        clipRect = new Rect();
        clipping = false;
    }

    public ClippingImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        clipRect = new Rect();
        clipping = false;
    }

    public ClippingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clipRect = new Rect();
        clipping = false;
    }
    
    /**
     * With height 100, top goes 99, 98 ... 0; the next call sees top below 1, resets it to 100 and
     * decrements it to 99, showing one row again.
     */
    final void advanceClip() {
    	if (clipping) {
    		if (clipRect.top < 1)
    			clipRect.top = getHeight();
    		clipRect.top--;
    		invalidate();
    		post(redrawTask);
    	}
    }

    public void startClipping() {
        if ((!clipping) && (getDrawable() != null)) {
            clipping = true;

            // With no size yet, clipping is still marked on, and onSizeChanged posts the first
            // task once a size arrives.
            if (getWidth() > 0 && getHeight() > 0) {
                redrawTask = new ClippingRedrawRunnable(this);
                post(redrawTask);
            }
        }
    }

    public void stopClipping() {
        clipping = false;
        removeCallbacks(redrawTask);
        redrawTask = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //If we are clipping, we will clip frame by frame.
        if (clipping) canvas.clipRect(clipRect);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size turns clipping off, so startClipping must be called again after the view
        // regains a size.
        if (w == 0 || h == 0) {
            clipping = false;
            redrawTask = null;
        } else {
            clipRect.set(0, h -1, w, h);
            if (clipping) {
                removeCallbacks(redrawTask);
                redrawTask = new ClippingRedrawRunnable(this);
                post(redrawTask);
            }
        }
    }
}
