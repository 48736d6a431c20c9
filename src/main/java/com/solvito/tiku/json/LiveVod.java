/*
 * Plain holder for one VOD row's status and local path.
 */
package com.solvito.tiku.json;

public class LiveVod {

	public String status;

	public String localPath;
}
