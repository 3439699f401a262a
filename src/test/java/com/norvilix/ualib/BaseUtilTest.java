/*
 * Covers five utilities: the layout of StringTableFormatter and PropertyTableFormatter,
 * ResourceGraph load ordering and cycle detection, the TripleDES_CBC round trip and its output
 * layout, LongUtil byte conversion and DateUtil day differences.
 */
package com.norvilix.ualib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.norvilix.graph.ResourceGraph;
import com.norvilix.security.TripleDES_CBC;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.stringFormatTable.PropertyTableFormatter;
import com.norvilix.ualib.stringFormatTable.StringTableFormatter;
import com.norvilix.utms.uTMS_Util.DateUtil;
import com.norvilix.utms.uTMS_Util.LongUtil;

public class BaseUtilTest {

	@Test
	public void tableFormattersLayOutRowsAndPairs() {
		StringTableFormatter table = new StringTableFormatter("ID", "NAME");
		// With border lines on, each data row is closed by a +----+ line, while the header row is
		// closed by a line of = signs.
		table.drawBorderLine();
		// Widths count EUC-KR bytes: two Hangul syllables are four columns wide.
		table.addCell(1).addCell("한글").addCell(22).addCell("b\nc");
		assertEquals("+----+------+\n"
				+ "| ID | NAME |\n"
				+ "|====|======|\n"
				+ "| 1  | 한글 |\n"
				+ "+----+------+\n"
				+ "| 22 | b    |\n"
				+ "|    | c    |\n"
				+ "+----+------+\n", table.toString());

		// Two name = value pairs go on each line; the names in a column are padded to its longest,
		// "total size", so the third pair starts a new line padded to the same widths.
		PropertyTableFormatter props = new PropertyTableFormatter(2);
		props.addValue("total size", 100);
		props.addValue("n", 3);
		props.addValue("free", "x");
		assertEquals("  total size = 100    n = 3\n"
				+ "  free       = x          \n", props.toString());
	}

	@Test
	public void resourceGraphLoadsResourcesBeforeTheirUsers() throws Exception {
		ResourceGraph<String> graph = new ResourceGraph<String>();
		graph.addResource("rules", "rule table");
		graph.resourceUsedBy("rules", "tariff");
		graph.resourceUsedBy("rules", "calendar");
		graph.resourceUsedBy("tariff", "calendar");
		graph.resourceUsedBy("promo", "tariff");
		// For each resourceUsedBy(a, b) call in the list below, b must come before a in the
		// returned order of four distinct names.
		ArrayList<String> order = graph.getLoadingOrder();
		assertEquals(4, order.size());
		for (String[] edge : new String[][] { { "rules", "tariff" }, { "rules", "calendar" },
				{ "tariff", "calendar" }, { "promo", "tariff" } })
			assertTrue(order.toString(), order.indexOf(edge[1]) < order.indexOf(edge[0]));
		assertEquals("rule table", graph.getResource("rules"));

		// This adds a loop calendar, promo, tariff, calendar, so getLoadingOrder throws
		// InvalidParameterException with a message that mentions the cycle.
		graph.resourceUsedBy("calendar", "promo");
		try {
			graph.getLoadingOrder();
			fail("cycle not detected");
		} catch (InvalidParameterException e) {
			assertTrue(e.getMessage().contains("cycle"));
		}
	}

	@Test
	public void tripleDesRoundTripsWithIvInFront() throws Exception {
		byte[] key = "0123456789abcdefghijklmn".getBytes("US-ASCII");
		byte[] plain = "uasys db password".getBytes("US-ASCII");
		byte[] enc = TripleDES_CBC.encrypt(key, plain);
		// The first byte is 8, then come 8 IV bytes and the ciphertext; the 17-byte plaintext pads
		// to 24, for 33 bytes in all.
		assertEquals(8, enc[0]);
		assertEquals(1 + 8 + 24, enc.length);
		assertArrayEquals(plain, TripleDES_CBC.decrypt(key, enc));
		try {
			// A 10-byte key is refused with InvalidParameterException.
			TripleDES_CBC.encrypt(Arrays.copyOf(key, 10), plain);
			fail("short key accepted");
		} catch (InvalidParameterException e) {
		}
	}

	@Test
	public void longUtilReadsUpToEightBigEndianBytes() {
		// Bytes are read big-endian, so five bytes give 0x0102030405 with no sign extension, and
		// eight bytes with the top bit set give a negative long.
		assertEquals(Long.valueOf(0x0102030405L), LongUtil.valueOf(new byte[] { 1, 2, 3, 4, 5 }));
		assertEquals(Long.valueOf(0x8000000000000001L),
				LongUtil.valueOf(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 1 }));
		assertEquals(Long.valueOf(0x01020304L), LongUtil.valueOf(new byte[] { 1, 2, 3, 4 }));
		// Nine bytes are more than a long holds, and toLong returns -1.
		assertEquals(-1L, LongUtil.toLong(new byte[9]));
	}

	@Test
	public void dayDiffCountsTheLeapDayBetweenYears() {
		long mar2023 = new java.util.GregorianCalendar(2023, 2, 1).getTimeInMillis();
		long mar2024 = new java.util.GregorianCalendar(2024, 2, 1).getTimeInMillis();
		// GregorianCalendar months are zero-based, so 2 is March; the year between the two points
		// spans the leap day and gives 366, or -366 with the arguments swapped.
		assertEquals(366, DateUtil.dayDiff(mar2024, mar2023));
		assertEquals(-366, DateUtil.dayDiff(mar2023, mar2024));
	}
}
