/*
 * Serializable record of one download's id, subject, status, percent and length.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

public class VodDownEntity implements Serializable {

	public int getnStatus;

	public String getVodSubject;

	public int getnPercent;

	public String getDownloadId;

	public long getnLength;
}
