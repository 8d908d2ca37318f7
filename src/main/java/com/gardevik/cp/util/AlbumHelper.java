/*
 * Lazily created singleton that holds the first Context passed to init.
 */
package com.gardevik.cp.util;

import android.content.Context;

/**
 * 相册帮助类(单例)：选图界面取得后以应用 Context 初始化
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private Context context;

	private AlbumHelper() {
	}

	/**
	 * 取得唯一实例
	 */
	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/**
	 * 以应用 Context 初始化(重复调用时只保留第一次的 Context)
	 */
	public void init(Context context) {
		// Later init calls are ignored, so the stored Context is never replaced.
		if (this.context == null) {
			this.context = context;
		}
	}
}
