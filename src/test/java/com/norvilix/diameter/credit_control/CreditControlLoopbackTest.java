package com.norvilix.diameter.credit_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.diameter.DiameterCommand;
import com.norvilix.diameter.DiameterParameterDict;
import com.norvilix.socklib.ClientSockConnection;
import com.norvilix.socklib.GenericClientSocketInterface;
import com.norvilix.socklib.SockConnection;
import com.norvilix.socklib.SocketInterface;
import com.norvilix.socklib.SynchronousClientSocketMessageHandler;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.utms.uTMS_Util.CheckTime;

/**
 * A credit-control server and a synchronous client of the library talking over 127.0.0.1.
 */
public class CreditControlLoopbackTest {
	static final int PORT = 39011;
	static final AtomicInteger handled = new AtomicInteger();
	static OcsServer server;
	static GenericClientSocketInterface<DiameterCommand> client;

	/** Answers every CCR with 2001, except Session-Id "silent" (no answer) and "bad" (error answer). */
	static class OcsServer extends CreditControlInterface {
		OcsServer() throws IOException, InterruptedException {
			// Passes the name and 2 to the base class, accepts any source IP and binds PORT.
			super("CCTEST_SERVER", 2);
			allowConnectionFromAnyIP();
			bindServerPort(PORT);
		}

		@Override
		protected CreditControlMessageHandler createCreditControlMessageHandler(SockConnection sc) {
			return new CreditControlMessageHandler() {
				@Override
				public void handleCreditControlMessage(CreditControlInterface sif, CheckTime checker, DiameterCommand req) {
					handled.incrementAndGet();
					String session = req.getString("Session-Id");
					if ("silent".equals(session))
						return;
					DiameterCommand answer;
					if ("bad".equals(session)) {
						answer = req.getErrorResponse(new InvalidParameterException("unknown service"));
					} else {
						answer = req.getResponse();
						answer.set("Session-Id", session);
						answer.set("Result-Code", DiameterCommand.DIAMETER_SUCCESS);
						// Copies the request's CC-Request-Number into the answer, which the cache
						// test compares.
						answer.set("CC-Request-Number", req.getInt("CC-Request-Number"));
					}
					try {
						writeMessage(answer);
					} catch (RequestFailureException e) {
						// writeMessage throws a checked exception the override cannot declare, so
						// it is rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			};
		}

		@Override
		protected int getResponseSavingDuration() {
			return 60000;
		}

		@Override
		protected int getPeriodicCheckInterval() {
			return 0;
		}

		@Override
		protected void periodicCheck() {
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		if (!DiameterParameterDict.isDictionaryLoaded("DIAMETER_DICTIONARY"))
			DiameterParameterDict.loadDictionaryBySysConf("DIAMETER_DICTIONARY");
		server = new OcsServer();
		new Thread(server).start();
		client = new GenericClientSocketInterface<DiameterCommand>("CCTEST_CLIENT", 2, DiameterCommand.class);
		client.addSocketConnection(new ClientSockConnection(1, "ocs1", "127.0.0.1", PORT, "OCS"));
		client.start();
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms until a connection is up or 10 seconds pass. The assertion after it
		// then fails at once with "client connected".
		while (client.getConnectedConnectionCount() == 0 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals("client connected", 1, client.getConnectedConnectionCount());
	}

	@AfterClass
	public static void tearDown() {
		// Either may be null when setUp failed before creating it.
		if (client != null)
			client.stopInterface();
		if (server != null)
			server.stopInterface();
	}

	static DiameterCommand ccr(String session, int number) throws Exception {
		DiameterCommand req = DiameterParameterDict.newDiameterCommand("Credit-Control");
		req.setRequest();
		req.set("Session-Id", session);
		req.set("CC-Request-Type", "UPDATE_REQUEST");
		req.set("CC-Request-Number", number);
		return req;
	}

	static DiameterCommand send(DiameterCommand req, int timeoutMs) throws Exception {
		// "OCS" is the name given to the client connection in setUp.
		return (DiameterCommand) client.sendRequest("OCS", req, timeoutMs);
	}

	@Test
	public void requestGetsItsAnswer() throws Exception {
		DiameterCommand answer = send(ccr("s;plain", 1), 3000);
		assertNotNull(answer);
		assertEquals(4, answer.getAppId());
		assertEquals(Integer.valueOf(2001), answer.getInt("Result-Code"));
		assertEquals("s;plain", answer.getString("Session-Id"));
	}

	@Test(timeout = 10000)
	public void unansweredRequestTimesOut() throws Exception {
		long start = System.currentTimeMillis();
		// With a 300 ms limit the silent request gives null, well within 3 seconds.
		assertNull(send(ccr("silent", 1), 300));
		assertTrue(System.currentTimeMillis() - start < 3000);
		// a request on a connection that is down fails at once, even with no time limit
		try {
			// This handler is never attached to a connection, so sending through it must throw
			// RequestFailureException.
			new SynchronousClientSocketMessageHandler<DiameterCommand>() {
				public void handleRequest(SocketInterface sif, CheckTime checker, DiameterCommand request) {
				}

				protected DiameterCommand allocWorkingMessage() {
					return null;
				}
			}.sendRequestAndRecevieResponse(ccr("down", 1));
			fail("a request was sent without a connection");
		} catch (RequestFailureException expected) {
		}
	}

	@Test
	public void repeatedRequestIsAnsweredFromCache() throws Exception {
		// For numbers 5 and 200, each with its own session, a repeat with the same session and
		// number must be answered without handled going up.
		for (int number : new int[] { 5, 200 }) {
			DiameterCommand req = ccr("s;repeat" + number, number);
			assertNotNull(send(req, 3000));
			int before = handled.get();
			DiameterCommand again = send(ccr("s;repeat" + number, number), 3000);
			assertNotNull(again);
			assertEquals(Integer.valueOf(number), again.getInt("CC-Request-Number"));
			assertEquals("request number " + number + " reached the handler again", before, handled.get());
		}
	}

	@Test
	public void invalidParameterIsAnsweredWith5001() throws Exception {
		// Session "bad" makes the server build an error answer with Result-Code
		// DIAMETER_AVP_UNSUPPORTED.
		DiameterCommand answer = send(ccr("bad", 1), 3000);
		assertNotNull(answer);
		assertTrue(answer.isError());
		assertEquals(Integer.valueOf(DiameterCommand.DIAMETER_AVP_UNSUPPORTED), answer.getInt("Result-Code"));
	}
}
