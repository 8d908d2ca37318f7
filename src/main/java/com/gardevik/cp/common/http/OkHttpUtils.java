/*
 * Every public method builds an HttpRequest and passes it to enqueue with four flags: checkNet,
 * wifiOnly, errorMsg and stream. The flags choose the pre-checks and how the body and failures are
 * reported. enqueue checks the network, then the Wi-Fi setting, and then queues the call. OkHttp's
 * callback turns a 2xx into an HttpResponseBody and anything else into a failure through fail.
 * errorMsg changes only the text of connection, read and bad-address failures. HTTP error statuses
 * always take their message from the response body. The class has no fields, so instances share
 * nothing.
 */
package com.gardevik.cp.common.http;

import android.content.Context;
import android.text.TextUtils;

import com.gardevik.cp.Constants;
import com.gardevik.cp.XieZhuApplication;
import com.gardevik.cp.common.http.uploadlibrary.helper.ProgressHelper;
import com.gardevik.cp.common.http.uploadlibrary.listener.ProgressListener;
import com.gardevik.cp.common.http.uploadlibrary.listener.impl.UIProgressListener;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.view.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 异步 HTTP 请求（OkHttp）。结果回调给 IOkHttpCallBack（一般是 OkHttpCallBack /
 * OkHttpCallBackErrorMsg，它们再转到创建它们的线程）：
 * <ul>
 * <li>2xx：onResponse(HttpResponseBody)，code、message、data 取自服务端包装
 * {"code","message","data"}，没有包装时 data 为整个应答；</li>
 * <li>其它状态：onFailure(请求, IOException(服务端 message，没有时为空串))；</li>
 * <li>连接失败：onFailure(请求, IOException(""))，回调会提示通用的网络错误；ErrorMsg 系列则带上
 * 网络错误文字，以免与“服务端没有给出信息”混淆。</li>
 * </ul>
 * 参数 checkNet 为 true 时先检查网络，没有网络直接失败（不发请求）；wifiOnly 为 true 时，若用户打开了
 * “仅 WiFi”设置（SharedPrefUtil 按用户保存的 wifiOnly）而当前不是 WiFi，则回调 onNoWifi() 且不发请求。
 * 回调可以为 null（只发不收）。除 enqueueAsyPostWithoutToken 外都带登录 token。
 */
public class OkHttpUtils {

    public OkHttpUtils() {
    }

    // ---------------------------------------------------------------- GET

    public void enqueueAsyGet(String url, String tag, IOkHttpCallBack callBack, boolean checkNet) {
        enqueueAsyGet(url, tag, callBack, checkNet, false);
    }

    public void enqueueAsyGet(String url, String tag, IOkHttpCallBack callBack, boolean checkNet, boolean wifiOnly) {
        // Plain GET with the token attached. Failures carry an empty message, and the body is
        // parsed as text.
        enqueue(new HttpRequest("GET", url, null, tag, true), callBack, checkNet, wifiOnly, false, false);
    }

    /**
     * 同 enqueueAsyGet，失败时的信息交给 OkHttpCallBackErrorMsg 显示或判断
     */
    public void enqueueAsyGetErrorMsg(String url, String tag, IOkHttpCallBack callBack, boolean checkNet, boolean wifiOnly) {
        enqueue(new HttpRequest("GET", url, null, tag, true), callBack, checkNet, wifiOnly, true, false);
    }

    /**
     * 取字节流（例如签名图片），成功时 getData() 为 ByteArrayOutputStream
     */
    public void enqueueAsyGetStream(String url, String tag, IOkHttpCallBack callBack, boolean checkNet) {
        // stream=true keeps a 2xx body as raw bytes instead of parsing it. The Wi-Fi-only setting
        // is never consulted here.
        enqueue(new HttpRequest("GET", url, null, tag, true), callBack, checkNet, false, false, true);
    }

    // ---------------------------------------------------------------- POST / PUT / DELETE

    /**
     * @param json 请求体（JSON 文本），null 时发空请求体
     */
    public void enqueueAsyPost(String url, String json, String tag, IOkHttpCallBack callBack, boolean checkNet) {
        // POST, PUT and DELETE pass wifiOnly false, except enqueueAsyPutErrorMsg, so the user's
        // Wi-Fi-only setting never blocks them.
        enqueue(new HttpRequest("POST", url, jsonBody(json), tag, true), callBack, checkNet, false, false, false);
    }

