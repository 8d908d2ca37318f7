/*
 * Builds request URLs for problems, their comments and activity feeds in the current workspace,
 * and hands each request to a RequestAPI job on the shared thread pool. Each request method first
 * stores the caller's ThreadCallback in mThreadCallback and passes this object to RequestAPI as
 * its callback. Replies come back through onCallback, which switches on the int action code,
 * parses the JSON text into beans and passes the parsed value to the callback that was stored
 * last. onCallback passes nothing on when result is null or status is false. The workspace id is
 * read from Constants.getWorkspaceId() each time a URL is built.
 */
package com.gardevik.cp.service;

import android.content.Context;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.CoordinateAxis;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.bean.Period;
import com.gardevik.cp.bean.ProblemBeans;
import com.gardevik.cp.bean.TaskAttachmentBean;
import com.gardevik.cp.bean.TaskCommentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProblemService implements ThreadCallback{
	/**
	 * Only getProblemList uses this prefix; the other field endpoints spell out the same text
	 * inline, so a host change must touch each of them.
	 */
	private final String base_URL = "https://api.cloudsite.example/field/";
	private Context mContext;
	/**
	 * All requests share this field and each request method overwrites it, so with two requests in
	 * flight both replies reach the callback from the later call.
	 */
	private ThreadCallback mThreadCallback;
	public ProblemService(Context context){
		this.mContext = context;
	}
	
	/**
	 * 获取问题清单
	 * @param sceneId
	 * @param problemId
	 * @param pageSize
	 * @param threadCallback
	 */
	public void getProblemList(String sceneId,String problemId,int pageSize,ThreadCallback threadCallback){
		this.mThreadCallback = threadCallback;
		String urlString = base_URL + Constants.getWorkspaceId() + "/problem?";
		// startProblemId is added only for a non-blank id: "p9", page size 20 and scene "s1" give
		// problem?startProblemId=p9&pageSize=20&sceneId=s1, while null gives
		// problem?pageSize=20&sceneId=s1.
		if(problemId != null && !problemId.trim().equals("")){
			urlString = urlString + "startProblemId=" + problemId + "&";
		}
		urlString = urlString + "pageSize=" + pageSize + "&sceneId=" + sceneId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getProblemList", urlString, null, this));
	}
	
	/**
	 * 获取问题动态
	 * @param problemId
	 * @param afterFeedId
	 * @param count
	 * @param threadCallback
	 */
	public void getProblemDynamic(String problemId,String afterFeedId,int count,ThreadCallback threadCallback){
		this.mThreadCallback = threadCallback;
		// The activity feed sits under the workspace/task path, not under field/problem like the
		// list and detail calls.
		String urlString = "https://api.cloudsite.example/workspace/" + Constants.getWorkspaceId() + "/task/" + problemId + "/activity?afterActivity=" + afterFeedId + "&count=50";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getProblemDynamic", urlString, null, this));
	}
	
	/**
	 * 获取问题基本信息
	 * @param taskId
	 * @param threadCallback
	 */
	public void getProblemBasic(String taskId,ThreadCallback threadCallback){
		this.mThreadCallback = threadCallback;
		// This builds the same URL as deleteProblem; the two calls differ only in the action name
		// handed to RequestAPI.
		String urlString = "https://api.cloudsite.example/field/";
		urlString+=Constants.getWorkspaceId();
		urlString+="/problem/";
		urlString+=taskId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getProblemBasic", urlString, null, this));
	}
	
	/**
	 * 修改问题
	 * @param problemId
	 * @param mapList
	 * @param threadCallback
	 */
	public void editProblem(String problemId,List<Map<String, String>> mapList,ThreadCallback threadCallback){
		this.mThreadCallback = threadCallback;
		String urlString = "https://api.cloudsite.example/workspace/" + Constants.getWorkspaceId() + "/task/" + problemId;
		// mapList goes to RequestAPI as the request data; the read-only calls pass null there
		// instead.
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "editProblem", urlString, mapList, this));
	}
	
	/**
	 * 获取问题评论
	 * @param problemId
	 * @param pageCount
	 * @param pageIndex
	 * @param threadCallback
	 */
	public void getProblemComment(String problemId,int pageCount,int pageIndex,ThreadCallback threadCallback){
		this.mThreadCallback = threadCallback;
		String urlString = "https://api.cloudsite.example/workspace/" + Constants.getWorkspaceId() + "/task/" + problemId + "/comment?pageCount=" + pageCount + "&page=" + pageIndex;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getProblemComment", urlString, null, this));
	}
	
	/**
	 * 添加问题回复
	 * @param taskId
	 * @param mapList
	 * @param threadCallback
	 */
	public void sendTaskComment(String taskId,List<Map<String, String>> mapList,ThreadCallback threadCallback){
		this.mThreadCallback = threadCallback;
		String urlString = "https://api.cloudsite.example/workspace/" + Constants.getWorkspaceId() + "/task/" + taskId + "/comment";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "sendProblemComment", urlString, mapList, this));
	}
	
	/**
	 * 删除问题
	 * @param problemId
	 * @param callback
	 */
	public void deleteProblem(String problemId,ThreadCallback callback){
		this.mThreadCallback = callback;
		String urlString = "https://api.cloudsite.example/field/";
		urlString+=Constants.getWorkspaceId();
		urlString+="/problem/";
		urlString+=problemId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "deleteProblem", urlString, null, this));
	}
	
	public void deleteAttachment(String problemId,String resourceId,ThreadCallback callback){
		this.mThreadCallback = callback;
		String urlString = "https://api.cloudsite.example/field/";
		urlString+=Constants.getWorkspaceId();
		urlString+="/problem/";
		urlString+=problemId;
		// For example, problem "p9" and resource "r3" give .../problem/p9/resource/r3.
		urlString+="/resource/";
		urlString+=resourceId;
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "deleteAttachment", urlString, null, this));
		
	}
	
	public void createProblem(List<Map<String,String>> mapList,ThreadCallback callback){
		this.mThreadCallback = callback;
		String urlString = "https://api.cloudsite.example/field/";
		urlString+=Constants.getWorkspaceId();
		// No id is appended here; the id of the new problem comes back in the reply.
		urlString+="/problem";
		ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "createProblem", urlString, mapList, this));
	}

	@Override
	public void onCallback(Object result, boolean status, int action){
		// A failed or null reply is dropped here, so the caller gets no callback for it; each
		// branch below handles its own parse failures.
		if(result != null && status){
			switch (action){
				
			case Constants.CREATEPROBLEM:
				//获取新创建问题的ID
				try{
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					// An empty body makes more() false, and then no callback is made at all.
					if(jsonTokener.more()){
						JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
						String newProblemId = jsonObject.getString("id");
						mThreadCallback.onCallback(newProblemId, true, Constants.CREATEPROBLEM);
					}
				}catch(Exception e){
					// status is always true at this point because of the outer check, so a null id
					// is the only failure signal the caller sees.
					mThreadCallback.onCallback(null, status, Constants.CREATEPROBLEM);
					e.printStackTrace();
				}
				break;
			case Constants.GETPROBLEMLIST:
				//获取问题列表
				List<ProblemBeans> list = new ArrayList<ProblemBeans>();
				// list is declared before the try, so the catch can pass on the items parsed
				// before a failure; status stays true either way.
				try{
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					if(jsonTokener.more()){
						JSONObject obj = (JSONObject) jsonTokener.nextValue();
						// The reply must be an object whose problemlist array holds the items; a
						// bare array fails the cast, and the catch then sends an empty list.
						JSONArray problemlist = obj.getJSONArray("problemlist");
						int length = problemlist.length();
						for (int i = 0; i < length; i++) {
							JSONObject problemObj = problemlist.getJSONObject(i);
							ProblemBeans problem = new ProblemBeans();
							problem.setId(problemObj.getString("id"));
							problem.setDescption(problemObj.getString("description"));
							problem.setProblemCreateTime(problemObj.getString("createTime"));
							problem.setProblemEndTime(problemObj.getString("endTime"));
							// Creator, scene and coordinates each sit in their own try, so an item
							// without them is still listed. The User is created before its fields
							// are read, so a missing field such as mobile still attaches a partly
							// filled creator.
							User creator = null;
							try{
								JSONObject creatorObj = problemObj.getJSONObject("creator");
								creator = new User();
								creator.setId(creatorObj.getString("id"));
								creator.setDisplayName(creatorObj.getString("displayName"));
								creator.setName(creatorObj.getString("userName"));
								creator.setEmail(creatorObj.getString("email"));
								creator.setMobile(creatorObj.getString("mobile"));
							}catch(Exception e){
								e.printStackTrace();
							}
							if(creator != null){
								problem.setCreator(creator);
							}
							
							try{
								// Both setters run only after id and name are read, so the scene
								// fields are set together or not at all.
								JSONObject bFileIdObj = problemObj.getJSONObject("scene");
								String bFileId = bFileIdObj.getString("id");
								String bFileName = bFileIdObj.getString("name");
								problem.setBluePrintFileId(bFileId);
								problem.setBluePrintName(bFileName);
							}catch(Exception e){
								e.printStackTrace();
							}
							
							
							CoordinateAxis coordinateAxis = null;
							try{
								JSONObject coordinateAxisObj = problemObj.getJSONObject("coordinateAxis");
								coordinateAxis = new CoordinateAxis();
								coordinateAxis.setPage(coordinateAxisObj.getInt("page"));
								// getDouble followed by String.valueOf turns 12 into "12.0",
								// unlike the detail branch, which keeps the JSON text.
								coordinateAxis.setLocationX(String.valueOf(coordinateAxisObj.getDouble("x")));
								coordinateAxis.setLocationY(String.valueOf(coordinateAxisObj.getDouble("y")));
							}catch(Exception e){
								e.printStackTrace();
							}
							if(coordinateAxis != null){
								problem.setCoordinateAxis(coordinateAxis);
							}
							// priority and thumbnailUrl are required. If either is missing, the
							// outer catch ends the loop and sends only the items parsed before
							// this one.
							problem.setPriority(String.valueOf(problemObj.getInt("priority")));
							String thumbnailUrl = problemObj.getString("thumbnailUrl");
							if(thumbnailUrl != null && !thumbnailUrl.trim().equals("")){
								if(!thumbnailUrl.startsWith("http://") && !thumbnailUrl.startsWith("https://")){
									thumbnailUrl = "http://" + thumbnailUrl;
								}
								problem.setThumbnailUrl(thumbnailUrl);
							}
							list.add(problem);
						}
					}
					mThreadCallback.onCallback(list, true, Constants.GETPROBLEMLIST);
				}catch(Exception e){
					mThreadCallback.onCallback(list, true, Constants.GETPROBLEMLIST);
					e.printStackTrace();
				}
				break;
			case Constants.GETPROBLEMBASIC:
				//获取问题详细信息
				ProblemBeans problemDetail = null;
				// Missing text fields, executor, scene, priority, status, privacy or attachment
				// throw to the outer catch, which sends null. Creator, coordinates and phaselist
				// are optional. An empty body also sends null, still with status true.
				try {
					List<User> excutorList = new ArrayList<User>();
					List<TaskAttachmentBean> attachmentList = new ArrayList<TaskAttachmentBean>();
					List<Period> periodList = new ArrayList<Period>();
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					if(jsonTokener.more()){
						JSONObject jb = (JSONObject)jsonTokener.nextValue();
						problemDetail = new ProblemBeans();
						problemDetail.setId(jb.getString("id"));
						problemDetail.setDescption(jb.getString("description"));
						problemDetail.setProblemCreateTime(jb.getString("createTime"));
						problemDetail.setProblemEndTime(jb.getString("endTime"));
						User creator = null;
						try{
							// phaseId is read first inside the creator block, so a missing phaseId
							// also leaves the creator unset.
							problemDetail.setPhaseId(jb.getString("phaseId"));
							JSONObject creatorJb = jb.getJSONObject("creator");
							creator = new User();
							creator.setId(creatorJb.getString("id"));
							creator.setDisplayName(creatorJb.getString("displayName"));
							creator.setName(creatorJb.getString("userName"));
							creator.setEmail(creatorJb.getString("email"));
							creator.setMobile(creatorJb.getString("mobile"));
						}catch(Exception e){
							e.printStackTrace();
						}
						if(creator != null){
							problemDetail.setCreator(creator);
						}
						
						
						JSONArray excutorJb = jb.getJSONArray("executor");
						for (int i = 0; i < excutorJb.length(); i++) {
							User excutor = new User();
							excutor.setId(excutorJb.getJSONObject(i).getString("id"));
							excutor.setDisplayName(excutorJb.getJSONObject(i).getString("displayName"));
							excutor.setName(excutorJb.getJSONObject(i).getString("userName"));
							excutor.setEmail(excutorJb.getJSONObject(i).getString("email"));
							excutor.setMobile(excutorJb.getJSONObject(i).getString("mobile"));
							excutorList.add(excutor);
						}
						problemDetail.setExecutorList(excutorList);
						JSONObject scene =jb.getJSONObject("scene");
						problemDetail.setBluePrintFileId(scene.getString("id"));
						problemDetail.setBluePrintName(scene.getString("name"));
						
						
						
						CoordinateAxis coordinateAxis = null;
						try{
							JSONObject coordinateAxisObj = jb.getJSONObject("coordinateAxis");
							coordinateAxis = new CoordinateAxis();
							coordinateAxis.setPage(coordinateAxisObj.getInt("page"));
							// x and y are read as text, so 12 stays "12" and 12.7 stays "12.7".
							coordinateAxis.setLocationX(coordinateAxisObj.getString("x"));
							coordinateAxis.setLocationY(coordinateAxisObj.getString("y"));
						}catch(Exception e){
							e.printStackTrace();
						}
						if(coordinateAxis != null){
							problemDetail.setCoordinateAxis(coordinateAxis);
						}
						
						
						
						problemDetail.setPriority(String.valueOf(jb.getInt("priority")));
						problemDetail.setState(jb.getInt("status"));
						// 0 maps to not private; any other number, such as 1 or 2, maps to
						// private.
						if(jb.getInt("privacy") == 0){
							problemDetail.setPrivacy(false);
						}else{
							problemDetail.setPrivacy(true);
						}
						JSONArray filesJb = jb.getJSONArray("attachment");
						for (int i = 0; i < filesJb.length(); i++) {
							TaskAttachmentBean att = new TaskAttachmentBean();
							att.setId(filesJb.getJSONObject(i).getString("id"));
							att.setSize(filesJb.getJSONObject(i).getString("size"));
							att.setName(filesJb.getJSONObject(i).getString("name"));
							att.setDownloadUrl(filesJb.getJSONObject(i).getString("downloadUrl"));
							att.setThumbnailUrl(filesJb.getJSONObject(i).getString("thumbnailUrl"));
							attachmentList.add(att);
						}
						problemDetail.setAttachments(attachmentList);
						
						try{
							JSONArray phaseListJson = jb.getJSONArray("phaselist");
							for (int i = 0; i < phaseListJson.length(); i++) {
								// Only id and name come from the JSON; the third Period argument
								// is always an empty string.
								Period period = new Period(phaseListJson.getJSONObject(i).getString("id"),
										phaseListJson.getJSONObject(i).getString("name"), "");
								periodList.add(period);
							}
							problemDetail.setPeriodList(periodList);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					mThreadCallback.onCallback(problemDetail, true, Constants.GETPROBLEMBASIC);
				} catch (Exception e1) {
					mThreadCallback.onCallback(null, true, Constants.GETPROBLEMBASIC);
					e1.printStackTrace();
				}
				break;
			case Constants.EDITPROBLEM:
				//解析问题基本信息
				try {
					// Every field is required here, unlike the detail branch, and the phase id
					// comes from a nested phase object rather than a flat phaseId.
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					ProblemBeans problem = null;
					if(jsonTokener.more()){
						JSONObject jb = (JSONObject)jsonTokener.nextValue();
						problem = new ProblemBeans();
						problem.setId(jb.getString("id"));
						problem.setDescption(jb.getString("description"));
						problem.setProblemCreateTime(jb.getString("createTime"));
						problem.setProblemEndTime(jb.getString("endTime"));
						problem.setPhaseId(jb.getJSONObject("phase").getString("id"));
						JSONObject creatorJb = jb.getJSONObject("creator");
						User creator = new User();
						creator.setId(creatorJb.getString("id"));
						creator.setDisplayName(creatorJb.getString("displayName"));
						creator.setName(creatorJb.getString("userName"));
						creator.setEmail(creatorJb.getString("email"));
						creator.setMobile(creatorJb.getString("mobile"));
						problem.setCreator(creator);
						problem.setPriority(String.valueOf(jb.getInt("priority")));
						problem.setState(jb.getInt("status"));
						if(jb.getInt("privacy") == 0){
							problem.setPrivacy(false);
						}else{
							problem.setPrivacy(true);
						}
					}
					// Success and failure both report status true, so the receiver tells them
					// apart by type: a ProblemBeans or a message String.
					mThreadCallback.onCallback(problem, true, Constants.EDITPROBLEM);
				} catch (Exception e) {
					e.printStackTrace();
					try{
						// The same body is parsed again for a server errorMessage. If that key is
						// absent, getString throws and the inner catch sends the generic
						// tasktodo_text2 text.
						JSONTokener jsonTokener = new JSONTokener(result.toString());
						if(jsonTokener.more()){
							JSONObject jb = (JSONObject)jsonTokener.nextValue();
							String errorMessage = jb.getString("errorMessage");
							if(errorMessage!=null){
								mThreadCallback.onCallback(errorMessage, true, Constants.EDITPROBLEM);
							}else{
								mThreadCallback.onCallback(mContext.getString(R.string.tasktodo_text2), true, Constants.EDITPROBLEM);
							}
						}
					}catch(Exception e1){
						e1.printStackTrace();
						mThreadCallback.onCallback(mContext.getString(R.string.tasktodo_text2), true, Constants.EDITPROBLEM);
					}
				}
				break;
			case Constants.GETPROBLEMDYNAMIC:
				//获取问题动态
				List<DynamicBean> dynamics = new ArrayList<DynamicBean>();
				try {
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					if(jsonTokener.more()){
						// The feed reply must be a top-level array; an object fails the cast and
						// lands in the catch.
						JSONArray array = (JSONArray) jsonTokener.nextValue();
						int size = array.length();
						for(int i=0;i<size;i++){
							JSONObject json = array.getJSONObject(i);
							DynamicBean bean = new DynamicBean();
							bean.setId(json.getString("id"));
							bean.setName(json.getString("activityName"));
							bean.setType(json.getString("activityType"));
							bean.setActorId(json.getString("actorId"));
							// The avatar URL is built from the actor id, so actor "u7" gives
							// .../avatar/show/u7/120.
							bean.setImageUrl("https://account.cloudsite.example/avatar/show/" + bean.getActorId() + "/120");
							bean.setActorName(json.getString("actorName"));
							bean.setReceivers(json.getString("receivers"));
							JSONObject item = json.getJSONObject("item");
							bean.setItemId(item.getString("itemId"));
							bean.setItemName(item.getString("itemName"));
							bean.setItemType(item.getString("itemType"));
							bean.setDisplayContent(json.getString("displayContent"));
							bean.setPlainDisplayContent(json.getString("plainDisplayContent"));
							bean.setPublishTime(json.getString("publishTime"));
							bean.setCreateTime(json.getString("createTime"));
							dynamics.add(bean);
						}
					}
					mThreadCallback.onCallback(dynamics, true, Constants.GETPROBLEMDYNAMIC);
				} catch (Exception e) {
					// This is the only branch that reports status false after a parse failure; the
					// list and comment branches keep it true.
					mThreadCallback.onCallback(null, false, Constants.GETPROBLEMDYNAMIC);
					e.printStackTrace();
				}
				break;
			case Constants.GETPROBLEMCOMMENT:
				//获取问题评论列表
				List<TaskCommentBean> commentBeans = new ArrayList<TaskCommentBean>();
				try {
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					if(jsonTokener.more()){
						// Comments also arrive as a top-level array, one object per comment, each
						// with a nested creator.
						JSONArray array = (JSONArray) jsonTokener.nextValue();
						int size = array.length();
						for(int i=0;i<size;i++){
							JSONObject json = array.getJSONObject(i);
							JSONObject creator = json.getJSONObject("creator");
							// Constructor order is id, userName, displayName, email, mobile, which
							// differs from the JSON's displayName-first order used by the setters
							// above.
							User user = new User(creator.getString("id")
									,creator.getString("userName")
									,creator.getString("displayName")
									,creator.getString("email")
									,creator.getString("mobile")
									);
							user.setImageUrl("https://account.cloudsite.example/avatar/show/" + creator.getString("id") + "/120");
							TaskCommentBean bean = new TaskCommentBean(json.getString("id"), json.getString("content"), json.getString("createTime"), user);
							commentBeans.add(bean);
						}
					}
					mThreadCallback.onCallback(commentBeans, true, Constants.GETPROBLEMCOMMENT);
				} catch (Exception e) {
					mThreadCallback.onCallback(null, true, Constants.GETPROBLEMCOMMENT);
					e.printStackTrace();
				}
				break;
			case Constants.SENDPROBLEMCOMMENT:
				//添加问题评论
				try {
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					TaskCommentBean bean = null;
					if(jsonTokener.more()){
						JSONObject json = (JSONObject) jsonTokener.nextValue();
						JSONObject creator = json.getJSONObject("creator");
						User user = new User(creator.getString("id")
								,creator.getString("userName")
								,creator.getString("displayName")
								,creator.getString("email")
								,creator.getString("mobile")
								);
						user.setImageUrl("https://account.cloudsite.example/avatar/show/" + creator.getString("id") + "/120");
						bean = new TaskCommentBean(json.getString("id"), json.getString("content"), json.getString("createTime"), user);
					}
					// This follows the same status-true rule as editing: a TaskCommentBean on
					// success and a message String on failure.
					mThreadCallback.onCallback(bean, true, Constants.SENDPROBLEMCOMMENT);
				} catch (Exception e) {
					e.printStackTrace();
					try{
						JSONTokener jsonTokener = new JSONTokener(result.toString());
						if(jsonTokener.more()){
							JSONObject jb = (JSONObject)jsonTokener.nextValue();
							String errorMessage = jb.getString("errorMessage");
							if(errorMessage!=null){
								mThreadCallback.onCallback(errorMessage, true, Constants.SENDPROBLEMCOMMENT);
							}else{
								mThreadCallback.onCallback(mContext.getString(R.string.taskcomment_text3), true, Constants.SENDPROBLEMCOMMENT);
							}
						}
					}catch(Exception e1){
						e1.printStackTrace();
						mThreadCallback.onCallback(mContext.getString(R.string.taskcomment_text3), true, Constants.SENDPROBLEMCOMMENT);
					}
				}
				break;
			case Constants.DELETEPROBLEM:
				try {
					// The raw reply is passed on unparsed, so the caller must read the delete
					// result itself.
					mThreadCallback.onCallback(result, true, Constants.DELETEPROBLEM);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case Constants.DELETEPROBLEMATTACHMENT:
				try {
					JSONTokener jsonTokener = new JSONTokener(result.toString());
					if(jsonTokener.more()){
						JSONObject jb = (JSONObject)jsonTokener.nextValue();
						String resultStr = jb.getString("result");
						// The match ignores case. Any other result, such as "fail", sends nothing;
						// only a parse failure sends the problemdetail_text2 message.
						if("success".equalsIgnoreCase(resultStr)){
							mThreadCallback.onCallback(mContext.getString(R.string.problemdetail_text1), true, Constants.DELETEPROBLEMATTACHMENT);
						}
					}
				} catch (Exception e) {
					mThreadCallback.onCallback(mContext.getString(R.string.problemdetail_text2), true, Constants.DELETEPROBLEMATTACHMENT);
					e.printStackTrace();
				}
				break;
			}
		}
	}

}
