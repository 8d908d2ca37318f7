/*
 * Defines the values that the rest of the app shares through static access: integer codes built as
 * small offsets added to the bases 100000, 200000, 1000000 and 10000000, string keys and status
 * texts, server addresses with request templates, storage paths, and mutable fields for the
 * signed-in user, token and current workspace. Derived strings such as the templates and paths are
 * concatenated once when the class initializes, from the base address and storage root values at
 * that moment. The mutable fields are public, static and unsynchronized, so any code can read or
 * overwrite them, and the only lock provided is writeDBLock. Only currentWorkspaceId is hidden
 * behind an accessor pair.
 */
package com.gardevik.cp;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every member is static, so all callers share one copy of each value; creating an instance gives
 * no separate state.
 */
public class Constants {
	
	public static final String NAME = "mp.db";
	public static final int VERSION = 2;
    public static final String TAG = "CP";
    /**
     * Private, unlike the other current* fields, so it is reached only through getWorkspaceId and
     * setWorkspaceId at the end of the class. It starts non-null, so getWorkspaceId returns ""
     * rather than null before any set.
     */
    private static String currentWorkspaceId = "";
    public static final int NUMBERPAGE = 15;
	/**
	 * These three are 0, 1 and 2. ACTIVITY_GET_IMAGE and ACTIVITY_IMAGE_CAPTURE below reuse 0 and
	 * 1, so code that receives values from both sets must already know which set it is reading.
	 */
	public static final int IMAGE_CAPTURE = 0;
	public static final int IMAGE_GALLARY = 1;
	public static final int IMAGE_SEND = 2;
	
	//发送消息对应服务器类型字段
	public static final int MSGFILTER = 2;//0:工作空间，1:项目空间，2:个人空间
	public static final int LEVEL = 0;//0:normal,1:high
	
	//网络访问相关失败定义
	public static final String NET_TIMEOUT = "net_timeout";
	public static final String NET_ERROR = "net_error";
	public static final String NET_CANCEL = "net_cancel";
	/**
	 * These server codes are Strings, not ints, so a response code must be compared with equals
	 * against the text "601", "602", "604" or "680". A numeric comparison would not match.
	 */
	public static final String REGISTER_STATUSCODE_CODEERROR = "601";
	public static final String REGISTER_PASSWORD_INVALID = "602";
	public static final String REGISTER_STATUSCODE_ACCOUNTEXIST = "604";
	public static final String REGISTER_STATUSCODE_MAXLIMIT = "680";
	//V3版本返回的标志定义
	public static final String NET_RESPONSE_MESSAGE_SUCCESS = "success";
	/**
	 * HTTP method names in upper case, as the HTTP standard writes them.
	 */
	public static final String NETWORK_METHOD_GET = "GET";
	public static final String NETWORK_METHOD_POST = "POST";
	
	//intent标识
    public static final int FILTERTASKRESULTCODE = 3;//过滤模块任务
    public static final int SELECTEXECUTORRESULTCODE = 4;
    public static final int REQUEST_QQ_SHARE = 10103;
    
    //底部模块的标识===放在下面集中处理======
	public static final int COMMONMETHOD = 1000000 + 49;//常用方法
	public static final int GETALLMEMBER = 1000000 + 48;//获取团队所有人
	public static final int GETFOLDERCHILD = 1000000 + 50;//获取根目录文件夹下的文件列表
	public static final int GETGROUPS = 10000000 + 132;
	public static final int GETCHILDGROUPS = 10000000 + 133;
	public static final int GETMEMBERS = 10000000 + 134;
    
    //网络状态码定义
    public static final int NET_JSON_STATE_STATUS_SUCCESS = 0;
    public static final int NET_JSON_STATE_STATUS_FAILED = 1;
    public static final int NET_JSON_STATE_STATUS_ERROR = -1;
    public static final int NET_JSON_STATE_STATUS_ERRORTOKEN = 2;
    
