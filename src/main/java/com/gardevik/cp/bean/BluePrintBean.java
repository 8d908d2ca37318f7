/*
 * Serializable record for a drawing: id, name, description and the number of issues placed on it.
 * When used only to open a PDF, just id and name are filled.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 图纸：服务端的图纸(场景) {id,name,description,issueCount}，
 * 也用于把文档中的 PDF、模型中的图纸交给 PDF 查看界面(只有 id 和 name)
 */
public class BluePrintBean implements Serializable {

    private String id;
    private String name;
    /**
     * Empty when the object was built only to hand a file to the PDF viewer.
     */
    private String description;
    private int issueCount;     //图纸上的问题数

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }
}
