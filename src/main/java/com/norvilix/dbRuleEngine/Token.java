/*
 * Holds one lexed token: its kind, its source text and the line it was read on.
 */
package com.norvilix.dbRuleEngine;

class Token {
	
	public Token(TokenType token, String val, int lineno) {
		super();
		this.token = token;
		this.val = val;
		this.lineno = lineno;
	}

	TokenType token;
	String val;
	int lineno;
}
