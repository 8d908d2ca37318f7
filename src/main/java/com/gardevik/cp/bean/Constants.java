/*
 * Holds the app's shared settings and session state as static fields, and as the Application
 * subclass it sets up per-user names at startup. onCreate reads the stored username and builds one
 * table name per data set by appending that username. It then initialises CustomException with the
 * application context. The API address fields are templates with positional %n$s slots, filled by
 * position as in String.format, and built once from host when the class loads. The int constants
 * act as message, request and result codes, and the string constants as action names and server
 * status values.
 */
package com.gardevik.cp.bean;

import android.app.Application;

import com.gardevik.cp.service.CustomException;
import com.gardevik.cp.util.SharedPrefUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The static fields belong to the class, not to the Application instance, so the whole process
 * shares them and they return to their initial values whenever the process restarts.
 */
public class Constants extends Application {

    public static final int NUMBERPAGE = 15; // 默认页码
    public static final String NAME = "mp.db"; // 数据库名
    public static final int VERSION = 2; // 数据库版本

    /**
     * Unlike the templates below, this one is a plain literal rather than being built from host,
     * so it does not follow host; its three slots are filled by position.
     */
    public static String api_blueprint_download="https://api.cloudapp.example/field/%1$s/scene/id/%2$s?content&access_token=%3$s";
    public static final int USERNAME_LENGTH = 12;

    /**
     * Set in onCreate from the stored "username" preference and used there as the suffix of every
     * table name.
     */
    public static String currentUsername; // 当前登录用户名

    // 以下数据表名
    public static String table_workspace;
    /**
     * Each table name is assigned in onCreate as a fixed prefix plus currentUsername, which gives
     * each user separate table names. Until onCreate runs, these fields are null.
     */
    public static String table_taskgroup;
    public static String table_period;
    public static String table_dynamic;
    public static String table_document;
    public static String table_upload_images;
    public static String table_member;

    public static final String TAG = "CP";
    /**
     * host must stay declared above the templates that use it. Static fields initialise in text
     * order, and a template placed before host would read null and start with the text "null".
     */
    public static String host = "https://api.cloudapp.example";

    /**
     * HTTP method names are kept as exact uppercase strings, the form that Java's
     * HttpURLConnection.setRequestMethod accepts.
     */
    public static final String NETWORK_METHOD_GET = "GET";
    public static final String NETWORK_METHOD_POST = "POST";

    /**
     * One lock for the whole process. Each lock() needs a matching unlock() on the same thread,
     * usually in a finally block, or other threads waiting on it block indefinitely; the same
     * thread may take it again without blocking.
     */
    public static final Lock writeDBLock = new ReentrantLock();

    /**
     * The session fields are public and non-final, so any code may change them, and they keep
     * their values only for the life of the process.
     */
    public static boolean currentLoginState = false; // 当前是否登录 true登录 false:未登录
    public static boolean isMoveTaskToBack = false;
    /**
     * These start as empty strings rather than null, so calling equals or length on them before
     * login does not throw.
     */
    public static String currentToken = "";
    public static String currentWorkspaceId = "";
    public static String currentWorkspaceCreatorId = ""; // 当前工作空间的创建者ID
    public static String defaultWordSpaceId = ""; // 当前用户工作ID，这个id用来判断是否自己空间
    public static String currentWorkspaceName = "";

    /** 下载文档到sd卡 */
    public static String http_urlString = "https://docs.cloudapp.example/document/token/";

