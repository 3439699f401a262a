/*
 * Keeps one int counter per constant of an enum in a shared-memory region of 4 bytes per constant.
 * There is no local buffer and no Windows check: every increment, set, add and read goes straight
 * to shared memory. printStat logs all counters as name=value pairs separated by " , ".
 */
package com.norvilix.stat;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;

public class UaSharedMemoryStat<T extends Enum<T>> {
	SharedMemory memory;

	enum Test{
		A, B, C, D;
	}
	 
	int numItems = 0;

	Class<T> clazz;
	
	public UaSharedMemoryStat(String statName, Class<T> clazz) throws IOException {
		this.clazz = clazz;
		
		for (T i :clazz.getEnumConstants()) {
			numItems++;
		}
		
		try {
			// Sized from the system configuration only; a missing entry is logged and rethrown as
			// IOException.
			memory = SharedMemory.getSharedMemoryFromSysConf(statName, numItems * 4);
		} catch (NotFoundException e) {
			uaLog.printStackTrace (e);
			throw new IOException(e);
		}
	}


	
	/**
	 * For the four-constant Test enum, C (ordinal 2) sits at byte 8.
	 */
	private int getIndex(T item) {
		 return item.ordinal() * 4;
	}
	
	public void incNum(T item) {
		 memory.incInt(getIndex(item));
	}
	
	public int getNum(T item) {
		return memory.getInt(getIndex(item));
	}
	
	public void setNum(T item, int value) {
        memory.setInt(getIndex(item), value);
    }
	public void addNum(T item, int value) {
	    memory.addInt(getIndex(item), value);
	}

	public void printStat() {
		StringBuilder buf = new StringBuilder();
		for (T item : clazz.getEnumConstants()) {
			if ( buf.length() > 0)
				buf.append (" , ");
			buf.append(StringUtil.sprintf ( "%s=%d", item.name(), getNum(item)));
		}

		uaLog.major(buf);
	}

	

	public static void main(String[] args) throws NotFoundException, IOException, InvalidParameterException {
		UaSharedMemoryStat<Test> haha = new UaSharedMemoryStat<Test>("JANGGO", Test.class);
		haha.setNum(Test.A, 10);
		haha.setNum(Test.B, 20);
		haha.setNum(Test.C, 30);
		haha.setNum(Test.D, 40);
		
		
		haha.printStat();
	}

}
