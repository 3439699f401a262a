/*
 * Turns a character stream into Token objects: runs of non-whitespace, non-symbol characters
 * become keyword, NUMBER or IDENTIFIER tokens, and symbol characters become one- or two-character
 * symbol tokens. Calls share one pending character (lookAheadCh) and one peeked token
 * (lookAheadToken), so getNextToken after lookAheadToken returns the same token. getStringUntil
 * and getStringUntilQuot read raw text from the same stream up to a delimiter, leave that
 * delimiter pending, and ignore any peeked token.
 */
package com.norvilix.dbRuleEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

class Lexer {
	private Reader in;
	int lineno = 1;
	private StringBuffer buf = new StringBuffer();
	/**
	 * True only while buf is non-empty and every character in it is a digit: "12" stays true,
	 * "12a" turns false on 'a', and "a1" never becomes true.
	 */
	boolean isBufDigit = false;
	/**
	 * -1 means no pending character; otherwise it is a character already read from the stream that
	 * the next read must handle first.
	 */
	private int lookAheadCh = -1;
	/**
	 * null means no token has been peeked.
	 */
	private Token lookAheadToken;
	
	Lexer(InputStream in){
		this.in = new InputStreamReader(in);
	}
	
	Lexer(StringReader in){
		this.in = in;
	}
	
	Lexer(StringReader in, int lineno){
		this.in = in;
		this.lineno = lineno;
	}
	
