/*
 * Lists the single-character symbols of the brace-based config syntax. Each constant keeps its
 * characters, how many there are, and a string form. The parser compares a looked-ahead character
 * with one of them, e.g. LBRACE.getSymbol(0).
 */
package com.norvilix.ualib.parser.complexConfig;

import com.norvilix.ualib.parser.SymbolEnum;

public enum ComplexConfigTokenType implements SymbolEnum {
	EQUAL('='),
	LBRACE('{'),
	RBRACE('}'),
	LPAREN('('),
	RPAREN(')'),
	QUOT('\''),
	SLASH('/'),
	STAR('*'),
	;
	
	String val;
	/**
	 * Room for three characters, but the constructors fill at most two; symbolLen says how many
	 * are in use.
	 */
	char[] symbol = new char[3];
	int symbolLen = 0;
	boolean isSymbol = false;
	
	private ComplexConfigTokenType() {
	}

	private ComplexConfigTokenType(String tokenStr) {
		this.val = tokenStr;
	}
	
	private ComplexConfigTokenType(char symbol) {
		this.symbol[0] = symbol;
		isSymbol = true;
		symbolLen = 1;
		val = new Character(symbol).toString();
	}

	private ComplexConfigTokenType(char symbol1, char symbol2) {
		this.symbol[0] = symbol1;
		this.symbol[1] = symbol2;
		isSymbol = true;
		symbolLen = 2;
		val = new StringBuilder().append(symbol1).append(symbol2).toString();
	}
	
	public String getName() {
		// Falls back to the constant's name when the string form is empty.
		if(val.length() > 0)
			return val;
		else
			return name();
	}

	public char getSymbol(int idx) {
		return symbol[idx];
	}

	public int getSymbolSize() {
		return symbolLen;
	}

	public String getValue() {
		return val;
	}

	public boolean isSymbol() {
		return isSymbol;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.ualib.parser.SymbolEnum#value()
	 */
	@Override
	public String value() {
		return val;
	}
}
