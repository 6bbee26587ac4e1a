package com.valmero.lkprintservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayOutputStream;

/**
 * Runs on the creating thread, and decoding runs on its own HandlerThread. After each frame is
 * decoded the next one is requested through restart, so frames are handled one at a time.
 */
public final class ScanDecodeHandler extends Handler {
    private static final String TAG = "MainHandler";
    private static final double DEFAULT_ZOOM = 1.0;
    private HandlerThread decodeThread = null;
    private Handler decodeHandle;
    private CameraOperation cameraOperation;

    private Activity activity;

    public ScanDecodeHandler (Activity activity, CameraOperation cameraOperation) {
        this.cameraOperation = cameraOperation;
        this.activity = activity;
        //Create a subthread for scanning and decoding.
        decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        decodeHandle = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message == null) {
                    return;
                }
                //Call an HMS Core API to decode the barcode.
                HmsScan[] res = decodeSyn(message.arg1, message.arg2, (byte[])message.obj, activity, HmsScan.QRCODE_SCAN_TYPE);
                //A barcode is detected.
                if (res != null && res.length != 0) {
                    //Restart the scanning process with the suggested zoom value if no value was decoded.
                    if (TextUtils.isEmpty(res[0].getOriginalValue()) && res[0].getZoomValue() != DEFAULT_ZOOM) {
                        restart(res[0].getZoomValue());
                    } else if (!TextUtils.isEmpty(res[0].getOriginalValue())) {
                        //Send the result to the main thread and restart the scanning process.
                        Message resultMessage = new Message();
                        // The frame's what is kept. handleMessage below finishes the activity only
                        // when it is 0.
                        resultMessage.what = message.what;
                        resultMessage.obj = res;
                        ScanDecodeHandler.this.sendMessage(resultMessage);
                        restart(DEFAULT_ZOOM);
                    } else {
                        //No barcode is detected. Restart the scanning process.
                        restart(DEFAULT_ZOOM);
                    }
                } else {
                    //No barcode is detected. Restart the scanning process.
                    restart(DEFAULT_ZOOM);
                }
            }
        };
        // The preview must be running before the first frame is requested.
        cameraOperation.startPreview();
        restart(DEFAULT_ZOOM);
    }

    /**
     * Call an HMS Core API to decode the barcode.
     *
     * @param width Length of a captured image frame.
     * @param height Width of a captured image frame.
     * @param data Captured image frame data.
     * @param activity Activity.
     * @param type Barcode scan types.
     * @return Result of the decode.
     */
    private HmsScan[] decodeSyn(final int width, final int height, final byte[] data, final Activity activity, int type) {
        //Create a detection parameter instance.
        HmsScanAnalyzerOptions options =
                new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(type).setPhotoMode(false).create();
        Bitmap bitmap = convertToBitmap(width, height, data);
        //Decode the barcode in the bitmap.
        return ScanUtil.decodeWithBitmap(activity, bitmap, options);
    }

    /**
     * Convert data in an image frame to a bitmap.
     *
     * @param width Length of a captured image frame.
     * @param height Width of a captured image frame.
     * @param data Captured image frame data.
     * @return Bitmap data.
     */
    private Bitmap convertToBitmap(int width, int height, byte[] data) {
        // The frame is treated as NV21. A JPEG round trip at quality 100 turns it into a Bitmap
        // that ScanUtil can take.
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, bos);
        return BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length);
    }

    @Override
    public void handleMessage(Message msg) {
        SentryLogcatAdapter.e(TAG,String.valueOf(msg.what));
        // Drops any queued what==1 messages before acting on this one.
        removeMessages(1);
        if (msg.what == 0) {
            Intent intent = new Intent(  );
            //Use the Intent to pass the result.
            intent.putExtra(ScanActivity.SCAN_RESULT, (HmsScan[]) msg.obj);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else if (msg.what == 1) {
        }
    }

    /**
     * Stops the preview, ends the decoder looper and waits at most 500 ms for the thread. A decode
     * already running can outlast the join.
     */
    public void quit() {
        try {
            cameraOperation.stopPreview();
            decodeHandle.getLooper().quit();
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            SentryLogcatAdapter.w(TAG, e);
        }
    }

    /**
     * Asks CameraOperation to deliver one frame to the decoder thread at the given zoom.
     */
    public void restart(double zoomValue) {
        cameraOperation.callbackFrame(decodeHandle, zoomValue);
    }
}
