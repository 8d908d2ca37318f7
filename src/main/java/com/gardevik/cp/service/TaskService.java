/*
 * Wraps the task, task-set, group, member and attachment endpoints of a remote workspace API in
 * asynchronous calls. Each call delivers one parsed result to a caller-supplied ThreadCallback.
 * Every request method first stores its callback in the shared mThreadCallback field. It then
 * builds a URL from an API root and a workspace id, mostly Constants.getWorkspaceId(). Apart from
 * sendNewTaskUploadingImages when its file is missing, it submits a RequestAPI job to ThreadPool,
 * passing a request name and this service as the job's callback. The job later calls onCallback
 * with a raw response, a success flag and an integer id. onCallback switches on that id, turns the
 * JSON into beans, lists, maps or strings with org.json and Gson, and forwards the result to the
 * stored callback under the same id. Because each call overwrites the one callback field,
 * overlapping requests on one instance report to whichever listener was stored last.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.bean.ExecutorBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.GroupBean;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskActionBean;
import com.gardevik.cp.bean.TaskAttachmentBean;
import com.gardevik.cp.bean.TaskBean;
import com.gardevik.cp.bean.TaskCommentBean;
import com.gardevik.cp.bean.TaskInfoBean;
import com.gardevik.cp.bean.TaskInfoMarkupBean;
import com.gardevik.cp.bean.TaskInfoProceedBean;
import com.gardevik.cp.bean.TaskInfoTodoBean;
import com.gardevik.cp.bean.TaskInfoTypeBean;
import com.gardevik.cp.bean.TaskInfoUserBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.TaskRoleBean;
import com.gardevik.cp.bean.TaskTodoBean;
import com.gardevik.cp.bean.TaskTypeBean;
import com.gardevik.cp.bean.TaskUiControlBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.dao.UploadingImagesDao;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.view.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the ThreadCallback of every RequestAPI job it creates, so each raw response passes
 * through onCallback before any caller sees it; one instance holds one Context and one current
 * listener at a time.
 */
public class TaskService implements ThreadCallback {
	/**
	 * Handed to each RequestAPI, and used in onCallback to load the fallback message strings from
	 * resources when a response cannot be parsed.
	 */
	private Context mContext;
	/**
	 * Root for the task-set, group, member, checklist, comment and activity endpoints; methods
	 * append the workspace id directly, since the root already ends with a slash, and then add
	 * their own path segments.
	 */
	private final String base_URL = "https://api.taskhub.example/workspace/";
	/**
	 * Root for the task detail, progress, to-do item, phase user, flow and action endpoints; as
	 * with base_URL, the workspace id and path segments are appended with no extra separator.
	 */
	private final String base_URL_XZ = "https://api.taskhub.example/coqui/v2016/";
    /**
     * The single listener that onCallback forwards to. Every request method replaces it before
     * queuing work, so if two requests on one instance are in flight, both results reach the
     * listener stored last, each still tagged with its own id.
     */
    private ThreadCallback mThreadCallback;

	/**
	 * Stores only the context; no request is made until one of the request methods is called.
	 */
	public TaskService(Context context){
		mContext=context;
	}


	/**
	 * Lists task sets page by page on the workspace root. With pageCount 20 and page 1 the path
	 * ends in taskset?pageCount=20&page=1&statistics&phase, where statistics and phase are flags
	 * without values. Neither number is checked here, so zero or negative values go out as
	 * written.
	 */
	public void getTaskGroupList(int pageCount, int page, ThreadCallback callback) {

		this.mThreadCallback = callback;

		String url = base_URL+ Constants.getWorkspaceId()+"/taskset?pageCount="+pageCount+"&page="+page+"&statistics&phase";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskGroupList",url,null,this));
	}

	/**
	 * Lists the current user's tasks with the same paging shape as getTaskGroupList, but on the
	 * task path with the valueless status and role flags: pageCount 10 and page 2 give
	 * task?pageCount=10&page=2&status&role.
	 */
	public void getMyTaskList(int pageCount, int page, ThreadCallback callback) {

		this.mThreadCallback = callback;

		String url = base_URL+ Constants.getWorkspaceId()+"/task?pageCount="+pageCount+"&page="+page+"&status&role";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getMyTaskList",url,null,this));
	}
	/**
	 * Fetches the whole task list from the versioned root at task/list. The headers list is passed
	 * to RequestAPI exactly as received; this method neither reads nor checks it.
	 */
	public void getAllTaskList(List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL_XZ + Constants.getWorkspaceId()+"/task/list";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getAllTaskList",url,headers,this));

	}
	/**
	 * 获取任务详情
	 * @param workspaceId
	 * @param taskId
	 * @param callback
	 */
	public void getBasicTaskInfos(String workspaceId, String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// The workspace id comes from the caller rather than from Constants, so a task in a
		// workspace other than the current one can be loaded; the query always carries v=2 after
		// the task id.
		String url = base_URL_XZ+ workspaceId+"/task"+"/"+taskId+"?v=2";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getBasicTaskInfos",url,null,this));

	}

	/**
	 * 获取待办事项
	 * @param taskId
	 * @param callback
	 */
	public void getTaskInfoTodo(String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Path ends in pitem/ with a trailing slash, while addTaskInfoTodos uses pitem without
		// one; taskId is inserted as given, with no encoding.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/pitem/";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoTodo",url,null,this));

	}
	/**
	 * 获取任务进展显示人员
	 * @param taskId
	 * @param phaseId
	 * @param callback
	 */
	public void getTaskInfoUsers(String taskId, String phaseId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Targets the users of one phase: task/{taskId}/phase/{phaseId}/user. addTaskInfoUsers,
		// deleteTaskInfoUsers, addStepUser and deleteStepUser build this identical path and differ
		// only in request name and in passing a headers list.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/"+"phase"+"/"+phaseId+"/user";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoUsers",url,null,this));

	}
	/**
	 * 获取抄送人
	 * @param workspaceId
	 * @param taskId
	 * @param callback
	 */
	public void getTaskInfoCopyUsers(String workspaceId, String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Uses the caller's workspace id; the path is task/{taskId}/users/all/list, distinct from
		// the per-phase user path.
		String url = base_URL_XZ+workspaceId+"/task"+"/"+taskId+"/users/all/list";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoCopyUsers",url,null,this));

	}

	/**
	 * 获取任务进展步骤列表
	 * @param workspaceId
	 * @param taskId
	 * @param callback
	 */
	public void getTaskInfoProceed(String workspaceId, String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Plain progress list. getTaskInfoProceedDetals and getTaskInfoProceedByPhase hit the same
		// path with type and isAll queries and pass the same request name, so RequestAPI cannot
		// tell the three calls apart by name.
		String url = base_URL_XZ+workspaceId+"/task"+"/"+taskId+"/progress";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoProceed",url,null,this));

	}

