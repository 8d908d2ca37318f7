/*
 * Holds the workspace's app menu, parsed from the JSON shape given below: a list of groups, each
 * with a title and code and a list of menus. Every level is Serializable so the whole tree can
 * travel between screens in an intent.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 工作空间的应用菜单分组：{groupList:[{detail{title,code},menuList:[{detail{id,menuTitle,icoId},canPublish}]}]}
 */
public class ApplicationGroupBean implements Serializable {

    /**
     * One entry per group, in the server's order.
     */
    public List<GroupListBean> groupList;

    /**
     * 一个分组：分组信息和其中的应用菜单
     */
    public static class GroupListBean implements Serializable {
        public DetailBean detail;
        public List<MenuListBean> menuList;

        /**
         * 分组标题和编码（基础分组、BIM5D 分组有固定编码）
         */
        public static class DetailBean implements Serializable {
            public String title;
            public String code;
        }

        /**
         * 一个应用菜单，canPublish 为是否可以新建表单
         */
        public static class MenuListBean implements Serializable {
            public MenuDetailBean detail;
            /**
             * Whether the current user may create a new form in this app.
             */
            public boolean canPublish;

            /**
             * 应用 id、名称和图标编号
             */
            public static class MenuDetailBean implements Serializable {
                public String id;
                public String menuTitle;
                /**
                 * A numeric icon identifier that the client maps to its own icons.
                 */
                public int icoId;
            }
        }
    }
}
