/*
 * Holds a folder node with a Name, an ID and untyped Views and Folders lists, each reachable only
 * inside this class.
 */
package com.gardevik.cp.bean;

import java.util.List;

public class ProjectFile {
    /**
     * Name : 施工
     * ID : build2016549483
     * Views : []
     * Folders : [{"Name":"进度信息","ID":"build2246554833","Views":[],"Folders":[]},{"Name":"质量报告","ID":"build29465585233","Views":[],"Folders":[{"Name":"报告","ID":"build243450890740","Views":[],
     * "Folders":[]},{"Name":"明细","ID":"build24411210274","Views":[],"Folders":[]}]},{"Name":"质量管理","ID":"build2456203770","Views":[],"Folders":[]}]
     */

    private String Name;
    private String ID;
    private List Views;
    /**
     * Raw List, so element types go unchecked; the sample shows Folders entries shaped like this
     * class.
     */
    private List Folders;
}
