package com.gardevik.cp.bean;

import com.google.gson.JsonElement;

/**
 * 模型资源中的一张图纸(视图)，即 ?resource 应答里 views 数组的一项：
 * {"id":..,"name":..,"representations":..}。布局里的文件夹只按 id 引用视图，
 * 由 Util.getModelLayoutById 在这个列表里查找，转成 ModelFileLayoutBean。
 * representations 原样保留为 JSON，打开图纸时再从中取 PDF 路径。
 */
public class ModelFileViewsBean {

    private String id;
    private String name;
    private JsonElement representations;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * representations 的 JSON 文本，没有时为 null
     */
    public String getRepresentationsStr() {
        return representations == null || representations.isJsonNull() ? null : representations.toString();
    }
}
