/*
 * Stand-in for the live-class SDK's download entry, which no registry serves (see VodDownLoader).
 * No VOD server gives a subject or nick name here: both are the VOD's id.
 */
package com.gensee.download;

public class VodDownLoadEntity {

	private final String downLoadId;
	int status;
	int percent;
	long length;
	/** Waiting or running in this downloader (not kept in its list file). */
	boolean queued;

	VodDownLoadEntity(String downLoadId, int status, int percent, long length) {
		this.downLoadId = downLoadId;
		this.status = status;
		this.percent = percent;
		this.length = length;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public int getnStatus() {
		return status;
	}

	public int getnPercent() {
		return percent;
	}

	public long getnLength() {
		return length;
	}
}
