/*
 * Draws a four-character image captcha on a 180x64 canvas and keeps its text, so a caller can
 * compare user input with getCode. createBitmap picks a fresh code from CHARS and draws each
 * character with a random colour, weight, skew and offset. It then overlays random lines and dots
 * as noise. The code field is the singleton's shared state: each createBitmap replaces it, so
 * getCode matches only the latest image.
 */
package com.gardevik.cp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 本地图形验证码：createBitmap() 生成新的随机码并画成图片，getCode() 取最近一次生成的码。
 */
public class Code {

    /** 去掉了容易混淆的 0/O、1/I/L */
    private static final char[] CHARS = {
            '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'M',
            'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    private static final int CODE_LENGTH = 4;
    private static final int LINE_NUMBER = 3;
    private static final int POINT_NUMBER = 60;

    private static final int WIDTH = 180;
    private static final int HEIGHT = 64;
    private static final int FONT_SIZE = 44;
    private static final int BASE_PADDING_LEFT = 14;
    private static final int RANGE_PADDING_LEFT = 16;
    private static final int BASE_PADDING_TOP = 44;
    private static final int RANGE_PADDING_TOP = 12;

    private static Code sInstance;

    private final Random random = new Random();

    private String code = "";

    private Code() {
    }

    public static synchronized Code getInstance() {
        if (sInstance == null) {
            sInstance = new Code();
        }
        return sInstance;
    }

    /**
     * 生成新的验证码并返回其图片
     */
    public Bitmap createBitmap() {
        code = createCode();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FONT_SIZE);
        int left = 0;
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomColor());
            paint.setFakeBoldText(random.nextBoolean());
            // The skew ranges from -0.5 to 0.5 in steps of 0.1.
            paint.setTextSkewX(random.nextInt(11) / 10f - 0.5f);
            left += BASE_PADDING_LEFT + random.nextInt(RANGE_PADDING_LEFT);
            String ch = String.valueOf(code.charAt(i));
            // A negative skew leans the glyph rightward, so its width grows by skew times the font
            // size; e.g. -0.3 adds 13.2 pixels before rounding up.
            int glyph = (int) Math.ceil(paint.measureText(ch) + Math.max(0f, -paint.getTextSkewX()) * FONT_SIZE);
            // Caps left so this glyph fits within WIDTH and each remaining character keeps at
            // least BASE_PADDING_LEFT + FONT_SIZE/2 = 36 pixels. For the last character (i=3) with
            // a 26-pixel glyph, left is capped at 154.
            left = Math.min(left, WIDTH - glyph - (code.length() - 1 - i) * (BASE_PADDING_LEFT + FONT_SIZE / 2));
            // The baseline varies between 38 and 49.
            int top = BASE_PADDING_TOP + random.nextInt(RANGE_PADDING_TOP) - RANGE_PADDING_TOP / 2;
            canvas.drawText(ch, left, top, paint);
            // Advances by half the font size as a nominal character width before the next random
            // gap.
            left += FONT_SIZE / 2;
        }

        paint.setFakeBoldText(false);
        paint.setTextSkewX(0);
        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_NUMBER; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        paint.setStrokeWidth(3);
        for (int i = 0; i < POINT_NUMBER; i++) {
            paint.setColor(randomColor());
            canvas.drawPoint(random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /**
     * 最近一次 createBitmap() 生成的验证码
     */
    public String getCode() {
        return code;
    }

    private String createCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            // Characters are drawn with replacement, so a code may repeat a character.
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        return sb.toString();
    }

    /** 偏深的随机颜色，在浅灰底上看得清 */
    private int randomColor() {
        // Channels stay between 0 and 149, at least 89 below the 238 background in every channel.
        return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
    }
}
