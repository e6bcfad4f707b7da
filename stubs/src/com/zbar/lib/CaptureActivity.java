// Stand-in for the ZBar camera scanner module (not served here): com.zbar.lib.CaptureActivity.
// There is no camera here: the camera frame is a picture a caller puts in front of it with
// setFrame(Bitmap). While the screen is in front (and may use the camera) it takes that picture
// once, decodes it with ZXing core and hands the text to onScanSuccess. The handler's
// restart_preview message looks for the next picture. Without camera permission it reports
// openCameraFailed, as the camera would not open.
package com.zbar.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public abstract class CaptureActivity extends Activity {

    private static Bitmap frame;

    protected Handler handler;
    private boolean lightOn;

    /** Puts a picture in front of the camera. */
    public static void setFrame(Bitmap picture) {
        frame = picture;
    }

    public void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            openCameraFailed();
            return;
        }
        final int restartPreview = getResources().getIdentifier("restart_preview", "id", getPackageName());
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == restartPreview) {
                    scan();
                }
            }
        };
        scan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void scan() {
        final Bitmap picture = frame;
        if (picture == null) {
            return;
        }
        frame = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String text = decode(picture);
                if (text != null) {
                    onScanSuccess(text);
                }
            }
        });
    }

    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (NotFoundException e) {
            // ZXing's detector misreads some clean codes: read the same picture again as a pure barcode
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                return new MultiFormatReader().decode(bitmap, hints).getText();
            } catch (NotFoundException again) {
                return null;
            }
        }
    }

    /** Switches the flash light; there is no lamp here, only its state. */
    protected boolean light() {
        lightOn = !lightOn;
        return lightOn;
    }

    protected abstract RelativeLayout getCaptureContainer();

    protected abstract RelativeLayout getCropLayout();

    protected abstract ImageView getQRLineView();

    public abstract void onFinish();

    public abstract void onScanSuccess(String result);

    public abstract void openCameraFailed();
}
