/*
 * Holds TemplateBean's fields minus _id, timestamps, timeline and stage tracking, reusing its
 * nested types; unqualified MarkupBean resolves to this package's own MarkupBean, not
 * TemplateBean.MarkupBean.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TemplateCreateBean implements Serializable{

    public String name;
    public String authorName;
    public String templateId;
    public String authorId;
    public long deadline;
    public String applicationId;
    public String workspaceId;

    public Map<String,Object> fieldValues;

    public Map<String,TemplateBean.UserSelectBean> UserSelectObjData;
    public Map<String,MarkupBean> MarkupObjData;
    public Map<String,List<TemplateBean.AttachmentBean>> UploadData;
    public Map<String,TemplateBean.ComponentBean> components;
    public List<TemplateBean.RefValueBean> refValues;

    public boolean updateWorkflow;

    /**
     * -100 matches no STATE_ constant, so an unassigned state stays distinct.
     */
    public int state= -100;//这个值后台没有返回

    public TemplateBean.WorkflowBean workflow;
    public TemplateBean.LayoutBean layout;
}
