/*
 * Holds one file or folder record plus upload bookkeeping, and reconciles overlapping fields so
 * callers see one value. Several getters prefer a second field when it is set: getId() returns
 * fileId over id, getExtension() returns suffix over extension, getSize() returns length over
 * size, and isFolder() ORs two flags. setId(), setExtension() and setSize() apply the same
 * preference when writing, so the order in which fields are filled changes what is stored.
 * Equality and hashing both go through getId(), so two items with the same effective id are
 * interchangeable in sets and maps.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class FileItem implements Serializable {

	private String fullName;
	private String id;
	private String extension;
	private int size;

	private FileAttribute fileAttribute;
	private String uploadFilePath;
	private String uploadTargetId;

	private String fileName;
	private String fileId;
	private boolean isFailure;
	private boolean isPause;
	private String workspaceId;
	private String publicURL;
	private String path;
	private String objectId;
	private String name;
	/**
	 * Exposed as getChildCount()/setChildCount() rather than under its own name.
	 */
	private int count;
	private long createTime;
	private boolean isDeleted;
	/**
	 * isFolder and folder are always written together by setFolder(); isFolder() returns true if
	 * either one is true.
	 */
	private boolean isFolder;
	private boolean folder;
	private boolean hasFolder;
	private boolean shared;
	private String description;

	private String digest;
	/**
	 * The getter and setter hand over this list reference directly, so changes made outside show
	 * up here.
	 */
	private ArrayList<String> privileges;
	private String displayPath;
	private String enterpriseId;
	private String fileModule;
	private boolean isFavorite;
	private int folderCount;
	private String modelId;
	private String parentId;
	private String projectId;
	private String publicToken;
	private boolean publiced;
	private int revisionNumber;
	private String shareStatus;
	/**
	 * When nonzero, overrides size in both getSize() and setSize(); zero means unset.
	 */
	private int length;
	private String templateType;
	private long updateTime;
	/**
	 * When non-null, overrides extension in both getExtension() and setExtension().
	 */
	private String suffix;

	public FileItem() {

	}

	/**
	 * Leaves every other field at its default; fileId is null, so getId() returns the id given
	 * here.
	 */
	public FileItem(String fullName, String id, String extension, int size) {
		super();
		this.fullName = fullName;
		this.id = id;
		this.extension = extension;
		this.size = size;
	}

	/**
	 * Same as the four-argument form, plus the local path and target id for an upload.
	 */
	public FileItem(String fullName, String id, String extension, int size, String uploadFilePath,
			String uploadTargetId) {
		super();
		this.fullName = fullName;
		this.id = id;
		this.extension = extension;
		this.size = size;
		this.uploadFilePath = uploadFilePath;
		this.uploadTargetId = uploadTargetId;
	}

	public FileAttribute getFileAttribute() {
		return fileAttribute;
	}

	public void setFileAttribute(FileAttribute fileAttribute) {
		this.fileAttribute = fileAttribute;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	public void setUploadFilePath(String uploadFilePath) {
		this.uploadFilePath = uploadFilePath;
	}

	public String getUploadTargetId() {
		return uploadTargetId;
	}

	public void setUploadTargetId(String uploadTargetId) {
		this.uploadTargetId = uploadTargetId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public boolean isFailure() {
		return isFailure;
	}

	public void setFailure(boolean isFailure) {
		this.isFailure = isFailure;
	}

	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public String getPublicURL() {
		return publicURL;
	}

	public void setPublicURL(String publicURL) {
		this.publicURL = publicURL;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getChildCount() {
		return count;
	}

	public void setChildCount(int count) {
		this.count = count;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isFolder() {
		return isFolder || folder;
	}

	public void setFolder(boolean folder) {
		isFolder = folder;
		this.folder = folder;
	}

	public boolean isHasFolder() {
		return hasFolder;
	}

	public void setHasFolder(boolean hasFolder) {
		this.hasFolder = hasFolder;
	}

	public String getName() {
		return name;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDeleted(boolean deleted) {
		isDeleted = deleted;
	}

	public String isDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDigest() {
		return digest;
	}

	public ArrayList<String> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(ArrayList<String> privileges) {
		this.privileges = privileges;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getDispalyPath() {
		return displayPath;
	}

	public void setDispalyPath(String displayPath) {
		this.displayPath = displayPath;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public String getExtension() {
		// Example: extension "dwg" and suffix "rvt" yields "rvt"; with suffix null it yields
		// "dwg".
		return getSuffix() == null ? extension : getSuffix();
	}

	public void setExtension(String extension) {
		// The argument is discarded when suffix is already set, so calling setSuffix() first turns
		// this into a copy of suffix into extension.
		this.extension = getSuffix() == null ? extension : getSuffix();
	}

	public String getFileModule() {
		return fileModule;
	}

	public void setFileModule(String fileModule) {
		this.fileModule = fileModule;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean favorite) {
		isFavorite = favorite;
	}

	public int getFolderCount() {
		return folderCount;
	}

	public void setFolderCount(int folderCount) {
		this.folderCount = folderCount;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getId() {
		// fileId wins over id whenever it is non-null; setting fileId after an item is placed in a
		// hash-based collection changes its hashCode.
		return fileId == null ? id : fileId;
	}

	public void setId(String id) {
		// Once fileId is non-null the argument is ignored and fileId is copied into id, e.g.
		// fileId "A" then setId("B") stores "A".
		this.id = fileId == null ? id : fileId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getPublicToken() {
		return publicToken;
	}

	public void setPublicToken(String publicToken) {
		this.publicToken = publicToken;
	}

	public boolean isPubliced() {
		return publiced;
	}

	public void setPubliced(boolean publiced) {
		this.publiced = publiced;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(int revisionNumber) {
		this.revisionNumber = revisionNumber;
	}

	public String getShareStatus() {
		return shareStatus;
	}

	public void setShareStatus(String shareStatus) {
		this.shareStatus = shareStatus;
	}

	public int getSize() {
		// Example: size 100 and length 250 returns 250; length 0 falls back to 100.
		return getLength() == 0 ? size : getLength();
	}

	public void setSize(int length) {
		// Ignores the argument when length is nonzero, storing length instead; call this before
		// setLength() for the argument to take effect.
		this.size = getLength() == 0 ? length : getLength();
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * 判定当前对象和某一个类是否相等(判定文件相等规则)
	 */
	@Override
	public boolean equals(Object obj) {
		// Any non-FileItem, including null, leaves other null and yields false.
		FileItem other = null;
		if (obj instanceof FileItem)
			other = (FileItem) obj;

		if (other == null)
			return false;

		// Compares both objects by getId(), which returns fileId when one is set; two null ids
		// compare equal.
		String thisId = getId();
		String otherId = other.getId();
		return thisId == null ? otherId == null : thisId.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Hashes the same effective id that equals() compares, so equal items land in the same
		// bucket; a null id hashes to 0.
		String thisId = getId();
		return thisId == null ? 0 : thisId.hashCode();
	}

}
