/*
 * Immutable token handed out by the lexer, holding its kind as an enum, its source text, its line
 * and its indent level.
 */
package com.norvilix.ualib.parser;

public class LexToken{
	static final int definedByEnum = 3;
	Enum enumTokenType;
	String value;
	int lineNo;
	int indentLevel;
	/**
	 * The first constructor never assigns this field, so user-defined tokens keep USER_DEFINED
	 * whatever kind is passed.
	 */
	PredefinedToken tokenType = PredefinedToken.USER_DEFINED;
	public LexToken(PredefinedToken tokenType,Enum enumTokenType,String value,int lineNo,int indentLevel){
		this.enumTokenType = enumTokenType;
		this.value = value;
		this.lineNo = lineNo;
		this.indentLevel = indentLevel;
	}
	public LexToken(PredefinedToken tokenType,String value,int lineNo,int indentLevel){
		this.tokenType  = tokenType;
		// Predefined kinds use their PredefinedToken as the enum returned by getToken, so parsers
		// can compare against values such as PredefinedToken.IDENTIFIER.
		this.enumTokenType = tokenType;
		this.value = value;
		this.lineNo = lineNo;
		this.indentLevel = indentLevel;
	}
	public Enum getToken(){
		return enumTokenType;
	}
	public int getLineNo(){
		return lineNo;
	}
	public String getValue(){
		return value;
	}
	public int getIndentLevel(){
		return indentLevel;
	}
}
