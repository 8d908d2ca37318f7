/*
 * Models a form record: its ids, author, times and state, untyped field values in a string-keyed
 * map, side maps for user selections, markups, uploads and components, the workflow stages with
 * assignees, and a layout tree. Nested static classes give the shape of each part. In the layout,
 * LayoutBean holds FieldsBean, a FieldsBean holds RowsBean, a RowsBean holds ColsBean, and a
 * ColsBean holds FieldsBean children again, so the tree can nest to any depth. Constants near the
 * end name field types, states and operation codes, and getDataId turns a field type string into a
 * data id.
 */
package com.gardevik.cp.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TemplateBean implements Serializable{
    public String _id;
    public String name;
    public String authorName;
    public String templateId;
    public String authorId;
    public String comment;
    /**
     * createdAt, deadline and currentStage are primitive longs, so they read 0 when never set.
     */
    public long createdAt;
    public long deadline;
    public String applicationId;
    public String workspaceId;
    public long currentStage;
    public boolean updateAssigneeParticipator;
    public int operationCode; //用于记录操作码
    public int stateStatus;//用于记录状态 过期或是在审
    public boolean related; //true 不是steward false是steward
    public List<TimeLine> timeline;

    public List<RefValueBean> refValues;

    /**
     * Values are plain Objects, so each reader must check the runtime type before casting.
     */
    public Map<String,Object> fieldValues;

    /**
     * This map and the next three key their entries by string, and each stays null until assigned.
     */
    public Map<String,UserSelectBean> UserSelectObjData;
    public Map<String,MarkupBean> MarkupObjData;
    public Map<String,List<AttachmentBean>> UploadData;
    public Map<String,ComponentBean> components;

    public List<NextStageAssignee> nextStageAssignees;

    /**
     * -100 matches none of the STATE_ constants below, so it stays distinct from every declared
     * state when nothing assigns the field.
     */
    public int state= -100;//这个值后台没有返回

    /**
     * A long like StagesBean.id, whereas TimeLine.stageId is a String, so comparing them needs a
     * conversion.
     */
    public long nextStageId;    //当前步骤Id
    public WorkflowBean workflow;
    public LayoutBean layout;

    public boolean updateWorkflow;

    public boolean expired;//是否过期

    public String who;

    /**
     * Static and reads only its argument: 0 (STATE_DRAFT, same value as STATE_NO) gives true,
     * while STATE_DRAFT_NOT_PUBLISH (-2) and every other value give false.
     */
    public static boolean isDraft(int stateStatus) {//现在假设判断和stateStatus可以混用
        return (stateStatus == STATE_DRAFT);
    }

    /**
     * Reads no instance field. Null or empty input gives an empty string; otherwise the type is
     * matched exactly and case-sensitively against the TYPE_ constants, e.g. "Input" and
     * "TextInput" both give "input", "AttachmentPic" and "Attachment" both give "btnUpload", and
     * "UserSelect" or "label" match no branch and give an empty string.
     */
    public String getDataId(String type) {
        if(TextUtils.isEmpty(type)){
            return "";
        }else{
            if(TYPE_TEXTVIEW.equals(type)){
                return "label";
            }else if(TYPE_EDITTEXT.equals(type) || TYPE_TEXTINPUT.equals(type)){
                return "input";
            }else if(TYPE_RADIO.equals(type)){
                return "radio";
            }else if(TYPE_CHECKBOX.equals(type)){
                return "checkBox";
            }else if(TYPE_SPINNER.equals(type)){
                return "select";
            }else if(TYPE_DATE.equals(type)){
                return "date";
            }else if(TYPE_DATE_RANGE.equals(type)){
                return "txtRange";
            }else if(TYPE_PIC.equals(type)){
                return "btnUpload";
            }else if(TYPE_ATTACH.equals(type)){
                return "btnUpload";
            }else if(TYPE_SIGN.equals(type)){
                return "signature";
            }else if(TYPE_TABLE.equals(type)){
                return "table";
            }else if(TYPE_FORM.equals(type)){
                return "linkForm";
            }else if(TYPE_MARKUP.equals(type)){
                return "markup";
            }else if(TYPE_APPROVE.equals(type)){
                return "approvalSign";
            }else if(TYPE_DATATABLE.equals(type)){
                return "dataTable";
            }else if(TYPE_TEXTINPUT.equals(type)){
                return "textInput";
            }else{
                return "";
            }
        }


    }


    /**
     * Root of the layout tree; fields is null until set, and each entry can lead down through rows
     * and cols to more fields.
     */
    public static class LayoutBean implements Serializable{

        public List<FieldsBean> fields;

        /**
         * One layout field; rows, when present, holds its table rows, and each row's cells can
         * hold further FieldsBean.
         */
        public static class FieldsBean implements Serializable,Cloneable{
            public String id;
            public String type;
            public String title;
            public String titlePostion;
            /**
             * style and WebSettings keep raw fastjson objects, so their keys are read by name at
             * runtime, as getBooleanOfWebSettings does.
             */
            public JSONObject style;
            public JSONObject WebSettings;
            public boolean noBorder;
            public int required;
            public  String placeHolderText;
            public List<Object> value;
            public int hideTitle;
            public String dataId;
            public String html;
            public List<OptionBean> option;
            public List<RowsBean> rows;//总数据，其中包括重复数据

            /**
             * A Boolean value is used as is; otherwise 1, "1" and 1.0 give true, and 0 or a
             * non-numeric value gives false. A missing key or missing WebSettings gives false.
             */
            public boolean getBooleanOfWebSettings(String key)
            {
                // A key present with a null value passes this check, reaches isOne, and ends as
                // false because "null" does not parse as a number.
                if (WebSettings != null && WebSettings.containsKey(key))
                {
                    // WebSettings.get is called twice, once for the type test and once for the
                    // value; a Boolean is returned unboxed, anything else goes to isOne.
                    if (WebSettings.get(key) instanceof Boolean ? (Boolean) WebSettings.get(key) : isOne(WebSettings.get(key))
                            )
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }

            /**
             * Works through the string form, so 1 as an Integer, "1", "1.0" and 1.0 all give true,
             * "2" gives false, and "yes" gives false because parsing throws.
             */
            private static boolean isOne(Object flag) {
                try {
                    return 1 == Float.parseFloat(String.valueOf(flag));
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            /**
             * Shallow copy from Object.clone: the copy shares value, option, rows, style and
             * WebSettings with the original. Protected, yet callable from classes in this package.
             */
            @Override
            protected Object clone()  {
                Object o = null;
                try {
                    o = super.clone();
                }catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return o;
            }


            /**
             * Keeps an option's value as a String even where the sample shows a number.
             */
            public static class OptionBean implements Serializable{
                /**
                 * value : 2
                 */

                public String value;

            }


            /**
             * One row of a field's table, holding its cells in cols.
             */
            public static class RowsBean implements Serializable,Cloneable{
                public boolean isAddTr;
                public JSONObject WebSettings;
                public List<ColsBean> cols;

                /**
                 * Shallow: the copy gets the same cols list, so RowBean.clone yields a new
                 * RowsBean whose cells are still the original ColsBean objects.
                 */
                @Override
                protected Object clone() {
                    Object o = null;
                    try {
                        o = super.clone();
                    }catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    return o;
                }


                /**
                 * One cell; rowSpan and colSpan read 0 when absent, and children holds the fields
                 * inside it, which may contain rows again.
                 */
                public static class ColsBean implements Serializable,Cloneable{
                    public JSONObject WebSettings;
                    public int rowSpan;
                    public int colSpan;
                    public List<FieldsBean> children;
                    public String html;

                    /**
                     * Shallow like the other clones here: children and WebSettings are shared with
                     * the original.
                     */
                    @Override
                    protected Object clone() {
                        Object o = null;
                        try {
                            o = super.clone();
                        }catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        return o;
                    }
                }
            }

        }
    }

    /**
     * One timeline stage; state is a boxed Integer and may be null, unlike the int state fields
     * elsewhere in this class.
     */
    public static class TimeLine implements Serializable {

        /**
         * timeLineEvents : [{"operationCode":5},{"operationCode":2}]
         * state : 0
         * stageName : 提交
         * stageId : 1
         */

        public Integer state;
        public String stageName;
        public String stageId;
        /**
         * operationCode : 5
         */

        public List<TimeLineEvent> timeLineEvents;
    }

    /**
     * operationCode is a boxed Integer, so comparing it with an int OPERATE_ constant unboxes it
     * and throws if it is null.
     */
    public static class TimeLineEvent implements Serializable {
        public Integer operationCode;
    }

    public static class NextStageAssignee implements Serializable {
        /**
         * id : 222222
         * type : user
         * name : "traffc"
         * selected : false
         */

        public String id;
        public String type;
        public String name;
        public String displayName;
        public boolean selected;
        public int operationCode;
    }

    public static class RefValueBean implements Serializable {
        /**
         * fromKey : tree$166$3
         * toKey : tableline$166$2
         */

        public String fromKey;
        public String toKey;
    }

    public static class ComponentBean implements Serializable{
        public String name;
        public String id;
        public String templateComponentId;
    }

    public static class AttachmentBean implements Serializable{

        public String userName;
        public String fileName;
        public String fileId;
        public String userId;
        public String wsid;
        public long fileSize;

        public long createAt;
        public boolean isFolder;

        public String revId;
    }

    public static class MarkupBean implements Serializable{
        public List<MarkupDetailsBean> MarkupDocArr;
        public List<MarkupDetailsBean> MarkupModelArr;
    }

    /**
     * selected and rev are ints, not booleans, and read 0 when absent.
     */
    public static class MarkupDetailsBean implements Serializable{
        public String name;
        public String markupType;
        public String markupId;

        public String id;
        public String creatorName;
        public String fileid;
        public String createTime;
        public String markid;
        public String fileSuffix;
        public String revisionid;
        public String attachmentid;
        public int selected;
        public String title;
        public int rev;
        public String markupImg;

    }

    public static class UserSelectBean implements Serializable{
        public List<UserSelecteDetails> DepSelectedData;
        public List<UserSelecteDetails> UserSelectedData;

        public static class UserSelecteDetails implements Serializable{

            public String depid;
            public String name;
            public String id;
            public String type;
        }
    }

    public static class ApproveSign implements Serializable{
        public String wsId;
        public String userId;
        public String revisionId;
    }

    public static class WorkflowBean implements Serializable{
        public List<StagesBean> stages;

        /**
         * One stage: readableFields and writableFields name fields by id and type, assignees and
         * participators share AssigneesBean, and operation and constraint stay null until set.
         */
        public static class StagesBean implements Serializable {
            public long id;
            public String pos;
            public int posv;
            public String name;
            public String passCondition;
            public int state;
            public List<OperaFieldsBean> readableFields;
            public List<OperaFieldsBean> writableFields;
            public List<AssigneesBean> assignees;
            public boolean updateNextStageAssignees;
            public List<Object> autoComplete;
            public List<AssigneesBean> participators;
            public OperationBean operation;
            public ConstraintBean constraint;

            public static class ConstraintBean implements Serializable{
                public boolean addAssignee;
                public boolean addParticipators;
            }

            public static class OperaFieldsBean implements Serializable {
                public String id;
                public String type;

            }

            public static class AssigneesBean implements Serializable {
                public final static String USER_TYPE = "user";
                public String id;
                public String name;
                public String type;
                public long operationTime;
                public int operationCode;
                public String operationComment;
            }

            public static class OperationBean implements Serializable{
                public String name;
                public int code;
                public boolean canRevert;
            }


        }
    }
    public static final int STATE_NO = 0;
    public static final int STATE_YES = 1;
    /**
     * Exact strings matched by getDataId; a type string differing only in case matches none of
     * them.
     */
    public static final String TYPE_TEXTVIEW = "Label";
    public static final String TYPE_EDITTEXT = "Input";
    public static final String TYPE_TEXTINPUT = "TextInput";
    public static final String TYPE_RADIO = "Radio";
    public static final String TYPE_CHECKBOX = "CheckBox";
    public static final String TYPE_SPINNER = "Select";
    public static final String TYPE_DATE = "Date";
    public static final String TYPE_DATE_RANGE = "RangeDate";
    public static final String TYPE_MEMBER = "UserSelect";
    public static final String TYPE_PIC = "AttachmentPic";
    public static final String TYPE_ATTACH = "Attachment";
    public static final String TYPE_APPROVE = "ApprovalSign";
    public static final String TYPE_SIGN = "Signature";
    public static final String TYPE_FORM = "LinkForm";
    public static final String TYPE_TABLE = "Table";
    public static final String TYPE_MARKUP = "Markup";
    public static final String TYPE_DATATABLE = "DataTable";

    public static final String MARKUP_TYPE_MODEL = "model";
    public static final String MARKUP_TYPE_DOC = "doc";

    public static final String DATE_FORMAT_YMDHM = "ymdhm";
    public static final String DATE_FORMAT_YMD = "ymd";

    public static final String DATE_FORMAT_YMDHMW = "ymdhmw";
    public static final String DATE_FORMAT_YMDW = "ymdw";

    public static final int TYPE_COUNT = 17;

    public static final int OPERATE_NOT_AGGREE = 0;
    public static final int OPERATE_FLAG_COMMIT = 1; //当前一条数据是否允许提交
    public static final int OPERATE_FLAG_AGGREE = 2;//当前一条数据是否允许同意
    public final static int OPERATE_FLAG_CONFIRM = 3;//当前一条数据是否允许确认
    public final static int OPERATE_FLAG_RESERVE = 5;//抄送
    public static final int OPERATE_FLAG_REJECT = 100;//当前一条数据是否允许驳回
    public static final int OPERATE_FLAG_STOPPED = 13;
    
    public static final int STATE_DEL = -1;//已失效的状态(在我的申请中会用到)

    public static final int STATE_DRAFT_NOT_PUBLISH= -2;//草稿状态不是手动保存出草稿
    public static final int STATE_DRAFT = 0;//草稿状态
    public static final int STATE_NOT_APPROVE = 1;//未审批
    public static final int STATE_APPROVEED = 2;//完成审批状态
    /**
     * 4, 8, 16 and 32 are single bits, binary 100, 1000, 10000 and 100000, so they can be combined
     * with bitwise OR.
     */
    public static final int STATE_SELF_CEATE = 4;//静态的，判断创建者，主要用于筛选 0100
    public static final int STATE_SELF_COPY = 8;//静态的，判断抄送，主要用于筛选 1000
    public static final int STATE_STOPPED = 16;//中止
    /**
     * 48 is 16 + 32, binary 110000, covering both the STATE_STOPPED and STATE_FINISHED bits.
     */
    public final static int STATE_STOPPED_FILTER = 48;//中止 筛选 110000
    public static final int STATE_FINISHED = 32;//审批结束 已经终止/完成流程的申请/审批

    public static final int STATE_ALL = 16;//所有

    /**
     * The STATE_FLOW_ values 0 to 2 reuse the numbers of STATE_DRAFT, STATE_NOT_APPROVE and
     * STATE_APPROVEED, so a bare int does not tell which group it came from.
     */
    public static final int STATE_FLOW_TFINISH = 2;
    public static final int STATE_FLOW_FINISH = 1;
    public static final int STATE_FLOW_NOTFINISH = 0;




}
