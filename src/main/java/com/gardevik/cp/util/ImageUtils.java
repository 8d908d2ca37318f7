/*
 * Writes a bitmap as a full-quality JPEG into the image cache folder and returns the new file, or
 * null when there is no bitmap or the write fails.
 */
package com.gardevik.cp.util;

import android.graphics.Bitmap;

import com.gardevik.cp.service.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

	/**
	 * 把相册中读出的图片存为 JPEG 文件(当前用户图片缓存目录，按时间命名)，供上传使用。
	 * bitmap 为 null 或写入失败时返回 null
	 */
	public static File saveAlumeBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File dir = new File(FileCache.getCacheDir("image"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// File names come from the current millisecond, so two saves within the same millisecond
		// write to the same file.
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			return file;
		} catch (IOException e) {
			LogMgr.e("ImageUtils.saveAlumeBitmap: " + e.getMessage());
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			}
		}
	}
}
