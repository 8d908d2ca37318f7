/*
 * Sends account, workspace, member, department and statistics requests as RequestAPI tasks on the
 * shared ThreadPool, and turns their responses into bean lists in onCallback. Each request method
 * first stores its caller's ThreadCallback in mThreadCallback, or a Handler in handler, then
 * builds a URL and queues a task that reports back to this object. Those fields are single and
 * overwritten on every call, so a response reaches whichever receiver was set last. onCallback
 * picks a branch by actionId: some results are forwarded raw, others are parsed from JSON, and
 * failures are forwarded as null. deleteAllInfo separately clears stored login preferences and the
 * file cache.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.DeparmentUserBean;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.bean.GroupBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.PinyinUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ThreadPool;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserService implements ThreadCallback {

	/**
	 * Context handed to every RequestAPI task this service creates.
	 */
	private Context mContext;
	/**
	 * Set by getMemberInfo and addSignatureImage; onCallback sends only COMMONMETHOD results to
	 * it, through Handler messages.
	 */
	private Handler handler;

	public UserService(Context context) {
		mContext = context;
	}

	/**
	 * The statistics URLs carry a token in the query; appOnline_URL and commitDeviceInfo_URL end
	 * in "token=" so the token is appended per call.
	 */
	private final String appDownloadCount_URL = "https://stats.example/gcp/MobileHome/appDownloadStatistics.do?token=YOUR_STATS_TOKEN";
	private final String registerCount_URL = "https://stats.example/gcp/MobileHome/registStatistics.do?token=YOUR_STATS_TOKEN";
	private final String appOnline_URL = "https://stats.example/gcp/MobileHome/appOnline.do?token=";
	private final String commitDeviceInfo_URL = "https://stats.example/gcp/MobileHome/commitDeviceInfo.do?token=";
	private final String portraitUpload_URL = "https://api.example/account/avatar";
	private final String editUserInfo_URL = "https://api.example/account/userinfo";
	private final String workspaces_URL = "https://api.example/workspace/";
	private final String member_URL = "https://api.example/v3/ws/";
	/**
	 * Base for member and department calls: getMemberInfo, getAllMember, getDepartments and
	 * getMembersByGroup add the workspace id and path to it.
	 */
	private final String depertment_URL = "https://api.example/ws/v2017/ws/";//部门相关接口
	private final String depertment_URL_NEW = "https://workspace.example/workspace/api/v2017/ws/";

    //获取组织和人员信息
	public void getMemberInfo(String id, Handler handler) {
		this.handler = handler;
		String params = "?departRole=true&departmentAncestors=true";
		// Example: current workspace "w1" and id "u9" give
		// ".../ws/w1/members/item/u9?departRole=true&departmentAncestors=true".
		String url = depertment_URL + Constants.getWorkspaceId() + "/members/item/" + id + params;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod", "GET", url,
						true, null, this));
	}

    //添加签名图片
    public void addSignatureImage(long length, File file, Handler handler) {
        this.handler = handler;
        // The byte count goes in the query string; the file and handler go to the upload task
        // along with this service as its callback.
        String url = "https://workspace.example/workspace/api/v2017/sign/name?length=" + length;
        RequestAPI api = new RequestAPI(mContext, "commonUploadStream", "POST", url,
                null, null, null, -1L, this, file, null, handler);
        ThreadPool.getThreadPool().execute(api);
    }

	public void appDownloadCount(List<Map<String,String>> params , ThreadCallback callback){
		// Like the other request methods except getMemberInfo and addSignatureImage, this
		// overwrites mThreadCallback, so a result reaches the callback set by the latest call when
		// it arrives.
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "appDownloadCount", appDownloadCount_URL, params, this));
	}
	
	public void registerCount(List<Map<String,String>> params ,ThreadCallback callback){
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "registerCount", registerCount_URL, params, this));
	}
	
	
	public void appOnline(List<Map<String,String>> params ,ThreadCallback callback){
		mThreadCallback = callback;
		// Uses Constants.currentToken when it is non-null and non-empty, otherwise the fixed token
		// literal; commitDeviceInfo builds its URL the same way.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "appOnline", (Constants.currentToken!=null&&!Constants.currentToken.equals(""))?(appOnline_URL+Constants.currentToken):(appOnline_URL+"YOUR_STATS_TOKEN") , params, this));
	}
	
	public void commitDeviceInfo(List<Map<String,String>> params,ThreadCallback callback){
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "commitDeviceInfo", (Constants.currentToken!=null&&!Constants.currentToken.equals(""))?(commitDeviceInfo_URL+Constants.currentToken):(commitDeviceInfo_URL+"YOUR_STATS_TOKEN"), params, this));
	}
	
	public void portraitUpload(File file,ThreadCallback callback) {
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "portraitUpload", portraitUpload_URL, null, null, null, 0L, this, file, null, null));
	}

	public void editUserInfo(List<Map<String, String>> params,
			ThreadCallback threadCallback) {
		mThreadCallback = threadCallback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "editUserInfo", editUserInfo_URL, params, this));
	}

	public void getWorkspaces(ThreadCallback callback) {
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getWorkspaces", workspaces_URL, null, this));
	}

	public void getDynamic(String endTime,int count,ThreadCallback callback) {		
		mThreadCallback = callback;
		
		// Example: workspace "w1", count 20 and endTime "t" give
		// ".../workspace/w1/activity?queryBasic=true&count=20&endTime=t"; with an empty endTime
		// the last parameter is left off.
		String params = "?queryBasic=true&count="+count;
		String url = workspaces_URL+Constants.getWorkspaceId()+"/activity"+params;
		
		if (!TextUtils.isEmpty(endTime)) {
			url = url + "&endTime="+endTime;
		}		
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getDynamic", url, null, this));
	}

	public void getMember(ThreadCallback callback) {
		mThreadCallback = callback;
		// Requests the member list of the "@all" group of the current workspace.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getMember", workspaces_URL + Constants.getWorkspaceId()
				+"/group"+"/@all"+"/member", null, this));
	}
	
	//获取成员列表
	public void getAllMember(String wsId, String keywrods, int index,ThreadCallback callback) {
		mThreadCallback = callback;
		// Example: wsId "w1", index 0 and keywords "li" give
		// ".../ws/w1/members?X-Requested-With=XMLHttpRequest&status=1&orderbys=displayName:asc&pageIndex=0&keywords=li".
		// keywords is percent-encoded.
		String params = "?X-Requested-With=XMLHttpRequest&status=1&orderbys=displayName:asc&pageIndex="+index;
		String url = depertment_URL + wsId+ "/members" +params;
		if (!TextUtils.isEmpty(keywrods)) {
			url = url + "&keywords="+Uri.encode(keywrods);
		}
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getAllMember", url, null, this));
	}

    //获取部门
	public void getDepartments(String wsId, String departmenetId,
			ThreadCallback callback) {
		mThreadCallback = callback;
		// An empty departmenetId falls back to the current workspace id as the department id: wsId
		// "w1", empty id and current workspace "w1" give
		// ".../ws/w1/depts/item/w1/children?type=all&recursive=0&countChildren=1".
		String url = depertment_URL + wsId+ "/depts/item/" + (TextUtils.isEmpty(departmenetId) ? Constants.getWorkspaceId() : departmenetId) + "/children?type=all&recursive=0&countChildren=1";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getDepartments", url, null, this));
	}

	public void getChildGroup(String parentId, ThreadCallback callback) {
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getChildGroup", workspaces_URL + Constants.getWorkspaceId()+"/group"+"/"+parentId, null, this));
	}

    //根据部门获取人员
	public void getMembersByGroup(String wsId, String departmentId,
			int status, ThreadCallback callback) {
		mThreadCallback = callback;
		// Members of one department with the given status, ordered by role, then departRole, then
		// displayName.
		String url = depertment_URL + wsId + "/members?departmentId=" + departmentId + "&X-Requested-With=XMLHttpRequest&status=" + status + "&orderbys=role:asc,departRole:asc,displayName:asc";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getMembersByGroup", url, null, this));
	}

	public void getMemberByWorkspace(String wsId, ThreadCallback callback) {
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getMemberByWorkspace", member_URL + wsId+"/member", null, this));
	}

	public void getLoginToken(ThreadCallback callback) {
		mThreadCallback = callback;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getLoginToken", "https://api.example//account/login_token", null, this));
		
	}
	
	/**
	 * Deletes a path recursively: listFiles returns null for a plain file, which is deleted at
	 * once; for a directory each child is removed, subdirectories through recursion, and then the
	 * emptied directory itself. A missing path does nothing, and any exception is printed and
	 * swallowed.
	 */
	private void deleteFile(String path){
		try {
			File file = new File(path);
			if (file.exists()) {
				File files[] = file.listFiles();//声明目录下所有的文件 files[];
				if (files == null) {
					file.delete();//如是文件直接删除
					return;
				}
				for (int i = 0;i < files.length;i++) {//遍历目录下所有的文件
					if (files[i].isDirectory()) {//判断是否文件夹
						deleteFile(files[i].getPath());//递归删除
					} else {
						files[i].delete();//删除
					}
				}
				file.delete();//删除文件夹
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the whole directory returned by FileCache.getCacheDir(null), including the directory
	 * itself.
	 */
	private void deleteAllFiles() {
		deleteFile(FileCache.getCacheDir(null));
	}

	public void deleteAllInfo(Context context) {
		try {
			// Clears saved login data from the "gcp" preferences; the push-reminder key is built
			// from Constants.currentUsername, so this must run while that still names the user
			// being cleared.
			SharedPreferences.Editor sp = context.getSharedPreferences("gcp", Context.MODE_PRIVATE).edit();
			sp.remove("username");
			sp.remove("password");
			sp.remove(Constants.currentUsername + "_remind_push");
			sp.remove("app_md5");
			// commit writes synchronously, before the cache files are removed.
			sp.commit();
			deleteAllFiles();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes each task result by actionId: COMMONMETHOD goes to handler, successes are parsed or
	 * forwarded to mThreadCallback, other failures are forwarded as null with false.
	 */
	@Override
	public void onCallback(Object obj, boolean isSuccess, int actionId) {
		// A null obj returns here with no callback or handler message, even when isSuccess is
		// false.
		if (obj == null) {
			return;
		}
		Log.i("CP", "xmlData ======================= "+obj.toString());
		// If handler is null the result is dropped; on failure the Message has what = -1 and no
		// obj.
		if (Constants.COMMONMETHOD == actionId) {
            //获取组织和人员信息
			if (handler != null) {
				Message msg = new Message();
				if (isSuccess) {
					msg.what = Constants.COMMONMETHOD;
					msg.obj = obj;
					handler.sendMessage(msg);
				}else {
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}
			return;
		}
		
		if (isSuccess) {
			switch (actionId) {
			//直接回传结果
			case Constants.PORTRAITUPLOAD:
				mThreadCallback.onCallback(obj, isSuccess, Constants.PORTRAITUPLOAD);
				break;
			case Constants.EDITUSERINFO:
				mThreadCallback.onCallback(obj, isSuccess, Constants.EDITUSERINFO);
				break;
			case Constants.GETLOGINTOKEN:
				mThreadCallback.onCallback(obj, isSuccess, Constants.GETLOGINTOKEN);
				break;
			case Constants.GETWORKSPACES:
				// An empty response gives an empty list; each parsed workspace gets its creator
				// id, name and account copied up from the nested creator object when one exists.
				// Any exception reports a fixed error text with actionId -1 instead of
				// GETWORKSPACES.
				try {
					List<Workspace> list = new ArrayList<Workspace>();
                    if (!TextUtils.isEmpty(obj.toString())) {
                        list = FastJsonUtils.parseJsonToEntityList(obj.toString(), Workspace.class);
                        if (! StringUtil.isListEmpty(list)) {
                            for (Workspace ws : list) {
                                if (ws.creator != null) {
                                    ws.setCreatorId(ws.creator.creatorId);
                                    ws.setCreatorName(ws.creator.creatorName);
                                    ws.setCreatorAccount(ws.creator.creatorAccount);
                                }
                            }
                        }
                    }
					 
					mThreadCallback.onCallback(list, true, Constants.GETWORKSPACES);
				} catch (Exception e) {
					mThreadCallback.onCallback("获取项目信息异常", false, -1);
					e.printStackTrace();
				}
				break;
			case Constants.GETDYNAMIC:
				try {
					List<DynamicBean> list = new ArrayList<DynamicBean>();
					// more() is false for empty text, which yields an empty list reported as
					// success; a reply that is not a JSON array fails the cast and ends in the
					// catch.
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONArray array =(JSONArray) jsonParser.nextValue();
						DynamicBean bean = null;
						JSONObject obj_bean = null;
						JSONObject obj_bean_item = null;
						// getString and getJSONObject throw for a missing key, so one incomplete
						// entry fails the whole list with (null, false); the avatar URL is built
						// from actorId, not read from the reply.
						for (int i = 0; i < array.length(); i++) {
							obj_bean = array.getJSONObject(i);
							bean = new DynamicBean();
							bean.setId(obj_bean.getString("id"));
							bean.setName(obj_bean.getString("activityName"));
							bean.setType(obj_bean.getString("activityType"));
							bean.setActorId(obj_bean.getString("actorId"));
							bean.setImageUrl("https://account.example/avatar/show/"+bean.getActorId()+"/120");
							bean.setActorName(obj_bean.getString("actorName"));
							bean.setReceivers(obj_bean.getString("receivers"));
							obj_bean_item = obj_bean.getJSONObject("item");
							bean.setItemId(obj_bean_item.getString("itemId"));
							bean.setItemName(obj_bean_item.getString("itemName"));
							bean.setItemType(obj_bean_item.getString("itemType"));
							bean.setDisplayContent(obj_bean.getString("displayContent"));
							bean.setPlainDisplayContent(obj_bean.getString("plainDisplayContent"));
							bean.setPublishTime(obj_bean.getString("publishTime"));
							bean.setCreateTime(obj_bean.getString("createTime"));
							list.add(bean);
						}
					}
					mThreadCallback.onCallback(list, true, Constants.GETDYNAMIC);
				} catch (Exception e) {
					mThreadCallback.onCallback(null, false, Constants.GETDYNAMIC);
					e.printStackTrace();
				}
				break;
			case Constants.GETMEMBER:
				try {
					List<User> list = new ArrayList<User>();
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONArray array = (JSONArray) jsonParser.nextValue();
						User bean = null;
						JSONObject obj_bean = null;
						JSONObject obj_bean_creator = null;
						JSONArray avatarPaths = null;
						for (int i = 0; i < array.length(); i++) {
							obj_bean = array.getJSONObject(i);
							bean = new User();
							bean.setId(obj_bean.getString("memberId"));
							bean.setName(obj_bean.getString("realName"));
							bean.setDisplayName(obj_bean.getString("realName"));
							bean.setGroupId(obj_bean.getString("groupId"));
							bean.setWorkspaceId(obj_bean.getString("workspaceId"));
							// Avatar choice: three or more paths take index 2, one or two take
							// index 0, none gives an empty string; e.g. ["a","b","c","d"] gives
							// "c" and ["a","b"] gives "a".
							avatarPaths = obj_bean.getJSONArray("avatarPath");
							int avatarCount = avatarPaths.length();
							if (avatarCount > 0) {
							    if (avatarCount >= 3) {
							        bean.setImageUrl(avatarPaths.getString(2));
                                } else {
                                    bean.setImageUrl(avatarPaths.getString(0));
                                }
							} else {
								bean.setImageUrl("");
							}
							bean.setStatus(obj_bean.getString("memberStatus"));
							bean.setRole(obj_bean.getString("role"));
							bean.setEmail(obj_bean.getString("email"));
							bean.setMobile(obj_bean.getString("mobile"));
							obj_bean_creator = obj_bean.getJSONObject("creator");
							bean.setCreatorId(obj_bean_creator.getString("id"));
							bean.setCreatorAccount(obj_bean_creator.getString("accountName"));
							bean.setCreatorName(obj_bean_creator.getString("displayName"));
							bean.setCreateTime(obj_bean.getString("createTime"));
							// nameIndex is the first character of
							// PinyinUtil.getHeadChar(realName), as a one-character string.
							bean.setNameIndex((PinyinUtil.getHeadChar(obj_bean.getString("realName"))).charAt(0)+"");
							list.add(bean);
						}
					}
					mThreadCallback.onCallback(list, true, Constants.GETMEMBER);
				} catch (Exception e) {
					mThreadCallback.onCallback(null, false, Constants.GETMEMBER);
					e.printStackTrace();
				}
				break;
			case Constants.GETALLMEMBER: 
				try {
					List<User> list = new ArrayList<User>();
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						// Expects data.memberList.items; a missing level throws and reports (null,
						// false). FastJson maps the items array straight onto User.
						JSONObject result = (JSONObject)jsonParser.nextValue();
						JSONObject info = result.getJSONObject("data");
                        JSONObject memberInfo = info.getJSONObject("memberList");
						JSONArray array = memberInfo.getJSONArray("items");
                        if (array != null) {
                            list = FastJsonUtils.parseJsonToEntityList(array.toString(), User.class);
                        }
					}
					mThreadCallback.onCallback(list, true, Constants.GETALLMEMBER);
				} catch (Exception e) {
					mThreadCallback.onCallback(null, false, Constants.GETALLMEMBER);
					e.printStackTrace();
				}
				
				break;
			case Constants.GETDEPARTMENTS: 
				//获取部门
				try {
					List<DepartmentBean> list = new ArrayList<DepartmentBean>();
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONObject result = (JSONObject)jsonParser.nextValue();
						JSONObject info = result.getJSONObject("data");
						// Gson maps data.departmentList onto DepartmentBean; the TypeToken
						// subclass keeps the List element type at runtime.
						JSONArray array = info.getJSONArray("departmentList");
						Gson gson = new Gson();
						Type listType = new TypeToken<List<DepartmentBean>>(){}.getType();
						list = gson.fromJson(array.toString(), listType);
						mThreadCallback.onCallback(list, true, Constants.GETDEPARTMENTS);
					} else {
						mThreadCallback.onCallback(null, false, Constants.GETDEPARTMENTS);
					}
				} catch (Exception e) {
					mThreadCallback.onCallback(null, false, Constants.GETDEPARTMENTS);
					e.printStackTrace();
				}
				
				break;
			case Constants.GETMEMBERSBYGROUP: 
				try {
					List<DeparmentUserBean> list = new ArrayList<DeparmentUserBean>();
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						// Same shape as GETALLMEMBER, data.memberList.items, but mapped with Gson
						// onto DeparmentUserBean.
						JSONObject result = (JSONObject)jsonParser.nextValue();
						JSONObject info = result.getJSONObject("data");
                        JSONObject memberInfo = info.getJSONObject("memberList");
						JSONArray array = memberInfo.getJSONArray("items");
						Gson gson = new Gson();
						Type listType = new TypeToken<List<DeparmentUserBean>>(){}.getType();
						list = gson.fromJson(array.toString(), listType);
						mThreadCallback.onCallback(list, true, Constants.GETMEMBERSBYGROUP);
					} else {
						mThreadCallback.onCallback(null, false, Constants.GETMEMBERSBYGROUP);
					}
				} catch (Exception e) {
					mThreadCallback.onCallback(null, false, Constants.GETMEMBERSBYGROUP);
					e.printStackTrace();
				}
				break;
			case Constants.GETMEMBERBYWORKSPACE:
				try {
					List<User> list = new ArrayList<User>();
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONObject result = (JSONObject)jsonParser.nextValue();
						// Items come from data.items; the avatar URL is built from userId and
						// joinTime is stored as the create time.
						JSONArray array = result.getJSONObject("data").getJSONArray("items");
						User bean = null;
						JSONObject obj_bean = null;
						for (int i = 0; i < array.length(); i++) {
							obj_bean = array.getJSONObject(i);
							bean = new User();
							bean.setId(obj_bean.getString("userId"));
							bean.setName(obj_bean.getString("displayName"));
							bean.setDisplayName(obj_bean.getString("displayName"));
							bean.setStatus(obj_bean.getString("status"));
							bean.setRole(obj_bean.getString("role"));
							bean.setEmail(obj_bean.getString("email"));
							bean.setMobile(obj_bean.getString("mobile"));
							bean.setCreatorId(obj_bean.getString("creatorId"));
							bean.setImageUrl("https://account.example/avatar/show/"+bean.getId()+"/120");
							bean.setNameIndex((PinyinUtil.getHeadChar(obj_bean.getString("displayName"))).charAt(0)+"");
							bean.setCreateTime(obj_bean.getString("joinTime"));
							list.add(bean);
						}
					}
					mThreadCallback.onCallback(list, true, Constants.GETMEMBERBYWORKSPACE);
				} catch (Exception e) {
					mThreadCallback.onCallback(null, false, Constants.GETMEMBERBYWORKSPACE);
					e.printStackTrace();
				}
				break;
			case Constants.GETGROUPS:
				// Only JSONException is caught here, and on it the empty list is still reported
				// with success true; empty text sends no callback at all.
				List<GroupBean> departmentList_ = new ArrayList<GroupBean>();
				try {
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONObject result = (JSONObject)jsonParser.nextValue();
						JSONObject info = result.getJSONObject("data");
						JSONArray array = info.getJSONArray("items");
						Gson gson = new Gson();
						Type listType = new TypeToken<List<GroupBean>>(){}.getType();
						departmentList_ = gson.fromJson(array.toString(), listType);
						mThreadCallback.onCallback(departmentList_, true, Constants.GETGROUPS);
					}
				} catch (JSONException e) {
					mThreadCallback.onCallback(departmentList_, true, Constants.GETGROUPS);
					e.printStackTrace();
				}
				break;
			case Constants.GETCHILDGROUPS:
				// Same handling as GETGROUPS, reported under GETCHILDGROUPS.
				List<GroupBean> groupList_ = new ArrayList<GroupBean>();
				try {
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONObject result = (JSONObject)jsonParser.nextValue();
						JSONObject info = result.getJSONObject("data");
						JSONArray array = info.getJSONArray("items");
						Gson gson = new Gson();
						Type listType = new TypeToken<List<GroupBean>>(){}.getType();
						groupList_ = gson.fromJson(array.toString(), listType);
						mThreadCallback.onCallback(groupList_, true, Constants.GETCHILDGROUPS);
					}
				} catch (JSONException e) {
					mThreadCallback.onCallback(groupList_, true, Constants.GETCHILDGROUPS);
					e.printStackTrace();
				}
				break;
			case Constants.GETMEMBERS:
				// Same handling again, but the items are read with a List<User> type token.
				List<GroupBean> depUserList_ = new ArrayList<GroupBean>();
				try {
					JSONTokener jsonParser = new JSONTokener(obj.toString());
					if (jsonParser.more()) {
						JSONObject result = (JSONObject)jsonParser.nextValue();
						JSONObject info = result.getJSONObject("data");
						JSONArray array = info.getJSONArray("items");
						Gson gson = new Gson();
						Type listType = new TypeToken<List<User>>(){}.getType();
						depUserList_ = gson.fromJson(array.toString(), listType);
						mThreadCallback.onCallback(depUserList_, true, Constants.GETMEMBERS);
					}
				} catch (JSONException e) {
					mThreadCallback.onCallback(depUserList_, true, Constants.GETMEMBERS);
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}else {
			// Failures carry no payload; only the actionId tells the callback which request
			// failed.
			mThreadCallback.onCallback(null, false, actionId);
		}
	}

	/**
	 * Single receiver for all requests except getMemberInfo and addSignatureImage; each other
	 * request method overwrites it.
	 */
	private ThreadCallback mThreadCallback;

}
