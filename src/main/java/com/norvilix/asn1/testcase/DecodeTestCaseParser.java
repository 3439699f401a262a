/*
 * Reads a text file of decode test cases, then runs each case through the BER decoder and compares
 * the printed result with the expected text. parse calls testcase repeatedly; each case is an
 * identifier followed by a brace-enclosed block of INPUT, OUTPUT, NAME and TYPE entries. main
 * first loads several ASN.1 modules into one shared Asn1World, because type names given in the
 * cases are resolved against it during decoding. Each decoded object is stored back on its case,
 * so findCase can later fetch it and read individual fields.
 */
package com.norvilix.asn1.testcase;

import com.norvilix.asn1.Asn1Object;
import com.norvilix.asn1.Asn1World;
import com.norvilix.asn1.BerDecoder;
import com.norvilix.asn1.parser.Asn1Parser;
import com.norvilix.asn1.parser.Asn1ParserFactory;
import com.norvilix.ualib.parser.AbstractParser;
import com.norvilix.ualib.parser.LexToken;
import com.norvilix.ualib.parser.LexTokenManager;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.parser.PredefinedToken;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.ByteUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DecodeTestCaseParser extends AbstractParser<DecodeTestSymbol, DecodeTestToken> {

	/**
	 * Shared by every parser instance; it is built from the symbol and keyword enums, which define
	 * what the lexer can return.
	 */
	public static LexTokenManager<DecodeTestSymbol, DecodeTestToken> tokenManager = 
			new LexTokenManager<DecodeTestSymbol, DecodeTestToken>(DecodeTestSymbol.class, DecodeTestToken.class);

	
	public DecodeTestCaseParser(InputStream in) {
		super(tokenManager, in);
	}
	
	public DecodeTestCaseParser(StringReader in , int lineNo) {
		super(tokenManager, in, lineNo);
	}
	
	
	/**
	 * Cases come back in file order; the list is empty if no identifier starts a case.
	 */
	public ArrayList<DecodeTestCase> parse() throws IOException, ParseException {
		ArrayList<DecodeTestCase> ret = new ArrayList<DecodeTestCase>();
		
		while(true) {
			DecodeTestCase testCase = testcase();
			if (testCase == null) break;
			ret.add(testCase);
		}
		return ret;
	}
	
	
	private DecodeTestCase testcase() throws IOException, ParseException {
		DecodeTestCase testCase = new DecodeTestCase();
		// A null token means no further case can start here, and parse ends its loop on the null
		// returned.
		LexToken token = getTokenExpectOrEOL(PredefinedToken.IDENTIFIER);
		if (token == null) return null;
		testCase.testCase = token.getValue();
		
		
		getTokenExpect(DecodeTestSymbol.LBRACE);
		// Entries may appear in any order and may repeat; tokens matching no branch are skipped
		// without error, and only RBRACE ends the block.
		while(true) {
			LexToken tok = getNextToken();
			if (tok.getToken() == DecodeTestToken.INPUT)  {
				// hex byte values separated by whitespace, up to END
				getTokenExpect(DecodeTestToken.BEGIN);
				// The hex text is read raw up to END instead of being tokenized, so the byte
				// values need no identifier or number syntax.
				String input = getLexer().getStringUntilToken(DecodeTestToken.END);
				input = input.trim();
				StringTokenizer strtok = new StringTokenizer(input);
				ArrayList<Byte> bytes = new ArrayList<Byte>();
				while(strtok.hasMoreTokens()) {
					String b = strtok.nextToken();
					// Each token is parsed as base 16 and narrowed to a byte, keeping the low 8
					// bits: "ff" gives 255 and then -1, and "1ff" gives 511 and also -1. Text that
					// is not hex throws NumberFormatException.
					bytes.add((byte)Integer.parseInt(b, 16));
				}
				// An empty INPUT block gives a zero-length array, while a case with no INPUT entry
				// keeps bytes null.
				testCase.bytes = new byte[bytes.size()];
				for(int i=0 ; i<bytes.size() ; ++i) {
					testCase.bytes[i] = bytes.get(i);
				}
				
			} else if (tok.getToken() == DecodeTestToken.OUTPUT) {
				getTokenExpect(DecodeTestToken.BEGIN);
				String output = getLexer().getStringUntilToken(DecodeTestToken.END);
				output = output.trim();
				uaLog.info("output = %s", output);
				
				// A later OUTPUT in the same block replaces an earlier one, and the same holds for
				// the other entries.
				testCase.expectedResult = output;
			} else if (tok.getToken() == DecodeTestToken.NAME) {
				getTokenExpect(DecodeTestSymbol.EQUAL);
				// The name must be a single identifier token.
				tok = getTokenExpect(PredefinedToken.IDENTIFIER);
				testCase.name = tok.getValue();
			} else if (tok.getToken() == DecodeTestToken.TYPE) {
				getTokenExpect(DecodeTestSymbol.EQUAL);
				// The type runs to the end of the line, so it may contain spaces that a single
				// identifier could not.
				String type = getLexer().getStringUntilNewLine().trim();
				testCase.typeName = type;
			} else if (tok.getToken() == DecodeTestSymbol.RBRACE) {
				break;
			}
		}
		
		return testCase;
	}
	
	
	/**
	 * Linear search by case label: with duplicate labels the first wins, and null is returned when
	 * none match.
	 */
	public static DecodeTestCase findCase(ArrayList<DecodeTestCase> cases , String caseName)  {
		for(DecodeTestCase testCase :  cases) {
			if (testCase.testCase.equals(caseName))
				return testCase;
		}
		return null;
	}

	/**
	 * The order matters: all modules must be parsed into the world before any case is decoded, and
	 * the field-access examples read results that the decode loop stored.
	 */
	public static void main(String[] args) throws IOException, ParseException, ClassNotFoundException {
		
		DecodeTestCaseParser parser = new DecodeTestCaseParser(new FileInputStream(Environment.dataDir() + "/decode_testcase"));
		ArrayList<DecodeTestCase> cases = parser.parse();

		
		// One world accumulates the definitions from every module file parsed below.
		Asn1World world = new Asn1World(); 
		
		
		Asn1Parser asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/decode_test.asn")));
		asn1parser.parse(world);
		
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/x880.asn")));
		uaLog.major("x880");
		asn1parser.parse(world);
		
		uaLog.major("q773");
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/q773.asn")));
		asn1parser.parse(world);
		
		
		uaLog.major("map3");
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/map3.asn")));
		asn1parser.parse(world);
		
		uaLog.major("cs-ds.asn");
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/cs-ds.asn")));
		asn1parser.parse(world);
		
		uaLog.major("camel370.asn");
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/camel370.asn")));
		asn1parser.parse(world);
		
		uaLog.major("ktinap.asn");
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/ktinap.asn")));
		asn1parser.parse(world);

		uaLog.major("encdec.asn");
		asn1parser = Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(Environment.UASYS_HOME() + "/data/encdec.asn")));
		asn1parser.parse(world);

		for(DecodeTestCase testCase : cases) {
			
			// Cases without a TYPE entry are not decoded and only get a blank log line.
			if (testCase.typeName != null) {
				
				Asn1Object obj = null;
				
				// decode repeatedly to measure throughput
				long beginTime = System.currentTimeMillis();
				// Decoding repeats for timing and obj keeps the last result. For example, 200000
				// decodes taking 500 ms log 400000.0 per second and an elapsed time of 0.5
				// seconds; a 0 ms run logs Infinity, since the division is done in double.
				int num_decode = 200000;
				for(int i=0 ; i<num_decode ; ++i) 
					obj = BerDecoder.decode(world, testCase.typeName, ByteBuffer.wrap(testCase.bytes));
				long endTime = System.currentTimeMillis();
				uaLog.info("bytes length = %d , decode %f /s, elapsed time = %f", testCase.bytes.length, 1000.0*num_decode / (endTime-beginTime), (endTime-beginTime)/1000.0);
				
				if (obj != null) {
					obj.setName(testCase.name);
					// Storing the result here is what lets the findCase lookups below reach the
					// decoded object.
					testCase.result = obj;

					String result = obj.toString().trim();
					// Both sides drop spaces, tabs, CR and LF before comparing, so "{ a 1 }"
					// matches "{a1}". A missing expected value gives null, which equals never
					// matches, so the case is logged as a mismatch.
					String result_remove_space = result.replaceAll(" ", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
					String case_remove_space = testCase.expectedResult == null ? null : testCase.expectedResult.replaceAll(" ", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
					
					if (!result_remove_space.equals(case_remove_space)) {
						uaLog.major("test case = %s , result = %s , expected = %s", testCase.testCase, result, testCase.expectedResult);
					} else {
						uaLog.info("test case = %s : SUCCESS", testCase.testCase);
					}
				} else {
					// A null result from the decoder is reported as a failure together with the
					// expected text.
					uaLog.major("test case = %s , decoding fail, expected = %s", testCase.testCase, testCase.expectedResult);
				}
			}
			uaLog.info("");
		
			
		}
		
		
		// These accessor examples run only when the named case exists in the data file and its
		// decode succeeded.
		DecodeTestCase testCase = findCase(cases, "CapIDPArg");
		
		if (testCase != null && testCase.result != null) {
			Asn1Object result = testCase.result;
			uaLog.info("service key = %d", result.getInt("serviceKey"));
			uaLog.info("calling party number = %s", result.getNBCDString("callingPartyNumber"));
			uaLog.info("calling party category = %d", result.getInt("callingPartysCategory"));
			uaLog.info("iPSSPCapabilities = %d", result.getInt("iPSSPCapabilities"));

			uaLog.info("originalCalledPartyID = %s", result.getNBCDString("originalCalledPartyID"));
			
			// Each array element is itself an object whose "value" field is printed as bytes.
			Asn1Object[] arrays = result.getArray("extensions");
			for(Asn1Object obj : arrays) {
				uaLog.info("value = %s", ByteUtil.toString(obj.getBytes("value")));
			}
			
			
			Asn1Object bearerCap = result.getMember("bearerCapability");
			// has guards the read, so an absent optional member is not fetched.
			if (bearerCap.has("bearerCap"))
				uaLog.info("bearerCap = %s", ByteUtil.toString(bearerCap.getBytes("bearerCap")));

			uaLog.info("bearerCap = %s", result.getValue("bearerCapability"));
			uaLog.info("bearereCap = %s", result.getChoice("bearerCapability"));
			// The same field is read through both getString and getInt, and both values are logged
			// side by side.
			uaLog.info("eventTypeBCSM = %s(%d)", result.getString("eventTypeBCSM") , result.getInt("eventTypeBCSM"));
			uaLog.info("iMSI = %s", result.getNBCDString("iMSI"));
			
			// Nested fields are reached by getMember first, then a typed getter on the returned
			// object.
			uaLog.info("locationInformation.ageOfLocationInformation = %s", result.getMember("locationInformation").getInt("ageOfLocationInformation"));
			uaLog.info("locationInformation.currentLocationRetrived = %s", result.getMember("locationInformation").getValue("currentLocationRetrived"));
			
			uaLog.info("ext-basicServiceCode = %s", result.getChoice("ext-basicServiceCode"));
			
			
		}
		
		
		testCase = findCase(cases, "CapPAArg");

		if (testCase != null && testCase.result != null) {
			Asn1Object result = testCase.result;
			// getChoice results can be chained to descend through nested choices.
			uaLog.info("informationToSend = %s", result.getChoice("informationToSend").getChoice("messageID"));
			
			uaLog.info("requestAnnouncementComplete = %s", result.getBoolean("requestAnnouncementComplete"));
		
			
		}
		
		testCase = findCase(cases, "BIT_STRING_ENUM");
		
		if (testCase != null && testCase.result != null) {
			Asn1Object result = testCase.result;
			// isBitSet looks up a bit by its name rather than by its position.
			uaLog.info("color has red? = %s", result.isBitSet("red"));
			uaLog.info("color has blue? = %s", result.isBitSet("blue"));
		}
	}
	
	
	
	
}
