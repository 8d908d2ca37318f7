/*
 * Builds request URLs for a document workspace web API, runs each request as a RequestAPI job on
 * the shared ThreadPool, and receives every result back through its own onCallback. onCallback
 * picks a branch from the method id, tidies the payload with Util or JsonParse, and forwards it to
 * the listener saved by the most recent request method. getFolderChild delivers to a saved Handler
 * instead. The listener, handler and current request are instance fields that each call
 * overwrites, so one instance serves one outstanding listener at a time; results of an earlier
 * request reach whichever listener was set last.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements ThreadCallback so that each request method can pass itself to RequestAPI and
 * intercept the raw result before the caller's listener sees it.
 */
public class DocumentService implements ThreadCallback {

	/**
	 * Context handed to every RequestAPI this service creates.
	 */
	private Context mContext;
	/**
	 * The request most recently started by a request method; each call replaces it, and
	 * createFileShare starts its request without storing it here.
	 */
	public RequestAPI mRequestAPI;
	/**
	 * Listener for forwarded results, set by every request method except getFolderChild.
	 * onCallback calls it without a null check for every branch but GETFOLDERCHILD, so a request
	 * method must run before results arrive.
	 */
	private ThreadCallback mThreadCallback;
	/**
	 * Set only by getFolderChild and read only by the GETFOLDERCHILD branch, which does nothing
	 * while it is null.
	 */
	private Handler handler;
	/**
	 * Filled from JsonParse.getJsonParse() inside the DELETEFILE and GETQUOTA branches just before
	 * parsing.
	 */
	private JsonParse jsonParse;
	/**
	 * Used only by createFileShare, which appends the workspace id and "/shares".
	 */
	private final String base_URL = "https://api.docs.example/document/v2017/ws/";

	public DocumentService(Context context) {
		this.mContext = context;
	}

