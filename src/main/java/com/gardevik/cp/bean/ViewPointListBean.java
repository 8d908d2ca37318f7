/*
 * Viewpoints for one workspace file; total is stored apart from list and may differ from its size.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

public class ViewPointListBean implements Serializable {
    public String workspaceId, workspaceName, fileName;
    public int total;
    public List<ViewPointDetailsBean> list;
}
