/*
 * Punctuation the test-case lexer recognises, each constant returning its literal text from
 * value().
 */
package com.norvilix.asn1.testcase;

import com.norvilix.ualib.parser.SymbolEnum;

public enum DecodeTestSymbol  implements SymbolEnum {
	EQUAL("="),
	LBRACE("{"),
	RBRACE("}");
	
	private String val;
	
	private DecodeTestSymbol(String val) {
		this.val = val;
	}

	@Override
	public String value() {
		return val;
	}
}