    //定义activity响应
    public static final int ACTIVITY_GET_IMAGE=0;
    public static final int ACTIVITY_IMAGE_CAPTURE=1;
    public static final int ACTIVITY_UPLOAD_FILE=2;
    public static final int ACTIVITY_LOGINRESULT=10;

    //登录HANDLER
    public static final int LOGIN   = 1000000+01;
    public static final int LOGINCANCEL   = 1000000+02;
    public static final int GETVERIFYCODE   = 1000000+03;
    public static final int VERIFYCODEINFO   = 1000000+05;
    public static final int GETPRIVACYROOT   = 1000000+06;
    public static final int GETPRIVACYROOTFOLDER   = 1000000+07;
    public static final int GETPRIVACYFOLDERCHILD   = 1000000+8;

    /**
     * This group uses smaller bases. GETDYNAMIC is 100004, GETMEMBER is 100009 and GETWORKSPACES
     * is 100010, while GETSUGGESTION to GETUSERINFORMATION give 200006 to 200008.
     */
    public static final int GETDYNAMIC   = 100000+4;
    public static final int GETMEMBER   = 100000+9;
    public static final int GETWORKSPACES   = 100000+10;
    public static final int GETSUGGESTION   = 200000+6;
    public static final int GETUPDATEVERISON   = 200000+7;
    public static final int GETUSERINFORMATION   = 200000+8;

    //注册HANDLER
    public static final int GETQUOTA   = 10000000+18;
    public static final int SENDEXCEPTION   = 10000000+15;
    public static final int UPLOADINGROOTFILE   = 10000000+16;
    public static final int UPLOADINGFILE   = 10000000+17;
    public static final int DELETEFILE   = 10000000+11;
    public static final int FILERENAME   = 10000000+12;
    public static final int CREATEFOLDER   = 10000000+13;
    public static final int FILEMOVE   = 10000000+14;
    public static final int FILEMOVEFAILURED   = 10000000+26;
    public static final int APPDOWNLOADCOUNT   = 10000000+20;
    public static final int REGISTERCOUNT   = 10000000+21;
    public static final int IDENTITY   = 10000000+19;

    public static final int EXECUTORS_RESULTCODE = 10000000+47;
    public static final int EXECUTORS_REQUESTCODE = 10000000+48;
    /**
     * This one is a bare 0 with no base, unlike EXECUTORS_RESULTCODE, which is 10000047.
     */
    public static final int EXECUTORS_RESULTCOD = 0;
    public static final int PARTER_RESULTCODE = 10000000+49;
    public static final int ADDTASKEXECUTOR = 10000000+50;
    public static final int DELETETASKEXECUTOR = 10000000+51;
    public static final int ADDTASKOBSERVER = 10000000+52;
    public static final int DELETETASKOBSERVER = 10000000+53;
    public static final int EXECUTORTASKACTION = 10000000+54;

    /**
     * Offsets 55 to 66 continue the 10000000 run right after the executor codes 47 to 54.
     */
    public static final int TAKE_PICTURE = 10000000+55;
    public static final int NEW_TASK_ADD_IMAGE_RESULTCODE = 10000000+56;
    public static final int NEW_TASK_ADD_IMAGE_REQUESTCODE = 10000000+57;
    public static final int NEW_TASK_ADD_IMAGES_REQUESTCODE = 10000000+58;
    public static final int CREAT_TASK_SHOW_PHOTO_REQUESTCODE = 10000000+59;
    public static final int CREAT_TASK_SHOW_PHOTO_RESULTCODE = 10000000+60;
    public static final int SEND_NEW_CREATE_TASKCOMMENT = 10000000+61;
    public static final int SEND_NEW_CREATE_TASK_EXECUTOR = 10000000+62;
    public static final int MODELERROR = 10000000+63;
    public static final int SEND_NEW_CREATE_TASK_UPLOADING_IMAGES = 10000000+64; //上传任务图片的值
    public static final int ADD_IMAGE_LIMIT_COUNTS = 10000000+65;
    public static final int TASKGROUP_EMPTY_CREATE = 10000000+66;
    /**
     * A fixed String kept beside the int code above it. Unlike the codes around it, it is not
     * built from any base.
     */
    public static final String TASKGROUP_EMPTY_CREATE_TEMPLATEID = "68bc05a5c0834977986a02524d65ec71";