    /**
     * Takes three slots: the workspace id, the value after file/id, and the token. For example,
     * w1, f9 and t give host +
     * "/workspace/w1/file/id/f9?children&showPrivileges=true&showDeleted=false&access_token=t".
     */
    public static String api_getprivacyFolderChild = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/id/%2$s?")
            .append("children&showPrivileges=true&showDeleted=false&")
            .append("access_token=%3$s").toString();
    /**
     * The root variant addresses the folder by an empty path instead of an id, so it takes only
     * two slots: the workspace id and the token.
     */
    public static String api_getprivacyRootFolder = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/path/?").append("children&showPrivileges=true&showDeleted=false&")
            .append("access_token=%2$s").toString();
    /**
     * Uses the same empty root path but asks for meta instead of children, again taking the
     * workspace id and the token.
     */
    public static String api_getPrivacyRoot = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/path/?meta&")
            .append("showPrivileges=true&access_token=%2$s").toString();
    /**
     * Unlike its neighbours, this query has no action keyword; only showPrivileges and the token
     * follow the file id.
     */
    public static String api_deleteFile = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/id/%2$s?").append("showPrivileges=true&")
            .append("access_token=%3$s").toString();
    // 修改文件夹名（文件名）
    public static String api_fileRename = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/id/%2$s?").append("rename&showPrivileges=true&")
            .append("name=%3$s&access_token=%4$s").toString();
    // 创建文件夹的api
    public static String api_createFolder = new StringBuilder().append(host).append("/workspace/%1$s/file/id/%2$s?") // workspacesId/fileId
            .append("folder&showPrivileges=true&name=%3$s&access_token=%4$s").toString(); // filename/accesstoken
    // 创建文件夹的api,用于在根目录下创建文件夹
    public static String api_createRootFolder = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/path/?folder&showPrivileges=true&name=%2$s&access_token=%3$s").toString(); // filename/accesstoken
    // 文件或文件夹，移动api ?file_id&target_id
    public static String api_fileMove = new StringBuilder().append(host).append("/workspace/%1$s/file/id/%2$s?") // workspacesId/fileId
            .append("move&showPrivileges=true&target=%3$s&access_token=%4$s") // targetId/accesstoken
            .toString();
    // 在根目录上传文件==fileSize文件长度
    public static String api_fileRootUploading = new StringBuilder().append(host)
            .append("/api/file/%1$s?upload&showPrivileges=true&type=path&position=0&fileSize=%2$s&")
            .append("access_token=%3$s").toString();
    // 在文件夹下建立文件
    public static String api_fileUploading = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/id/%2$s?").append("file&showPrivileges=true&size=%3$s&name=%4$s&access_token=%5$s")
            .toString();
    // 获取根目录文件的配额信息
    public static String api_getQuota = new StringBuilder().append(host)
            .append("/workspace/%1$s/quota?showPrivileges=true&access_token=%2$s").toString();
    // 文件或文件夹 设置公开
    public static String api_filePublic = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/id/%2$s?public&showPrivileges=true&")
            .append("access_token=%3$s").toString();
    // 文件或文件夹，取消公开
    public static String api_fileUnPublic = new StringBuilder().append(host)
            .append("/workspace/%1$s/file/id/%2$s?unpublic&showPrivileges=true&")
            .append("access_token=%3$s").toString();
    // 获得公开文件列表
    public static String api_getPublicFiles = new StringBuilder().append(host).append("/workspace/%1$s/public?") // workspacesid
            .append("showPrivileges=true&access_token=%2$s").toString();
    // 获取文件列表
    public static String api_getResource = new StringBuilder().append(host).append("/workspace/%1$s/file/id/%2$s?") // file_id
            .append("resource&showPrivileges=true&access_token=%3$s").toString();
    // 通过文件路径获取文件列表
    public static String api_getResourceBypath = new StringBuilder().append(host).append("/workspace/%1$s/")
            .append("file/id/%2$s?resource&showPrivileges=true&path=%3$s&access_token=%4$s").toString();
    // 获得某个文件==file_id
    public static String api_downloadFile = new StringBuilder().append(host)
            .append("/v3/doc/%1$s/file/data?fileId=%2$s&access_token=%3$s").toString();
    // 获得一级目录下的文件
    public static String api_getchildFiles = new StringBuilder().append(host)
            .append("/v3/doc/%1$s/file/children?").append("fileId=%2$s&pageIndex=%3$s&access_token=%4$s").toString();
    // 获取收藏夹
    public static String api_getFileFavorite = new StringBuilder().append(host).append("/workspace/%1$s/favorites?") // workspaceid
            .append("showPrivileges=true&access_token=%2$s").toString();
    // 取消收藏
    public static String api_fileunFavorite = new StringBuilder().append(host)
            .append("/v3/doc/%1$s/favorite?fileId=%2$s&access_token=%3$s").toString(); // file_id
    // 添加收藏
    public static String api_fileFavorite = new StringBuilder().append(host)
            .append("/v3/doc/%1$s/favorite?fileId=%2$s&access_token=%3$s").toString(); // file_id

