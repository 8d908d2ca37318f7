/*
 * Serializable workspace metadata split into basic info and quota info, each a nested class with
 * public fields and no logic.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

public class WorkspaceMetaBean implements Serializable {

    public WorkspaceInfoBean basicInfo;
    public WorkspaceQuotaBean quotaInfo;

    public static class WorkspaceInfoBean implements Serializable {

        public String name;//名称
        public String creatorId;
        public String creatorName;
        public String description;//描述
        public long expiredTime;
        /**
         * expiredTimeStr is set separately from expiredTime; nothing here keeps the two in step.
         */
        public String expiredTimeStr;
        public String type;
        public long createTime;
        public boolean permanent;
        public int status;
    }

    public static class WorkspaceQuotaBean implements Serializable {
        public long expiredTime;
        public List<QuotaBean> quota;

        public static class QuotaBean implements Serializable {
            public String key;
            /**
             * quota, usage and remain are Strings, so callers must parse them before doing
             * arithmetic.
             */
            public String quota;
            public String usage;
            public String remain;
        }
    }
}
