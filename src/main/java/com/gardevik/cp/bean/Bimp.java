/*
 * Static holder shared by the photo-picking screens: the selected paths, their decoded bitmaps, a
 * count of how many are decoded and a flag for returning a result once. revitionImageSize decodes
 * a file at a power-of-two reduction so its longer side is at most 1000 pixels. Because every
 * field is static, all screens see and change the same lists.
 */
package com.gardevik.cp.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图/拍照过程中共享的图片路径(各界面最多保留 9 张)
 */
public class Bimp {

    /** 已选中的图片路径 */
    public static List<String> selectedPaths = new ArrayList<String>();

    /** selectedPaths 中前 max 张图片解码后的缩小图，与 selectedPaths 顺序相同 */
    public static List<Bitmap> bmp = new ArrayList<Bitmap>();

    /** selectedPaths 中已解码到 bmp 的张数 */
    public static int max = 0;

    /** 选图界面确定时是否回传结果码(回传一次后置为 false) */
    public static boolean resultPending = true;

    /** 缩小图的长边不超过此像素数 */
    private static final int MAX_SIDE = 1000;

    /**
     * 按 2 的倍数缩小解码图片，使长边不超过 1000 像素；文件不是图片时返回 null
     */
    public static Bitmap revitionImageSize(String path) {
        // The first pass reads only the dimensions into options, with no pixel memory allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000x3000 photo needs sample 4, since 4000/2 is still over 1000 while 4000/4
        // is 1000; the image decodes at about 1000x750.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        // A fresh Options object is used so the bounds-only flag from the first pass is not
        // carried into the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // Returns null when the file cannot be decoded as an image.
        return BitmapFactory.decodeFile(path, options);
    }
}
