package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 文件属性
 * 目前只作为 FileItem 的字段类型，没有调用方读取其中的字段。
 */
public class FileAttribute implements Serializable {
}
