/*
 * Tests BerDecoder against ASN.1 modules parsed once into a shared Asn1World. hex builds input
 * buffers from space-separated hex bytes, and flat strips whitespace from an object's printed form
 * so it can be matched as one string. Decoded values are checked through typed getters and printed
 * text, and unknown types or bad CHOICE alternatives must give null. One test parses an extra
 * module into the shared world before decoding with it.
 */
package com.norvilix.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvilix.asn1.parser.Asn1ParserFactory;
import com.norvilix.ualib.syslib.Environment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Decodes against the sample home's modules (uasys/data/*.asn).
 */
public class BerDecoderTest {

	public static Asn1World world;

	@BeforeClass
	public static void load() throws Exception {
		// Relies on Environment.UASYS_HOME() pointing at a home whose data directory holds these
		// .asn files.
		String dir = Environment.UASYS_HOME() + "/data/";
		world = new Asn1World();
		world.parseAsn1File(new String[] { dir + "decode_test.asn", dir + "x880.asn", dir + "q773.asn", dir + "map3.asn",
				dir + "cs-ds.asn", dir + "camel370.asn", dir + "ktinap.asn", dir + "encdec.asn" });
	}

	public static ByteBuffer hex(String hex) {
		// Splits on runs of whitespace and parses each token as base 16 before the cast, so "FF"
		// becomes 255 and then byte -1.
		String[] bytes = hex.trim().split("\\s+");
		byte[] ret = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++)
			ret[i] = (byte) Integer.parseInt(bytes[i], 16);
		return ByteBuffer.wrap(ret);
	}

	static String flat(Object text) {
		// Every whitespace character goes, including any inside values, so the expected strings in
		// the assertions are written with none.
		return text.toString().replaceAll("\\s", "");
	}

	/** CAP InitialDP: multi-byte tags, SEQUENCE OF, an open type, tagged CHOICEs, ENUMERATED. */
	@Test
	public void decodesInitialDP() {
		// 30 53 is a SEQUENCE whose 0x53 = 83 content bytes are exactly the rest of the 85-byte
		// buffer. 9F 32 is a multi-byte tag: the low five bits of 0x9F are all ones, so the tag
		// number 0x32 = 50 comes in the next byte.
		Asn1Object idp = BerDecoder.decode(world, "InitialDPArg", hex(
				"30 53 80 01 0A 83 05 03 13 21 43 65 85 01 0A 88 01 02 8C 05 04 12 34 56 78"
				+ " AF 0E 30 0C 02 01 01 0A 01 00 A1 04 04 02 CA FE BB 05 80 03 80 90 A3 9C 01 03"
				+ " 9F 32 08 54 10 32 54 76 98 10 32 BF 34 0E 02 01 05 A3 09 80 07 54 F0 10 12 34 AB CD"
				+ " BF 35 03 83 01 11"));
		// 80 01 0A is tag [0], length 1, value 0x0A = 10.
		assertEquals(10, idp.getInt("serviceKey").intValue());
		// The TBCD digits of 54 10 32 ... are read low nibble first, so 54 gives "45" and 10 gives
		// "01".
		assertEquals("4501234567890123", idp.getNBCDString("iMSI"));
		Asn1Object[] extensions = idp.getArray("extensions");
		assertEquals(1, extensions.length);
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE }, extensions[0].getBytes("value"));
		assertEquals(1, extensions[0].getChoice("type").getInt());
		assertEquals("analyzedInformation", idp.getString("eventTypeBCSM"));
		// 9C 01 03 gives value 3: getString returns its name and getInt returns its number.
		assertEquals(3, idp.getInt("eventTypeBCSM").intValue());
		// BB 05 is constructed [27], holding 80 03, which is [0] bearerCap with three bytes.
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x90, (byte) 0xA3 }, idp.getMember("bearerCapability").getBytes("bearerCap"));
		assertEquals(5, idp.getMember("locationInformation").getInt("ageOfLocationInformation").intValue());
		assertEquals("ext-Teleservice", idp.getChoice("ext-basicServiceCode").getName());
		assertFalse(idp.has("calledPartyNumber"));
		String text = flat(idp);
		assertTrue(text, text.contains("bearerCapabilitybearerCap:'8090A3'H"));
		assertTrue(text, text.contains("extensions{{typelocal:1,criticalityignore(0),value'CAFE'H}}"));
		assertTrue(text, text.contains("cellGlobalIdOrServiceAreaIdOrLAIcellGlobalIdOrServiceAreaIdFixedLength:'54F0101234ABCD'H"));

		// indefinite length: content holding a zero pair ends only at the end-of-contents marker
		Asn1Object tagged = BerDecoder.decode(world, "Tagged", hex("30 80 87 01 05 88 02 00 00 00 00"));
		assertEquals(5, tagged.getInt("a").intValue());
		assertArrayEquals(new byte[] { 0, 0 }, tagged.getBytes("b"));
	}

	/** Values outside their named list print with what they have, and unknown names test false. */
	@Test
	public void valuesOutsideTheirListPrint() {
		// ENUMERATED value 8 has no name in the list, so it prints as null(8).
		Asn1Object event = BerDecoder.decode(world, "EventTypeBCSM", hex("0A 01 08"));
		assertEquals("EventTypeBCSM::=null(8)", flat(event));
		// The first content byte 02 is the count of unused trailing bits, so only six bits of A4
		// are read.
		Asn1Object colors = BerDecoder.decode(world, "Colors", hex("03 02 02 A4"));
		assertEquals("Colors::={red,blue,1}", flat(colors));
		assertTrue(colors.isBitSet("blue"));
		assertFalse(colors.isBitSet("green"));
		assertFalse(colors.isBitSet("purple"));
		// An unknown type name returns null rather than throwing.
		assertNull(BerDecoder.decode(world, "NoSuchType", hex("02 01 01")));
		// a CHOICE alternative that is not in the list fails the decode, also inside a SEQUENCE
		assertNull(BerDecoder.decode(world, "InvokeId", hex("04 01 00")));
		// Inside the [27] bearerCapability, 81 is tag [1], which is not an alternative, so the
		// whole decode fails.
		assertNull(BerDecoder.decode(world, "InitialDPArg", hex("30 05 BB 03 81 01 00")));
	}

	/** An untagged CHOICE member of a SET matches its alternatives' tags (SEQUENCE: the harness's TcBeginInvoke). */
	@Test
	public void untaggedChoiceMemberOfSet() throws Exception {
		Asn1ParserFactory.getAsn1Parser(new BufferedReader(new StringReader(
				"Sets DEFINITIONS IMPLICIT TAGS ::= BEGIN\n"
				+ "S ::= SET { a [0] INTEGER, c CHOICE { x [1] INTEGER, y [2] BOOLEAN } }\n"
				+ "END\n"))).parse(world);
		// The members come in reverse order: 82 01 FF matches c through y's tag [2] (true), and 80
		// 01 03 is a = 3.
		Asn1Object set = BerDecoder.decode(world, "S", hex("31 06 82 01 FF 80 01 03"));
		assertEquals(3, set.getInt("a").intValue());
		assertTrue(set.getChoice("c").getBoolean());
	}
}
