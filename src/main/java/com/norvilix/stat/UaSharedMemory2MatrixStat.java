/*
 * Keeps a two-dimensional table of int counters in shared memory, with one row per constant of the
 * first enum and one column per constant of the second, stored row by row as 4-byte ints. incNum
 * and addNum by enum pair only update a private array of atomic counters with the same layout.
 * Those counts reach shared memory when write() adds each one in and clears it. getNum, setNum,
 * the row-number addNum and both print methods use shared memory directly, so they do not see
 * counts still waiting for write().
 */
package com.norvilix.stat;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.stringFormatTable.StringTableFormatter;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class UaSharedMemory2MatrixStat<K extends Enum<K>, T extends Enum<T>> {
	SharedMemory memory;
	/**
	 * Local buffer with one counter per cell, at index row * numItems2 + column; write() drains it
	 * into shared memory.
	 */
	AtomicInteger[] stat;
	

	enum Test1{
		A, B;
	}
	
	enum Test2{
		a,b, c,d;
	}
	
	
	/**
	 * Constant counts of the two enums, set by the constructor; every offset calculation relies on
	 * numItems2 being the column count.
	 */
	int numItems1 = 0;
	int numItems2 = 0;

	Class<K> clazz1;
	Class<T> clazz2;
	
	/**
	 * When true, shared memory is never read or written: getNum returns 0 and setNum, the
	 * row-number addNum and write() do nothing.
	 */
	private static boolean isWindows = false;
	
	static {
	    // Only the OS environment variable is consulted; if it is unset, the shared-memory path is
	    // taken.
	    String os = System.getenv().get("OS");
	    
	    if (os != null && os.startsWith("Windows")) {
	      isWindows = true;
	    }
	  }
	
	public UaSharedMemory2MatrixStat(String statName, Class<K> clazz1, Class<T> clazz2) throws IOException {
		this(null, statName, clazz1, clazz2);
	}
	
	/**
	 * A null confName selects the system configuration. Either way the region holds numItems1 *
	 * numItems2 cells of 4 bytes, e.g. 2 * 4 * 4 = 32 bytes for Test1/Test2. A missing entry is
	 * logged and rethrown as IOException.
	 */
	public UaSharedMemory2MatrixStat(String confName, String statName, Class<K> clazz1, Class<T> clazz2) throws IOException {
		this.clazz1 = clazz1;
		this.clazz2 = clazz2;
		
		for (K i :clazz1.getEnumConstants()) {
			numItems1++;
		}
		
		for (T i :clazz2.getEnumConstants()) {
			numItems2++;
		}
		
		

		try {
			if (confName == null)
				memory = SharedMemory.getSharedMemoryFromSysConf(statName, numItems2 * numItems1 * 4);
			else 
				memory = SharedMemory.getSharedMemoryFromConf(confName, statName, numItems2 * numItems1 * 4);
			
			stat = new AtomicInteger[numItems1 * numItems2];
			
			for (int i = 0; i < stat.length; i++) {
				stat[i] = new AtomicInteger();
			}
		
			
		} catch (NotFoundException e) {
			uaLog.printStackTrace (e);
			throw new IOException(e);
		}
	}


	
	/**
	 * Byte offset of a cell is (row * numItems2 + column) * 4; for Test1.B, Test2.c that is (1 * 4
	 * + 2) * 4 = 24, the same place write() puts stat[6].
	 */
	private int getIndex(K item1, T item2) {
		 return (item2.ordinal() * 4) + item1.ordinal() * numItems2 * 4;
	}
	
	/**
	 * Same offset, but the row is given as a number and is not checked against numItems1.
	 */
	private int getIndex(int matrix, T item2) {
		 return (item2.ordinal() * 4) + matrix * numItems2 * 4;
	}

	private int getStatArrayIndex(K item1, T item2) {
		 return (item2.ordinal() + item1.ordinal() * numItems2);
	}
	
	private AtomicInteger getStat(K item1, T item2) {
		 return stat[getStatArrayIndex(item1, item2)];
	}
	
	
	
	public void incNum(K item1, T item2) {
		 getStat(item1, item2).incrementAndGet();
	}
	
	public int getNum(K item1, T item2) {
		if (isWindows) {
			return 0;
		} else {
			return memory.getInt(getIndex(item1, item2));
		}
	}
	
	public void setNum(K item1, T item2, int value) {
		if (isWindows) {

		} else {
			memory.setInt(getIndex(item1, item2), value);
		}
	}
	
	public void addNum(K item1, T item2, int value) {
		getStat(item1, item2).addAndGet(value);
	}
	
	/**
	 * Adds straight into shared memory, bypassing the local counters and write().
	 */
	public void addNum(int matrix, T item2, int value) {
		if (isWindows) {

		} else {
			memory.addInt(getIndex(matrix, item2), value);
		}
		
	}
	
	public void write() {
		if (isWindows) {

		} else {
			for (int i = 0; i < stat.length; i++) {
				// getAndSet(0) takes each count and clears it in one step, so an increment racing
				// with the flush is carried into the next write() instead of being dropped.
				memory.addInt(i * 4, stat[i].getAndSet(0));
			}
		}
		
	}

	/**
	 * Logs each row name on its own line, followed by name=value pairs for its columns, each
	 * preceded by a space, with values read from shared memory.
	 */
	public void printStat() {
		StringBuilder buf = new StringBuilder();
		int count = 0;
		for (K item1 : clazz1.getEnumConstants()) {
			buf.append(StringUtil.sprintf("\n%s\n", item1.name()));
			for (T item : clazz2.getEnumConstants()) {
				if ( buf.length() > 0)
					buf.append (" ");
				buf.append(StringUtil.sprintf ( "%s=%d", item.name(), getNum(item1, item)));
			}
			count++;
		}
		uaLog.major(buf);
	}

	/**
	 * The first two columns hold the row number and the row name, followed by one column per
	 * second-enum constant.
	 */
	public void printStatTable ()
	{
		String[] colNames = new String[2 + clazz2.getEnumConstants().length];
		colNames[0] = "IDX";
		colNames[1] = "STAT_CATEGORY";
		
		int i = 2;
		for (T item : clazz2.getEnumConstants()) {
			colNames[i] = item.name();
			i++;
		}
		StringTableFormatter table = new StringTableFormatter(colNames);
	
		i = 0;
		for (K item1 : clazz1.getEnumConstants()) {
			table.addCell(i);
			table.addCell(item1.name());
			for (T item : clazz2.getEnumConstants()) {
				table.addCell(getNum(item1, item));
			}
			i++;
		}
		uaLog.major("\n" + table.toString());
	}
	

	/**
	 * Demo that writes four cells straight into shared memory and logs them.
	 */
	public static void main(String[] args) throws NotFoundException, IOException, InvalidParameterException {
		UaSharedMemory2MatrixStat<Test1, Test2> haha = new UaSharedMemory2MatrixStat<Test1, Test2>("JANGGO", Test1.class, Test2.class);
		haha.setNum(Test1.A, Test2.a, 10);
		haha.setNum(Test1.B, Test2.b, 20);
		haha.setNum(Test1.A, Test2.c, 30);
		haha.setNum(Test1.B, Test2.d, 40);
		
		
		haha.printStat();
	}

}
