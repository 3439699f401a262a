/*
 * Exercises the native message queue and shared memory wrappers against live System V objects: a
 * queue loopback, typed counters in a segment, and an attach to a key that was never created.
 */
package com.norvilix.ualib.syslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * System V IPC through jniualib. Raw keys 0x7101-0x7103, removed at the end.
 */
public class JniualibTest {
	static final int QUEUE_KEY = 0x7101;
	static final int SHM_KEY = 0x7102;
	static final int MISSING_SHM_KEY = 0x7103;

	@AfterClass
	public static void removeIpc() throws Exception {
		// Only the queue and segment keys are removed; the missing key is never created.
		new ProcessBuilder("ipcrm", "-Q", "0x7101", "-M", "0x7102").start().waitFor();
	}

	@Test(timeout = 10000)
	public void messageQueueLoopback() {
		assertTrue(SharedMemory.shmLibraryLoaded());
		MessageQueue queue = MessageQueue.getMessageQueue(QUEUE_KEY);
		assertNotNull(queue);
		ByteBuffer buf = ByteBuffer.allocate(1024);
		buf.putLong(1);
		buf.putInt(10);
		queue.sendMessage(buf);

		assertTrue(queue.readMessage(buf) >= 0);
		// After readMessage the buffer holds exactly the 8-byte long and the 4-byte int that were
		// sent, ready to read from the start.
		assertEquals(12, buf.remaining());
		assertEquals(1, buf.getLong());
		assertEquals(10, buf.getInt());
	}

	@Test
	public void sharedMemoryCountersAndMissingSegment() throws IOException {
		SharedMemory shm = SharedMemory.createSharedMemory(SHM_KEY, 64);
		shm.setShort(2, (short) -2);
		// -2 plus one gives -1, which checks that the increment keeps the short's sign.
		shm.incShort(2);
		assertEquals(-1, shm.getShort(2));
		shm.setInt(8, 41);
		shm.incInt(8);
		assertEquals(42, shm.getInt(8));
		shm.setDouble(16, 2.5);
		assertEquals(2.5, shm.getDouble(16), 0);
		shm.detach();
		// attaching afresh sees what the first attachment wrote
		assertEquals(42, SharedMemory.getSharedMemory(SHM_KEY).getInt(8));

		try {
			// getSharedMemory only attaches, so a key with no segment must throw IOException.
			SharedMemory.getSharedMemory(MISSING_SHM_KEY);
			throw new AssertionError("attached a segment that does not exist");
		} catch (IOException expected) {
		}
	}
}
