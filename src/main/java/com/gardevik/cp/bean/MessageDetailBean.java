package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 消息详情(MessageBean 的 detail)：标题、内容、收发人、时间等，由消息模块的界面读取
 */
public class MessageDetailBean implements Serializable {
}
