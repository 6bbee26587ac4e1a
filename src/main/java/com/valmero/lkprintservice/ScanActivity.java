/*
 * Full-screen camera screen that reads QR codes from the live preview or from a gallery image,
 * then returns the decoded HmsScan array to its caller with RESULT_OK and finishes. onCreate sizes
 * the SurfaceView and wires the buttons. onResume opens the camera through CameraOperation once
 * the surface exists, either directly or via SurfaceCallBack, and creates a ScanDecodeHandler that
 * decodes frames on its own thread. onPause tears that handler down and closes the camera, so each
 * resume starts a fresh decode thread.
 */
package com.valmero.lkprintservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;

public class ScanActivity extends Activity {
    private static final String TAG = "ScanActivity";
    private CameraOperation cameraOperation;
    private ScanDecodeHandler handler;
    private ImageView backBtn;
    private ImageView imgBtn;
    /**
     * Intent extra key for the returned HmsScan array, shared with ScanDecodeHandler.
     */
    public static final String SCAN_RESULT = "scanResult";

    /**
     * True between surfaceCreated and surfaceDestroyed; tells onResume whether the camera can be
     * opened at once or must wait for the callback.
     */
    private boolean isShow;
    private SurfaceHolder surfaceHolder;
    private SurfaceCallBack surfaceCallBack;
    /**
     * Request code matching the gallery pick to its result in onActivityResult.
     */
    public static final int REQUEST_CODE_PHOTO = 0X1113;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        cameraOperation = new CameraOperation();
        surfaceCallBack = new SurfaceCallBack();
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        adjustSurface(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        isShow = false;
        setBackOperation();
        setPictureScanOperation();
    }

    /**
     * Sizes the preview as if the frame were 1080x1920 portrait, scaling it to cover the whole
     * screen and centring it with a negative margin so the overflow is cropped evenly. For a
     * 1080x2340 screen, mx is 1.0 and my is 1.21875, so the else branch gives width 1316; the cast
     * applies before the division, so -236.25 becomes -236 and the left margin is -118. Equal
     * ratios give margin 0, which is left unset.
     */
    private void adjustSurface(SurfaceView surfaceView) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (getSystemService(WINDOW_SERVICE) != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point outPoint = new Point();
            display.getRealSize(outPoint);
            float screenWidth = outPoint.x;
            float screenHeight = outPoint.y;
            float scanWidth = 1080;
            float scanHeight = 1920;
            float mx = screenWidth / scanWidth;
            float my = screenHeight / scanHeight;
            if (mx > my) {
                float scaledHeight = mx * scanHeight;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = (int) scaledHeight;
                int margin = (int)-(scaledHeight -screenHeight)/2;
                if (margin < 0) {
                    layoutParams.topMargin = margin;
                }
            } else {
                float scaledWidth = my * scanWidth;
                layoutParams.width = (int) scaledWidth;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                int margin = (int)-(scaledWidth -screenWidth)/2;
                if (margin < 0) {
                    layoutParams.leftMargin = margin;
                }
            }
        }
    }

    private void setBackOperation() {
        backBtn = findViewById(R.id.back_img);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void setPictureScanOperation() {
        imgBtn = findViewById(R.id.img_btn);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickIntent, REQUEST_CODE_PHOTO);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface already exists, so no surfaceCreated callback will fire; open the camera
        // now.
        if (isShow) {
            initCamera();
        } else {
            surfaceHolder.addCallback(surfaceCallBack);
        }
    }

    @Override
    protected void onPause() {
        // Quitting stops the preview and the decode thread before the camera closes; nulling the
        // field lets initCamera build a new handler on the next resume.
        if (handler != null) {
            handler.quit();
            handler = null;
        }
        cameraOperation.close();
        if (!isShow) {
            surfaceHolder.removeCallback(surfaceCallBack);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the camera on the current surface and creates a ScanDecodeHandler only if none exists;
     * that constructor starts the preview and requests the first frame. An IOException skips
     * handler creation, so no scanning runs until a later resume.
     */
    private void initCamera() {
        try {
            cameraOperation.open(surfaceHolder);
            if (handler == null) {
                handler = new ScanDecodeHandler(this, cameraOperation);
            }
        } catch (IOException ioe) {
            SentryLogcatAdapter.w(TAG, ioe);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful gallery pick is decoded; a failed read or decode is logged and the
        // screen stays open.
        if (resultCode == RESULT_OK && data != null && requestCode == REQUEST_CODE_PHOTO) {
            try {
                Bitmap scanBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

                decodeBitmap(scanBitmap, HmsScan.QRCODE_SCAN_TYPE);
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Decodes the still image in photo mode for the given types. Only when the first result has a
     * non-empty value is the whole array returned and the activity finished; otherwise the screen
     * stays open.
     */
    private void decodeBitmap(Bitmap bitmap, int format) {
        HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, bitmap,
                new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(format).setPhotoMode(true).create());
        if (hmsScans != null && hmsScans.length > 0) {
            HmsScan hmsScan = hmsScans[0];
            if (hmsScan != null && !TextUtils.isEmpty(hmsScan.getOriginalValue())) {
                Intent intent = new Intent();
                intent.putExtra(SCAN_RESULT, hmsScans);
                this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

        /**
         * Ties camera startup to the preview surface lifetime; the isShow guard opens the camera
         * once per surface.
         */
        class SurfaceCallBack implements SurfaceHolder.Callback {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (!isShow) {
                    isShow = true;
                    initCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                isShow = false;
            }
        }
}
