/*
 * Base for hand-written parsers that owns a Lexer built from a LexTokenManager, which is either
 * made from symbol and keyword enum classes or passed in ready-made. Subclasses read tokens
 * through getNextToken and lookAheadToken, or through the expect helpers, which compare a token's
 * enum by identity with the expected constant. A mismatch throws a ParseException naming the
 * expected constant, the actual text and its line. Comment-style switches and close are passed
 * straight to the lexer.
 */
package com.norvilix.ualib.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public abstract class AbstractParser<Symbol extends Enum<Symbol> & SymbolEnum, Token extends Enum<Token> & KeywordEnum>{
	Lexer lex;

	public AbstractParser(Class<Symbol> clazz,InputStream in){
		lex = new Lexer(new LexTokenManager(clazz), in);
	}
	public AbstractParser(Class<Symbol> clazz,StringReader in,int lineNo){
		lex = new Lexer(new LexTokenManager(clazz), in, lineNo);
	}
	public AbstractParser(
			Class<Symbol> clazz,Class<Token> tokenClazz, InputStream in) {
		lex = new Lexer(new LexTokenManager(clazz,tokenClazz), in);
	}
	public AbstractParser(
			Class<Symbol> clazz,Class<Token> tokenClazz, StringReader in ,int lineNo) {
		lex = new Lexer(new LexTokenManager(clazz,tokenClazz), in ,lineNo);
	}
	public AbstractParser(LexTokenManager<?,?> manager,InputStream in){
		lex = new Lexer(manager,in);
	}
	public AbstractParser(LexTokenManager<?,?> manager,StringReader in,int lineNo){
		lex = new Lexer(manager,in,lineNo);
	}
	
	/**
	 * A null token from the lexer, taken here as end of input, returns null instead of failing, so
	 * callers can stop cleanly at the end of a line or file.
	 */
	protected LexToken getTokenExpectOrEOL(Enum expectToken) throws IOException, ParseException {
		LexToken tok = lex.getNextToken();
		if(tok == null) return null;
		if(tok.getToken() != expectToken){
			throw new ParseException(expectToken.toString(),tok.getValue(),tok.getLineNo());
		}
		return tok;
	}
	protected LexToken getTokenExpect(Enum expectToken) throws IOException, ParseException {
		LexToken tok = lex.getNextToken();
		// End of input has no token to carry a line, so it is reported as the text "eof" with line
		// -1.
		if(tok == null) throw new ParseException(expectToken.toString(),"eof",-1);
		if(tok.getToken() != expectToken){
			throw new ParseException(expectToken.toString(),tok.getValue(),tok.getLineNo());
		}
		return tok;
	}
	protected LexToken getNextToken() throws IOException {
		return lex.getNextToken();
	}
	protected LexToken lookAheadToken() throws IOException {
		return lex.lookAheadToken();
	}
	/**
	 * Builds but does not throw, so callers can throw it after their own checks on a token they
	 * already read.
	 */
	protected ParseException newParseException(Enum expectToken,LexToken token){
		 return new ParseException(expectToken.toString(),token.getValue(),token.getLineNo());
	}
	protected Lexer getLexer(){
		return lex;
	}
	protected LexTokenManager<?,?> getLexTokenManager(){
		return lex.tokenManager;
	}
	
	public void enableCPPStyleComment(){
		lex.enableCPPStyleComment();
	}
	public void enableCStyleComment(){
		lex.enableCStyleComment();
	}
	public void enableShellScriptStyleComment(){
		lex.enableShellScriptStyleComment();
	}
	public void close() {
		lex.close();
	}
	
}
