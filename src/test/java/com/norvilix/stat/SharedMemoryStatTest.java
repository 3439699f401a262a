/*
 * Exercises counters kept in shared memory segments named in sys.conf. Counters are addressed by
 * enum constant, by item name or index, or, for the matrix types, by a row and column pair. Most
 * tests write through one instance, detach, and then read through a new instance on the same name,
 * so the values checked come from the segment. The matrix test instead keeps writer and reader
 * open together to show that increments reach the segment only on write. removeSegments runs
 * before and after the class, so no counts from another run remain.
 */
package com.norvilix.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.ShmCleanup;

/** Stats on the sys.conf [SHM_KEY] names UT_* (KEYBASE 0x5000 + 0x210..0x214). */
public class SharedMemoryStatTest {
	/**
	 * Three constants, so each enum-keyed stat here holds three counters in declared order.
	 */
	enum Kind { CALL, SMS, DATA }
	enum Result { OK, FAIL }

	@BeforeClass
	@AfterClass
	public static void removeSegments() throws Exception {
		ShmCleanup.remove(0x5210, 0x5211, 0x5212, 0x5213, 0x5214);
	}

	/** Drops this process's attachment, so the next instance attaches to the segment afresh. */
	static void detach(String name) throws Exception {
		SharedMemory.getSharedMemoryFromSysConf(name, 0).detach();
	}

	@Test
	public void sharedMemoryStatCountsPerEnumConstant() throws Exception {
		assertTrue(SharedMemory.shmLibraryLoaded());
		SharedMemoryStat<Kind> writer = new SharedMemoryStat<Kind>("UT_SHM_STAT", Kind.class);
		writer.incNum(Kind.CALL);
		writer.incNum(Kind.CALL);
		// The static form increments the named segment without keeping an instance, and its count
		// adds to the writer's.
		SharedMemoryStat.incNum("UT_SHM_STAT", Kind.DATA);
		detach("UT_SHM_STAT");
		// an increment after detach is ignored
		writer.incNum(Kind.CALL);

		SharedMemoryStat<Kind> reader = new SharedMemoryStat<Kind>("UT_SHM_STAT", Kind.class);
		assertEquals(3, reader.memory.getInt(0));
		assertEquals(2, reader.getNum(Kind.CALL));
		assertEquals(0, reader.getNum(Kind.SMS));
		assertEquals(1, reader.getNum(Kind.DATA));
	}

	@Test
	public void integerSharedMemoryStatCountsPerItemName() throws Exception {
		String[] items = { "call", "sms" };
		IntegerSharedMemoryStat writer = new IntegerSharedMemoryStat("UT_INT_STAT", items);
		writer.incNum("call");
		// Index 0 is "call", the first item, so together with incNum("call") the call counter
		// reads 2.
		writer.incNum(0);
		writer.addNum("sms", 5);
		detach("UT_INT_STAT");

		IntegerSharedMemoryStat reader = new IntegerSharedMemoryStat("UT_INT_STAT", items);
		assertEquals(2, reader.getNum("call"));
		assertEquals(5, reader.getNum(1));
		try {
			// A name that is not among the items throws NotFoundException.
			reader.incNum("data");
			fail();
		} catch (NotFoundException e) {
		}
	}

	@Test
	public void uaSharedMemoryStatCountsPerEnumConstant() throws Exception {
		UaSharedMemoryStat<Kind> writer = new UaSharedMemoryStat<Kind>("UT_UA_STAT", Kind.class);
		// setNum overwrites, so 10 plus one increment reads back as 11; CALL is never touched and
		// reads 0.
		writer.setNum(Kind.SMS, 10);
		writer.incNum(Kind.SMS);
		writer.addNum(Kind.DATA, 7);
		detach("UT_UA_STAT");

		UaSharedMemoryStat<Kind> reader = new UaSharedMemoryStat<Kind>("UT_UA_STAT", Kind.class);
		assertEquals(0, reader.getNum(Kind.CALL));
		assertEquals(11, reader.getNum(Kind.SMS));
		assertEquals(7, reader.getNum(Kind.DATA));
	}

	@Test
	public void matrixStatsReachSharedMemoryOnWrite() throws Exception {
		String[] rows = { "in", "out" };
		String[] cols = { "ok", "fail", "busy" };
		// Writer and reader are open on the same segment at once; the writer's increments stay
		// local until write, so the reader sees 0 before it.
		IntegerSharedMemory2MatrixStat writer = new IntegerSharedMemory2MatrixStat("UT_INT_MATRIX", rows, cols);
		IntegerSharedMemory2MatrixStat reader = new IntegerSharedMemory2MatrixStat("UT_INT_MATRIX", rows, cols);
		writer.incNum("out", "fail");
		// Row 1 column 1 is out/fail, so with the named increment that counter reaches 2;
		// addNum(0, 2, 4) adds 4 to in/busy.
		writer.incNum(1, 1);
		writer.addNum(0, 2, 4);
		assertEquals(0, reader.getNum("out", "fail"));
		writer.write();
		assertEquals(2, reader.getNum("out", "fail"));
		assertEquals(2, reader.getNum(1, 1));
		assertEquals(4, reader.getNum("in", "busy"));
		// Unlike the increments, setNum is visible to the reader at once, without a write.
		writer.setNum("in", "ok", 9);
		assertEquals(9, reader.getNum(0, 0));

		UaSharedMemory2MatrixStat<Kind, Result> uaWriter = new UaSharedMemory2MatrixStat<Kind, Result>("UT_UA_MATRIX", Kind.class, Result.class);
		uaWriter.incNum(Kind.SMS, Result.FAIL);
		uaWriter.incNum(Kind.SMS, Result.FAIL);
		uaWriter.addNum(Kind.DATA, Result.OK, 3);
		// write is called before detach, so the new reader sees 2, 3 and 0.
		uaWriter.write();
		detach("UT_UA_MATRIX");
		UaSharedMemory2MatrixStat<Kind, Result> uaReader = new UaSharedMemory2MatrixStat<Kind, Result>("UT_UA_MATRIX", Kind.class, Result.class);
		assertEquals(2, uaReader.getNum(Kind.SMS, Result.FAIL));
		assertEquals(3, uaReader.getNum(Kind.DATA, Result.OK));
		assertEquals(0, uaReader.getNum(Kind.SMS, Result.OK));
	}
}