    //其他HANDLER
    public static final int APPONLINE = 10000000+22;
    public static final int COMMITDEVICEINFO = 10000000+23;
    public static final int GETSUBSCRIPTION = 10000000+24;
    public static final int PORTRAITUPLOAD = 10000000+24;
    public static final int EDITUSERINFO = 10000000+25;
    public static final int FILEFAVORITE = 10000000+27;
    public static final int GETFILEFAVORITES = 10000000+28;
    public static final int FILEUNFAVORITE = 10000000+29;
    public static final int FILEPUBLIC = 10000000+30;
    public static final int FILEUNPUBLIC = 10000000+31;
    public static final int GETPUBLICFILES = 10000000+32;
    public static final int GETTASKGROUPLIST = 10000000+33;
    public static final int GETTASKLIST = 10000000+34;
    public static final int GETTASKDETAILS = 10000000+35;
    public static final int GETTASKCHECKLIST = 10000000+36;
    public static final int GETTASKDYNAMIC = 10000000+37;
    public static final int GETTASKTODO = 10000000+38;
    public static final int GETTASKCOMMENT = 10000000+39;
    public static final int EDITTASKTODO = 10000000+40;
    public static final int SENDTASKCOMMENT = 10000000+41;
    public static final int GETRESOURCE = 10000000+42;
    public static final int GETRESOURCEBYPATH = 10000000+43;
    public static final int GETRESOURCEPDFBYPATH = 10000000+44;
    public static final int EDITTASK = 10000000+45;
    public static final int GETTASKATTACHMENT = 10000000+46;
    /**
     * The offsets jump to 70 here because 47 to 66 belong to the executor and task-image codes in
     * the earlier block.
     */
    public static final int GETBLUEPRINTLIST = 10000000+70;
    public static final int CREATEBLUEPRINT = 10000000+71;
    public static final int CREATEPROBLEM = 10000000+72;
    public static final int DELETEBLUEPRINT = 10000000+73;
    public static final int EDITBLUEPRINT = 10000000+75;
    public static final int GETPROBLEMLIST = 10000000+76;
    public static final int GETPROBLEMBASIC = 10000000+77;
    public static final int EDITPROBLEM = 10000000+78;
    public static final int GETPROBLEMDYNAMIC = 10000000+79;
    public static final int GETPROBLEMCOMMENT = 10000000+80;
    public static final int SENDPROBLEMCOMMENT = 10000000+81;
    public static final int DELETEPROBLEM = 10000000+82;
    public static final int DELETEPROBLEMATTACHMENT = 10000000+83;
    public static final int GETLOGINTOKEN = 10000000+84;
    public static final int CREATEFILESHARE = 10000000+85;
    public static final int CREATEFILESHAREFAILURED = 10000000+86;
    public static final int GETFILESHARES = 10000000+87;
    public static final int UNSHAREFILE = 10000000+88;
    public static final int UNSHAREFILEFAILURE = 10000000+89;
    public static final int GETCHILDFILES = 10000000+90;
    public static final int GETCHILDFILESFAILURE = 10000000+91;
    public static final int SEARCHFILE = 10000000+92;
    public static final int GETMYTASKLIST = 10000000+93;
    public static final int ADDTASKEXECUTORCANCEL = 10000000+94;
    public static final int TASK_ADD_SD_FILE = 10000000+95;
    public static final int GETTASKGROUPPHASE = 10000000+96;
    public static final int DELETETASKATTACHMENT = 10000000+97;
    public static final int GETTASKACTIONS = 10000000+98;
    public static final int DELETETASK = 10000000+99;
    public static final int ISCANLOOKUP = 10000000+100;
    public static final int GETPRIVACYROOTFOLDERERROR = 10000000+101;
    public static final int GETINBOXMESSAGELIST = 10000000+102;
    public static final int DELETEMSG = 10000000+103;
    public static final int UPDATEMSGSTATUS = 10000000+104;
    public static final int GETINBOXCOUNT = 10000000+105;
    public static final int BINDDEVICE = 10000000+106;
    public static final int GETOUTBOXMESSAGELIST = 10000000+107;
    public static final int SELECTMEMBERRESULTCODE = 10000000+108;
    public static final int GETMEMBERBYWORKSPACE = 10000000+109;
    public static final int SELECTATTACHMENTRRESULTCODE = 10000000+110;
    public static final int SENDMSG = 10000000+111;
    public static final int DOMSGACTION = 10000000+112;
    public static final int GETALLTASKLIST = 10000000+113;
    public static final int GETBASICTASKINFOS = 10000000+114;
    public static final int GETTASKINFOTODO = 10000000+115;
    public static final int GETTASKINFOUSERS = 10000000+116;
    public static final int GETTASKINFOATTACHMENT = 10000000+117;
    public static final int GETTASKINFOPROCEED = 10000000+118;
    public static final int GETTASKINFOANNOTATION = 10000000+119;
    public static final int GETTASKINFOMARKUP = 10000000+120;
    public static final int GETTASKINFOTYPES = 10000000+121;
    public static final int ADDTASKINFOTODOS = 10000000+122;
    public static final int DELETETASKINFOTODO = 10000000+123;
    public static final int UPDATETASKINFOTODO = 10000000+124;
    public static final int ADDTASKINFOUSERS = 10000000+125;
    public static final int DELETETASKINFOUSERS = 10000000+126;
    public static final int ADDATTACHMENTRESULTCODE = 10000000+127;
    public static final int ADDTASKINFOATTACHMENT = 10000000+128;
    public static final int DELETETASKINFOATTACHMENT = 10000000+129;
    public static final int EXCUTETASKINFOACTION = 10000000+130;
    public static final int CREATETASK = 10000000+131;
    /**
     * This run resumes at 135 because offsets 132 to 134 are used by GETGROUPS, GETCHILDGROUPS and
     * GETMEMBERS near the top of the class.
     */
    public static final int SEARCHEXECUTOR = 10000000+135;
    public static final int GETPROGRESSATTACHMNETINFO = 10000000+136;
    public static final int UPLOADTASKFILE = 10000000+137;
    public static final int GETTASKINFOPROCEEDUSERS = 10000000+138;
    public static final int GETTASKINFOCOPYUSERS = 10000000+139;
    public static final int GETTASKTYPES = 10000000+140;
    public static final int DELETETASKUSER = 10000000+141;
    public static final int DELETESTEPUSER = 10000000+142;
    public static final int ADDTASKUSERS = 10000000+143;
    public static final int GETDEPARTMENTS = 10000000+144;
    public static final int GETMEMBERSBYGROUP = 10000000+145;
    public static final int ADDSTEPUSER = 10000000+146;
    public static final int CREATEFILESSHARE = 10000000+147;