    /**
     * Slots in order are the workspace id, the task id, then the token.
     */
    public static String api_getTaskCheckList = new StringBuilder().append(host).append("/workspace/%1$s/task/%2$s?")
            .append("checkList&access_token=%3$s").toString(); // 获取checkitem
    // 文件共享
    public static String api_shareFile = new StringBuilder().append(host)
            .append("/v3/doc/%1$s/share?fileId=%2$s&password=%3$s").append("&privilege=download&access_token=%4$s").toString();

    /**
     * Takes only two slots: the segment after /v3/doc/ and the token.
     */
    public static String api_filesharelist=new StringBuilder().append(host)
            .append("/v3/doc/%1$s/share?" ).append("access_token=%2$s").toString();
    // 取消共享
    public static String api_unshare = new StringBuilder().append(host)
            .append("/v3/doc/%1$s/share?token=%2$s&access_token=%3$s").toString();

    /**
     * The only template here whose query carries no access token. Its four slots, in order, are
     * the value after preview/, os, totalMemory and freeMemory.
     */
    public static String api_iscanlookup=new StringBuilder().append(host).append("/document/file/preview/%1$s/check?os=%2$s&totalMemory=%3$s&freeMemory=%4$s").toString();

    /**
     * Server status codes are kept as strings, so they must be compared with equals against the
     * returned text, not as numbers.
     */
    public static final String REGISTER_STATUSCODE_CODEERROR = "601";
    public static final String REGISTER_PASSWORD_INVALID = "602";
    public static final String REGISTER_STATUSCODE_ACCOUNTEXIST = "604";
    public static final String REGISTER_STATUSCODE_MAXLIMIT = "680";

    /**
     * Has a single slot; no query parameters are part of this template.
     */
    public static String api_queryFile=new StringBuilder().append(host).append("/v3/doc/%1$s/file/query").toString();

    /**
     * Outcome markers for network calls, kept separate from the success message string below.
     */
    public static final String NET_TIMEOUT = "net_timeout";
    public static final String NET_ERROR = "net_error";
    public static final String NET_CANCEL = "net_cancel";

    /** 版本检查 */
    public static String SERVER_ADDRESS = "http://static.cloudapp.example/android/yun_version";
    /**
     * The version-check flags start as "not checked" and "up to date", and NEWEST_VERSION stays 0
     * until something assigns it.
     */
    public static boolean CHECK_UPDATE = false; // 是否查过版本更新 true=已经查过 false:
    public static boolean NEWESTVERSION = true; // true为最新版 ,false为不是最新版
    public static float NEWEST_VERSION = 0;

    /**
     * Profile fields start as empty strings and keep whatever is assigned to them until the
     * process ends.
     */
    public static String currentUserId = "";
    public static String currentUserNikName = "";
    public static String currentUserDisplayName = "";
    public static String currentUserEmail = "";
    public static String currentUserMobile = "";
    public static String currentUserContent = "";
    public static String currentUserEnterpriseId = "";
    public static String currentUserIconPath = "";

    public static final int IMAGE_CAPTURE = 0; // 拍照上传
    public static final int IMAGE_GALLARY = 1; // 从相册中选取照片
    public static final int IMAGE_SEND = 2; // 选取照片后发送

    /** 更新 */
    public static String updateUrl = "https://docs.cloudapp.example/client/mobile/GCP.apk";
    /**
     * Like CHECK_UPDATE, this is a per-process flag that is false again after every process
     * restart.
     */
    public static boolean CHECKED_GETINFORMATION = false; // 启动时是否已经去获取过信息

    /**
     * The success value is text, while the JSON status values are ints: 0 for success, 1 for
     * failed, 2 for an error token and -1 for error.
     */
    public static final String NET_RESPONSE_MESSAGE_SUCCESS = "success";
    public static final int NET_JSON_STATE_STATUS_SUCCESS = 0;
    public static final int NET_JSON_STATE_STATUS_FAILED = 1;
    public static final int NET_JSON_STATE_STATUS_ERRORTOKEN = 2;
    public static final int NET_JSON_STATE_STATUS_ERROR = -1;

