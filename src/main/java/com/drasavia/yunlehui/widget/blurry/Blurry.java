/*
 * Builds a blurred snapshot of a view. A Composer collects the radius, sampling, overlay color,
 * async flag and source view. into then draws the view into a bitmap scaled down by the sampling
 * factor, blurs it with repeated box blurs, tints it and sets it on an ImageView. With async the
 * blur runs on a new thread and the result is posted back to the main looper.
 */
package com.drasavia.yunlehui.widget.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * 毛玻璃：把一个View截图、缩小、模糊、再盖一层颜色，显示到 ImageView 上。
 * 用法：Blurry.with(ctx).radius(18).sampling(4).color(c).async().capture(view).into(imageView)
 */
public class Blurry {

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {
        private final Context mContext;
        /**
         * Defaults are radius 25 and sampling 1, meaning no scaling. A color of 0 means no
         * overlay.
         */
        private int mRadius = 25;
        private int mSampling = 1;
        private int mColor;
        private boolean mAsync;
        private View mCapture;

        private Composer(Context context) {
            mContext = context;
        }

        /** 模糊半径（缩小后的像素） */
        public Composer radius(int radius) {
            mRadius = radius;
            return this;
        }

        /** 先缩小为 1/sampling 再模糊 */
        public Composer sampling(int sampling) {
            // Values below 1 become 1, so the divisions in into never divide by zero.
            mSampling = Math.max(1, sampling);
            return this;
        }

        /** 模糊后盖上的颜色 */
        public Composer color(int color) {
            mColor = color;
            return this;
        }

        /** 在后台线程里模糊 */
        public Composer async() {
            mAsync = true;
            return this;
        }

        /** 要截图的View */
        public Composer capture(View view) {
            mCapture = view;
            return this;
        }

        /**
         * capture must be called first; mCapture is read without a null check.
         */
        public void into(final ImageView target) {
            // Example: a 1080x600 view with sampling 4 gives a 270x150 bitmap. A view not yet laid
            // out has size 0, and then nothing is drawn.
            int width = mCapture.getWidth() / mSampling;
            int height = mCapture.getHeight() / mSampling;
            if (width <= 0 || height <= 0) {
                return;
            }
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas makes the full-size view draw into the smaller bitmap.
            canvas.scale(1f / mSampling, 1f / mSampling);
            // Drawing always happens on the calling thread; only the blur moves to the background
            // thread.
            mCapture.draw(canvas);
            if (!mAsync) {
                blur(bitmap);
                show(target, bitmap);
                return;
            }
            // The Handler is on the main looper so that show, which changes the ImageView, runs on
            // the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    blur(bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            show(target, bitmap);
                        }
                    });
                }
            }).start();
        }

        private void show(ImageView target, Bitmap bitmap) {
            target.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
        }

        private void blur(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Two full-size buffers: each pass blurs rows from pixels into temp, then columns from
            // temp back into pixels.
            int[] pixels = new int[w * h];
            int[] temp = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // 横向、纵向各做两遍均值模糊，近似高斯模糊
            for (int pass = 0; pass < 2; pass++) {
                // Horizontal: length w, h lines, step 1, line step w. Vertical: length h, w lines,
                // step w, line step 1, which reads the same row-major array by columns.
                boxBlur(pixels, temp, w, h, 1, w, mRadius);
                boxBlur(temp, pixels, h, w, w, 1, mRadius);
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            // drawColor uses the default source-over mode, so a translucent color tints the blur
            // and an opaque one covers it.
            if (mColor != 0) {
                new Canvas(bitmap).drawColor(mColor);
            }
        }

        /**
         * 一维滑动窗口均值模糊：共 lines 行，每行 length 个像素，像素间隔 step，行间隔 lineStep
         */
        private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
            // Example: radius 2 gives a window of 5 pixels, and each output is the integer mean of
            // those 5.
            int window = radius * 2 + 1;
            for (int line = 0; line < lines; line++) {
                int base = line * lineStep;
                int a = 0, r = 0, g = 0, b = 0;
                // Primes the sums with the window around index 0. Indexes before the start clamp
                // to the first pixel, so that edge pixel is counted several times.
                for (int i = -radius; i <= radius; i++) {
                    int c = in[base + clamp(i, length) * step];
                    // The unsigned shift keeps alpha positive, because alpha sits in the sign bit
                    // of the int.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    // Writes the mean for index i, then slides the window: it adds the pixel
                    // entering at i + radius + 1 and removes the one leaving at i - radius. Each
                    // line therefore costs time in proportion to its length, whatever the radius.
                    out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                    int add = in[base + clamp(i + radius + 1, length) * step];
                    int remove = in[base + clamp(i - radius, length) * step];
                    a += (add >>> 24) - (remove >>> 24);
                    r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                    g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                    b += (add & 0xff) - (remove & 0xff);
                }
            }
        }

        private static int clamp(int i, int length) {
            // Clamping repeats the first or last pixel beyond the ends of the line.
            return i < 0 ? 0 : (i >= length ? length - 1 : i);
        }
    }
}
