/*
 * Carries the file ids, privileges, token, password and expiry string of a file share request as
 * public mutable fields.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

public class FileShareRequestBean implements Serializable{
    public static final String PRE_DOWNLOAD = "download";
    public static final String PRE_TRANSFORM = "transfer";
    public List<String> fileIdList;
    public List<String> privilegeList;
    public String token;
    public String password;
    public String expireTime;
}
