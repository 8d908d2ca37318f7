/*
 * Each start command downloads one task attachment on a new plain thread, which calls
 * stopSelf(startId) when download returns. The target file comes from FileCache for the url and
 * the extension taken from apkName. Chunks are polled against a static stop flag, and progress is
 * broadcast once per whole-percent change. After the loop, a stop deletes the file silently. A
 * short body deletes it and broadcasts failure. Otherwise the done broadcast carries the path.
 */
package com.gardevik.cp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardevik.cp.UrlConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 任务附件下载服务：把 intent 中 url 的附件下载到 FileCache 中该 url 对应的文件(扩展名取自 apkName)，
 * 并以广播通知界面：开始 com.gardevik.mp.DownloadAttachmentFile.Start，进度 ...Progress（position 已下载字节、
 * totalSize 总字节），完成 ...Done（apkPath 文件路径），失败 ...failure。stopDownload() 停止正在进行的下载。
 */
public class DownloadAttachmentService extends Service {

	private static final String ACTION_START = "com.gardevik.mp.DownloadAttachmentFile.Start";
	private static final String ACTION_PROGRESS = "com.gardevik.mp.DownloadAttachmentFile.Progress";
	private static final String ACTION_DONE = "com.gardevik.mp.DownloadAttachmentFile.Done";
	private static final String ACTION_FAILURE = "com.gardevik.mp.DownloadAttachmentFile.failure";

	/** 进程内只有一个下载，界面的取消按钮经 stopDownload 置位 */
	private static volatile boolean stop = false;

	/**
	 * 停止正在进行的下载（不再发送完成广播）
	 */
	public void stopDownload() {
		// The flag is static, so calling this on any instance stops the download currently running
		// in the process.
		stop = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Cleared before the thread starts, so a stop left over from an earlier cancel does not
		// abort this download.
		stop = false;
		final String url = intent.getStringExtra("url");
		final String fileName = intent.getStringExtra("apkName");
		new Thread() {
			@Override
			public void run() {
				download(url, fileName);
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 下载附件，按百分比发送进度；服务器应答非 200、连接失败或长度不符时发送失败广播
	 */
	private void download(String url, String fileName) {
		// The extension is the text after the last dot, lower-cased, so "Plan.V2.PDF" gives "pdf".
		// A name without a dot gives the whole name, because lastIndexOf returns -1 and substring
		// then starts at 0. apkName must not be null.
		String type = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		File file = new FileCache().getFile(url, type);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(UrlConfig.redirect(url)).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				sendFailure();
				return;
			}
			// An unknown length arrives as -1. Percent then stays -1, equal to the initial
			// lastPercent, so no progress broadcast is sent and the final length check is skipped.
			int totalSize = connection.getContentLength();
			send(new Intent(ACTION_START));
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			InputStream is = connection.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			int position = 0;
			int lastPercent = -1;
			try {
				byte[] buffer = new byte[8 * 1024];
				int len;
				// stop is polled before each read, so a cancel lands after at most one more 8 KB
				// chunk has been written.
				while (!stop && (len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					position += len;
					// Computed in long to avoid int overflow: for example, 5,000 of 20,000 bytes
					// gives 25.
					int percent = totalSize > 0 ? (int) (position * 100L / totalSize) : -1;
					if (percent != lastPercent) {
						lastPercent = percent;
						Intent progress = new Intent(ACTION_PROGRESS);
						progress.putExtra("position", position);
						progress.putExtra("totalSize", totalSize > 0 ? totalSize : position);
						send(progress);
					}
				}
				fos.flush();
			} finally {
				fos.close();
				is.close();
			}
			if (stop) {
				// 已取消：界面已关闭进度框，不完整的文件不留下
				file.delete();
				return;
			}
			// A body that ended early without an error is deleted and reported as a failure.
			if (totalSize > 0 && position != totalSize) {
				file.delete();
				sendFailure();
				return;
			}
			Intent done = new Intent(ACTION_DONE);
			done.putExtra("apkPath", file.getAbsolutePath());
			send(done);
		} catch (IOException e) {
			// The partial file is always removed; a failure that occurs after a stop is not
			// broadcast.
			file.delete();
			if (!stop) {
				sendFailure();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendFailure() {
		send(new Intent(ACTION_FAILURE));
	}

	/** 广播只发给本应用 */
	private void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
