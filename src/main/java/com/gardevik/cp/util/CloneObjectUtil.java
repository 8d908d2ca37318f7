package com.gardevik.cp.util;

import com.alibaba.fastjson.JSON;

/**
 * 对象深拷贝：先转成 JSON 文本再解析成新对象，拷贝与原对象不共享任何引用
 */
public class CloneObjectUtil {

	/**
	 * 经 JSON 拷贝 obj，得到 clazz 类型的新对象；obj 为 null 或转换失败时返回 null
	 */
	public static <T> T cloneObjectFormJson(T obj, Class<T> clazz) {
		if (obj == null) {
			return null;
		}
		try {
			return JSON.parseObject(JSON.toJSONString(obj), clazz);
		} catch (Exception e) {
			LogMgr.e("CloneObjectUtil.cloneObjectFormJson " + clazz.getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}
}
