/*
 * Serializable department record with id, name and number of child departments, whose equality
 * depends only on id.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 部门实体类
 */
public class DepartmentBean implements Serializable {

    private String id;
    private String name;
    private int childDepartmentNum;    //子部门数量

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

    public int getChildDepartmentNum() {
        return childDepartmentNum;
    }

    public void setChildDepartmentNum(int childDepartmentNum) {
        this.childDepartmentNum = childDepartmentNum;
    }

    /**
     * 按 id 判断是同一部门：跨页传递(序列化)后的已选部门也能被移除。id 为空时只与自身相等。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DepartmentBean)) return false;
        // A department with a null id is never equal to another object, only to itself through the
        // identity check above.
        return id != null && id.equals(((DepartmentBean) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and an object without an id falls back to
        // its identity hash, which only equals itself.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
