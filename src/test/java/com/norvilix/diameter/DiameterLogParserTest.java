/*
 * Checks that the text a DiameterCommand prints parses back into a command with the same values,
 * that a sample message file parses, and that truncated text is rejected. The shared dictionary is
 * loaded through DiameterDictionaryTest, since the commands are built and named through it.
 */
package com.norvilix.diameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.Environment;

public class DiameterLogParserTest {

	@BeforeClass
	public static void setUp() throws Exception {
		DiameterDictionaryTest.loadDictionaries();
	}

	@Test
	public void dumpParsesBackToTheSameValues() throws Exception {
		DiameterCommand cca = DiameterParameterDict.newDiameterCommand("Credit-Control");
		cca.setResponse();
		cca.set("Session-Id", "ocs.example.com;9;1");
		cca.set("Result-Code", 2001);
		cca.set("Event-Timestamp", new java.util.Date(1700000000000L));
		cca.set("CC-Request-Type", "TERMINATION_REQUEST");
		cca.setValue("Multiple-Services-Credit-Control", "Granted-Service-Unit", "CC-Time", 300);
		// add with a path creates an empty Used-Service-Unit group, and has shows that it survives
		// the round trip.
		cca.add(new String[] { "Multiple-Services-Credit-Control", "Used-Service-Unit" });
		cca.setValue("Service-Information", "PS-Information", "3GPP-User-Location-Info", new byte[] { 0x01, (byte) 0x82, 0x7f });
		cca.setValue("Service-Information", "PS-Information", "3GPP-PDP-Type", "IPv4v6");

		String text = cca.toString();
		// Octet strings print as 0x followed by two hex digits per byte, so bytes 01, 82 and 7f
		// print as 0x01827f.
		assertTrue(text, text.contains("= 0x01827f"));
		DiameterCommand back = DiameterLogParser.parseCommand(text);

		assertFalse(back.isRequest());
		assertEquals(4, back.getAppId());
		assertEquals("ocs.example.com;9;1", back.getString("Session-Id"));
		assertEquals(Integer.valueOf(2001), back.getInt("Result-Code"));
		assertEquals(1700000000000L, back.getDate("Event-Timestamp").getTime());
		// TERMINATION_REQUEST set by name comes back as its number, 3.
		assertEquals(Integer.valueOf(3), back.getInt("CC-Request-Type"));
		assertEquals(Integer.valueOf(300), back.getInt("Multiple-Services-Credit-Control", "Granted-Service-Unit", "CC-Time"));
		assertTrue(back.get("Multiple-Services-Credit-Control").has("Used-Service-Unit"));
		assertArrayEquals(new byte[] { 0x01, (byte) 0x82, 0x7f },
				(byte[]) back.getValue("Service-Information", "PS-Information", "3GPP-User-Location-Info"));
		assertEquals("IPv4v6", back.getString("Service-Information", "PS-Information", "3GPP-PDP-Type"));
	}

	@Test
	public void sampleMessageParses() throws Exception {
		InputStream in = new FileInputStream(Environment.dataDir() + "/diameter_message");
		try {
			// The stream form reads one command from the file, where parseCommand takes a string.
			DiameterCommand ccr = new DiameterLogParser(in).command();
			assertTrue(ccr.isRequest());
			assertEquals(272, ccr.getAVPCode());
			assertEquals(Integer.valueOf(200), ccr.getInt("CC-Request-Number"));
			assertEquals("821012345678", ccr.getString("Subscription-Id", "Subscription-Id-Data"));
		} finally {
			in.close();
		}
	}

	@Test
	public void unclosedGroupIsAParseError() throws Exception {
		// The text stops inside the command's braces with no closing brace. Parsing must throw
		// ParseException with "eof" in its message.
		String text = "Credit-Control-Request (4,272) [length:0] = {\n"
				+ "    Session-Id (263,M)(2)\t= a;b\n";
		try {
			DiameterLogParser.parseCommand(text);
			fail("parsed an unclosed command");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("eof"));
		}
	}
}
