/*
 * Round-trips the queue message formats through a native-order ByteBuffer. Each test fills a
 * message with setters, writes it with toBytes, flips the buffer and decodes it with the buffer
 * constructor. It then checks types, values and, for the DBIF formats, the exact encoded length.
 * MML messages are also checked for parameter gaps, BCD reading and error replies.
 */
package com.norvilix.ualib.syslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class MessageCodecTest {

	static ByteBuffer buffer() {
		// 30000 bytes is ample for every message encoded below.
		return ByteBuffer.allocate(30000).order(ByteOrder.nativeOrder());
	}

	@Test
	public void mmlMessageRoundTripsIntAndString() throws Exception {
		MML_Message request = new MML_Message(2, 1);
		request.getHeader().msgId = 77;
		request.getHeader().srcQid = 1234;
		request.setInt(0, 42);
		request.setStr(1, "dis-user-info");
		request.setStr(3, "gap above");
		ByteBuffer buf = buffer();
		request.toBytes(buf);
		buf.flip();

		MML_Message decoded = new MML_Message(buf);
		assertEquals(77, decoded.getMsgId());
		// Setting index 3 makes four parameters; the skipped index 2 decodes as TYPE_NULL.
		assertEquals(4, decoded.getNPara());
		assertEquals(UalibQData.TYPE_INT, decoded.getType(0));
		assertEquals(42, decoded.getInt(0));
		// An int parameter reads back as an Integer object and as its decimal text.
		assertEquals(42, decoded.getObject(0));
		assertEquals("42", decoded.getStr(0));
		assertEquals(UalibQData.TYPE_STRING, decoded.getType(1));
		assertEquals("dis-user-info", decoded.getStr(1));
		assertEquals(UalibQData.TYPE_NULL, decoded.getType(2));
		assertEquals("gap above", decoded.getStr(3));
		// (4 parameters - 1 extended) / 2 per row
		assertEquals(1, decoded.getHeader().getUserData());

		MML_Message error = decoded.getErrorResponse(5, "no such user");
		// The error reply is addressed to the request's source queue, 1234, and carries the
		// message text as parameter 0.
		assertEquals(1234, error.getHeader().dstQid);
		assertEquals(5, error.getHeader().getResult());
		assertEquals("no such user", error.getStr(0));
	}

	/** BCD has no setter: an octet parameter is sent and its type byte changed to used BCD (0x15). */
	@Test
	public void mmlMessageReadsBcdAsDigitsNotAsInt() throws Exception {
		MML_Message msg = new MML_Message(2, 0);
		msg.setInt(0, 3);
		msg.setOctet(1, new byte[] { 0x12, 0x34 });
		ByteBuffer buf = buffer();
		msg.toBytes(buf);
		// The mtype field is as wide as a native long, either 8 or 4 bytes.
		int mtypeSize = NativeSizeOf.nativeSizeOfLong() == 8 ? 8 : 4;
		// The offset skips mtype and fixed fields of 36, 8 and MAX_PARA_NUM * 4 bytes; the final
		// +1 picks parameter 1's type byte.
		buf.put(mtypeSize + 36 + 8 + MMIF_Message.MAX_PARA_NUM * 4 + 1, (byte) (UalibQData.PARA_USED | UalibQData.TYPE_BCD));
		buf.flip();
		MML_Message decoded = new MML_Message(buf);
		assertEquals(UalibQData.TYPE_BCD, decoded.getType(1));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, decoded.getOctet(1));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, (byte[]) decoded.getObject(1));
		// Read as a string, BCD shows its bytes as hex digits.
		assertEquals("0x1234", decoded.getStr(1));
		assertEquals(3, decoded.getInt(0));
	}

	@Test
	public void dbifMessagesRoundTripIntStringAndOctet() throws Exception {
		byte[] octet = { 0, 1, (byte) 0xfe, 0x7f };
		DBIF_Message msg = new DBIF_Message(3);
		msg.setInt(0, -7);
		msg.setStr(1, "select 1");
		msg.setOctet(2, octet);
		ByteBuffer buf = buffer();
		msg.toBytes(buf);
		// Fixed areas of 4, 32 * 4 and 32 bytes come first, then "select 1" as 9 bytes (8
		// characters plus one) and the 4 octet bytes.
		assertEquals(4 + 32 * 4 + 32 + 9 + 4, buf.position());
		buf.flip();
		DBIF_Message decoded = new DBIF_Message(buf);
		assertEquals(3, decoded.getNPara());
		assertEquals(-7, decoded.getInt(0));
		assertEquals("select 1", decoded.getStr(1));
		assertEquals("select 1", decoded.getObject(1));
		assertEquals(DBIF_Message.TYPE_OCTET, decoded.getType(2));
		assertArrayEquals(octet, decoded.getOctet(2));
		// OCTET (0x07) has the int bit set too: it must still read back as bytes
		assertArrayEquals(octet, (byte[]) decoded.getObject(2));

		DBIF_MessageCompressed compressed = new DBIF_MessageCompressed(3);
		compressed.setInt(0, 9);
		compressed.setStr(1, "abc");
		compressed.setOctet(2, octet);
		buf = buffer();
		compressed.toBytes(buf);
		// The compressed form sizes its per-parameter areas by the 3 parameters used instead of
		// 32, and "abc" takes 4 bytes.
		assertEquals(4 + 3 * 4 + 3 + 4 + 4, buf.position());
		buf.flip();
		DBIF_MessageCompressed decodedCompressed = new DBIF_MessageCompressed(buf);
		assertEquals(9, decodedCompressed.getInt(0));
		assertEquals("abc", decodedCompressed.getStr(1));
		assertArrayEquals(octet, decodedCompressed.getOctet(2));
	}

	@Test
	public void ualibQMessageBuiltFromTypeEncodes() throws Exception {
		UalibQMessage msg = new UalibQMessage(5, UalibQMessage.UalibQType.DBIF);
		msg.setMsgId(31);
		msg.setInt(0, 100);
		msg.setStr(1, "row");
		ByteBuffer buf = buffer();
		msg.toBytes(buf);
		buf.flip();
		UalibQMessage decoded = new UalibQMessage(buf, UalibQMessage.UalibQType.DBIF);
		assertEquals(5, decoded.getMtype());
		assertEquals(31, decoded.getMsgId());
		assertEquals(100, decoded.getInt(0));
		assertEquals("row", decoded.getStr(1));
		// The same DBIF layout follows a 36-byte header; the last 4 bytes hold "row" plus one.
		assertEquals(36 + 4 + 32 * 4 + 32 + 4, decoded.getHeader().length);
	}
}
