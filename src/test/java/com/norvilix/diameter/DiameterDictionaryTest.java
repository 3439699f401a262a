/*
 * Tests the Diameter dictionary and the commands built from it: loading XML dictionaries, building
 * a Credit-Control request by AVP name, encoding it to bytes and decoding it back, error answers,
 * the DCCA helper classes, and session status frames. The shared dictionary lives once per JVM and
 * is loaded by loadDictionaries, which the other diameter test classes call as well. Every test
 * that uses newDiameterCommand depends on it, while the first test builds its own instance from
 * two files.
 */
package com.norvilix.diameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.diameter.dcca.CreditControl;
import com.norvilix.diameter.dcca.GrantedServiceUnit;
import com.norvilix.diameter.dcca.MultipleServicesCreditControl;
import com.norvilix.diameter.dcca.PsInfomation;
import com.norvilix.diameter.dcca.SubscriptionId;
import com.norvilix.diameter.dcca.UsedServiceUnit;
import com.norvilix.ualib.syslib.Environment;

public class DiameterDictionaryTest {

	/** The facade keeps one dictionary per JVM; every diameter test class loads it this way. */
	static void loadDictionaries() throws Exception {
		// Checking first means a second test class in the same JVM does not load the dictionary
		// again.
		if (!DiameterParameterDict.isDictionaryLoaded("DIAMETER_DICTIONARY"))
			DiameterParameterDict.loadDictionaryBySysConf("DIAMETER_DICTIONARY");
	}

	@BeforeClass
	public static void setUp() throws Exception {
		loadDictionaries();
	}

	@Test
	public void dictionaryFilesLoadIntoTheirApplications() throws Exception {
		DiameterDictionary dict = new DiameterDictionary();
		dict.loadDictionary(Environment.dataDir() + "/dict_base.xml");
		dict.loadDictionary(Environment.dataDir() + "/dict_re.xml");
		// Application 4 with command code 272 resolves to app id 4, and a lookup by code alone
		// gives the name Credit-Control. In enum 416, TERMINATION_REQUEST is 3.
		assertEquals(4, dict.getCommand(4, 272).getAppId());
		assertEquals("Credit-Control", dict.getCommand(272).getParaName());
		assertEquals(DiameterType.UTF8String, dict.getParameter("Origin-Host").getType());
		assertEquals(Integer.valueOf(10415), dict.getParameter("Service-Information").getVendorId());
		assertEquals(Integer.valueOf(3), dict.getEnum(416, "TERMINATION_REQUEST"));
	}

	@Test
	public void requestBuiltByNameEncodesAndDecodes() throws Exception {
		DiameterCommand ccr = DiameterParameterDict.newDiameterCommand("Credit-Control");
		ccr.setRequest();
		ccr.set("Session-Id", "ocs.example.com;1;7");
		// Enumerated AVPs can be set by name. After decoding, UPDATE_REQUEST reads back as 2 and
		// END_USER_IMSI as 1.
		ccr.set("CC-Request-Type", "UPDATE_REQUEST");
		ccr.set("CC-Request-Number", 3);
		ccr.setValue("Subscription-Id", "Subscription-Id-Type", "END_USER_IMSI");
		ccr.setValue("Subscription-Id", "Subscription-Id-Data", "450051234567890");
		// setValue takes a path of grouped AVP names, then the leaf and its value, and builds the
		// groups along the path.
		ccr.setValue("Service-Information", "PS-Information", "3GPP-Charging-Id", 77);
		ccr.setValue("Service-Information", "PS-Information", "3GPP-PDP-Type", "IPv6");
		ccr.setProxiable(true);
		assertEquals(4, ccr.getAppId());

		ByteBuffer buf = ByteBuffer.allocate(4096);
		ccr.encode(buf);
		buf.flip();
		// Header bytes 1 to 3 hold the message length. After flip the limit is the encoded size,
		// and the two must agree.
		assertEquals(buf.limit(), DiameterParameter.getLengthFrom3Bytes(buf.get(1), buf.get(2), buf.get(3)));
		DiameterCommand got = DiameterCommand.decode(buf);

		assertTrue(got.isRequest());
		assertEquals(4, got.getAppId());
		assertEquals("Credit-Control", got.getCommandName());
		assertEquals("ocs.example.com;1;7", got.getString("Session-Id"));
		assertEquals(Integer.valueOf(2), got.getInt("CC-Request-Type"));
		assertEquals(Integer.valueOf(3), got.getInt("CC-Request-Number"));
		assertEquals(Integer.valueOf(1), got.getInt("Subscription-Id", "Subscription-Id-Type"));
		assertEquals("450051234567890", got.getString("Subscription-Id", "Subscription-Id-Data"));
		assertEquals(Integer.valueOf(77), got.getInt("Service-Information", "PS-Information", "3GPP-Charging-Id"));
		assertEquals("IPv6", got.getString("Service-Information", "PS-Information", "3GPP-PDP-Type"));

		// the answer keeps the request's P bit
		ByteBuffer out = ByteBuffer.allocate(4096);
		got.getResponse().encode(out);
		// Byte 4 is the Diameter command flags byte, and 0x40 is its proxiable bit.
		assertEquals(0x40, out.get(4) & 0x40);
	}

