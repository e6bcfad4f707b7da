// Stand-in for the ZXing camera scanner module (not served here): com.zxing.CaptureActivity.
// There is no camera here: the camera frame is a picture a caller puts in front of it with
// setFrame(Bitmap). While the screen is in front (and may use the camera) it takes that picture
// once, decodes it with ZXing core and hands the text to onScanSuccess. Without camera permission
// it reports openCameraFailed, as the camera would not open.
package com.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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
        final Bitmap picture = frame;
        if (picture == null) {
            return;
        }
        frame = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String text = decode(picture);
                if (text != null && !isFinishing()) {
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

    public abstract void onScanSuccess(String result);

    public abstract void openCameraFailed();
}
