/*
 * An Animation that turns its view about the Y axis with a Camera, blending the angle per frame
 * and pivoting about a fixed point.
 */
package com.quatezo.wmfp.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about the Y axis from fromDegrees to toDegrees around (centerX, centerY).
 * direction 1 turns one way, -1 the other.
 */
public class Rotate3D extends Animation {
    private final float mDirection;
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    /**
     * Created in initialize, which the framework calls before the first applyTransformation.
     */
    private Camera mCamera;

    public Rotate3D(float direction, float fromDegrees, float toDegrees, float centerX, float centerY) {
        mDirection = direction;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend, then the sign: from 0 to 90 at interpolatedTime 0.5 gives 45, or -45 with
        // direction -1.
        float degrees = mDirection * (mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
        Matrix matrix = t.getMatrix();
        // save and restore return the Camera to its prior state, so rotations do not build up from
        // frame to frame.
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Moves the pivot to the origin before the rotation and back after it, so the turn happens
        // about (mCenterX, mCenterY) and not the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