    /**
     * Action strings come in groups of four, for start, progress, done and failure. Each is a
     * distinct full string, so an exact match selects one phase of one transfer kind.
     */
    public static final String DOWNLOADFILE_START = "com.gardevik.mp.DownloadFile.Start";
    public static final String DOWNLOADFILE_PROGRESS = "com.gardevik.mp.DownloadFile.Progress";
    public static final String DOWNLOADFILE_DONE = "com.gardevik.mp.DownloadFile.Done";
    public static final String DOWNLOADFILE_FAILURE = "com.gardevik.mp.DownloadFile.failure";

    /**
     * This group differs from the file-download group only in its middle segment, so matching must
     * be exact; a prefix match on "com.gardevik.mp.Download" would catch both groups.
     */
    public static final String DOWNLOAD_ATTACHMENT_START = "com.gardevik.mp.DownloadAttachmentFile.Start";
    public static final String DOWNLOAD_ATTACHMENT_PROGRESS = "com.gardevik.mp.DownloadAttachmentFile.Progress";
    public static final String DOWNLOAD_ATTACHMENT_DONE = "com.gardevik.mp.DownloadAttachmentFile.Done";
    public static final String DOWNLOAD_ATTACHMENT_FAILURE = "com.gardevik.mp.DownloadAttachmentFile.failure";

    public static final String DOCUMENTUPLOADFILE_START = "com.gardevik.mp.DocumentUploadFile.Start";
    public static final String DOCUMENTUPLOADFILE_PROGRESS = "com.gardevik.mp.DocumentUploadFile.Progress";
    public static final String DOCUMENTUPLOADFILE_DONE = "com.gardevik.mp.DocumentUploadFile.Done";
    public static final String DOCUMENTUPLOADFILE_FAILURE = "com.gardevik.mp.DocumentUploadFile.failure";

    /**
     * In every group the failure suffix is lowercase, unlike Start, Progress and Done, so exact
     * matching must use the strings as written.
     */
    public static final String DOWNLOAD_START = "com.gardevik.mp.AppFragment.Start";
    public static final String DOWNLOAD_PROGRESS = "com.gardevik.mp.AppFragment.Progress";
    public static final String DOWNLOAD_DONE = "com.gardevik.mp.AppFragment.Done";
    public static final String DOWNLOAD_FAILURE = "com.gardevik.mp.AppFragment.failure";

    public static final String UPLOAD_START = "com.gardevik.mp.UploadFile.Start";
    public static final String UPLOAD_PROGRESS = "com.gardevik.mp.UploadFile.Progress";
    public static final String UPLOAD_FILEDONE = "com.gardevik.mp.UploadFile.Done";
    public static final String UPLOAD_FAILURE = "com.gardevik.mp.UploadFile.failure";

    public static final int ACTIVITY_GET_IMAGE = 0;
    public static final int ACTIVITY_IMAGE_CAPTURE = 1;
    public static final int ACTIVITY_UPLOAD_FILE = 2;
    public static final int ACTIVITY_LOGINRESULT = 10; // 返回当前的登陆结果

    public static final int REQUEST_QQ_SHARE = 10103; // qq分享用到的

    /** work与work线程间通讯 */
    public static final int LOGIN = 1000001; // 登录
    /**
     * The codes that follow mix six-, seven- and eight-digit values. They act only as identifiers,
     * so only the value itself matters, not its length or position.
     */
    public static final int LOGINCANCEL = 1000002; // 登录取消
    public static final int GETVERIFYCODE = 1000003; // 获取手机验证码结果
    public static final int VERIFYCODEINFO = 1000005; // 手机验证码
    public static final int GETPRIVACYROOT = 1000006; // 获取个人空间根目录
    public static final int GETPRIVACYROOTFOLDER = 1000007; // 获取个人空间根目录的文件夹
    public static final int GETPRIVACYFOLDERCHILD = 1000008; // 获取个人文件夹的子文件或文件夹
                                                             // 或获取个人空间根目录的子文件
    public static final int GETDYNAMIC = 100004; // 获取当前用户所参加的任务组动态
    public static final int GETMEMBER = 100009; // 获取成员列表
    public static final int GETWORKSPACES = 100010; // 获取当前用户参加组织的列表
    public static final int GETSUGGESTION = 200006; // 建议反馈
    public static final int GETUPDATEVERISON = 200007; // 版本更新
    public static final int GETUSERINFORMATION = 200008; // 获取用户信息

