/*
 * One progress report, carried as Message.obj from UIProgressListener to ProgressHandler. The
 * values are set only in the constructor and are only read afterwards.
 */
package com.gardevik.cp.common.http.uploadlibrary.listener.impl.model;

import java.io.Serializable;

/**
 * ProgressHandler 消息里携带的一次进度：已传字节、总字节、是否完成
 */
public class ProgressModel implements Serializable {
    private long currentBytes;
    private long contentLength;
    private boolean done;

    public ProgressModel(long currentBytes, long contentLength, boolean done) {
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.done = done;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isDone() {
        return done;
    }
}
