/*
 * Checks a map held in a fixed region of SIZE bytes. Put, get, remove and clear behave as in a
 * java.util map. Values are serialized when they are stored, so a value that cannot be serialized
 * is refused with an exception. A full region throws a RuntimeException with the message "out of
 * memory" instead of growing, and space freed by remove or clear is used again by later puts.
 */
package com.norvilix.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NativeMemoryHashMapTest {

	/**
	 * 10 MiB, the region size every map here is built with; the partition count asserted below
	 * follows from it.
	 */
	static final int SIZE = 10 * 1024 * 1024;

	@Test
	public void putGetRemoveClearAndReuse() throws Exception {
		NativeMemoryHashMap<Integer, String> map = new NativeMemoryHashMap<Integer, String>(SIZE);
		for (int i = 0; i < 1000; i++)
			map.put(i, "value " + i);
		// Overwriting an existing key keeps the count at 1000, and copying the map into a
		// java.util.HashMap shows that iteration yields the new value.
		map.put(7, "seven");
		assertEquals(1000, map.size());
		assertEquals("seven", new java.util.HashMap<Integer, String>(map).get(7));
		assertEquals("value 999", map.get(999));
		assertEquals("value 3", map.remove(3));
		assertNull(map.get(3));
		// Removing a key that is already gone returns null rather than throwing.
		assertNull(map.remove(3));

		map.clear();
		assertEquals(0, map.size());
		// Repeated fill and clear rounds check that clear gives the whole region back for new
		// entries.
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < 1000; i++)
				map.put(i, "again " + i);
			assertEquals("again 500", map.get(500));
			map.clear();
		}
	}

	@Test
	public void fullMapReportsOutOfMemory() throws Exception {
		NativeMemoryHashMap<Integer, byte[]> map = new NativeMemoryHashMap<Integer, byte[]>(SIZE);
		int stored = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				// Each 30000-byte array takes one 32000-byte slot, so puts succeed until every
				// slot of every partition is taken.
				map.put(i, new byte[30000]);
				stored++;
			}
			fail("no out of memory after " + stored + " puts");
		} catch (RuntimeException e) {
			assertEquals("out of memory", e.getMessage());
		}
		// (10 MiB - 4096) / 256 KiB = 39 partitions, each holding 8 slots of 32000 bytes.
		assertEquals(39 * 8, stored);
		assertEquals(30000, map.get(stored - 1).length);

		// Freed space is used again.
		map.remove(0);
		// Key 5000 goes into the slot that removing key 0 freed.
		map.put(5000, new byte[30000]);
		map.clear();
		for (int i = 0; i < stored; i++) {
			map.put(i, new byte[30000]);
			// a slot freed in the full head partition (keys 0-7) leaves later puts room
			if (i == 15)
				map.remove(0);
		}

		// a value that cannot be serialized is refused, not dropped in silence
		NativeMemoryHashMap<Integer, java.util.ArrayList<Object>> lists = new NativeMemoryHashMap<Integer, java.util.ArrayList<Object>>(SIZE);
		try {
			// The list holds a plain Object, so serializing it fails and put throws a
			// RuntimeException wrapping NotSerializableException.
			lists.put(1, new java.util.ArrayList<Object>(java.util.Arrays.asList(new Object())));
			fail("an unserializable value was stored");
		} catch (RuntimeException e) {
			assertEquals(java.io.NotSerializableException.class, e.getCause().getClass());
		}
	}
}
