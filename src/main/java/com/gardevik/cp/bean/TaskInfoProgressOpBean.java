/*
 * Holds one operation record inside a flow phase: who acted, the action title and content, when it
 * happened, and a type code with extra data.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务流程阶段内的一条操作记录
 */
public class TaskInfoProgressOpBean implements Serializable {

    private String id;
    private String userName;    //操作人
    private String opTitle;     //操作名称
    private String content;
    /**
     * A primitive long, unlike the string times in other beans, so it can be compared and
     * formatted directly once checked against 0.
     */
    private long opTime;        //操作时间(毫秒数)，0 为无
    /**
     * Any type other than 2 has no meaning defined in this class. The default is 0.
     */
    private int type;           //2 为带版本的文件，版本号在 objectData
    /**
     * A free-form string with no structure enforced here. For types other than 2 its content is
     * not described.
     */
    private String objectData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpTitle() {
        return opTitle;
    }

    public void setOpTitle(String opTitle) {
        this.opTitle = opTitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getOpTime() {
        return opTime;
    }

    public void setOpTime(long opTime) {
        this.opTime = opTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getObjectData() {
        return objectData;
    }

    public void setObjectData(String objectData) {
        this.objectData = objectData;
    }
}
