/*
 * Wraps the 4096-byte header buffer at the start of managed memory. An int at offset 0 names the
 * first partition on the global free chain, and thirteen 32-byte segment records follow from
 * offset 4. Each segment serves one slot size from segment_size, and the lookups map a data size
 * to the smallest size that holds it.
 */
package com.norvilix.memory;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.nio.ByteBuffer;

class MemoryInfo {
	ByteBuffer info;
	
	static final int global_free = 0;
	static final int segment_index = 4;
	static final int segment_index_size = 32;
	/**
	 * Example: dataSize 100 skips 16, 32 and 64 and lands on 128, index 3. Anything above 65000
	 * matches none.
	 */
	int segment_size[] = {16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16000, 32000, 65000};
	
	SegmentIndex[] segments;
	public MemoryInfo(ByteBuffer buf) {
		info = buf;
		
		segments = new SegmentIndex[segment_size.length];
		for (int i = 0; i < segments.length; i++) {
			segments[i] = new SegmentIndex(i, MemoryManager.slice(buf, segment_index + i * segment_index_size, segment_index_size), segment_size[i]);
		}
	}
	
	int getGlobalFree() {
		return info.getInt(global_free);
	}
	
	void setGlobalFree(int value) {
		info.putInt(global_free, value);
	}
	
	int getSegementIndex(int dataSize) {
		for (int i = 0; i < segment_size.length; i++) {
			if (dataSize <= segment_size[i]) {
				return i;
			}
		}
		return -1;
	}

	SegmentIndex getSegment(int dataSize) {
		for (int i = 0; i < segment_size.length; i++) {
			if (dataSize <= segment_size[i]) {
				return segments[i];
			}
		}
		// The null makes MemoryManager.allocSlot return null instead of throwing.
		uaLog.crt(StringUtil.sprintf("dataSize = %d. is too large. max size = %d", dataSize, segment_size[segment_size.length - 1]));
		return null;
	}

	public SegmentIndex getSegmentByIndex(int segmentIndex) {
		return segments[segmentIndex];
	}
}
