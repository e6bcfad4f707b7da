/*
 * Generates random captcha codes and draws them onto a bitmap of the size passed to getInstance.
 * createCode picks characters from the digits, optionally plus letters. createBitmap paints each
 * character in a random dark color with a random offset, then adds three random noise lines. All
 * randomness comes from one shared Random.
 */
package com.drasavia.yunlehui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 本地图形验证码
 */
public class ValidateCode {
    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    private final int mWidth;
    private final int mHeight;

    private ValidateCode(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static ValidateCode getInstance(int width, int height) {
        return new ValidateCode(width, height);
    }

    /**
     * 随机验证码，withLetters为true时含字母
     */
    public static String createCode(int length, boolean withLetters) {
        // Digits alone give 10 choices per character; digits plus letters give 62.
        String chars = withLetters ? DIGITS + LETTERS : DIGITS;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public Bitmap createBitmap(String code) {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text is 60% of the height. Each baseline sits between 65% and 85% of the height.
        paint.setTextSize(mHeight * 0.6f);
        paint.setFakeBoldText(true);
        // The width is split into code length + 1 slots to leave room for jitter. With width 120
        // and 4 characters, each slot is 24 px, and character i starts at 24*(i+0.5) plus 0–12 px.
        // An empty code draws no characters.
        float charWidth = (float) mWidth / (code.length() + 1);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomColor());
            // The +1 on both bounds keeps nextInt's argument positive, even for very small sizes.
            canvas.drawText(String.valueOf(code.charAt(i)), charWidth * (i + 0.5f) + RANDOM.nextInt((int) charWidth / 2 + 1),
                    mHeight * 0.65f + RANDOM.nextInt(mHeight / 5 + 1), paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomColor());
            // Three lines with random end points, drawn over the text as noise.
            canvas.drawLine(RANDOM.nextInt(mWidth), RANDOM.nextInt(mHeight), RANDOM.nextInt(mWidth), RANDOM.nextInt(mHeight), paint);
        }
        return bitmap;
    }

    private static int randomColor() {
        // Channels stay below 160, so characters and lines stay dark against the light gray
        // background.
        return Color.rgb(RANDOM.nextInt(160), RANDOM.nextInt(160), RANDOM.nextInt(160));
    }
}
