/*
 * Carries a user account's registration and profile values in public fields. Those typed Object
 * (qq, nickname, email, username, gender, birthday, company) accept any value, so readers must
 * check the runtime type before casting.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

public class RegisterBean implements Serializable{

    public Object qq;
    public String globalId;
    public String fullname;
    public boolean emailVerified;
    public String avatarETag;
    public String passwordMobile;
    public Object nickname;
    public Object email;
    public String createTime;
    public boolean mobileVerified;
    public boolean verified;
    public String strId;
    public String accountName;
    public Object username;
    public String id;
    public boolean enterpriseUser;
    public Object gender;
    public String password;
    public boolean defaultAvatar;
    public String mobile;
    /**
     * Reads 0 when never set.
     */
    public int passwordStrength;
    public Object birthday;
    public Object company;
    public String captcha;
    public String displayName;
    public String identity;
    public String returnTo;
    public List<String> avatarPath;
}
