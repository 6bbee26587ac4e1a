/*
 * Wraps the legacy android.hardware.Camera for the scanner. open binds the first back-facing
 * camera to a surface, startPreview and stopPreview drive the preview, callbackFrame asks for one
 * frame at a time, and close releases the camera. Every method is synchronized on the instance and
 * does nothing while the camera field is null, so calls before open or after close have no effect.
 */
package com.valmero.lkprintservice;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The scanner's camera. callbackFrame hands one preview frame to a handler as ScanDecodeHandler
 * reads it: what 0, arg1 width, arg2 height, obj the NV21 bytes.
 */
public class CameraOperation {
    private Camera camera = null;

    public synchronized void open(SurfaceHolder holder) throws IOException {
        // A second open while a camera is held keeps the existing one, and the new holder is not
        // bound.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("cannot open camera", e);
        }
        // Camera.open() answers null when the device has no back-facing camera, so that case is
        // also reported as an IOException.
        if (camera == null) {
            throw new IOException("no camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
    }

    public synchronized void close() {
        if (camera != null) {
            // Drops any pending one-shot callback before the camera is released.
            camera.setOneShotPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Applies the zoom (1.0 = none) where the camera supports it, then delivers the next preview
     * frame to the handler.
     */
    public synchronized void callbackFrame(Handler handler, double zoomValue) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            List<Integer> ratios = parameters.getZoomRatios();
            int zoom = 0;
            // Zoom ratios are in hundredths, so 100 means 1x. The loop picks the first index whose
            // ratio reaches zoomValue × 100, capped at getMaxZoom. For example, with ratios 100,
            // 150, 200, 250 and zoomValue 1.8, it stops at index 2, which is 2.0x.
            while (zoom < parameters.getMaxZoom() && ratios.get(zoom) < zoomValue * 100) {
                zoom++;
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
        // This is a one-shot callback: only the next frame is delivered, so the caller must call
        // again for each later frame.
        camera.setOneShotPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            handler.obtainMessage(0, size.width, size.height, data).sendToTarget();
        });
    }
}
