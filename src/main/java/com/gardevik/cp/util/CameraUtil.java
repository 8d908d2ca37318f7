/*
 * Supports photo capture and document scanning on the legacy android.hardware.Camera API:
 * orienting the preview, switching the flash, turning captured photos upright, and decoding,
 * scaling, rotating and saving bitmaps. Scanning works on a corner map keyed 0 top-left, 1
 * top-right, 2 bottom-left, 3 bottom-right. getOrderedPoints builds that map from detected points,
 * and getOutlinePoints supplies the whole-image fallback. getScannedBitmap scales the map from
 * display size to the original bitmap, then warps that quadrilateral into an upright rectangle
 * using the coefficients from squareToQuad. The class has no instance fields, so the singleton
 * only groups the instance methods.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拍照与文档扫描用到的工具：相机方向、闪光灯，图片读取、旋转、缩放、保存，
 * 以及扫描时的四个角点(0 左上、1 右上、2 左下、3 右下)和按角点裁剪矫正
 */
public class CameraUtil {

	private static CameraUtil instance;

	private CameraUtil() {
	}

	/**
	 * Synchronized so two threads making the first call cannot create two instances.
	 */
	public static synchronized CameraUtil getInstance() {
		if (instance == null) {
			instance = new CameraUtil();
		}
		return instance;
	}

