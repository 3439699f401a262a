/*
 * Views one partition's bytes as a 64-byte header of int fields at fixed offsets, followed by
 * equal slots cut from the remaining space. The header holds the partition links and free-list
 * links that MemoryManager follows. It also holds the slot size, slot count, used count and the
 * head of the partition's own free-slot chain. The MemorySlot views in slots exist only on the
 * Java heap, so initFreeSlot must run after construction or after clear, before allocSlot or
 * deallocSlot are called.
 */
package com.norvilix.memory;

import java.nio.ByteBuffer;

class MemoryPartition {
	ByteBuffer partition;
	
	static final int next_partition = 0;
	static final int prev_partition = 4;
	static final int next_free_partition = 8;
	static final int prev_free_partition = 12;
	static final int slot_size = 16;
	static final int total_slot = 20;
	static final int num_used = 24;
	static final int free_slot_head = 28;
	static final int used_bit = 32;
	static final int segment_index = 36;
	
	/**
	 * Header fields end at offset 40, and bytes 40 to 63 are unused.
	 */
	static final int data_start = 64;
	
	int pid;
	int dataSize;
	
	MemorySlot slots[];
	public MemoryPartition(int pid, ByteBuffer buf) {
		this.pid = pid;
		partition = buf;
		// For a 262144-byte partition this leaves 262080 bytes for slots.
		dataSize = buf.limit() - 64;
	}
	
	public void clear(){
		slots = null;
	}

	public void setNextPartition(int value) {
		partition.putInt(next_partition, value);
	}

	public void setPrevPartition(int value) {
		partition.putInt(prev_partition, value);
	}

	public int getNextFree() {
		return partition.getInt(next_free_partition);
	}

	public void setPrevFree(int value) {
		partition.putInt(prev_free_partition, value);
	}

	public void setNextFree(int value) {
		partition.putInt(next_free_partition, value);
	}

	public int getSegmentIndex() {
		return partition.getInt(segment_index);
	}

	public void setSegmentIndex(int value) {
		partition.putInt(segment_index, value);
	}

	public void initFreeSlot(int slotSize) {
		/*
		 * a slot is a 4-byte header (used bit, later the data size) followed by data;
		 * while free, the next free slot index is kept in the first 4 bytes of the data area
		 */
		int actualSlotSize = slotSize + 4;
		// Example: slotSize 16 gives 20-byte slots and 262080 / 20 = 13104 slots. slotSize 65000
		// gives only 4 slots, and the remainder goes unused.
		int num_total_slot = dataSize/ (slotSize + 4);
		setSlotSize(slotSize);
		setTotalSlotNum(num_total_slot);
		setUsedSlotNum(0);
		slots = new MemorySlot[num_total_slot];
		for ( int i = 0; i < num_total_slot; i++) {
			slots[i] = new MemorySlot(MemoryManager.slice(partition, data_start + i*actualSlotSize, actualSlotSize));
			slots[i].setUsedBit(0);
			if ( i < num_total_slot - 1) {
				slots[i].setNextFreeSlot(i+1);
			} else {
				slots[i].setNextFreeSlot(MemoryManager.NULL_POINTER);
			}
		}
		// Slots chain 0, 1, 2 and onward to NULL_POINTER, so fresh slots are handed out in index
		// order.
		setFreeSlotHead(0);
	}

	private void setTotalSlotNum(int num_total_slot) {
		partition.putInt(total_slot, num_total_slot);
	}

	private void setSlotSize(int slotSize) {
		partition.putInt(slot_size, slotSize);
	}
	
	public int getNextPartition() {
		return partition.getInt(next_partition);
	}

	public int getPrevPartition() {
		return partition.getInt(prev_partition);
	}
	
	public boolean isFull() {
		if (getUsedSlotNum() >= getTotalSlotNum()) {
			return true;
		} 
		return false;
	}

	public int getUsedSlotNum() {
		return partition.getInt(num_used);
	}

	public int getTotalSlotNum() {
		return partition.getInt(total_slot);
	}

	/**
	 * Pops the head of the free-slot chain, and returns null when that chain is empty.
	 */
	public MemoryPointer allocSlot() {
		int sid = getFreeSlotHead();
		if (sid != MemoryManager.NULL_POINTER) {
			setFreeSlotHead(slots[sid].getNextFreeSlot());
			slots[sid].setUsedBit(1);
			setUsedSlotNum(getUsedSlotNum()+1);
			return new MemoryPointer(pid, sid, slots[sid]);
		}
		return null;
	}

	private void setFreeSlotHead(int nextFreeSlot) {
		partition.putInt(free_slot_head, nextFreeSlot);
	}

	private int getFreeSlotHead() {
		return partition.getInt(free_slot_head);
	}

	public int getPrevFree() {
		return partition.getInt(prev_free_partition);
	}

	public void setUsedBit(int value) {
		partition.putInt(used_bit, value);
	}

	public int getUsedBit() {
		return partition.getInt(used_bit);
	}

	public void deallocSlot(int sid) {
		// Ignores a slot whose header reads 0, which keeps a repeated release from pushing the
		// slot onto the chain twice.
		if (slots[sid].getUsedBit() == 0) return;
		slots[sid].setUsedBit(0);
		
		// Pushes the slot onto the front of the chain, so it is the next one handed out.
		slots[sid].setNextFreeSlot(getFreeSlotHead());
		setFreeSlotHead(sid);
		setUsedSlotNum(getUsedSlotNum() - 1);
	}

	private void setUsedSlotNum(int value) {
		partition.putInt(num_used, value);
	}

	public boolean isEmpty() {
		if (getUsedSlotNum() == 0) {
			return true;
		} else {
			return false;
		}
	}

}
