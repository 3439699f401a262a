/*
 * Keywords of the test-case format, each spelled exactly as its constant name.
 */
package com.norvilix.asn1.testcase;

import com.norvilix.ualib.parser.KeywordEnum;

public enum DecodeTestToken implements KeywordEnum {
	BEGIN,
	END,
	TYPE,
	NAME,
	INPUT,
	OUTPUT,
	;
	@Override
	public String value() {
		return this.name();
	}
	
}
