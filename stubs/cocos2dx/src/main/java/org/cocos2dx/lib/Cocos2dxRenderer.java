/*
 * Stand-in for the Cocos2d-x engine's renderer: it keeps the surface size and counts the frames
 * it is asked to draw; it draws nothing.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

    private int mScreenWidth;
    private int mScreenHeight;
    private long mDrawnFrames;

    public void setScreenWidthAndHeight(int surfaceWidth, int surfaceHeight) {
        mScreenWidth = surfaceWidth;
        mScreenHeight = surfaceHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mDrawnFrames++;
    }

    public long getDrawnFrames() {
        return mDrawnFrames;
    }
}
