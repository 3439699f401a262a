/*
 * Keeps a row-by-column grid of int counters, named by the rowItems and colItems arrays, and backs
 * it with a shared memory block of four bytes per cell laid out row by row. incNum and addNum only
 * bump a local AtomicInteger per cell. write() adds those pending amounts into shared memory and
 * zeroes them. getNum, setNum and the print methods read or write shared memory directly, so
 * increments show up in getNum only after write(), and a value set with setNum is raised by the
 * next write().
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

public class IntegerSharedMemory2MatrixStat {
	/**
	 * Bytes per cell in shared memory; byte offset = array index * SIZE_T.
	 */
	static final int SIZE_T = 4;
	private SharedMemory memory;

	private String[] rowItems;
	private String[] colItems;

	/**
	 * Pending per-cell increments, in the same row-major order as shared memory, drained by
	 * write().
	 */
	AtomicInteger stat[];
	
	public IntegerSharedMemory2MatrixStat(String statName, String[] rowItems, String[] colItems) throws IOException {
		try {
			this.rowItems = rowItems;
			this.colItems = colItems;
			stat = new AtomicInteger[rowItems.length * colItems.length];
			for (int i=0; i<stat.length; i++) {
				stat[i] = new AtomicInteger();
			}
			// Looks the block up by statName in the system configuration; a 4 by 4 grid asks for
			// 4*4*4 = 64 bytes.
			memory = SharedMemory.getSharedMemoryFromSysConf(statName, rowItems.length * colItems.length * SIZE_T);
		} catch (NotFoundException e) {
			// The error is logged and passed on as an IOException.
			uaLog.printStackTrace(e);
			throw new IOException(e);
		}
	}

	public IntegerSharedMemory2MatrixStat(String confName, String statName, String[] rowItems, String[] colItems) throws IOException {
		try {
			this.rowItems = rowItems;
			this.colItems = colItems;
			stat = new AtomicInteger[rowItems.length * colItems.length];
			for (int i=0; i<stat.length; i++) {
				stat[i] = new AtomicInteger();
			}
			// Same as the other constructor, except the block is looked up under confName rather
			// than in the system configuration.
			memory = SharedMemory.getSharedMemoryFromConf(confName, statName, rowItems.length * colItems.length * SIZE_T);
		} catch (NotFoundException e) {
			uaLog.printStackTrace(e);
			throw new IOException(e);
		}
	}
	
	private AtomicInteger getStat(int rowIndex, int colIndex) {
		int index = getStatArrayIndex(rowIndex, colIndex);
		return stat[index];
	}
	
	/**
	 * Returns the plain array index, not a byte offset, for the first matching row name. If that
	 * row has no such column it throws at once with col=..., without trying later rows of the same
	 * name. Names are compared with equals, so a null argument never matches.
	 */
	public int getIndex(String rowItem, String colItem) throws NotFoundException {
		for(int r=0; r<rowItems.length; r++) {
			if (rowItems[r].equals(rowItem)) {
				for(int c=0; c<colItems.length; c++) {
					if (colItems[c].equals(colItem)) {
						return getStatArrayIndex(r, c);
					}
				}
				throw new NotFoundException(StringUtil.sprintf("col=%s", colItem));
			}
		}
		throw new NotFoundException(StringUtil.sprintf("row=%s", rowItem));
	}
	
	/**
	 * Returns a byte offset into shared memory: with 4 columns, row 1 col 2 gives (1*4+2)*4 = 24.
	 */
	public int getIndex(int rowIndex, int colIndex) throws ArrayIndexOutOfBoundsException {
		if (rowIndex < rowItems.length && colIndex < colItems.length) {
			return (rowIndex * colItems.length + colIndex) * SIZE_T;
		}
		throw new ArrayIndexOutOfBoundsException(StringUtil.sprintf("row=%s, col=%s", rowIndex, colIndex));
	}
	
	/**
	 * Uses the same bounds test as getIndex(int, int) but returns the cell number itself, which
	 * picks the AtomicInteger in stat; row 1 col 2 of 4 columns is 6.
	 */
	public int getStatArrayIndex(int rowIndex, int colIndex) throws ArrayIndexOutOfBoundsException {
		if (rowIndex < rowItems.length && colIndex < colItems.length) {
			return rowIndex * colItems.length + colIndex;
		}
		throw new ArrayIndexOutOfBoundsException(StringUtil.sprintf("row=%s, col=%s", rowIndex, colIndex));
	}
	
	/**
	 * Only touches the local counter; the shared value changes on the next write().
	 */
	public void incNum(int rowIndex, int colIndex) throws ArrayIndexOutOfBoundsException {
		getStat(rowIndex, colIndex).incrementAndGet();
	}
	
	public void incNum(String rowItem, String colItem) throws NotFoundException {
		// getIndex(String, String) already yields the array index, so stat is indexed directly
		// with no SIZE_T scaling.
		stat[getIndex(rowItem, colItem)].incrementAndGet();
	}
	
	/**
	 * Reads shared memory, so it sees setNum values and flushed increments but not amounts still
	 * pending in stat.
	 */
	public int getNum(int rowIndex, int colIndex) throws ArrayIndexOutOfBoundsException {
		return memory.getInt(getIndex(rowIndex, colIndex));
	}
	
	public int getNum(String rowItem, String colItem) throws NotFoundException {
		return memory.getInt(getIndex(rowItem, colItem) * SIZE_T);
	}
	
	public void setNum(int rowIndex, int colIndex, int value) throws ArrayIndexOutOfBoundsException {
		memory.setInt(getIndex(rowIndex, colIndex), value);
	}
	
	public void setNum(String rowItem, String colItem, int value) throws NotFoundException {
		// getIndex(String, String) returns the array index; convert it to a byte offset
		memory.setInt(getIndex(rowItem, colItem) * SIZE_T, value);
	}
	
	public void addNum(int rowIndex, int colIndex, int value) throws ArrayIndexOutOfBoundsException {
		getStat(rowIndex, colIndex).addAndGet(value);
	}
	
	/**
	 * For each cell, getAndSet(0) takes the pending amount and clears it in one atomic step, so
	 * increments made during the flush are kept for the next call rather than lost. The taken
	 * amount is added to the shared value at offset i*SIZE_T.
	 */
	public void write() {
		for(int i=0; i<stat.length; i++) {
			memory.addInt(i*SIZE_T, stat[i].getAndSet(0));
		}
	}
	
	/**
	 * Logs each row name on its own line, followed by space-prefixed col=value pairs read from
	 * shared memory. buf is non-empty after the first row header, so every pair gets the leading
	 * space.
	 */
	public void printStat() {
		StringBuilder buf = new StringBuilder();
		
		int count=0;
		for(int i=0; i<rowItems.length; i++) {
			buf.append(StringUtil.sprintf("\n%s\n", rowItems[i]));
			for(int j=0; j<colItems.length; j++) {
				if (buf.length() > 0) {
					buf.append(" ");
				}
				buf.append(StringUtil.sprintf("%s=%d", colItems[j], getNum(i, j)));
			}
			count++;
		}
		uaLog.major(buf);
	}
	
	public void printStatTable() {
		// Two leading columns hold the row number and row name, then one column follows per
		// colItems entry.
		String[] colNames = new String[2 + colItems.length];
		colNames[0] = "IDX";
		colNames[1] = "STAT_CATEGORY";
		for(int i=0; i<colItems.length; i++) {
			colNames[i+2] = colItems[i];
		}
		StringTableFormatter table = new StringTableFormatter(colNames);
		for(int i=0; i<rowItems.length; i++) {
			table.addCell(i);
			table.addCell(rowItems[i]);
			for(int j=0; j<colItems.length; j++) {
				table.addCell(getNum(i, j)); 
			}
		}
		uaLog.major("\n"+table.toString());
	}
	
	public static void main(String[] args) throws NotFoundException, IOException, InvalidParameterException {
		String[] rowItems = {"A", "B", "C", "D"};
		String[] colItems = {"a", "b", "c", "d"};
		// Demo: fills all 16 cells by number, shows that row 4 is rejected, then rewrites the
		// cells by name and shows that an unknown row name is rejected.
		IntegerSharedMemory2MatrixStat stat = new IntegerSharedMemory2MatrixStat(
				"TEST_STAT2", rowItems, colItems);

		stat.setNum(0, 0, 10);
		stat.setNum(0, 1, 11);
		stat.setNum(0, 2, 12);
		stat.setNum(0, 3, 13);
		stat.setNum(1, 0, 20);
		stat.setNum(1, 1, 21);
		stat.setNum(1, 2, 22);
		stat.setNum(1, 3, 23);
		stat.setNum(2, 0, 30);
		stat.setNum(2, 1, 31);
		stat.setNum(2, 2, 32);
		stat.setNum(2, 3, 33);
		stat.setNum(3, 0, 40);
		stat.setNum(3, 1, 41);
		stat.setNum(3, 2, 42);
		stat.setNum(3, 3, 43);
		
		try {
			// Row 4 is past the last row, so getIndex throws ArrayIndexOutOfBoundsException, which
			// is logged here.
			stat.setNum(4, 1, 50);
		} catch (Exception e) {
			uaLog.major(e);
		}
		stat.printStat();

		stat.setNum("A", "a", 10);
		stat.setNum("A", "b", 11);
		stat.setNum("A", "c", 12);
		stat.setNum("A", "d", 13);
		stat.setNum("B", "a", 20);
		stat.setNum("B", "b", 21);
		stat.setNum("B", "c", 22);
		stat.setNum("B", "d", 23);
		stat.setNum("C", "a", 30);
		stat.setNum("C", "b", 31);
		stat.setNum("C", "c", 32);
		stat.setNum("C", "d", 33);
		stat.setNum("D", "a", 40);
		stat.setNum("D", "b", 41);
		stat.setNum("D", "c", 42);
		stat.setNum("D", "d", 43);
		
		try {
			// "E" is not a row name, so NotFoundException is thrown and logged.
			stat.setNum("E", "a", 50);
		} catch (Exception e) {
			uaLog.major(e);
		}
		stat.printStat();
	}
}
