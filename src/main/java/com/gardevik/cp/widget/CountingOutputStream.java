/*
 * Both write overloads forward straight to the wrapped stream and then add to one running total,
 * passed to the listener after each call.
 */
package com.gardevik.cp.widget;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 统计已写出的字节数，每次写出后把累计数交给进度监听
 */
public class CountingOutputStream extends FilterOutputStream {
	private final ProgressListner listener;
	private long transferred;

	public CountingOutputStream(OutputStream out, ProgressListner listener) {
		super(out);
		this.listener = listener;
		this.transferred = 0;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Writing the whole range at once avoids FilterOutputStream's per-byte loop through
		// write(int), which would count each byte twice.
		out.write(b, off, len);
		// Counted only after the write returns, so a failing write adds nothing.
		this.transferred += len;
		if (listener != null) {
			listener.transferred(this.transferred);
		}
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		this.transferred++;
		if (listener != null) {
			listener.transferred(this.transferred);
		}
	}
}
