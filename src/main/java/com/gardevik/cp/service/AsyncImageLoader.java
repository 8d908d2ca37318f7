/*
 * Wraps the shared ImageLoader with per-instance display options and a record of every URL it
 * showed. The four-argument displayImage tries a local path first, then a saved copy from
 * FileCache, then a download that copies the disk-cached file to that saved copy when loading
 * completes. The three-argument overload does the plain display, or only a memory-cache lookup
 * while busy. mOptions is built lazily, and the setters that change it reset it. clearCache evicts
 * exactly the recorded URLs. getRoundCornerImage is a separate drawing helper driven by the three
 * corner settings.
 */
package com.gardevik.cp.service;

import android.content.res.Resources;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 列表中的网络图片（头像等）异步加载。下载交给 ImageLoader（XieZhuApplication 中设置，地址经过
 * UrlConfig.redirect 并带 token），图片缓存在内存中；列表快速滑动时只显示已缓存的图片，不发起新的下载。
 */
public class AsyncImageLoader {
	/** 是否显示成圆形，默认圆形 */
	private boolean mRound = true;
	/** 本加载器显示过的地址，clearCache 时从内存缓存中移除 */
	private final Set<String> mUrls = new HashSet<String>();
	/**
	 * Built by options() on first use. setRound and setDefaultBitmap set it to null so the next
	 * display rebuilds it.
	 */
	private DisplayImageOptions mOptions;
	/** clearCache 时是否同时删掉磁盘缓存中的图片，默认删除 */
	private boolean mDeleteCache = true;
	/** 解码的目标宽高(px)，0 时按 ImageView 的大小 */
	private int mWidth, mHeight;
	/** 加载中、地址为空或加载失败时显示的图片，0 时不设置 */
	private int mDefaultRes;
	/** getRoundCornerImage 的圆角半径（dp）、底色和描边颜色 */
	private int mRoundCornerDip = 0;
	private int mPaintColor = Color.WHITE;
	private int mOutSidePaintColor = Color.TRANSPARENT;

	public void setRound(boolean round) {
		this.mRound = round;
		this.mOptions = null;
	}

	public void setDeleteCache(boolean deleteCache) {
		this.mDeleteCache = deleteCache;
	}

	/**
	 * 按 width x height(px) 解码图片
	 */
	public void setWidthAndHeight(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	/**
	 * 加载中、地址为空或加载失败时显示 resId
	 */
	public void setDefaultBitmap(Context context, int resId) {
		// context is not used; only the resource id is kept.
		this.mDefaultRes = resId;
		this.mOptions = null;
	}

	/**
	 * 显示网络图片或本地文件(以 / 开头的路径)。网络图片下载后另存为 FileCache 中的
	 * getFile(url, type) 文件，已存过的直接从该文件显示，查看大图时可以使用它。
	 *
	 * @param isBusy 列表正在快速滑动：只显示已在内存中的图片
	 */
	public void displayImage(ImageView imageView, String url, String type, boolean isBusy) {
		if (imageView == null || TextUtils.isEmpty(url)) {
			return;
		}
		if (url.startsWith("/")) {
			displayImage(imageView, "file://" + url, isBusy);
			return;
		}
		final File cacheFile = new FileCache().getFile(url, type);
		// length() is 0 for a missing file, so only a non-empty saved copy skips the download.
		if (cacheFile.length() > 0) {
			displayImage(imageView, "file://" + cacheFile.getAbsolutePath(), isBusy);
			return;
		}
		ImageLoader loader = ImageLoader.getInstance();
		// When busy or uninitialised, the three-argument overload takes over. There a busy call
		// only reads memory and an uninitialised loader shows nothing, so no saved copy is made.
		if (isBusy || !loader.isInited()) {
			displayImage(imageView, url, isBusy);
			return;
		}
		// The URL is recorded before loading starts, so clearCache can evict it even while the
		// load is still running.
		synchronized (mUrls) {
			mUrls.add(url);
		}
		loader.displayImage(url, new ImageViewAware(imageView), options(), targetSize(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The copy comes from ImageLoader's disk cache file, so it holds the downloaded
				// bytes, not the decoded or circle-cropped bitmap.
				File downloaded = ImageLoader.getInstance().getDiskCache().get(imageUri);
				if (downloaded != null && downloaded.length() > 0) {
					copy(downloaded, cacheFile);
				}
			}
		}, null);
	}

