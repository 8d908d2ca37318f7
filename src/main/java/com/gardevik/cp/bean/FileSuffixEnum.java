/*
 * Maps file extensions to a file category value taken from FileTypeEnum and builds online preview
 * URLs. Each constant stores its extension, a description equal to it, and the category integer;
 * getBySuffix() finds a constant by extension ignoring case and falls back to FS_NORMAL. Every
 * constant builds its preview URL from the same pattern in Constants.OnlinePreviewUrl, the office
 * constants through overrides whose body matches the default.
 */
package com.gardevik.cp.bean;

import com.gardevik.cp.Constants;

import java.text.MessageFormat;

public enum FileSuffixEnum {
    /**
     * Category FT_NORMAL_FILE; also the result of getBySuffix() for unmatched input.
     */
    FS_NORMAL("", "", FileTypeEnum.FT_NORMAL_FILE.getValue())
    ,FS_DWG("dwg", "dwg", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_RVT("rvt", "rvt", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_GUC("guc", "guc", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_TMT("tmt", "tmt", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_RFA("rfa", "rfa", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_RTE("rte", "rte", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_IFC("ifc", "ifc", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_NWD("nwd", "nwd", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_DWF("dwf", "dwf", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_FBX("fbx", "fbx", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_3DS("3ds", "3ds", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_DXF("dxf", "dxf", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_MODEL("model", "model", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_SESSION("session", "session", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_CATPART("catpart", "catpart", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_CATPRODUCT("CATProduct", "CATProduct", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_CGR("cgr", "cgr", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_DGN("dgn", "dgn", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_PRP("prp", "prp", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_PRW("prw", "prw", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_PRT("prt", "prt", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_SLDPRT("sldprt", "sldprt", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_ASM("asm", "asm", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_SLDASM("sldasm", "sldasm", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_IPT("ipt", "ipt", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_NWC("nwc", "nwc", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_IAM("iam", "iam", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_IPJ("ipj", "ipj", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_G("g", "g", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_NEU("neu", "neu", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_IGS("igs", "igs", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_IGES("iges", "iges", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_STEP("step", "step", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_STP("stp", "stp", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_STL("stl", "stl", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_SAT("sat", "sat", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_SKP("skp", "skp", FileTypeEnum.FT_MODEL_FILE.getValue())
    ,FS_PDF("pdf", "pdf", FileTypeEnum.FT_NORMAL_FILE.getValue())
    ,FS_GZB4("GZB4", "GZB4", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_GBQ4("gbq4", "gbq4", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_GTB4("gtb4", "gtb4", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_GBG9("gbg9", "gbg9", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_GPB9("gpb9", "gpb9", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_GPE9("gpe9", "gpe9", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_GCL10("gcl10", "gcl10", FileTypeEnum.FT_BUDGET_FILE.getValue())
    ,FS_DOC("doc", "doc", FileTypeEnum.FT_OFFICE_FILE.getValue()) {
        // Each office constant overrides getOnlinePreviewUrl() with a body identical to the enum
        // default, so the result is the same as for any other constant.
        @Override
        public String getOnlinePreviewUrl(String fileKey) {
            // fileKey fills argument index 0 of the pattern; MessageFormat treats single quotes in
            // the pattern as quoting.
            return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
        }
    }, FS_DOCX("docx", "docx", FileTypeEnum.FT_OFFICE_FILE.getValue()){
        @Override
        public String getOnlinePreviewUrl(String fileKey) {
            return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
        }
    }
    ,FS_XLS("xls", "xls", FileTypeEnum.FT_OFFICE_FILE.getValue()){
        @Override
        public String getOnlinePreviewUrl(String fileKey) {
            return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
        }
    }
    ,FS_XLSX("xlsx", "xlsx", FileTypeEnum.FT_OFFICE_FILE.getValue()){
        @Override
        public String getOnlinePreviewUrl(String fileKey) {
            return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
        }
    }
    ,FS_PPT("ppt", "ppt", FileTypeEnum.FT_OFFICE_FILE.getValue()){
        @Override
        public String getOnlinePreviewUrl(String fileKey) {
            return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
        }
    }
    ,FS_PPTX("pptx", "pptx", FileTypeEnum.FT_OFFICE_FILE.getValue()){
        @Override
        public String getOnlinePreviewUrl(String fileKey) {
            return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
        }
    }
    ,FS_BMP("bmp", "bmp", FileTypeEnum.FT_IMAGE_FILE.getValue())
    ,FS_JPG("jpg", "jpg", FileTypeEnum.FT_IMAGE_FILE.getValue())
    ,FS_JPEG("jpeg", "jpeg", FileTypeEnum.FT_IMAGE_FILE.getValue())
    ,FS_PNG("png", "png", FileTypeEnum.FT_IMAGE_FILE.getValue())
    ,FS_GIF("gif", "gif", FileTypeEnum.FT_IMAGE_FILE.getValue());

    /**
     * Instance fields of shared singleton constants: the setters below change them for every user
     * of the constant for the rest of the run, and changing suffix changes what getBySuffix()
     * matches.
     */
    private String suffix;
    private String description;
    /**
     * Holds a FileTypeEnum value, e.g. FS_DOC holds 3 (FT_OFFICE_FILE); FileTypeEnum.getByValue()
     * turns it back into the category.
     */
    private Integer fileTypeMark;

    FileSuffixEnum(String suffix, String description, Integer fileTypeMark) {
        this.suffix = suffix;
        this.description = description;
        this.fileTypeMark = fileTypeMark;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getFileTypeMark() {
        return fileTypeMark;
    }

    public void setFileTypeMark(Integer fileTypeMark) {
        this.fileTypeMark = fileTypeMark;
    }

    /**
     * Default for every constant without an override; fileKey is inserted into the shared preview
     * URL pattern whatever the file's category.
     */
    public String getOnlinePreviewUrl(String fileKey) {
        return MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileKey);
    }

    /**
     * Never returns null; unknown or null extensions map to FS_NORMAL, category FT_NORMAL_FILE.
     */
    public static FileSuffixEnum getBySuffix(String suffixStr){
        // Linear scan in declaration order; the first match wins.
        for (FileSuffixEnum fileSuffixEnum:FileSuffixEnum.values()){
            // Only the constant's suffix is trimmed and lowercased; the argument is compared as
            // given, ignoring case. Example: "DOCX" and "CATProduct" match FS_DOCX and
            // FS_CATPRODUCT, but " pdf" with a leading space matches nothing and null never
            // matches, so both end at FS_NORMAL.
            if(fileSuffixEnum.getSuffix().trim().toLowerCase().equalsIgnoreCase(suffixStr))
                return fileSuffixEnum;
        }
        //没有找到对应的文件类型 返回默认 普通文件类型
        return FS_NORMAL;
    }
}
