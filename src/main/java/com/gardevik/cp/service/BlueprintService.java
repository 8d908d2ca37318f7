/*
 * Each public method stores the caller's callback and builds a URL under sceneUrl(). It then
 * submits a RequestAPI whose callback is this object, not the caller. RequestAPI calls onCallback
 * on the thread that runs it, passing the raw response text and the blueprint action id.
 * onCallback turns that text into the shape the stored caller expects and forwards it under the
 * same action id. Nothing here switches back to the UI thread, so callers that touch views must do
 * that themselves.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.text.TextUtils;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.view.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图纸(现场的场景 scene)：列表、由 PDF 文档创建、修改名称和说明、删除。
 * 请求在线程池中执行，应答在 onCallback 中解析后交给调用方：
 * <ul>
 * <li>10000070 列表：ArrayList&lt;BluePrintBean&gt;，失败时为 null</li>
 * <li>10000071 创建：新图纸 BluePrintBean，失败时为提示文字</li>
 * <li>10000075 修改：成功时为 blueprintcreate_text3，失败时为提示文字</li>
 * <li>10000073 删除：成功时为 problemdetail_text1，失败时为提示文字</li>
 * </ul>
 * 每次请求都会替换保存的回调，请求重叠时应答都交给最后设置的回调。
 */
public class BlueprintService implements ThreadCallback {

	private Context mContext;
	/**
	 * Written on the caller's thread by each request method and read on the request thread by
	 * onCallback; while it is null, every response is dropped.
	 */
	private ThreadCallback mThreadCallback;

	public BlueprintService(Context context) {
		this.mContext = context;
	}

	/**
	 * 当前项目的图纸地址，例如 .../field/{ws}/scene
	 */
	private String sceneUrl() {
		// The workspace id is read at each call rather than kept in a field, so a request made
		// after the workspace changes uses the new id.
		return Constants.api_server_url + "field/" + Constants.getWorkspaceId() + "/scene";
	}

	/**
	 * 获取图纸列表(一页)
	 *
	 * @param lastId   上一页最后一张图纸的 id，为空时取第一页
	 * @param pageSize 每页数量
	 */
	public void getBlueprintList(String lastId, int pageSize, ThreadCallback callback) {
		this.mThreadCallback = callback;
		String urlString = sceneUrl() + "?";
		// startSceneId is added only for a non-blank lastId, and the query always ends with
		// pageSize. For example, lastId "a1" with pageSize 20 gives
		// ...scene?startSceneId=a1&pageSize=20, while lastId "  " gives ...scene?pageSize=20.
		if (lastId != null && !lastId.trim().equals("")) {
			urlString = urlString + "startSceneId=" + lastId + "&";
		}
		urlString = urlString + "pageSize=" + pageSize;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getBlueprintList", urlString, null, this));
	}

