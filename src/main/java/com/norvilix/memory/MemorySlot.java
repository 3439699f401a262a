/*
 * Reads and writes one slot's bytes. putData stores a byte array from offset 4 and records its
 * length at offset 0. getObject reads that many bytes back and decodes them with a serializer or
 * with Java object serialization. getObject trusts the length in the header, so a slot must have
 * had putData before it is read.
 */
package com.norvilix.memory;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

class MemorySlot {
	// bytes 0~3 hold the used bit, or the data size once data is put
	// bytes 4~7 hold the next free slot while the slot is free; data starts there too
	ByteBuffer buf;
	public MemorySlot(ByteBuffer buf) {
		this.buf = buf;
	}

	final static int next_free_slot = 4;
	final static int slot_start = 4;
	
	final static int used_bit = 0;
	final static int data_size = 0;

	public void setNextFreeSlot(int value) {
		buf.putInt(next_free_slot, value);
	}

	public void setUsedBit(int value) {
		buf.putInt(used_bit, value);
	}

	public int getNextFreeSlot() {
		return buf.getInt(next_free_slot);
	}


	public Object getObject() throws IOException, ClassNotFoundException {
		return getObject(null);
	}

	public Object getObject(Serializer serializer) throws IOException, ClassNotFoundException {
		if (serializer != null ) {
			int dataSize = getDataSize();
			// The bytes start at offset 4, right after the length header.
			byte[] bytes = new byte[getDataSize()];
			buf.position(slot_start);
			buf.get(bytes, 0, dataSize);
			Object obj = serializer.deserialize(bytes);
			return obj;
		} else {
			int dataSize = getDataSize();
			byte[] bytes = new byte[getDataSize()];
			buf.position(slot_start);
			buf.get(bytes, 0, dataSize);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
			try {
				return objectInputStream.readObject();
			} finally {
				objectInputStream.close();
			}
		}
	}
	


	private int getDataSize() {
		return buf.getInt(data_size);
	}

	public void putData(byte[] data) throws InvalidParameterException {
		buf.position(slot_start);
		// remaining is the segment's slot size, because the view's limit is the slot size plus 4.
		// For a 128-byte slot, data of 129 bytes or more throws.
		if (buf.remaining() < data.length) {
			throw new InvalidParameterException(StringUtil.sprintf("slot size not enough alloced = %d , data size = %d", buf.remaining(), data.length));
		}
		buf.put(data);
		// The length is written last, and a put that throws happens before any write, so a failed
		// put leaves the header unchanged.
		setDataSize(data.length);
	}

	private void setDataSize(int length) {
		buf.putInt(data_size, length);
	}

	public int getUsedBit() {
		return buf.getInt(used_bit);
	}
	
}
