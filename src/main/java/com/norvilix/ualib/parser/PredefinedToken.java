/*
 * Token kinds the lexer assigns without a user enum; USER_DEFINED marks tokens from registered
 * symbols or keywords.
 */
package com.norvilix.ualib.parser;

public enum PredefinedToken {
	NUMBER,
	IDENTIFIER,
	SYMBOL,
	COMMENT,
	USER_DEFINED;
	
	/**
	 * Case-sensitive name match, so "NUMBER" is true and "number" is false.
	 */
	public static boolean isPredefinedToken(String enumName){
		PredefinedToken[] tokens = PredefinedToken.values();
		for(int i = 0 ; i < tokens.length ; i++){
			if(tokens[i].name().equals(enumName)) return true;
		}
		return false;
	}
}
