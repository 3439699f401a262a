/*
 * Holds the partition number, slot number and slot view that identify one allocation, and passes
 * reads and writes on to that slot.
 */
package com.norvilix.memory;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.io.IOException;

// handle to an allocated slot
public class MemoryPointer {
	int pid;
	int sid;
	MemorySlot slot;
	public MemoryPointer(int pid, int sid, MemorySlot slot) {
		this.pid = pid;
		this.sid = sid;
		this.slot = slot;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MemoryPointer) {
			if (((MemoryPointer) obj).pid == pid && ((MemoryPointer) obj).sid == sid ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches equals, which compares only pid and sid. For example, pid 3 and sid 12 give 30012.
	 */
	@Override
	public int hashCode() {
		return pid*10000 + sid;
	}

	public Object getObject() throws IOException, ClassNotFoundException {
		return slot.getObject();
	}

	/**
	 * Returns null once deallocSlot has cleared slot.
	 */
	public Object getObject(Serializer serializer) throws IOException, ClassNotFoundException {
		if(slot != null)
			return slot.getObject(serializer);
		else
			return null;
	}
	
	public void putData(byte[] data) throws InvalidParameterException {
		slot.putData(data);
	}

}
