/*
 * Creates one shared executor on the first getThreadPool call, and execute hands each task to it.
 */
package com.gardevik.cp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ThreadPool threadPool;
	private LinkedBlockingQueue<Runnable> queue;
	private ExecutorService executor;
	private ThreadPool() {
		queue = new LinkedBlockingQueue<Runnable>(200);
		// Runs 50 core threads. Extra threads, up to 100, start only after 200 tasks are queued.
		// Past that, the oldest queued task is dropped without notice.
		executor = new ThreadPoolExecutor(50, 100, 600, TimeUnit.SECONDS, queue,
				Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	public static ThreadPool getThreadPool() {
		if (null == threadPool) {
			threadPool = new ThreadPool();
		}
		return threadPool;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

}
