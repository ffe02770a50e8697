/*
 * Immutable pair of a row count and the last processed serial number.
 */
package com.dranedor.tasks.dmp;

public class CountAndIndex {
	public final long count;
	public final long serialNo;
	
	public CountAndIndex(long count, long serialNo) {
		this.count = count;
		this.serialNo = serialNo;
	}
}