    /**
     * A small literal request code with no base, in the same range as ACTIVITY_LOGINRESULT rather
     * than the large handler codes.
     */
    public static final int ACTIVITY_REQUEST_CODE_INSTALL=1001;

    //文档云 获取本地数据库的表名
    public static String table_workspace;
    public static String table_dynamic;
    public static String table_document;
    public static String table_member;
    public static String table_upload_images;
    public static String table_period;
    public static String table_taskgroup;

    /**
     * These three start as empty strings rather than null, so a caller can use equals or isEmpty
     * on them before they are assigned.
     */
    public static String currentWorkspaceCreatorId = ""; //工作空间创建者ID，判断是否是外部成员
    public static String defaultWordSpaceId = ""; //导航页返回的默认workspaces
    public static String currentWorkspaceName = ""; //判断是否为外部成员参数

    /**
     * 消息模块相关字段标识
     */
    public static String currentMsgBox = "inbox";
    /**
     * A String, not an int, so a check against it uses text equality with values such as "4".
     */
    public static String currentMsgType = "4";                 //普通消息

    //请求地址
    /* 正式服务器的API地址 */  
    public static String api_server_url = "https://api.vendor.example/";
       
    /**
     * This base is used by the preview, markup, share, favorite and update addresses. Like
     * api_server_url, it is read into those fields only once, when the class is initialized.
     */
    public static String web_server_url = "https://xz.vendor.example/";
    /**
     * Concatenated during class initialization, so assigning a new api_server_url later changes
     * neither this field nor the api_* templates built from it. Each of them keeps the address
     * from load time.
     */
    public static String http_WORKSPACE_BASE_URL = api_server_url+"v3/ws/";
    public static String http_FILE_PREVIEW_BASE_URL = web_server_url;
    public static String http_MARKUP_FILE_COMMON = web_server_url+"document/page/appmodel?";
    public static String http_MARKUP_FILE_PDF = web_server_url+"document/page/apppdf?";
    public static String http_MARKUP_PIC = web_server_url+"document/api/";
    public static String http_urlString = "https://yun.vendor.example/document/token/";
    /**
     * Only a path beginning with a slash, with no scheme or host, so it must be joined to a base
     * address before it can be requested.
     */
    public static String http_PREVIEW_BASE_URL = "/workspace/message/attachment/wsid/";
    public static String http_AVATAR_BASE_URL = "https://account.vendor.example/avatar/show/";

