/*
 * Serializable viewpoint record with public fields: ids, creator, times, the subject with its
 * type, container and version, description, screenshot details, URL, thumbnail id, a canDelete
 * flag and raw xData.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

public class ViewPointDetailsBean implements Serializable {
    public String id;
    public String creatorId;
    public String creator;
    public long createTime;
    public long updateTime;
    public String subjectId;
    public String subjectType;
    public String subjectContainerId;
    public int subjectVersion;
    public String description;
    public String screenShotType;
    public String screenShotName;
    public String viewpointUrl;
    public String thumbId;
    public boolean canDelete;
    public String xData;
}
