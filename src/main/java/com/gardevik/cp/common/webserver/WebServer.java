/*
 * Local HTTP server, built on NanoHTTPD, that serves files from the offline-package unzip
 * directory. Each request path is mapped to a file and checked to lie inside that directory. The
 * file is then streamed back with a content type chosen from its extension, and any IOException
 * yields a 404.
 */
package com.gardevik.cp.common.webserver;

import android.util.Log;

import com.gardevik.cp.Constants;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class WebServer extends NanoHTTPD {
    public static final int PORT = 8080;

    public WebServer() {
        // Bound to the loopback address, so only clients on the same device can connect.
        super("127.0.0.1", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // 地址后面可能会带参数，例如：http://127.0.0.1:8080/assets/index/index.html?token=xxxx
        // 所以要先根据"？"切分一下
        String[] uriParts = session.getUri().split("\\?");
        List<String> list = Arrays.asList(uriParts);
        // Stays empty for any extension other than the five below; for example, "/a/b.png" is
        // served with an empty content type.
        String type = "";
        if(list.get(0).endsWith(".js")) {
            type = "text/javascript"; // 脚本
        } else if(list.get(0).endsWith(".html")) {
            type = "text/html"; // 网页格式
        } else if(list.get(0).endsWith(".css")) {
            type = "text/css"; // 样式
        } else if(list.get(0).endsWith(".gz")) {
            type = "application/x-gzip"; // 压缩包
        } else if(list.get(0).endsWith(".json")) {
            type = "application/json";
        }
        try {
            String uri = session.getUri();
            // 只提供离线包解压目录里的文件
            File file = new File(uri).getCanonicalFile();
            // Because the separator is appended, neither the unzip directory itself nor a sibling
            // such as "<dir>2" matches.
            if (!file.getPath().startsWith(new File(Constants.PATH_SCARD_DOC_OFFLINE_UNZIP).getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(uri);
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            // A chunked response streams the file instead of loading it fully into memory.
            Response response = newChunkedResponse(Response.Status.OK, type, fileInputStream);
            if (list.get(0).endsWith(".gz")) { // 如果文件是gz文件，则告诉webview它的响应头
                response.addHeader("Content-Encoding", "gzip");
            }
            return response;
        } catch (IOException ioe) {
            Log.w("Httpd", ioe.toString());
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
    }

}
