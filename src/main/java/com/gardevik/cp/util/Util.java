package com.gardevik.cp.util;

import com.gardevik.cp.bean.ModelFileLayoutBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 通用工具：文件大小等显示格式
 */
public class Util {

	/**
	 * 字节数转成可读的大小，如 1536 -> "1.50KB"
	 */
	public static String convertFileSize(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		DecimalFormat format = new DecimalFormat("0.00");
		if (size >= gb) {
			return format.format((double) size / gb) + "GB";
		} else if (size >= mb) {
			return format.format((double) size / mb) + "MB";
		} else if (size >= kb) {
			return format.format((double) size / kb) + "KB";
		}
		return size + "B";
	}

	/**
	 * 解析模型资源的布局(一层)：JSON 数组，每项 {"id":..,"name":..,...}。
	 * 有 representations 的项是图纸，按其 JSON 文本建 type 1 的 ModelFileLayoutBean；
	 * 其余是文件夹，folders(下一层布局，同样格式)和 views(图纸 id 数组)各存为 JSON 文本，
	 * 缺少时为 "[]"，type 为 0。文本不是 JSON 数组时抛出 JSONException。
	 */
	public static ArrayList<ModelFileLayoutBean> parseModelLayout(String layoutsJson) throws JSONException {
		ArrayList<ModelFileLayoutBean> layouts = new ArrayList<ModelFileLayoutBean>();
		JSONArray array = new JSONArray(layoutsJson);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			String id = item.optString("id");
			String name = item.optString("name");
			if (item.has("representations") && !item.isNull("representations")) {
				layouts.add(new ModelFileLayoutBean(name, id, item.get("representations").toString(), 1));
			} else {
				JSONArray folders = item.optJSONArray("folders");
				JSONArray views = item.optJSONArray("views");
				layouts.add(new ModelFileLayoutBean(name, id,
						folders == null ? "[]" : folders.toString(),
						views == null ? "[]" : views.toString(), 0));
			}
		}
		return layouts;
	}
}
