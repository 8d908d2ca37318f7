/*
 * Wraps the markup document API in calls that return at once: each public method builds a URL on
 * MARKUP_URL_BASE from its arguments, submits a RequestAPI task to the shared ThreadPool and
 * returns. When the task finishes it calls a ThreadCallback. That callback wraps the result in a
 * Message (what is the request id on success, -1 on failure) and sends it to a Handler, so results
 * arrive on that Handler's thread. Most methods share the single handler field and onCallback. The
 * version and creator lookups keep their own handler fields and callbacks, so their replies are
 * never routed to the Handler of a concurrent list or detail request.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.gardevik.cp.util.ThreadPool;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MarkupService implements ThreadCallback {

	private Context mContext;
	/**
	 * Reply target for every request that uses this service as its callback; each such method
	 * overwrites it, so if two of them overlap, both replies go to the Handler passed last.
	 */
	private Handler handler;
	private Handler versionHandler;
	private Handler createrHandler;
	private final String MARKUP_URL_BASE = "https://xz.service.example/document/api/";

	public MarkupService(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 文档批注列表(包括搜索)
	 * @param code 超文本编码
	 * @param fileId 超文本的唯一标识
	 * @param pageIndex 页码
	 * @param pageSize 页容量
	 * @param filter 搜索框过滤
	 * @param creatorId 底部过滤按钮过滤
	 *@param handler 批注列表的handler
	 */
	public void getMarkupList(String code, String fileId, int pageIndex,
			int pageSize, String filter, String creatorId, String state,Handler handler) {
		// Set before the task is submitted, because onCallback reads this field only when the
		// request finishes.
		this.handler = handler;
		// With code "c1", fileId "f9", pageIndex 1, pageSize 20 and filter "a b", the final URL is
		// MARKUP_URL_BASE + "c1/markups?fileId=f9&pageIndex=1&pageSize=20&rev=a%20b"; only filter
		// goes through Uri.encode, so creatorId and state are appended exactly as given.
		String url = MARKUP_URL_BASE + code+"/markups?fileId="+fileId+"&pageIndex="+pageIndex+"&pageSize="+pageSize;
		// TextUtils.isEmpty is true for both null and "", so an absent filter, creator or state
		// leaves its parameter out of the query.
		if (!TextUtils.isEmpty(filter)) {
			url +="&rev="+Uri.encode(filter);
		}
		if (!TextUtils.isEmpty(creatorId)) {
			url +="&creatorId="+creatorId;
		}
		if (!TextUtils.isEmpty(state)) {
			url +="&state="+state;
		}
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "GET", url, false, null, this));
	}

	/**
	 * Separate callback so the versions reply goes to versionHandler rather than to the shared
	 * handler; it returns silently if no versions request has set versionHandler yet.
	 */
	ThreadCallback versionCallback = new ThreadCallback() {
		@Override
		public void onCallback(Object data, boolean isSuccuss, int requestId) {
			if (versionHandler == null) {
				return;
			}
			Message msg = new Message();
			if (isSuccuss) {
				msg.what = requestId;
				msg.obj = data;
				versionHandler.sendMessage(msg);
			}else {
				msg.what = -1;
				versionHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * 文档批注filter版本list
	 * @param code 超文本编码
	 * @param fileId 超文本的唯一标识
	 * @param versionHandler 批注版本handler
	 */
	public void getMarkupVersions(String code, String fileId,Handler versionHandler) {
		this.versionHandler = versionHandler;
		String url = MARKUP_URL_BASE + code+"/markups/fileId/"+fileId+"/versions";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "GET", url,true, null, versionCallback));
	}

	/**
	 * Same delivery as versionCallback but bound to createrHandler, so the creator list can load
	 * alongside a markup list without its reply going to that list's Handler.
	 */
	ThreadCallback createrCallback = new ThreadCallback() {
		@Override
		public void onCallback(Object data, boolean isSuccuss, int requestId) {
			if (createrHandler == null) {
				return;
			}
			Message msg = new Message();
			if (isSuccuss) {
				msg.what = requestId;
				msg.obj = data;
				createrHandler.sendMessage(msg);
			}else {
				msg.what = -1;
				createrHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * 文档批注filter创建者list
	 * @param code 超文本编码
	 * @param fileId 超文本的唯一标识
	 * @param createrHandler 批注创建者handler
	 */
	public void getMarkupCreaters(String code, String fileId,Handler createrHandler) {
		this.createrHandler = createrHandler;
		String url = MARKUP_URL_BASE + code+"/markups/fileId/"+fileId+"/creators";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "GET", url,true, null, createrCallback));
	}

	/**
	 * 文档批注的Id
	 * @param code 超文本编码
	 * @param commentId 超文本的唯一标识
	 * @param handler 批注详细信息列表的handler
	 */
	public void getMarkupCommentList(String code, String commentId,Handler handler) {
		this.handler = handler;
		// commentId is sent as the objectId query value, not as a path segment as in the other
		// comment calls.
		String url = MARKUP_URL_BASE + code+"/markups/comment?objectId="+commentId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "GET", url,false, null, this));
	}

	/**
	 * 删除批注
	 * @param code 超文本编码
	 * @param markupId 批注的唯一标识
	 */
	public void delMarkup(String code, String markupId,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/"+markupId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "DELETE", url,true, null, this));
	}

	/**
	 * 根据ID获取、批注详细信息
	 * @param code 超文本编码
	 * @param markupId 批注的唯一标识
	 * @param handler 批注的handler
	 */
	public void getMarkupDetails(String code, String markupId,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/"+markupId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "GET", url,true, null, this));
	}

	/**
	 * 根据批注的ID更新批注状态
	 * @param code 超文本编码
	 * @param markupId 批注的唯一标识
	 * @param params
	 * @param handler 批注的handler
	 */
	public void actionMarkup(String code, String markupId,List<Map<String, String>> params,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/"+markupId+"/state";
		// params is handed to RequestAPI unchanged as the content of the PUT, while the markup id
		// sits in the path.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "PUT", url,true, params, this));
	}

	/**
	 * 创建一条完整的批注项目(内容content可以为空)
	 * @param commentId 超文本编码
	 * @param params
	 * @param handler 批注的handler
	 */
	public void creatComment(String commentId,List<Map<String, String>> params,Handler handler) {
		this.handler = handler;
		// The three creatComment variants share one path and differ only in HTTP verb and the
		// action=publish query: POST with publish here, plain POST in creatCommentId, PUT in
		// creatCommentNotPublish. Their commentId argument fills the path slot that code fills in
		// the other methods.
		String url = MARKUP_URL_BASE + commentId+"/markups/comment?action=publish";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "POST", url,true, params, this));
	}

	public void creatCommentId(String commentId,List<Map<String, String>> params,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + commentId+"/markups/comment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "POST", url,true, params, this));
	}

	public void creatCommentNotPublish(String commentId,List<Map<String, String>> params,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + commentId+"/markups/comment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "PUT", url,true, params, this));
	}
	/**
	 * 发布批注内容
	 * @param code 超文本编码
	 * @param markupId 批注的唯一标识
	 * @param handler 批注的handler
	 */
	public void publishComment(String code, String markupId,Handler handler) {
		this.handler = handler;
		// Publishes an existing comment by its id with a POST that has no body, whereas
		// creatComment creates and publishes in one request.
		String url = MARKUP_URL_BASE + code+"/markups/comment/"+markupId+"?action=publish";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "POST", url,true, null, this));
	}
	
	/**
	 * 根据批注id（非批注条目id）删除批注
	 * @param code 超文本编码
	 * @param markupId 批注的唯一标识
	 * @param handler 批注的handler
	 */
	public void delComment(String code, String markupId,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/comment/"+markupId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "DELETE", url,true, null, this));
	}
	
	/**
	 * 添加一条批注的附件
	 * @param code 超文本编码
	 * @param commentId 批注的唯一标识
	 * @param params
	 * @param handler 批注的handler
	 */
	public void addAttach(String code, String commentId,List<Map<String, String>> params,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/comment/"+commentId+"/attachment";
		// Targets the same attachment path as uoloadAttach but sends params with PUT through the
		// common request form instead of uploading a file.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "PUT", url, false, params, this));
	}
	
	/**
	 * 删除附件
	 * @param code 超文本编码
	 * @param commentId 批注的唯一标识
	 * @param attachId 批准附件ID(添加时返回)
	 * @param handler 批注的handler
	 */
	public void deleteAttach(String code, String commentId,String attachId,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/comment/"+commentId+"/attachment/"+attachId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commonMethod", "DELETE", url, false, null,this));
	}
	
	/**
	 * 上传批注附件
	 * @param code 超文本编码
	 * @param commentId 批注的唯一标识
	 * @param handler 批注的handler
	 */
	public void uoloadAttach(String code, String commentId,String title,String fileName,
			long contentLength,String mime,File file,Handler handler) {
		this.handler = handler;
		String url = MARKUP_URL_BASE + code+"/markups/comment/"+commentId+"/attachment";
		// Uses the upload form of RequestAPI, which receives the file with its name, length and
		// MIME type, plus this service as callback and the handler stored just above.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "uploadCommentFile", url, null, "", fileName, contentLength, this, file, mime, this.handler));
	}
	
	
	/**
	 * Shared result sink for every request submitted with this as callback. It reads the handler
	 * field at completion time, so the reply goes to whichever Handler the latest call stored, and
	 * nothing is sent while it is null; a failure sends what = -1 with no obj.
	 */
	@Override
	public void onCallback(Object data, boolean isSuccuss, int requestId) {
		if (handler == null) {
			return;
		}
		Message msg = new Message();
		if (isSuccuss) {
			msg.what = requestId;
			msg.obj = data;
			handler.sendMessage(msg);
		} else {
			msg.what = -1;
			handler.sendMessage(msg);
		}
	}

}
