package com.norvilix.ualib.syslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MessageParameterTest {

	/** OCTET (0x17) has the int bit set too: it must still read back as bytes, not as an int. */
	@Test
	public void octetParametersReadBackAsBytes() throws Exception {
		byte[] octet = { 1, 2, 3 };
		MML_Message mml = new MML_Message(1, 0);
		mml.setOctet(0, octet);
		mml.setInt(1, 5);
		ByteBuffer buf = ByteBuffer.allocate(30000);
		mml.toBytes(buf);
		buf.flip();
		MML_Message decoded = new MML_Message(buf);
		assertArrayEquals(octet, decoded.getOctet(0));
		assertArrayEquals(octet, (byte[]) decoded.getObject(0));
		assertEquals(5, decoded.getInt(1));

		DBIF_Message dbif = new DBIF_Message(2);
		dbif.setOctet(0, octet);
		dbif.setInt(1, 5);
		assertArrayEquals(octet, (byte[]) dbif.getObject(0));
		assertEquals(5, dbif.getObject(1));
	}
}
