/*
 * Starts camera and gallery activities for a result and turns what they return into image files on
 * storage. The camera helpers create an empty target file, pass its file Uri as EXTRA_OUTPUT and
 * return its path at once. The caller must keep that path and read the picture when the
 * REQUEST_TAKEPHOTO result arrives. chooseDivicePic asks for REQUEST_CHOOSEPHOTO, and
 * choosePicPath then maps the returned Intent to a local file path. Each method that starts an
 * activity casts the Context to Activity, so a context that is not an Activity fails with
 * ClassCastException.
 */
package com.gardevik.cp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.gardevik.cp.service.FileCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {
	public static final int REQUEST_TAKEPHOTO = 20;
	public static final int REQUEST_CHOOSEPHOTO = 21;
	private String path;

	public static String takePhoto(Context context) {
		String path = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file is named after the current time in milliseconds and placed in the FileCache
			// "image" directory, so two calls in the same millisecond get the same name.
			File file = new File(FileCache.getCacheDir("image"),System.currentTimeMillis()+".jpeg");

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				try {
					// The file is created before the camera opens. If the capture is cancelled it
					// stays empty. A failed create is only printed.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			path = file.getPath();
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// The path is returned even when startCameraActivity stops to ask for camera
			// permission and opens nothing.
			startCameraActivity(context, intent1, REQUEST_TAKEPHOTO);
			
		} else {
			ToastUtils.show(context, "请检查SD卡");
			
		}
		return path;
	}
	public static void startCameraActivity(Context context,Intent intent,int requestCode){
		// Below Android M, permissions are granted at install time, so only M and later check
		// CAMERA at run time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//检查拍照权限
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {
				ToastUtils.show(context,"请打开拍照权限");
				// When permission is missing, the camera is not opened. The result for request
				// code 300 goes to the Activity's permission callback, and the caller has to start
				// the capture again.
				ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.CAMERA},300);
				return;
			}
			((Activity)context).startActivityForResult(intent, requestCode);
		}else {
			((Activity)context).startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * Uses the same capture steps as takePhoto, but with a path chosen by the caller. It does not
	 * check storage state or permission and starts the camera directly.
	 */
	public static void takePicture(Context context,String path) {
		
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(path);

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

			((Activity) context).startActivityForResult(intent1, REQUEST_TAKEPHOTO);
			
		
	}
	
	
	/**
	 * Follows the same steps as takePhoto but starts the camera directly, skipping the run-time
	 * permission check.
	 */
	public static String takePhotoWithWaterMark(Context context) {
		String path = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(FileCache.getCacheDir("image"),System.currentTimeMillis()+".jpeg");
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			path = file.getPath();
			it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			((Activity) context).startActivityForResult(it, REQUEST_TAKEPHOTO);
		} else {
			ToastUtils.show(context, "请检查SD卡");
		}
		return path;
	}

	public static void chooseDivicePic(Context context) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		((Activity) context).startActivityForResult(intent, REQUEST_CHOOSEPHOTO);
	}

	public static String choosePicPath(Context context, Intent intent) {
		Uri uri = intent.getData();
		String[] proj = { MediaStore.Images.Media.DATA };
		File f = null;
		// Content Uris are resolved through the MediaStore DATA column to a file path. The file is
		// accepted only if it exists and its extension is one of the listed lowercase names.
		if (null != uri && uri.toString().startsWith("content:/")) {
			Cursor cursor = ((Activity) context).managedQuery(uri, proj, null,
					null, null);
			if (null != cursor) {
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					File file = new File(path);
					// The extension test is case-sensitive, so a path ending in ".JPG" is rejected
					// here and handled by the bitmap copy below.
					if (file.exists()
							&& path != null
							&& path.indexOf(".") != -1
							&& ("jpg".equals(path.substring(path
									.lastIndexOf(".") + 1))
									|| "jpeg".equals(path.substring(path
											.lastIndexOf(".") + 1))
									|| "png".equals(path.substring(path
											.lastIndexOf(".") + 1))
									|| "bmp".equals(path.substring(path
											.lastIndexOf(".") + 1))
									|| "gif".equals(path.substring(path
											.lastIndexOf(".") + 1)))) {
						f = new File(path);
					}

				} catch (Exception e) {
					// Any failure while reading the cursor leaves f null, which sends the Uri to
					// the bitmap copy below.
					e.printStackTrace();
				}
			} else {
				f = null;
			}
		} else if (null != uri && uri.toString().startsWith("file://")
				&& uri.getPath() != null) {
			// File Uris use their path directly after the same extension test, without checking
			// that the file exists.
			String path = uri.getPath();
			if (path != null
					&& path.indexOf(".") != -1
					&& ("jpg".equals(path.substring(path.lastIndexOf(".") + 1))
							|| "jpeg".equals(path.substring(path
									.lastIndexOf(".") + 1)) || "png"
							.equals(path.substring(path.lastIndexOf(".") + 1))
							|| "bmp".equals(path.substring(path
									.lastIndexOf(".") + 1)) || "gif"
								.equals(path.substring(path.lastIndexOf(".") + 1)))) {
				f = new File(path);
			} else {
				f = null;
			}
		} else {
			f = null;
		}
		// Fallback for any non-null Uri that gave no accepted file: the image is decoded through
		// the content resolver and ImageUtils.saveAlumeBitmap writes a copy. If decoding fails, a
		// null bitmap is passed on.
		if ((null != uri) && (null == f)) {
			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(
						context.getContentResolver(), uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			f = ImageUtils.saveAlumeBitmap(bitmap);
		}
		// Returns null when the Intent had no Uri or when the fallback produced no file.
		if (f != null) {
			return f.getAbsolutePath();
		} else {
			return null;
		}
	}


	/**
	 * 保存图片到sd卡
	 * 
	 * @param context
	 * @param bm
	 * @param filePath
	 * @return
	 */
	public static String savePhoto(Context context, Bitmap bm, String filePath) {
		String path = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Writes a full-quality JPEG. Write errors are only printed, so a returned filePath
			// does not prove the image was written.
			try {
				FileOutputStream fos = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			path = filePath;
		} else {
			ToastUtils.show(context, "请检查SD卡");
		}
		return path;
	}

	/**
	 * 在sd卡上创建空文件
	 * 
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static String savePhotoPath(Context context, String filePath) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// Opening a FileOutputStream truncates any existing file, so this leaves an empty
				// file at filePath whether or not one was there before.
				FileOutputStream fos = new FileOutputStream(file);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return filePath;
		} else {
			ToastUtils.show(context, "请检查SD卡");
			return null;
		}
	}

	/**
	 * 保存图片到指定目录
	 * 
	 * @param bitmap
	 * @param filename
	 * @param path
	 */
	public static void saveBitmap(Bitmap bitmap, String filename, String path) {
		try {
			// Creates the target directory when needed and deletes any existing file of the same
			// name, so the JPEG is written fresh. Unlike savePhoto, it does not check external
			// storage and does not report failure.
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			f = new File(path, filename);
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream fos;

			fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
