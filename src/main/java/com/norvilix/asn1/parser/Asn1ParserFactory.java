package com.norvilix.asn1.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Makes a parser for ASN.1 text. The text is read here and "--" comments are removed, since the
 * lexer knows only C style comments; line breaks are kept so errors name the right line.
 */
public class Asn1ParserFactory {

	public static Asn1Parser getAsn1Parser(BufferedReader in) throws IOException {
		StringBuilder text = new StringBuilder();
		String line;
		try {
			while((line = in.readLine()) != null) {
				text.append(stripComment(line).replace('\f', ' ').replace('\u00a0', ' '));
				// The space ends a word before the newline moves the lexer's line count.
				text.append(" \n");
			}
		} finally {
			in.close();
		}
		return new Asn1ParserImpl(new StringReader(text.toString()), 1);
	}

	/**
	 * A comment runs from "--" to the next "--" or the end of the line; quoted text is kept.
	 */
	static String stripComment(String line) {
		StringBuilder ret = new StringBuilder();
		boolean inComment = false;
		boolean inString = false;
		for(int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if(!inString && ch == '-' && i + 1 < line.length() && line.charAt(i + 1) == '-') {
				inComment = !inComment;
				// a longer run of hyphens counts as one "--"
				while(i + 1 < line.length() && line.charAt(i + 1) == '-')
					i++;
				ret.append(' ');
				continue;
			}
			if(inComment)
				continue;
			if(ch == '"')
				inString = !inString;
			ret.append(ch);
		}
		return ret.toString();
	}
}
