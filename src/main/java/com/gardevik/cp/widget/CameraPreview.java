/*
 * Shows a camera's live preview on a SurfaceView. setCamera must be called before the surface is
 * created, because it stores the camera and registers this view as the holder callback.
 * surfaceCreated then attaches the preview display and starts it. Each surfaceChanged stops the
 * preview, picks the supported preview size whose aspect ratio is closest to the new surface's,
 * and restarts it. surfaceDestroyed does nothing, so this class never stops the preview or
 * releases the camera itself.
 */
package com.gardevik.cp.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardevik.cp.util.LogMgr;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // The push-buffer type is what older Android versions need for a camera preview surface;
        // later versions set it automatically and ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw
        // the preview.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Without a surface there is nothing to draw to, so the restart is skipped.
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview must be stopped before its size is changed; a failure here is only
            // printed and the restart still goes ahead.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
            e.printStackTrace();
        }

        // start preview with new settings
        try {
            mCamera.setPreviewDisplay(mHolder);
            Camera.Parameters parameters = mCamera.getParameters();
            // If the camera lists no preview sizes, this is null and the next line throws, which
            // the catch below logs.
            Camera.Size previewSize = getBestPreviewSize(width, height);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            mCamera.setParameters(parameters);
            mCamera.startPreview();

        } catch (Exception e) {
            LogMgr.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    //根据宽度高度比取出适合的预览尺寸
    private Camera.Size getBestPreviewSize(int width, int h) {
        Camera.Parameters p = mCamera.getParameters();
        Camera.Size result = null;
        // The long side over the short side makes the ratio independent of orientation: 1080x1920
        // and 1920x1080 both give about 1.78.
        float screenRatio = (float) Math.max(width, h)
                / Math.min(width, h);
        float ratio = -1;
        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            float tempRatio = (float) Math.max(size.width, size.height)
                    / Math.min(size.width, size.height);
            float ratioDiff = Math.abs(tempRatio - screenRatio);
            // The first size seeds the best difference, and a later size replaces it only when
            // strictly closer, so ties keep the earlier size. Example: for a surface ratio of
            // 1.78, a 4:3 size (diff 0.45) followed by a 16:9 size (diff 0) picks 16:9.
            if (ratio < 0) {
                ratio = ratioDiff;
                result = size;
            }
            if (ratioDiff < ratio) {
                ratio = ratioDiff;
                result = size;
            }
        }
        return result;
    }

}
