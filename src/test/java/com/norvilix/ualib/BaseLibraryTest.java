/*
 * Checks that ConfigReader returns one sys.conf section as Properties, that StringUtil.sprintf
 * prints a byte array as hex and that DoubleUtil.valueOf parses doubles.
 */
package com.norvilix.ualib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.utms.uTMS_Util.DoubleUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

public class BaseLibraryTest {

	@Test
	public void configReaderReadsSysConfSection() throws Exception {
		Properties props = new ConfigReader(Environment.dataDir() + "/sys.conf").readSectionProperties("RATING");
		assertEquals("MYSQL", props.getProperty("DB_TYPE"));
		assertEquals("127.0.0.1:3306", props.getProperty("DB_HOST"));
	}

	@Test
	public void sprintfPrintsBytesAsHexAndDoubleUtilConverts() {
		// The cast to Object keeps the array as a single argument; bytes 1 and 0xff print as
		// 0x01ff.
		assertEquals("id=0x01ff", StringUtil.sprintf("id=%s", (Object) new byte[] { 1, (byte) 0xff }));
		// A double passed for %d prints as 3.
		assertEquals("2.50 n=3", StringUtil.sprintf("%.2f n=%d", 2.5, 3.0));
		assertEquals(Double.valueOf(2.5), DoubleUtil.valueOf("2.5"));
		// Text that does not parse yields null rather than an exception.
		assertNull(DoubleUtil.valueOf("x"));
	}
}
