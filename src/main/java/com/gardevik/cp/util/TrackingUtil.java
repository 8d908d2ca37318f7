/*
 * Reports usage events, each named by a module code (mid) and an event code (eid), as JSON posts
 * to a tracking collector. One static TrackingBean carries workspace, user, device and app
 * context; setTrackBean builds it either at once with empty fields allowed (three-argument
 * setTrackCollect with isFirst) or after a workspace meta request returns, when every field must
 * be non-empty. The two-argument setTrackCollect starts that request when no bean exists or
 * isChangeWs is set, and sends at once only if a bean already exists. The three-argument form
 * clears the bean after sending, so the next two-argument call fetches meta again.
 */
package com.gardevik.cp.util;

import android.text.TextUtils;

import com.gardevik.cp.Constants;
import com.gardevik.cp.XieZhuApplication;
import com.gardevik.cp.bean.TrackingBean;
import com.gardevik.cp.bean.WorkspaceMetaBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;

import java.text.MessageFormat;

/**
 * Title: TrackingUtil<br>
 * Description: 数据统计<br>
 */
public class TrackingUtil {
    /**
     * Module codes used as mid; each event code below begins with the two digits of its module
     * code, for example DOC_BTN_SEARCH with MODULE_DOC.
     */
    public static final String MODULE_PORTAL = "10";
    public static final String MODULE_DOC = "12";
    public static final String MODULE_TASK = "14";
    public static final String MODULE_APPLICATION = "19";

    //在用户通过自定义的域名浏览并登录了协筑AppStore
    public static final String PORTAL_LINK_SERVER = "1000310";
    //使用账号密码登录
    public static final String PORTAL_BTN_LOGIN = "1000204";
    //登出
    public static final String PORTAL_BTN_LOGOUT = "1002403";

    //注册
    public static final String PORTAL_BTN_REGISTER = "1000311";
    //点击忘记密码链接
    public static final String PORTAL_FORGET_PWD = "1000205";
    //点击注册链接
    public static final String PORTAL_LINK_REGISTER = "1000309";
    //设置主页
    public static final String PORTAL_BTN_SETTING = "1002112";
    //工作空间列表
    public static final String PORTAL_BTN_WS_LIST = "1001905";
    //进入空白板后进入工作空间主页
    public static final String PORTAL_BTN_WS_ITEM = "1002003";

    //进入空白板后进入工作空间主页后点击那个动态
    public static final String PORTAL_TAB_DYNAMIC = "1002102";

    //进入空白板后进入工作空间主页后点击那个文档
    public static final String PORTAL_TAB_DOC = "1002104";

    //进入空白板后进入工作空间主页后点击那个任务
    public static final String PORTAL_TAB_TASK = "1002107";

    //进入空白板后进入工作空间主页后点击那个成员
    public static final String PORTAL_TAB_MEMBER = "1002109";

    //进入空白板后进入工作空间主页后点击进入消息中心
    public static final String PORTAL_BTN_MSG = "1002502";

    //协筑Ws
    public static final String APP_LIST = "1900701";

    //协筑申请列表
    public static final String APP_CASE_LIST = "1900402";

    //申请审核页面
    public static final String APP_CASE_CONFIRM = "1900506";
    public static final String APP_TEMPLATE = "1900504";
    //删除草稿箱
    public static final String APP_CASE_DRAFT = "1900505";
    //审批
    //通过
    public static final String APP_CASE_AGREE = "1900606";
    //回退
    public static final String APP_CASE_REJECT_PREVIOU = "1900607";
    //打回申请
    public static final String APP_CASE_REJECT_START = "1900608";
    //删除
    public static final String APP_CASE_DEL = "1900609";

