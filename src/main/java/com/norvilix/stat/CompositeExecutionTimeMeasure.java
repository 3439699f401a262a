/*
 * Declares timing statistics kept separately for each constant of an enum. Callers bracket every
 * operation with beforeExecute and afterExecute for that constant. Afterwards they read execution
 * counts, total, minimum and maximum times, delta figures, and minimum or maximum values that
 * reset on reading.
 */
package com.norvilix.stat;

/** 
 * 하나의 객체 스레드 혹은 객체의 각 작업에 대한 통계를 내기 위한 도구, 각 작업의 실행 횟수, 실행 시간(avg, max, min, total)
 */

public interface CompositeExecutionTimeMeasure<E extends Enum<E>> {
	void beforeExecute( E op);
	public long afterExecute( E op);
	
	public long getMaxTime( E op);
	
	public long getMinTime( E op);
	
	public long getTotalTime( E op);
	
	public long getTotalExecute( E op);
	
	public long getTotalExecuteDelta( E op);
	
	public long getTotalTimeDelta( E op);
	
	public long getAndResetMaxTime( E op );
	public long getAndResetMinTime( E op );
	
	public void printStat();
	
	CompositeExecutionTimeMeasure NULL = new CompositeExecutionTimeMeasure() {
		@Override
		public void beforeExecute(Enum t) {}

		@Override
		public long afterExecute(Enum t) {
			return 0;
		}


		@Override
		public long getMaxTime(Enum op) {
			return 0;
		}

		@Override
		public long getMinTime(Enum op) {
			return 0;
		}

		@Override
		public long getTotalTime(Enum op) {
			return 0;
		}

		@Override
		public long getTotalExecute(Enum op) {
			return 0;
		}

		@Override
		public long getTotalExecuteDelta(Enum op) {
			return 0;
		}

		@Override
		public long getTotalTimeDelta(Enum op) {
			return 0;
		}

		@Override
		public long getAndResetMaxTime(Enum op) {
			return 0;
		}

		@Override
		public long getAndResetMinTime(Enum op) {
			return 0;
		}

		@Override
		public void printStat() {}
	};
}