	/**
	 * For FILEFAVORITE the listener is first called with null and true before the null check, then
	 * called again with the list if obj is non-null. Every other id with a null obj returns
	 * without any callback.
	 */
	@Override
	public void onCallback(Object obj, boolean isSuccess, int methodId) {

		// Starts empty; FILEMOVE fills it, while DELETEFILE and GETQUOTA replace it with the
		// parsed map.
		Map<String, Object> resultMap = new HashMap<String, Object>();

		if (Constants.FILEFAVORITE == methodId) {
			mThreadCallback.onCallback(null, true, Constants.FILEFAVORITE);
		}
		if (null == obj)
			return;
		try {
			switch (methodId) {
			// Id -1 is forwarded as a failure carrying the raw obj unchanged.
			case -1:
				mThreadCallback.onCallback(obj, false, -1);
				break;
			case Constants.GETFOLDERCHILD:
				// on failure obj carries the error code, which becomes the message id
				if (handler != null) {
					// On success the message id is GETFOLDERCHILD itself, so the Handler tells
					// success from error by msg.what alone.
					if (isSuccess) {
						Message msg = new Message();
						msg.what = Constants.GETFOLDERCHILD;
						msg.obj = obj;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						// For example, an obj whose text is "404" is sent with what 404; obj must
						// be numeric text here.
						msg.what = Integer.parseInt(obj.toString());
						msg.obj = obj;
						handler.sendMessage(msg);
					}
				}
				break;
			case Constants.MODELERROR:
				mThreadCallback.onCallback((String) obj, isSuccess, Constants.MODELERROR);
				break;
			case Constants.CREATEFILESHARE:
				mThreadCallback.onCallback((FileShare) obj, isSuccess, Constants.CREATEFILESHARE);
				break;
			case Constants.SEARCHFILE:
				mThreadCallback.onCallback((List) obj, isSuccess, Constants.SEARCHFILE);
				break;
			case Constants.CREATEFILESSHARE: {
				// the created sharing is read from data.sharing of the response
				try {
					FileShare share = new FileShare();
					JSONTokener tokener = new JSONTokener(obj.toString());
					// An empty or whitespace-only body makes more() false, and then the listener
					// is not called at all.
					if (tokener.more()) {
						JSONObject sharing = ((JSONObject) tokener.nextValue()).getJSONObject("data")
								.getJSONObject("sharing");
						Gson gson = new Gson();
						// The TypeToken supplies the FileShare type so Gson maps the sharing
						// object's fields onto a new FileShare.
						Type type = new TypeToken<FileShare>() {}.getType();
						share = gson.fromJson(sharing.toString(), type);
						mThreadCallback.onCallback(share, true, Constants.CREATEFILESSHARE);
					}
				} catch (JSONException e) {
					// A body without data or sharing still reaches the listener, as null with
					// isSuccess true, so callers must null-check.
					mThreadCallback.onCallback(null, true, Constants.CREATEFILESSHARE);
					e.printStackTrace();
				}
				break;
			}
			case Constants.GETPRIVACYROOT:
				mThreadCallback.onCallback((FileItem) obj, isSuccess, Constants.GETPRIVACYROOT);
				break;
			case Constants.GETPRIVACYROOTFOLDER:
				// Folder lists go through Util.reNameFile before forwarding; the same list object
				// is passed on after that call.
				Util.reNameFile((ArrayList<FileItem>) obj);
				mThreadCallback.onCallback((ArrayList<FileItem>) obj, isSuccess, Constants.GETPRIVACYROOTFOLDER);
				break;
			case Constants.GETPRIVACYFOLDERCHILD:
				Util.reNameFile((ArrayList<FileItem>) obj);
				mThreadCallback.onCallback((ArrayList<FileItem>) obj, isSuccess, Constants.GETPRIVACYFOLDERCHILD);
				break;
			case Constants.DELETEFILE:
				jsonParse = JsonParse.getJsonParse();
				// The raw response text is parsed into a map by JsonParse; the listener gets that
				// map with isSuccess forced to true.
				resultMap = (HashMap<String, Object>) jsonParse.parse(obj.toString(), Constants.DELETEFILE);
				mThreadCallback.onCallback(resultMap, true, Constants.DELETEFILE);
				break;
			case Constants.FILERENAME:
				// Single-item results go through Util.resetFileExtension on the same object before
				// forwarding, as in CREATEFOLDER, FILEMOVE, FILEPUBLIC and FILEUNPUBLIC.
				Util.resetFileExtension((FileItem) obj);
				mThreadCallback.onCallback((FileItem) obj, true, Constants.FILERENAME);
				break;
			case Constants.CREATEFOLDER:
				Util.resetFileExtension((FileItem) obj);
				mThreadCallback.onCallback((FileItem) obj, true, Constants.CREATEFOLDER);
				break;
			case Constants.FILEMOVE:
				Util.resetFileExtension((FileItem) obj);
				// The moved item is wrapped in a one-element list under "successItems", so the
				// listener receives a map rather than the FileItem.
				List<FileItem> items = new ArrayList<FileItem>();
				items.add((FileItem) obj);
				resultMap.put("successItems", items);
				mThreadCallback.onCallback(resultMap, true, Constants.FILEMOVE);
				break;
			case Constants.UPLOADINGROOTFILE:
				mThreadCallback.onCallback((FileItem) obj, isSuccess, Constants.UPLOADINGROOTFILE);
				break;
			case Constants.UPLOADINGFILE:
				mThreadCallback.onCallback((FileItem) obj, isSuccess, Constants.UPLOADINGFILE);
				break;
			case Constants.GETQUOTA:
				jsonParse = JsonParse.getJsonParse();
				// Quota text is parsed by JsonParse like DELETEFILE, but here the caller's
				// isSuccess is kept.
				resultMap = (HashMap<String, Object>) jsonParse.parse(obj.toString(), Constants.GETQUOTA);
				mThreadCallback.onCallback(resultMap, isSuccess, Constants.GETQUOTA);
				break;
			case Constants.FILEMOVEFAILURED:
				// Move failures are forwarded raw with isSuccess true; the method id alone marks
				// the failure.
				mThreadCallback.onCallback(obj, true, Constants.FILEMOVEFAILURED);
				break;
			case Constants.FILEFAVORITE:
				// Second FILEFAVORITE call, after the null notification made at the top of this
				// method.
				mThreadCallback.onCallback((List) obj, true, Constants.FILEFAVORITE);
				break;
			case Constants.GETFILEFAVORITES:
				Util.reNameFile((ArrayList<FileItem>) obj);
				mThreadCallback.onCallback((ArrayList<FileItem>) obj, isSuccess, Constants.GETFILEFAVORITES);
				break;
			case Constants.FILEUNFAVORITE:
				mThreadCallback.onCallback((String) obj, true, Constants.FILEUNFAVORITE);
				break;
			case Constants.FILEPUBLIC:
				Util.resetFileExtension((FileItem) obj);
				mThreadCallback.onCallback((FileItem) obj, true, Constants.FILEPUBLIC);
				break;
			case Constants.FILEUNPUBLIC:
				Util.resetFileExtension((FileItem) obj);
				mThreadCallback.onCallback((FileItem) obj, true, Constants.FILEUNPUBLIC);
				break;
			case Constants.GETPUBLICFILES:
				Util.reNameFile((ArrayList<FileItem>) obj);
				mThreadCallback.onCallback((ArrayList<FileItem>) obj, isSuccess, Constants.GETPUBLICFILES);
				break;
			case Constants.GETRESOURCE:
				mThreadCallback.onCallback((HashMap) obj, isSuccess, Constants.GETRESOURCE);
				break;
			case Constants.GETRESOURCEBYPATH:
				mThreadCallback.onCallback((String) obj, isSuccess, Constants.GETRESOURCEBYPATH);
				break;
			case Constants.GETRESOURCEPDFBYPATH:
				mThreadCallback.onCallback((String) obj, isSuccess, Constants.GETRESOURCEPDFBYPATH);
				break;
			case Constants.GETFILESHARES:
				mThreadCallback.onCallback((List) obj, isSuccess, Constants.GETFILESHARES);
				break;
			case Constants.UNSHAREFILE:
				mThreadCallback.onCallback((List) obj, isSuccess, Constants.UNSHAREFILE);
				break;
			case Constants.UNSHAREFILEFAILURE:
				mThreadCallback.onCallback((String) obj, isSuccess, Constants.UNSHAREFILEFAILURE);
				break;
			case Constants.GETCHILDFILES:
				mThreadCallback.onCallback((List) obj, isSuccess, Constants.GETCHILDFILES);
				break;
			case Constants.ISCANLOOKUP:
				mThreadCallback.onCallback((String) obj, isSuccess, Constants.ISCANLOOKUP);
				break;
			case Constants.GETPRIVACYROOTFOLDERERROR:
				mThreadCallback.onCallback(obj, true, Constants.GETPRIVACYROOTFOLDERERROR);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The third format argument is the fixed value -1, placed between the file id and the token.
	 */
	public void getChildFiles(ThreadCallback listener, String fileId) {
		mThreadCallback = listener;
		mRequestAPI = new RequestAPI(mContext, "getchildfiles",
				String.format(Constants.api_getchildFiles, Constants.getWorkspaceId(),
						fileId, -1,
						Constants.currentToken), null, this);
		// 开始线程
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	/**
	 * Uses the current workspace from Constants; the overload below takes an explicit workspace id
	 * for the same template.
	 */
	public void getPrivacyRootFolder(ThreadCallback listener) {
		mThreadCallback = listener;
		mRequestAPI = new RequestAPI(mContext,"getprivacyrootfolder",String.format(Constants.api_getprivacyRootFolder, Constants.getWorkspaceId(),Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	public void getPrivacyRootFolder(String workspaceId,ThreadCallback listener) {
		mThreadCallback = listener;
		mRequestAPI = new RequestAPI(mContext,"getprivacyrootfolder",String.format(Constants.api_getprivacyRootFolder, workspaceId,Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	//获取隐私文件夹成员
	public void getPrivacyFolderChild(String fileId,ThreadCallback listener) {
		// Same template as the overload below, with the workspace id taken from
		// Constants.getWorkspaceId().
		mThreadCallback = listener;
		mRequestAPI = new RequestAPI(mContext,"getprivacyfolderchild",String.format(Constants.api_getprivacyFolderChild,Constants.getWorkspaceId(), fileId,Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	//获取隐私文件夹成员
	public void getPrivacyFolderChild(String workspaceId,String fileId,ThreadCallback listener) {
		mThreadCallback = listener;
		mRequestAPI = new RequestAPI(mContext,"getprivacyfolderchild",String.format(Constants.api_getprivacyFolderChild, workspaceId,fileId,Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	/**
	 * Same URL as getPrivacyFolderChild but with the tag "getFolderChild". It sets only the
	 * handler and leaves mThreadCallback as it was.
	 */
	public void getFolderChild(String workspaceId,String fileId,Handler handler) {
		this.handler = handler;
		mRequestAPI = new RequestAPI(mContext,"getFolderChild",String.format(Constants.api_getprivacyFolderChild, workspaceId,fileId,Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	public void getPrivacyRoot(ThreadCallback listener) {
		mThreadCallback = listener;
		// The current-workspace form; the overload below fills the same template with a
		// caller-supplied workspace id.
		mRequestAPI = new RequestAPI(mContext,"getprivacyroot",String.format(Constants.api_getPrivacyRoot, Constants.getWorkspaceId(),Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	public void getPrivacyRoot(String workspaceId,ThreadCallback listener) {
		mThreadCallback = listener;
		mRequestAPI = new RequestAPI(mContext,"getprivacyroot",String.format(Constants.api_getPrivacyRoot, workspaceId,Constants.currentToken), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 删除文件
	public void deleteFile(String fileId, ThreadCallback listener) {
		mThreadCallback = listener;

		// The response text is later parsed by the DELETEFILE branch into a map.
		mRequestAPI = new RequestAPI(mContext, "deletefile",
				String.format(Constants.api_deleteFile,
						Constants.getWorkspaceId(), fileId,
						Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 下载文件
	public void downloadFile(String fileId, ThreadCallback listener) {
		mThreadCallback = listener;

		// Uses MessageFormat with indexed placeholders for the file id and token, unlike the
		// String.format templates used by most other methods.
		mRequestAPI = new RequestAPI(mContext, "downloadfile", MessageFormat.format(
				UrlConfig.DOC_DOWNLOAD_PATH, fileId, Constants.currentToken),
				null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 文件重命名
	public void fileRename(String fileId, String fileName,
			ThreadCallback listener) {
		mThreadCallback = listener;

		// The new name is formatted into the URL as given after the workspace and file ids; the
		// FILERENAME branch resets its extension on the returned item.
		mRequestAPI = new RequestAPI(mContext, "filerename",
				String.format(Constants.api_fileRename,
						Constants.getWorkspaceId(), fileId, fileName,
						Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 创建文件夹
	public void createFolder(String parentId, String folderName,
			ThreadCallback listener) {
		mThreadCallback = listener;

		// An empty parentId selects the root-folder template, which has no parent slot. A null
		// parentId takes the else branch, where String.format writes the text "null" as the
		// parent.
		if (parentId != null && parentId.equals("")) {
			mRequestAPI = new RequestAPI(mContext, "createfolder",
					String.format(Constants.api_createRootFolder,
							Constants.getWorkspaceId(), folderName,
							Constants.currentToken), null, this);
		} else {
			mRequestAPI = new RequestAPI(mContext, "createfolder",
					String.format(Constants.api_createFolder,
							Constants.getWorkspaceId(), parentId, folderName,
							Constants.currentToken), null, this);
		}

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	public void fileMove(String fileId, String parentId,
			ThreadCallback listener) {
		mThreadCallback = listener;

		// The file id comes before the target parent id in the format arguments; the FILEMOVE
		// branch reports the result as a one-item successItems list.
		mRequestAPI = new RequestAPI(mContext, "filemove", String.format(
				Constants.api_fileMove, Constants.getWorkspaceId(), fileId,
				parentId, Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 根目录下文件上传
	public void fileRootUploading(String workspaceId, String fileName,
			long size, String modifyTime, File file, ThreadCallback listener,
			Handler handler) {
		mThreadCallback = listener;

		// Passes workspaceId where fileUploading passes parentId, both in the URL and in
		// RequestAPI's argument list; the handler and file go to RequestAPI.
		mRequestAPI = new RequestAPI(mContext, "filerootuploading",
				String.format(Constants.api_fileUploading, workspaceId,
						String.valueOf(size), fileName,
						Constants.currentToken), null, workspaceId, fileName,
				size, this, file, modifyTime, handler);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 上传文件
	public void fileUploading(String parentId, String localPath, long size,
			String modifyTime, File file, ThreadCallback listener,
			Handler handler) {
		// Sends an empty message with what 0 on the caller's thread before the upload starts, so
		// handler must be non-null.
		handler.sendEmptyMessage(0);
		mThreadCallback = listener;

		mRequestAPI = new RequestAPI(mContext, "fileuploading",
				String.format(Constants.api_fileUploading,
						Constants.getWorkspaceId(), parentId,
						String.valueOf(size), localPath,
						Constants.currentToken), null, parentId, localPath,
				size, this, file, modifyTime, handler);

		ThreadPool.getThreadPool().execute(mRequestAPI);

	}

	// 获取文档信息
	public void getDocumentQuota(ThreadCallback listener) {
		mThreadCallback = listener;

		// The result arrives as GETQUOTA and is parsed by JsonParse before forwarding.
		mRequestAPI = new RequestAPI(mContext, "getdocumentquota",
				String.format(Constants.api_getQuota,
						Constants.getWorkspaceId(), Constants.currentToken),
				null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 添加文件收藏
	public void fileFavorite(String fileIds,
			 ThreadCallback listener) {
		
		mThreadCallback = listener;

		// The same comma-free ids string goes both into the URL through MessageFormat and into the
		// body under "ids"; no token is added here.
		List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("ids", fileIds);
		mList.add(mMap);

		mRequestAPI = new RequestAPI(mContext, "filefavorite",
				MessageFormat.format(UrlConfig.DOC_FAVOURATE_URL,
						fileIds), mList, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 取消文件收藏
	public void fileUnFavorite(String fileId,ThreadCallback listener) {
		
		mThreadCallback = listener;

		List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("fileId", fileId);
		// toJson runs while the map holds only fileId, so the "json" entry carries just that field
		// and not itself.
		mMap.put("json", FastJsonUtils.toJson(mMap));
		mList.add(mMap);

		mRequestAPI = new RequestAPI(mContext, "fileunfavorite", String.format(
				Constants.api_fileunFavorite, fileId, Constants.currentToken),
				mList, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 获取文件收藏夹信息
	public void getFileFavorites(ThreadCallback listener) {
		mThreadCallback = listener;
		// The favourites list has its names run through Util.reNameFile in the GETFILEFAVORITES
		// branch.
		mRequestAPI = new RequestAPI(mContext, "getfilefavorites",
				String.format(Constants.api_getFileFavorite,
						Constants.getWorkspaceId(), Constants.currentToken),
				null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 共享列表
	public void getFileshares(ThreadCallback listener) {
		mThreadCallback = listener;

		// Fills the share-list template with the workspace id and token only.
		mRequestAPI = new RequestAPI(mContext, "getfileshares", String.format(
				Constants.api_filesharelist, Constants.getWorkspaceId(),
				Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 文件公开
	public void publicFile(String fileId, ThreadCallback listener) {
		mThreadCallback = listener;

		// The returned item has its extension reset in the FILEPUBLIC branch before forwarding.
		mRequestAPI = new RequestAPI(mContext, "publicfile", String.format(
				Constants.api_filePublic, Constants.getWorkspaceId(), fileId,
				Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);

	}

	// 文件取消公开
	public void fileUnPublic(String fileId, ThreadCallback listener) {
		mThreadCallback = listener;

		// Mirror of publicFile with the unpublic template; its result goes through the
		// FILEUNPUBLIC branch.
		mRequestAPI = new RequestAPI(mContext, "fileunpublic", String.format(
				Constants.api_fileUnPublic, Constants.getWorkspaceId(), fileId,
				Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 公开文件
	public void getPublicFiles(ThreadCallback listener) {
		mThreadCallback = listener;

		// The list goes through Util.reNameFile in the GETPUBLICFILES branch.
		mRequestAPI = new RequestAPI(mContext, "getpublicfiles", String.format(
				Constants.api_getPublicFiles, Constants.getWorkspaceId(),
				Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 获取资源
	public void getResource(String childId, ThreadCallback listener) {
		mThreadCallback = listener;

		// childId fills the file slot of the resource template; the GETRESOURCE branch forwards
		// the result as a HashMap.
		mRequestAPI = new RequestAPI(mContext, "getresource", String.format(
				Constants.api_getResource, Constants.getWorkspaceId(), childId,
				Constants.currentToken), null, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 获取图纸资源
	public void getResourceByPath(String parentId, String action,
			String localPath, ThreadCallback listener) {
		mThreadCallback = listener;

		// parentId and localPath are also passed to RequestAPI, after the callback, besides
		// appearing in the URL.
		mRequestAPI = new RequestAPI(mContext, "getresourcebypath",String.format(Constants.api_getResourceBypath, Constants.getWorkspaceId(), parentId, action, Constants.currentToken), null, this, parentId, localPath);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 获取图纸资源pdf格式
	public void getResourcePDFByPath(String parentId, String action,
			String localPath, ThreadCallback listener) {
		mThreadCallback = listener;

		// Identical URL and extra arguments to getResourceByPath; only the tag string differs.
		mRequestAPI = new RequestAPI(mContext, "getresourcepdfbypath",
				String.format(Constants.api_getResourceBypath,
						Constants.getWorkspaceId(), parentId, action,
						Constants.currentToken), null, this, parentId, localPath);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	public void  createFileShare(List<Map<String,String>> list,String workspaceId,ThreadCallback listener){
		this.mThreadCallback = listener;
		// For workspace "w1" this gives base_URL followed by "w1/shares"; no token is added, and
		// the caller's list is the body.
		String createShareUrl = base_URL + workspaceId + "/shares";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "createfilesshare", createShareUrl, list, this));
	}
	
	public void unShareFile(String fileId, ThreadCallback listener) {
		mThreadCallback = listener;

		List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("id", fileId);
		mMap.put("workspaceId", Constants.getWorkspaceId());
		// The JSON is built from id and workspaceId before the "json" key is added, so it holds
		// those two fields only.
		mMap.put("json", FastJsonUtils.toJson(mMap));
		mList.add(mMap);

		mRequestAPI = new RequestAPI(mContext, "unfileshare", String.format(
				Constants.api_unshare, Constants.currentToken), mList, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * Joins each entry as "key":"value", and then cuts at the last comma. For {name=abc} it builds
	 * {"name":"abc", and trims to {"name":"abc"}. Keys and values go in verbatim and in HashMap
	 * order. An empty map has no comma, so lastIndexOf gives -1 and substring throws.
	 */
	public static String hashMapToJson(Map<String, String> map) {
		String string = "{";
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry pairs = (Map.Entry) it.next();
			string += "\"" + pairs.getKey() + "\":";
			string += "\"" + pairs.getValue() + "\",";
		}
		
		int commaIndex = string.lastIndexOf(",");
		string = string.substring(0, commaIndex);
		string += "}";
		return string;
	}

	public void searchFile(String searchName, ThreadCallback listener) {
		mThreadCallback = listener;

		List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		Map<String, String> mMap = new HashMap<String, String>();
		List<String> mResult = new ArrayList<String>();
		mResult.add("jpg");
		mResult.add("dwg");
		mResult.add("pdf");
		mResult.add("ppt");
		mResult.add("pptx");
		mResult.add("doc");
		mResult.add("docx");
		mResult.add("xlsx");
		mResult.add("rvt");
		mResult.add("GZB4");
		mResult.add("gbq4");
		mResult.add("gtb4");
		mResult.add("gbg9");
		mResult.add("gpb9");
		mResult.add("gpe9");
		mResult.add("gbq4");
		mResult.add("gcl10");
		mResult.add("guc");
		mResult.add("tmt");
		mResult.add("rfa");
		mResult.add("rte");
		mResult.add("ifc");
		mResult.add("nwd");
		mResult.add("dwf");
		mResult.add("fbx");
		mResult.add("3ds");
		mResult.add("dxf");
		mResult.add("model");
		mResult.add("session");
		mResult.add("exp");
		mResult.add("dlv3");
		mResult.add("CATPart");
		mResult.add("CATProduct");
		mResult.add("cgr");
		mResult.add("dgn");
		mResult.add("prp");
		mResult.add("prw");
		mResult.add("prt");
		mResult.add("sldprt");
		mResult.add("asm");
		mResult.add("sldasm");
		mResult.add("ipt");
		mResult.add("nwc");
		mResult.add("iam");
		mResult.add("ipj");
		mResult.add("g");
		mResult.add("neu");
		mResult.add("igs");
		mResult.add("iges");
		mResult.add("stp");
		mResult.add("step");
		mResult.add("stl");
		mResult.add("sat");
		mResult.add("skp");
		mMap.put("name", searchName);
		// At this point the map holds only name, so the body JSON is {"name":"..."}, built by
		// hashMapToJson.
		mMap.put("json", hashMapToJson(mMap));
		
		mList.add(mMap);
		// MessageFormat fills only the workspace id; no token is passed in this URL.
		mRequestAPI = new RequestAPI(mContext, "searchfile", MessageFormat
				.format(Constants.api_queryFile, Constants.getWorkspaceId()),
				mList, this);

		ThreadPool.getThreadPool().execute(mRequestAPI);

	}

	public void isCanLookup(String fileid, ThreadCallback listener) {
		mThreadCallback = listener;
		// The URL carries the file id, the fixed "1", and the device's total and free memory from
		// Util; the result comes back as ISCANLOOKUP and is forwarded as a String.
		mRequestAPI = new RequestAPI(mContext, "isCanLookup",
				String.format(Constants.api_iscanlookup, fileid,
						"1", Util.getTotalMemory(),
						Util.getFreeMemory(mContext)), null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
}