    //文档
    //搜索
    public static final String DOC_BTN_SEARCH = "1200404";
    //全部
    public static final String DOC_BTN_ALL = "1200309";
    //拍照上传
    public static final String DOC_BTN_TAKEPHOTO = "1200307";
    //从相册选择
    public static final String DOC_BTN_CHOOSEPHOTO = "1200308";
    //扫一扫
    public static final String DOC_BTN_SCAN = "1200305";
    //扫描完成
    public static final String DOC_FINISH_SCAN = "1200306";
    //文档中点击新建文件夹
    public static final String DOC_BTN_NEW = "1200204";
    //底部完成按钮
    public static final String DOC_FINISH_FOLDER = "1200205";
    //名称排序点击
    public static final String DOC_BTN_SORT_NAME = "1200509";
    //时间排序点击
    public static final String DOC_BTN_SORT_TIME = "1200510";
    //预览文档
    public static final String DOC_PREVIEW = "1201005";
    //历史文档中点击重命名(文档)
    public static final String DOC_RENAME = "1201404";
    //右上角点击分享(文档)
    public static final String DOC_SHARE = "1201305";
    //移动
    public static final String DOC_MOVE = "1202106";
    //移动操作中返回上一页
    public static final String DOC_BTN_MOVE = "1202105";
    //消息推送
    public static final String DOC_MSG_SEND = "1201906";
    //消息发送
    public static final String DOC_BTN_MSG_SEND = "1201905";
    //删除
    public static final String DOC_DEL = "1201806";
    //下载
    public static final String DOC_DOWNLOAD = "1201206";
    //采集(文档)
    public static final String DOC_COLLECT = "1201505";
    //现场采集=》列表
    public static final String DOC_CLOOECT_LIST = "1202303";
    //从现场文档界面点击右上角全屏查看
    public static final String DOC_CLOOECT_DETAILS = "1202403";
    //共享列表
    public static final String DOC_SHARE_LIST = "1202903";
    //取消共享
    public static final String DOC_SHARE_CANCEL = "1203007";
    //创建的任务
    public static final String DOC_TASK_CREATE = "1201606";
    //编辑草稿箱的任务
    public static final String DOC_TASK_DRAFT = "1201608";
    //新建并发布按钮
    public static final String DOC_TASK_PUBLISH= "1201607";
    //复制链接
    public static final String DOC_LINK_COPY = "1203205";

    //批注详情
    public static final String DOC_MARKUP_VIEW = "1205302";
    //按我创建筛选
    public static final String DOC_MARKUP_CREATER = "1205205";
    //按版本筛选
    public static final String DOC_MARKUP_VERSION = "1205204";
    //按状态筛选
    public static final String DOC_MARKUP_STATE = "1205206";

    //关闭批注
    public static final String DOC_MARKUP_CLOSE = "1205602";
    //批注删除
    public static final String DOC_MARKUP_DEL = "1205502";
    //批注评论框"@"被点击
    public static final String DOC_MARKUP_COMMENT_AT = "1205802";
    //批注评论发送
    public static final String DOC_MARKUP_COMMENT_SEND = "1205702";
    public static final String DOC_PREVIEW_MARKUP = "1205002";       //批注入口

    public static final String DOC_PREVIEW_SHARE = "1204502";               //预览==》点击分享

    //分享链接
    public static final String DOC_SHARE_LINK = "1201309";
    //分享微信
    public static final String DOC_SHARE_WECHAT = "1201306";
    //分享QQ
    public static final String DOC_SHARE_QQ = "1201307";
    //邮件分享
    public static final String DOC_SHARE_MAIL = "1201308";
    //禁止转发
    public static final String DOC_SHARE_FORBID_TRANSFORM = "1203503";
    //禁止下载
    public static final String DOC_SHARE_FORBID_DOWNLOAD = "1203403";
    //设置有效时间
    public static final String DOC_SHARE_EXFIRT_TIME = "1203603";
    //提取码
    public static final String DOC_SHARE_PWD = "1203703";

    public static final String TASK_SELECT = "1400201";
    public static final String TASK_CREATE = "1400101";
    public static final String TASK_PUBLISH = "1400102";
    public static final String TASK_DRAFT = "1400103";
    public static final String TASK_DEL = "1400104";
    public static final String TASK_UPDATE_TYPE = "1400105";
    public static final String TASK_UPDATE_ENDTIME = "1400106";
    public static final String TASK_UPDATE_COPYUSER = "1400107";

    //任务附件
    public static final String TASK_ATTACH_TAKEPHOTO = "1400501";
    public static final String TASK_ATTACH_CHOOSEPIC = "1400502";
    public static final String TASK_ATTACH_SCAN = "1400503";
    public static final String TASK_ATTACH_CLOUD = "1400504";