    //文件路径
    public static final String PATH_SCARD_BASE = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator+"xiezhu"+File.separator;

    //保存签名路径
    public static final String PATH_SCARD_SIGNATURE = PATH_SCARD_BASE+ "signature" + File.separator;
    //文档根目录
    public static final String PATH_SCARD_DOC = PATH_SCARD_BASE+ "document" + File.separator;
    //图片裁剪目录
    public static final String PATH_SCARD_DOC_CROP = PATH_SCARD_DOC+ "crop" + File.separator;
    //文件缓存路径
    public static final String PATH_SCARD_DOC_DOWNLOAD = PATH_SCARD_BASE+ "document" + File.separator+"download" + File.separator;
    //文件缓存路径
    public static final String PATH_SCARD_DOC_OFFLINE = PATH_SCARD_BASE+ "document" + File.separator+"offline" + File.separator;
    //离线包zip解压目录
    public static final String PATH_SCARD_DOC_OFFLINE_UNZIP = PATH_SCARD_BASE+ "document" + File.separator+"offline" + File.separator+"unzip"+File.separator;

    //单个消息下载HANDLER
    public static final String DOWNLOAD_START = "com.gardevik.mp.AppFragment.Start";
    /**
     * Each group of four strings shares one prefix and ends in Start, Progress, Done or failure.
     * In all five groups the failure suffix is lower case, so a string comparison must match that
     * case exactly.
     */
    public static final String DOWNLOAD_PROGRESS = "com.gardevik.mp.AppFragment.Progress";
    public static final String DOWNLOAD_DONE = "com.gardevik.mp.AppFragment.Done";
    public static final String DOWNLOAD_FAILURE = "com.gardevik.mp.AppFragment.failure";

    //附件下载进度HANDLER
    public static final String DOWNLOAD_ATTACHMENT_START = "com.gardevik.mp.DownloadAttachmentFile.Start";
    public static final String DOWNLOAD_ATTACHMENT_PROGRESS = "com.gardevik.mp.DownloadAttachmentFile.Progress";
    public static final String DOWNLOAD_ATTACHMENT_DONE = "com.gardevik.mp.DownloadAttachmentFile.Done";
    public static final String DOWNLOAD_ATTACHMENT_FAILURE = "com.gardevik.mp.DownloadAttachmentFile.failure";