    /**
     * 不带登录 token 的 POST（注册）
     */
    public void enqueueAsyPostWithoutToken(String url, String json, String tag, IOkHttpCallBack callBack, boolean checkNet) {
        // Differs from enqueueAsyPost only in the final HttpRequest argument.
        enqueue(new HttpRequest("POST", url, jsonBody(json), tag, false), callBack, checkNet, false, false, false);
    }

    public void enqueueAsyPut(String url, String json, String tag, IOkHttpCallBack callBack, boolean checkNet) {
        enqueue(new HttpRequest("PUT", url, jsonBody(json), tag, true), callBack, checkNet, false, false, false);
    }

    public void enqueueAsyPutErrorMsg(String url, String json, String tag, IOkHttpCallBack callBack, boolean checkNet, boolean wifiOnly) {
        enqueue(new HttpRequest("PUT", url, jsonBody(json), tag, true), callBack, checkNet, wifiOnly, true, false);
    }

    /**
     * @param json 请求体，null 或空串时不带请求体
     */
    public void enqueueAsyDelete(String url, String json, String tag, IOkHttpCallBack callBack, boolean checkNet) {
        // An empty string is treated like null here. The POST and PUT methods instead send an
        // empty JSON body for it.
        RequestBody body = TextUtils.isEmpty(json) ? null : jsonBody(json);
        enqueue(new HttpRequest("DELETE", url, body, tag, true), callBack, checkNet, false, false, false);
    }

    // ---------------------------------------------------------------- 上传

    /**
     * 以 multipart/form-data（字段 file）上传文件；进度在主线程回调给 listener。
     *
     * @param wifiOnly 是否遵守用户的“仅 WiFi”设置
     */
    public void uploadFile(String url, File file, final ProgressListener listener, IOkHttpCallBack callBack, boolean wifiOnly) {
        // No MIME type is passed, so HttpRequest.mediaTypeOf has only the file name to go on.
        RequestBody body = multipart(file, null);
        if (listener != null) {
            // The body is wrapped before enqueue, so progress counts every byte OkHttp writes for
            // the whole multipart body, boundaries included.
            body = ProgressHelper.addProgressRequestListener(body, new UIProgressListener() {
                @Override
                public void onUIProgress(long currentBytes, long contentLength, boolean done) {
                    listener.onProgress(currentBytes, contentLength, done);
                }
            });
        }
        // The URL doubles as the tag. checkNet is forced on, so an upload started offline fails at
        // once with an empty message.
        enqueue(new HttpRequest("POST", url, body, url, true), callBack, true, wifiOnly, false, false);
    }

    /**
     * 以 multipart/form-data（字段 file）上传文件，不回调进度。
     *
     * @param mime 文件类型，空时按文件名判断
     * @param size 文件大小，随表单字段 size 一起发出
     */
    public void uploadCommonFile(String url, File file, String mime, long size, IOkHttpCallBack callBack) {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // Multipart parts go out in the order they are added, so the size field precedes the file.
        builder.addFormDataPart("size", String.valueOf(size));
        builder.addFormDataPart("file", file.getName(), RequestBody.create(HttpRequest.mediaTypeOf(file.getName(), mime), file));
        // Unlike uploadFile, this never checks the Wi-Fi-only setting.
        enqueue(new HttpRequest("POST", url, builder.build(), url, true), callBack, true, false, false, false);
    }

