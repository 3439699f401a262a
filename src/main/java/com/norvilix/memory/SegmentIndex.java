/*
 * Keeps a segment's header as three ints at the start of a ByteBuffer, using absolute getInt and
 * putInt so the buffer's position never moves; the segment id is held only on the heap.
 */
package com.norvilix.memory;

import java.nio.ByteBuffer;

class SegmentIndex {
	/**
	 * These are byte offsets, not values; the constructor's slot_size parameter shadows this one,
	 * hence the qualified name when writing.
	 */
	static final int slot_size = 0;
	static final int head_partition = 4;
	static final int tail_partition = 8;
	int segment_id;
	ByteBuffer data;
	public SegmentIndex(int segment_id,ByteBuffer data,int slot_size){
		this.segment_id = segment_id;
		this.data = data;
		data.putInt(SegmentIndex.slot_size, slot_size);
		// -1 in head and tail marks that no partition is linked yet.
		data.putInt(SegmentIndex.head_partition, -1);
		data.putInt(SegmentIndex.tail_partition, -1);
	}
	public int getHeadPartition(){
		return data.getInt(head_partition);
	}
	public int getTailPartition(){
		return data.getInt(tail_partition);
	}
	public int getSlotSize(){
		return data.getInt(slot_size);
	}
	public void setHeadPartition(int headPid){
		data.putInt(head_partition, headPid);
	}
	public void setTailPartition(int tailPid) {
		data.putInt(tail_partition, tailPid);
	}
	public int getSegmentIndex() {
		return segment_id;
	}
}
