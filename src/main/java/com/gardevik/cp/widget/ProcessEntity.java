/*
 * Multipart HTTP entity that reports upload progress. Writing the body sends it through a
 * CountingOutputStream that wraps the real stream and holds the listener given at construction.
 * The constructors mirror MultipartEntity's.
 */
package com.gardevik.cp.widget;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProcessEntity extends MultipartEntity {
    private ProgressListner listener;

    public ProcessEntity(ProgressListner listener) {
        super();
        this.listener = listener;
    }

    public ProcessEntity(HttpMultipartMode mode, ProgressListner listener) {
        super(mode);
        this.listener = listener;
    }

    public ProcessEntity(HttpMultipartMode mode, String boundary,
                         Charset charset, ProgressListner listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each writeTo call wraps the stream in a new counter, so a repeated write starts counting
        // afresh.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

}