	boolean isWhiteSpace(int ch){
		if(ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r')
			return true;
		else
			return false;
	}
	
	int isSymbol(int ch){
		return TokenType.isSymbol((char)ch);
	}
	
	private void appendBuffer(int ch) {
		if (buf.length() == 0) {
			if (Character.isDigit(ch))
				isBufDigit = true;
		} else {
			if (!Character.isDigit(ch))
				isBufDigit = false;
		}
		buf.append((char)ch);
	}
	
	private void newBuffer() {
		buf = new StringBuffer();
		isBufDigit = false;
	}
	
	private Token returnTokenInBuffer() {
		String ret = buf.toString();
		boolean isDigit = isBufDigit;
		newBuffer();
		// Spellings TokenType recognises win over the digit check; after that, all-digit words
		// become NUMBER and the rest IDENTIFIER.
		if (TokenType.isToken(ret))
			return new Token(TokenType.getTokenType(ret), ret, lineno);
		else if (isDigit)
			return new Token(TokenType.NUMBER, ret, lineno);
		else
			return new Token(TokenType.IDENTIFIER, ret, lineno);
	}
	
	private Token returnSymbol(int ch) {
		String symbol = new Character((char) ch).toString();
		if (TokenType.isToken(symbol))
			return new Token(TokenType.getTokenType(symbol), symbol, lineno);
		else
			return new Token(TokenType.SYMBOL, symbol, lineno);
	}
	
	private Token returnSymbol(int ch, int ch2) {
		String symbol = new StringBuffer().append((char) ch).append((char) ch2).toString();
		if (TokenType.isToken(symbol))
			return new Token(TokenType.getTokenType(symbol), symbol, lineno);
		else
			return new Token(TokenType.SYMBOL, symbol, lineno);
	}
	
	int getChar() throws IOException {
		if (in == null)
			return -1;
		else {
			int ch = in.read();
			if (ch == '\n')
				lineno++;
			// The reader is closed and dropped at end of input, so later calls return -1 without
			// reading.
			if (ch == -1) {
				in.close();
				in = null;
			}
			return ch;
		}
	}
	
	int lookAheadChar() throws IOException {
		if (lookAheadCh != -1)
			return lookAheadCh;
		do {
			int ch = getChar();
			if (ch == -1)
				return -1;
			else if (!isWhiteSpace(ch)) {
				lookAheadCh = ch;
				return lookAheadCh;
			}
		} while (true);
	}
	
	boolean hasMoreToken() throws IOException {
		if (lookAheadToken() != null)
			return true;
		else
			return false;
	}
	
	Token lookAheadToken() throws IOException {
		if (lookAheadToken != null)
			return lookAheadToken;
		else {
			lookAheadToken = _getNextToken();
			return lookAheadToken;
		}
	}
	
	Token getNextToken() throws IOException {
		if (lookAheadToken != null) {
			Token ret = lookAheadToken;
			lookAheadToken = null;
			return ret;
		} else
			return _getNextToken();
	}
	
	/**
	 * Example, assuming '>' starts two-character symbols and ">=" is a listed pair: for "a>=b",
	 * 'a' is buffered, '>' ends the word and is left pending, so the word token a is returned; the
	 * next call finds '>' pending, reads '=' and returns ">=".
	 */
	Token _getNextToken() throws IOException {
		if (lookAheadCh != -1) {
			if (isSymbol(lookAheadCh) == 1) {
				Token ret = returnSymbol(lookAheadCh);
				lookAheadCh = -1;
				return ret;
			} else if (isSymbol(lookAheadCh) == 2) {
				int ch = getChar();
				if (ch == -1) {
					Token ret = returnSymbol(lookAheadCh);
					lookAheadCh = -1;
					return ret;
				}
				if (TokenType.isSymbol((char) lookAheadCh, (char) ch)) {
					Token ret = returnSymbol(lookAheadCh, ch);
					lookAheadCh = -1;
					return ret;
				} else {
					Token ret = returnSymbol(lookAheadCh);
					// The unpaired second character is kept for the next call unless it is
					// whitespace.
					lookAheadCh = isWhiteSpace(ch) ? -1 : ch;
					return ret;
				}
			} else {
				appendBuffer((char) lookAheadCh);
				lookAheadCh = -1;
			}
		}
		while (true) {
			int ch = getChar();
			if (ch == -1)
				break;
			else if (isWhiteSpace(ch)) {
				if (buf.length() > 0)
					return returnTokenInBuffer();
				else
					continue;
			} else if (isSymbol(ch) != 0) {
				if (buf.length() > 0) {
					lookAheadCh = ch;
					return returnTokenInBuffer();
				} else {
					if (isSymbol(ch) == 1)
						return returnSymbol(ch);
					else {
						lookAheadCh = getChar();
						if (isWhiteSpace(lookAheadCh))
							lookAheadCh = -1;
						if (lookAheadCh == -1)
							return returnSymbol(ch);
						// If no pair forms, lookAheadCh keeps the second character for the next
						// call.
						if (TokenType.isSymbol((char) ch, (char) lookAheadCh)) {
							Token tok = returnSymbol(ch, lookAheadCh);
							lookAheadCh = -1;
							return tok;
						} else
							return returnSymbol(ch);
					}
				}
			} else
				appendBuffer((char) ch);
		}
		// End of input flushes a pending word; null means no tokens remain, which hasMoreToken
		// relies on.
		if (buf.length() > 0)
			return returnTokenInBuffer();
		else
			return null;
	}
	
	String getStringUntil(char character) throws IOException {
		int prevCh = -1;
		// A pending character equal to the delimiter yields an empty string and stays pending.
		if (lookAheadCh != -1) {
			if (lookAheadCh == character)
				return "";
			else {
				appendBuffer((char) lookAheadCh);
				lookAheadCh = -1;
			}
		}
		while (true) {
			int ch = getChar();
			if (ch == -1)
				break;
			else if (ch == character) {
				// The delimiter is kept pending rather than included in the returned text.
				lookAheadCh = ch;
				String ret = buf.toString();
				newBuffer();
				return ret;
			} else {
				appendBuffer(ch);
			}
		}
		if (buf.length() > 0) {
			String ret = buf.toString();
			newBuffer();
			return ret;
		} else
			return null;
	}

	String getStringUntilQuot() throws IOException {
		int nested = 1;
		boolean inDoubleQuote = false;
		int prevCh = -1;
		if (lookAheadCh != -1) {
			if (lookAheadCh == '\'')
				return "";
			else {
				appendBuffer((char) lookAheadCh);
				lookAheadCh = -1;
			}
		}
		// Example: for it\'s' the escaped quote is kept and the text is it\'s; for a\\' the second
		// backslash resets prevCh, so the quote ends the text as a\\.
		while (true) {
			int ch = getChar();
			if (ch == -1)
				break;
			else if (ch == '\'') {
				// an escaped quote or one inside double quotes does not end the string
				if (prevCh == '\\' || inDoubleQuote) {
				} else {
					lookAheadCh = ch;
					String ret = buf.toString();
					newBuffer();
					return ret;
				}
			} else if (ch == '\"') {
				if (prevCh != '\\') {
					inDoubleQuote = !inDoubleQuote;
				}
			}
			// Backslashes and quote characters are appended as read; nothing is unescaped.
			appendBuffer(ch);
			if (prevCh == '\\' && ch == '\\')
				prevCh = -1;
			else
				prevCh = ch;
		}
		if (buf.length() > 0) {
			String ret = buf.toString();
			newBuffer();
			return ret;
		} else
			return null;
		
	}
}