	/**
	 * 获取任务进展附件列表
	 * @param workspaceId
	 * @param taskId
	 * @param stepId
	 * @param callback
	 */
	public void getTaskInfoAttachment(String workspaceId, String taskId, String stepId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Lists the attachments of one step under the caller's workspace; addTaskInfoAttachment
		// and uploadTaskFile use the same step/{id}/attachment path.
		String url = base_URL_XZ+workspaceId+"/task"+"/"+taskId+"/step/"+stepId+"/attachment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoAttachment",url,null,this));

	}

	/**
	 * 获取进展详情还有进展列表
	 * @param workspaceId
	 * @param taskId
	 * @param callback
	 */
	public void getTaskInfoProceedDetals(String workspaceId, String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Same path and request name as getTaskInfoProceed, with type=byStep and isAll=true added
		// as the query.
		String url = base_URL_XZ+workspaceId+"/task"+"/"+taskId+"/progress?type=byStep&isAll=true";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoProceed",url,null,this));

	}

	/**
	 * 获取进展列表
	 * @param workspaceId
	 * @param taskId
	 * @param callback
	 */
	public void getTaskInfoProceedByPhase(String workspaceId, String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Same progress request again, this time with type=byPhase and isAll=false.
		String url = base_URL_XZ+workspaceId+"/task"+"/"+taskId+"/progress?type=byPhase&isAll=false";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoProceed",url,null,this));

	}
	/**
	 * 获取任务进展共同处理人
	 * @param workspaceId
	 * @param taskId
	 * @param phaseId
	 * @param callback
	 */
	public void getTaskInfoProceedUsers(String workspaceId, String taskId, String phaseId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Same phase user path as getTaskInfoUsers but under the caller's workspace id and with
		// type=byPhase in the query.
		String url = base_URL_XZ+workspaceId+"/task"+"/"+taskId+"/phase"+"/"+phaseId+"/user?type=byPhase";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoProceedUsers",url,null,this));

	}
	/**
	 * 获取批注
	 * @param taskId
	 * @param stepId
	 * @param callback
	 */
	public void getTaskInfoAnnotatio(String taskId, String stepId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Annotation list of one step of a task in the current workspace:
		// task/{taskId}/step/{stepId}/annotation/list.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/step/"+stepId+"/annotation/list";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoAnnotatio",url,null,this));

	}
	/**
	 * 获取markup
	 * @param markupIds
	 * @param callback
	 */
	public void getTaskInfoMarkup(String markupIds, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Uses its own model root instead of either field root. markupIds goes into the query
		// unencoded, so a comma-separated value such as m1,m2 is sent exactly as written.
		String url = "https://api.taskhub.example/model/"+ Constants.getWorkspaceId()+"/markup?markupIds="+markupIds;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoMarkup",url,null,this));

	}
	/**
	 * 获取任务类型
	 * @param callback
	 */
	public void getTaskInfoTypes(ThreadCallback callback){
		this.mThreadCallback = callback;

		// Flat flow drop list for the current workspace; getTaskTypes asks for the grouped variant
		// under dropListWithGroup.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/flow/dropList";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskInfoTypes",url,null,this));

	}

	/**
	 * 获取分组的任务类型，可按关键字过滤
	 * @param callback
	 * @param keyWord
	 */
	public void getTaskTypes(ThreadCallback callback,String keyWord){
		this.mThreadCallback = callback;
		// The keyword-free path is built first and replaced as a whole when a keyword is present.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/flow/dropListWithGroup";
		// TextUtils.isEmpty covers both null and "", so either one sends no keywords query. A
		// non-empty keyWord is appended percent-encoded.
		if (!TextUtils.isEmpty(keyWord)){
			url = base_URL_XZ + Constants.getWorkspaceId() + "/flow/dropListWithGroup?keywords="+ Uri.encode(keyWord);
		}
		// Logs the final URL, including any encoded keyword, through LogMgr at error level.
		LogMgr.e("uuuuuuuuuuuuu==="+url);
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskTypes",url,null,this));

	}
	/**
	 * 编辑任务
	 * @param taskInfoId
	 * @param headers
	 * @param callback
	 */
	public void editTask(String taskInfoId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// taskInfoId becomes the last path segment under task/; the headers list is forwarded
		// unchanged.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskInfoId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"editTask",url,headers,this));

	}
	/**
	 * 新增待办事项
	 * @param taskId
	 * @param headers
	 * @param callback
	 */
	public void addTaskInfoTodos(String taskId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Adds to-do items on task/{taskId}/pitem, forwarding the headers list unchanged.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/pitem";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addTaskInfoTodos",url,headers,this));

	}

	/**
	 * 删除待办事项
	 * @param taskId
	 * @param todoId
	 * @param callback
	 */
	public void deleteTaskInfoTodo(String taskId, String todoId, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/pitem"+"/"+todoId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskInfoTodo",url,null,this));

	}

	/**
	 * 删除详情附件
	 * @param taskId
	 * @param taskStepId
	 * @param todoId
	 * @param callback
	 */
	public void deleteTaskInfoAttachment(String taskId, String taskStepId, String todoId, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/step/"+taskStepId+"/attachment/"+todoId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskInfoAttachment",url,null,this));

	}
	/**
	 * 修改待办事项
	 * @param taskId
	 * @param todoId
	 * @param headers
	 * @param callback
	 */
	public void updateTaskInfoTodo(String taskId, String todoId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/pitem"+"/"+todoId+"/status";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"updateTaskInfoTodo",url,headers,this));

	}
	/**
	 * 修改进展共同处理人
	 * @param taskId
	 * @param phaseId
	 * @param headers
	 * @param callback
	 */
	public void addTaskInfoUsers(String taskId, String phaseId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Same URL as getTaskInfoUsers and deleteTaskInfoUsers; only the request name and the
		// headers list distinguish this call from those.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/phase"+"/"+phaseId+"/user";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addTaskInfoUsers",url,headers,this));

	}

	/**
	 * 修改抄送人共同处理人
	 * @param taskId
	 * @param headers
	 * @param callback
	 */
	public void addTaskUsers(String taskId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Copy-user path task/{taskId}/users, separate from the per-phase user path used by
		// addTaskInfoUsers.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/users";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addTaskUsers",url,headers,this));

	}
	/**
	 * 删除任务进展共同处理人
	 * @param taskId
	 * @param phaseId
	 * @param headers
	 * @param callback
	 */
	public void deleteTaskInfoUsers(String taskId, String phaseId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Builds exactly the same URL as addTaskInfoUsers, with a headers list as well; the
		// request name handed to RequestAPI is the only difference between the two calls.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/phase"+"/"+phaseId+"/user";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskInfoUsers",url,headers,this));

	}
	/**
	 * 新增附件
	 * @param taskId
	 * @param phaseId
	 * @param headers
	 * @param callback
	 */
	public void addTaskInfoAttachment(String taskId, String phaseId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// phaseId fills the step segment, giving the same step/{id}/attachment path as
		// getTaskInfoAttachment and uploadTaskFile.
		String url = base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/step"+"/"+phaseId+"/attachment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addTaskInfoAttachment",url,headers,this));

	}

	/**
	 * Overload that passes the current workspace id explicitly to the full form below, which would
	 * fall back to the same value for an empty id in any case.
	 */
	public void uploadTaskFile(String taskId, String taskStepId, String name, String fileType, long filesize, String token, File file, ThreadCallback mThreadCallback, Handler mHandle) {
		uploadTaskFile(com.gardevik.cp.Constants.getWorkspaceId(), taskId, taskStepId, name, fileType, filesize, token, file, mThreadCallback, mHandle);
	}

	/**
	 *  上传附件
	 * @param workspaceId
	 * @param taskId
	 * @param taskStepId
	 * @param name
	 * @param fileType
	 * @param filesize
	 * @param token
	 * @param file
	 * @param mThreadCallback
	 * @param mHandle
	 */
	public void uploadTaskFile(String workspaceId, String taskId, String taskStepId, String name, String fileType, long filesize, String token, File file, ThreadCallback mThreadCallback, Handler mHandle) {
		this.mThreadCallback = mThreadCallback;
		// A null or empty workspaceId falls back to Constants.getWorkspaceId(): with workspaceId
		// "" and a current workspace w1, the path continues
		// w1/task/{taskId}/step/{taskStepId}/attachment.
		String url = base_URL_XZ + (TextUtils.isEmpty(workspaceId)?Constants.getWorkspaceId():workspaceId)+"/task"+"/"+taskId+"/step"+"/"+taskStepId+"/attachment";

		// Uses the file-upload RequestAPI constructor with null headers, handing over name,
		// fileType, filesize, the file, the token and the Handler; this class never posts to the
		// Handler itself.
		ThreadPool.getThreadPool().execute
				(new RequestAPI(mContext,"uploadTaskFile", url, null,
						name, fileType, filesize, this, file, token, mHandle));
	}

	/**
	 * 删除任务
	 *
	 * @param taskId
	 * @param callback
	 */
	public void deleteTask(String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Deletes a task on the versioned root by task id alone; the two-argument deleteTask below
		// targets a task inside a task set on the workspace root under the same request name.
		String url=base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTask",url,null,this));

	}

	/**
	 * 执行任务详情的动作
	 *
	 * @param Id
	 * @param type
	 * @param headers
	 * @param callback
	 */
	public void excuteTaskinfoAction(String Id, String type,  List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// The action type is the final path segment, so type submit gives task/{Id}/action/submit;
		// the headers list is forwarded unchanged.
		String url=base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+Id+"/action/"+type;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"excuteTaskinfoAction",url,headers,this));

	}
	/**
	 * 执行任务详情的动作
	 *
	 * @param workspaceId
	 * @param Id
	 * @param type
	 * @param headers
	 * @param callback
	 */
	public void excuteTaskinfoAction(String workspaceId, String Id, String type,  List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Same as the overload above but with the caller's workspace id, used as given with no
		// empty-string fallback.
		String url=base_URL_XZ+ workspaceId+"/task"+"/"+Id+"/action/"+type;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"excuteTaskinfoAction",url,headers,this));

	}

	/**
	 * 创建新任务
	 * @param headers
	 * @param callback
	 */
	public void createTask(List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Creates a task on the versioned root; sendNewCreateTask targets the same task suffix on
		// the workspace root under a different request name.
		String url=base_URL_XZ+ Constants.getWorkspaceId()+"/task";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"createTask",url,headers,this));

	}

	/**
	 * 删除抄送人
	 * @param taskId
	 * @param UserId
	 * @param callback
	 */
	public void deleteTaskUser(String taskId, String UserId,  ThreadCallback callback){
		this.mThreadCallback = callback;

		// UserId is the last segment; the trailing empty string adds nothing to the path.
		String url=base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/users"+"/"+UserId+"";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskUser",url,null,this));

	}

	/**
	 * 删除进展显示人员
	 * @param taskId
	 * @param stepId
	 * @param headers
	 * @param callback
	 */
	public void deleteStepUser(String taskId, String stepId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// stepId fills the phase segment, so the URL equals that of deleteTaskInfoUsers and
		// addStepUser; only the request name differs.
		String url=base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/phase"+"/"+stepId+"/user";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteStepUser",url,headers,this));

	}

	/**
	 * 添加进展显示人员
	 * @param taskId
	 * @param stepId
	 * @param headers
	 * @param callback
	 */
	public void addStepUser(String taskId, String stepId, List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Identical URL to deleteStepUser; the request name is the only difference between adding
		// and removing.
		String url=base_URL_XZ+ Constants.getWorkspaceId()+"/task"+"/"+taskId+"/phase"+"/"+stepId+"/user";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addStepUser",url,headers,this));

	}


	/**
	 * 获取相对根目录数据
	 * @param callback
	 */
	public void getGroups(ThreadCallback callback){
		this.mThreadCallback = callback;

		// Asks for the groups of the current workspace with recursive as a valueless query flag.
		String url = base_URL +Constants.getWorkspaceId()+"/group"+"?recursive";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getGroups",url,null,this));

	}

	/**
	 * 获取子分组
	 * @param callback
	 * @param parentId
	 */
	public void getChildGroup(ThreadCallback callback,String parentId){
		this.mThreadCallback = callback;

		// parentId is appended to the query unencoded, so it must already be URL-safe.
		String url = base_URL+Constants.getWorkspaceId()+"/group"+"?parentId="+parentId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getChildGroup",url,null,this));

	}


	/**
	 * 获取组内成员
	 * @param callback
	 * @param groupId
	 */
	public void getMembers(ThreadCallback callback,String groupId){
		this.mThreadCallback = callback;

		// groupId is a path segment, inserted as given, followed by member.
		String url = base_URL+Constants.getWorkspaceId()+"/group"+"/"+groupId+"/member";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getMembers",url,null,this));

	}



	/**
	 * 搜索执行人
	 * @param callback
	 * @param key
	 */
	public void searchExecutor(ThreadCallback callback,String key){
		this.mThreadCallback = callback;

		// key is appended percent-encoded after q=.
		String url = base_URL + Constants.getWorkspaceId()+"/groups/search/?q="+Uri.encode(key);
		// The search goes to the workspace root under groups/search/, with the trailing slash
		// before the query.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"searchExecutor",url,null,this));

	}
	/**
	 * Fetches metadata for one step attachment; progressId fills the task segment, giving
	 * task/{progressId}/step/{stepId}/attachment/{attachmentId}/info on the versioned root.
	 */
	public void getProgressAttachmentInfo(ThreadCallback callback,String progressId,String stepId,String attachmentId){
		this.mThreadCallback = callback;

		String url = base_URL_XZ + Constants.getWorkspaceId()+"/task/"+progressId+"/step/"+stepId+"/attachment/"+attachmentId+"/info";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getProgressAttachmentInfo",url,null,this));

	}

	/**
	 * 根据任务组名称创建任务组
	 * @param headers
	 * @param callback
	 */
	public void createTaskGroup(List<Map<String, String>> headers,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Creates a task set on the workspace root, forwarding the headers list unchanged.
		String url = base_URL + Constants.getWorkspaceId()+"/taskset";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"createTaskGroup",url,headers,this));

	}


	/**
	 * 获取任务组内的任务列表
	 * @param taskGroupId
	 * @param pageCount
	 * @param page
	 * @param callback
	 */
	public void getTaskList(String taskGroupId,int pageCount,int page,ThreadCallback callback){
		this.mThreadCallback = callback;

		// taskGroupId is placed after phase/, not taskset/; the paging parameters follow the same
		// form as getTaskGroupList.
		String url = base_URL + Constants.getWorkspaceId()+"/phase/"+taskGroupId+"/task?pageCount="+pageCount+"&page="+page;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskList",url,null,this));

	}
	/**
	 * 获取任务详情
	 * @param taskId
	 * @param callback
	 */
	public void getTaskDetails(String taskId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Requests one task on the workspace root with the valueless flags meta, executor,
		// observer and action.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"?meta&executor&observer&action";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskDetails",url,null,this));

	}

	/**
	 * 获取任务动作列表
	 * @param callback
	 * @param taskId
	 */
	public void getTaskActions(String taskId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Action list of one task on the workspace root.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/action";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskActions",url,null,this));

	}

	/**
	 *添加任务执行人
	 * @param callback
	 * @param taskId
	 * @param headers
	 */
	public void addTaskExecutor(String taskId,List<Map<String, String>> headers,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Adds executors at task/{taskId}/executor, forwarding the headers list unchanged.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/executor";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addTaskExecutor",url,headers,this));

	}

	/**
	 * 删除任务执行人
	 * @param taskId
	 * @param executorId
	 */
	public void deleteTaskExecutor(String taskId,String executorId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// executorId is the last segment under task/{taskId}/executor/.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/executor/"+executorId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskExecutor",url,null,this));

	}
	/**
	 *添加任务观察人
	 * @param callback
	 * @param taskId
	 * @param headers
	 */
	public void addTaskObserver(String taskId,List<Map<String, String>> headers,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Adds observers at task/{taskId}/observer, forwarding the headers list unchanged.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/observer";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"addTaskObserver",url,headers,this));

	}

	/**
	 * 删除任务观察人
	 * @param taskId
	 * @param observerId
	 */
	public void deleteTaskObserver(String taskId,String observerId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// observerId is the last segment under task/{taskId}/observer/.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/observer/"+observerId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskObserver",url,null,this));

	}

	/**
	 * 任务动作
	 * @param taskGroupId
	 * @param taskId
	 * @param taskActionId
	 * @param actionOpResult
	 * @param actionId
	 * @param callback
	 */
	public void executorTaskAction(String taskGroupId,String taskId,String taskActionId,String actionOpResult,
								   String actionId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Nests the task under its task set:
		// taskset/{taskGroupId}/task/{taskId}/taskaction/{taskActionId}.
		String url = base_URL + Constants.getWorkspaceId()+"/taskset/"+taskGroupId+"/task/"+taskId+"/taskaction/"+taskActionId;

		// Builds a one-entry headers list whose json value is assembled by string concatenation:
		// actionId a1 and actionOpResult done give {"actionId":"a1","actionOpResult":"done"}.
		// Neither value is escaped, so both must be free of double quotes and backslashes to keep
		// the text valid JSON.
		List<Map<String, String>> headers= new ArrayList<Map<String, String>>();
		Map<String, String> header1=new HashMap<String, String>();
		header1.put("json", "{\"actionId\":\""+actionId+"\",\"actionOpResult\":\"" + actionOpResult + "\"}");
		headers.add(header1);
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"executorTaskAction",url,headers,this));
	}
	/**
	 * 获取任务代办事项列表
	 * @param callback
	 * @param taskId
	 */
	public void getTaskTodo(String taskId,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Checklist of one task on the workspace root.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/checklist";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskTodo",url,null,this));

	}

	/**
	 * 修改任务流程中的待办事项的状态
	 * @param taskId
	 * @param headers
	 */
	public void editTaskTodo(String taskId,String todoId,List<Map<String, String>> headers, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/checklist"+"/"+todoId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"editTaskTodo",url,headers,this));

	}


	/**
	 *
	 * @param callback
	 * @param taskId
	 * @param type
	 */
	public void getTaskDynamic(String taskId,String type,int count,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Requests activities with count=50 in the query and appends Constants.currentToken as
		// access_token.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/activity?count=50&access_token="+ Constants.currentToken;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskDynamic",url,null,this));

	}
	/**
	 *
	 * @param taskId
	 * @param pageCount
	 * @param page
	 * @param callback
	 */
	public void getTaskComment(String taskId,int pageCount,int page,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Comment list of one task with the same pageCount and page parameters as the other paged
		// lists.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/comment?pageCount="+pageCount+"&page="+page;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskComment",url,null,this));

	}

	/**
	 * 发送留言
	 * @param taskId
	 * @param headers
	 * @param callback
	 */
	public void sendTaskComment(String taskId,List<Map<String, String>> headers,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Sends a comment to task/{taskId}/comment, forwarding the headers list unchanged.
		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/comment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"sendTaskComment",url,headers,this));

	}


    /**
     * 创建新任务
     * @param headers
     * @param callback
     */
    public void sendNewCreateTask(List<Map<String, String>> headers,ThreadCallback callback){
		this.mThreadCallback = callback;

		// Same task suffix as createTask, but on the workspace root and under the request name
		// sendNewCreateTask.
		String url = base_URL + Constants.getWorkspaceId()+"/task";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"sendNewCreateTask",url,headers,this));

	}

    /**
     * 删除任务地附件接口
     * @param taskgroupId
     * @param taskId
     * @param resourceId
     * @param callback
     */
    public void deleteTaskAttachment(String taskgroupId, String taskId, String resourceId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Task set, task and resource ids are path segments, and the current token is sent again
		// as access_token in the query.
		String url = base_URL + Constants.getWorkspaceId()+"/taskset/"+taskgroupId+"/task/"+taskId+"/resource/"+resourceId+"?access_token="+ Constants.currentToken;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTaskAttachment",url,null,this));

	}


    /**
     * 删除任务
     *
     * @param taskgroupId
     * @param taskId
     * @param callback
     */
    public void deleteTask(String taskgroupId, String taskId, ThreadCallback callback){
		this.mThreadCallback = callback;

		// Workspace-root form of deleteTask, keyed by task set and task, with the current token in
		// the query; it shares the request name deleteTask with the one-argument form.
		String url=base_URL+ Constants.getWorkspaceId()+"/taskset"+"/"+taskgroupId+"/task/"+taskId+"?access_token="+ Constants.currentToken;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"deleteTask",url,null,this));

	}

    /**
     * 创建新任务时  在具备了其他参数之后 有图片加入时 请求上传之前
     * @param taskId
     * @param file
     * @param header
     * @param callback
     */
    public void sendNewTaskUploadingImages(String taskId, File file, Map<String, String> header, ThreadCallback callback){
		this.mThreadCallback = callback;

        // header must hold fileName and size, both percent-encoded into the query: fileName "a
        // b.jpg" and size "2048" give attachment?filename=a%20b.jpg&size=2048. A null header map
        // throws before anything is queued.
        String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskId+"/attachment?filename="+Uri.encode(header.get("fileName"))+"&size="+Uri.encode(header.get("size"));
		Log.e("newtask", " 创建新任务发送图片url---"+url);
		// When the file does not exist nothing is queued and no callback follows, yet
		// mThreadCallback has already been replaced with this call's listener.
		if(file.exists()) {
			// The same header map also becomes the request's only headers entry; the upload
			// constructor gets taskId, the file name, a size of 0L, no token and no Handler.
			List<Map<String, String>> headers = new ArrayList<Map<String, String>>();

			headers.add(header);
			ThreadPool.getThreadPool().execute
					(new RequestAPI(mContext,"sendNewTaskUploadingImages", url, headers,
							taskId, header.get("fileName"), 0L, this, file, null, null));
		}
	}


    /**
     * taskgroupId fills the task segment here, giving task/{taskgroupId}?attachment with
     * attachment as a valueless flag.
     */
    public void getTaskAttachment(String taskgroupId, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL + Constants.getWorkspaceId()+"/task/"+taskgroupId+"?attachment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskAttachment",url,null,this));

	}
	/**
	 * Phases of one task set on the workspace root.
	 */
	public void getTaskGroupPhase(String taskgroupId, ThreadCallback callback){
		this.mThreadCallback = callback;

		String url = base_URL + Constants.getWorkspaceId()+"/taskset/"+taskgroupId+"/phase";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext,"getTaskGroupPhase",url,null,this));

	}
	/**
	 * Turns a finished RequestAPI job into the result the stored listener receives. A null
	 * response goes out as null with false. A failed response is handled by id: an image-upload
	 * failure is recorded and reported with its parameter map. A successful response is parsed per
	 * id in the switch, and each case forwards under the id it arrived with.
	 */
	@Override
	public void onCallback(Object responseData, boolean isSuccess, int id) {
		if(responseData!=null){
			// Each non-null response is logged in full at info level under tag CP before any
			// parsing.
			Log.i("CP", "xmlData ======================= "+responseData.toString());
			if(isSuccess){
				// The switch has no default, so a successful response whose id has no case here
				// never reaches the listener.
				switch (id) {
                    // Successful image uploads and empty task-set creations pass their raw
                    // response through unparsed.
                    case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
                        mThreadCallback.onCallback(responseData, true, id);
                        break;
                    case Constants.TASKGROUP_EMPTY_CREATE:
                        mThreadCallback.onCallback(responseData, isSuccess, Constants.TASKGROUP_EMPTY_CREATE);
                        break;
                    // Expects a top-level JSON array of activities. Every listed key must exist in
                    // every entry, since getString throws otherwise, and any failure sends null
                    // with false rather than a partial list. An empty body sends an empty list
                    // with true.
                    case Constants.GETTASKDYNAMIC:
                        try {
                            List<DynamicBean> dynamicbeans = new ArrayList<DynamicBean>();
                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            if(jsonParser.more()){
                                JSONArray temArray = (JSONArray) jsonParser.nextValue();

                                for(int i = 0 ; i < temArray.length() ; i ++){
                                    JSONObject temObject = temArray.getJSONObject(i);
                                    DynamicBean dynamicbean = new DynamicBean();
                                    dynamicbean.setId(temObject.getString("id"));
                                    dynamicbean.setName(temObject.getString("activityName"));
                                    dynamicbean.setType(temObject.getString("activityType"));
                                    dynamicbean.setActorId(temObject.getString("actorId"));
                                    // The avatar address is not read from the response; it is
                                    // built from the actor id followed by the fixed segment /120.
                                    dynamicbean.setImageUrl("https://account.taskhub.example/avatar/show/" + dynamicbean.getActorId() + "/120");
                                    dynamicbean.setActorName(temObject.getString("actorName"));
                                    dynamicbean.setReceivers(temObject.getString("receivers"));

                                    // item is a nested object; its three fields are copied onto
                                    // the same bean as the outer fields.
                                    JSONObject temItem = temObject.getJSONObject("item");
                                    dynamicbean.setItemId(temItem.getString("itemId"));
                                    dynamicbean.setItemName(temItem.getString("itemName"));
                                    dynamicbean.setItemType(temItem.getString("itemType"));

                                    dynamicbean.setDisplayContent(temObject.getString("displayContent"));
                                    dynamicbean.setPlainDisplayContent(temObject.getString("plainDisplayContent"));
                                    dynamicbean.setPublishTime(temObject.getString("publishTime"));
                                    dynamicbean.setCreateTime(temObject.getString("createTime"));

                                    dynamicbeans.add(dynamicbean);
                                }
                            }

                            mThreadCallback.onCallback(dynamicbeans, true, Constants.GETTASKDYNAMIC);
                        } catch (Exception e) {
                            mThreadCallback.onCallback(null, false, Constants.GETTASKDYNAMIC);
                            e.printStackTrace();
                        }
                        break;
                    // Expects an object holding a checkList array. status is read as text and
                    // parsed with Integer.parseInt, so "1" becomes 1, while a non-numeric status
                    // fails the whole list and sends null with false.
                    case Constants.GETTASKTODO:
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            List<TaskTodoBean> todos = new ArrayList<TaskTodoBean>();
                            if (jsonParser.more()) {
                                JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                                JSONArray temArray = jsonObject.getJSONArray("checkList");
                                for (int i = 0; i < temArray.length(); i++) {
                                    JSONObject object = temArray.getJSONObject(i);
                                    TaskTodoBean bean = new TaskTodoBean(object.getString("id"), object.getString("name"), Integer.parseInt(object.getString("status")));
                                    todos.add(bean);
                                }
                            }

                            mThreadCallback.onCallback(todos, true, Constants.GETTASKTODO);
                        } catch (Exception e) {
                            mThreadCallback.onCallback(null, false, Constants.GETTASKTODO);
                            e.printStackTrace();
                        }
                        break;
                    // Same array shape as the activity case. Each creator needs id, userName,
                    // displayName, email and mobile, and its avatar address is derived from the
                    // creator id. On any failure the listener gets null, here with true.
                    case Constants.GETTASKCOMMENT:
                        try {
                            List<TaskCommentBean> comments = new ArrayList<TaskCommentBean>();

                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            if(jsonParser.more()) {
                                JSONArray temArray = (JSONArray) jsonParser.nextValue();
                                for(int i = 0 ; i < temArray.length() ; i ++){
                                    JSONObject temObject = temArray.getJSONObject(i);
                                    JSONObject creatorObject = temObject.getJSONObject("creator");
                                    User creator = new User(creatorObject.getString("id"),creatorObject.getString("userName"),creatorObject.getString("displayName"),creatorObject.getString("email"),creatorObject.getString("mobile"));
                                    creator.setImageUrl("https://account.taskhub.example/avatar/show/" + creatorObject.getString("id") + "/120");
                                    TaskCommentBean comment = new TaskCommentBean(temObject.getString("id"),temObject.getString("content"),temObject.getString("createTime"),creator);
                                    comments.add(comment);
                                }
                            }

                            mThreadCallback.onCallback(comments, true, Constants.GETTASKCOMMENT);
                        } catch (Exception e) {
                            mThreadCallback.onCallback(null, true, Constants.GETTASKCOMMENT);
                            e.printStackTrace();
                        }
                        break;
                    // Parses the edited entry; if that fails, the body is parsed again for
                    // errorMessage. A body of {"errorMessage":"denied"} has no id, so the first
                    // parse throws and the listener gets "denied" with false. If the second parse
                    // also fails, the tasktodo_text2 resource string goes out with false.
                    case Constants.EDITTASKTODO:
                        try {
                            TaskTodoBean todoBean = null;

                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            if(jsonParser.more()) {
                                JSONObject temObject = (JSONObject) jsonParser.nextValue();
                                todoBean = new TaskTodoBean(temObject.getString("id"), temObject.getString("name"),Integer.parseInt(temObject.getString("status")));
                            }

                            mThreadCallback.onCallback(todoBean, true, Constants.EDITTASKTODO);
                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                JSONTokener jsonParser = new JSONTokener(responseData.toString());
                                if(jsonParser.more()) {
                                    JSONObject temObject = (JSONObject) jsonParser.nextValue();
                                    String data = temObject.getString("errorMessage");
                                    if(data != null){
                                        mThreadCallback.onCallback(data, false, Constants.EDITTASKTODO);
                                    }else {
                                        mThreadCallback.onCallback(mContext.getString(R.string.tasktodo_text2), false, Constants.EDITTASKTODO);
                                    }
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                mThreadCallback.onCallback(mContext.getString(R.string.tasktodo_text2), false, Constants.EDITTASKTODO);
                            }
                        }
                        break;
                    // The created comment comes back as one object with the same fields as a list
                    // entry above; a parse failure sends null with false.
                    case Constants.SENDTASKCOMMENT:
                        try {
                            TaskCommentBean comment = null;
                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            if(jsonParser.more()) {
                                JSONObject temObject = (JSONObject) jsonParser.nextValue();
                                JSONObject creatorObject = temObject.getJSONObject("creator");
                                User creator = new User(creatorObject.getString("id"),creatorObject.getString("userName"),creatorObject.getString("displayName"),creatorObject.getString("email"),creatorObject.getString("mobile"));
                                creator.setImageUrl("https://account.taskhub.example/avatar/show/" + creatorObject.getString("id") + "/120");
                                comment = new TaskCommentBean(temObject.getString("id"),temObject.getString("content"),temObject.getString("createTime"),creator);
                            }

                            mThreadCallback.onCallback(comment, true, Constants.SENDTASKCOMMENT);
                        } catch (Exception e) {
                            mThreadCallback.onCallback(null, false, Constants.SENDTASKCOMMENT);
                            e.printStackTrace();
                        }
                        break;
                    // The edited task sits at data.task and is mapped by Gson. On any failure the
                    // listener gets the tasktodo_text2 string with true instead of a TaskInfoBean,
                    // so the payload's type tells the outcomes apart.
                    case Constants.EDITTASK:
                        try {

                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            TaskInfoBean taskinfo = null;
                            if (jsonParser.more()) {
                                JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                                JSONObject jsonData = jsonObject.getJSONObject(
                                        "data").getJSONObject("task");
                                Gson gson = new Gson();
                                java.lang.reflect.Type type = new TypeToken<TaskInfoBean>() {
                                }.getType();
                                taskinfo = gson.fromJson(jsonData.toString(), type);
                            }
                            mThreadCallback.onCallback(taskinfo, true, Constants.EDITTASK);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mThreadCallback.onCallback(mContext.getString(R.string.tasktodo_text2), true, Constants.EDITTASK);
                        }
                        break;
                    // The braces give this case its own scope for attachments and jsonParser.
                    // Entries come from the attachment array of the top-level object, each with a
                    // full creator; a failure sends null with true.
                    case Constants.GETTASKATTACHMENT: {
                        try {
                            List<TaskAttachmentBean> attachments = new ArrayList<>();

                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            if (jsonParser.more()) {
                                JSONObject object = (JSONObject) jsonParser.nextValue();
                                JSONArray temArrays = object.getJSONArray("attachment");
                                for (int i = 0; i < temArrays.length(); i++) {
                                    JSONObject temObject = temArrays.getJSONObject(i);
                                    JSONObject creatorObject = temObject.getJSONObject("creator");
                                    User creator = new User(creatorObject.getString("id"), creatorObject.getString("userName"), creatorObject.getString("displayName"), creatorObject.getString("email"), creatorObject.getString("mobile"));
                                    TaskAttachmentBean attachment = new TaskAttachmentBean(temObject.getString("id"), temObject.getString("size"), temObject.getString("name"), temObject.getString("downloadUrl"), temObject.getString("createTime"), creator);
                                    attachments.add(attachment);
                                }
                            }

                            mThreadCallback.onCallback(attachments, true, Constants.GETTASKATTACHMENT);
                        } catch (Exception e) {
                            mThreadCallback.onCallback(null, true, Constants.GETTASKATTACHMENT);
                            e.printStackTrace();
                        }
                        break;
                    }
                    // On success the body is an array of users, returned as a List<User>. An error
                    // body that is an object fails the JSONArray cast, so it is parsed again for
                    // errorMessage and that String goes out instead, also with true; listeners
                    // tell the two apart by payload type.
                    case Constants.ADDTASKEXECUTOR:
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            List<User> users = new ArrayList<User>();
                            if (jsonParser.more()) {
                                JSONArray jSONArray = (JSONArray) jsonParser
                                        .nextValue();
                                for (int i = 0; i < jSONArray.length(); i++) {
                                    JSONObject jSONObject = jSONArray
                                            .getJSONObject(i);
                                    User user = new User(
                                            jSONObject.getString("id"),
                                            jSONObject.getString("userName"),
                                            jSONObject.getString("displayName"),
                                            jSONObject.getString("email"),
                                            jSONObject.getString("mobile"));
                                    users.add(user);
                                }
                            }
                            mThreadCallback.onCallback(users, true, Constants.ADDTASKEXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();


                            try {
                                JSONTokener jsonParser = new JSONTokener(
                                        responseData.toString());
                                if (jsonParser.more()) {
                                    JSONObject temObject = (JSONObject) jsonParser
                                            .nextValue();
                                    String data = temObject
                                            .getString("errorMessage");
                                    if (data != null) {
                                        mThreadCallback.onCallback(data, true, Constants.ADDTASKEXECUTOR);
                                    } else {
                                        mThreadCallback.onCallback(
                                                mContext.getString(R.string.tasktodo_text2), true, Constants.ADDTASKEXECUTOR);
                                    }
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                mThreadCallback.onCallback(mContext
                                        .getString(R.string.tasktodo_text2), true, Constants.ADDTASKEXECUTOR);
                            }


                        }
                        break;
                    // Success forwards the result field, and an error body forwards its
                    // errorMessage or the tasktodo_text2 string. Every outcome arrives as a String
                    // with true, so only the text carries the result.
                    case Constants.DELETETASKEXECUTOR:
                        try {


                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            String data = null;
                            if (jsonParser.more()) {
                                JSONObject jSONObject = (JSONObject) jsonParser.nextValue();
                                data = jSONObject.getString("result");
                            }
                            mThreadCallback.onCallback(data, true, Constants.DELETETASKEXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();


                            try {
                                JSONTokener jsonParser = new JSONTokener(
                                        responseData.toString());
                                if (jsonParser.more()) {
                                    JSONObject temObject = (JSONObject) jsonParser
                                            .nextValue();
                                    String data = temObject
                                            .getString("errorMessage");
                                    if (data != null) {
                                        mThreadCallback.onCallback(data, true, Constants.DELETETASKEXECUTOR);
                                    } else {
                                        mThreadCallback.onCallback(
                                                mContext.getString(R.string.tasktodo_text2), true, Constants.DELETETASKEXECUTOR);
                                    }
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                mThreadCallback.onCallback(mContext
                                        .getString(R.string.tasktodo_text2), true, Constants.DELETETASKEXECUTOR);
                            }


                        }
                        break;

                    // Mirrors ADDTASKEXECUTOR for observers: a List<User> on success, otherwise an
                    // errorMessage or resource String, all with true.
                    case Constants.ADDTASKOBSERVER:
                        try {


                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            List<User> users = new ArrayList<User>();
                            if (jsonParser.more()) {
                                JSONArray jSONArray = (JSONArray) jsonParser
                                        .nextValue();
                                for (int i = 0; i < jSONArray.length(); i++) {
                                    JSONObject jSONObject = jSONArray
                                            .getJSONObject(i);
                                    User user = new User(
                                            jSONObject.getString("id"),
                                            jSONObject.getString("userName"),
                                            jSONObject.getString("displayName"),
                                            jSONObject.getString("email"),
                                            jSONObject.getString("mobile"));
                                    users.add(user);
                                }
                            }
                            mThreadCallback.onCallback(users, true, Constants.ADDTASKOBSERVER);
                        } catch (Exception e) {
                            e.printStackTrace();


                            try {
                                JSONTokener jsonParser = new JSONTokener(
                                        responseData.toString());
                                if (jsonParser.more()) {
                                    JSONObject temObject = (JSONObject) jsonParser
                                            .nextValue();
                                    String data = temObject
                                            .getString("errorMessage");
                                    if (data != null) {
                                        mThreadCallback.onCallback(data, true, Constants.ADDTASKOBSERVER);
                                    } else {
                                        mThreadCallback.onCallback(
                                                mContext.getString(R.string.tasktodo_text2), true, Constants.ADDTASKOBSERVER);
                                    }
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                mThreadCallback.onCallback(mContext
                                        .getString(R.string.tasktodo_text2), true, Constants.ADDTASKOBSERVER);
                            }


                        }


                        break;
                    // Mirrors DELETETASKEXECUTOR for observers: the result field or an error
                    // String, each with true.
                    case Constants.DELETETASKOBSERVER:
                        try {


                            JSONTokener jsonParser = new JSONTokener(responseData.toString());
                            String data = null;
                            if (jsonParser.more()) {
                                JSONObject jSONObject = (JSONObject) jsonParser.nextValue();
                                data = jSONObject.getString("result");
                            }
                            mThreadCallback.onCallback(data, true, Constants.DELETETASKOBSERVER);
                        } catch (Exception e) {
                            e.printStackTrace();


                            try {
                                JSONTokener jsonParser = new JSONTokener(
                                        responseData.toString());
                                if (jsonParser.more()) {
                                    JSONObject temObject = (JSONObject) jsonParser
                                            .nextValue();
                                    String data = temObject
                                            .getString("errorMessage");
                                    if (data != null) {
                                        mThreadCallback.onCallback(data, true, Constants.DELETETASKOBSERVER);
                                    } else {
                                        mThreadCallback.onCallback(
                                                mContext.getString(R.string.tasktodo_text2), true, Constants.DELETETASKOBSERVER);
                                    }
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                mThreadCallback.onCallback(mContext
                                        .getString(R.string.tasktodo_text2), true, Constants.DELETETASKOBSERVER);
                            }


                        }

                        break;

                    // Forwards the raw body as text.
                    case Constants.EXECUTORTASKACTION:
                        if(isSuccess){
                            mThreadCallback.onCallback(responseData.toString(),true,Constants.EXECUTORTASKACTION);
                        }else{
                            mThreadCallback.onCallback(mContext.getString(R.string.taskdetails_text16),true,Constants.EXECUTORTASKACTION);
                        }
                        break;
                    // Reads only the id of the created item and forwards it as a String. An empty
                    // body produces no callback, and a parse failure sends null with true.
                    case Constants.SEND_NEW_CREATE_TASKCOMMENT:
                        if(isSuccess){
                            try {


                                JSONTokener jsonParser = new JSONTokener(responseData.toString());
                                if (jsonParser.more()) {
                                    JSONObject jSONObject = (JSONObject) jsonParser.nextValue();
                                    String createdId = jSONObject.getString("id");
                                    mThreadCallback.onCallback(createdId,true, Constants.SEND_NEW_CREATE_TASKCOMMENT);
                                }
                            } catch (Exception e) {
                                mThreadCallback.onCallback(null,true, Constants.SEND_NEW_CREATE_TASKCOMMENT);
                            }

                        }else{
                            mThreadCallback.onCallback(mContext.getString(R.string.taskdetails_text16),true, Constants.SEND_NEW_CREATE_TASKCOMMENT);
                        }
                        break;
                    // The listener gets the taskdetails_text17 resource string, not the server
                    // body.
                    case Constants.SEND_NEW_CREATE_TASK_EXECUTOR:
                        if(isSuccess){
                            mThreadCallback.onCallback(mContext.getString(R.string.taskdetails_text17),true, Constants.SEND_NEW_CREATE_TASK_EXECUTOR);
						} else {
							mThreadCallback.onCallback(mContext.getString(R.string.taskdetails_text16),true, Constants.SEND_NEW_CREATE_TASK_EXECUTOR);
						}
						break;
					// Raw response and flag pass through unparsed.
					case Constants.DELETETASKATTACHMENT:
						mThreadCallback.onCallback(responseData, isSuccess, Constants.DELETETASKATTACHMENT);
						break;
					case Constants.GETTASKACTIONS: {
						// The parser is built outside the try. If the body is empty, the
						// listener is never called for this id.
						JSONTokener actionParser = new JSONTokener(responseData.toString());
						// Each item needs taskActionId, title, actionOpResult, actionId and
						// actionOpId; a JSONException sends null with false. A body that is not an
						// object throws a ClassCastException, which this catch does not handle.
						List<TaskAction> taskActions = new ArrayList<>();
						if (actionParser.more()) {
							try {
								JSONObject jsonObject = (JSONObject) actionParser.nextValue();
								JSONArray items = jsonObject.getJSONArray("items");
								for (int i = 0; i < items.length(); i++) {
									JSONObject item = items.getJSONObject(i);
									TaskAction action = new TaskAction(item.getString("taskActionId"), item.getString("title"));
									action.setActionOpResult(item.getString("actionOpResult"));
									action.setActionId(item.getString("actionId"));
									action.setActionOpId(item.getString("actionOpId"));
									taskActions.add(action);
								}
								mThreadCallback.onCallback(taskActions, isSuccess, Constants.GETTASKACTIONS);
							} catch (JSONException e) {
								e.printStackTrace();
								mThreadCallback.onCallback(null, false, Constants.GETTASKACTIONS);
							}
						}
						break;
					}
					// Forwards the msg field as a String; an empty body means no callback, and a
					// parse failure sends null with true.
					case Constants.DELETETASK:
						try {
							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								String data = jsonObject.getString("msg");
								mThreadCallback.onCallback(data, true, Constants.DELETETASK);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.DELETETASK);
						}
						break;
					// Takes data.taskList and maps it with Gson into TaskBean objects. An empty
					// body sends nothing, and a JSONException sends an empty list with true. Only
					// JSONException is caught, so a Gson JsonSyntaxException or a failed cast
					// leaves onCallback with no callback.
					case Constants.GETALLTASKLIST:
						try {
							JSONArray array=new JSONArray();
							List<TaskBean> tasks = new ArrayList<>();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							if (jsonTokener.more()) {
								JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
								JSONObject data = jsonObject.getJSONObject("data");
								array = data.getJSONArray("taskList");

								Gson gson = new Gson();
								Type type = new TypeToken<List<TaskBean>>(){}.getType();
								tasks = gson.fromJson(array.toString(), type);
								mThreadCallback.onCallback(tasks, true, Constants.GETALLTASKLIST);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(new ArrayList(), true, Constants.GETALLTASKLIST);
							e.printStackTrace();
						}
						break;
					// Assembles one TaskInfoBean from data. Gson maps data.taskInfo first;
					// estimatedEndTime, role, actions and uiControl are then set from sibling
					// keys. The setters must follow fromJson, because fromJson replaces mTaskInfo
					// with a new object. Any missing key stops the build and sends null with true.
					case Constants.GETBASICTASKINFOS:
						try {
							JSONObject json=new JSONObject();
							TaskInfoBean mTaskInfo=new TaskInfoBean();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							if (jsonTokener.more()) {
								JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
								JSONObject data = jsonObject.getJSONObject("data");
								json = data.getJSONObject("taskInfo");

								Gson gson = new Gson();
								Type type = new TypeToken<TaskInfoBean>(){}.getType();
								mTaskInfo = gson.fromJson(json.toString(), type);

								mTaskInfo.setEstimatedEndTime(data.getString("estimatedEndTime"));

								JSONObject roleObj = data.getJSONObject("role");
								TaskRoleBean role=new TaskRoleBean();
								Type typeRole = new TypeToken<TaskRoleBean>(){}.getType();
								role = gson.fromJson(roleObj.toString(), typeRole);
								mTaskInfo.setRole(role);

								JSONArray actionArr = new JSONArray();
								actionArr = data.getJSONArray("actions");
								List<TaskActionBean> actionList = new ArrayList<>();
								Type actionType = new TypeToken<List<TaskActionBean>>(){}.getType();
								actionList = gson.fromJson(actionArr.toString(), actionType);
								mTaskInfo.setActions(actionList);

								JSONObject uiControlObj = data.getJSONObject("uiControl");
								TaskUiControlBean uiControl=new TaskUiControlBean();
								Type uiControlType = new TypeToken<TaskUiControlBean>(){}.getType();
								uiControl = gson.fromJson(uiControlObj.toString(), uiControlType);
								mTaskInfo.setUiControl(uiControl);
								mThreadCallback.onCallback(mTaskInfo, true, Constants.GETBASICTASKINFOS);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(null, true, Constants.GETBASICTASKINFOS);
							e.printStackTrace();
						}
						break;
					// Reads data.itemList into TaskInfoTodoBean objects. Both Gson syntax errors
					// and JSONException fall back to an empty list with true.
					case Constants.GETTASKINFOTODO:
						try {
							JSONArray array=new JSONArray();
							List<TaskInfoTodoBean> mTaskInfoTodo=new ArrayList<>();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							if (jsonTokener.more()) {
								JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
								JSONObject data = jsonObject.getJSONObject("data");
								array = data.getJSONArray("itemList");

								Gson gson = new Gson();
								Type type = new TypeToken<List<TaskInfoTodoBean>>(){}.getType();
								mTaskInfoTodo = gson.fromJson(array.toString(), type);
								mThreadCallback.onCallback(mTaskInfoTodo, true, Constants.GETTASKINFOTODO);
							}
						} catch (JsonSyntaxException e) {
							mThreadCallback.onCallback(new ArrayList(), true, Constants.GETTASKINFOTODO);
							e.printStackTrace();
						} catch (JSONException e) {
							mThreadCallback.onCallback(new ArrayList(), true, Constants.GETTASKINFOTODO);
							e.printStackTrace();
						}
						break;
					// Combines the canDeleteUser flag and the userList array from data into one
					// TaskInfoUserBean; a missing key sends null with true.
					case Constants.GETTASKINFOUSERS:
						{
							JSONArray array=new JSONArray();
							TaskInfoUserBean mTaskInfoCopyUserBean=new TaskInfoUserBean();
							List<TaskInfoUserDetailBean> mTaskInfoCopyUsers=new ArrayList<>();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());

							try {
								if (jsonTokener.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
									JSONObject data = jsonObject.getJSONObject("data");
									mTaskInfoCopyUserBean.setCanDeleteUser(data.getBoolean("canDeleteUser"));
									array = data.getJSONArray("userList");

									Gson gson = new Gson();
									Type type = new TypeToken<List<TaskInfoUserDetailBean>>(){}.getType();
									mTaskInfoCopyUsers = gson.fromJson(array.toString(), type);
									mTaskInfoCopyUserBean.setUserList(mTaskInfoCopyUsers);
									mThreadCallback.onCallback(mTaskInfoCopyUserBean, true, Constants.GETTASKINFOUSERS);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOUSERS);
								e.printStackTrace();
							}
						}
						break;
					// Here the items array sits on the top-level object, not under data; a failure
					// sends null with true.
					case Constants.GETTASKINFOATTACHMENT:
						{
							JSONArray array = new JSONArray();
							List<AttachmentBean> mTaskInfoProceedAttachment = new ArrayList<>();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							try {
								if (jsonTokener.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
									array = jsonObject.getJSONArray("items");

									Gson gson = new Gson();
									Type type = new TypeToken<List<AttachmentBean>>() {
									}.getType();
									mTaskInfoProceedAttachment = gson.fromJson(array.toString(), type);
									mThreadCallback.onCallback(mTaskInfoProceedAttachment, true, Constants.GETTASKINFOATTACHMENT);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOATTACHMENT);
								e.printStackTrace();
							}
						}
						break;
					// data is read with getString, which returns a non-string value as its JSON
					// text rather than failing.
					case Constants.ADDSTEPUSER:
						try {
							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if(jsonParser.more()) {
								JSONObject temObject = (JSONObject) jsonParser.nextValue();
								String data = temObject.getString("data");
								mThreadCallback.onCallback(data, true, Constants.ADDSTEPUSER);
							}

						} catch (JSONException e) {
							mThreadCallback.onCallback(null, true, Constants.ADDSTEPUSER);
							e.printStackTrace();
						}
						break;
					// Maps the whole data object onto TaskInfoProceedBean with Gson; a
					// JSONException sends null with true.
					case Constants.GETTASKINFOPROCEED:
						{
							JSONObject dataObject=new JSONObject();
							TaskInfoProceedBean mTaskInfoProceedBean=new TaskInfoProceedBean();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							try {
								if (jsonTokener.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
									dataObject = jsonObject.getJSONObject("data");

									Gson gson = new Gson();
									Type type = new TypeToken<TaskInfoProceedBean>(){}.getType();
									mTaskInfoProceedBean = gson.fromJson(dataObject.toString(), type);
									mThreadCallback.onCallback(mTaskInfoProceedBean, true, Constants.GETTASKINFOPROCEED);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOPROCEED);
								e.printStackTrace();
							}
						}
						break;
					// Joins every annotationId with commas and drops the final comma: entries a1
					// and a2 give "a1,a2". The body must be a top-level array, and each entry
					// needs annotationId.
					case Constants.GETTASKINFOANNOTATION:
						{
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							try {
								String annotationIds = "";
								if (jsonTokener.more()) {
									JSONArray annotations = (JSONArray) jsonTokener.nextValue();
									for (int i = 0; i < annotations.length(); i++) {
										JSONObject obj = (JSONObject) annotations.get(i);
										annotationIds += obj.getString("annotationId") + ",";
									}
									// lastIndexOf is -1 only when nothing was appended, so an
									// empty array sends "" unchanged.
									if (annotationIds.lastIndexOf(",") != -1)
										annotationIds = annotationIds.substring(0, annotationIds.lastIndexOf(","));
									mThreadCallback.onCallback(annotationIds, true, Constants.GETTASKINFOANNOTATION);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOANNOTATION);
								e.printStackTrace();
							}
						}
						break;
					// Markup entries come from a data array on the top-level object, mapped to
					// TaskInfoMarkupBean.
					case Constants.GETTASKINFOMARKUP:
						{
							JSONArray array=new JSONArray();
							List<TaskInfoMarkupBean> mTaskInfoMarkupBean=new ArrayList<>();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							try {
								if (jsonTokener.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
									array = jsonObject.getJSONArray("data");

									Gson gson = new Gson();
									Type type = new TypeToken<List<TaskInfoMarkupBean>>(){}.getType();
									mTaskInfoMarkupBean = gson.fromJson(array.toString(), type);
									mThreadCallback.onCallback(mTaskInfoMarkupBean, true, Constants.GETTASKINFOMARKUP);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOMARKUP);
								e.printStackTrace();
							}
						}
						break;
					// Reads data.flowList into TaskInfoTypeBean objects; GETTASKTYPES reads the
					// same key into TaskTypeBean instead.
					case Constants.GETTASKINFOTYPES:
						{
							JSONArray array=new JSONArray();
							List<TaskInfoTypeBean> mTaskInfoTypeBean=new ArrayList<>();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							try {
								if (jsonTokener.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
									JSONObject data = jsonObject.getJSONObject("data");
									array = data.getJSONArray("flowList");

									Gson gson = new Gson();
									Type type = new TypeToken<List<TaskInfoTypeBean>>(){}.getType();
									mTaskInfoTypeBean = gson.fromJson(array.toString(), type);
									mThreadCallback.onCallback(mTaskInfoTypeBean, true, Constants.GETTASKINFOTYPES);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOTYPES);
								e.printStackTrace();
							}
						}
						break;
					// The created item sits at data.item. Any failure, Gson errors included, sends
					// null with true.
					case Constants.ADDTASKINFOTODOS:
						try {

							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							TaskInfoTodoBean data = null;
							if (jsonParser.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								JSONObject jsonData = jsonObject.getJSONObject("data").getJSONObject("item");
								Gson gson = new Gson();
								java.lang.reflect.Type type = new TypeToken<TaskInfoTodoBean>() {
								}.getType();
								data = gson.fromJson(jsonData.toString(), type);
							}
							mThreadCallback.onCallback(data, true, Constants.ADDTASKINFOTODOS);
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.ADDTASKINFOTODOS);
						}
						break;
					// Forwards msg as a String, the same shape UPDATETASKINFOTODO and
					// EXCUTETASKINFOACTION read.
					case Constants.DELETETASKINFOTODO:
						try {

							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								String data = jsonObject.getString("msg");
								mThreadCallback.onCallback(data, true, Constants.DELETETASKINFOTODO);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.DELETETASKINFOTODO);
						}
						break;
					// Forwards msg as a String; an empty body means no callback, and a failure
					// sends null with true.
					case Constants.UPDATETASKINFOTODO:
						try {

							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								String data = jsonObject.getString("msg");
								mThreadCallback.onCallback(data, true, Constants.UPDATETASKINFOTODO);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.UPDATETASKINFOTODO);
						}
						break;
					// The result is nested twice under data.
					// {"data":{"data":{"userType":3,"userIds":["u1","u2"]}}} becomes a map with
					// userType 3 as an Integer and userIds ["u1","u2"] as strings, each id turned
					// into text with toString.
					case Constants.ADDTASKINFOUSERS:
						try {

							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								Map<String, Object> data = new HashMap<>();
								List<String> ids = new ArrayList<>();
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								jsonObject = jsonObject.getJSONObject("data");
								jsonObject = jsonObject.getJSONObject("data");
								if (jsonObject != null) {
									int userType = jsonObject.getInt("userType");
									JSONArray idsArray = jsonObject.getJSONArray("userIds");
									for (int i = 0; i < idsArray.length(); i++) {
										ids.add(idsArray.get(i).toString());
									}

									data.put("userType", userType);
									data.put("userIds", ids);
								}

								mThreadCallback.onCallback(data, true, Constants.ADDTASKINFOUSERS);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.ADDTASKINFOUSERS);
						}
						break;
					// Same double-nested shape and resulting map as ADDTASKINFOUSERS.
					case Constants.DELETETASKINFOUSERS:
						try {

							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								Map<String, Object> data = new HashMap<>();
								List<String> ids = new ArrayList<>();
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								jsonObject = jsonObject.getJSONObject("data");
								jsonObject = jsonObject.getJSONObject("data");
								if (jsonObject != null) {
									int userType = jsonObject.getInt("userType");
									JSONArray idsArray = jsonObject.getJSONArray("userIds");
									for (int i = 0; i < idsArray.length(); i++) {
										ids.add(idsArray.get(i).toString());
									}

									data.put("userType", userType);
									data.put("userIds", ids);
								}

								mThreadCallback.onCallback(data, true, Constants.DELETETASKINFOUSERS);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.DELETETASKINFOUSERS);
						}
						break;
					// Maps the whole top-level object to AttachmentBean. On a JSONException the
					// fresh empty bean goes out instead of null.
					case Constants.ADDTASKINFOATTACHMENT:
						{
							AttachmentBean mAttachmentBean=new AttachmentBean();
							JSONTokener jsonTokener = new JSONTokener(responseData.toString());
							try {
								if (jsonTokener.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
									Gson gson = new Gson();
									Type type = new TypeToken<AttachmentBean>(){}.getType();
									mAttachmentBean = gson.fromJson(jsonObject.toString(), type);
									mThreadCallback.onCallback(mAttachmentBean, true, Constants.ADDTASKINFOATTACHMENT);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(mAttachmentBean, true, Constants.ADDTASKINFOATTACHMENT);
								e.printStackTrace();
							}
						}
						break;
					// Forwards the result field as a String; a failure sends null with true.
					case Constants.DELETETASKINFOATTACHMENT:
						try {
							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								String data = jsonObject.getString("result");
								mThreadCallback.onCallback(data, true, Constants.DELETETASKINFOATTACHMENT);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.DELETETASKINFOATTACHMENT);
						}
						break;
					// Forwards msg as a String; a failure sends null with true.
					case Constants.EXCUTETASKINFOACTION:
						try {
							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							if (jsonParser.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
								String data = jsonObject.getString("msg");
								mThreadCallback.onCallback(data, true, Constants.EXCUTETASKINFOACTION);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.EXCUTETASKINFOACTION);
						}
						break;
					// The created task sits at data.task and is mapped by Gson. On a JSONException
					// the listener still gets a non-null, empty TaskInfoBean.
					case Constants.CREATETASK:
						{
							TaskInfoBean data = new TaskInfoBean();
							JSONTokener jsonParser = new JSONTokener(responseData.toString());
							try {
								if (jsonParser.more()) {
									JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
									jsonObject = jsonObject.getJSONObject("data");
									JSONObject json = jsonObject.getJSONObject("task");

									Gson gson = new Gson();
									Type type = new TypeToken<TaskInfoBean>() {
									}.getType();
									data = gson.fromJson(json.toString(), type);
									mThreadCallback.onCallback(data, true, Constants.CREATETASK);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(data, true, Constants.CREATETASK);
								e.printStackTrace();
							}
						}
						break;

					// Declared without braces, so jsonParser stays in scope to the end of the
					// switch; that is why later cases use other names such as jsonParser0 and
					// jsonParser1. The body is a top-level array of groups, and a failure sends
					// the empty list.
					case Constants.GETGROUPS:
						JSONTokener jsonParser = new JSONTokener(responseData.toString());
						List<GroupBean> groupBeanList = new ArrayList<>();
						try {
							if (jsonParser.more()) {
								JSONArray array = (JSONArray) jsonParser.nextValue();
								Gson gson = new Gson();
								Type type = new TypeToken<List<GroupBean>>() {
								}.getType();
								groupBeanList = gson.fromJson(array.toString(), type);
								mThreadCallback.onCallback(groupBeanList, true, Constants.GETGROUPS);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(groupBeanList, true, Constants.GETGROUPS);
							e.printStackTrace();
						}
						break;
					// Same top-level array and Gson mapping as GETGROUPS, under its own variable
					// names so they do not clash in the shared switch scope.
					case Constants.GETCHILDGROUPS:
						JSONTokener jsonParser4MutileGroup = new JSONTokener(responseData.toString());
						List<GroupBean> groupBeanList4MutileGroup = new ArrayList<>();
						try {
							if (jsonParser4MutileGroup.more()) {
								JSONArray array = (JSONArray) jsonParser4MutileGroup.nextValue();
								Gson gson = new Gson();
								Type type = new TypeToken<List<GroupBean>>() {
								}.getType();
								groupBeanList4MutileGroup = gson.fromJson(array.toString(), type);
								mThreadCallback.onCallback(groupBeanList4MutileGroup, true, Constants.GETCHILDGROUPS);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(groupBeanList4MutileGroup, true, Constants.GETCHILDGROUPS);
							e.printStackTrace();
						}
						break;
					// Members are mapped to ExecutorBean from a top-level array; a failure sends
					// the empty list with true.
					case Constants.GETMEMBERS:
						JSONTokener jsonParser4Mutilemember = new JSONTokener(responseData.toString());
						List<ExecutorBean> memberBeanList = new ArrayList<>();
						try {
							if (jsonParser4Mutilemember.more()) {
								JSONArray array = (JSONArray) jsonParser4Mutilemember.nextValue();
								Gson gson = new Gson();
								Type type = new TypeToken<List<ExecutorBean>>() {
								}.getType();
								memberBeanList = gson.fromJson(array.toString(), type);
								mThreadCallback.onCallback(memberBeanList, true, Constants.GETMEMBERS);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(memberBeanList, true, Constants.GETMEMBERS);
							e.printStackTrace();
						}
						break;
					// Builds a mixed list. Entries whose type is the string "2" become
					// ExecutorBean with id and memberId both set to the entry id and realName from
					// name. Any other type becomes a GroupBean with id and name. Callers must
					// check each element's class. An entry without type throws, and the list built
					// so far is sent.
					case Constants.SEARCHEXECUTOR:
						//搜索
						JSONTokener jsonTokener = new JSONTokener(responseData.toString());
						List<Object> searchResult = new ArrayList<>();
						try {
							if (jsonTokener.more()) {
								JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = (JSONObject) jsonArray.get(i);
									if ("2".equals(object.getString("type"))) {
										ExecutorBean executorBean = new ExecutorBean();
										executorBean.setId(object.getString("id"));
										executorBean.setMemberId(object.getString("id"));
										executorBean.setRealName(object.getString("name"));
										searchResult.add(executorBean);

									} else {
										GroupBean groupBean = new GroupBean();
										groupBean.setId(object.getString("id"));
										groupBean.setName(object.getString("name"));
										searchResult.add(groupBean);
									}
								}
								mThreadCallback.onCallback(searchResult, true, Constants.SEARCHEXECUTOR);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mThreadCallback.onCallback(searchResult, true, Constants.SEARCHEXECUTOR);
						}
						break;
					case Constants.GETPROGRESSATTACHMNETINFO:
						// jsonTokener was declared in the SEARCHEXECUTOR case without braces, so
						// it is in scope here and is reassigned; declaring it a second time would
						// not compile.
						jsonTokener = new JSONTokener(responseData.toString());
						// fileItem goes out on every path through this case: filled on success,
						// partly filled after a JSONException, and empty when the body is empty.
						FileItem fileItem = new FileItem();
						try {
							if (jsonTokener.more()) {
								JSONObject object = (JSONObject) jsonTokener.nextValue();
								String itemId = object.getString("id");
								String workspaceId = object.getString("workspaceId");
								String fileId = object.getString("fileId");
								String revisionId = object.getString("revisionId");
								// revisionId must be numeric text; Integer.valueOf throws
								// NumberFormatException, which the JSONException catch below does
								// not handle.
								int revisionNumber = revisionId == null ? 1 : Integer.valueOf(revisionId);
								int size = object.getInt("size");
								String name = object.getString("name");
								//获取文件后缀
								String extension = name == null ? "" : name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();

								// extension is the text after the last dot, lower-cased:
								// Report.V2.PDF gives pdf. A name with no dot gives the whole name
								// lower-cased, because lastIndexOf returns -1 and substring starts
								// at 0.
								fileItem.setId(itemId);
								fileItem.setFileId(fileId);
								fileItem.setName(name);
								fileItem.setExtension(extension);
								fileItem.setWorkspaceId(workspaceId);
								fileItem.setRevisionNumber(revisionNumber);
								fileItem.setSize(size);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(fileItem, true, Constants.GETPROGRESSATTACHMNETINFO);
							e.printStackTrace();
							// This break skips the call below, so the listener is not notified a
							// second time after a failure.
							break;
						}
						mThreadCallback.onCallback(fileItem, true, Constants.GETPROGRESSATTACHMNETINFO);
						break;
					// responseData must already be an AttachmentBean for this id; any other type
					// throws ClassCastException.
					case Constants.UPLOADTASKFILE:
						AttachmentBean dataBean = (AttachmentBean) responseData;
						mThreadCallback.onCallback(dataBean, true, Constants.UPLOADTASKFILE);
						break;
					// The data object is mapped to TaskInfoUserBean with Gson; a JSONException
					// sends null with true.
					case Constants.GETTASKINFOPROCEEDUSERS:
						{
							TaskInfoUserBean data = new TaskInfoUserBean();
							JSONTokener jsonParser0 = new JSONTokener(responseData.toString());
							try {
								if (jsonParser0.more()) {
									JSONObject jsonObject = (JSONObject) jsonParser0.nextValue();
									JSONObject json = jsonObject.getJSONObject("data");

									Gson gson = new Gson();
									Type type = new TypeToken<TaskInfoUserBean>() {
									}.getType();
									data = gson.fromJson(json.toString(), type);
									mThreadCallback.onCallback(data, true, Constants.GETTASKINFOPROCEEDUSERS);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOPROCEEDUSERS);
								e.printStackTrace();
							}
						}
						break;
					// Reads data.taskUsers into TaskInfoUserDetailBean objects; a JSONException
					// sends null with true.
					case Constants.GETTASKINFOCOPYUSERS:
						{
							JSONArray array = new JSONArray();
							List<TaskInfoUserDetailBean> mTaskUserDetailList = new ArrayList<>();
							JSONTokener jsonTokener1 = new JSONTokener(responseData.toString());
							try {
								if (jsonTokener1.more()) {
									JSONObject jsonObject = (JSONObject) jsonTokener1.nextValue();
									JSONObject data = jsonObject.getJSONObject("data");
									array = data.getJSONArray("taskUsers");

									Gson gson = new Gson();
									Type type = new TypeToken<List<TaskInfoUserDetailBean>>() {
									}.getType();
									mTaskUserDetailList = gson.fromJson(array.toString(), type);
									mThreadCallback.onCallback(mTaskUserDetailList, true, Constants.GETTASKINFOCOPYUSERS);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKINFOCOPYUSERS);
								e.printStackTrace();
							}
						}
						break;
					// Reads data.flowList of the grouped drop list into TaskTypeBean objects; a
					// JSONException sends null with true.
					case Constants.GETTASKTYPES:
						{
							JSONArray array = new JSONArray();
							List<TaskTypeBean> taskTypes = new ArrayList<>();
							JSONTokener jsonTaskType = new JSONTokener(responseData.toString());
							try {
								if (jsonTaskType.more()) {
									JSONObject jsonObject = (JSONObject) jsonTaskType.nextValue();
									JSONObject data = jsonObject.getJSONObject("data");
									array = data.getJSONArray("flowList");

									Gson gson = new Gson();
									Type type = new TypeToken<List<TaskTypeBean>>() {
									}.getType();
									taskTypes = gson.fromJson(array.toString(), type);
									mThreadCallback.onCallback(taskTypes, true, Constants.GETTASKTYPES);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.GETTASKTYPES);
								e.printStackTrace();
							}
						}
						break;
					// The removed user sits at data.deletedUser and is mapped to
					// TaskInfoUserDetailBean.
					case Constants.DELETETASKUSER:
						{
							TaskInfoUserDetailBean deletedUser = new TaskInfoUserDetailBean();
							JSONTokener userParser = new JSONTokener(responseData.toString());
							try {
								if (userParser.more()) {
									JSONObject jsonObject = (JSONObject) userParser.nextValue();
									jsonObject = jsonObject.getJSONObject("data");
									JSONObject data = jsonObject.getJSONObject("deletedUser");

									Gson gson = new Gson();
									Type type = new TypeToken<TaskInfoUserDetailBean>() {
									}.getType();
									deletedUser = gson.fromJson(data.toString(), type);
									mThreadCallback.onCallback(deletedUser, true, Constants.DELETETASKUSER);
								}
							} catch (JSONException e) {
								mThreadCallback.onCallback(null, true, Constants.DELETETASKUSER);
								e.printStackTrace();
							}
						}
						break;
					// Same string read of data as ADDSTEPUSER; a JSONException sends null with
					// true.
					case Constants.DELETESTEPUSER:
						try {
							JSONTokener jsonParser1 = new JSONTokener(responseData.toString());
							if (jsonParser1.more()) {
								JSONObject jsonObject = (JSONObject) jsonParser1.nextValue();
								String data = jsonObject.getString("data");
								mThreadCallback.onCallback(data, true, Constants.DELETESTEPUSER);
							}
						} catch (JSONException e) {
							mThreadCallback.onCallback(null, true, Constants.DELETESTEPUSER);
							e.printStackTrace();
						}
						break;
					// data.newUsers is mapped to TaskInfoUserDetailBean objects; any failure sends
					// null with true.
					case Constants.ADDTASKUSERS:
						try {
							JSONTokener jsonParser1 = new JSONTokener(responseData.toString());
							if (jsonParser1.more()) {
								List<TaskInfoUserDetailBean> userBeanList = new ArrayList<>();
								Map<String, Object> userMap = new HashMap<>();
								List<String> ids = new ArrayList<>();

								JSONObject jsonObject = (JSONObject) jsonParser1.nextValue();
								jsonObject = jsonObject.getJSONObject("data");

								if (jsonObject != null) {
									JSONArray newUserArray = jsonObject.getJSONArray("newUsers");
									Gson gson1 = new Gson();
									Type type1 = new TypeToken<List<TaskInfoUserDetailBean>>() {
									}.getType();
									userBeanList = gson1.fromJson(newUserArray.toString(), type1);
								}
								mThreadCallback.onCallback(userBeanList, true, Constants.ADDTASKUSERS);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mThreadCallback.onCallback(null, true, Constants.ADDTASKUSERS);
						}
						break;
				}
				
			} else {
				// Failed requests: only image uploads and task details are handled specially, and
				// every other id forwards null with the original false flag.
				if (id == Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES) {
					// remember the failed upload so it can be retried later
					Map<String, String> params = (HashMap<String, String>) responseData;
					// The failure payload must be a HashMap holding taskId, urlString, fileName
					// and filePath; the cast above throws for any other type.
					String taskId = params.get("taskId");
					String urlString = params.get("urlString");
					String filename = params.get("fileName");
					String filePath = params.get("filePath");
					// The DAO is looked up in ActivityManagerUtil's registry; if none is
					// registered the failure is not stored, but the listener is still told.
					if (ActivityManagerUtil.getObject("UploadingImagesDao") != null) {
						UploadingImagesDao uploadingImagesDao = (UploadingImagesDao) ActivityManagerUtil.getObject("UploadingImagesDao");
						uploadingImagesDao.saveUploadFailImage(taskId,
								false, urlString,
								filename, filePath);
					}
					// The listener gets the parameter map with true, so the map itself, not the
					// flag, marks this outcome.
					mThreadCallback.onCallback(responseData, true, Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES);
				} else if (id == Constants.GETTASKDETAILS) {
					// Task detail failures keep the raw response and pass on the false flag.
					mThreadCallback.onCallback(responseData, isSuccess, id);
				} else {
					mThreadCallback.onCallback(null, isSuccess, id);
				}
			}
		}else{
			// This null-response path alone checks for a missing listener; it reports null with
			// false under the original id.
			if(mThreadCallback!=null){
			    mThreadCallback.onCallback(null, false, id);
			}
		}
	}

}
