/*
 * Describes one outgoing HTTP call and turns it into an OkHttp Request or Call. The constructor
 * only stores values. build() rewrites the URL, attaches the tag and a Bearer header when asked
 * and logged in, and picks the body form from the method. newCall() hands that Request to the one
 * shared client, which is created lazily. mediaTypeOf is a separate static helper for choosing
 * upload content types.
 */
package com.gardevik.cp.common.http;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 一次要发出的请求：方法、地址、请求体和标签。失败回调 onFailure 时交给调用方。
 * <p>
 * 地址在这里经过 UrlConfig.redirect；已登录（Constants.currentToken 非空）且 withToken 时
 * 带上 Authorization: Bearer 头。所有请求共用一个 OkHttpClient。
 */
public class HttpRequest {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created on first use inside client() and reused for every call afterwards.
     */
    private static OkHttpClient client;

    private final String method;
    private final String url;
    private final RequestBody body;
    private final Object tag;
    private final boolean withToken;

    /**
     * @param method    GET、POST、PUT 或 DELETE
     * @param url       原始地址（发出时再改写）
     * @param body      请求体，GET 时忽略；POST/PUT 为 null 时发空请求体
     * @param tag       OkHttp 请求标签，可为 null
     * @param withToken 是否带登录 token
     */
    public HttpRequest(String method, String url, RequestBody body, Object tag, boolean withToken) {
        // A null method becomes GET. Others are upper-cased with Locale.US, so "post" becomes
        // "POST" whatever the device language, which matters for the dotless-i rules of Turkish.
        this.method = method == null ? "GET" : method.toUpperCase(Locale.US);
        this.url = url;
        this.body = body;
        this.tag = tag;
        this.withToken = withToken;
    }

    /**
     * synchronized stops two threads from each creating a client on first use. Timeouts are 15 s
     * to connect and 60 s each for reads and writes.
     */
    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
            client.setConnectTimeout(15, TimeUnit.SECONDS);
            client.setReadTimeout(60, TimeUnit.SECONDS);
            client.setWriteTimeout(60, TimeUnit.SECONDS);
        }
        return client;
    }

    public String getMethod() {
        return method;
    }

    /**
     * 实际发出的地址（已按 cp.server 改写）
     */
    public String getUrl() {
        // The rewrite runs every time this is read; the stored url stays raw.
        return UrlConfig.redirect(url);
    }

    public Object getTag() {
        return tag;
    }

    /**
     * 生成 OkHttp 请求；地址无效时抛 IllegalArgumentException。
     */
    public Request build() {
        Request.Builder builder = new Request.Builder().url(getUrl());
        if (tag != null) {
            builder.tag(tag);
        }
        // The token is read when build() runs, so an empty token at that moment means the request
        // goes out without the header.
        if (withToken && !TextUtils.isEmpty(Constants.currentToken)) {
            builder.header("Authorization", "Bearer " + Constants.currentToken);
        }
        // GET ignores any body. DELETE sends its body only if one was given.
        if ("GET".equals(method)) {
            builder.get();
        } else if ("DELETE".equals(method)) {
            if (body == null) {
                builder.delete();
            } else {
                builder.delete(body);
            }
        } else {
            // Every other method, such as POST, PUT or PATCH, lands here. OkHttp rejects these
            // with a null body, so an empty zero-byte JSON body is sent instead.
            builder.method(method, body != null ? body : RequestBody.create(JSON, new byte[0]));
        }
        return builder.build();
    }

    /**
     * 生成可执行（execute / enqueue）的调用
     */
    public Call newCall() {
        // Builds a fresh Request on each call, so the URL rewrite and token are read again each
        // time.
        return client().newCall(build());
    }

    /**
     * 上传文件的类型：mime 含 “/” 时用它，否则按文件扩展名判断，判断不出为 application/octet-stream
     */
    public static MediaType mediaTypeOf(String fileName, String mime) {
        // A value such as "image/png" is used directly. Text without a slash, or text that
        // MediaType.parse rejects, falls through to the extension lookup.
        if (!TextUtils.isEmpty(mime) && mime.contains("/")) {
            MediaType type = MediaType.parse(mime);
            if (type != null) {
                return type;
            }
        }
        String type = null;
        // A name without a dot skips the lookup entirely.
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            // Takes the text after the last dot and lower-cases it: "Photo.JPG" gives "jpg".
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            try {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            } catch (RuntimeException e) {
                type = null;
            }
        }
        MediaType parsed = type == null ? null : MediaType.parse(type);
        // Example: "data.xyz" with no known extension and no usable mime ends as
        // application/octet-stream.
        return parsed != null ? parsed : MediaType.parse("application/octet-stream");
    }
}