    //执行中的审损操作
    public static final String TASK_OPERATE_PASS = "1400401";
    public static final String TASK_OPERATE_REJECT_PREVIER = "1400402";
    public static final String TASK_OPERATE_REJECT_FIRST = "1400403";
    public static final String TASK_OPERATE_DEL = "1400404";
    public static final String TASK_OPERATE_TRANSFOR = "1400405";
    public static final String TASK_OPERATE_DEL_MORE = "1400406";
    public static final String TASK_OPERATE_END_MORE = "1400407";

    //首页type选择
    public static final String TASK_TYPE_NOT_EXECUTE = "1400301";
    public static final String TASK_TYPE_ALL = "1400302";
    public static final String TASK_TYPE_CREATER = "1400303";
    public static final String TASK_TYPE_COPY_MY = "1400304";
    public static final String TASK_TYPE_EXECUTED = "1400305";
    public static final String TASK_TYPE_CREATE_DOC = "1400306";
    //公私有
    public static final String TASK_PUBLIC = "1400108";
    public static final String TASK_PRIVATE = "1400109";
    //用户状态
    public static final String TASK_STATE_USER = "1400110";

    /**
     * One client shared by the meta request and every collect post.
     */
    private static OkHttpUtils okHttpUtils = new OkHttpUtils();
    /**
     * Shared event context. Null until built and set back to null after each three-argument send;
     * sendTrack overwrites its mid and eid in place for every event.
     */
    private static TrackingBean bean = null;
    public static String currentWsExpireTime = "";                  //当前工作空间过期日期
    public static String currentWsType = "";                            //当前工作空间类型
    /**
     * While true, each two-argument setTrackCollect call issues a new meta request even when a
     * bean exists; that request only rebuilds the bean and does not send.
     */
    public static boolean isChangeWs = false;                           //切换工作空间后需要重新获取工作空间信息


    /**
     * The meta request is asynchronous, so when no bean exists yet this call sends nothing itself.
     * The bean is built later in the callback, which then sends this event.
     */
    public static void setTrackCollect(String mid,String eid){
        // Runs before the null check because getWsMata must see whether a bean exists to decide
        // whether its callback sends. With a bean and isChangeWs set, the event goes out now with
        // the old context while the response only refreshes the bean.
        getWsMata(mid,eid);
        if(bean == null){
            return;
        }
        sendTrack(mid,eid);
    }

    /**
     * Needs a non-null bean, which both callers check first. Fields other than mid and eid keep
     * the values from the last setTrackBean.
     */
    private static void sendTrack(String mid,String eid){
        bean.mid = mid;
        bean.eid = eid;
        String json =  FastJsonUtils.toJson(bean);
        LogMgr.d("json===" + json);
        String url = "https://collab.example/trackingcollector/api/collect";
        okHttpUtils.enqueueAsyPost(url, json, "tract collect", null, true);
    }

    /**
     * With isFirst the bean is rebuilt from the current static values even if some are empty;
     * without it only an existing bean is used, and nothing is sent if there is none.
     */
    public static void setTrackCollect(String mid,String eid,boolean isFirst){
        if(isFirst){
            setTrackBean(mid,eid,true);
        }

        if(bean == null){
            return;
        }

        bean.mid = mid;
        bean.eid = eid;
        String json =  FastJsonUtils.toJson(bean);
        LogMgr.d("json===" + json);
        String url = "https://collab.example/trackingcollector/api/collect";
        okHttpUtils.enqueueAsyPost(url, json, "tract collect", null, true);
        // Clearing forces the next two-argument call to request workspace meta and send from the
        // callback.
        bean = null;
    }


