package com.norvilix.ualib.parser;

import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;

/**
 * Splits characters into words, numbers and registered symbols. Comments are skipped once enabled.
 * Holds a pushback queue of characters and at most one looked-ahead token.
 */
public class Lexer {
	
	int lineno = 1;
	int indentLevel = 0;
	private StringBuffer buf = new StringBuffer();
	/**
	 * Set when the word starts with a digit or '-', and cleared by any later letter. For example,
	 * "12.5" stays a number and "12ab" becomes an identifier.
	 */
	boolean isBufDigit = false;
	private Reader in;
	/**
	 * Pushed-back characters come out before the reader is read again. They do not move lineno or
	 * indentLevel a second time.
	 */
	LinkedList<Integer> chStream = new LinkedList<Integer>();
	LexToken lookAheadToken = null;
	boolean c_style_comment = false;
	boolean cpp_style_comment = false;
	boolean shell_script_style_comment = false;
	boolean return_comment_as_token = false;
	LexTokenManager tokenManager;
	Lexer(LexTokenManager tokenManager,InputStream in){
		this.tokenManager = tokenManager;
		this.in = new InputStreamReader(in);
	}
	Lexer(LexTokenManager tokenManager,StringReader in){
		this.tokenManager = tokenManager;
		this.in = in;
		
	}
	public Lexer(LexTokenManager manager, StringReader in, int lineNo) {
		this.tokenManager = manager;
		this.in = in;
		this.lineno = lineNo;
	}
	boolean isWhiteSpace(int ch){
		if(ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r') return true;
		return false;
	}
	int isSymbol(int ch){
		return tokenManager.isSymbol((char)ch);
	}
	private void appendBuffer(int ch){
		if(buf.length() == 0){
			if(Character.isDigit(ch) || ch == '-') isBufDigit = true;
		}else{
			if(ch != '.' && Character.isLetter(ch)) isBufDigit = false;
		}
		buf.append((char)ch);
	}
	private void newBuffer(){
		buf = new StringBuffer();
		isBufDigit = false;
	}
	public String returnStringInBuffer(){
		String ret = buf.toString();
		buf = new StringBuffer();
		isBufDigit = false;
		return ret;
	}
	private LexToken returnTokenInBuffer(){
		String ret = buf.toString();
		boolean isDigit = isBufDigit;
		newBuffer();
		// A registered spelling wins over the number flag, so a keyword that starts with a digit
		// is still returned as that keyword.
		if(tokenManager.isToken(ret)){
			return tokenManager.newToken(tokenManager.getTokenType(ret), ret, lineno,indentLevel); 
		}else if(isDigit){
			return tokenManager.newNumberToken(ret,lineno,indentLevel);
		}else{
			return tokenManager.newIdentifierToken(ret, lineno,indentLevel);
		}
	}
	private LexToken returnSymbol(int ch){
		String symbol = new Character((char)ch).toString();
		if(tokenManager.isToken(symbol)){
			return tokenManager.newToken(tokenManager.getTokenType(symbol),symbol,lineno,indentLevel);
		}else {
			return tokenManager.newSymbolToken(symbol, lineno,indentLevel);
		}
	}
	private LexToken returnSymbol(int ch,int ch2){
		String symbol = new StringBuffer().append((char)ch).append((char)ch2).toString();
		if(tokenManager.isToken(symbol)){
			return tokenManager.newToken(tokenManager.getTokenType(symbol),symbol,lineno,indentLevel);
		}else {
			return tokenManager.newSymbolToken(symbol, lineno,indentLevel);
		}
	}
	int getChar() throws IOException{
		if(in == null) return -1;
		if(chStream.size() > 0){
			int ret = chStream.removeFirst();
			return ret;
		}else{
			int ch = in.read();
			// Line and tab counters move only on characters read from the reader.
			if(ch == '\n') {
				lineno++;
				indentLevel = 0;
			}else if(ch == '\t'){
				indentLevel++;
			}
			// At end of input the reader is closed and dropped.
			if(ch == -1) {
				in.close();
				in = null;
			}
			return ch;
		}
	}
	void backChar(int ch){
		chStream.addFirst(ch);
	}
	/**
	 * Whitespace skipped here is consumed for good. Only the first non-whitespace character is
	 * queued.
	 */
	public int lookAheadChar() throws IOException{
		if(chStream.size() > 0) return chStream.getFirst();
		int ch = -1;
		while((ch=getChar()) != -1){
			if(isWhiteSpace(ch)) continue;
			break;
		}
		if(ch == -1) return -1;
		chStream.addLast(ch);
		return ch;
	}
	public LexToken lookAheadToken() throws IOException{
		if(lookAheadToken != null) return lookAheadToken;
		lookAheadToken = getNextToken();
		return lookAheadToken;
	}
	public LexToken getNextToken() throws IOException{
		if(lookAheadToken != null) {
			LexToken ret = lookAheadToken;
			lookAheadToken = null;
			return ret;
		}
		int ch;
		while((ch = getChar()) != -1){
			if(isWhiteSpace(ch)) {
				// Whitespace ends the pending word.
				if(buf.length() > 0) return returnTokenInBuffer();
				continue;
			}
			if(ch == '#' && shell_script_style_comment){
				// A comment marker ends the pending word. It is pushed back so the next call
				// starts the comment.
				if(buf.length() > 0){
					backChar(ch);
					return returnTokenInBuffer();
				}
				String comment = getStringUntilNewLine();
				if(return_comment_as_token) {
					return new LexToken(PredefinedToken.COMMENT, comment, lineno, indentLevel );
				}
				continue;				
			}
			if(ch == '/'){
				// One more character is read to tell a comment from a lone '/'. If it is not a
				// comment start, it is pushed back and '/' goes on as a symbol or word character.
				int ch2 = getChar();
				if(ch2 == '*' && c_style_comment) {
					String comment = getStringUntilCStyleCommentClosing();
					if(return_comment_as_token) {
						return new LexToken(PredefinedToken.COMMENT, comment, lineno, indentLevel );
					}
					continue;
				}else if(ch2 == '/' && cpp_style_comment){
					String comment = getStringUntilNewLine();
					if(return_comment_as_token) {
						return new LexToken(PredefinedToken.COMMENT, comment, lineno, indentLevel );
					}
					continue;
				}else {
					backChar(ch2);
				}
			} 
			if(isSymbol(ch) != 0){
				if(buf.length() > 0){
					// The symbol ends the pending word and is pushed back to be returned on the
					// next call.
					backChar(ch);
					return returnTokenInBuffer();
				}	
				if(isSymbol(ch) == 1){
					return returnSymbol(ch);
				}else {
					// may be the first character of a two-character symbol
					int ch2 = getChar();
					// Whitespace after a possible prefix means the character stands alone, so "=
					// =" gives two '=' tokens. The whitespace itself is consumed.
					if(isWhiteSpace(ch2)) return returnSymbol(ch);
					if(tokenManager.isSymbol((char)ch, (char)ch2)){
						LexToken tok = returnSymbol(ch,ch2);
						return tok;
					}
					backChar(ch2);
					return returnSymbol(ch);
				}				
			}
			appendBuffer((char)ch);
		}
		if(buf.length() > 0) {
			return returnTokenInBuffer();
		}
		return null;		
	}
	private String getStringUntilCStyleCommentClosing() throws IOException {
		int ch;
		while((ch = getChar()) != -1){
			if(ch == '*'){
				int ch2 = getChar();
				// A '*' at end of input is kept in the comment text.
				if(ch2 == -1){
					appendBuffer(ch);
					return returnStringInBuffer();
				}
				if(ch2 == '/'){
					return returnStringInBuffer();
				}else{
					appendBuffer(ch);
					appendBuffer(ch2);
				}
			}else {
				appendBuffer((char)ch);
			}
		}
		if(buf.length() > 0) {
			return returnStringInBuffer();
		}
		return null;		
	}
	/**
	 * The newline is consumed but not included. Returns null if nothing was read before end of
	 * input.
	 */
	public String getStringUntilNewLine() throws IOException {
		int ch;
		while((ch = getChar()) != -1){
			if(ch == '\n') {
				return returnStringInBuffer();
			}
			appendBuffer((char)ch);
		}
		if(buf.length() > 0) {
			return returnStringInBuffer();
		}
		return null;		
	}

	/**
	 * Collects raw text, whitespace included, up to the first occurrence of the given token, which
	 * is consumed and not included. A word is compared only once a whitespace or symbol ends it.
	 */
	public String getStringUntilToken(Enum token) throws IOException {
		int ch;
		StringBuilder tokenBuf = new StringBuilder();
	
		while((ch = getChar()) != -1){
			if(isSymbol(ch)== 0 && !isWhiteSpace(ch) ){
				tokenBuf.append((char)ch);
				continue;
			}
			if(tokenBuf.length() > 0){
				Enum tok = tokenManager.getTokenType(tokenBuf.toString());
				if(tok == token){
					backChar(ch);
					return returnStringInBuffer();
				}else {
					buf.append(tokenBuf);
					tokenBuf = new StringBuilder();
				}
			}
			if(isSymbol(ch) == 0) {
				appendBuffer((char)ch);
				continue;
			}
			tokenBuf.append((char)ch);
			// Reads the second character of a possible two-character symbol before the lookup.
			if(isSymbol(ch) == 2){
				ch = getChar();
				if(ch == -1) break;
				tokenBuf.append((char)ch);
			}
			Enum tok = tokenManager.getTokenType(tokenBuf.toString());
			if(tok == token){
				return returnStringInBuffer();
			}else {
				buf.append(tokenBuf);
				tokenBuf = new StringBuilder();
			}
			
		}
		if(tokenBuf.length() > 0){
			buf.append(tokenBuf);
		}
		if(buf.length() > 0) {
			return returnStringInBuffer();
		}
		return null;		
	}
	/**
	 * Reads up to a single quote that is not escaped and not inside double quotes. That quote is
	 * pushed back and left out. In \\' the second backslash does not escape, so the quote ends the
	 * text.
	 */
	public String getStringUntilQuot() throws IOException {
		int ch;
		int nested = 1;
		boolean inDoubleQuote = false;
		int prevCh = -1;
		while((ch = getChar()) != -1){
			if(ch == '\''){
				if(prevCh != '\\' && inDoubleQuote == false){
					backChar(ch);
					return returnStringInBuffer();
				}
			}else if(ch == '"'){
				if(prevCh != '\\') 
					inDoubleQuote = !inDoubleQuote;
			}
			appendBuffer((char)ch);
			if(prevCh == '\\' && ch == '\\'){
				prevCh = -1;
			}else{
				prevCh = ch;
			}
		}
		if(buf.length() > 0) {
			return returnStringInBuffer();
		}
		return null;		
	}
	/**
	 * The caller has already consumed the opening brace, so nesting starts at 1. Braces inside
	 * quotes or after a backslash are not counted. The balancing rbrace is pushed back. With '{'
	 * and '}', "a{b}c}d" returns "a{b}c".
	 */
	public String getStringInBrace(int lbrace,int rbrace) throws IOException {
		int ch;
		int nested = 1;
		boolean inSingleQuote = false;
		boolean inDoubleQuote = false;
		int prevCh = -1;
		while((ch = getChar()) != -1){
			if(ch == '\''){
				if(prevCh != '\\'){ 
					if(inDoubleQuote == false) inSingleQuote = !inSingleQuote;
				}
			}else if(ch == '"'){
				if(prevCh != '\\'){ 
					if(inSingleQuote == false) inDoubleQuote = !inDoubleQuote;
				}
			}else if(ch == lbrace){
				if(inSingleQuote || inDoubleQuote || prevCh == '\\'){ 
				}else	nested++;
			}else if(ch == rbrace){
				if(inSingleQuote || inDoubleQuote || prevCh == '\\'){ 
				}else {
					nested--;
					if(nested == 0) {
						backChar(ch);
						String ret = buf.toString();
						buf = new StringBuffer();	
						return ret;
					}
				}
			}
			buf.append((char)ch);
			if(prevCh == '\\' && ch == '\\'){
				prevCh = -1;
			}else{
				prevCh = ch;
			}
		}
		if(buf.length() > 0) {
			String ret = buf.toString();
			buf = new StringBuffer();	
			return ret;
		}
		return null;		
	}
	public void enableCStyleComment(){
		c_style_comment = true;
	}
	public void enableCPPStyleComment(){
		cpp_style_comment = true;
	}
	public void enableShellScriptStyleComment(){
		shell_script_style_comment = true;
	}
	public void close() {
		if(in != null){
			try {
				in.close();
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			}
			in = null;
		}
	}

}
