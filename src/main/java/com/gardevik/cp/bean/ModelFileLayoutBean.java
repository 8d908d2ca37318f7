/*
 * Holds one named layout entry of a model file with an integer type, plus either folder and view
 * strings or a representations string, depending on which constructor built it.
 */
package com.gardevik.cp.bean;

public class ModelFileLayoutBean {

    private String id;
    private String name;
    private String representationsStr;
    private String foldersStr;
    private String viewsStr;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int type;

    public String getRepresentationsStr() {
        return representationsStr;
    }

    public void setRepresentationsStr(String representationsStr) {
        this.representationsStr = representationsStr;
    }

    /**
     * Takes name before id; leaves representationsStr null.
     */
    public ModelFileLayoutBean(String name, String id, String foldersStr, String viewsStr, int type) {
        this.name = name;
        this.id = id;
        this.foldersStr = foldersStr;
        this.viewsStr = viewsStr;
        this.type = type;
    }

    /**
     * Leaves foldersStr and viewsStr null; with no no-argument constructor, every instance comes
     * from one of these two forms.
     */
    public ModelFileLayoutBean(String name,String id, String representationsStr, int type) {
        this.name = name;
        this.id = id;
        this.representationsStr = representationsStr;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFoldersStr() {
        return foldersStr;
    }

    public void setFoldersStr(String foldersStr) {
        this.foldersStr = foldersStr;
    }

    public String getViewsStr() {
        return viewsStr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setViewsStr(String viewsStr) {
        this.viewsStr = viewsStr;
    }
}
