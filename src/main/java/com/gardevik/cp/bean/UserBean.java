/*
 * Serializable data holder for one user: identity, contact details with hide flags, role and
 * status codes, department, join time, a list of ancestor departments and an ExtendsDataBean of
 * permission flags. Every accessor only reads or writes its field, with no checks, defaults or
 * copies, so unset references stay null and unset primitives stay false or 0. Both nested classes
 * are static and implement Serializable, which the outer class needs for its extendsData and
 * departmentAncestors fields to serialize with it.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

public class UserBean implements Serializable {

    /**
     * creator, creatorId and creatorOrAdmin are stored independently; setting one never updates
     * the others, so whoever fills the bean must keep them consistent.
     */
    private boolean creator;
    private String creatorId;
    private boolean creatorOrAdmin;
    private String displayName;
    private String email;
    /**
     * groups is one String, not a list; splitting it into separate groups is left to callers.
     */
    private String groups;
    /**
     * hideEmail and hideMobile are only flags: getEmail and getMobile return the stored values
     * regardless, so display code must check the flag itself.
     */
    private boolean hideEmail;
    private boolean hideMobile;
    private String departmentId;
    private String departmentName;
    /**
     * Null until setExtendsData is called; check it before reading any permission flag.
     */
    private ExtendsDataBean extendsData;
    /**
     * Stored as the raw long it was given; no unit conversion happens here.
     */
    private long joinTime;
    private String mobile;
    /**
     * role and status accept any int without validation; the one named role constant shown,
     * ROLE_DEPARTMENT, lives in ExtendsDataBean.
     */
    private int role;
    private int status;
    private String title;
    private String userId;
    /**
     * The setter keeps the caller's list reference, so later changes to that list show through
     * getDepartmentAncestors, and null stays null.
     */
    private List<DepartmentAncestorsBean> departmentAncestors;

    public List<DepartmentAncestorsBean> getDepartmentAncestors() {
        return departmentAncestors;
    }

    public void setDepartmentAncestors(List<DepartmentAncestorsBean> departmentAncestors) {
        this.departmentAncestors = departmentAncestors;
    }

    public ExtendsDataBean getExtendsData() {
        return extendsData;
    }

    public void setExtendsData(ExtendsDataBean extendsData) {
        this.extendsData = extendsData;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public boolean isHideEmail() {
        return hideEmail;
    }

    public void setHideEmail(boolean hideEmail) {
        this.hideEmail = hideEmail;
    }

    public boolean isHideMobile() {
        return hideMobile;
    }

    public void setHideMobile(boolean hideMobile) {
        this.hideMobile = hideMobile;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isCreatorOrAdmin() {
        return creatorOrAdmin;
    }

    public void setCreatorOrAdmin(boolean creatorOrAdmin) {
        this.creatorOrAdmin = creatorOrAdmin;
    }

    public boolean isCreator() {
        return creator;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    /**
     * One ancestor department as an id and name pair; a user's chain of these is held in
     * departmentAncestors.
     */
    public static class DepartmentAncestorsBean implements Serializable {

        private String id;
        private String name;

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
    }

    public static class ExtendsDataBean implements Serializable {

        /**
         * Public int constant with value 10, the same element type as departRole; nothing in this
         * class compares against it.
         */
        public static final int ROLE_DEPARTMENT = 10;

        private boolean canEditBasicInfo;
        private boolean canEditHeader;
        private boolean canEditDepart;
        /**
         * Boolean fields whose names already start with is get doubled accessors such as
         * isIsOtherAdmin and setIsOtherAdmin, so any lookup by accessor name must use that form.
         */
        private boolean isOtherAdmin;
        private boolean canEditOrgAdmin;
        private boolean isWorkspaceAdmin;
        private boolean canEditWsAdmin;
        /**
         * Kept as a String, so if compared as text, "10" orders before "9".
         */
        private String departRoleOrderValue;
        private boolean isWorkspaceCreator;
        private boolean canEditOtherAdmin;

        /**
         * Separate from the hasSignName field of UserSignatureBean; nothing here copies one to the
         * other.
         */
        private boolean hasSignName;

        /**
         * Boxed Integer codes that may be null; contains(ROLE_DEPARTMENT) works because the int
         * autoboxes to an Integer that equals an element of value 10.
         */
        private List<Integer> departRole;

        public boolean isCanEditOtherAdmin() {
            return canEditOtherAdmin;
        }

        public void setCanEditOtherAdmin(boolean canEditOtherAdmin) {
            this.canEditOtherAdmin = canEditOtherAdmin;
        }

        public boolean isIsWorkspaceCreator() {
            return isWorkspaceCreator;
        }

        public void setIsWorkspaceCreator(boolean isWorkspaceCreator) {
            this.isWorkspaceCreator = isWorkspaceCreator;
        }

        public String getDepartRoleOrderValue() {
            return departRoleOrderValue;
        }

        public void setDepartRoleOrderValue(String departRoleOrderValue) {
            this.departRoleOrderValue = departRoleOrderValue;
        }

        public boolean isCanEditWsAdmin() {
            return canEditWsAdmin;
        }

        public void setCanEditWsAdmin(boolean canEditWsAdmin) {
            this.canEditWsAdmin = canEditWsAdmin;
        }

        public boolean isCanEditOrgAdmin() {
            return canEditOrgAdmin;
        }

        public void setCanEditOrgAdmin(boolean canEditOrgAdmin) {
            this.canEditOrgAdmin = canEditOrgAdmin;
        }

        public boolean isIsWorkspaceAdmin() {
            return isWorkspaceAdmin;
        }

        public void setIsWorkspaceAdmin(boolean isWorkspaceAdmin) {
            this.isWorkspaceAdmin = isWorkspaceAdmin;
        }

        public boolean isIsOtherAdmin() {
            return isOtherAdmin;
        }

        public void setIsOtherAdmin(boolean isOtherAdmin) {
            this.isOtherAdmin = isOtherAdmin;
        }

        public boolean isCanEditHeader() {
            return canEditHeader;
        }

        public void setCanEditHeader(boolean canEditHeader) {
            this.canEditHeader = canEditHeader;
        }

        public boolean isCanEditBasicInfo() {
            return canEditBasicInfo;
        }

        public void setCanEditBasicInfo(boolean canEditBasicInfo) {
            this.canEditBasicInfo = canEditBasicInfo;
        }

        public boolean isCanEditDepart() {
            return canEditDepart;
        }

        public void setCanEditDepart(boolean canEditDepart) {
            this.canEditDepart = canEditDepart;
        }

        public List<Integer> getDepartRole() {
            return departRole;
        }

        public void setDepartRole(List<Integer> departRole) {
            this.departRole = departRole;
        }

        public boolean isHasSignName() {
            return hasSignName;
        }

        public void setHasSignName(boolean hasSignName) {
            this.hasSignName = hasSignName;
        }
    }
}
