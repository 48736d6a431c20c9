/*
 * Stand-in for the live-class SDK's download states, which no registry serves (see VodDownLoader).
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN, START, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
