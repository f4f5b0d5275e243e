/*
 * One uploaded video's record, kept as plain fields behind getters and setters: a long id, an int
 * status, the file's MD5, title, description, user name, share path, video id, file name and
 * paths. Nothing in the class checks or links these values; each holds exactly what its setter was
 * given.
 */
package com.dordero.core.share;

/**
 * 分享(上传)视频的记录，对应db_share_info_table中的一行
 */
public class ShareFileInfo {

	/**
	 * The numeric key of the stored row, 0 until it is set.
	 */
	private long id;
	private String pathID;
	/**
	 * Kept as a plain int; the class gives its values no meaning.
	 */
	private int status;
	private String MD5;
	private String title;
	private String description;
	private String username;
	private String sharePath;
	private String videoId;
	private String fileName;
	private String videoPath;
	/**
	 * packageName has a setter but no getter, so toString is its only reader in this class.
	 */
	private String packageName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPathID() {
		return pathID;
	}

	public void setPathID(String pathID) {
		this.pathID = pathID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMD5() {
		return MD5;
	}

	public void setMD5(String MD5) {
		this.MD5 = MD5;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSharePath() {
		return sharePath;
	}

	public void setSharePath(String sharePath) {
		this.sharePath = sharePath;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String toString() {
		// The string lists every field except description and fileName.
		return "ShareFileInfo [id=" + id + ", pathID=" + pathID + ", status=" + status + ", MD5=" + MD5 + ", title="
				+ title + ", username=" + username + ", sharePath=" + sharePath + ", videoId=" + videoId
				+ ", videoPath=" + videoPath + ", packageName=" + packageName + "]";
	}
}
