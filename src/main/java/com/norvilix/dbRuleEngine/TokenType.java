/*
 * Lists the token kinds of a rule-expression lexer: one- and two-character symbols, keywords, and
 * the open kinds NUMBER, IDENTIFIER and SYMBOL. The static block indexes every kind with text in
 * tokenMap, and every symbol kind by its first character in symbolMap. isSymbol(char) tells a
 * lexer how many characters to examine, and isSymbol(char, char) confirms a two-character pair.
 */
package com.norvilix.dbRuleEngine;

import java.util.ArrayList;
import java.util.HashMap;

enum TokenType {
	LPAREN('('),
	RPAREN(')'),
	COMMA(','),
	NOT_EQUAL('!', '='),
	EQUAL('='),
	QUOT('\''),
	GT('>'), 
	GE('>', '='),
	LT('<'),
	LE('<', '='), 
	
	BETWEEN("between"), 
	AND("and"), 
	OR("or"), 
	NOT("not"), 
	IN("in"), 
	IS("is"),
	NULL("null"), 
	LIST("list"), 
	TABLE("table"), 
	RULESET("ruleset"), 
	
	STARTS("starts"), 
	MATCH("match"),
	ENDS("ends"), 
	COLON(':'), 
	/**
	 * An empty value keeps these out of tokenMap, and getName falls back to the constant name.
	 */
	NUMBER(""),
	IDENTIFIER(""),
	SYMBOL(""); 
	
	
	
	
	/**
	 * Only the first two slots are ever filled.
	 */
	char symbol[] = new char[3];	
	int symbolLen = 0;
	boolean isSymbol = false;
	String val;
	
	static HashMap<String, TokenType> tokenMap = new HashMap<String, TokenType>();
	
	static HashMap<Character, ArrayList<TokenType>> symbolMap = new HashMap<Character, ArrayList<TokenType>>();
	
	static {
		for (TokenType token : TokenType.values()) {
			// Symbols go into tokenMap by their text too, so "!=" looks up NOT_EQUAL.
			if (token.getValue().length() > 0)
				tokenMap.put(token.getValue(), token);
			if (token.isSymbol) {
				ArrayList<TokenType> list;
				if (symbolMap.containsKey(token.symbol[0])) 
					list = symbolMap.get(token.symbol[0]);
				else {
					list = new ArrayList<TokenType>();
					symbolMap.put(token.symbol[0], list);
				}
				list.add(token);
			}			
		}
	}
	
	TokenType(char symbol) {
		this.symbol[0] = symbol;
		isSymbol = true;
		symbolLen = 1;
		val = (new Character(symbol)).toString();
	}
	
	TokenType(char symbol1, char symbol2) {
		this.symbol[0] = symbol1; 
		this.symbol[1] = symbol2;
		isSymbol = true;
		symbolLen = 2;
		val = (new StringBuilder()).append(symbol1).append(symbol2).toString();
	}
	
	TokenType(String val) {
		this.val = val;
	}
	
	String getValue() {
		return val;
	}
	
	public String getName() {
		if (val.length() > 0)
			return val;
		else
			return super.name();
	}
	
	
	public static TokenType getTokenType(String word) {
		return tokenMap.get(word);
	}
	
	public static boolean isToken(String word) {
		return tokenMap.containsKey(word);
	}
	
	public static int isSymbol(char symbol) {
		if (symbolMap.containsKey(symbol)) {
			ArrayList<TokenType> list = symbolMap.get(symbol);
			// For example '(' maps only to LPAREN, giving 1; '!' maps only to NOT_EQUAL, giving 2;
			// '>' maps to GT and GE, giving 2, so 2 means check the next character, not that a
			// two-character token is certain.
			if (list.size() == 1) {
				TokenType token = list.get(0);
				if (token.symbolLen == 1)
					return 1;
				else
					return 2;
			} else {
				return 2;
			}					
		}
		// Characters that start no symbol, such as letters or digits, give 0.
		return 0;
	}
	
	public static boolean isSymbol(char symbol1, char symbol2) {
		if (symbolMap.containsKey(symbol1)) {
			ArrayList<TokenType> list = symbolMap.get(symbol1);
			for (TokenType token: list) {
				if (token.symbolLen == 2 && token.symbol[0] == symbol1 && token.symbol[1] == symbol2)
					return true;				
			}					
		}
		return false;
	}
	 
	
	
}
