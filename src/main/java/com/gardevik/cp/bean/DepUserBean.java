/*
 * One chosen recipient, which is either a department or a member, both carried in a User; equals
 * and hashCode make two choices match when the kind and the User match.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 已选接收人(部门或成员)
 * 部门也用 User 承载：userId 为部门 id，displayName 为部门名称。
 */
public class DepUserBean implements Serializable {

    public boolean isDep;   //是否为部门
    public User user;

    /**
     * 同为部门或同为成员，且 user 相等(见 User#equals)。已选列表靠它去重和移除。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DepUserBean)) return false;
        DepUserBean other = (DepUserBean) o;
        return isDep == other.isDep && (user == null ? other.user == null : user.equals(other.user));
    }

    @Override
    public int hashCode() {
        // The kind flag is folded in, so a department and a member with equal User objects usually
        // hash apart, and a null user contributes 0.
        return 31 * (isDep ? 1 : 0) + (user != null ? user.hashCode() : 0);
    }
}
