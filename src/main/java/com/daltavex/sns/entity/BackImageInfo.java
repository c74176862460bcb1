/*
 * Holds the state of one background image: its id, whether it is downloaded, whether it is
 * selected, and an int download status.
 */
package com.daltavex.sns.entity;

public class BackImageInfo {
	private int imageId = 0;// 图片ID
	private boolean isDownloaded = false;// 是否已下载
	private boolean isSelected = false;// 是否被选中
	
	/**
	 * No constructor sets this, so it stays 0 until setDownloadFlag is called.
	 */
	private int downloadFlag = 0;// 下载状态
	
	public BackImageInfo() {
		super();
	}
	
	/**
	 * Unset fields keep their initializers: both flags false and download flag 0.
	 */
	public BackImageInfo(int imageId) {
		super();
		this.imageId = imageId;
	}
	
	public BackImageInfo(int imageId, boolean isDownloaded, boolean isSelected) {
		super();
		this.imageId = imageId;
		this.isDownloaded = isDownloaded;
		this.isSelected = isSelected;
	}

	public int getImageId() {
		return imageId;
	}
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	public boolean isDownloaded() {
		return isDownloaded;
	}
	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getDownloadFlag() {
		return downloadFlag;
	}

	public void setDownloadFlag(int downloadFlag) {
		this.downloadFlag = downloadFlag;
	}
	
}