	@Test
	public void errorAnswerCarriesResultCodeAndTransaction() throws Exception {
		DiameterCommand ccr = DiameterParameterDict.newDiameterCommand("Credit-Control");
		ccr.set("Session-Id", "s;err");
		// An InvalidParameterException becomes an error answer with Result-Code
		// DIAMETER_AVP_UNSUPPORTED. It belongs to the request's transaction but is not equal to
		// the request.
		DiameterCommand answer = ccr.getErrorResponse(new com.norvilix.ualib.exceptions.InvalidParameterException("bad avp"));
		assertFalse(answer.isRequest());
		assertTrue(answer.isError());
		assertEquals(Integer.valueOf(DiameterCommand.DIAMETER_AVP_UNSUPPORTED), answer.getInt("Result-Code"));
		assertTrue(answer.isSameTransaction(ccr));
		assertTrue(answer.equals(answer));
		assertFalse(answer.equals(ccr));
	}

	@Test
	public void dccaHelpersWorkOnceRegistered() throws Exception {
		// The factory registration comes before the command is built, so asDiameterParameter can
		// return a CreditControl.
		CreditControl.register(DiameterParameterFactory.getFactory());
		DiameterCommand ccr = DiameterParameterDict.newDiameterCommand("Credit-Control");
		CreditControl cc = (CreditControl) ccr.asDiameterParameter();
		cc.getCsInformation().setCalling("821011112222");
		assertEquals("821011112222", cc.getCsInformation().getCalling());
		PsInfomation ps = cc.getPsInformation();
		assertNotNull(ps);
		ps.set("3GPP-Charging-Id", 9);
		assertEquals(Integer.valueOf(9), ccr.getInt("Service-Information", "PS-Information", "3GPP-Charging-Id"));

		// Index 0 of Multiple-Services-Credit-Control. Its granted and used unit groups are filled
		// on the fresh request before encoding.
		MultipleServicesCreditControl mscc = (MultipleServicesCreditControl) cc.getMultipleServiceCreditControl(0);
		GrantedServiceUnit gsu = mscc.getGrantedServiceUnit();
		gsu.setCCTime(600);
		UsedServiceUnit usu = mscc.getUsedServiceUnit();
		usu.set("CC-Time", 42);
		cc.add(new SubscriptionId(0, "821033334444"));
		// The timestamp goes in as epoch milliseconds and comes back as a Date with the same
		// milliseconds.
		cc.set("Event-Timestamp", 1700000000000L);

		ByteBuffer buf = ByteBuffer.allocate(4096);
		ccr.encode(buf);
		buf.flip();
		DiameterCommand got = DiameterCommand.decode(buf);
		CreditControl back = (CreditControl) got.asDiameterParameter();
		MultipleServicesCreditControl mscc2 = (MultipleServicesCreditControl) back.getMultipleServiceCreditControl(0);
		assertEquals(Integer.valueOf(600), mscc2.getGrantedServiceUnit().getCCTime());
		assertEquals(Integer.valueOf(42), mscc2.getUsedServiceUnit().getInt("CC-Time"));
		assertEquals("821033334444", back.get("Subscription-Id").getString("Subscription-Id-Data"));
		assertEquals("821011112222", back.getCsInformation().getCalling());
		assertEquals(1700000000000L, back.getEventTimStamp().getTime());
	}

	@Test
	public void sessionStatusBodiesMatchTheirLength() throws Exception {
		// Each status kind is written, then read back header first and body second. The header's
		// body length must equal the bytes left after it. Only the notification brings app id 4
		// back; the response gives 0.
		for (int cmd : new int[] { DiameterSessionStatus.PEER_STATUS_RSP, DiameterSessionStatus.PEER_STATUS_NOTI }) {
			DiameterSessionStatus status = new DiameterSessionStatus();
			status.setCommand(cmd);
			status.setAppId(4);
			ByteBuffer buf = ByteBuffer.allocate(256);
			status.write(buf);
			buf.flip();
			byte[] wire = new byte[buf.remaining()];
			// duplicate copies the bytes without moving buf's position, so readHeader starts at
			// the start of the frame.
			buf.duplicate().get(wire);

			DiameterSessionCommand read = new DiameterSessionCommand();
			read.readHeader(buf);
			assertFalse(read.isCommand());
			assertEquals("body bytes of " + cmd, buf.remaining(), read.getBodyLength());
			read.readBody(buf);
			assertEquals(cmd == DiameterSessionStatus.PEER_STATUS_NOTI ? 4 : 0, read.getStatus().appId);
			// Bytes 1 to 3 of the frame must equal the 3-byte length that get3bytesLength makes
			// from the total length.
			assertArrayEquals(new byte[] { wire[1], wire[2], wire[3] }, DiameterParameter.get3bytesLength(wire.length));
		}
	}
}
