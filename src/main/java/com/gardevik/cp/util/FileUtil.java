/*
 * File helpers for screens: saving a bitmap as a JPEG under SDPATH, reading a file's size,
 * extracting a zip into a folder with percentage progress, and offering a file to a mail app
 * through a share chooser. upZipFile reports through the optional UnzipProgress callback on the
 * calling thread. It ends with onDone, or with onError when an IOException stops it.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具：文件大小、解压 zip
 */
public class FileUtil {

	/** 待上传图片的 JPEG 副本所在目录(以 / 结尾) */
	public static String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GCP/upload/";

	/**
	 * 解压进度回调
	 */
	public interface UnzipProgress {
		/** 已解压的百分比 0~100 */
		void onProgress(int progress);

		/** 解压失败 */
		void onError(String msg);

		/** 解压完成 */
		void onDone();
	}

	/**
	 * 把图片存为 SDPATH 下的 picName.jpeg；图片为 null 或写入失败时不保存
	 */
	public static void saveBitmap(Bitmap bm, String picName) {
		if (bm == null) {
			return;
		}
		// If the folder can't be created, the FileOutputStream constructor throws
		// FileNotFoundException, which the IOException catch absorbs, so nothing is saved and the
		// caller sees no error.
		File dir = new File(SDPATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			// An existing picName.jpeg is overwritten.
			out = new BufferedOutputStream(new FileOutputStream(new File(dir, picName + ".jpeg")));
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 文件大小(字节)，文件不存在时抛出 FileNotFoundException
	 */
	public static long getFileSizes(File file) throws Exception {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? "null" : file.getAbsolutePath());
		}
		return file.length();
	}

	/**
	 * 把 zip 文件解压到 folderPath 目录下(保持 zip 内的目录结构)，进度和结果交给 progress(可为 null)。
	 * 指向目录之外的条目(含 "../")视为错误，不解压。
	 */
	public static void upZipFile(File zipFile, String folderPath, UnzipProgress progress) {
		ZipFile zf = null;
		try {
			File folder = new File(folderPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// The trailing separator makes the prefix test exact: with folder /a/out, an entry
			// resolving to /a/out2/x fails, while /a/out/x passes.
			String folderCanonical = folder.getCanonicalPath() + File.separator;
			zf = new ZipFile(zipFile);
			int total = zf.size();
			int done = 0;
			int lastPercent = -1;
			byte[] buffer = new byte[8192];
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				// Canonical paths resolve "../" segments and symlinks before the comparison, and
				// the equals branch admits an entry that resolves to the folder itself. One bad
				// entry stops the whole extraction, and entries already written stay on disk.
				if (!target.getCanonicalPath().startsWith(folderCanonical)
						&& !target.getCanonicalPath().equals(folder.getCanonicalPath())) {
					throw new IOException("非法的压缩条目: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// A zip need not list directory entries before their files, so each file's
					// parent folder is created here.
					File parent = target.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					InputStream in = zf.getInputStream(entry);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					try {
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
					} finally {
						in.close();
						out.close();
					}
				}
				done++;
				// Integer division: with 3 entries the callbacks get 33, 66 and 100. With 300
				// entries the first two both give 0, so 0 is reported only once.
				int percent = total > 0 ? done * 100 / total : 100;
				// 百分比变化时才回调
				if (progress != null && percent != lastPercent) {
					progress.onProgress(percent);
				}
				lastPercent = percent;
			}
			if (progress != null) {
				progress.onDone();
			}
		} catch (IOException e) {
			// Only IOException is handled here, so other exceptions leave the method without
			// calling onError or onDone.
			LogMgr.e("FileUtil.upZipFile: " + e.getMessage());
			if (progress != null) {
				progress.onError(e.getMessage());
			}
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			}
		}
	}

	/**
	 * 以邮件发送文件：附件为 filePath 的文件，主题为 title；文件不存在时提示
	 */
	public static void sendFileMail(Activity activity, String filePath, String title) {
		File file = filePath == null ? null : new File(filePath);
		if (file == null || !file.exists()) {
			ToastUtils.show(activity, "文件不存在");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// 7.0 起经 FileProvider 授权邮件应用读取
				uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
			}
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			activity.startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
		} catch (ActivityNotFoundException e) {
			ToastUtils.show(activity, "没有可以发送邮件的应用");
		} catch (IllegalArgumentException e) {
			// 文件不在 FileProvider 共享的目录中
			LogMgr.e("FileUtil.sendFileMail: " + e.getMessage());
		}
	}
}
