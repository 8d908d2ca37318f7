/*
 * run looks up the request name in the static APIS table. The matching row fixes the HTTP method,
 * the success action id, the result conversion, and the failure id and payload; a caller-given
 * method overrides the table's method. bodyOf builds the body from params or, for uploads, from
 * the file through UploadBody. UploadBody streams the file in chunks, sends progress and aborts
 * once isRun is false. Success goes through resultOf, failure through fail. Each callback path
 * first checks isRun, so a request seen as cancelled calls back nothing.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageListBean;
import com.gardevik.cp.bean.ModelFileLayoutBean;
import com.gardevik.cp.bean.ModelFileViewsBean;
import com.gardevik.cp.common.http.HttpRequest;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okio.BufferedSink;

/**
 * 在 ThreadPool 上执行的一次请求（OkHttp 同步调用），结果交给 ThreadCallback.onCallback(结果, 是否成功, 动作 id)。
 * <p>
 * 请求名决定 HTTP 方法、动作 id 和结果的形式（见下面的表）；"commonMethod"、"commonUploadStream"
 * 的方法由调用方给出，动作 id 为 1000049。地址经过 HttpRequest（UrlConfig.redirect），并带
 * Authorization: Bearer token。
 * <ul>
 * <li>参数 List&lt;Map&gt; 中有 "json" 时以它作 JSON 请求体，否则各项作表单字段；</li>
 * <li>2xx 为成功，结果默认是应答文本，部分请求名按调用方的需要解析成对象；</li>
 * <li>其它状态或连接失败为失败，结果是应答中的 message（没有时为通用的网络错误文字），
 * 有的请求名按调用方约定换成其它失败 id 或内容；</li>
 * <li>上传时把进度发给 Handler：what=1，getData() 中 done（已传字节）、fileLen（总字节）；
 * 文档上传成功后再发 what=3，getData() 中 fileId、fileName。</li>
 * </ul>
 * setIsRun(false) 取消请求：上传循环停止，之后不再回调。
 */
public class RequestAPI implements Runnable {

	private static final String TAG = "RequestAPI";

	/** 请求体有参数时用 POST，否则 GET */
	private static final String AUTO = "AUTO";

	// 结果形式
	/** 应答文本 */
	private static final int RAW = 0;
	/** 拆掉 {"code","message","data"} 包装后的 data 文本（没有包装时为应答文本） */
	private static final int PAYLOAD = 1;
	/** 文本，JSON 字符串取其值并去掉首尾空白 */
	private static final int TEXT = 2;
	/** FileItem */
	private static final int FILE_ITEM = 3;
	/** ArrayList&lt;FileItem&gt; */
	private static final int FILE_ITEMS = 4;
	/** ArrayList&lt;FileShare&gt; */
	private static final int FILE_SHARES = 5;
	/** 收藏的文件 id 列表 */
	private static final int FAVORITES = 6;
	/** 取消分享：第一个列表为已取消的分享 token */
	private static final int UNSHARED = 7;
	/** 模型资源：HashMap，layouts、views */
	private static final int RESOURCE = 8;
	/** 图纸资源图片，保存后回传路径 */
	private static final int SAVE_IMAGE = 9;
	/** 图纸资源 PDF，保存后回传路径 */
	private static final int SAVE_PDF = 10;
	/** AttachmentBean */
	private static final int ATTACHMENT = 11;
	/** 消息列表 ArrayList&lt;MessageBean&gt; */
	private static final int MESSAGES = 12;
	/** JsonParse.parse(应答, 动作 id) 得到的 Map */
	private static final int PARSE = 13;
	/** 成功时回传固定的提示文字 */
	private static final int DONE_TEXT = 14;

	// 失败时回传的内容
	/** 错误信息文字 */
	private static final int FAIL_MESSAGE = 0;
	/** null */
	private static final int FAIL_NULL = 1;
	/** 错误码文字 "-1"（调用方把它当作消息 what） */
	private static final int FAIL_CODE = 2;
	/** 上传信息 HashMap：taskId、urlString、fileName、filePath，供失败重传 */
	private static final int FAIL_UPLOAD = 3;

	/** 应答不是调用方需要的格式时的提示 */
	private static final String DATA_ERROR = "数据解析失败，请稍后重试";

	/** DocumentService 的通用失败 id */
	private static final int DOC_FAIL = -1;

	/**
	 * One row of the request table. method may be AUTO. id is the action id on success, and kind
	 * picks the conversion in resultOf. failId and failKind choose the id and payload used by
	 * fail. textRes is read only for DONE_TEXT.
	 */
	private static final class Api {
		final String method;
		final int id;
		final int kind;
		final int failId;
		final int failKind;
		final int textRes;

		Api(String method, int id, int kind, int failId, int failKind, int textRes) {
			this.method = method;
			this.id = id;
			this.kind = kind;
			this.failId = failId;
			this.failKind = failKind;
			this.textRes = textRes;
		}
	}

	/**
	 * Filled once in the static block and only read afterwards, from whichever pool thread runs
	 * the request.
	 */
	private static final Map<String, Api> APIS = new HashMap<String, Api>();

	/**
	 * Short form: a failure reuses the success id and passes the message, so "login" fails under
	 * LOGIN with the server's message.
	 */
	private static void api(String name, String method, int id, int kind) {
		APIS.put(name, new Api(method, id, kind, id, FAIL_MESSAGE, 0));
	}

