/*
 * Keyword set handed to the parser's token manager next to the symbols. Multi-word ASN.1 keywords
 * such as OCTET STRING or OBJECT IDENTIFIER are split into one-word constants that the parser
 * matches one after another.
 */
package com.norvilix.asn1.parser;

import com.norvilix.ualib.parser.KeywordEnum;

/**
 * Reserved words the parser acts on; value() is the spelling.
 */
public enum Asn1Keyword implements KeywordEnum {
	DEFINITIONS, BEGIN, END, IMPLICIT, EXPLICIT, AUTOMATIC, TAGS, EXTENSIBILITY, IMPLIED,
	EXPORTS, IMPORTS, FROM, SEQUENCE, SET, CHOICE, OF, OPTIONAL, DEFAULT, COMPONENTS,
	APPLICATION, PRIVATE, UNIVERSAL, SIZE, INTEGER, ENUMERATED, BIT, OCTET, STRING, OBJECT,
	IDENTIFIER, CHARACTER, EMBEDDED, PDV, BOOLEAN, REAL, NULL, EXTERNAL, ANY, DEFINED, BY,
	CLASS, WITH, SYNTAX, TRUE, FALSE, MACRO;

	@Override
	public String value() {
		return this.name();
	}
}
