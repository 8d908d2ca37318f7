/*
 * init keeps the Context and installs the singleton as the default uncaught-exception handler.
 * Each crash is logged with the thread and package name, then passed to the handler that was
 * installed before. init must run before any crash, because uncaughtException reads the context.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.util.Log;

/**
 * 全局未捕获异常处理(单例)：记下异常日志，再交给系统原来的处理器
 */
public class CustomException implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CustomException";

	private static CustomException instance;

	/** 系统原来的未捕获异常处理器 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context context;

	private CustomException() {
	}

	public static synchronized CustomException getInstance() {
		if (instance == null) {
			instance = new CustomException();
		}
		return instance;
	}

	/**
	 * 设为当前进程的未捕获异常处理器
	 */
	public void init(Context context) {
		this.context = context;
		// This guard covers repeated init calls: if the singleton were captured as its own
		// defaultHandler, it would forward to itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName() + " (" + context.getPackageName() + ")", ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
