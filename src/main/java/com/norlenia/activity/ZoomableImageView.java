/*
 * Draws its bitmap through its own matrix and feeds every touch to a ScaleGestureDetector. The
 * detector scales that matrix about the pinch focus while keeping the total zoom between 1x and
 * 5x.
 */
package com.norlenia.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap that the user zooms with a pinch.
 */
class ZoomableImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Total zoom so far, the product of all factors applied to mMatrix.
     */
    private float mScale = 1f;

    private final ScaleGestureDetector mScaleDetector;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(mMatrix);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is kept between MIN_SCALE and MAX_SCALE, around the pinch's focus.
                float factor = Math.max(MIN_SCALE / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                // Example: at mScale 4, a pinch factor of 1.5 is cut to 5 / 4 = 1.25, so mScale
                // ends at exactly 5; at mScale 2, a factor of 0.1 is raised to 0.5, bringing it
                // back to 1.
                mScale *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Always true, so the view keeps receiving the rest of each gesture after its first touch.
        return true;
    }
}
