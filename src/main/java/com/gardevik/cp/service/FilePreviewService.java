package com.gardevik.cp.service;

/**
 * Returns the online preview URL for a file id and file type.
 */
public interface FilePreviewService
{
    /**
     * 获取在线预览的URL
     * 
     * @param fileType 文件类型
     */
    public String getOnlinePrevewUrl(String fileId, String fileType);
}
