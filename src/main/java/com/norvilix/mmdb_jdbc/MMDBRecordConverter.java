/*
 * Decodes one column of a raw record byte array into a Java value, using the type code, offset and
 * size held in an MMDBColumnDesc. The DB_TYPE constants are the codes getObject switches on.
 * Numeric fields are read big-endian through ByteBuffer, strings as NUL-terminated EUC-KR text,
 * and types with no decoding branch yield null.
 */
package com.norvilix.mmdb_jdbc;

import com.norvilix.ualib.syslib.NativeSizeOf;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class MMDBRecordConverter {
	 /**
	  * Type codes compared against MMDBColumnDesc.type in getObject.
	  */
	 public static final int DB_TYPE_CHAR = 0;            
	 public static final int DB_TYPE_INTEGER = 1;         
	 public static final int DB_TYPE_UNSIGNED_INTEGER = 2;
	 public static final int DB_TYPE_STRING = 3;          
	 public static final int DB_TYPE_SHORT = 4;           
	 public static final int DB_TYPE_DATE = 5;            
	 public static final int DB_TYPE_ADDR = 6;            
	 public static final int DB_TYPE_INT_ARRAY = 7;       
	 public static final int DB_TYPE_UINT_ARRAY = 8;      
	 public static final int DB_TYPE_SHORT_ARRAY = 9;     
	 public static final int DB_TYPE_USHORT = 10;         
	 public static final int DB_TYPE_UCHAR = 11;          
	 public static final int DB_TYPE_LONG = 12;           
	 public static final int DB_TYPE_ULONG = 13;          
	 public static final int DB_TYPE_LONG_ARRAY = 14;     
	 public static final int DB_TYPE_SEQ = 15;            
	 public static final int DB_TYPE_TID = 16;            
	 public static final int DB_TYPE_DEC2BCD = 17;        
	 public static final int DB_TYPE_NBCD = 18;           
	 public static final int DB_TYPE_UBCD = 19;           
	 public static final int DB_TYPE_USER = 20;           
	
	 public static final int DB_TYPE_CARDID = 21;         
	 public static final int DB_TYPE_SERIALNO = 22;       
	 public static final int DB_TYPE_CARDTYPE = 23;       
	 public static final int DB_TYPE_HEX = 24;            
	 public static final int DB_TYPE_VSTRING = 25;        
	 public static final int DB_TYPE_REF = 26;
	 public static final int DB_TYPE_USER_ARRAY = 27;
	

	/**
	 * Returns null for any type without a branch below, including unknown codes; data must hold at
	 * least offset+size bytes or the copy and buffer reads throw IndexOutOfBoundsException.
	 */
	public static Object getObject(MMDBColumnDesc desc, byte[] data) {
		ByteBuffer buf = null;
		switch (desc.type) {
		case DB_TYPE_CHAR:
		case DB_TYPE_UCHAR:
			// A one-byte char is returned as a signed short, so byte 0xFF yields -1; longer char
			// columns are copied out as raw bytes.
			if (desc.size == 1)
				return (short)data[desc.offset];
			else {
				byte[] ret = new byte[desc.size];
				System.arraycopy(data, desc.offset, ret, 0, desc.size);
				return ret;
			}
		case DB_TYPE_INTEGER:
		case DB_TYPE_UNSIGNED_INTEGER:			
			// wrap positions the buffer at the column offset and getInt reads four big-endian
			// bytes, so 00 00 01 02 gives 258; unsigned values above 2147483647 come back
			// negative.
			buf = ByteBuffer.wrap(data, desc.offset, desc.size);
			return buf.getInt();
		case DB_TYPE_STRING:
			// string ends at the first NUL byte or at the column size
			int length = desc.size;
			// With size 8 and bytes 'ab' followed by NUL, length becomes 2; with no NUL, all 8
			// bytes are decoded.
			for (int i=desc.offset; i<desc.offset+desc.size; i++) {
				if (data[i] == '\0') {
					length = i - desc.offset;
					break;
				}
			}
			{
				String ret = null;
				try {
					// Falls back to the platform default charset if EUC-KR is unavailable.
					ret = new String(data, desc.offset, length, "euc-kr");
				} catch (UnsupportedEncodingException e) {
					ret = new String(data, desc.offset, length);
				}
				return ret;
			}
		case DB_TYPE_SHORT:
		case DB_TYPE_USHORT:
			buf = ByteBuffer.wrap(data, desc.offset, desc.size);
			return buf.getShort();
		case DB_TYPE_INT_ARRAY:
		case DB_TYPE_UINT_ARRAY:			
			buf = ByteBuffer.wrap(data, desc.offset, desc.size);
			// Element count is size/4 rounded down, so a 10-byte column gives two ints and its
			// last two bytes are ignored.
			int[] ret = new int[desc.size/4];
			for (int i=0; i<ret.length; i++) {
				ret[i] = buf.getInt();
			}
			return ret;
		case DB_TYPE_SHORT_ARRAY:
			buf = ByteBuffer.wrap(data, desc.offset, desc.size);
			short[] ret2 = new short[desc.size/2];
			for (int i=0; i<ret2.length; i++) {
				ret2[i] = buf.getShort();
			}
			return ret2;
		case DB_TYPE_LONG:
		case DB_TYPE_ULONG:
		case DB_TYPE_SEQ:
			buf = ByteBuffer.wrap(data, desc.offset, desc.size);
			// Only an 8-byte column is read as a long; any other size reads four bytes and returns
			// an Integer, not a Long.
			if (desc.size == 8)
				return buf.getLong();
			else
				return buf.getInt();		
		case DB_TYPE_LONG_ARRAY:
			buf = ByteBuffer.wrap(data, desc.offset, desc.size);
			// Element width follows the native long size, so a 32-byte column gives four longs
			// when that size is 8 and eight int-read values when it is 4.
			long[] retlongarr = new long[desc.size/NativeSizeOf.nativeSizeOfLong()];
			for (int i=0; i<retlongarr.length; i++) {
				if (NativeSizeOf.nativeSizeOfLong() == 8)
					retlongarr[i] = buf.getLong();
				else
					retlongarr[i] = buf.getInt();
			}
			return retlongarr;
		case DB_TYPE_DATE:
		case DB_TYPE_DEC2BCD:
		case DB_TYPE_NBCD:
		case DB_TYPE_UBCD:
		case DB_TYPE_USER:
		case DB_TYPE_CARDID:
		case DB_TYPE_SERIALNO:
		case DB_TYPE_CARDTYPE:
		case DB_TYPE_HEX:
		case DB_TYPE_VSTRING:
		case DB_TYPE_REF:
		case DB_TYPE_USER_ARRAY:
		case DB_TYPE_ADDR:
			// These types have no decoding and fall through to the null return.
			break;
		}
		
		return null;
	}
}
