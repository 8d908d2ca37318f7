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
            if(fileTypeEnum.getValue() == value)
                return fileTypeEnum;
        }
        //没有找到对应的文件类型 返回默认 普通文件类型
        return FT_NORMAL_FILE;
    }

    /**
     * True when all bits of the type's value are set in value. For example, 3 matches
     * FT_MODEL_FILE (3 & 1 = 1), FT_BUDGET_FILE and FT_OFFICE_FILE, and FT_NORMAL_FILE (0) matches
     * every value.
     */
    public static Boolean isSelf(Integer value, FileTypeEnum fileTypeEnum){
        return fileTypeEnum.getValue() == (value & fileTypeEnum.getValue());
    }
}
