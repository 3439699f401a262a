/*
 * Builds the lexer's lookup tables from a symbol enum and an optional keyword enum, each constant
 * contributing its value() text. Text maps to its constant for whole-word matching, and symbols
 * are also grouped by first character. isSymbol can then tell from one character whether a symbol
 * is complete or may continue. The factory methods create tokens of each predefined kind.
 */
package com.norvilix.ualib.parser;

import java.util.ArrayList;
import java.util.HashMap;

public class LexTokenManager<Symbol extends Enum<Symbol> & SymbolEnum, Token extends Enum<Token> & KeywordEnum> {
	
	/**
	 * Candidate symbols grouped by first character, which both isSymbol methods scan.
	 */
	HashMap<Character,ArrayList<Symbol>> symbolMap = new HashMap<Character,ArrayList<Symbol>>();
	/**
	 * Shared text-to-constant map for symbols and keywords; empty text is never entered.
	 */
	HashMap<String,Enum> tokenMap = new HashMap<String,Enum>();
	HashMap<String,Enum> tokenNameMap = new HashMap<String,Enum>();
	Class<Symbol> symbolClass;
	Class<Token> tokenClass;
	HashMap<Token,String> tokens = new HashMap<>();
	HashMap<Symbol,String> symbols = new HashMap<>();
	
	public LexTokenManager(Class<Symbol> symbolEnum){
		this(symbolEnum,null);
	}
	public LexTokenManager(Class<Symbol> symbolEnum,Class<Token> tokenEnum){
		if(symbolEnum != null) {
			symbolClass = symbolEnum;
			for(Symbol token:symbolClass.getEnumConstants()){
				tokenNameMap.put(token.name(), token);
				addSymbol(token, token.value());
			}
		}
		if(tokenEnum != null) {
			tokenClass = tokenEnum;
			// Keywords are registered after symbols, so a keyword with the same text or constant
			// name overwrites the symbol's entry in tokenMap and tokenNameMap.
			for(Token token:tokenClass.getEnumConstants()){
				tokenNameMap.put(token.name(), token);
				addToken(token, token.value());
			}
		}
	}
	
	public void addSymbol(Symbol symbolEnum,String symbol){
		if(symbol.length() > 0) tokenMap.put(symbol, symbolEnum);
		symbols.put(symbolEnum, symbol);
		ArrayList<Symbol> list;
		if(symbolMap.containsKey(symbol.charAt(0))){
			list = symbolMap.get(symbol.charAt(0));
		}else {
			list = new ArrayList<Symbol>();
			symbolMap.put(symbol.charAt(0), list);
		}
		list.add(symbolEnum);
	}
	public void addToken(Token tokenEnum,String token){
		tokens.put(tokenEnum,token);
		if(token.length() > 0) tokenMap.put(token, tokenEnum);
	}
	/**
	 * 0 for not symbol
	 * 1 for symbol
	 * 2 for possible symbol
	 */
	int isSymbol(char symbol){
		// Example: if only "+" starts with '+', the result is 1. If "+" and "++" are both
		// registered, the list has two entries and the result is 2. If only "->" starts with '-',
		// the result is also 2, because that symbol is longer than one character.
		if(symbolMap.containsKey(symbol)){
			ArrayList<Symbol> list = symbolMap.get(symbol);
			if(list.size() == 1){
				Symbol token = list.get(0);
				String symbolStr = symbols.get(token);
				if(symbolStr.length() == 1) return 1;
				return 2;
			}else{
				return 2;
			}
		}
		return 0;
	}
	
	boolean isToken(String word){
		return tokenMap.containsKey(word);
	}
	Enum getTokenType(String word){
		return tokenMap.get(word);
	}
	LexToken newToken(Enum tokenType,String word,int lineno,int indentLevel){
		return new LexToken(PredefinedToken.USER_DEFINED, tokenType, word, lineno, indentLevel);
	}
	LexToken newIdentifierToken(String word,int lineno,int intdentLevel){
		return new LexToken(PredefinedToken.IDENTIFIER, word, lineno, intdentLevel);
	}
	LexToken newNumberToken(String word,int lineno,int indentLevel){
		return new LexToken(PredefinedToken.NUMBER,word,lineno,indentLevel);
	}
	LexToken newSymbolToken(String symbol,int lineno,int indentLevel){
		return new LexToken(PredefinedToken.SYMBOL,symbol,lineno,indentLevel);
	}
	/**
	 * True only for a registered symbol that is exactly these two characters; longer symbols
	 * sharing the prefix do not match.
	 */
	boolean isSymbol(char symbol1,char symbol2){
		if(symbolMap.containsKey(symbol1)){
			ArrayList<Symbol> list = symbolMap.get(symbol1);
			for(Symbol token:list){
				String symbolStr = symbols.get(token);
				if(symbolStr.length() == 2 
						&& symbolStr.charAt(0) == symbol1
						&& symbolStr.charAt(1) == symbol2 ) return true;
			}
		}
		return false;
	}
}
