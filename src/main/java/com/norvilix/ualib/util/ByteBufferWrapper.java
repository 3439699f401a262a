/*
 * Presents a window of a shared java.nio.ByteBuffer as a UaByteBuffer with its own position,
 * limit, capacity and mark, all counted from a start offset inside the backing buffer. Relative
 * reads and writes check this window's limit through the nextGetIndex and nextPutIndex helpers,
 * advance pos, then map the index with ix() and use the backing buffer's absolute accessors. Bulk
 * transfers instead move the backing buffer's own position before copying, so that position is
 * state shared by every wrapper on the same buffer. Indexed (long) accessors add the offset
 * directly and are bounded only by the backing buffer, and byte order lives on the backing buffer.
 */
package com.norvilix.ualib.util;

import com.norvilix.ualib.exceptions.NotImplemented;
import com.norvilix.ualib.syslib.uaLog;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.InvalidMarkException;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class ByteBufferWrapper implements UaByteBuffer
{
	/**
	 * Shared by every wrapper that duplicate, slice and subBuffer create from this one; only its
	 * position is moved here, by bulk transfers and string reads.
	 */
	ByteBuffer buffer;

	/**
	 * Index in buffer that this view's index 0 maps to; pos, lim, cap and mark are all relative to
	 * it.
	 */
	int offset	= 0;
	/**
	 * -1 means no mark is set, and reset() throws while it is negative.
	 */
	int mark		= -1;
	int pos		= 0;
	int lim		= 0;
	int cap		= 0;
	
	public ByteBufferWrapper(ByteBuffer buffer)
	{
		this.buffer = buffer;
		// The window starts at backing index 0 with pos 0, whatever the backing buffer's own
		// position is.
		this.lim = buffer.limit();
		this.cap = buffer.capacity();
	}
	
	public ByteBufferWrapper(ByteBuffer buffer, int startPos)
	{
		this.buffer = buffer;
		this.offset = startPos;
		// Limit and capacity are what lies past startPos: a 100-byte buffer at limit 100 with
		// startPos 20 gives lim = cap = 80.
		this.lim = buffer.limit() - offset;
		this.cap = buffer.capacity() - offset;
	}
	
	public ByteBufferWrapper(ByteBuffer buffer, int startPos, int limit)
	{
		this.buffer = buffer;
		this.offset = startPos;
		// Here limit is a length from startPos, not an absolute index, and becomes both capacity
		// and limit without being checked against the backing buffer.
		this.cap = limit;
		this.lim = limit;
	}
	
	@Override
	public long arrayOffset()
	{
		// The window offset is not added, so for a heap buffer element i of this view is
		// array()[arrayOffset() + offset + i].
		return buffer.arrayOffset();
	}

	@Override
	public boolean hasArray()
	{
		return buffer.hasArray();
	}

	@Override
	public boolean isDirect()
	{
		return buffer.isDirect();
	}

	@Override
	public boolean isReadOnly()
	{
		return buffer.isReadOnly();
	}

	@Override
	public final byte[] array()
	{
		// Returns the whole backing array, not just this window.
		return buffer.array();
	}
	@Override
	public CharBuffer asCharBuffer()
	{
		// Views made by the asXxxBuffer methods start at the backing buffer's own position, not at
		// offset + pos.
		return buffer.asCharBuffer();
	}

	@Override
	public DoubleBuffer asDoubleBuffer()
	{
		return buffer.asDoubleBuffer();
	}

	@Override
	public FloatBuffer asFloatBuffer()
	{
		return buffer.asFloatBuffer();
	}

	@Override
	public IntBuffer asIntBuffer()
	{
		return buffer.asIntBuffer();
	}

	@Override
	public LongBuffer asLongBuffer()
	{
		return buffer.asLongBuffer();
	}

	@Override
	public ByteBuffer asReadOnlyBuffer()
	{
		return buffer.asReadOnlyBuffer();
	}

	@Override
	public ShortBuffer asShortBuffer()
	{
		return buffer.asShortBuffer();
	}

	@Override
	public final long capacity()
	{
		return cap;
	}

	@Override
	public final UaByteBuffer clear()
	{
		this.pos = 0;
		this.lim = cap;
		mark = -1;
		return this;
	}

	@Override
	public UaByteBuffer compact()
	{
		return this;
	}

	@Override
	public int compareTo(ByteBuffer that)
	{
		throw new NotImplemented("not implemented");
	}

	@Override
	public UaByteBuffer duplicate()
	{
		// The copy shares bytes and offset but not cursor state: pos is 0, mark is unset, and lim
		// and cap are recomputed from the backing buffer, so a lim set by flip or limit() is not
		// carried over.
		return new ByteBufferWrapper(buffer, offset);
	}

	@Override
	public final UaByteBuffer flip()
	{
		// After writing n bytes from 0, this sets lim = n and pos = 0 so the same n bytes can be
		// read back.
		mark = -1;
		lim = pos;
		pos = 0;
		return this;
	}
	
	private int nextGetIndex()
	{
		// pos advances only after the check passes, so a failed read leaves the cursor where it
		// was.
		if (pos >= lim)
			throw new BufferUnderflowException();
		return pos++;
	}

	private int nextGetIndex(int nb)
	{
		// Comparing lim - pos avoids int overflow of pos + nb; with pos 6, lim 10 and nb 4 it
		// returns 6 and leaves pos at 10.
		if (lim - pos < nb)
			throw new BufferUnderflowException();
		int p = pos;
		pos += nb;
		return p;
	}

	private int nextPutIndex()
	{
		// Same rule as the read side, reported as BufferOverflowException.
		if (pos >= lim)
			throw new BufferOverflowException();
		return pos++;
	}

	private int nextPutIndex(int nb)
	{
		if (lim - pos < nb)
			throw new BufferOverflowException();
		int p = pos;
		pos += nb;
		return p;
	}
	
	private int ix( int i)
	{
		// Maps a view index to the backing buffer: offset 16 and pos 4 give index 20.
		return i + offset;
	}


	@Override
	public byte get()
	{
		return buffer.get(ix(nextGetIndex()));
	}

	@Override
	public UaByteBuffer get(byte[] dst, int offset, int length)
	{
		// pos is checked and advanced before the copy; the parameter offset is the start in dst
		// and shadows the field, which ix() still uses.
		buffer.position(ix(nextGetIndex(length)));
		buffer.get(dst, offset, length);
		return this;
	}

	@Override
	public UaByteBuffer get(byte[] dst)
	{
		buffer.position(ix(nextGetIndex(dst.length)));
		buffer.get(dst);
		return this;
	}
	
	@Override
	public byte get(long index)
	{
		try {
			// The index is not checked against lim; only the backing buffer's bounds apply, and a
			// failure is logged with this view's limit and rethrown.
			return buffer.get((int)(index + offset));
		}
		catch(IndexOutOfBoundsException e)
		{
			uaLog.major("index = %s , limit = %s", index, limit());
			throw e;
		}
	}

	@Override
	public char getChar()
	{
		// Multi-byte values use the backing buffer's byte order, set through order().
		return buffer.getChar(ix(nextGetIndex(2)));
	}

	@Override
	public char getChar(long index)
	{
		return buffer.getChar((int)(index + offset));
	}

	@Override
	public double getDouble()
	{
		return buffer.getDouble(ix(nextGetIndex(8)));
	}

	@Override
	public double getDouble(long index)
	{
		return buffer.getDouble((int)(index + offset));
	}

	@Override
	public float getFloat()
	{
		return buffer.getFloat(ix(nextGetIndex(4)));
	}

	@Override
	public float getFloat(long index)
	{
		return buffer.getFloat((int)(index + offset));
	}

	@Override
	public int getInt()
	{
		return buffer.getInt(ix((nextGetIndex(4))));
	}
	@Override
	public int getInt(long index)
	{
		try {
			return buffer.getInt((int)(index + offset));
		}
		catch (RuntimeException e) {
			// Any runtime failure, not only out-of-bounds, is logged at info level and rethrown
			// unchanged.
			uaLog.info("index = %d, limit = %d", index, limit());
			throw e;
		}
	}

	@Override
	public long getLong()
	{
		return buffer.getLong(ix(nextGetIndex(8)));
	}

	@Override
	public long getLong(long index)
	{
		return buffer.getLong((int)(index + offset));
	}

	@Override
	public short getShort()
	{
		return buffer.getShort(ix(nextGetIndex(2)));
	}

	@Override
	public short getShort(long index)
	{
		return buffer.getShort((int)(index + offset));
	}

	@Override
	public final boolean hasRemaining()
	{
		if (pos < lim) return true;
		return false;
	}

	@Override
	public final long limit()
	{
		return lim;
	}

	@Override
	public final UaByteBuffer limit(long newLimit)
	{
		// Accepts 0 to cap inclusive; pos and mark are left as they are.
		if (newLimit <= cap && newLimit >= 0)
		{
			lim = (int)newLimit;
			return this;
		}
		throw new IllegalArgumentException();
	}
	
	@Override
	public final UaByteBuffer mark()
	{
		mark = pos;
		return this;
	}

	@Override
	public final ByteOrder order()
	{
		return buffer.order();
	}

	@Override
	public final UaByteBuffer order(ByteOrder bo)
	{
		// Changes the shared backing buffer, so every wrapper on it sees the new order.
		buffer.order(bo);
		return this;
	}

	@Override
	public final long position()
	{
		return pos;
	}

	@Override
	public final UaByteBuffer position(long newPosition)
	{
		// Accepts 0 to lim inclusive; the mark is kept even if it now lies past pos.
		if (newPosition <= lim && newPosition >= 0)
		{
			pos = (int)newPosition;
			return this;
		}
		throw new IllegalArgumentException("new pos = " + newPosition + " lim = " + lim);
	}
	
	@Override
	public UaByteBuffer put(byte b)
	{
		buffer.put(ix(nextPutIndex()), b);
		return this;
	}

	@Override
	public UaByteBuffer put(byte[] src, int offset, int length)
	{
		// As in the bulk get, the window check and pos advance happen before the backing position
		// is moved and the bytes copied.
		buffer.position(ix(nextPutIndex(length)));
		buffer.put(src, offset, length);
		return this;
	}

	@Override
	public final UaByteBuffer put(byte[] src)
	{
		buffer.position(ix(nextPutIndex(src.length)));
		buffer.put(src);
		return this;
	}

	@Override
	public UaByteBuffer put(ByteBuffer src)
	{
		// All remaining bytes of src must fit, and src's position advances past the bytes copied.
		buffer.position(ix(nextPutIndex(src.remaining())));
		buffer.put(src);
		return this;
	}

	@Override
	public UaByteBuffer put(long index, byte b)
	{
		// Indexed writes ignore pos and lim; only the backing buffer's bounds apply.
		buffer.put((int)(index + offset), b);
		return this;
	}

	@Override
	public UaByteBuffer putChar(char value)
	{
		buffer.putChar(ix(nextPutIndex(2)), value);
		return this;
	}

	@Override
	public UaByteBuffer putChar(long index, char value)
	{
		buffer.putChar((int)(index + offset), value);
		return this;
	}

	@Override
	public UaByteBuffer putDouble(double value)
	{
		buffer.putDouble(ix(nextPutIndex(8)), value);
		return this;
	}

	@Override
	public UaByteBuffer putDouble(long index, double value)
	{
		buffer.putDouble((int)(index + offset), value);
		return this;
	}

	@Override
	public UaByteBuffer putFloat(float value)
	{
		buffer.putFloat(ix(nextPutIndex(4)), value);
		return this;
	}

	@Override
	public UaByteBuffer putFloat(long index, float value)
	{
		buffer.putFloat((int)(index + offset), value);
		return this;
	}

	@Override
	public UaByteBuffer putInt(long index, int value)
	{
		buffer.putInt((int)(index + offset), value);
		return this;
	}

	@Override
	public UaByteBuffer putInt(int value)
	{
		buffer.putInt(ix(nextPutIndex(4)), value);
		return this;
	}

	@Override
	public UaByteBuffer putLong(long index, long value)
	{
		buffer.putLong((int)(index + offset), value);
		return this;
	}

	@Override
	public UaByteBuffer putLong(long value)
	{
		buffer.putLong(ix(nextPutIndex(8)), value);
		return this;
	}

	@Override
	public UaByteBuffer putShort(long index, short value)
	{
		buffer.putShort((int)(index + offset), value);
		return this;
	}

	@Override
	public UaByteBuffer putShort(short value)
	{
		buffer.putShort(ix(nextPutIndex(2)), value);
		return this;
	}

	@Override
	public final long remaining()
	{
		return lim - pos;
	}

	@Override
	public final UaByteBuffer reset()
	{
		// The mark is consumed, so a second reset() without a new mark() throws.
		if (mark < 0) throw new InvalidMarkException();
		pos = mark;
		mark = -1;
		return this;
	}
	
	@Override
	public final UaByteBuffer rewind()
	{
		this.pos = 0;
		mark = -1;
		return this;
	}

	@Override
	public UaByteBuffer slice()
	{
		// The slice begins at this view's pos; its pos is 0 and its lim and cap run to the backing
		// buffer's limit and capacity, not to this view's lim.
		return new ByteBufferWrapper(buffer, offset + pos);
	}

	@Override
	public String getStringNullTermFixedLength(int maxLength)
	{
		// Reads at most min(maxLength, remaining) bytes and consumes the first zero byte: with
		// maxLength 8 and 'a','b',0 ahead, pos moves 3 and "ab" is returned.
		int r = lim - pos;
		int min = (maxLength < r) ? maxLength : r;
		byte[] data = new byte[min];
		for (int i=0;i<min;i++)
		{
			data[i] = buffer.get(ix(pos++));
			if (data[i] == 0)
				return new String(data, 0, i);
		}
		// With no zero found, all min bytes are returned, decoded with the platform default
		// charset like every string read here.
		return new String(data);
	}
	
	@Override
	public String getStringNullTerm()
	{
		// The local pos shadows the field; the first pass scans through the terminator with get(),
		// then the code rewinds and copies lastPos - pos - 1 bytes, dropping the zero.
		long pos = position();
		while (remaining()>0 && get() != (byte)0);
		long lastPos = position();
		byte[] data = new byte[(int) (lastPos-pos-1)];
		position(pos);
		get(data);
		get();		// skip null byte

		return new String(data);
	}
	
	@Override
	public String getStringNullTerm(long idx)
	{
		// Same two passes starting at idx, with the caller's position saved and restored; idx must
		// lie in 0 to lim or position() throws.
		long bk = position();
		position((int)idx);
		while (remaining()>0 && get() != (byte)0);
		long lastPos = position();
		byte[] data = new byte[(int) (lastPos-idx-1)];
		position((int)idx);
		get(data);
		get();		// skip null byte
		
		position(bk);
		return new String(data);
	}
	
	@Override
	public String getStringNotNullTerm(int maxLength)
	{
		byte[] data = new byte[maxLength];
		// Reads from the backing buffer's own position, left by the last bulk transfer or indexed
		// string read, and leaves pos unchanged.
		buffer.get(data, 0, maxLength);
		return new String(data);
	}
	
	@Override
	public String getStringNotNullTerm(long idx, int maxLength)
	{
		byte[] data = new byte[maxLength];
		// Moves the backing position to view index idx and copies maxLength bytes; pos is
		// untouched and lim is not consulted.
		buffer.position((int) idx + offset);
		buffer.get(data, 0, maxLength);
		return new String(data);
	}
	
	@Override
	public String getStringNullTermFixedLength(long idx, int maxLength)
	{
		// Reads at most min(maxLength, lim - idx) bytes from idx, stopping at a zero, and moves no
		// cursor.
		int r = lim - (int)idx;
		int min = (maxLength < r) ? maxLength : r;
		byte[] data = new byte[min];
		int startPos = (int) idx + offset;
		for (int i=0;i<min;i++)
		{
			data[i] = buffer.get(startPos + i);
			if (data[i] == 0)
				return new String(data, 0, i);
		}
		return new String(data);
	}
	@Override
	public void putStringNullTerm(long index, String value) 
	{
		// Writes the bytes plus a zero through checked relative puts and then restores pos; "ab"
		// fills index to index + 2.
		long curr = position();
		position(index);
		put(value.getBytes());
		put((byte)0);
		position(curr);
	}
	
	@Override
	public void putStringNullTerm(String value) {
		put(value.getBytes());
		put((byte)0);
	}
	@Override
	public UaByteBuffer bzero(int size)
	{
		// Each zero is a separate checked put, so an overflow partway leaves the earlier zeros
		// written and pos past them.
		for (int i=0;i<size;i++)
			put((byte)0);
		return this;
	}
	
	@Override
	public UaByteBuffer bzero(long position, int size)
	{
		// The whole span is checked against lim before any byte is written; on success the
		// caller's pos is restored.
		byte[] zero = new byte[size];
		Arrays.fill(zero, (byte)0);
		long ret = position();
		position(position);
		put(zero);
		position(ret);

		return this;
	}
	
	@Override
	public UaByteBuffer subBuffer(long offset, long limit)
	{
		// offset is relative to this view and limit is a length: with this.offset 10, subBuffer(4,
		// 6) covers backing indices 14 to 19, and neither argument is checked against this view's
		// limit.
		return new ByteBufferWrapper(buffer, (int)offset + this.offset, (int)limit);
	}
}