    public static final int IDENTITY = 10000019; // 广播统计
    public static final int SENDEXCEPTION = 10000015; // 异常发送
    public static final int UPLOADINGROOTFILE = 10000016; // 根目录文件上传
    public static final int UPLOADINGFILE = 10000017; // 文件上传
    public static final int GETQUOTA = 10000018; // 获取配额
    public static final int CREATEFOLDER = 10000013; // 创建文件夹
    public static final int DELETEFILE = 10000011; // 删除文件或者文件夹
    public static final int FILERENAME = 10000012; // 文件或文件夹重命名
    public static final int FILEMOVE = 10000014; // 文件而或文件夹移动
    /**
     * Some actions have a separate failure code next to the success code, as FILEMOVE pairs with
     * FILEMOVEFAILURED.
     */
    public static final int FILEMOVEFAILURED = 10000026; // 文件而或文件夹移动失败
    public static final int FILEPUBLIC = 10000030; // 文件公共
    public static final int FILEUNFAVORITE = 10000029; // 取消收藏
    public static final int FILEFAVORITE = 10000027; // 添加收藏
    public static final int GETFILEFAVORITES = 10000028; // 获取收藏夹
    public static final int FILEUNPUBLIC = 10000031; // 取消公共
    public static final int GETPUBLICFILES = 10000032; // 获取公共文件
    public static final int GETTASKGROUPLIST = 10000033; // 任务组列表
    public static final int GETTASKLIST = 10000034; // 某任务组下的任务列表
    public static final int GETTASKDETAILS = 10000035; // 任务明细
    public static final int GETTASKCHECKLIST = 10000036; // 查看CHECKITEM
    public static final int GETTASKDYNAMIC = 10000037; // 任务动态
    public static final int GETTASKTODO = 10000038; // 获取待办任务列表
    public static final int GETTASKCOMMENT = 10000039; // 获取任务评论
    public static final int EDITTASKTODO = 10000040;
    public static final int SENDTASKCOMMENT = 10000041;
    public static final int GETRESOURCE = 10000042;

    public static final int GETRESOURCEBYPATH = 10000043;
    public static final int GETRESOURCEPDFBYPATH = 10000044;

    public static final int EDITTASK = 10000045;
    public static final int GETTASKATTACHMENT = 10000046;
    public static final int EXECUTORS_RESULTCODE = 10000047;
    public static final int EXECUTORS_RESULTCOD = 0;
    public static final int EXECUTORS_REQUESTCODE = 10000048;
    public static final int PARTER_RESULTCODE = 10000049;

    // 任务详情页：添加执行人
    public static final int ADDTASKEXECUTOR = 10000050;
    // 任务详情页：删除执行人
    public static final int DELETETASKEXECUTOR = 10000051;
    // 任务详情页：添加观察人
    public static final int ADDTASKOBSERVER = 10000052;
    // 任务详情页：删除观察人
    public static final int DELETETASKOBSERVER = 10000053;
    public static final int EXECUTORTASKACTION = 10000054;

    public static final int TAKE_PICTURE = 10000055;
    public static final int NEW_TASK_ADD_IMAGE_RESULTCODE = 10000056;
    public static final int NEW_TASK_ADD_IMAGE_REQUESTCODE = 10000057;
    public static final int NEW_TASK_ADD_IMAGES_REQUESTCODE = 10000058;

    public static final int CREAT_TASK_SHOW_PHOTO_REQUESTCODE = 10000059;
    public static final int CREAT_TASK_SHOW_PHOTO_RESULTCODE = 10000060;
    public static final int SEND_NEW_CREATE_TASKCOMMENT = 10000061;
    public static final int SEND_NEW_CREATE_TASK_EXECUTOR = 10000062;
    public static final int MODELERROR = 10000063;

    /** 上传本地图片上限数ADD_IMAGE_LIMIT_COUNTS */
    public static final int SEND_NEW_CREATE_TASK_UPLOADING_IMAGES = 10000064;
    public static final int ADD_IMAGE_LIMIT_COUNTS = 10000065;

