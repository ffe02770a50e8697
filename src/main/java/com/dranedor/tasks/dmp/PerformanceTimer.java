/*
 * Measures wall time since construction or the last start call, and formats a record count with
 * its throughput as a log string.
 */
package com.dranedor.tasks.dmp;

import java.text.DecimalFormat;

public class PerformanceTimer {
	static final long millisInDay = 1000 * 60 * 60 * 24;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private long startTime = System.currentTimeMillis();
		
	public String formatDailyPerformance(long records){
		long endTime = System.currentTimeMillis();
		long elapsedMilis = endTime - startTime;
		// Zero elapsed time becomes 1 ms to avoid dividing by zero.
		elapsedMilis = elapsedMilis == 0 ? 1 : elapsedMilis;
		// Divides the day by elapsed milliseconds first, then multiplies: 20,000 records in 4,000
		// ms gives 21,600 × 20,000 = 432,000,000 per day. The integer division truncates, so 7 ms
		// counts as 12,342,857 per record.
		long totalRecordsCanProcessedInADay = (millisInDay / elapsedMilis) * records;
		String elapsedMs = decimalFormat.format(elapsedMilis);
		String recInDayFormated = decimalFormat.format(totalRecordsCanProcessedInADay);
		
		StringBuilder sb = new StringBuilder();
	    sb.append("records: ");
	    sb.append(decimalFormat.format(records));
	    sb.append(" elapsed: ");
	    sb.append(elapsedMs);
	    sb.append(" mS");
	    sb.append(" speed: ");
	    sb.append(recInDayFormated);
	    sb.append(" records / day");
		return sb.toString();
	}

	public String formatPerformance(long records){
		long endTime = System.currentTimeMillis();
		long elapsedMilis = endTime - startTime;
		elapsedMilis = elapsedMilis == 0 ? 1 : elapsedMilis;
		// Floating-point rate, e.g. 500 records in 2,000 ms gives 250; the pattern prints it as a
		// whole number.
		double recordsPerSecond = 1000.0 * records / elapsedMilis;
		String elapsedMs = decimalFormat.format(elapsedMilis);
		String recInSecFormated = decimalFormat.format(recordsPerSecond);
	    StringBuilder sb = new StringBuilder();
	    sb.append("records: ");
	    sb.append(decimalFormat.format(records));
	    sb.append(" elapsed: ");
	    sb.append(elapsedMs);
	    sb.append(" mS");
	    sb.append(" speed: ");
	    sb.append(recInSecFormated);
	    sb.append(" records / sec");
		return sb.toString();
	}
	
	public void start(){
		startTime = System.currentTimeMillis();
	}
}
