/*
 * Client for the messaging API: inbox and outbox listing, counts, read and delete state changes,
 * sending messages, device binding and workspace action links. Requests run as RequestAPI tasks on
 * the shared ThreadPool with this service as callback. Methods taking a Handler use the
 * "commonMethod" request form with an explicit HTTP verb, and their result is posted as a Message
 * to the handler field. Methods taking a ThreadCallback use named request forms and their result
 * is forwarded to the mThreadCallback field. Each call overwrites its field, so overlapping calls
 * of one style share the latest target; request bodies are hand-built JSON strings under a "json"
 * key in a one-map list.
 */
package com.gardevik.cp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageService implements ThreadCallback {

	private Context mContext;
	/**
	 * Target for the Message results of the Handler-style methods; onCallback sends to it only for
	 * Constants.COMMONMETHOD replies.
	 */
	private Handler handler;
	public MessageService(Context context){
		this.mContext = context;
	}
	/**
	 * Most URLs are this base plus inbox/ or outbox/ and Constants.currentUserId, so that id must
	 * be set before any call.
	 */
	private final String base_url = "https://express.service.example/api/";
	/**
	 * 消息类型： 1:内部消息， 2:待办事宜，3：最新公告，4：所有消息
	 * @param type
	 * @param handler
	 */
	public void getMessageType(int type, Handler handler) {
		this.handler = handler;
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/service/count?s=" + type;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"GET", url , true, null,this));
	}

	/**
	 * 消息类型： 1:内部消息， 2:待办事宜，3：最新公告，4：所有消息
	 * 获取最新消息
	 * @param serviceId
	 * @param handler
	 */
	public void getLatestMessage(String serviceId, Handler handler) {
		this.handler = handler;
		String url = base_url +  "inbox/"+ Constants.currentUserId
				+ "/service/"+serviceId+"/message/latest";
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"GET", url , true, null,this));
	}
	
	/**
	 * @param serviceId
	 * @param action
	 * @param handler
	 */
	public void markMsgTypeReaded(String serviceId,String action, Handler handler) {
		this.handler = handler;
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/service/" + serviceId + "/message?action="+action;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod", "POST",
						url , true, null,this));
	}

	/**
	 * 获取某一个分类下指定数量的消息列表 messagetype
	 * c=1：内部消息 c=2：待办事宜 c=3：最新公告 c=4：全部消息
	 */
	public void getMessageList(String messageType,int pageIndex,int pageSize,int filter,Handler handler) {
		this.handler = handler;
		// Query keys are p for page index, l for page size, q for the numeric filter and c for the
		// category; pageIndex 2, pageSize 20, filter 0 and type "1" give
		// .../message?p=2&l=20&q=0&c=1.
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/message?p=" + pageIndex + "&l=" + pageSize+"&q="+filter+"&c="+messageType;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod", "GET", url ,false,
						null, this));
	}

	

	public void getOutboxMessageList(String messageType, int pageIndex,
			int pageSize, int filter, Handler handler) {
		this.handler = handler;
		// Same query layout as getMessageList, but under outbox/ for the current user.
		String url = base_url + "outbox/" + Constants.currentUserId
				+ "/message?p=" + pageIndex + "&l=" + pageSize + "&q="+filter+"&c="+messageType;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod", "GET", url ,false,
						null, this));
	}
	
	/**
	 * 更新一条消息的状态 M:markread可以标记已读，D:delete可以删除
	 *
	 * @param messageId
	 * @param action
	 *            M:标记已读 D：删除
	 * @param handler
	 */
	public void markMsgReaded(String messageId, String action,
			Handler handler) {
		this.handler = handler;
		// The single-message form puts the id in the path, while markMsgBatchReaded and
		// deleteBatchMsg pass ids in the mid query parameter.
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/message/" + messageId + "?action=" + action;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"POST", url , false, null, this));
	}

	/**
	 * 批量标记一些消息为已读或未读
	 *
	 * @param messageId
	 * @param action
	 * @param handler
	 */
	public void markMsgBatchReaded(String messageId, String action,
			Handler handler) {
		this.handler = handler;
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/message?mid=" + messageId + "&action=" + action;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"POST", url , true, null, this));
	}
	
	/**
	 * 删除消息
	 *
	 * @param messageId
	 * @param handler
	 */
	public void deleteMsg(String messageId,
			Handler handler) {
		this.handler = handler;
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/message/" + messageId;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"DELETE", url  , false, null, this));
	}
	
	/**
	 * 批量删除消息
	 *
	 * @param messageId
	 * @param handler
	 */
	public void deleteBatchMsg(String messageId,
			Handler handler) {
		this.handler = handler;
		String url = base_url + "inbox/" + Constants.currentUserId
				+ "/message?mid=" + messageId;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"DELETE", url  , false, null, this));
	}

	public void deleteBatchOutboxMsg(String messageId, Handler handler) {
		this.handler = handler;
		String url = base_url + "outbox/" + Constants.currentUserId
				+ "/message?mid=" + messageId;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"DELETE", url  , false, null, this));
	}

	public void deleteOutboxMsg(String messageId, Handler handler) {
		this.handler = handler;
		String url = base_url + "outbox/" + Constants.currentUserId
				+ "/message/" + messageId;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"DELETE", url  , false, null, this));
	}
	
	/**
	 * 获取某一条消息的详细信息(由于返回的消息内容可能被格式化，无法直接显示，建议先获取content单独显示)
	 * GET提交 返回json列表
	 * @param userId 用户的ID
	 * @param messageId 消息的ID
	 * @param handler 回调的handler
	 */
	public void getMsgDetails(String userId, String messageId, Handler handler) {
		this.handler = handler;
		// The inbox path follows the userId argument, not Constants.currentUserId as elsewhere.
		String url = base_url + "inbox/" + userId + "/message/" + messageId;
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod",
						"GET", url, false,null, this));
	}

	/**
	 * 发送一条消息到一个用户或一个用户组
	 *
	 * @param params
	 * @param handler
	 */
	public void sendMessage(List<Map<String, String>> params, Handler handler) {
		this.handler = handler;
		String url = base_url + "outbox/" + Constants.currentUserId
				+ "/message";
		ThreadPool.getThreadPool().execute(
				new RequestAPI(mContext, "commonMethod", "POST",
						url, false,params, this));
	}

	/**
	 * 工作台消息相关的action
	 */
	public void actionWorkspaceMsg(String url,String method,List<Map<String, String>> params, Handler handler){
		this.handler = handler;
		// The verb match is exact and case-sensitive: only "delete" and "PUT" send a request, and
		// any other method string sends nothing, so the handler then gets no message. The url is
		// used as given, not built on base_url.
		if ("delete".equals(method)) {
			ThreadPool.getThreadPool().execute(
					new RequestAPI(mContext, "commonMethod", "DELETE", url,
							true, null, this));
		}
		if ("PUT".equals(method)) {
			ThreadPool.getThreadPool().execute(
					new RequestAPI(mContext, "commonMethod", "PUT", url,
							true, params, this));
		}
	}
	
	
    /**
     * Receiver for the ThreadCallback-style methods; each of them replaces it before submitting,
     * and onCallback forwards to it for ids other than Constants.COMMONMETHOD.
     */
    private ThreadCallback mThreadCallback;
    public void bindDevice(String deviceId, boolean isbind, ThreadCallback callback) {
        mThreadCallback = callback;

        String url = base_url + "device";
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", Constants.currentUserId);
        map.put("deviceId", deviceId);
        map.put("connect", String.valueOf(isbind));
        // The JSON is built before the json key is added, so the body holds only userId, deviceId
        // and connect, with connect as the quoted text "true" or "false"; the map passed to
        // RequestAPI carries those three keys plus json.
        String json = hashMapToJson(map);
        
        map.put("json", json);
        list.add(map);
        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "bindDevice", url, list, this));
    }

    /**
     * 获取收件箱消息
     *
     * @param pageIndex
     * @param pageSize
     * @param messageType c=1: 内部消息 c=2: 待办事宜 c=3: 最新公告 c=4: 全部消息
     */
    public void getInboxMessageList(int pageIndex, int pageSize, String messageType,
            ThreadCallback callback) {
        mThreadCallback = callback;

        // This overload sends the message type as t, whereas getMessageList sends the category as
        // c.
        String url = base_url + "inbox/" + Constants.currentUserId + "/message?p=" + pageIndex
                + "&l=" + pageSize + "&t=" + messageType;

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getInboxMessageList", url, null, this));
    }

    public void getInboxMessageList(int pageIndex, int pageSize, String messageType,
                                    String sortStr, String filterStr, ThreadCallback callback) {
        mThreadCallback = callback;

        String url = base_url + "inbox/" + Constants.currentUserId + "/message?p=" + pageIndex
                + "&l=" + pageSize + "&t=" + messageType;

        // Only the exact empty string is skipped; a null sortStr or filterStr is concatenated as
        // the text "null".
        if (!"".equals(sortStr)) {
            url += "&s="+sortStr;
        }
        if (!"".equals(filterStr)) {
            url += "&w="+filterStr;
        }

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getInboxMessageList", url, null, this));
    }

    /**
     * 获取发件箱消息
     *
     * @param type t= "": 全部 t=markread：已读消息 t=markunread：未读消息 t=delete：已删除消息
     */
    public void getOutboxMessageList(int pageIndex, int pageSize, String type,
            ThreadCallback callback) {
        mThreadCallback = callback;

        String url = base_url + "outbox/" + Constants.currentUserId + "/message?p=" + pageIndex
                + "&l=" + pageSize + "&t=" + type;

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getOutboxMessageList", url, null, this));
    }

    /**
     * 删除消息
     *
     * @param bean
     */
    public void deleteMsg(MessageBean bean, String type, ThreadCallback callback) {
        mThreadCallback = callback;
        // type is the first path segment after base_url, so passing "inbox" or "outbox" chooses
        // the box to delete from.
        String url = base_url + type + "/" + Constants.currentUserId + "/message/" + bean.getId();

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "deleteMsg", url, null, this));
    }

    /**
     * 更新消息的状态。目前包括标记消息为已读M:markread或未读M:markunread和删除M:delete。
     *
     * @param bean
     * @param action
     * @param callback
     */
    public void updateMsgStatus(MessageBean bean, String action, ThreadCallback callback) {
        mThreadCallback = callback;
        String url = base_url + "inbox/" + Constants.currentUserId + "/message/" + bean.getId()
                + "?action=" + action;

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "updateMsgStatus", url, null, this));
    }

    /**
     * 获取收件箱所有消息状态的数目
     */
    public void getInboxCount(String type, ThreadCallback callback) {
        mThreadCallback = callback;

        // Counts are requested by status type via s under the inbox root, not under a service path
        // as in getMessageType.
        String url = base_url + "inbox/" + Constants.currentUserId + "/count?s=" + type;

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "getInboxCount", url, null, this));
    }

    /**
     * 接受或拒绝或转发协作用户
     *
     * @param action 操作地址
     * @param callback
     */
    public void doMsgAction(String action, ThreadCallback callback) {
        mThreadCallback = callback;

        // 没有 /api/ 时在 "workspace/" 之后插入 "api/"
        if (!action.contains("/api/")) {
            // Example: ".../workspace/x/accept" becomes ".../workspace/api/x/accept". start points
            // just past "workspace/", so the action must contain "workspace" followed by a slash
            // for the insert to land there.
            int start = action.indexOf("workspace") + "workspace/".length();

            String part1 = action.substring(0, start) + "api/";
            String part2 = action.substring(start, action.length());
            action = part1 + part2;
        }

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "doMsgAction", action, null, this));
    }

    /**
     * 批复操作
     *
     * @param action 操作地址
     * @param jsonStr
     * @param callback
     */
    public void approveMsgAction(String action, String jsonStr, ThreadCallback callback) {
        mThreadCallback = callback;

        // 没有 /api/ 时在 "workspace/" 之后插入 "api/"
        if (!action.contains("/api/")) {
            int start = action.indexOf("workspace") + "workspace/".length();

            String part1 = action.substring(0, start) + "api/";
            String part2 = action.substring(start, action.length());
            action = part1 + part2;
        }

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        // jsonStr is wrapped in brackets so the body is a one-element JSON array; it must already
        // be valid JSON, since nothing here escapes it.
        map.put("json", "[" + jsonStr + "]");
        list.add(map);
        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "approveMsgAction", action, list, this));
    }
    
    /**
     * 拒绝操作
     *
     * @param url
     * @param callback
     */
    public void rejectMsgAction(String url, ThreadCallback callback) {
        mThreadCallback = callback;
        // String.replace swaps every occurrence of the host text in the URL, not only the one in
        // host position.
        url = url.replace("xz.service.example", "api.service.example");

        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "rejectMsgAction", url, null, this));
    }
    
    
    
    /**
     * 发送新消息
     *
     * @param subject
     * @param content
     * @param userList
     * @param fileList
     * @param callback
     */
    public void sendMsg(String subject, String content, List<User> userList,
            List<FileItem> fileList, ThreadCallback callback) {
        mThreadCallback = callback;

        String url = base_url + "outbox/" + Constants.currentUserId + "/message";

        // The body is built in steps. hashMapToJson renders the top-level fields, its closing
        // brace is cut off, then "to" and "widgets" arrays are appended by hand and the brace is
        // restored. This gives
        // {...,"to":[{"id":..,"name":..}],"widgets":[{"url":..,"title":..,"type":"2"}]}.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("subject", subject);
        map.put("content", content);

        Map<String, String> chindMap = new HashMap<String, String>();
        chindMap.put("id", Constants.currentUserId);
        chindMap.put("name", Constants.currentUsername);
        String json = hashMapToJson(chindMap);
        // hashMapToJson writes the from value as a nested object rather than a quoted string.
        map.put("from", json);

        map.put("workspaceId", Constants.getWorkspaceId());
        map.put("workspaceName", Constants.currentWorkspaceName);
        // Every value put in this map must be non-null, since hashMapToJson calls toString on each
        // value except from.
        map.put("type", "4");

        json = hashMapToJson(map);

        // Cutting at the last } reopens the object so members can follow; for example {"type":"4"}
        // becomes {"type":"4" and then {"type":"4","to":[.
        String part1 = json.substring(0, json.lastIndexOf("}"));
        String part2 = part1 + ",";

        //拼接to
        String part3 = "\"to\":[";
        String part4 = part2 + part3;

        String filePart = "";
        String part = "";
        for (int i = 0; i < userList.size(); i++) {
            chindMap = new HashMap<String, String>();
            User user = userList.get(i);
            chindMap.put("id", user.getId());
            chindMap.put("name", user.getName());

            json = hashMapToJson(chindMap);
            part += json + ",";
        }

        // userList must hold at least one user: with none, part is "" and substring(0, -1) throws
        // StringIndexOutOfBoundsException. Otherwise this drops the trailing comma, so {a},{b},
        // becomes {a},{b}.
        part4 += part.substring(0, part.lastIndexOf(","));
        String part5 = part4 + "]";
        String part6 = part5 + ",";

        //拼接attachment
        String part7 = "\"widgets\":[";
        String part8 = part6 + part7;
        for (int i = 0; i < fileList.size(); i++) {
            chindMap = new HashMap<String, String>();
            FileItem item = fileList.get(i);
            // Each attachment points at a preview URL made from the file's workspace id, file id
            // and revision number.
            String attachmentUrl = "https://yun.service.example/workspace/message/attachment/wsid/"+item.getWorkspaceId()+"/file/"+item.getId()+"/revisionId/"+item.getRevisionNumber()+"/type/preview";
            chindMap.put("url", attachmentUrl);
            chindMap.put("title", item.getFullName());
            chindMap.put("type", "2");

            json = hashMapToJson(chindMap);
            filePart += json + ",";
        }
        // Unlike the recipients, an empty fileList is accepted: the guard skips the trim and the
        // array is written as "widgets":[].
        if (filePart.lastIndexOf(",") >= 0) {
            filePart = filePart.substring(0, filePart.lastIndexOf(","));
        }
        part8 += filePart;
        String part9 = part8 + "]";
        String part10 = part9 + "}";

        // The finished JSON is stored under the json key of the same map, which still holds the
        // individual top-level fields as well.
        map.put("json", part10);
        list.add(map);
        ThreadPool.getThreadPool().execute(new RequestAPI(mContext, "sendMsg", url, list, this));
    }

    /**
     * Renders a flat map as one JSON object with every value quoted and escaped except from;
     * HashMap iteration decides key order. The map must be non-empty and every value non-null:
     * with no entries there is no comma and substring(0, -1) throws, and a null value fails at
     * toString.
     */
    private static String hashMapToJson(Map<String, String> map) {
        String string = "{";
        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            string += "\"" + e.getKey() + "\":";
            // "from" 的值视为嵌套json，不加引号
            if ("from".equals(e.getKey())) {
                string += e.getValue() + ",";
            } else {
                string += "\"" + escapeJson(e.getValue().toString()) + "\",";
            }
        }
        //去掉最后一个逗号
        string = string.substring(0, string.lastIndexOf(","));
        string += "}";
        return string;

    }

    private static String escapeJson(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; a"b\c becomes a\"b\\c. All other characters, control characters included, pass
        // through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    /**
     * 回调处理
     */
    @Override
    public void onCallback(Object data, boolean isSuccuss, int requestId) {
        // Routing works as follows. A successful result with data goes to mThreadCallback for the
        // ids listed below and to handler for 1000049; other successful ids are dropped. A failure
        // with data goes to mThreadCallback for ids other than 1000049 when it is set, and
        // otherwise sends -1 to handler. With null data a successful 1000049 goes to handler with a
        // null obj, and a failure of another id goes to mThreadCallback with null.
        if (data != null) {
            if (isSuccuss) {
                if (requestId != Constants.COMMONMETHOD) {
                    // List results are cast to ArrayList and the others to String, so a payload of
                    // another type for that id throws ClassCastException here; mThreadCallback
                    // must have been set by a ThreadCallback-style method before its reply
                    // arrives.
                    switch (requestId) {
                        case Constants.GETINBOXMESSAGELIST:
                            mThreadCallback.onCallback((ArrayList<?>) data, true, Constants.GETINBOXMESSAGELIST);
                            break;
                        case Constants.DELETEMSG:
                            mThreadCallback.onCallback((String) data, true, Constants.DELETEMSG);
                            break;
                        case Constants.UPDATEMSGSTATUS:
                            mThreadCallback.onCallback((String) data, true, Constants.UPDATEMSGSTATUS);
                            break;
                        case Constants.GETINBOXCOUNT:
                            mThreadCallback.onCallback((String) data, true, Constants.GETINBOXCOUNT);
                            break;
                        case Constants.BINDDEVICE:
                            mThreadCallback.onCallback((String) data, true, Constants.BINDDEVICE);
                            break;
                        case Constants.GETOUTBOXMESSAGELIST:
                            mThreadCallback.onCallback((ArrayList<?>) data, true, Constants.GETOUTBOXMESSAGELIST);
                            break;
                        case Constants.SENDMSG:
                            mThreadCallback.onCallback((String) data, true, Constants.SENDMSG);
                            break;
                        case Constants.DOMSGACTION:
                            mThreadCallback.onCallback((String) data, true, Constants.DOMSGACTION);
                            break;
                        default:
                            break;
                    }
                } else if (handler != null) {
                    Message msg = new Message();
                    if (isSuccuss) {
                        if (requestId == Constants.COMMONMETHOD) {
                            msg.what = Constants.COMMONMETHOD;
                            msg.obj = data;
                            handler.sendMessage(msg);
                        }
                    } else {
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                }
            } else if (requestId != Constants.COMMONMETHOD && mThreadCallback != null) {
                mThreadCallback.onCallback(data, false, requestId);
            } else if (handler != null) {
                Message msg = new Message();
                msg.what = -1;
                handler.sendMessage(msg);
            }
        } else if (!isSuccuss && requestId != Constants.COMMONMETHOD && mThreadCallback != null) {
            mThreadCallback.onCallback(null, false, requestId);
        } else if (isSuccuss && requestId == Constants.COMMONMETHOD && handler != null) {
            Message msg = new Message();
            if (isSuccuss) {
                if (requestId == Constants.COMMONMETHOD) {
                    msg.what = Constants.COMMONMETHOD;
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            } else {
                msg.what = -1;
                handler.sendMessage(msg);
            }
        }
    }

}
