/*
 * Marks the start and end of one timed operation; afterExecute returns a long.
 */
package com.norvilix.stat;

public interface ExecutionTimeMeasure {
	void beforeExecute(  );
	public long afterExecute(  );
	
}
