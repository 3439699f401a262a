/*
 * Holds one trace context: a label put in front of messages, a file path, and the level that trace
 * file accepts. Opens and closes are counted, so the file is opened through uaLog on the first
 * open and closed only once the count falls to zero.
 */
package com.norvilix.trace;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.syslib.uaLogLevel;

import java.io.File;

public class OpenedTrace {
	
	String trace_info = "";
	String key;

	/**
	 * uaLog id of the open trace file; 0 and -1 both mean no file is open.
	 */
	int logId = 0;

	String traceFile;
	boolean on = false;
	int traceOpenCount = 0;
	uaLogLevel logLevel;
	
	/**
	 * With this constructor traceFile and logLevel stay null, so openTraceFile does nothing.
	 */
	public OpenedTrace(String info) {
		this.trace_info = info;
	}
	
	public OpenedTrace(String key, String fileName, uaLogLevel logLevel) {
		this.key = key;
		this.traceFile = fileName;
		this.logLevel = logLevel;
	}
	
	public synchronized void openTraceFile() {
		if (this.traceFile != null) {
			traceOpenCount++;
			on = true;
			if (this.logId == 0 || this.logId == -1) {
				uaLog.info ("open trace file = " + this.traceFile);
				this.logId = uaLog.LOG_openNotMainLog(new File(traceFile));
			}
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public synchronized void closeLogFile() {
		// Decrements even when no file was opened, so the count can go below zero; the <= 0 test
		// still turns the trace off.
		traceOpenCount--;
		if (traceOpenCount <= 0) {
			on = false;
			if (logId != 0 && logId != -1) {
				uaLog.info ("close trace file = " + this.traceFile);
				uaLog.LOG_close(this.logId);
			}
			this.logId = 0;
		}
	}

	public String getTraceFile() {
		return traceFile;
	}

	public void setLogLevel(uaLogLevel logLevel) {
		this.logLevel = logLevel;
	}
	
	public int getLogId() {
		return logId;
	}

	public uaLogLevel getLogLevel() {
		return logLevel;
	}
	
	public String getTraceInfo() {
		return trace_info;
	}

	public boolean isOn() {
		return on;
	}
}