    //上传附件handler
    public static final String UPLOAD_START = "com.gardevik.mp.UploadFile.Start";
    public static final String UPLOAD_PROGRESS = "com.gardevik.mp.UploadFile.Progress";
    public static final String UPLOAD_FILEDONE = "com.gardevik.mp.UploadFile.Done";
    public static final String UPLOAD_FAILURE = "com.gardevik.mp.UploadFile.failure";

    /**
     * These two groups differ from DOWNLOAD_* and UPLOAD_* only in the class segment of the
     * prefix, which keeps the strings of all five groups distinct.
     */
    public static final String DOWNLOADFILE_START = "com.gardevik.mp.DownloadFile.Start";
    public static final String DOWNLOADFILE_PROGRESS = "com.gardevik.mp.DownloadFile.Progress";
    public static final String DOWNLOADFILE_DONE = "com.gardevik.mp.DownloadFile.Done";
    public static final String DOWNLOADFILE_FAILURE = "com.gardevik.mp.DownloadFile.failure";

    public static final String DOCUMENTUPLOADFILE_START = "com.gardevik.mp.DocumentUploadFile.Start";
    public static final String DOCUMENTUPLOADFILE_PROGRESS = "com.gardevik.mp.DocumentUploadFile.Progress";
    public static final String DOCUMENTUPLOADFILE_DONE = "com.gardevik.mp.DocumentUploadFile.Done";
    public static final String DOCUMENTUPLOADFILE_FAILURE = "com.gardevik.mp.DocumentUploadFile.failure";

    //验证码用户
    public static final int USERNAME_LENGTH = 12;

    /**
     * One ReentrantLock instance shared across the process. A thread may acquire it again while
     * holding it, but it must call unlock once per lock call, usually in a finally block, or other
     * threads waiting on it stay blocked.
     */
    public static final Lock writeDBLock = new ReentrantLock();

    //登录状态判断
    public static boolean currentLoginState = false;
    /**
     * A plain static flag that starts false. Nothing in this class sets it.
     */
    public static boolean isMoveTaskToBack = false;  //判断退出动画是否需要展示

    /**
     * Starts empty and is neither volatile nor guarded by writeDBLock. A value written on one
     * thread is therefore not guaranteed to be seen by another thread without separate
     * synchronization.
     */
    public static String currentToken = "";
    /**
     * Has no initializer, so it is null until assigned. getUserDownloadFile puts it straight into
     * the path it builds.
     */
    public static String currentUsername;

    /**
     * A static nested holder of fixed event-name strings. It reads no outer state, so using it
     * does not depend on the mutable fields above.
     */
    public static class UmengMobclick {
        public static final String EVENT_CAMERA = "CameraActivity";
        public static final String EVENT_CAMERA_CROP = "CameraCrop";
        public static final String EVENT_CAMERA_DOC = "CameraDocument";
        public static final String EVENT_MESAGE_LIST = "MessageList";
        public static final String EVENT_MESAGE_CREATE = "MessageCreate";
        public static final String EVENT_TASK_OPERATE = "TaskOperation";
        public static final String EVENT_MEMBER_INFO = "MemberProfile";
        public static final String EVENT_FULL_PIC = "MarkupFullPicture";
        public static final String EVENT_VIEW_POINT = "MarkupViewPoint";
        public static final String EVENT_MARKUP_LIST = "MarkupList";
        public static final String EVENT_SIGNATURE = "UserSignature";

    }

    /**
     * The templates use the positional %n$s specifiers of String.format, filled in argument order.
     * This one takes three: the workspace value, the folder id and the token.
     */
    public static String api_getprivacyFolderChild = api_server_url+"workspace/%1$s/file/id/%2$s?children&showPrivileges=true&showDeleted=false&access_token=%3$s";//带workspace的文件夹
    public static String api_getprivacyRootFolder = api_server_url+"workspace/%1$s/file/path/?children&showPrivileges=true&showDeleted=false&access_token=%2$s";//带workspace的根目录
    public static String api_getPrivacyRoot = api_server_url+"workspace/%1$s/file/path/?meta&showPrivileges=true&access_token=%2$s";//在workspace的id

