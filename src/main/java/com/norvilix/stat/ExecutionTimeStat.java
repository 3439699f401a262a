/*
 * Adds accumulated figures to start/end timing: max, min and total time, execution count, their
 * deltas, and max or min read with a reset.
 */
package com.norvilix.stat;

public interface ExecutionTimeStat extends ExecutionTimeMeasure {
	public long getMaxTime(  );
	
	public long getMinTime(  );
	
	public long getTotalTime(  );
	
	public long getTotalExecute(  );
	
	public long getTotalTimeDelta(  );
	
	public long getTotalExecuteDelta(  );
	
	public long getAndResetMaxTime( );

	public long getAndResetMinTime( );
}
