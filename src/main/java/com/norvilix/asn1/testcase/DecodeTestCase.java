/*
 * Holds one parsed decode test: its labels, ASN.1 type name, input bytes, expected text and
 * decoded result, with toString built from the annotated fields.
 */
package com.norvilix.asn1.testcase;

import com.norvilix.asn1.Asn1Object;
import com.norvilix.dbif.StringMaker;
import com.norvilix.dbif.ToString;

public class DecodeTestCase {
	@ToString
	String testCase;
	
	@ToString
	String name;
	
	
	@ToString
	String typeName;
	
	@ToString
	byte[] bytes;
	
	@ToString
	String expectedResult;
	
	Asn1Object result;
	
	@Override
	public String toString() {
		return StringMaker.toString(this);
	}
	
		
}
