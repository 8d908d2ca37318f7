package com.gardevik.cp.util;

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
			String folderCanonical = folder.getCanonicalPath() + File.separator;
			zf = new ZipFile(zipFile);
			int total = zf.size();
			int done = 0;
			int lastPercent = -1;
			byte[] buffer = new byte[8192];
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(folderCanonical)
						&& !target.getCanonicalPath().equals(folder.getCanonicalPath())) {
					throw new IOException("非法的压缩条目: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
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
}