	/**
	 * Long form, for rows whose failure id or payload differs from the success case, such as the
	 * document rows that fail with DOC_FAIL.
	 */
	private static void api(String name, String method, int id, int kind, int failId, int failKind) {
		APIS.put(name, new Api(method, id, kind, failId, failKind, 0));
	}

	static {
		// 通用
		api("commonMethod", AUTO, Constants.COMMONMETHOD, PAYLOAD);
		// A method passed to the constructor still overrides this POST in run.
		api("commonUploadStream", "POST", Constants.COMMONMETHOD, PAYLOAD);

		// 账号、用户（UserService、注册、找回密码、个人信息）
		api("login", "POST", Constants.LOGIN, RAW);
		api("getUserInformation", "GET", Constants.GETUSERINFORMATION, PARSE);
		api("identity", "GET", Constants.IDENTITY, RAW);
		api("getVerifyCode", "GET", Constants.GETVERIFYCODE, RAW);
		// AUTO resolves in run to POST when any params map is non-empty, otherwise to GET.
		api("verifyCodeInfo", AUTO, Constants.VERIFYCODEINFO, RAW);
		api("suggestion", "POST", Constants.GETSUGGESTION, PARSE);
		api("update", "GET", Constants.GETUPDATEVERISON, PARSE);
		api("appDownloadCount", "POST", Constants.APPDOWNLOADCOUNT, RAW);
		api("registerCount", "POST", Constants.REGISTERCOUNT, RAW);
		api("appOnline", "POST", Constants.APPONLINE, RAW);
		api("commitDeviceInfo", "POST", Constants.COMMITDEVICEINFO, RAW);
		// DONE_TEXT rows ignore the response body and return the string resource given as textRes.
		APIS.put("portraitUpload", new Api("POST", Constants.PORTRAITUPLOAD, DONE_TEXT,
				Constants.PORTRAITUPLOAD, FAIL_MESSAGE, R.string.oneself_change_icon_success));
		APIS.put("editUserInfo", new Api("PUT", Constants.EDITUSERINFO, DONE_TEXT,
				Constants.EDITUSERINFO, FAIL_MESSAGE, R.string.oneself_toast_edit3));
		api("getWorkspaces", "GET", Constants.GETWORKSPACES, RAW);
		api("getDynamic", "GET", Constants.GETDYNAMIC, RAW);
		api("getMember", "GET", Constants.GETMEMBER, RAW);
		api("getAllMember", "GET", Constants.GETALLMEMBER, RAW);
		api("getDepartments", "GET", Constants.GETDEPARTMENTS, RAW);
		api("getMembersByGroup", "GET", Constants.GETMEMBERSBYGROUP, RAW);
		api("getMemberByWorkspace", "GET", Constants.GETMEMBERBYWORKSPACE, RAW);
		api("getLoginToken", "GET", Constants.GETLOGINTOKEN, RAW);

		// 文档（DocumentService 按 id 强转结果，失败统一用 -1）
		api("getprivacyroot", "GET", Constants.GETPRIVACYROOT, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		api("getprivacyrootfolder", "GET", Constants.GETPRIVACYROOTFOLDER, FILE_ITEMS, DOC_FAIL, FAIL_MESSAGE);
		api("getprivacyfolderchild", "GET", Constants.GETPRIVACYFOLDERCHILD, FILE_ITEMS, DOC_FAIL, FAIL_MESSAGE);
		// Unlike its neighbours, this row keeps its own id on failure, and on success it returns
		// payload text rather than FileItems.
		api("getFolderChild", "GET", Constants.GETFOLDERCHILD, PAYLOAD, Constants.GETFOLDERCHILD, FAIL_CODE);
		api("getchildfiles", "GET", Constants.GETCHILDFILES, FILE_ITEMS, DOC_FAIL, FAIL_MESSAGE);
		api("deletefile", "DELETE", Constants.DELETEFILE, RAW, DOC_FAIL, FAIL_MESSAGE);
		api("downloadfile", "GET", 0, RAW, DOC_FAIL, FAIL_MESSAGE);
		api("filerename", "PUT", Constants.FILERENAME, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		api("createfolder", "POST", Constants.CREATEFOLDER, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		// filemove fails under FILEMOVEFAILURED rather than DOC_FAIL.
		api("filemove", "PUT", Constants.FILEMOVE, FILE_ITEM, Constants.FILEMOVEFAILURED, FAIL_MESSAGE);
		api("filerootuploading", "POST", Constants.UPLOADINGROOTFILE, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		api("fileuploading", "POST", Constants.UPLOADINGFILE, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		api("getdocumentquota", "GET", Constants.GETQUOTA, RAW, DOC_FAIL, FAIL_MESSAGE);
		// The favorite result is built from the request's "ids" param, not from the response.
		api("filefavorite", "POST", Constants.FILEFAVORITE, FAVORITES, DOC_FAIL, FAIL_MESSAGE);
		api("fileunfavorite", "POST", Constants.FILEUNFAVORITE, TEXT, DOC_FAIL, FAIL_MESSAGE);
		api("getfilefavorites", "GET", Constants.GETFILEFAVORITES, FILE_ITEMS, DOC_FAIL, FAIL_MESSAGE);
		api("getfileshares", "GET", Constants.GETFILESHARES, FILE_SHARES, DOC_FAIL, FAIL_MESSAGE);
		api("publicfile", "PUT", Constants.FILEPUBLIC, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		api("fileunpublic", "PUT", Constants.FILEUNPUBLIC, FILE_ITEM, DOC_FAIL, FAIL_MESSAGE);
		api("getpublicfiles", "GET", Constants.GETPUBLICFILES, FILE_ITEMS, DOC_FAIL, FAIL_MESSAGE);
		// The three resource rows fail under MODELERROR. The two bypath rows write the body to
		// disk in save instead of decoding it.
		api("getresource", "GET", Constants.GETRESOURCE, RESOURCE, Constants.MODELERROR, FAIL_MESSAGE);
		api("getresourcebypath", "GET", Constants.GETRESOURCEBYPATH, SAVE_IMAGE, Constants.MODELERROR, FAIL_MESSAGE);
		api("getresourcepdfbypath", "GET", Constants.GETRESOURCEPDFBYPATH, SAVE_PDF, Constants.MODELERROR, FAIL_MESSAGE);
		api("createfilesshare", "POST", Constants.CREATEFILESSHARE, RAW, DOC_FAIL, FAIL_MESSAGE);
		api("unfileshare", "POST", Constants.UNSHAREFILE, UNSHARED, DOC_FAIL, FAIL_MESSAGE);
		api("searchfile", "POST", Constants.SEARCHFILE, FILE_ITEMS, DOC_FAIL, FAIL_MESSAGE);
		api("isCanLookup", "GET", Constants.ISCANLOOKUP, TEXT, DOC_FAIL, FAIL_MESSAGE);

		// 消息（MessageService 不带 Handler 的接口，失败时不带内容）
		api("getInboxMessageList", "GET", Constants.GETINBOXMESSAGELIST, MESSAGES, Constants.GETINBOXMESSAGELIST, FAIL_NULL);
		api("getOutboxMessageList", "GET", Constants.GETOUTBOXMESSAGELIST, MESSAGES, Constants.GETOUTBOXMESSAGELIST, FAIL_NULL);
		api("deleteMsg", "DELETE", Constants.DELETEMSG, TEXT, Constants.DELETEMSG, FAIL_NULL);
		api("updateMsgStatus", "POST", Constants.UPDATEMSGSTATUS, TEXT, Constants.UPDATEMSGSTATUS, FAIL_NULL);
		api("getInboxCount", "GET", Constants.GETINBOXCOUNT, TEXT, Constants.GETINBOXCOUNT, FAIL_NULL);
		api("bindDevice", "POST", Constants.BINDDEVICE, TEXT, Constants.BINDDEVICE, FAIL_NULL);
		api("sendMsg", "POST", Constants.SENDMSG, TEXT, Constants.SENDMSG, FAIL_NULL);
		api("doMsgAction", "POST", Constants.DOMSGACTION, TEXT, Constants.DOMSGACTION, FAIL_NULL);
		// Approve and reject share DOMSGACTION with doMsgAction, so callers cannot tell the three
		// apart by action id.
		api("approveMsgAction", "POST", Constants.DOMSGACTION, TEXT, Constants.DOMSGACTION, FAIL_NULL);
		api("rejectMsgAction", "POST", Constants.DOMSGACTION, TEXT, Constants.DOMSGACTION, FAIL_NULL);

		// 批注附件上传（MarkupService）
		api("uploadCommentFile", "POST", Constants.UPLOADTASKFILE, PAYLOAD);

		// 任务（TaskService 自己解析应答文本）
		api("getTaskGroupList", "GET", Constants.GETTASKGROUPLIST, RAW);
		api("getMyTaskList", "GET", Constants.GETMYTASKLIST, RAW);
		api("getAllTaskList", "POST", Constants.GETALLTASKLIST, RAW);
		api("getBasicTaskInfos", "GET", Constants.GETBASICTASKINFOS, RAW);
		api("getTaskInfoTodo", "GET", Constants.GETTASKINFOTODO, RAW);
		api("getTaskInfoUsers", "GET", Constants.GETTASKINFOUSERS, RAW);
		api("getTaskInfoCopyUsers", "GET", Constants.GETTASKINFOCOPYUSERS, RAW);
		api("getTaskInfoProceed", "GET", Constants.GETTASKINFOPROCEED, RAW);
		api("getTaskInfoAttachment", "GET", Constants.GETTASKINFOATTACHMENT, RAW);
		api("getTaskInfoProceedUsers", "GET", Constants.GETTASKINFOPROCEEDUSERS, RAW);
		api("getTaskInfoAnnotatio", "GET", Constants.GETTASKINFOANNOTATION, RAW);
		api("getTaskInfoMarkup", "GET", Constants.GETTASKINFOMARKUP, RAW);
		api("getTaskInfoTypes", "GET", Constants.GETTASKINFOTYPES, RAW);
		api("getTaskTypes", "GET", Constants.GETTASKTYPES, RAW);
		api("editTask", "PUT", Constants.EDITTASK, RAW);
		api("addTaskInfoTodos", "POST", Constants.ADDTASKINFOTODOS, RAW);
		api("deleteTaskInfoTodo", "DELETE", Constants.DELETETASKINFOTODO, RAW);
		api("deleteTaskInfoAttachment", "DELETE", Constants.DELETETASKINFOATTACHMENT, RAW);
		api("updateTaskInfoTodo", "PUT", Constants.UPDATETASKINFOTODO, RAW);
		api("addTaskInfoUsers", "POST", Constants.ADDTASKINFOUSERS, RAW);
		api("addTaskUsers", "POST", Constants.ADDTASKUSERS, RAW);
		api("deleteTaskInfoUsers", "DELETE", Constants.DELETETASKINFOUSERS, RAW);
		api("addTaskInfoAttachment", "POST", Constants.ADDTASKINFOATTACHMENT, RAW);
		// Same action id as uploadCommentFile, but the result is an AttachmentBean rather than
		// payload text.
		api("uploadTaskFile", "POST", Constants.UPLOADTASKFILE, ATTACHMENT);
		api("deleteTask", "DELETE", Constants.DELETETASK, RAW);
		api("excuteTaskinfoAction", "POST", Constants.EXCUTETASKINFOACTION, RAW);
		api("createTask", "POST", Constants.CREATETASK, RAW);
		api("deleteTaskUser", "DELETE", Constants.DELETETASKUSER, RAW);
		api("deleteStepUser", "DELETE", Constants.DELETESTEPUSER, RAW);
		api("addStepUser", "POST", Constants.ADDSTEPUSER, RAW);
		api("getGroups", "GET", Constants.GETGROUPS, RAW);
		api("getChildGroup", "GET", Constants.GETCHILDGROUPS, RAW);
		api("getMembers", "GET", Constants.GETMEMBERS, RAW);
		api("searchExecutor", "GET", Constants.SEARCHEXECUTOR, RAW);
		api("getProgressAttachmentInfo", "GET", Constants.GETPROGRESSATTACHMNETINFO, RAW);
		api("createTaskGroup", "POST", Constants.TASKGROUP_EMPTY_CREATE, RAW);
		api("getTaskList", "GET", Constants.GETTASKLIST, RAW);
		api("getTaskDetails", "GET", Constants.GETTASKDETAILS, RAW);
		api("getTaskActions", "GET", Constants.GETTASKACTIONS, RAW);
		api("addTaskExecutor", "POST", Constants.ADDTASKEXECUTOR, RAW);
		api("deleteTaskExecutor", "DELETE", Constants.DELETETASKEXECUTOR, RAW);
		api("addTaskObserver", "POST", Constants.ADDTASKOBSERVER, RAW);
		api("deleteTaskObserver", "DELETE", Constants.DELETETASKOBSERVER, RAW);
		api("executorTaskAction", "POST", Constants.EXECUTORTASKACTION, RAW);
		api("getTaskTodo", "GET", Constants.GETTASKTODO, RAW);
		api("editTaskTodo", "PUT", Constants.EDITTASKTODO, RAW);
		api("getTaskDynamic", "GET", Constants.GETTASKDYNAMIC, RAW);
		api("getTaskComment", "GET", Constants.GETTASKCOMMENT, RAW);
		api("sendTaskComment", "POST", Constants.SENDTASKCOMMENT, RAW);
		api("sendNewCreateTask", "POST", Constants.SEND_NEW_CREATE_TASKCOMMENT, RAW);
		api("deleteTaskAttachment", "DELETE", Constants.DELETETASKATTACHMENT, RAW);
		// On failure this row passes the upload info map built in fail, so the caller can retry
		// the upload.
		api("sendNewTaskUploadingImages", "POST", Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES, RAW,
				Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES, FAIL_UPLOAD);
		api("getTaskAttachment", "GET", Constants.GETTASKATTACHMENT, RAW);
		api("getTaskGroupPhase", "GET", Constants.GETTASKGROUPPHASE, RAW);

		// 问题（ProblemService）
		api("createProblem", "POST", Constants.CREATEPROBLEM, RAW);
		api("getProblemList", "GET", Constants.GETPROBLEMLIST, RAW);
		api("getProblemBasic", "GET", Constants.GETPROBLEMBASIC, RAW);
		api("editProblem", "PUT", Constants.EDITPROBLEM, RAW);
		api("getProblemDynamic", "GET", Constants.GETPROBLEMDYNAMIC, RAW);
		api("getProblemComment", "GET", Constants.GETPROBLEMCOMMENT, RAW);
		api("sendProblemComment", "POST", Constants.SENDPROBLEMCOMMENT, RAW);
		api("deleteProblem", "DELETE", Constants.DELETEPROBLEM, RAW);
		api("deleteAttachment", "DELETE", Constants.DELETEPROBLEMATTACHMENT, RAW);

		// 图纸（BlueprintService）
		api("getBlueprintList", "GET", Constants.GETBLUEPRINTLIST, RAW);
		api("createBlueprint", "POST", Constants.CREATEBLUEPRINT, RAW);
		api("deleteBlueprint", "DELETE", Constants.DELETEBLUEPRINT, RAW);
		api("editBlueprint", "PUT", Constants.EDITBLUEPRINT, RAW);
	}

	/**
	 * One Gson instance is shared by all requests; Gson instances may be used from several
	 * threads.
	 */
	private static final Gson GSON = new Gson();

	private final Context mContext;
	private final String name;
	/** 调用方给出的方法（commonMethod 等），null 时按请求名 */
	private final String method;
	private final String url;
	private final List<Map<String, String>> params;
	private final ThreadCallback callback;
	/** 为 true 时先检查网络（commonMethod） */
	private final boolean checkNet;

	/** 图纸资源：模型文件 id 与保存名 */
	private String parentId;
	private String localPath;

	/** 上传：所属对象（任务 id 等）、文件名、大小、文件、类型和进度 Handler */
	private String owner;
	private String fileName;
	private File file;
	private String mime;
	private Handler handler;

	/**
	 * Written by setIsRun on the caller's thread and read on the request thread and inside
	 * UploadBody, hence volatile.
	 */
	private volatile boolean isRun = true;
	/**
	 * Set just before execute so that setIsRun can cancel the in-flight call; it is null until
	 * then.
	 */
	private volatile Call call;

	/**
	 * 普通请求：方法和动作 id 由请求名决定
	 *
	 * @param params 参数，"json" 项为 JSON 请求体，其它项为表单字段；可为 null
	 */
	public RequestAPI(Context context, String name, String url, List<Map<String, String>> params,
			ThreadCallback callback) {
		// checkNet is false, so these requests go out without a connectivity check.
		this(context, name, null, url, false, params, callback);
	}

	/**
	 * 指定方法的请求（"commonMethod"），动作 id 为 1000049，结果为拆掉包装后的 data 文本
	 *
	 * @param checkNet 为 true 时先检查网络，没有网络直接回调失败
	 */
	public RequestAPI(Context context, String name, String method, String url, boolean checkNet,
			List<Map<String, String>> params, ThreadCallback callback) {
		this.mContext = context;
		this.name = name;
		this.method = method;
		this.url = url;
		this.checkNet = checkNet;
		this.params = params;
		this.callback = callback;
	}

	/**
	 * 图纸资源：应答内容保存到缓存目录，结果为保存的路径
	 *
	 * @param parentId  模型文件 id
	 * @param localPath 保存的文件名（不含扩展名）
	 */
	public RequestAPI(Context context, String name, String url, List<Map<String, String>> params,
			ThreadCallback callback, String parentId, String localPath) {
		this(context, name, null, url, false, params, callback);
		this.parentId = parentId;
		this.localPath = localPath;
	}

	/**
	 * 上传文件（multipart/form-data，文件字段 file），进度发给 handler
	 *
	 * @param headers  附加的表单字段，可为 null
	 * @param owner    所属对象（父文件夹、任务 id 等），失败重传时用
	 * @param fileName 上传的文件名，空时用文件本身的名字
	 * @param size     文件大小（调用方已写进地址，这里按文件实际长度上传）
	 * @param mime     文件类型，含 “/” 时使用，否则按扩展名判断
	 * @param handler  进度 Handler，可为 null
	 */
	public RequestAPI(Context context, String name, String url, List<Map<String, String>> headers,
			String owner, String fileName, long size, ThreadCallback callback, File file, String mime,
			Handler handler) {
		// A null method makes the table's method for the name apply.
		this(context, name, null, url, headers, owner, fileName, size, callback, file, mime, handler);
	}

	/**
	 * 指定方法的上传（"commonUploadStream"）：文件内容直接作为请求体
	 */
	public RequestAPI(Context context, String name, String method, String url,
			List<Map<String, String>> headers, String owner, String fileName, long size,
			ThreadCallback callback, File file, String mime, Handler handler) {
		this(context, name, method, url, false, headers, callback);
		this.owner = owner;
		this.fileName = fileName;
		this.file = file;
		this.mime = mime;
		this.handler = handler;
	}

	/**
	 * false 时取消：正在上传的停止，结果不再回调
	 */
	public void setIsRun(boolean isRun) {
		// isRun is written before call is read. If call is still null, run either returns at its
		// check before executing, or finishes the call and drops the result at the check after it.
		this.isRun = isRun;
		Call current = call;
		if (!isRun && current != null) {
			// Cancelling makes execute, or the upload write, end with an IOException; run then
			// returns at the isRun check.
			current.cancel();
		}
	}

	@Override
	public void run() {
		Api api = APIS.get(name);
		// An unknown name falls back to AUTO, action 0, raw text, and the message on failure,
		// after a warning.
		if (api == null) {
			Log.w(TAG, "unknown request name " + name);
			api = new Api(AUTO, 0, RAW, 0, FAIL_MESSAGE, 0);
		}
		// A caller-given method wins over the table and is upper-cased, so "put" becomes "PUT".
		String httpMethod = method != null ? method.toUpperCase(Locale.US) : api.method;
		if (AUTO.equals(httpMethod)) {
			httpMethod = hasParams() ? "POST" : "GET";
		}
		// Only constructors given checkNet true test connectivity. An offline result is sent
		// through fail with the network error text.
		if (checkNet && !isNetAvailable()) {
			fail(api, netFailedText());
			return;
		}

		Object result = null;
		String error = null;
		try {
			// For uploads the file is not opened here: UploadBody opens it only when OkHttp writes
			// the body during execute.
			HttpRequest request = new HttpRequest(httpMethod, url, bodyOf(httpMethod), name, true);
			if (!isRun) {
				return;
			}
			call = request.newCall();
			Response response = call.execute();
			int status = response.code();
			// Only 2xx counts as success; every other status goes to the error branch with its
			// body logged.
			if (status >= 200 && status < 300) {
				// The save kinds read raw bytes because image and PDF bodies are binary and must
				// not pass through string decoding.
				if (api.kind == SAVE_IMAGE || api.kind == SAVE_PDF) {
					result = save(response.body().bytes(), api.kind);
				} else {
					result = resultOf(api, response.body().string());
				}
			} else {
				String text = response.body().string();
				Log.w(TAG, status + " " + httpMethod + " " + request.getUrl() + " : " + text);
				// The server's message is preferred. When the body yields none, the generic
				// network-failed text is used.
				error = HttpResponseBody.messageOf(text);
				if (error == null) {
					error = netFailedText();
				}
			}
		} catch (IOException e) {
			// IOException covers timeouts, refused connections and cancellation; a cancelled
			// request is then dropped by the isRun check below.
			Log.w(TAG, name + " " + url + " : " + e);
			error = netFailedText();
		} catch (Exception e) {
			// 地址无效，或应答不是调用方需要的格式
			Log.w(TAG, name + " " + url + " : " + e);
			error = DATA_ERROR;
		}
		if (!isRun) {
			return;
		}
		if (error != null) {
			fail(api, error);
		} else {
			// The what=3 message is sent only for uploads with a Handler whose result is a
			// FileItem, and it goes out before the callback.
			if (handler != null && file != null && result instanceof FileItem) {
				sendUploadDone((FileItem) result);
			}
			if (callback != null) {
				// Success always uses api.id, so rows with a distinct failId report success and
				// failure under different ids.
				callback.onCallback(result, true, api.id);
			}
		}
	}

	// ---------------------------------------------------------------- 请求体

	private boolean hasParams() {
		if (params == null) {
			return false;
		}
		// Returns true only if some map is non-null and non-empty. A list of empty maps counts as
		// no params, so AUTO picks GET.
		for (Map<String, String> map : params) {
			if (map != null && !map.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private String jsonParam() {
		if (params == null) {
			return null;
		}
		// The first map with a non-null "json" value wins; later "json" entries are ignored.
		for (Map<String, String> map : params) {
			if (map != null && map.get("json") != null) {
				return map.get("json");
			}
		}
		return null;
	}

	private String param(String key) {
		if (params == null) {
			return null;
		}
		// Same first-match rule for any key; used after the response to read request values such
		// as "ids" and "id".
		for (Map<String, String> map : params) {
			if (map != null && map.get(key) != null) {
				return map.get(key);
			}
		}
		return null;
	}

	private RequestBody bodyOf(String httpMethod) {
		// A file always produces an upload body, even if params carry "json". A "json" entry is
		// checked before the GET test.
		if (file != null) {
			return uploadBody();
		}
		String json = jsonParam();
		if (json != null) {
			return RequestBody.create(HttpRequest.JSON, json);
		}
		// GET, or no params, sends no body. Otherwise fields come from every map, skipping null
		// keys or values, so [{a=1},{b=2}] becomes a=1&b=2.
		if ("GET".equals(httpMethod) || !hasParams()) {
			return null;
		}
		FormEncodingBuilder form = new FormEncodingBuilder();
		for (Map<String, String> map : params) {
			if (map == null) {
				continue;
			}
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					form.add(entry.getKey(), entry.getValue());
				}
			}
		}
		return form.build();
	}

	private String uploadName() {
		// This name is used for the multipart part, for the media type lookup and as the last
		// fallback in the done message.
		return TextUtils.isEmpty(fileName) ? file.getName() : fileName;
	}

	private RequestBody uploadBody() {
		MediaType type = HttpRequest.mediaTypeOf(uploadName(), mime);
		RequestBody fileBody = new UploadBody(type);
		// The raw file bytes form the whole body, so any params given with commonUploadStream are
		// not sent.
		if ("commonUploadStream".equals(name)) {
			return fileBody;
		}
		MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
		if (params != null) {
			for (Map<String, String> map : params) {
				if (map == null) {
					continue;
				}
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// "json" entries are skipped because an upload never uses a JSON body; all
					// other entries become text parts.
					if (entry.getKey() != null && entry.getValue() != null && !"json".equals(entry.getKey())) {
						builder.addFormDataPart(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		// The file part is added last, after all text fields.
		builder.addFormDataPart("file", uploadName(), fileBody);
		return builder.build();
	}

	/**
	 * 文件内容：分块写出，每块检查是否已取消，并把进度发给 handler
	 */
	private final class UploadBody extends RequestBody {
		private final MediaType type;

		UploadBody(MediaType type) {
			this.type = type;
		}

		@Override
		public MediaType contentType() {
			return type;
		}

		@Override
		public long contentLength() {
			// The exact length lets OkHttp send a Content-Length header. The file must keep the
			// same length until writeTo finishes.
			return file.length();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			long total = file.length();
			long done = 0;
			int lastPercent = -1;
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					// Checked after each read and before each write, so a cancel stops within one
					// 8 KB chunk by throwing, which fails the call.
					if (!isRun) {
						throw new IOException("upload canceled");
					}
					sink.write(buffer, 0, len);
					done += len;
					// The 100 branch only guards against division by zero: an empty file returns
					// -1 on its first read, so no progress is sent. For 20,000 bytes, 8 KB chunks
					// give 40, 81, then 100.
					int percent = total > 0 ? (int) (done * 100 / total) : 100;
					if (percent != lastPercent) {
						lastPercent = percent;
						sendProgress(done, total);
					}
				}
			} finally {
				in.close();
			}
		}
	}

	private void sendProgress(long done, long total) {
		if (handler == null) {
			return;
		}
		Message msg = new Message();
		msg.what = 1;
		Bundle data = new Bundle();
		// The Handler reads these as int, so the values are exact only while the file is smaller
		// than 2^31 bytes.
		data.putInt("done", (int) done);
		data.putInt("fileLen", (int) total);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private void sendUploadDone(FileItem item) {
		Message msg = new Message();
		msg.what = 3;
		Bundle data = new Bundle();
		data.putString("fileId", item.getId());
		// The message uses the first non-empty of the item's full name, its name and uploadName().
		String name = item.getFullName();
		if (TextUtils.isEmpty(name)) {
			name = item.getName();
		}
		if (TextUtils.isEmpty(name)) {
			name = uploadName();
		}
		data.putString("fileName", name);
		long total = file.length();
		// done equals fileLen in this message, marking the upload as complete.
		data.putInt("done", (int) total);
		data.putInt("fileLen", (int) total);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	// ---------------------------------------------------------------- 结果

	private void fail(Api api, String message) {
		// A cancelled request reports nothing, and a request without a callback gets no failure
		// notice.
		if (!isRun || callback == null) {
			return;
		}
		switch (api.failKind) {
			case FAIL_NULL:
				callback.onCallback(null, false, api.failId);
				break;
			case FAIL_CODE:
				// The error text is dropped here; only "-1" is passed.
				callback.onCallback(String.valueOf(-1), false, api.failId);
				break;
			case FAIL_UPLOAD: {
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("taskId", owner);
				info.put("urlString", url);
				// Without a file, fileName is passed as given and filePath is null, so a retrying
				// caller must check filePath.
				info.put("fileName", file == null ? fileName : uploadName());
				info.put("filePath", file == null ? null : file.getAbsolutePath());
				callback.onCallback(info, false, api.failId);
				break;
			}
			default:
				// FAIL_MESSAGE, like any unlisted kind, passes the message text.
				callback.onCallback(message, false, api.failId);
				break;
		}
	}

	private Object resultOf(Api api, String text) throws Exception {
		switch (api.kind) {
			case PAYLOAD:
				return payloadText(text);
			case TEXT:
				return payloadText(text).trim();
			case FILE_ITEM:
				return fileItem(text);
			case FILE_ITEMS:
				return listOf(text, new TypeToken<ArrayList<FileItem>>() {}, "children", "items", "list", "files");
			case FILE_SHARES:
				return listOf(text, new TypeToken<ArrayList<FileShare>>() {}, "items", "list", "shares");
			case FAVORITES:
				// The response body is ignored; the result echoes the request's "ids" param split
				// by idsOf.
				return idsOf(param("ids"));
			case UNSHARED:
				return unshared(text);
			case RESOURCE:
				return resource(text);
			case ATTACHMENT:
				// An empty body gives JsonNull, which Gson maps to null, so a null AttachmentBean
				// can be reported as success.
				return GSON.fromJson(payload(text), AttachmentBean.class);
			case MESSAGES: {
				// A null list, or a null getList(), gives an empty ArrayList rather than null.
				MessageListBean list = GSON.fromJson(payload(text), MessageListBean.class);
				ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
				if (list != null && list.getList() != null) {
					messages.addAll(list.getList());
				}
				return messages;
			}
			case PARSE:
				// The row's action id doubles as the JsonParse code.
				return parse(api.id, text);
			case DONE_TEXT:
				return mContext.getString(api.textRes);
			default:
				return text;
		}
	}

	/**
	 * 拆掉包装后的 data（没有包装时为整个应答），空应答为 JsonNull
	 */
	private static JsonElement payload(String text) {
		// Blank text becomes JsonNull, so callers can test isJsonNull instead of catching a parse
		// error.
		if (text == null || text.trim().length() == 0) {
			return com.google.gson.JsonNull.INSTANCE;
		}
		JsonElement element = JsonParser.parseString(text.trim());
		if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			// The body is unwrapped only when both code and data exist: {"code":0,"data":[1]}
			// gives [1], while {"data":[1]} is returned whole.
			if (object.has("code") && object.has("data")) {
				return object.get("data");
			}
		}
		return element;
	}

	/**
	 * data 的文本：字符串取其值，null 为空串；不是 JSON 时为应答文本
	 */
	private static String payloadText(String text) {
		// A null data becomes "", so PAYLOAD and TEXT results are never null.
		HttpResponseBody body = HttpResponseBody.parse(200, text == null ? "" : text);
		Object data = body.getData();
		return data == null ? "" : data.toString();
	}

	private static FileItem fileItem(String text) {
		JsonElement element = payload(text);
		// A non-empty array yields its first element. An empty array, JsonNull or a primitive
		// throws, which run reports as DATA_ERROR.
		if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
			element = element.getAsJsonArray().get(0);
		}
		if (!element.isJsonObject()) {
			throw new IllegalStateException("not a file: " + text);
		}
		return GSON.fromJson(element, FileItem.class);
	}

	/**
	 * 应答（或其中 keys 之一）是数组时转为列表，空应答为空列表
	 */
	private static <T> T listOf(String text, TypeToken<T> type, String... keys) {
		JsonElement element = payload(text);
		// A blank body means an empty list rather than an error.
		if (element.isJsonNull()) {
			element = new JsonArray();
		}
		if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			JsonElement found = null;
			// Keys are tried in the given order and the first one holding an array wins. An object
			// with none of them throws, which becomes DATA_ERROR.
			for (String key : keys) {
				if (object.has(key) && object.get(key).isJsonArray()) {
					found = object.get(key);
					break;
				}
			}
			if (found == null) {
				throw new IllegalStateException("no list in " + text);
			}
			element = found;
		}
		return GSON.fromJson(element, type.getType());
	}

	private static ArrayList<String> idsOf(String ids) {
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(ids)) {
			// Splits on commas and drops blanks, so "a, ,b," gives [a, b]; null or empty input
			// gives an empty list.
			for (String id : ids.split(",")) {
				if (id.trim().length() > 0) {
					list.add(id.trim());
				}
			}
		}
		return list;
	}

	/**
	 * 应答是数组的数组时照用；是字符串数组时作为第一个列表；否则第一个列表为请求中的分享 token
	 */
	private List<List<String>> unshared(String text) {
		JsonElement element = payload(text);
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			// Only the first element's type picks the shape: [["t1"],["t2"]] is used as is, while
			// ["t1","t2"] becomes [[t1, t2]].
			if (array.size() > 0 && array.get(0).isJsonArray()) {
				return GSON.fromJson(array, new TypeToken<ArrayList<ArrayList<String>>>() {}.getType());
			}
			if (array.size() > 0 && array.get(0).isJsonPrimitive()) {
				List<String> tokens = GSON.fromJson(array, new TypeToken<ArrayList<String>>() {}.getType());
				return new ArrayList<List<String>>(Arrays.asList(tokens));
			}
		}
		// An empty array, an object or a blank body falls back to the request's "id" param, split
		// by commas, as the only list.
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(idsOf(param("id")));
		return result;
	}

	/**
	 * 模型资源：layouts 用 Util.parseModelLayout 解析，views 转为 ModelFileViewsBean 列表
	 */
	private static HashMap<String, Object> resource(String text) throws Exception {
		JsonElement element = payload(text);
		// Missing layouts throws, which run reports as DATA_ERROR under MODELERROR.
		if (!element.isJsonObject() || !element.getAsJsonObject().has("layouts")) {
			throw new IllegalStateException("no model layouts");
		}
		JsonObject object = element.getAsJsonObject();
		ArrayList<ModelFileLayoutBean> layouts = Util.parseModelLayout(object.get("layouts").toString());
		ArrayList<ModelFileViewsBean> views = new ArrayList<ModelFileViewsBean>();
		// views is optional; without an array there the map holds an empty list.
		if (object.has("views") && object.get("views").isJsonArray()) {
			views = GSON.fromJson(object.get("views"), new TypeToken<ArrayList<ModelFileViewsBean>>() {}.getType());
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("layouts", layouts);
		map.put("views", views);
		return map;
	}

	/**
	 * 图纸资源写入缓存：图片在 modelviews，PDF 在 document（ModelFile/Photo 页面离线时从这里找）
	 */
	private String save(byte[] bytes, int kind) throws IOException {
		// PDF bytes go to document with .pdf; everything else goes to modelviews with .jpg,
		// whatever the actual image format.
		String dir = FileCache.getCacheDir(kind == SAVE_PDF ? "document" : "modelviews");
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// localPath names the file when set, otherwise parentId, and an existing file of that name
		// is overwritten; for example, localPath "v1" gives modelviews/v1.jpg.
		String base = TextUtils.isEmpty(localPath) ? parentId : localPath;
		File target = new File(folder, base + (kind == SAVE_PDF ? ".pdf" : ".jpg"));
		FileOutputStream out = new FileOutputStream(target);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		return target.getAbsolutePath();
	}

	/**
	 * JsonParse 的 200006（反馈）、200007（版本，取 data）、200008（用户信息）
	 */
	private static Object parse(int code, String text) throws Exception {
		String json = text;
		// Only an object-valued data replaces the text. A string, an array or a missing data
		// passes the whole response to JsonParse.
		JsonElement element = JsonParser.parseString(text.trim());
		if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			if (object.has("data") && object.get("data").isJsonObject()) {
				json = object.get("data").toString();
			}
		}
		return JsonParse.getJsonParse().parse(json, code);
	}

	// ---------------------------------------------------------------- 网络

	private boolean isNetAvailable() {
		// Without a Context, or if NetworkUtil throws, the network is assumed available; a real
		// outage then shows up as an IOException in run.
		if (mContext == null) {
			return true;
		}
		try {
			return NetworkUtil.isAvailable(mContext);
		} catch (RuntimeException e) {
			return true;
		}
	}

	private String netFailedText() {
		if (mContext != null) {
			try {
				// Without a Context, or when the lookup throws, the fixed text below is used.
				return mContext.getString(R.string.net_failed);
			} catch (RuntimeException e) {
				// 资源缺失时用下面的文字
			}
		}
		return "网络连接失败，请检查网络";
	}
}