	/**
	 * 按屏幕方向和摄像头安装角度设置预览方向
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		// Maps the display rotation constant to degrees; any other value leaves 0.
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera example: sensor orientation 270 with the display at 90 gives
			// (270+90)%360=0, and the mirror step keeps it 0.
			result = (info.orientation + degrees) % 360;
			// 前置摄像头预览是镜像的
			result = (360 - result) % 360;
		} else {
			// Back camera example: sensor 90 with the display at 0 gives 90. Adding 360 keeps the
			// result non-negative when degrees exceeds the sensor orientation, e.g.
			// 90-270+360=180.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * 关闭闪光灯
	 */
	public void turnLightOff(Camera camera) {
		setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * 拍照时打开闪光灯
	 */
	public void turnLightOn(Camera camera) {
		setFlashMode(camera, Camera.Parameters.FLASH_MODE_ON);
	}

	/**
	 * 闪光灯自动
	 */
	public void turnLightAuto(Camera camera) {
		setFlashMode(camera, Camera.Parameters.FLASH_MODE_AUTO);
	}

	/**
	 * 相机支持该闪光模式时才设置
	 */
	private void setFlashMode(Camera camera, String mode) {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<String> modes = parameters.getSupportedFlashModes();
			// Skipping unsupported modes keeps invalid values out of setParameters, and skipping
			// the current mode avoids a redundant parameter push.
			if (modes != null && modes.contains(mode) && !mode.equals(parameters.getFlashMode())) {
				parameters.setFlashMode(mode);
				camera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			// getParameters and setParameters throw RuntimeException when the camera is released
			// or rejects the values; the flash is then left as it was.
			LogMgr.e("CameraUtil.setFlashMode: " + e.getMessage());
		}
	}

	/**
	 * 拍得的照片按摄像头安装角度转正(竖排)，前置摄像头再左右翻转
	 */
	public Bitmap setTakePicktrueOrientation(int cameraId, Bitmap bitmap) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		Matrix matrix = new Matrix();
		// Rotating by the sensor mounting angle makes the frame upright; e.g. a 4000x3000 frame
		// with orientation 90 becomes 3000x4000.
		matrix.postRotate(info.orientation);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The scale is applied after the rotation, so the flip runs along the already upright
			// image's horizontal axis.
			matrix.postScale(-1, 1);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 图片按角度旋转，返回新图片
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 读取本地图片，按屏幕大小缩小采样以免占用过多内存；读取失败时返回 null
	 */
	public static Bitmap getBitmap(Context context, String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int sample = 1;
		if (maxSide > 0) {
			// Keeps doubling while the next halving would still leave the long side at least the
			// screen's long side. Example: a 4000-pixel side on a 1920 screen: 4000/2=2000 ≥ 1920
			// gives sample 2, then 4000/4=1000 stops, so about 2000 pixels are decoded.
			while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// Returns null when the file is not a decodable image.
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 图片等比缩放到能放进 width x height 的最大尺寸
	 */
	public static Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		// CENTER keeps the aspect ratio: 400x200 into 100x100 scales by 0.25 and yields a 100x50
		// bitmap.
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 图片以 JPEG 保存到 fileName(完整路径)，目录不存在时创建；成功返回 true
	 */
	public static boolean savePic(Context context, Bitmap bitmap, String fileName, int quality) {
		if (bitmap == null || fileName == null) {
			return false;
		}
		File file = new File(fileName);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// If mkdirs fails, the FileOutputStream below throws and false is returned.
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			return true;
		} catch (IOException e) {
			LogMgr.e("CameraUtil.savePic: " + e.getMessage());
			return false;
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

	/**
	 * 扫描得到的边界点：已有四个点时直接使用，否则用整张图片的四个角
	 */
	public static List<PointF> getEdgePoints(Context context, Bitmap bitmap, List<PointF> points) {
		// Exactly four points are returned as given, in their existing order; any other count,
		// including null, falls back to the image corners.
		if (points != null && points.size() == 4) {
			return points;
		}
		return new ArrayList<PointF>(getOutlinePoints(bitmap).values());
	}

	/**
	 * 按各点相对中心的位置排出四个角：0 左上、1 右上、2 左下、3 右下。
	 * 点不足或有两个点落在同一角时，返回的角少于四个
	 */
	public static Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
		Map<Integer, PointF> orderedPoints = new HashMap<Integer, PointF>();
		if (points == null || points.isEmpty()) {
			return orderedPoints;
		}
		// The centre is the mean of all points, accumulated one point/size term at a time.
		PointF center = new PointF();
		int size = points.size();
		for (PointF point : points) {
			center.x += point.x / size;
			center.y += point.y / size;
		}
		for (PointF point : points) {
			int index = -1;
			// Example: (0,0),(10,0),(0,10),(10,10) have centre (5,5) and fill keys 0 to 3 once
			// each. A later point in an already filled quadrant overwrites the earlier one.
			if (point.x < center.x && point.y < center.y) {
				index = 0;
			} else if (point.x > center.x && point.y < center.y) {
				index = 1;
			} else if (point.x < center.x && point.y > center.y) {
				index = 2;
			} else if (point.x > center.x && point.y > center.y) {
				index = 3;
			}
			if (index >= 0) {
				orderedPoints.put(index, point);
			}
		}
		return orderedPoints;
	}

	/**
	 * 整张图片的四个角
	 */
	public static Map<Integer, PointF> getOutlinePoints(Bitmap bitmap) {
		Map<Integer, PointF> outlinePoints = new HashMap<Integer, PointF>();
		outlinePoints.put(0, new PointF(0, 0));
		outlinePoints.put(1, new PointF(bitmap.getWidth(), 0));
		outlinePoints.put(2, new PointF(0, bitmap.getHeight()));
		outlinePoints.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));
		return outlinePoints;
	}

	/**
	 * 按四个角点裁剪并做透视矫正。points 是在 width x height 的显示尺寸上取的，
	 * 先按比例换算到原图；四个角不全时返回 null
	 */
	public static Bitmap getScannedBitmap(Context context, Bitmap original, Map<Integer, PointF> points,
			int width, int height) {
		if (original == null || points == null || points.size() != 4 || width <= 0 || height <= 0) {
			return null;
		}
		// A size of four alone does not ensure that keys 0 to 3 are present, which is why each
		// corner is null-checked.
		PointF p0 = points.get(0), p1 = points.get(1), p2 = points.get(2), p3 = points.get(3);
		if (p0 == null || p1 == null || p2 == null || p3 == null) {
			return null;
		}
		// Example: a 3000-pixel-wide original shown 1000 wide gives xRatio 3, so a corner at x 200
		// maps to 600.
		float xRatio = (float) original.getWidth() / width;
		float yRatio = (float) original.getHeight() / height;
		// The order is top-left, top-right, bottom-right, bottom-left (p3 before p2), the order
		// squareToQuad expects.
		float[] src = new float[] {
				p0.x * xRatio, p0.y * yRatio,
				p1.x * xRatio, p1.y * yRatio,
				p3.x * xRatio, p3.y * yRatio,
				p2.x * xRatio, p2.y * yRatio };
		// 结果的宽高取对边中较长的一条
		int outWidth = (int) Math.max(distance(src[0], src[1], src[2], src[3]), distance(src[6], src[7], src[4], src[5]));
		int outHeight = (int) Math.max(distance(src[0], src[1], src[6], src[7]), distance(src[2], src[3], src[4], src[5]));
		if (outWidth <= 0 || outHeight <= 0) {
			return null;
		}
		// 像素逐个取自原图：结果中的 (u, v)（0..1）经透视变换对应原图四边形里的一点
		double[] t = squareToQuad(src);
		int srcWidth = original.getWidth();
		int srcHeight = original.getHeight();
		// The whole original is copied into one int array, which costs four bytes per source pixel
		// on top of the output array.
		int[] srcPixels = new int[srcWidth * srcHeight];
		original.getPixels(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] pixels = new int[outWidth * outHeight];
		for (int y = 0; y < outHeight; y++) {
			// Sampling at pixel centres keeps the first and last rows just inside the
			// quadrilateral.
			double v = (y + 0.5) / outHeight;
			for (int x = 0; x < outWidth; x++) {
				double u = (x + 0.5) / outWidth;
				double w = t[6] * u + t[7] * v + 1;
				// Truncation takes the source pixel without interpolation; the clamps below keep
				// edge samples inside the array.
				int sx = (int) ((t[0] * u + t[1] * v + t[2]) / w);
				int sy = (int) ((t[3] * u + t[4] * v + t[5]) / w);
				sx = Math.min(Math.max(sx, 0), srcWidth - 1);
				sy = Math.min(Math.max(sy, 0), srcHeight - 1);
				pixels[y * outWidth + x] = srcPixels[sy * srcWidth + sx];
			}
		}
		return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 单位正方形 (0,0)(1,0)(1,1)(0,1) 到四边形 q（左上、右上、右下、左下，x y 交替）的透视变换系数
	 * a b c d e f g h：x = (a u + b v + c) / (g u + h v + 1)，y = (d u + e v + f) / (g u + h v + 1)
	 */
	private static double[] squareToQuad(float[] q) {
		// Corners follow the unit square's order (0,0),(1,0),(1,1),(0,1): top-left, top-right,
		// bottom-right, bottom-left.
		double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
		// sx and sy are both zero when the quadrilateral is a parallelogram. In that case g and h
		// stay 0 and the mapping is affine.
		double sx = x0 - x1 + x2 - x3;
		double sy = y0 - y1 + y2 - y3;
		double g = 0, h = 0;
		if (sx != 0 || sy != 0) {
			double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
			double den = dx1 * dy2 - dx2 * dy1;
			// When the two edges leaving corner 2 are parallel, den is zero and g and h are left
			// at 0, which gives an affine mapping.
			if (den != 0) {
				g = (sx * dy2 - dx2 * sy) / den;
				h = (dx1 * sy - sx * dy1) / den;
			}
		}
		// Example: rectangle (0,0),(100,0),(100,50),(0,50) gives a=100, b=0, c=0, d=0, e=50, f=0,
		// so u=v=0.5 maps to (50,25).
		return new double[] { x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h };
	}

	private static double distance(float x1, float y1, float x2, float y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
}
