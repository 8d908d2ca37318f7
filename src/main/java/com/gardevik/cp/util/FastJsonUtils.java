/*
 * Converts between JSON text and objects with fastjson. The two parsing methods turn any parse
 * exception into a logged null, while the two writers let exceptions reach the caller.
 */
package com.gardevik.cp.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.List;

/**
 * fastjson 的 JSON 与实体互转。解析失败时记录日志并返回 null。
 */
public class FastJsonUtils {

    /**
     * JSON 对象文本转为实体；文本为空或格式不符时返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Text that is not a JSON object, or a value that can't be converted to its field's
            // type, lands in the catch block, and callers can't tell that null apart from the one
            // for empty input.
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            LogMgr.e("FastJsonUtils.fromJson " + clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * JSON 数组文本转为实体列表；文本为空或格式不符时返回 null
     */
    public static <T> List<T> parseJsonToEntityList(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseArray(json, clazz);
        } catch (Exception e) {
            LogMgr.e("FastJsonUtils.parseJsonToEntityList " + clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * 实体转为 JSON 文本
     */
    public static String toJson(Object obj) {
        // With circular reference detection off, an object that appears twice is written out in
        // full both times rather than as a "$ref" pointer.
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 实体转为 JSON 文本，只输出 filter 中列出的属性
     */
    public static String toJsonPreFilter(Object obj, SimplePropertyPreFilter filter) {
        return JSON.toJSONString(obj, filter, SerializerFeature.DisableCircularReferenceDetect);
    }
}
