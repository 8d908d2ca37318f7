/*
 * Static helpers used across the app: size and date formatting, strict date parsing, cleanup of
 * server file names and extensions, icon and capability checks by extension, JSON building and
 * model-layout parsing, opening local files in another app, and memory and foreground queries.
 * Date parsing goes through two private parseDate overloads: the one-argument form tries each
 * DATE_FORMATS pattern in turn with the strict one, and the public isValid and getTime methods
 * wrap them. Extension checks share the private getExtension and isModelSuffix, which look up
 * FileSuffixEnum. The class keeps only constant formats, so its methods need no call order and
 * SimpleDateFormat objects are created per call.
 */
package com.gardevik.cp.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileSuffixEnum;
import com.gardevik.cp.bean.FileTypeEnum;
import com.gardevik.cp.bean.ModelFileLayoutBean;
import com.gardevik.cp.bean.ModelFileViewsBean;
import com.gardevik.cp.view.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具：文件大小、文件图标、日期、文件名、打开文件、内存等
 */
public class Util {

	/**
	 * 字节数转成可读的大小，如 1536 -> "1.50KB"
	 */
	public static String convertFileSize(long size) {
		// Units are binary, 1 KB = 1024 bytes, and the checks run from the largest unit down, e.g.
		// 3221225472 -> 3.00GB and 1048575 -> 1024.00KB after rounding. The decimal mark follows
		// the device's default locale.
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
		// Anything below 1024, including zero and negative values, is shown as a plain byte count,
		// e.g. 0 -> "0B".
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
		// getJSONObject also throws if any element is not an object, so one bad element aborts the
		// whole parse.
		JSONArray array = new JSONArray(layoutsJson);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// optString gives "" for a missing id or name, so beans are still built without them.
			String id = item.optString("id");
			String name = item.optString("name");
			if (item.has("representations") && !item.isNull("representations")) {
				// toString stores the JSON text for an array or object value and the raw text for
				// a plain string value.
				layouts.add(new ModelFileLayoutBean(name, id, item.get("representations").toString(), 1));
			} else {
				// optJSONArray returns null for a missing key or a non-array value; both become
				// "[]" so the stored text always parses as an array.
				JSONArray folders = item.optJSONArray("folders");
				JSONArray views = item.optJSONArray("views");
				layouts.add(new ModelFileLayoutBean(name, id,
						folders == null ? "[]" : folders.toString(),
						views == null ? "[]" : views.toString(), 0));
			}
		}
		return layouts;
	}

	/** 日期的显示格式 */
	private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";
	private static final String FORMAT_DATE = "yyyy-MM-dd";

	/**
	 * 日期选择器和界面上出现的日期格式，解析时按顺序尝试(长的在前，避免只解析出日期部分)
	 */
	private static final String[] DATE_FORMATS = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy\u5e74-MM\u6708-dd\u65e5 HH:mm", "yyyy\u5e74-MM\u6708-dd\u65e5",
			"yyyy\u5e74MM\u6708dd\u65e5", "yyyyMMdd HH:mm:ss" };

	/**
	 * 按扩展名(不区分大小写)取文件图标，未知类型用通用图标
	 */
	public static int getFileIcon(String extension) {
		if (TextUtils.isEmpty(extension)) {
			return R.drawable.classes_file_unknown;
		}
		// Trimming comes before the dot check, so " .DWG" becomes "dwg"; only one leading dot is
		// removed.
		String ext = extension.trim().toLowerCase(Locale.US);
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		if ("dwg".equals(ext) || "dxf".equals(ext) || "dwf".equals(ext)) {
			return R.drawable.classes_file_dwg;
		}
		if ("pdf".equals(ext)) {
			return R.drawable.classes_file_pdf;
		}
		if ("doc".equals(ext) || "docx".equals(ext) || "wps".equals(ext) || "rtf".equals(ext)) {
			return R.drawable.classes_file_word;
		}
		if ("xls".equals(ext) || "xlsx".equals(ext) || "csv".equals(ext)) {
			return R.drawable.classes_file_excel;
		}
		if ("ppt".equals(ext) || "pptx".equals(ext)) {
			return R.drawable.classes_file_ppt;
		}
		if ("txt".equals(ext) || "log".equals(ext)) {
			return R.drawable.classes_file_txt;
		}
		if ("zip".equals(ext) || "rar".equals(ext) || "7z".equals(ext)) {
			return R.drawable.classes_file_zip;
		}
		// 其余按文件后缀表的类型：模型、图片、预算
		FileSuffixEnum suffix = FileSuffixEnum.getBySuffix(ext);
		// The fixed lists above are checked first, so an extension listed there never reaches the
		// suffix table; a table entry whose type is not model, image or budget also ends at the
		// unknown icon.
		if (suffix != FileSuffixEnum.FS_NORMAL) {
			int mark = suffix.getFileTypeMark().intValue();
			if (mark == FileTypeEnum.FT_MODEL_FILE.getValue().intValue()) {
				return R.drawable.classes_file_model;
			}
			if (mark == FileTypeEnum.FT_IMAGE_FILE.getValue().intValue()) {
				return R.drawable.classes_file_image;
			}
			if (mark == FileTypeEnum.FT_BUDGET_FILE.getValue().intValue()) {
				return R.drawable.classes_file_budget;
			}
		}
		return R.drawable.classes_file_unknown;
	}

	/**
	 * 名称达到 length 个字符时缩短为 length 个字符：前 length-3 个字符加 "..."，
	 * 例如 ("abcdefghij", 8) -> "abcde..."；较短的名称原样返回，null 时为 ""
	 */
	public static String subStringForName(String name, int length) {
		if (name == null) {
			return "";
		}
		// A name of exactly length characters is shortened too: ("abcdefgh", 8) -> "abcde..."; a
		// length of zero or less returns the name unchanged.
		if (length > 0 && name.length() >= length) {
			return name.substring(0, Math.max(0, length - 3)) + "...";
		}
		return name;
	}

	/**
	 * 日期时间，格式 yyyy-MM-dd HH:mm
	 */
	public static String getDateString(Date date) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat per call, since the class keeps mutable state and is not
		// thread-safe; the device's default time zone is used.
		return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.CHINA).format(date);
	}

	/**
	 * 毫秒时间按 format 格式化
	 */
	public static String getDateString(long time, String format) {
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, which is not caught here.
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date(time));
	}

	/**
	 * 文件时间(毫秒)，格式 yyyy-MM-dd HH:mm
	 */
	public static String getFileTime(long time) {
		// Goes through getDateString(Date), so 0 gives the epoch in local time rather than "".
		return getDateString(new Date(time));
	}

	/**
	 * 日期，格式 yyyy-MM-dd
	 */
	public static String getDateShortString(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(FORMAT_DATE, Locale.CHINA).format(date);
	}

	/**
	 * 按 format 严格解析整段文本，失败返回 null
	 */
	private static Date parseDate(String dateStr, String format) {
		if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(format)) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		// Non-lenient parsing rejects out-of-range fields instead of rolling them over, e.g.
		// "2017-02-30" fails rather than becoming March 2.
		sdf.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = sdf.parse(dateStr.trim(), position);
		// parse stops at the first character it cannot use; comparing the index with the trimmed
		// length rejects trailing text, e.g. "2017-03-05abc" with yyyy-MM-dd stops at 10 of 13 and
		// returns null.
		if (date == null || position.getIndex() != dateStr.trim().length()) {
			return null;
		}
		return date;
	}

	/**
	 * 按常用格式之一解析，失败返回 null。"2017-3-5" 这种不补零的日期也能解析
	 */
	private static Date parseDate(String dateStr) {
		// The first format that consumes the whole text wins: "2017-03-05 10:20" fails yyyy-MM-dd
		// HH:mm:ss for lack of seconds and matches yyyy-MM-dd HH:mm next.
		for (String format : DATE_FORMATS) {
			Date date = parseDate(dateStr, format);
			if (date != null) {
				return date;
			}
		}
		return null;
	}

	/**
	 * 日期文本是否为可识别的日期(yyyy-MM-dd HH:mm、yyyy-MM-dd、yyyy年-MM月-dd日 等)
	 */
	public static boolean isValidDate(String dateStr) {
		return parseDate(dateStr) != null;
	}

	/**
	 * 日期文本是否完全符合 format 格式
	 */
	public static boolean isValidDateFormat(String dateStr, String format) {
		return parseDate(dateStr, format) != null;
	}

	/**
	 * 日期文本转为毫秒时间，识别不了时返回 0
	 */
	public static long getTimeForDateStr(String dateStr) {
		Date date = parseDate(dateStr);
		// Unrecognised, null and empty text all give 0, the same value as the epoch itself.
		return date == null ? 0 : date.getTime();
	}

	/**
	 * 先按 format 解析，不符合时再按常用格式解析；都不行时返回 0
	 */
	public static long getTimeForDateStr(String dateStr, String format) {
		// A null or empty format makes this attempt return null, so only DATE_FORMATS are tried.
		Date date = parseDate(dateStr, format);
		if (date == null) {
			date = parseDate(dateStr);
		}
		return date == null ? 0 : date.getTime();
	}

	/**
	 * 整理服务端返回的文件名和扩展名：
	 * 没有扩展名时从全名(或名称)中取最后一个 "." 之后的部分；名称去掉扩展名；
	 * 全名为 名称.扩展名；fileName 为空时用全名。文件夹只补全全名和 fileName。
	 */
	public static void resetFileExtension(FileItem item) {
		if (item == null) {
			return;
		}
		String name = item.getName();
		String fullName = item.getFullName();
		// For a folder, name and fullName fill each other when one is empty; no extension is
		// derived or stripped.
		if (item.isFolder()) {
			if (TextUtils.isEmpty(fullName)) {
				item.setFullName(name);
			} else if (TextUtils.isEmpty(name)) {
				item.setName(fullName);
			}
		} else {
			// fullName is preferred as the source of the extension; name is used only when
			// fullName is empty.
			String full = !TextUtils.isEmpty(fullName) ? fullName : name;
			String ext = item.getExtension();
			if (TextUtils.isEmpty(ext) && !TextUtils.isEmpty(full)) {
				int dot = full.lastIndexOf(".");
				// Requires a dot that is neither first nor last, so ".gitignore" and "plan." get
				// no extension; an extension already set on the item is kept.
				if (dot > 0 && dot < full.length() - 1) {
					ext = full.substring(dot + 1);
					item.setExtension(ext);
				}
			}
			if (TextUtils.isEmpty(name)) {
				name = full;
			}
			// 名称带着扩展名时去掉，例如 "plan.dwg" -> "plan"
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(ext)
					&& name.toLowerCase(Locale.US).endsWith("." + ext.toLowerCase(Locale.US))) {
				// Cuts off the extension and its dot; matching ignores case, so "PLAN.DWG" with
				// ext "dwg" becomes "PLAN".
				name = name.substring(0, name.length() - ext.length() - 1);
			}
			item.setName(name);
			if (!TextUtils.isEmpty(name)) {
				// Rebuilt from the cleaned parts, e.g. name "plan" and ext "dwg" give "plan.dwg";
				// if name is still empty, fullName keeps its old value.
				item.setFullName(TextUtils.isEmpty(ext) ? name : name + "." + ext);
			}
		}
		// Runs for folders and files alike, after fullName has been settled.
		if (TextUtils.isEmpty(item.getFileName())) {
			item.setFileName(item.getFullName());
		}
	}

	/**
	 * 列表中的每个文件都按 resetFileExtension 整理名称
	 */
	public static void reNameFile(List<FileItem> items) {
		if (items == null) {
			return;
		}
		for (FileItem item : items) {
			// Items are changed in place; null elements return early inside resetFileExtension.
			resetFileExtension(item);
		}
	}

	/**
	 * Map 转为 JSON 对象文本。字符串按字符串输出(内容是 JSON 对象或数组的文本时作为嵌套 JSON)，
	 * 数字、布尔、JSONObject、JSONArray 原样嵌入
	 */
	public static String hashMapToJson(Map<String, ?> map) {
		JSONObject json = new JSONObject();
		if (map == null) {
			return json.toString();
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) {
				// The trimmed copy is only used to detect and parse JSON text; a string that stays
				// plain is stored untrimmed.
				String text = ((String) value).trim();
				if (text.startsWith("{") || text.startsWith("[")) {
					try {
						// nextValue turns the text into a JSONObject or JSONArray so it is
						// embedded as structure instead of a quoted string, e.g. "[1,2]" becomes
						// the array [1,2].
						value = new JSONTokener(text).nextValue();
					} catch (JSONException e) {
						// 不是 JSON，按普通字符串
					}
				}
			}
			try {
				// A null value is stored as JSONObject.NULL so the key still appears with null.
				json.put(entry.getKey(), value == null ? JSONObject.NULL : JSONObject.wrap(value));
			} catch (JSONException e) {
				// A failing put, such as a NaN or infinite double, is only logged and that key is
				// left out.
				LogMgr.e("Util.hashMapToJson " + entry.getKey() + ": " + e.getMessage());
			}
		}
		return json.toString();
	}

	/**
	 * 字符串转为可放进 JSON 双引号中的文本(转义引号、反斜杠和控制字符)，null 时为 ""
	 */
	public static String string2Json(String str) {
		if (str == null) {
			return "";
		}
		// quote wraps the escaped text in double quotes, which the substring removes: a"b is
		// quoted as "a\"b" and returned as a\"b.
		String quoted = JSONObject.quote(str);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * SD 卡(外部存储)是否可用
	 */
	public static boolean sdCardIsExsit() {
		// Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 是否有可用网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isAvailable(context);
	}

	/**
	 * 用系统中能打开该类型的应用打开本地文件，没有可用应用时提示
	 */
	public static void openFile(Context context, File file) {
		if (context == null || file == null) {
			return;
		}
		if (!file.exists()) {
			ToastUtils.show(context, "文件不存在");
			return;
		}
		String name = file.getName();
		String ext = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US) : "";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because the context may not be an Activity, and starting an activity from a
		// non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// 7.0 起经 FileProvider 授权其它应用读取
				uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
				// Lets the receiving app read the content Uri without holding storage permission.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
			}
			intent.setDataAndType(uri, mimeType);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtils.show(context, "没有可以打开此文件的应用");
		} catch (IllegalArgumentException e) {
			// 文件不在 FileProvider 共享的目录中
			LogMgr.e("Util.openFile: " + e.getMessage());
			ToastUtils.show(context, "无法打开此文件");
		}
	}

	/**
	 * 设备总内存(字节)，读取 /proc/meminfo 的 MemTotal，失败时为 0
	 */
	public static long getTotalMemory() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				// A line looks like "MemTotal:   3882124 kB"; the number is in KiB, so this
				// returns 3882124 * 1024 = 3975294976 bytes.
				if (line.startsWith("MemTotal:")) {
					String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
					return Long.parseLong(kb) * 1024;
				}
			}
		} catch (IOException e) {
			LogMgr.e("Util.getTotalMemory: " + e.getMessage());
		} catch (NumberFormatException e) {
			LogMgr.e("Util.getTotalMemory: " + e.getMessage());
		} finally {
			// The finally block also runs after the return inside try, so the reader is closed on
			// every path.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			}
		}
		// Reached when no MemTotal line exists or reading or parsing failed.
		return 0;
	}

	/**
	 * 当前可用内存(字节)
	 */
	public static long getFreeMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return 0;
		}
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// availMem is reported in bytes.
		return info.availMem;
	}

	/**
	 * 字节数转成 MB 数值文本(两位小数，小数点固定为 ".")，用于按比例计算空间占用
	 */
	public static String convertFileProgress(long size) {
		// E.g. 1572864 bytes -> "1.50", and 5000 bytes -> "0.00" after rounding.
		return String.format(Locale.US, "%.2f", size / (1024.0 * 1024.0));
	}

	/**
	 * 两个列表依次合并成一个新列表，例如文件夹在前、文件在后
	 */
	public static <T> ArrayList<T> combineArrayList(List<T> first, List<T> second) {
		// Always a new list, so neither input is changed; a null input adds nothing.
		ArrayList<T> result = new ArrayList<T>();
		if (first != null) {
			result.addAll(first);
		}
		if (second != null) {
			result.addAll(second);
		}
		return result;
	}

	/**
	 * 在模型资源的图纸列表中按 id 查找，转成 type 1 的 ModelFileLayoutBean；找不到时为 null
	 */
	public static ModelFileLayoutBean getModelLayoutById(String id, List<ModelFileViewsBean> views) {
		if (id == null || views == null) {
			return null;
		}
		for (ModelFileViewsBean view : views) {
			// The first view whose id matches exactly (case-sensitive) is used; null entries are
			// skipped.
			if (view != null && id.equals(view.getId())) {
				return new ModelFileLayoutBean(view.getName(), view.getId(), view.getRepresentationsStr(), 1);
			}
		}
		return null;
	}

	/**
	 * 从图纸的 representations 中取 PDF 的资源路径(已做 URL 编码，用作 path 参数)。
	 * representations 为数组 [{"type":..,"path":..},..]、单个对象或路径文本；
	 * 取 type 为 pdf 或 path 以 .pdf 结尾的一项，没有时取第一项；取不到时为 ""
	 */
	public static String getModelPDFPath(String representationsStr) {
		if (TextUtils.isEmpty(representationsStr)) {
			return "";
		}
		String path = "";
		try {
			// nextValue reads one JSON value; a number or boolean matches none of the branches and
			// leaves path empty.
			Object value = new JSONTokener(representationsStr).nextValue();
			if (value instanceof JSONObject) {
				path = ((JSONObject) value).optString("path");
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				String first = "";
				// Example: [{"type":"svf","path":"a.svf"},{"type":"pdf","path":"b.pdf"}] records
				// "a.svf" as first, then breaks at "b.pdf"; entries with an empty path are ignored
				// in both roles.
				for (int i = 0; i < array.length(); i++) {
					Object entry = array.get(i);
					String entryPath;
					String type = "";
					if (entry instanceof JSONObject) {
						entryPath = ((JSONObject) entry).optString("path");
						type = ((JSONObject) entry).optString("type");
					} else {
						entryPath = String.valueOf(entry);
					}
					if (TextUtils.isEmpty(entryPath)) {
						continue;
					}
					if (TextUtils.isEmpty(first)) {
						first = entryPath;
					}
					if ("pdf".equalsIgnoreCase(type) || entryPath.toLowerCase(Locale.US).endsWith(".pdf")) {
						path = entryPath;
						break;
					}
				}
				if (TextUtils.isEmpty(path)) {
					path = first;
				}
			} else if (value instanceof String) {
				path = (String) value;
			}
		} catch (JSONException e) {
			// 不是 JSON 时整段作为路径
			path = representationsStr.trim();
		}
		try {
			// URLEncoder turns spaces into "+" and slashes into "%2F", e.g. "dir/a b.pdf" ->
			// "dir%2Fa+b.pdf"; an empty path gives "".
			return URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}

	/**
	 * 文件名的扩展名(小写)，没有时为 ""
	 */
	private static String getExtension(String fileName) {
		// Unlike resetFileExtension, a leading dot counts, so ".pdf" gives "pdf"; only the text
		// after the last dot is used, e.g. "a.tar.gz" -> "gz".
		if (TextUtils.isEmpty(fileName) || fileName.lastIndexOf(".") < 0) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf(".") + 1).trim().toLowerCase(Locale.US);
	}

	/**
	 * 是否为模型文件(按后缀表)
	 */
	private static boolean isModelSuffix(String extension) {
		if (TextUtils.isEmpty(extension)) {
			return false;
		}
		// FS_NORMAL is excluded first, then the entry's type mark must equal FT_MODEL_FILE's
		// value.
		FileSuffixEnum suffix = FileSuffixEnum.getBySuffix(extension);
		return suffix != FileSuffixEnum.FS_NORMAL
				&& suffix.getFileTypeMark().intValue() == FileTypeEnum.FT_MODEL_FILE.getValue().intValue();
	}

	/**
	 * 文件能否批注：模型文件和 PDF
	 */
	public static boolean isCanMarkup(String fileName) {
		String ext = getExtension(fileName);
		// getExtension lower-cases, so "plan.PDF" counts.
		return "pdf".equals(ext) || isModelSuffix(ext);
	}

	/**
	 * 是否为 rvt 文件
	 */
	public static boolean isRvtFile(String fileName) {
		// Case-insensitive through getExtension: "A.RVT" gives true.
		return "rvt".equals(getExtension(fileName));
	}

	/**
	 * 选中的文件能否离线：都不是文件夹且都是模型文件
	 */
	public static boolean isCanOffline(List<FileItem> items) {
		if (items == null || items.isEmpty()) {
			return false;
		}
		for (FileItem item : items) {
			// One null item, folder or non-model file rejects the whole selection.
			if (item == null || item.isFolder()) {
				return false;
			}
			String ext = item.getExtension();
			// Falls back to the extension in fullName when the item has none.
			if (TextUtils.isEmpty(ext)) {
				ext = getExtension(item.getFullName());
			}
			if (!isModelSuffix(ext)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断本应用是否在前台运行(应用进程的重要性为前台)
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getApplicationContext().getPackageName();
		// Only a process named exactly as the package counts, so processes named with a ":suffix"
		// are ignored; any importance other than IMPORTANCE_FOREGROUND, such as
		// IMPORTANCE_VISIBLE, gives false.
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
