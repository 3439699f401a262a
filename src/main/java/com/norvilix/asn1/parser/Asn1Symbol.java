package com.norvilix.asn1.parser;

import com.norvilix.ualib.parser.SymbolEnum;

/**
 * Punctuation of ASN.1 notation. The lexer reads "::=" as "::" "=" and "..." as ".." ".". Neither
 * '-' nor '&' is a symbol, so hyphenated names and &field names stay one word.
 */
public enum Asn1Symbol implements SymbolEnum {
	LBRACE("{"),
	RBRACE("}"),
	LPAREN("("),
	RPAREN(")"),
	LBRACKET("["),
	RBRACKET("]"),
	COMMA(","),
	SEMI(";"),
	COLON(":"),
	DCOLON("::"),
	EQUAL("="),
	DOT("."),
	DDOT(".."),
	BAR("|"),
	LT("<"),
	QUOT("'"),
	DQUOT("\"");

	private String val;

	private Asn1Symbol(String val) {
		this.val = val;
	}

	@Override
	public String value() {
		return val;
	}
}
