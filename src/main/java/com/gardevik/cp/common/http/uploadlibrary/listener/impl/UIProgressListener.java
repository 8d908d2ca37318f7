/*
 * Moves progress reports from the writing thread to the handler's thread. onProgress posts each
 * event as a Message to mHandler. The static UIHandler maps each message type back to onUIStart,
 * onUIProgress or onUIFinish on this listener. Subclasses must implement onUIProgress and may
 * override the other two, which are empty by default.
 */
package com.gardevik.cp.common.http.uploadlibrary.listener.impl;

import android.os.Message;

import com.gardevik.cp.common.http.uploadlibrary.listener.ProgressListener;
import com.gardevik.cp.common.http.uploadlibrary.listener.impl.handler.ProgressHandler;
import com.gardevik.cp.common.http.uploadlibrary.listener.impl.model.ProgressModel;

/**
 * 在主线程回调的进度监听：onProgress 在上传线程被调用，经 ProgressHandler 转到主线程，
 * 再调用 onUIProgress（第一次先调 onUIStart，完成时再调 onUIFinish）。
 */
public abstract class UIProgressListener implements ProgressListener {
    //是否已回调过开始
    private boolean isFirst = false;

    //主线程Handler，持有本监听的弱引用
    private final ProgressHandler mHandler = new UIHandler(this);

    /**
     * Static, so it holds no implicit reference to the listener. The listener is passed to
     * ProgressHandler's constructor instead.
     */
    private static class UIHandler extends ProgressHandler {

        UIHandler(UIProgressListener uiProgressListener) {
            super(uiProgressListener);
        }

        @Override
        public void progress(UIProgressListener uiProgressListener, long currentBytes, long contentLength, boolean done) {
            uiProgressListener.onUIProgress(currentBytes, contentLength, done);
        }

        @Override
        public void start(UIProgressListener uiProgressListener, long currentBytes, long contentLength, boolean done) {
            uiProgressListener.onUIStart(currentBytes, contentLength, done);
        }

        @Override
        public void finish(UIProgressListener uiProgressListener, long currentBytes, long contentLength, boolean done) {
            uiProgressListener.onUIFinish(currentBytes, contentLength, done);
        }
    }

    @Override
    public void onProgress(long bytesWrite, long contentLength, boolean done) {
        if (!isFirst) {
            // isFirst is never reset. A listener reused for a second upload gets no second
            // onUIStart.
            isFirst = true;
            send(ProgressHandler.START, bytesWrite, contentLength, done);
        }
        // Example: a single 10-byte write reporting (10, 10, true) sends START, UPDATE and FINISH,
        // in that order, each carrying 10 of 10.
        send(ProgressHandler.UPDATE, bytesWrite, contentLength, done);
        if (done) {
            send(ProgressHandler.FINISH, bytesWrite, contentLength, done);
        }
    }

    private void send(int what, long bytesWrite, long contentLength, boolean done) {
        // Message.obtain reuses pooled messages. Each message gets its own ProgressModel, so a
        // later report cannot overwrite an earlier one still in the queue.
        Message message = Message.obtain();
        message.obj = new ProgressModel(bytesWrite, contentLength, done);
        message.what = what;
        mHandler.sendMessage(message);
    }

    /**
     * 主线程回调的进度
     */
    public abstract void onUIProgress(long currentBytes, long contentLength, boolean done);

    /**
     * 主线程回调的开始，默认不做处理
     */
    public void onUIStart(long currentBytes, long contentLength, boolean done) {
    }

    /**
     * 主线程回调的完成，默认不做处理
     */
    public void onUIFinish(long currentBytes, long contentLength, boolean done) {
    }
}
