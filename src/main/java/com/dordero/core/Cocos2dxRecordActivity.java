/*
 * Builds the cocos2d-x content view by hand so that each GL frame is wrapped by Recorder calls.
 * init creates a full-screen FrameLayout holding an edit text and the GL surface view. It installs
 * a renderer that passes the surface size to Recorder.initRecording when the surface is created
 * and brackets each onDrawFrame with beginDrawData and endDrawData. It then stores the view and
 * the layout into the parent's fields through reflection before setting the content view. On
 * emulators it asks for an RGBA8888 config with a 16-bit depth buffer.
 */
package com.dordero.core;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordero.core.utils.LogUtils;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public abstract class Cocos2dxRecordActivity extends Cocos2dxActivity {
    private static final String TAG = Cocos2dxRecordActivity.class
            .getCanonicalName();

    public void init() {
        ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(framelayout_params);

        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        // The edit text is added first, so the GL view added next is drawn above it in the
        // FrameLayout.
        mFrameLayout.addView(edittext);

        final Cocos2dxGLSurfaceView mGLSurfaceView = this.onCreateView();
        mFrameLayout.addView(mGLSurfaceView);

        if (isAndroidEmulator()) {
            // The arguments are red, green, blue, alpha, depth and stencil bit sizes, and a
            // stencil of 0 requests no stencil buffer.
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        }

        mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer() {
            private Recorder recorder = Recorder.getInstance();
            // Width and height are captured in setScreenWidthAndHeight so onSurfaceCreated can
            // pass them to initRecording. They are still 0 if the surface is created before the
            // size has been set.
            private int width;
            private int height;

            @Override
            public void setScreenWidthAndHeight(int pSurfaceWidth,
                    int pSurfaceHeight) {
                super.setScreenWidthAndHeight(pSurfaceWidth, pSurfaceHeight);
                this.width = pSurfaceWidth;
                this.height = pSurfaceHeight;
            }

            @Override
            public void onSurfaceCreated(GL10 pGL10, EGLConfig pEGLConfig) {
                super.onSurfaceCreated(pGL10, pEGLConfig);
                // The return code is only logged, and a failed init does not stop rendering.
                int ret = this.recorder.initRecording(width, height);
                LogUtils.i(TAG, "initRecording[" + width + ", " + height
                        + "] ret = " + ret);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The engine's frame is drawn between beginDrawData and endDrawData so Recorder
                // can capture it, and the result of beginDrawData decides whether a further draw
                // follows.
                int ret = this.recorder.beginDrawData();
                super.onDrawFrame(gl);
                this.recorder.endDrawData();
                if (ret == 0) {
                    super.onDrawFrame(gl);
                }

            }

        });

        mGLSurfaceView.setCocos2dxEditText(edittext);

        // Both helpers write into Cocos2dxActivity's own fields, so the parent's code works with
        // the views built here instead of any it would create itself.
        setGlSurfaceView(this, mGLSurfaceView);
        setFrameLayout(this, mFrameLayout);
        setContentView(mFrameLayout);

    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return super.onCreateView();
    }

    /**
     * 该函数利用Java反射机制，给其父类，名为Cocos2dxActivity的mFrameLayout变量赋值。
     * 
     * @param activity
     *            该activity的实例
     * @param value
     *            要赋的值
     */
    private void setFrameLayout(Object activity, FrameLayout value) {
        try {
            Class<?> clazz = activity.getClass();
            // Walks up from the runtime class until the direct superclass is named
            // Cocos2dxActivity, then sets its declared mFrameLayout field on this instance.
            // Reflection failures are only logged and leave the field unchanged.
            while (true) {
                Class<?> superClass = clazz.getSuperclass();
                String name = superClass.getName();
                if ("org.cocos2dx.lib.Cocos2dxActivity".equals(name)) {
                    Field fieldFrameLayout = superClass
                            .getDeclaredField("mFrameLayout");
                    if (null != fieldFrameLayout) {
                        // This lets set write the field even when Cocos2dxActivity declares it
                        // private.
                        fieldFrameLayout.setAccessible(true);
                        fieldFrameLayout.set(activity, value);
                    }
                    return;
                }
                clazz = superClass;
            }

        } catch (NoSuchFieldException e) {
            LogUtils.e(TAG, "NoSuchFieldException");
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "IllegalAccessException");
        }

    }

    private void setGlSurfaceView(Object activity, Cocos2dxGLSurfaceView value) {
        try {
            Class<?> clazz = activity.getClass();
            // Uses the same superclass walk as setFrameLayout, but targets the mGLSurfaceView
            // field.
            while (true) {
                Class<?> superClass = clazz.getSuperclass();
                String name = superClass.getName();
                if ("org.cocos2dx.lib.Cocos2dxActivity".equals(name)) {
                    Field fieldGLSurfaceView = superClass
                            .getDeclaredField("mGLSurfaceView");
                    if (null != fieldGLSurfaceView) {
                        fieldGLSurfaceView.setAccessible(true);
                        fieldGLSurfaceView.set(activity, value);
                    }
                    return;
                }
                clazz = superClass;
            }

        } catch (NoSuchFieldException e) {
            LogUtils.e(TAG, "NoSuchFieldException");
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "IllegalAccessException");
        }
    }

    private static final boolean isAndroidEmulator() {
        String model = Build.MODEL;
        LogUtils.d(TAG, "model=" + model);
        String product = Build.PRODUCT;
        LogUtils.d(TAG, "product=" + product);
        boolean isEmulator = false;
        if (product != null) {
            // Example: a product of "google_sdk" matches the "_sdk" test, while a product string
            // containing no "sdk" gives false.
            isEmulator = product.equals("sdk") || product.contains("_sdk")
                    || product.contains("sdk_");
        }
        LogUtils.d(TAG, "isEmulator=" + isEmulator);
        return isEmulator;
    }
}