	/**
	 * 用云端的 PDF 文档创建图纸
	 *
	 * @param fileId 文档 id
	 * @param params "json" 为 {"name":..,"description":..}
	 */
	public void createBlueprint(String fileId, List<Map<String, String>> params, ThreadCallback callback) {
		this.mThreadCallback = callback;
		// fileId goes into the query string as given. The name and description travel in the
		// params' "json" entry, which RequestAPI sends as the JSON request body.
		String urlString = sceneUrl() + "?fileId=" + fileId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "createBlueprint", urlString, params, this));
	}

	/**
	 * 修改图纸的名称和说明
	 *
	 * @param blueprintId 图纸 id
	 * @param params      "json" 为 {"name":..,"description":..}
	 */
	public void editBlueprint(String blueprintId, List<Map<String, String>> params, ThreadCallback callback) {
		this.mThreadCallback = callback;
		// Edit and delete use the same /id/{blueprintId} URL; RequestAPI tells them apart by
		// request name and sends PUT for edit and DELETE for delete.
		String urlString = sceneUrl() + "/id/" + blueprintId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "editBlueprint", urlString, params, this));
	}

	/**
	 * 删除图纸
	 */
	public void deleteBlueprint(String blueprintId, ThreadCallback callback) {
		this.mThreadCallback = callback;
		String urlString = sceneUrl() + "/id/" + blueprintId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "deleteBlueprint", urlString, null, this));
	}

	/**
	 * 应答文本拆掉 {"code","message","data"} 包装后的内容
	 */
	private static String dataOf(Object result) {
		// A null result gives an empty string, which parseList turns into an empty list.
		if (result == null) {
			return "";
		}
		// A fixed status of 200 is passed because onCallback only calls this for responses that
		// RequestAPI reported as successful.
		Object data = HttpResponseBody.parse(200, result.toString()).getData();
		return data == null ? "" : data.toString();
	}

	/**
	 * 失败时给用户看的文字：服务端的信息，没有时为 defaultRes
	 */
	private String failText(Object result, int defaultRes) {
		// On failure RequestAPI passes either the server's message or a network error text, so the
		// default resource is used only when that text is null or empty.
		if (result != null && !TextUtils.isEmpty(result.toString())) {
			return result.toString();
		}
		return mContext.getString(defaultRes);
	}

	/**
	 * 列表应答：图纸数组，或对象中的 scenelist 数组
	 */
	private static ArrayList<BluePrintBean> parseList(String text) throws Exception {
		ArrayList<BluePrintBean> list = new ArrayList<BluePrintBean>();
		if (TextUtils.isEmpty(text)) {
			return list;
		}
		// nextValue decides the shape. A bare array is used directly, and an object contributes
		// its scenelist array. Any other value, such as a plain string, leaves array null and
		// yields an empty list.
		Object value = new JSONTokener(text).nextValue();
		JSONArray array = null;
		if (value instanceof JSONArray) {
			array = (JSONArray) value;
		} else if (value instanceof JSONObject) {
			array = ((JSONObject) value).optJSONArray("scenelist");
		}
		if (array != null) {
			List<BluePrintBean> beans = FastJsonUtils.parseJsonToEntityList(array.toString(), BluePrintBean.class);
			if (beans != null) {
				list.addAll(beans);
			}
		}
		return list;
	}

	@Override
	public void onCallback(Object result, boolean status, int action) {
		// With no stored caller there is nobody to notify, so the parsed result is not even built.
		if (mThreadCallback == null) {
			return;
		}
		switch (action) {
			case Constants.GETBLUEPRINTLIST:
				// 获取图纸列表
				ArrayList<BluePrintBean> list = null;
				if (status) {
					try {
						list = parseList(dataOf(result));
					} catch (Exception e) {
						LogMgr.e("BlueprintService.getBlueprintList: " + e.getMessage());
					}
				}
				// The status passed on is list != null. An empty server array therefore reports
				// success with an empty list. A failed request or a parse exception reports null
				// with false.
				mThreadCallback.onCallback(list, list != null, Constants.GETBLUEPRINTLIST);
				break;
			case Constants.CREATEBLUEPRINT:
				// 创建图纸，成功时返回新图纸
				BluePrintBean bean = status ? FastJsonUtils.fromJson(dataOf(result), BluePrintBean.class) : null;
				// A create counts as successful only when the parsed bean has a non-empty id. A
				// 2xx response whose body yields no id is reported as a failure.
				if (bean != null && !TextUtils.isEmpty(bean.getId())) {
					mThreadCallback.onCallback(bean, true, Constants.CREATEBLUEPRINT);
				} else {
					// For a 2xx response without an id the generic tasktodo_text2 text is sent.
					// Only a failed request shows the server's own message.
					mThreadCallback.onCallback(status ? mContext.getString(R.string.tasktodo_text2)
							: failText(result, R.string.tasktodo_text2), false, Constants.CREATEBLUEPRINT);
				}
				break;
			case Constants.EDITBLUEPRINT:
				// 修改图纸
				if (status) {
					// Edit success ignores the response body and returns a fixed string; edit and
					// delete fall back to different default texts on failure.
					mThreadCallback.onCallback(mContext.getString(R.string.blueprintcreate_text3), true, Constants.EDITBLUEPRINT);
				} else {
					mThreadCallback.onCallback(failText(result, R.string.tasktodo_text2), false, Constants.EDITBLUEPRINT);
				}
				break;
			case Constants.DELETEBLUEPRINT:
				// 删除图纸
				if (status) {
					mThreadCallback.onCallback(mContext.getString(R.string.problemdetail_text1), true, Constants.DELETEBLUEPRINT);
				} else {
					mThreadCallback.onCallback(failText(result, R.string.problemdetail_text2), false, Constants.DELETEBLUEPRINT);
				}
				break;
			// Any other action id is ignored, and the stored caller is not notified.
			default:
				break;
		}
	}
}
