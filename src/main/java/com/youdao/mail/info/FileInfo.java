package com.youdao.mail.info;

import android.text.format.Time;
import android.webkit.MimeTypeMap;

/**
 * One row of the downloaded files list: a file (item type 0) or a day header (item type 1).
 * Sorting puts the newest download first.
 */
public class FileInfo implements Comparable<FileInfo> {
	private String fileName;
	private String filePath;
	private String fileType;
	private Time downDate;
	private int itemType;
	private int groupID;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Time getDownDate() {
		return downDate;
	}

	public void setDownDate(Time downDate) {
		this.downDate = downDate;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	/**
	 * The MIME type known for the file's extension, or null when none is known.
	 */
	public String getMIMEType() {
		return fileType == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
	}

	@Override
	public int compareTo(FileInfo another) {
		return Time.compare(another.downDate, downDate);
	}
}
