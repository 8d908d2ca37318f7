/*
 * Immutable row of the download table: the constructor sets every field and only getters follow.
 */
package com.gardevik.cp.bean;

/**
 * 文档下载记录的一段（DocumentDao 的下载表一行）：线程号、起止位置、已完成字节数、下载地址、
 * 文件类型、文件 id、文件名、文件大小和扩展名。
 */
public class DownloadInfo {

	private int threadId;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;
	private int fileTye;
	private String fileId;
	private String fileName;
	private int fileSize;
	private String extension;

	/**
	 * Downloader builds its first record with thread 0, start 0, end fileSize - 1 and 0 bytes
	 * done; for a 1000-byte file the end is 999.
	 */
	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url, int fileTye,
			String fileId, String fileName, int fileSize, String extension) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.fileTye = fileTye;
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.extension = extension;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}

	public int getFileTye() {
		return fileTye;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getExtension() {
		return extension;
	}
}