    private static void setTrackBean(String mid,String eid,boolean isFirst){
        // Version, model and language joined by single spaces.
        String deviceFlag = SystemUtil.getSystemVersion() + " " + SystemUtil.getSystemModel() + " " + SystemUtil.getSystemLanguage();
        String appVersion = PackageUtil.getVersionName(XieZhuApplication.getInstance());
        String uid = Constants.currentUserId;
        String wid = Constants.getWorkspaceId();
        // The lenient path turns null values into empty strings, so the bean carries "" rather
        // than null in these fields.
        if(isFirst){
            //进主页第一次使用数据，数据空字段处理
            if(TextUtils.isEmpty(currentWsExpireTime))
                currentWsExpireTime = "";
            if(TextUtils.isEmpty(currentWsType))
                currentWsType = "";
            if(TextUtils.isEmpty(uid))
                uid = "";
            if(TextUtils.isEmpty(wid))
                wid = "";
        }else {
            // The strict path, used after the meta response, gives up if any field is empty and
            // leaves bean as it was, possibly still null; for example, a response whose
            // basicInfo.type is empty builds no bean, so the pending event is not sent.
            if(TextUtils.isEmpty(currentWsExpireTime) || TextUtils.isEmpty(currentWsType) || TextUtils.isEmpty(wid)
                    || TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(deviceFlag) || TextUtils.isEmpty(uid)
                    || TextUtils.isEmpty(mid) || TextUtils.isEmpty(eid)){
                return;
            }
        }
        // A new object replaces any earlier bean; appType is always "2".
        bean = new TrackingBean();
        bean.wid = wid;
        bean.mid = mid;
        bean.eid = eid;
        bean.uid = uid;
        bean.wexp = currentWsExpireTime;
        bean.wt = currentWsType;
        bean.deviceFlag = deviceFlag;
        bean.appVersion = appVersion;
        bean.appType = "2";
    }
    //尚无统计数据或切换了工作空间时，获取当前工作空间信息
    private static void getWsMata(String mid,String eid) {
        // Nothing is requested when a bean exists and isChangeWs is false, or when there is no
        // workspace id, in which case an event arriving with no bean is dropped.
        if(bean == null || isChangeWs ) {
            String workspaceId = Constants.getWorkspaceId();
            if(TextUtils.isEmpty(workspaceId))
                return;
            String wsmeta = "https://collab.example/workspace/api/v2017/ws/{0}/meta";
            // MessageFormat fills {0} with the workspace id.
            String url = MessageFormat.format(wsmeta, Constants.getWorkspaceId());
            CustomResponse response = new CustomResponse(mid,eid);
            // Captured when the request is made: only a request started while no bean existed
            // sends the event from its callback.
            response.sendOnBuild = bean == null;
            okHttpUtils.enqueueAsyGet(url, "",new OkHttpCallBack(XieZhuApplication.getInstance(), response), true, false);
        }
    }

    /**
     * Carries the mid and eid of the event that triggered the meta request, so the callback can
     * build the bean for it and send it.
     */
    static class CustomResponse implements IOkHttpResponse {
        private String mId;
        private String eId;
        private boolean sendOnBuild = false;
        public CustomResponse(String _mId,String _eId){
            this.mId = _mId;
            this.eId = _eId;
        }
            @Override
            public void onResponseSuccess(HttpResponseBody obj) {
                // The data is treated as a JSON string of WorkspaceMetaBean; an empty body or one
                // without basicInfo changes nothing.
                if(obj != null && obj.getData() != null && !TextUtils.isEmpty(obj.getData().toString())) {
                    String dataMeta = obj.getData().toString();
                    LogMgr.d("response==obj==" + dataMeta);
                    if (!TextUtils.isEmpty(dataMeta)) {
                        WorkspaceMetaBean responseBean = FastJsonUtils.fromJson(dataMeta, WorkspaceMetaBean.class);
                        if (responseBean != null && responseBean.basicInfo != null) {
                            // These statics feed the strict setTrackBean call right after; its own
                            // checks decide whether a bean results.
                            currentWsExpireTime = responseBean.basicInfo.expiredTimeStr;
                            currentWsType = responseBean.basicInfo.type;
                            setTrackBean(mId,eId,false);
                            // bean may still be null here if setTrackBean rejected an empty field.
                            if (sendOnBuild && bean != null) {
                                sendTrack(mId,eId);
                            }
                        }
                    }
                }
            }

            /**
             * On failure the pending event is dropped and bean stays as it was.
             */
            @Override
            public void onResponseFailed() {
            }

    }
}
