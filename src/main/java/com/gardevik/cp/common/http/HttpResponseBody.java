/*
 * Turns a raw response text into a code, message and data triple. parse starts from the HTTP
 * status and the whole text, and replaces all three fields only when envelopeOf accepts the text
 * as a wrapper object. Every JSON read goes through jsonOf, which returns null for malformed text
 * instead of throwing, so such text falls back to the unwrapped case.
 */
package com.gardevik.cp.common.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 一次请求的应答：code、message 和 data。
 * <p>
 * 服务端的包装格式 {"code":..,"message":..,"data":..} 会被拆开，data 为其中 data 的 JSON 文本
 * （data 是字符串时为字符串本身，是 null 时为 null）；没有包装时 code 为 HTTP 状态码，
 * data 为整个应答文本。取字节流的请求（enqueueAsyGetStream）的 data 是 ByteArrayOutputStream。
 */
public class HttpResponseBody {

    private String code;
    private String message;
    private Object data;

    public HttpResponseBody(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * 由应答文本生成：带包装时拆开，否则整段文本作为 data。
     *
     * @param httpCode HTTP 状态码，没有包装时作为 code
     * @param text     应答文本
     */
    public static HttpResponseBody parse(int httpCode, String text) {
        // Unwrapped defaults. For example, parse(404, "<html>..") keeps code "404", message "" and
        // data as the full text, because jsonOf rejects text that does not start with { or [.
        HttpResponseBody body = new HttpResponseBody(String.valueOf(httpCode), "", text);
        JsonObject envelope = envelopeOf(text);
        if (envelope != null) {
            body.code = stringOf(envelope.get("code"));
            String msg = stringOf(envelope.get("message"));
            if (msg == null) {
                msg = stringOf(envelope.get("msg"));
            }
            body.message = msg == null ? "" : msg;
            // Example: {"code":0,"msg":"ok","data":{"id":1}} gives code "0", message "ok" and data
            // "{\"id\":1}". A wrapper with no data key gets data null, not the raw text.
            body.data = envelope.has("data") ? stringOf(envelope.get("data")) : null;
        }
        return body;
    }

    /**
     * 应答里给用户看的错误信息（message 或 msg），没有时返回 null。
     */
    public static String messageOf(String text) {
        JsonElement element = jsonOf(text);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        String msg = stringOf(object.get("message"));
        // An empty message also falls through to msg here. parse falls back to msg only when
        // message is missing or JSON null.
        if (msg == null || msg.length() == 0) {
            msg = stringOf(object.get("msg"));
        }
        return msg == null || msg.length() == 0 ? null : msg;
    }

    /**
     * 包装格式的判断：JSON 对象，带 code，并带 data 或 message/msg。
     */
    static JsonObject envelopeOf(String text) {
        JsonElement element = jsonOf(text);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("code") && (object.has("data") || object.has("message") || object.has("msg"))) {
            return object;
        }
        return null;
    }

    static JsonElement jsonOf(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return null;
        }
        try {
            return JsonParser.parseString(trimmed);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 字符串取其值，null 取 null，其它取 JSON 文本。
     */
    static String stringOf(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        // Numbers, booleans, objects and arrays come back as JSON text: 0 gives "0" and {"a":1}
        // gives "{\"a\":1}".
        return element.toString();
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResponseBody{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