    public static String api_deleteFile = api_server_url + "workspace/%1$s/file/id/%2$s?showPrivileges=true&access_token=%3$s";
    /**
     * String.format inserts each argument as given and does no URL encoding. A name containing
     * spaces, & or non-ASCII characters must be encoded before it is passed in as argument 3.
     */
    public static String api_fileRename = api_server_url + "workspace/%1$s/file/id/%2$s?rename&showPrivileges=true&name=%3$s&access_token=%4$s";
    public static String api_createFolder = api_server_url + "workspace/%1$s/file/id/%2$s?folder&showPrivileges=true&name=%3$s&access_token=%4$s";
    public static String api_createRootFolder = api_server_url + "workspace/%1$s/file/path/?folder&showPrivileges=true&name=%2$s&access_token=%3$s";
    public static String api_fileMove = api_server_url + "workspace/%1$s/file/id/%2$s?move&showPrivileges=true&target=%3$s&access_token=%4$s";
    /**
     * Unlike its neighbours, the first argument follows api/file/ rather than workspace/. It takes
     * three arguments: that value, the file size and the token.
     */
    public static String api_fileRootUploading = api_server_url + "api/file/%1$s?upload&showPrivileges=true&type=path&position=0&fileSize=%2$s&access_token=%3$s";
    /**
     * Takes five arguments in order: workspace, folder id, size, name and token. Passing fewer
     * makes String.format throw a MissingFormatArgumentException.
     */
    public static String api_fileUploading = api_server_url + "workspace/%1$s/file/id/%2$s?file&showPrivileges=true&size=%3$s&name=%4$s&access_token=%5$s";
    public static String api_getQuota = api_server_url + "workspace/%1$s/quota?showPrivileges=true&access_token=%2$s";
    public static String api_filePublic = api_server_url + "workspace/%1$s/file/id/%2$s?public&showPrivileges=true&access_token=%3$s";
    public static String api_fileUnPublic = api_server_url + "workspace/%1$s/file/id/%2$s?unpublic&showPrivileges=true&access_token=%3$s";
    public static String api_getPublicFiles = api_server_url+"workspace/%1$s/public?showPrivileges=true&access_token=%2$s";

    public static String api_getResource = api_server_url+"workspace/%1$s/file/id/%2$s?resource&showPrivileges=true&access_token=%3$s";
    public static String api_getResourceBypath = api_server_url+"workspace/%1$s/file/id/%2$s?resource&showPrivileges=true&path=%3$s&access_token=%4$s";
    /**
     * The v3 templates put the file id in a fileId query parameter instead of the path, but they
     * still take the workspace value as argument 1.
     */
    public static String api_downloadFile = api_server_url+"v3/doc/%1$s/file/data?fileId=%2$s&access_token=%3$s";
    public static String api_getchildFiles = api_server_url+"v3/doc/%1$s/file/children?fileId=%2$s&pageIndex=%3$s&access_token=%4$s";

    public static String api_getFileFavorite = api_server_url+"workspace/%1$s/favorites?showPrivileges=true&access_token=%2$s";
    /**
     * Built from web_server_url, not api_server_url as api_fileFavorite below is, and it takes
     * only two arguments: the file id and the token.
     */
    public static String api_fileunFavorite = web_server_url+"document/id/file/%1$s?unfavorite&access_token=%2$s";

    public static String api_fileFavorite = api_server_url+"v3/doc/%1$s/favorite?fileId=%2$s&access_token=%3$s";

    public static String api_getTaskCheckList = api_server_url+"workspace/%1$s/task/%2$s?checkList&access_token=%3$s";

