/*
 * Receives TraceDataManager's notices when an entry is added, started or deleted.
 */
package com.norvilix.trace;

public interface TraceEventListner { 
	public void traceAdded(TraceData da);
	public void traceStarted(TraceData da);
	public void traceDeleted(TraceData da);
}
