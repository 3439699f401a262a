/*
 * Keeps one shared memory counter per constant of an enum type and registers each instance by stat
 * name in a static map, so other code can reach it through the static incNum(name, item). The
 * block starts with an int holding the number of items, followed by one four-byte counter per
 * ordinal. If the block cannot be found, memory stays null, incNum does nothing and getNum returns
 * 0.
 */
package com.norvilix.stat;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedMemoryStat<T extends Enum<T>> {
	enum Test {
		A, B, C, D
	}
	SharedMemory memory;
	int numItems;
	Class<T> clazz;
	/**
	 * Registry by stat name; a later instance with the same name replaces the earlier one.
	 */
	static HashMap<String, SharedMemoryStat<?>> maps = new HashMap<>();
	
	@SuppressWarnings("unchecked")
	public static <K extends Enum<K>> SharedMemoryStat<K> getShmStat(String name) {
		// The cast is unchecked: the caller's enum type is not compared with the one the stat was
		// built with.
		return (SharedMemoryStat<K>) maps.get(name);
	}
	
	public SharedMemoryStat(String statName, Class<T> clazz) throws IOException {
		this.clazz = clazz;
		T[] enums = clazz.getEnumConstants();
		numItems = 0;
		// numItems ends as the highest ordinal plus one, e.g. 4 for Test.
		for (T e : enums) {
			if (e.ordinal() > numItems) {
				numItems = e.ordinal();
			}
		}
		numItems++;
		try {
			// One int header plus one int per item: 4 items need 4*4+4 = 20 bytes.
			memory = SharedMemory.getSharedMemoryFromSysConf(statName, numItems*4 + 4);
		} catch (NotFoundException e) {
			uaLog.printStackTrace(e);
		}
		if (memory != null) {
			memory.setInt(0, numItems);
		}
		// Registered even when memory is null.
		maps.put(statName, this);
	}
	
	public static <K extends Enum<K>> void incNum(String name, K item) {
		SharedMemoryStat<K> stat = getShmStat(name);
		// Does nothing for a name with no registered stat.
		if (stat != null) {
			stat.incNum(item);
		}
	}
	
	AtomicInteger lock = new AtomicInteger(0);
	public void lock() {
		long start = System.currentTimeMillis();
		int count = 0;
		while(true) {
			// Spins without sleeping until it swaps 0 to 1; the plain get first keeps failed
			// attempts from issuing compareAndSet.
			if (lock.get() == 0 && lock.compareAndSet(0, 1)) {
				break;
			}
		}
		long end = System.currentTimeMillis();
		// Logs only waits longer than 1 ms.
		if (end - start > 1) {
			uaLog.major("lock aquire time = %d", (end-start));
		}
	}
	public void unlock() {
		lock.set(0);
	}

	public void incNum(T item) {
		if (memory != null) {
			// The offset skips the 4-byte header: Test.D with ordinal 3 is at 3*4+4 = 16.
			memory.incInt(item.ordinal()*4+4);
		}
	}
	
	public int getNum(T item) {
		if (memory != null) {
			return memory.getInt(item.ordinal()*4+4);
		} else {
			return 0;
		}
	}
	
	public void printStat() {
		StringBuilder buf = new StringBuilder();
		for (T item : clazz.getEnumConstants()) {
			if (buf.length() > 0) {
				buf.append(" , ");
			}
			buf.append(StringUtil.sprintf("%s = %d", item.name(), getNum(item)));
		}
		uaLog.major(buf);
	}

	public static void main(String[] args) throws NotFoundException, IOException {
		// Demo: increments each Test counter once and prints all four values.
		SharedMemoryStat<Test> haha = new SharedMemoryStat<Test>("GURA", Test.class);
		haha.incNum(Test.A);
		haha.incNum(Test.B);
		haha.incNum(Test.C);
		haha.incNum(Test.D);
		for (Test test : Test.values()) {
			System.out.printf("%s = %d\n", test.name(), haha.getNum(test));
		}
	}
}
