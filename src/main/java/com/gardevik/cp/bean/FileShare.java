package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 文件分享实体类
 * 分享列表(document/ws/{ws}/public)的每一项，以及创建分享后 data.sharing 返回的对象。
 * 分享链接为 Constants.http_urlString + token；没有密码时服务端可能发回文本 "null"，调用方自行判断。
 */
public class FileShare implements Serializable {

    private String token;       //分享标识，取消分享也按它
    private String title;       //分享的文件名
    private String password;    //访问密码

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    public String getPassword() {
        return password;
    }
}
