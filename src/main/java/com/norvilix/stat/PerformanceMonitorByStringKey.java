/*
 * Times named operations per thread and logs a periodic summary table. start and end bracket one
 * timed run, and count records an untimed event. Each thread gets its own PerformanceData per key
 * through a ThreadLocal map, so timing needs no locking; each new record is also added under a
 * lock to the shared all_data list for that key. printPerformanceData sums all threads' records
 * per key, resets them, and logs the count, the count per second since the previous report, and
 * the average and maximum time in milliseconds.
 */
package com.norvilix.stat;

import com.norvilix.ualib.stringFormatTable.StringTableFormatter;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PerformanceMonitorByStringKey {
	int logId = 0;
	/**
	 * Time of the previous report in ms; 0 means no report yet, which makes the first rate 0.
	 */
	long lastReportTime = 0;
	/**
	 * One thread's figures for one key; only its owning thread updates it, while the reporter
	 * reads and resets it.
	 */
	static class PerformanceData {
		String key;
		String threadName;
		
		long begin_time;
		long end_time;
		boolean start;
		double total_time;
		int totalCount;
		double max_time = 0;
		/**
		 * -1 marks no sample yet; end() replaces any value <= 0, so a 0 ms sample is also
		 * overwritten by the next one.
		 */
		double min_time = -1;
		
		public PerformanceData(String key) {
			this.key = key;
			threadName = Thread.currentThread().getName();
		}
		
		public void start() {
			this.start = true;
			this.begin_time = System.currentTimeMillis();
		}
		
		public void end() {
			// Only a run opened by start() is counted, so end() without start(), or a second
			// end(), only clears the flag.
			if (this.start) {
				totalCount++;
				end_time = System.currentTimeMillis();
				double time = end_time - begin_time;
				total_time += time;
				
				if (time > max_time) {
					max_time = time;
				}
				
				if (time < min_time || min_time<=0) {
					min_time = time;
				}
			}
			this.start = false;
		}
		
		/**
		 * Clears the figures but not the start flag, so a run in progress during a report is still
		 * recorded when it ends.
		 */
		public void reset() {
			totalCount = 0;
			total_time = 0;
			max_time = 0;
			min_time = -1;
		}

		public void count() {
			totalCount++;
		}
	}
	HashMap<String, ArrayList<PerformanceData>> all_data = new HashMap<String, ArrayList<PerformanceData>>();
	ThreadLocal<HashMap<String, PerformanceData>> local = new ThreadLocal<HashMap<String, PerformanceData>>() {
		@Override
		protected HashMap<String, PerformanceData> initialValue() {
			return new HashMap<String, PerformanceData>();
		}
	};

	public PerformanceMonitorByStringKey() {
	}

	public PerformanceMonitorByStringKey(int logId) {
		this.logId = logId;
	}
	
	public void start(String key) {
		HashMap<String, PerformanceData> map = local.get();
		PerformanceData data = map.get(key);
		// On first use of a key in this thread the record is created once and registered, so later
		// calls skip the lock.
		if (data == null) {
			data = new PerformanceData(key);
			map.put(key, data);
			
			// all_data is shared by all threads and the reporter, so the list lookup or creation
			// and the add happen under its lock.
			synchronized(all_data) {
				ArrayList<PerformanceData> list = all_data.get(key);
				if (list == null) {
					list = new ArrayList<PerformanceData>();
					all_data.put(key, list);
				}
				list.add(data);
			}
		}
		data.start();
	}

	/**
	 * Like start, but only bumps totalCount, so keys fed only by count have total_time 0 and
	 * report a count and rate without times.
	 */
	public void count(String key) {
		HashMap<String, PerformanceData> map = local.get();
		PerformanceData data = map.get(key);
		if (data == null) {
			data = new PerformanceData(key);
			map.put(key, data);
			
			synchronized(all_data) {
				ArrayList<PerformanceData> list = all_data.get(key);
				if (list == null) {
					list = new ArrayList<PerformanceData>();
					all_data.put(key, list);
				}
				list.add(data);
			}
		}
		data.count();
	}

	public void end(String key) {
		HashMap<String, PerformanceData> map = local.get();
		PerformanceData data = map.get(key);
		// An end for a key never started in this thread is ignored.
		if (data != null) {
			data.end();
		}
	}
	
	public void printPerformanceData() {
		printPerformanceData(false);
	}
	
	public void printPerformanceData(boolean forcePrint) {
		long now = System.currentTimeMillis();
		double timegap = 0;
		if (this.lastReportTime != 0) {
			// Seconds since the last report: 10000 ms gives 10.0.
			timegap = (now-this.lastReportTime) / 1000.0;
		}
		
		// Six cells per row: key, colon, count, rate, average, maximum.
		StringTableFormatter table = new StringTableFormatter(6);
		synchronized(all_data) {
		for(String key: all_data.keySet()) {
			ArrayList<PerformanceData> data = all_data.get(key);
			double total_time = 0;
			int total_count = 0;
			double max_time = 0;
			
			for(int i=0; i<data.size(); i++) {
				PerformanceData one = data.get(i);
				total_time += one.total_time;
				total_count += one.totalCount;
				if (one.max_time > max_time) {
					max_time = one.max_time;
				}
				// Every record is reset as it is read, even when the key is not printed, so each
				// report covers only the interval since the previous one.
				one.reset();
			}
			
			// Keys with no events in the interval are skipped unless forcePrint is set.
			if (forcePrint || total_count > 0) {
				// Untimed keys, e.g. from count(): 50 counts over 10.0 s gives cps=5.0 and empty
				// time cells.
				if (total_time == 0) {
					double tps = 0;
					if (timegap > 0) {
						tps = total_count / timegap;
					}
					table.addCell(key).addCell(":")
					.addCell("count="+total_count)
					.addCell(StringUtil.sprintf("cps=%f", tps))
					.addCell("")
					.addCell("");
				} else if (total_count ==0) {
					table.addCell(key).addCell(":")
					.addCell("count="+total_count)
					.addCell("cps=0")
					.addCell("avg_time=0")
					.addCell("max_time=0")
					;
				} else {
					// Timed keys: 50 runs totalling 200 ms give avg_time=4.0; max_time is the
					// largest single run from any thread.
					double tps = 0;
					if (timegap > 0) {
						tps = total_count / timegap;
					}
					table.addCell(key).addCell(":")
					.addCell("count="+total_count)
					.addCell(StringUtil.sprintf("cps=%f", tps))
					.addCell(StringUtil.sprintf("avg_time=%f", total_time/total_count))
					.addCell(StringUtil.sprintf("max_time=%f", max_time))
					;
				}
			}
		}
		}
		String str = table.toString();
		// Nothing is logged when the table has no rows, but lastReportTime still moves to now.
		if (str.length() > 0) {
			String[] lines = str.split("\n");
			uaLog.minor(this.logId, "---------- Timestamp= %d %s", now, new Date(now));
			for(int i=0; i<lines.length; i++) {
				uaLog.minor(this.logId, lines[i]);
			}
			uaLog.minor(this.logId, "----------------------------------------------------------------------");
			uaLog.minor(this.logId, "");
		}
		lastReportTime = now;
	}
}
