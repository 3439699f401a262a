/*
 * Keeps one ThreadExecutionTimeMeasurer per enum constant, indexed by ordinal, plus a combined
 * measurer for all operations. Each before/after pair updates the constant's measurer and, unless
 * the enum has a single constant, the combined one too. printStat reads the delta counters and the
 * resettable min/max values, divides nanosecond times into milliseconds and writes one
 * warning-level log line. Because min and max reset each time they are printed, every line reports
 * only the interval since the previous print.
 */
package com.norvilix.stat;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.syslib.uaLogLevel;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.concurrent.TimeUnit;

public class CompositeThreadExecutionTimeMeasurer<E extends Enum<E>> implements CompositeExecutionTimeMeasure<E> {
	Class<E> typeInfo;
	int nOperations;
	ThreadExecutionTimeMeasurer total;
	
	private final ThreadExecutionTimeMeasurer[] operations;
	
	/**
	 * Sample enum used only by main.
	 */
	enum Test{
		A,B,C,D
	};
	

	
	public CompositeThreadExecutionTimeMeasurer ( Class<E> typeInfo)
	{
		this.typeInfo = typeInfo;
		for ( E e : typeInfo.getEnumConstants() ) {
			// Ends as the highest ordinal, one less than the constant count; for Test, A to D
			// gives 3 and an array of 4 measurers.
			nOperations = Math.max(nOperations, e.ordinal() );
		}
		
		uaLog.major("nOperation is %d", nOperations);
		operations = new ThreadExecutionTimeMeasurer[nOperations+1];
		for (int i=0;i<=nOperations;i++) {
			operations[i] = new ThreadExecutionTimeMeasurer();
		}
		total = new ThreadExecutionTimeMeasurer();
	}
	
	@Override
	public void beforeExecute( E op) {
		operations[op.ordinal()].beforeExecute();
		// With a one-constant enum, nOperations is 0 and the combined measurer is never fed, since
		// it would duplicate the single operation.
		if ( nOperations != 0 ) {
			total.beforeExecute();
		}
	}

	@Override
	public long afterExecute( E op) {
		long time = operations[op.ordinal()].afterExecute();
		if ( nOperations != 0 ) {
			total.afterExecute();
		}
		return time;
	}
	
	@Override
	public long getMaxTime( E op) {
		return operations[op.ordinal()].getMaxTime();
	}
	
	@Override
	public long getMinTime( E op) {
		return operations[op.ordinal()].getMinTime();
	}
	
	@Override
	public long getTotalTime( E op) {
		return operations[op.ordinal()].getTotalTime();
	}
	
	@Override
	public long getTotalExecute( E op) {
		return operations[op.ordinal()].getTotalExecute();
	}
	
	@Override
	public long getTotalExecuteDelta( E op) {
		return operations[op.ordinal()].getTotalExecuteDelta();
	}
	
	@Override
	public long getTotalTimeDelta( E op) {
		return operations[op.ordinal()].getTotalTimeDelta();
	}

	@Override
	public long getAndResetMaxTime( E op) {
		return operations[op.ordinal()].getAndResetMaxTime();
	}
	
	@Override
	public long getAndResetMinTime( E op) {
		return operations[op.ordinal()].getAndResetMinTime();
	}
	
	/**
	 * Variants without an argument report the combined figures across all operations.
	 */
	public long getAndResetMaxTime( ) {
		return total.getAndResetMaxTime();
	}
	
	public long getAndResetMinTime() {
		return total.getAndResetMinTime();
	}
	
	public long getMaxTime() {
		return total.getMaxTime();
	}
	
	public long getMinTime() {
		return total.getMinTime();
	}
	
	public long getTotalExecute() {
		return total.getTotalExecute();
	}
	
	public long getTotalTime() {
		return total.getTotalTime();
	}
	
	/**
	 * Variants without an argument are no-ops; timing goes through the enum-keyed versions.
	 */
	public void afterExecute() {
	}
	
	public void beforeExecute() {
		
	}
	
	@Override
	public void printStat() {
		printStat(0);
	}
	
	public void printStat(int logId) {
		StringBuilder buf = new StringBuilder();
		// A totals section appears only when the enum has at least three constants; with two,
		// totals are still collected but not printed.
		if ( nOperations > 1)
		{
			long total = getTotalExecuteDelta();
			long totalTime = getTotalTimeDelta();
			if ( total != 0 && uaLog.isLogEnabled(0, uaLogLevel.L_WARN)) {
				// Times are in nanoseconds, and integer division gives whole milliseconds; for
				// example, 5,000,000 ns over 2 runs gives avg (5)/2 = 2.
				buf.append(" Total").append("(").append(total).append(")").append(" m(").append(getAndResetMinTime()  / 1000000).append(")" )
				.append("M(").append(getAndResetMaxTime() / 1000000).append(")").append("avg(").append(total == 0 ? 0 : (totalTime/1000000)/total).append(")" );
			}
		}
		// Constants that did not run during the interval are left out of the line.
		for (E item: typeInfo.getEnumConstants()) {
			long count = getTotalExecuteDelta(item);
			long t = getTotalTimeDelta(item);
			
			if ( count != 0 && uaLog.isLogEnabled(0, uaLogLevel.L_WARN)) {
				if (buf.length() > 0 ) {
					buf.append(" , ");
				}
				buf.append(StringUtil.sprintf("%s(%d %d millis cputime) m(%d)M(%d)avg(%d)", 
						item.name(), 
						count,
						TimeUnit.NANOSECONDS.toMillis(t),
						getAndResetMinTime(item) / 1000000,
						getAndResetMaxTime(item) / 1000000,
						(count == 0 ? 0 : (t /1000000)/count)));
			}
		}
		// Nothing is logged when every operation had zero runs.
		if ( buf.length() != 0 )
			uaLog.logWithFileLineInfo(logId, uaLogLevel.L_WARN, typeInfo.getSimpleName(),buf.toString());
	}

	public long getTotalExecuteDelta() {
		return total.getTotalExecuteDelta();	
	}

	public long getTotalTimeDelta() {
		return total.getTotalTimeDelta();
	}
	
	/**
	 * Times one Test.A run and prints it; since Test has four constants, the totals section is
	 * included.
	 */
	public static void main(String[] args)
	{
		CompositeThreadExecutionTimeMeasurer<Test> stat = new CompositeThreadExecutionTimeMeasurer<Test>( Test.class);
		
		stat.beforeExecute(Test.A);
		stat.afterExecute(Test.A);
		
		stat.printStat();
	}
}
