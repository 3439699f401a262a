/*
 * Declares a byte buffer whose method names follow java.nio.ByteBuffer, but whose positions,
 * limits, capacity and absolute indices are long, with extra string read/write and zero-fill
 * calls. Most mutators and relative or absolute puts return UaByteBuffer, so calls can be chained.
 * The view methods, such as asIntBuffer and asReadOnlyBuffer, return plain java.nio types rather
 * than UaByteBuffer.
 */
package com.norvilix.ualib.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public interface UaByteBuffer
{
    /**
     * Offsets and indices into the buffer are long, while offsets and lengths into caller byte[]
     * arrays and string lengths stay int.
     */
    long arrayOffset();

    boolean hasArray();

    boolean isDirect();

    boolean isReadOnly();

    byte[] array();

    CharBuffer asCharBuffer();

    DoubleBuffer asDoubleBuffer();

    FloatBuffer asFloatBuffer();

    IntBuffer asIntBuffer();

    LongBuffer asLongBuffer();

    ByteBuffer asReadOnlyBuffer();

    ShortBuffer asShortBuffer();

    long capacity();

    UaByteBuffer clear();

    UaByteBuffer compact();

    /**
     * Compares against a java.nio.ByteBuffer rather than another UaByteBuffer.
     */
    int compareTo(ByteBuffer that);

    UaByteBuffer duplicate();

    UaByteBuffer flip();

    byte get();

    UaByteBuffer get(byte[] dst, int offset, int length);

    UaByteBuffer get(byte[] dst);

    byte get(long index);

    char getChar();

    char getChar(long index);

    double getDouble();

    double getDouble(long index);

    float getFloat();

    float getFloat(long index);

    int getInt();

    int getInt(long index);

    long getLong();

    long getLong(long index);

    short getShort();

    short getShort(long index);

    @Override
    int hashCode();

    boolean hasRemaining();

    long limit();

    UaByteBuffer limit(long newLimit);

    UaByteBuffer mark();

    ByteOrder order();

    /**
     * Unlike the no-argument order(), this overload returns UaByteBuffer, so a byte order can be
     * set inside a chain of puts.
     */
    UaByteBuffer order(ByteOrder byteOrder);

    long position();

    UaByteBuffer position(long newPosition);

    UaByteBuffer put(byte value);

    UaByteBuffer put(byte[] src, int offset, int length);

    UaByteBuffer put(byte[] src);

    UaByteBuffer put(ByteBuffer src);

    UaByteBuffer put(long index, byte value);

    UaByteBuffer putChar(char value);

    UaByteBuffer putChar(long index, char value);

    UaByteBuffer putDouble(double value);

    UaByteBuffer putDouble(long index, double value);

    UaByteBuffer putFloat(float value);

    UaByteBuffer putFloat(long index, float value);

    UaByteBuffer putInt(long index, int value);

    UaByteBuffer putInt(int value);

    UaByteBuffer putLong(long index, long value);

    UaByteBuffer putLong(long value);

    UaByteBuffer putShort(long index, short value);

    UaByteBuffer putShort(short value);

    long remaining();

    UaByteBuffer reset();

    UaByteBuffer rewind();

    UaByteBuffer slice();

    /**
     * Unlike slice, which takes no arguments, subBuffer takes an explicit long offset and length.
     */
    UaByteBuffer subBuffer(long offset, long length);

    String getStringNullTerm(long index);

    String getStringNullTerm();

    String getStringNullTermFixedLength(int length);

    String getStringNullTermFixedLength(long index, int length);

    String getStringNotNullTerm(int length);

    String getStringNotNullTerm(long index, int length);

    /**
     * bzero pairs a long start index with an int length, so one call zeroes at most an int-sized
     * run.
     */
    UaByteBuffer bzero(int length);

    UaByteBuffer bzero(long index, int length);

    /**
     * Returns void, unlike every other put in this interface, so it ends a call chain.
     */
    void putStringNullTerm(long index, String value);

    void putStringNullTerm(String value);
}
