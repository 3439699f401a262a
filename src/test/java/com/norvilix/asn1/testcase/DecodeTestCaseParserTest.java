/*
 * Reads the sample decode cases from the data directory and loads the listed ASN.1 files into one
 * world. It then decodes every case's bytes as its named type and compares the printed object with
 * the expected text, ignoring whitespace.
 */
package com.norvilix.asn1.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norvilix.asn1.Asn1Object;
import com.norvilix.asn1.Asn1World;
import com.norvilix.asn1.BerDecoder;
import com.norvilix.asn1.parser.Asn1ParserFactory;
import com.norvilix.ualib.syslib.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The harness's cases, read and loaded as its main does, each decoded once.
 */
public class DecodeTestCaseParserTest {

	@Test
	public void everySampleCaseDecodesAsExpected() throws Exception {
		ArrayList<DecodeTestCase> cases = new DecodeTestCaseParser(new FileInputStream(Environment.dataDir() + "/decode_testcase")).parse();
		Asn1World world = new Asn1World();
		// Every file is parsed into the same world, so a case can name a type from any of them.
		for(String file : new String[] { "decode_test.asn", "x880.asn", "q773.asn", "map3.asn", "cs-ds.asn", "camel370.asn",
				"ktinap.asn", "encdec.asn" })
			Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/" + file))).parse(world);

		for(String name : new String[] { "CapIDPArg", "CapPAArg", "BIT_STRING_ENUM" })
			assertNotNull(name, DecodeTestCaseParser.findCase(cases, name));
		for(DecodeTestCase testCase : cases) {
			Asn1Object obj = BerDecoder.decode(world, testCase.typeName, ByteBuffer.wrap(testCase.bytes));
			assertNotNull(testCase.testCase, obj);
			// Names the object after the case before printing it, so its printed form starts with
			// the name used in the expected text.
			obj.setName(testCase.name);
			assertEquals(testCase.testCase, testCase.expectedResult.replaceAll("\\s", ""), obj.toString().replaceAll("\\s", ""));
		}
	}
}
