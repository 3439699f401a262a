package com.norvilix.diameter;

import com.norvilix.ualib.parser.SymbolEnum;

/**
 * Punctuation of a Diameter text dump for DiameterLogParser; value() is the literal text matched.
 * "-" and "." are no symbols, so AVP names such as Credit-Control-Request stay one word.
 */
public enum DiameterLogToken implements SymbolEnum {
	LPAREN("("),
	RPAREN(")"),
	COMMA(","),
	LBRACKET("["),
	RBRACKET("]"),
	COLON(":"),
	EQUAL("="),
	LBRACE("{"),
	RBRACE("}");

	private String val;

	private DiameterLogToken(String val) {
		this.val = val;
	}

	@Override
	public String value() {
		return val;
	}
}
