package com.talvatra.einsteindesktop.homeScreens;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view a quarter turn about the vertical axis through (centerX, centerY) while moving it
 * depthZ away from the viewer, or, reversed, back towards the viewer from depthZ.
 */
public class Rotate3dAnimation extends Animation {
    private final float mCenterX;
    private final float mDepthZ;
    private final float mCenterY;
    private final boolean mReverse;
    private Camera mCamera;

    public Rotate3dAnimation(float centerX, float depthZ, float centerY, boolean reverse) {
        mCenterX = centerX;
        mDepthZ = depthZ;
        mCenterY = centerY;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.translate(0f, 0f, mDepthZ * (mReverse ? 1f - interpolatedTime : interpolatedTime));
        mCamera.rotateY(90f * interpolatedTime);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
