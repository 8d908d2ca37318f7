/*
 * Wraps another RequestBody so each chunk written reports a running byte count. Content type and
 * length pass straight through. writeTo sends the inner body's output through a counting
 * ForwardingSink behind a buffer. The listener is told after each chunk reaches the real sink.
 */
package com.gardevik.cp.common.http.uploadlibrary.progress;

import com.gardevik.cp.common.http.uploadlibrary.listener.ProgressListener;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 包装 RequestBody，写出请求体时把已写字节数回调给 ProgressListener
 */
public class ProgressRequestBody extends RequestBody {
    //实际的待包装请求体
    private final RequestBody requestBody;
    //进度回调接口
    private final ProgressListener progressListener;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink is made for each writeTo call, so a retried write counts from zero
        // again.
        BufferedSink bufferedSink = Okio.buffer(countingSink(sink));
        requestBody.writeTo(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写出
        bufferedSink.flush();
    }

    private Sink countingSink(Sink sink) {
        return new ForwardingSink(sink) {
            //当前写入字节数
            long bytesWritten = 0L;
            //总字节长度，只取一次
            long contentLength = -1L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is read on the first write and cached. If it is unknown (-1), it is
                // read again on every write, and done stays false.
                if (contentLength < 0) {
                    contentLength = contentLength();
                }
                bytesWritten += byteCount;
                if (progressListener != null) {
                    // done is true only when the count equals the length exactly. For example,
                    // writes of 4096, 4096 and 1808 bytes of a 10000-byte body report false,
                    // false, then true.
                    progressListener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
                }
            }
        };
    }
}
