package com.gardevik.cp;

import java.util.Locale;

/**
 * 接口地址配置。
 * <p>
 * 带 {0}、{1} 的地址由 MessageFormat.format 填值（参数依次为字段注释里写的值）。
 * 所有请求在发出前都经过 {@link #redirect(String)}：设置了系统属性 cp.server（例如
 * http://127.0.0.1:18080）时，地址的协议、主机和端口换成该值，路径和参数保持不变；
 * 未设置时地址原样使用。应用自己的本地服务 127.0.0.1:8080（离线包）从不改写。
 */
public class UrlConfig {

    /** 指向替代服务器的系统属性名 */
    public static final String SERVER_PROPERTY = "cp.server";

    /** 应用内置 WebServer 的地址，不做改写 */
    private static final String LOCAL_WEB_SERVER = "127.0.0.1:8080";

    private static final String DOC_BASE = "https://xz.vendor.example/";

    /** 文档下载（无 token，下载记录的键）：{0} 文件 id */
    public static final String DOC_DOWNLOAD_URL = DOC_BASE + "document/id/file/{0}?download";

    /**
     * 文档下载（token 在参数里）：{0} 文件 id，{1} token。
     * 只用 MessageFormat 的占位符；用 String.format 填值的地方得不到文件 id。
     */
    public static final String DOC_DOWNLOAD_PATH = DOC_BASE + "document/id/file/{0}?download&access_token={1}";

    /** 文档收藏（POST，表单 ids）：{0} 文件 id 列表 */
    public static final String DOC_FAVOURATE_URL = DOC_BASE + "document/id/file/{0}?favorite";

    /** 离线数据包：GET 查询状态，PUT 开始生成。{0} 工作空间 id，{1} 文件 id */
    public static final String DOC_OFFLINE_INFO = DOC_BASE + "document/api/{0}/offline/{1}";

    /** 我的视点列表，已带查询串（调用方再追加 &rev=、&creatorId=）：{0} 工作空间，{1} 文件，{2} 页码，{3} 每页条数 */
    public static final String DOC_VIEWPOINT_SELF_LIST = DOC_BASE + "document/api/{0}/viewpoints?fileId={1}&pageIndex={2}&pageSize={3}";

    /** 视点创建人筛选：{0} 工作空间，{1} 文件 */
    public static final String DOC_VIEWPOINT_CREATERS = DOC_BASE + "document/api/{0}/viewpoints/fileId/{1}/creators";

    /** 视点版本筛选：{0} 工作空间，{1} 文件 */
    public static final String DOC_VIEWPOINT_VERSIONS = DOC_BASE + "document/api/{0}/viewpoints/fileId/{1}/versions";

    /** 三维视点列表：{0} 工作空间，{1} 文件 */
    public static final String DOC_VIEWPOINT_3D_LIST = DOC_BASE + "document/api/{0}/viewpoints/fileId/{1}/3d";

    /** 当前用户对文件的权限：{0} 文件 id */
    public static final String DOC_PREMISS_LIST = DOC_BASE + "document/api/file/{0}/privileges";

    /** 消息附件下载：{0} 文件 id，{1} token */
    public static final String MSG_ATTACHMENT_DOWNLOAD_PATH = DOC_BASE + "workspace/message/attachment/file/{0}?download&access_token={1}";

    /** 模型批注附件的图片：{0} 工作空间，{1} 附件 id，{2} token */
    public static final String MARKUP_MODEL_PIC = DOC_BASE + "document/api/{0}/markups/attachment/{1}/thumbnail?access_token={2}";

    /** 批注网页（非 PDF），调用方直接拼接参数 */
    public static final String MARKUP_FILE_COMMON = DOC_BASE + "document/page/appmodel?";

    /** 批注网页（PDF），调用方直接拼接参数 */
    public static final String MARKUP_FILE_PDF = DOC_BASE + "document/page/apppdf?";

    /**
     * 按 cp.server 改写地址。例如 cp.server=http://127.0.0.1:18080 时，
     * https://api.example//account/login_token 变成 http://127.0.0.1:18080/account/login_token。
     * 非 http(s) 地址、相对地址、127.0.0.1:8080 上的地址原样返回。
     */
    public static String redirect(String url) {
        if (url == null) {
            return null;
        }
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            return url;
        }
        String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return url;
        }
        int hostStart = schemeEnd + 3;
        int pathStart = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }
        String authority = url.substring(hostStart, pathStart);
        if (LOCAL_WEB_SERVER.equals(authority)) {
            return url;
        }
        String rest = url.substring(pathStart);
        int tailStart = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '?' || c == '#') {
                tailStart = i;
                break;
            }
        }
        String path = rest.substring(0, tailStart);
        String tail = rest.substring(tailStart);
        // 路径里重复的斜杠合并为一个，参数部分不动
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        String base = server.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path + tail;
    }
}