    /** 设备信息统计 */
    public static final int APPDOWNLOADCOUNT = 10000020;
    public static final int GETSUBSCRIPTION = 10000024;
    public static final int COMMITDEVICEINFO = 10000023;
    public static final int APPONLINE = 10000022;
    public static final int REGISTERCOUNT = 10000021;
    public static final int GETTASKGROUPPHASE = 10000096;

    /** 空任务组创建 */
    public static final String TASKGROUP_EMPTY_CREATE_TEMPLATEID = "68bc05a5c0834977986a02524d65ec71";
    public static final int TASKGROUP_EMPTY_CREATE = 10000066;

    /** 头像 */
    public static final int PORTRAITUPLOAD = 10000024;
    /** 编辑用户信息 */
    public static final int EDITUSERINFO = 10000025;

    public static final int CREATEBLUEPRINT = 10000071; // 新建图纸
    public static final int CREATEPROBLEM = 10000072;// 新建问题
    public static final int DELETEPROBLEM = 10000082;// 删除图纸相关的问题
    /** 编辑图纸 */
    public static final int EDITBLUEPRINT = 10000075;
    /** 编辑图纸相关的问题 */
    public static final int EDITPROBLEM = 10000078;
    public static final int DELETEBLUEPRINT = 10000073;

    /** 获取问题动态 */
    public static final int GETPROBLEMDYNAMIC = 10000079;
    public static final int SENDPROBLEMCOMMENT = 10000081;
    public static final int GETPROBLEMCOMMENT = 10000080;
    public static final int GETPROBLEMBASIC = 10000077;

    // 获取文件分享列表
    public static final int GETFILESHARES = 10000087;
    // 获取图纸问题列表
    public static final int GETPROBLEMLIST = 10000076;
    public static final int GETBLUEPRINTLIST = 10000070;
    // 删除任务
    public static final int DELETETASK = 10000099;
    public static final int DELETEPROBLEMATTACHMENT = 10000083;
    public static final int DELETETASKATTACHMENT = 10000097;
    public static final int GETTASKACTIONS = 10000098;
    public static final int CREATEFILESHARE = 10000085;
    public static final int CREATEFILESHAREFAILURED = 10000086;
    // 搜索文件
    public static final int SEARCHFILE = 10000092;

    // 取消文件分享
    public static final int UNSHAREFILE = 10000088;
    /**
     * Failure codes here follow their success code by one, for example 10000088 then 10000089, and
     * 10000090 then 10000091.
     */
    public static final int UNSHAREFILEFAILURE = 10000089;
    // 获取子文件夹
    public static final int GETCHILDFILES = 10000090;
    public static final int GETCHILDFILESFAILURE = 10000091;
    public static final int GETPRIVACYROOTFOLDERERROR = 10000101;

    /** 获取我的任务列表 */
    public static final int GETMYTASKLIST = 10000093;

    /** 会话验证code */
    public static final int GETLOGINTOKEN = 10000084;

    /** 取消添加执行人 */
    public static final int ADDTASKEXECUTORCANCEL = 10000094;
    /** 添加本地附件到添加任务界面 */
    public static final int TASK_ADD_SD_FILE = 10000095;

    public static final int ISCANLOOKUP=10000100;

    /**
     * The username and every table name are assigned here, and nowhere else in this class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // null is passed as the lookup default. If the lookup yields null, the string
        // concatenation below produces names such as workspace_null.
        currentUsername = getState("username");
        // 每个用户使用各自的数据表
        table_workspace = "workspace_" + currentUsername;
        // The names are fixed at this point; a later change to currentUsername leaves them as they
        // are unless they are assigned again.
        table_taskgroup = "taskgroup_" + currentUsername;
        table_period = "period_" + currentUsername;
        table_dynamic = "dynamic_" + currentUsername;
        table_document = "document_" + currentUsername;
        table_upload_images = "uploadimages_" + currentUsername;
        table_member = "member_" + currentUsername;
        // CustomException is set up last, after the table names are in place, using the
        // application context.
        CustomException customException = CustomException.getInstance();
        customException.init(getApplicationContext());
    }

    /**
     * Looks up a String preference by key through SharedPrefUtil, with null as the default; the
     * cast expects the stored value to be a String.
     */
    private String getState(String key) {
        return (String) SharedPrefUtil.getState(this, String.class, null, key);
    }
}