    /**
     * multipart/form-data 请求体，文件放在字段 file
     */
    private static RequestBody multipart(File file, String mime) {
        return new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(HttpRequest.mediaTypeOf(file.getName(), mime), file))
                .build();
    }

    private static RequestBody jsonBody(String json) {
        // null becomes "" so RequestBody.create always gets content with the JSON media type.
        return RequestBody.create(HttpRequest.JSON, json == null ? "" : json);
    }

    // ---------------------------------------------------------------- 发送与回调

    private void enqueue(final HttpRequest request, final IOkHttpCallBack callBack, boolean checkNet,
                         boolean wifiOnly, final boolean errorMsg, final boolean stream) {
        // The network check runs first. When offline with Wi-Fi-only on and checkNet true, the
        // caller gets onFailure, not onNoWifi.
        if (checkNet && !isNetAvailable()) {
            fail(request, callBack, errorMsg ? netFailedText() : "");
            return;
        }
        // No onFailure follows onNoWifi. A caller waiting for onResponse or onFailure must treat
        // onNoWifi as the end of the request.
        if (wifiOnly && isWifiOnlyBlocked()) {
            if (callBack != null) {
                callBack.onNoWifi();
            }
            return;
        }
        try {
            request.newCall().enqueue(new Callback() {
                @Override
                public void onFailure(Request okRequest, IOException e) {
                    LogMgr.e("http failure " + request.getMethod() + " " + request.getUrl() + " : " + e);
                    fail(request, callBack, errorMsg ? netFailedText() : "");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    int status = response.code();
                    HttpResponseBody body = null;
                    String errorText = null;
                    try {
                        // Only 200 to 299 counts as success. For example, a 204 with an empty body
                        // becomes code "204", message "" and data "".
                        if (status >= 200 && status < 300) {
                            if (stream) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The stream passed to onResponse already holds the full body.
                                // Callers read it with toByteArray or writeTo.
                                bos.write(response.body().bytes());
                                body = new HttpResponseBody(String.valueOf(status), "", bos);
                            } else {
                                body = HttpResponseBody.parse(status, response.body().string());
                            }
                        } else {
                            // The error body is read as text only to log it and to extract a
                            // message from it.
                            errorText = response.body().string();
                        }
                    } catch (IOException e) {
                        // 应答没有读完，按连接失败处理
                        LogMgr.e("http read failure " + request.getUrl() + " : " + e);
                        fail(request, callBack, errorMsg ? netFailedText() : "");
                        return;
                    }
                    // body is null exactly when the status was not 2xx, because every 2xx path
                    // either fills body or returns early.
                    if (body != null) {
                        if (callBack != null) {
                            callBack.onResponse(body);
                        }
                    } else {
                        LogMgr.e("http " + status + " " + request.getMethod() + " " + request.getUrl() + " : " + errorText);
                        // Example: a 400 with {"message":"name taken"} fails with
                        // IOException("name taken"). A 500 with an HTML page fails with
                        // IOException(""), whatever errorMsg is.
                        String msg = HttpResponseBody.messageOf(errorText);
                        fail(request, callBack, msg == null ? "" : msg);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            // 地址无效，OkHttp 无法生成请求
            LogMgr.e("http bad url " + request.getUrl());
            fail(request, callBack, errorMsg ? netFailedText() : "");
        }
    }

    /**
     * Every failure ends here with a non-null message, so IOException.getMessage never returns
     * null for these failures.
     */
    private static void fail(HttpRequest request, IOkHttpCallBack callBack, String message) {
        if (callBack != null) {
            callBack.onFailure(request, new IOException(message));
        }
    }

    private static Context context() {
        return XieZhuApplication.getInstance();
    }

    private static boolean isNetAvailable() {
        // With no application instance, or on any runtime error from NetUtils, the network counts
        // as available and the request goes ahead.
        if (context() == null) {
            return true;
        }
        try {
            return NetUtils.checkNetWork();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * 用户打开了“仅 WiFi”且当前网络不是 WiFi
     */
    private static boolean isWifiOnlyBlocked() {
        Context context = context();
        if (context == null) {
            return false;
        }
        try {
            // The setting is stored per user under Constants.currentUsername. A value that is not
            // a Boolean counts as off.
            Object state = SharedPrefUtil.getState(context, Boolean.class, Constants.currentUsername, "wifiOnly");
            boolean wifiOnly = state instanceof Boolean && (Boolean) state;
            return wifiOnly && !NetworkUtil.isWifiNet(context);
        } catch (RuntimeException e) {
            // A missing context or any runtime error counts as not blocked, so the request is
            // still sent.
            return false;
        }
    }

    private static String netFailedText() {
        Context context = context();
        if (context != null) {
            try {
                return context.getString(R.string.net_failed);
            } catch (RuntimeException e) {
                // 资源缺失时用下面的文字
            }
        }
        return "网络连接失败，请检查网络";
    }
}