	private static void copy(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			// FileInputStream.read returns -1 at the end and at least one byte otherwise, so the
			// loop stops only at the end of the file.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A partly written copy is deleted, because a later length() check would otherwise
			// take it as complete.
			to.delete();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// 忽略
			}
		}
	}

	private ImageSize targetSize() {
		// Both sides must be positive. For example, setWidthAndHeight(100, 0) still decodes to the
		// view's size.
		return mWidth > 0 && mHeight > 0 ? new ImageSize(mWidth, mHeight) : null;
	}

	/**
	 * @param isBusy 列表正在快速滑动：只显示已在内存中的图片
	 */
	public void displayImage(ImageView imageView, String url, boolean isBusy) {
		if (imageView == null || TextUtils.isEmpty(url)) {
			return;
		}
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			return;
		}
		if (isBusy) {
			// Finds bitmaps cached under any size for this URL and shows the first. On a miss, the
			// view keeps whatever it showed before.
			List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url, loader.getMemoryCache());
			if (!cached.isEmpty()) {
				imageView.setImageBitmap(cached.get(0));
			}
			return;
		}
		synchronized (mUrls) {
			mUrls.add(url);
		}
		// Only the ImageViewAware form accepts a target size. Without one, ImageLoader measures
		// the ImageView itself.
		if (targetSize() != null) {
			loader.displayImage(url, new ImageViewAware(imageView), options(), targetSize(), null, null);
		} else {
			loader.displayImage(url, imageView, options());
		}
	}

	/**
	 * 清掉本加载器显示过的图片的内存缓存（setDeleteCache(false) 时保留磁盘缓存）
	 */
	public void clearCache() {
		ImageLoader loader = ImageLoader.getInstance();
		synchronized (mUrls) {
			// When ImageLoader is not initialised nothing is evicted, but the record is still
			// cleared.
			if (loader.isInited()) {
				for (String url : mUrls) {
					MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
					if (mDeleteCache) {
						// Removes ImageLoader's disk entry for the URL. Copies saved through
						// FileCache are not touched.
						loader.getDiskCache().remove(url);
					}
				}
			}
			mUrls.clear();
		}
	}

	private DisplayImageOptions options() {
		if (mOptions == null) {
			// 加载前不清空图片，行里原来的默认头像一直显示到新图片到达
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			if (mDefaultRes != 0) {
				// One default image serves all three cases, for example a placeholder avatar while
				// loading, for an empty URL and after a failure.
				builder.showImageOnLoading(mDefaultRes).showImageForEmptyUri(mDefaultRes).showImageOnFail(mDefaultRes);
			}
			// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, and it has no alpha channel.
			mOptions = builder
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(false)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(mRound ? new CircleBitmapDisplayer() : new SimpleBitmapDisplayer())
					.build();
		}
		return mOptions;
	}

	public void setRoundCornerDip(int dip) {
		this.mRoundCornerDip = dip;
	}

	/** 圆角区域的底色，如 "#bebebe"（透明图片的空白处显示它） */
	public void setPaintColor(String color) {
		// Color.parseColor throws IllegalArgumentException for text it cannot parse, such as
		// "bebebe" without the #.
		this.mPaintColor = Color.parseColor(color);
	}

	/** 圆角边缘的描边颜色，如 "#bebebe" */
	public void setOutSidePaintColor(String color) {
		this.mOutSidePaintColor = Color.parseColor(color);
	}

	/**
	 * 按设置的圆角半径、底色和描边颜色生成圆角图片（头像用）；bitmap 为 null 时返回 null
	 */
	public Bitmap getRoundCornerImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Converts dp to px with the system display density. For example, 8 dp at density 2.0
		// gives a 16 px radius, and 0 dp gives square corners.
		float radius = mRoundCornerDip * Resources.getSystem().getDisplayMetrics().density;
		// ARGB_8888 lets the corners outside the rounded rectangle stay transparent.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		RectF rect = new RectF(0, 0, width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mPaintColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// SRC_ATOP：图片只画在圆角矩形之内
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// A null source rect draws the whole bitmap into rect, which matches its own size.
		canvas.drawBitmap(bitmap, null, rect, paint);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(1);
		border.setColor(mOutSidePaintColor);
		// Inset by half the 1 px stroke so the border lies fully inside the bitmap. With the
		// default transparent colour it draws nothing visible.
		canvas.drawRoundRect(new RectF(0.5f, 0.5f, width - 0.5f, height - 0.5f), radius, radius, border);
		return output;
	}
}