    public static String api_blueprint_download = api_server_url+"field/%1$s/scene/id/%2$s?content&access_token=%3$s";
    public static String api_filesharelist = web_server_url+"document/ws/%1$s/public?access_token=%2$s";
    /**
     * Takes a single argument, the token. Which share to remove is not part of the address.
     */
    public static String api_unshare = web_server_url+"document/publicInfo/delete?access_token=%1$s";
    /**
     * Takes four arguments and, unlike most templates here, has no access_token parameter.
     */
    public static String api_iscanlookup = api_server_url+"document/file/preview/%1$s/check?os=%2$s&totalMemory=%3$s&freeMemory=%4$s";

    /**
     * Uses a {0} placeholder instead of %1$s, so String.format leaves it unchanged. It needs a
     * formatter that replaces indexed braces, such as java.text.MessageFormat.
     */
    public static String api_queryFile = web_server_url+"document/api/project/{0}/file/query";
    /**
     * 缓存文件夹下路径
     */
    public static String getUserDownloadFile()
    {
          // Rebuilt on every call, so it follows the current currentUsername. It is rooted in a
          // GCP folder instead of the xiezhu base used by PATH_SCARD_BASE. For a username u1 the
          // result is the external storage root followed by /GCP/u1/cache/document/, and a null
          // username gives the segment null.
          return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GCP" + File.separator
                    + currentUsername + File.separator + "cache" + File.separator+"document" + File.separator;
    }

    /**
     * NormalKey
     */
    public interface NormalKey
    {
        /**
         * Each key's value equals its field name, for example fileId maps to "fileId". Interface
         * fields are implicitly public static final, so these literals are compile-time constants.
         */
        public static final String fileId = "fileId";
        public static final String fileName = "fileName";
        public static final String previewURL = "previewURL";
        public static final String modelId = "modelId";
        public static final String url = "url";
        public static final String revisionNumber = "revisionNumber";
    }

    /**
     * These fields concatenate the non-final web_server_url, so they are not compile-time
     * constants. They are computed when this interface is first initialized. {0} takes a file id
     * and {1} a revision number.
     */
    public interface OnlinePreviewUrl
    {
        public static final String normal_online_preview_url = web_server_url+"document/id/file/{0}?view&minsite=1";
        public static final String normalWithReversion_online_preview_url = web_server_url+"document/id/file/{0}?view&rev={1}&minsite=1";
        public static final String office_online_preview_url = web_server_url+"document/id/file/{0}?preview";
    }

    //版本更新相关变量
    public static  String SERVER_ADDRESS = Constants.web_server_url+"workspace/normal/android/version/latest";
    /**
     * Both flags start at fixed defaults, false and true. Nothing in this class changes them.
     */
    public static boolean CHECK_UPDATE=false;
    public static boolean NEWESTVERSION = true;
    /**
     * A String, not a number, so comparing it as text would put "0.10" before "0.9". A version
     * comparison must parse the parts first.
     */
    public static String NEWEST_VERSION ="0.0";
    /**
     * The user profile fields all start as empty strings rather than null, so their readers can
     * use string methods without a null check.
     */
    public static String currentUserId ="";
    public static String currentUserNikName="";
    public static String currentUserDisplayName ="";
    public static String currentUserEmail="";
    public static String currentUserMobile="";
    public static String currentUserContent = "";
    public static String currentUserEnterpriseId = "";
    public static String currentUserIconPath = "";
    /**
     * A fixed full address, not derived from web_server_url or api_server_url, so changing those
     * bases leaves it unchanged.
     */
    public static String updateUrl = "https://yun.vendor.example/client/mobile/GCP.apk";
    /**
     * Starts false. Nothing in this class sets it to true.
     */
    public static boolean CHECKED_GETINFORMATION = false;
    /**
     * Returns the value from the last setWorkspaceId call, or "" if none has been made. Strings
     * are immutable, so the caller cannot alter the stored value through the result.
     */
    public static String getWorkspaceId() {
        return currentWorkspaceId;
    }

    /**
     * Stores the argument as given, with no check, so null or an empty string is accepted and then
     * returned by getWorkspaceId. The write is not synchronized.
     */
    public static void setWorkspaceId(String workspaceId) {
        currentWorkspaceId = workspaceId;
    }

}
