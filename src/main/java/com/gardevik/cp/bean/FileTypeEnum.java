/*
 * Numbers the file categories 0 to 4, each with a Chinese description, and finds a category from
 * its number.
 */
package com.gardevik.cp.bean;

public enum FileTypeEnum {

    FT_NORMAL_FILE(0, "普通文件"),
    FT_MODEL_FILE(1, "模型文件"),
    FT_BUDGET_FILE(2, "预算文件"),
    FT_OFFICE_FILE(3, "office文件"),
    FT_IMAGE_FILE(4,"图片文件");

    private Integer value;
    private String description;

    FileTypeEnum(Integer value, String description) {
        this.value = value;
        this.description = description;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static FileTypeEnum getByValue(Integer value){
        for (FileTypeEnum fileTypeEnum:FileTypeEnum.values()){
            // Uses == on Integer, which compares references; autoboxed values 0 to 4 come from the
            // Integer cache, so getByValue(3) returns FT_OFFICE_FILE. A null or unmatched value
            // returns FT_NORMAL_FILE.
            if(fileTypeEnum.getValue() == value)
                return fileTypeEnum;
        }
        //没有找到对应的文件类型 返回默认 普通文件类型
        return FT_NORMAL_FILE;
    }

    /**
     * True when value is the type's own value. The values are sequential, not bit flags, so 3
     * matches only FT_OFFICE_FILE.
     */
    public static Boolean isSelf(Integer value, FileTypeEnum fileTypeEnum){
        // Unboxes both sides, so a null value or a null fileTypeEnum throws NullPointerException.
        return fileTypeEnum.getValue().intValue() == value.intValue();
    }
}
