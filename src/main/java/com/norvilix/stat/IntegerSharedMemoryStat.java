/*
 * Keeps one int counter per name in items inside a shared memory block of four bytes per item.
 * Every read, write, increment and add goes straight to shared memory through byte offsets from
 * getIndex. Items are addressed either by position or by name, and a name matches its first equal
 * entry in items.
 */
package com.norvilix.stat;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;

public class IntegerSharedMemoryStat {
	static final int SIZE_T = 4;
	SharedMemory memory;
	
	String[] items;
	public IntegerSharedMemoryStat(String statName, String[] items) throws IOException {
		try {
			this.items = items;
			// Example: 4 items need 16 bytes. On NotFoundException the error is logged and
			// rethrown as an IOException.
			memory = SharedMemory.getSharedMemoryFromSysConf(statName, items.length * SIZE_T);
		} catch (NotFoundException e) {
			uaLog.printStackTrace(e);
			throw new IOException(e);
		}
	}
	
	/**
	 * Returns a byte offset, not the position: item "C" at position 2 in {A,B,C,D} gives 8.
	 */
	public int getIndex(String item) throws NotFoundException {
		for(int i=0; i<items.length; i++) {
			if (items[i].equals(item)) {
				return i*SIZE_T;
			}
		}
		throw new NotFoundException(item);
	}
	
	/**
	 * Rejects positions at or above items.length; position 3 of four items gives offset 12.
	 */
	public int getIndex(int index) throws ArrayIndexOutOfBoundsException {
		if (index >= items.length) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index*SIZE_T;
	}
	
	public void incNum(int index) throws ArrayIndexOutOfBoundsException {
		memory.incInt(getIndex(index));
	}
	
	public void incNum(String item) throws NotFoundException {
		memory.incInt(getIndex(item));
	}
	
	public int getNum(int index) throws ArrayIndexOutOfBoundsException {
		return memory.getInt(getIndex(index));
	}
	
	public int getNum(String item) throws NotFoundException {
		return memory.getInt(getIndex(item));
	}
	
	public void setNum(int index, int value) throws ArrayIndexOutOfBoundsException {
		// This test lets index == items.length through, but getIndex then throws for it, so
		// setNum(4, ...) with four items still fails.
		if (index > items.length) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		memory.setInt(getIndex(index), value);
	}
	
	public void setNum(String item, int value) throws NotFoundException {
		memory.setInt(getIndex(item), value);
	}
	
	public void addNum(int index, int value) {
		memory.addInt(getIndex(index), value);
	}
	
	public void addNum(String item, int value) throws NotFoundException {
		memory.addInt(getIndex(item), value);
	}
	
	public void printStat() {
		StringBuilder buf = new StringBuilder();
		// Joins name=value pairs with " , ", e.g. A=10 , B=20 , C=30 , D=40 after the demo's first
		// pass.
		for(int i=0; i<items.length; i++) {
			if (buf.length() > 0) {
				buf.append(" , ");
			}
			buf.append(StringUtil.sprintf("%s=%d", items[i], getNum(i)));
		}
		uaLog.major(buf);
	}

	public static void main(String[] args) throws NotFoundException, IOException, InvalidParameterException {
		String[] items = {"A", "B", "C", "D"};
		
		IntegerSharedMemoryStat haha = new IntegerSharedMemoryStat("TEST_STAT", items);
		haha.setNum(0, 10);
		haha.setNum(1, 20);
		haha.setNum(2, 30);
		haha.setNum(3, 40);
		try {
			// Position 4 is one past the last item and is rejected by getIndex; the exception is
			// logged.
			haha.setNum(4, 50);
		} catch (Exception e) {
			uaLog.major(e);
		}
		haha.printStat();

		haha.setNum("A", 50);
		haha.setNum("B", 60);
		haha.setNum("C", 70);
		haha.setNum("D", 80);
		try {
			haha.setNum("E", 90);
		} catch (Exception e) {
			uaLog.major(e);
		}
		haha.printStat();
	}
}
