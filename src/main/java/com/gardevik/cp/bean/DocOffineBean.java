package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 文档离线数据包的状态：status 为 processing(生成中)、success(已生成)、failed(失败)，
 * 生成后 downloadUrl 为数据包(zip)的下载地址
 */
public class DocOffineBean implements Serializable {

    public String status;
    public String downloadUrl;
}
