/*
 * Manages one ByteBuffer as a header plus fixed 256 KiB partitions, each split into equal slots,
 * and hands out MemoryPointer handles to those slots. Free partitions form a global chain that
 * starts at the header's global free field. A partition taken from that chain serves one size
 * segment, which keeps a head and a tail partition with middle partitions linked between them. The
 * same nextFree and prevFree fields carry both the global chain and each segment's chain of
 * non-full middle partitions, so a partition must never be on both at once. The constructor only
 * lays out views, and clear() builds the free chain, so clear() must run before the first
 * allocation.
 */
package com.norvilix.memory;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.stringFormatTable.PropertyTableFormatter;
import com.norvilix.ualib.syslib.uaLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class MemoryManager {
	ByteBuffer memory;
	int totalSize;
	int numPartition;
	int numFree;
	
	MemoryInfo info;
	MemoryPartition[] partitions;
	
	/**
	 * Marks the end of any partition or slot chain, and an unset segment head or tail.
	 */
	final static int NULL_POINTER = -1;
	int infoSize = 4096;
	int partitionSize = (1024 * 256);
	
	/**
	 * Returns a view of size bytes starting at start. This moves buf's position as a side effect,
	 * which does no harm here because every other read and write uses absolute offsets.
	 */
	public static final ByteBuffer slice(ByteBuffer buf, int start, int size) {
		buf.position(start);
		ByteBuffer ret = buf.slice();
		ret.limit(size);
		return ret;
	}
	
	/*
	 * [memoryinfo    | segment slot 1 slot 2 slot 3 |
	 *  partition 1  |  slot 1 slot 2 slot 3 ..      |
	 * ]
	 */
	public MemoryManager(ByteBuffer memory) throws InvalidParameterException {
		this.memory = memory;
		totalSize = memory.capacity();
		// Example: a 64 MiB buffer of 67108864 bytes gives (67108864 - 4096) / 262144 = 255
		// partitions, and any bytes past the last partition go unused.
		numPartition = (totalSize - infoSize) / partitionSize;
		if (numPartition < 32) {
			throw new InvalidParameterException("memory size " + totalSize + " too small. should be "+ partitionSize*32 + " at least");
		}
		numFree = numPartition;
		
		// The header view covers bytes 0 to 4095, and partition i starts at 4096 + i * 262144.
		memory.position(0);
		ByteBuffer buf = memory.slice();
		buf.limit(infoSize);
		info = new MemoryInfo(buf);
		
		partitions = new MemoryPartition[numPartition];
		for (int i = 0; i < numPartition; i++) {
			memory.position(i*partitionSize + infoSize);
			buf = memory.slice();
			buf.limit(partitionSize);
			partitions[i] = new MemoryPartition(i, buf);
		}
	}
	
	/**
	 * Chains every partition into the global free list in index order, with 0 first, and resets
	 * every segment to having no head or tail. The Java-side slot views are dropped, but the slot
	 * bytes are not erased.
	 */
	public void clear(){
		for (int i = 0; i < numPartition; i++) {
			partitions[i].clear();
			partitions[i].setNextFree(i+1);
			partitions[i].setPrevFree(i-1);
		}
		partitions[numPartition - 1].setNextFree(NULL_POINTER);
		info.setGlobalFree(0);
		numFree = numPartition;
		for (SegmentIndex segment : info.segments) {
			segment.setHeadPartition(NULL_POINTER);
			segment.setTailPartition(NULL_POINTER);
		}
	}

	public MemoryPointer allocSlot(int dataSize) {
		SegmentIndex segment = info.getSegment(dataSize);
		if (segment != null) {
			MemoryPointer ret = allocSlot(segment);
			return ret;
		}
		return null;
	}

	/**
	 * Gives a segment a fresh head and tail pair, linked to each other in both the partition list
	 * and the free list, after freeing any existing list. Each of the two allocations throws when
	 * the global chain is empty.
	 */
	private void initSegementPartitionList(SegmentIndex segment) {
		int headPid = segment.getHeadPartition();
		int tailPid = segment.getTailPartition();
		if (headPid != NULL_POINTER && tailPid != NULL_POINTER) {
			// already init;
			// free exiting list;
			freePartitionList(headPid, tailPid);
		}
		
		headPid = allocPartition(segment);
		segment.setHeadPartition(headPid);
		tailPid = allocPartition(segment);	
		segment.setTailPartition(tailPid);
		
		partitions[headPid].setPrevPartition(NULL_POINTER);
		partitions[tailPid].setNextPartition(NULL_POINTER);
		partitions[headPid].setPrevFree(NULL_POINTER);
		partitions[tailPid].setNextFree(NULL_POINTER);
		
		partitions[headPid].setNextFree(tailPid);
		partitions[headPid].setNextPartition(tailPid);
		partitions[tailPid].setPrevFree(headPid);
		partitions[tailPid].setPrevPartition(headPid);
	}

	/**
	 * Returns the middle partitions, walked from head to tail, to the global chain, and then the
	 * head and tail themselves.
	 */
	private void freePartitionList(int headPid, int tailPid) {
		int pid = partitions[headPid].getNextPartition();
		while(pid != tailPid) {
			int next_pid = partitions[pid].getNextPartition();
			freePartition(pid);
			pid = next_pid;
		}
		freePartition(headPid);
		freePartition(tailPid);
	}

	/**
	 * Pushes the partition onto the front of the global chain after clearing its links and used
	 * bit, so the most recently freed partition is reused first.
	 */
	private void freePartition(int pid) {
		partitions[pid].clear();
		partitions[pid].setUsedBit(0);
		
		if (info.getGlobalFree() != NULL_POINTER) {
			partitions[info.getGlobalFree()].setPrevFree(pid);
		}
		partitions[pid].setPrevFree(NULL_POINTER);
		partitions[pid].setNextPartition(NULL_POINTER);
		partitions[pid].setPrevPartition(NULL_POINTER);
		
		partitions[pid].setNextFree(info.getGlobalFree());
		info.setGlobalFree(pid);
		numFree++;
	}

	/**
	 * Tries the head first, then the tail, then the first middle partition on the segment's free
	 * list. When that list is empty, head.nextFree is the tail, so a new partition is taken from
	 * the global chain and linked right after the head. A partition that becomes full leaves the
	 * free list so later calls skip it, and it rejoins in deallocSlot.
	 */
	private MemoryPointer allocSlot(SegmentIndex segment) {
		int headPid = segment.getHeadPartition();
		int tailPid = segment.getTailPartition();
		if (headPid == NULL_POINTER && tailPid == NULL_POINTER) {
			initSegementPartitionList(segment);
			headPid = segment.getHeadPartition();
			tailPid = segment.getTailPartition();
		}
		if (!partitions[headPid].isFull()) {
			return partitions[headPid].allocSlot();
		}
		if (!partitions[tailPid].isFull()) {
			return partitions[tailPid].allocSlot();
		}
		
		int pid = partitions[headPid].getNextFree();
		if (pid == tailPid) {
			pid = allocPartition(segment);
			insertEmptyPartitionToSegmentList(segment, pid);
			
			MemoryPointer ret = partitions[pid].allocSlot();
			if (partitions[pid].isFull()) {
				removeFromFreeList(segment, pid);
			}
			return ret;
		} else {
			if (!partitions[pid].isFull()) {
				MemoryPointer ret = partitions[pid].allocSlot();
				if (partitions[pid].isFull()) {
					removeFromFreeList(segment, pid);
				}
				return ret;
			} else {
				// Reached only when head.nextFree names a middle partition that is full.
				return null;
			}
		}
	}

	/**
	 * Links pid directly after the head in both lists, so the free list runs head, new partition,
	 * older ones, tail.
	 */
	private void insertEmptyPartitionToSegmentList(SegmentIndex segment, int pid) {
		int headPid = segment.getHeadPartition();
		int tailPid = segment.getTailPartition();
		if (headPid == NULL_POINTER && tailPid == NULL_POINTER) {
			initSegementPartitionList(segment);
		}
		
		//free list
		partitions[pid].setNextFree(partitions[headPid].getNextFree());
		partitions[headPid].setNextFree(pid);
		
		//partition list
		partitions[pid].setNextPartition(partitions[headPid].getNextPartition());
		partitions[headPid].setNextPartition(pid);
		
		//free list
		partitions[partitions[pid].getNextFree()].setPrevFree(pid);
		partitions[pid].setPrevFree(headPid);
		
		//partition list
		partitions[partitions[pid].getNextPartition()].setPrevPartition(pid);
		partitions[pid].setPrevPartition(headPid);
		
	}

	/**
	 * Pops the first partition off the global chain and formats its slots for the segment's slot
	 * size. When the chain is empty it throws RuntimeException rather than returning NULL_POINTER.
	 */
	private int allocPartition(SegmentIndex segment) {
		int ret = info.getGlobalFree();
		if (ret == NULL_POINTER) throw new RuntimeException("out of memory");
		int next = partitions[ret].getNextFree();
		info.setGlobalFree(next);
		numFree--;
		
		partitions[ret].setSegmentIndex(segment.getSegmentIndex());
		partitions[ret].setPrevFree(NULL_POINTER);
		partitions[ret].setNextFree(NULL_POINTER);
		partitions[ret].initFreeSlot(segment.getSlotSize());
		partitions[ret].setUsedBit(1);
		return ret;
	}
	
	/**
	 * Encodes value with the given serializer, or with Java object serialization when serializer
	 * is null, and stores the bytes in a slot of the smallest segment that fits them. For 100
	 * bytes it uses a 128-byte slot. It returns null when the data exceeds 65000 bytes or no slot
	 * is found.
	 */
	public MemoryPointer putObject(Serializer serializer, Object value) throws IOException, InvalidParameterException {
		MemoryPointer ptr = null;
		if (serializer != null) {
			Object obj = value;
			byte[] data = serializer.serialize(obj);
			uaLog.info("data size = %d", data.length);
			ptr = allocSlot(data.length);
			if (ptr != null) {
				ptr.putData(data);
			}
		} else {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(value);
			byte data[] = outputStream.toByteArray();
			uaLog.info("data size = %d", data.length);
			ptr = allocSlot(data.length);
			if (ptr != null) {
				ptr.putData(data);
			}
		}
		return ptr;
	}
	
	public MemoryPointer putObject(Object value) throws IOException, InvalidParameterException {
	    	return putObject(null, value);
	}

	/**
	 * Releases the slot behind ptr. A middle partition that becomes empty goes back to the global
	 * chain, while head and tail partitions stay with the segment even when empty. ptr.slot is set
	 * to null in every case, so getObject(serializer) on this pointer then returns null.
	 */
	public void deallocSlot(MemoryPointer ptr) {
		// a partition with used bit 0 is already free
		if (partitions[ptr.pid].getUsedBit() != 0) {
			// segment index tells which segment the partition belongs to.
			SegmentIndex segment = info.getSegmentByIndex(partitions[ptr.pid].getSegmentIndex());
			// a full middle partition rejoins the free list; head and tail are its ends, never on it
			if (partitions[ptr.pid].isFull() && ptr.pid != segment.getHeadPartition() && ptr.pid != segment.getTailPartition()) {
				// The partition left the free list when it filled, so it must rejoin before its
				// slot is released.
				insertToFreeList(segment, ptr.pid);
			}
			partitions[ptr.pid].deallocSlot(ptr.sid);
			
			if (partitions[ptr.pid].isEmpty() && ptr.pid != segment.getHeadPartition() && ptr.pid != segment.getTailPartition()) {
				// The partition must be off both lists before freePartition reuses its link fields
				// for the global chain.
				removeFromList(ptr.pid);
				freePartition(ptr.pid);
			} 
		}
		ptr.slot = null;
	}

	/**
	 * Unlinks a middle partition from both segment lists. Its neighbours are never NULL_POINTER
	 * because the head and tail always bracket it, and a non-full middle partition is on the free
	 * list.
	 */
	private void removeFromList(int pid) {
		int next = partitions[pid].getNextPartition();
		int prev = partitions[pid].getPrevPartition();
		partitions[prev].setNextPartition(next);
		partitions[next].setPrevPartition(prev);
		partitions[pid].setNextPartition(NULL_POINTER);
		partitions[pid].setPrevPartition(NULL_POINTER);
		
		next = partitions[pid].getNextFree();
		prev = partitions[pid].getPrevFree();
		partitions[prev].setNextFree(next);
		partitions[next].setPrevFree(prev);
		partitions[pid].setNextFree(NULL_POINTER);
		partitions[pid].setPrevFree(NULL_POINTER);
	}

	/**
	 * Only the free list changes; the partition stays in the segment's partition list.
	 */
	private void removeFromFreeList(SegmentIndex segment, int pid) {
		int next = partitions[pid].getNextFree();
		int prev = partitions[pid].getPrevFree();
		partitions[prev].setNextFree(next);
		partitions[next].setPrevFree(prev);
		partitions[pid].setNextFree(NULL_POINTER);
		partitions[pid].setPrevFree(NULL_POINTER);
	}

	/**
	 * Inserts pid right after the head on the segment free list.
	 */
	private void insertToFreeList(SegmentIndex segment, int pid) {
		int headPid = segment.getHeadPartition();
		partitions[pid].setNextFree(partitions[headPid].getNextFree());
		partitions[partitions[headPid].getNextFree()].setPrevFree(pid);
		partitions[pid].setPrevFree(headPid);
		partitions[headPid].setNextFree(pid);
	}
	
	/**
	 * numFree counts the partitions currently on the global chain.
	 */
	public String getMemoryInfoStr() {
		StringBuffer buf = new StringBuffer();
		PropertyTableFormatter table = new PropertyTableFormatter(2);
		table.addValue("total size", this.totalSize);
		table.addValue("num partition", this.numPartition);
		table.addValue("num free", this.numFree);
		buf.append(table.toString());
		return buf.toString();
	}
}
