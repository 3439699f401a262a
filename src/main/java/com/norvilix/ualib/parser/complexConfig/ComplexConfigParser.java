package com.norvilix.ualib.parser.complexConfig;

import com.norvilix.ualib.parser.AbstractParser;
import com.norvilix.ualib.parser.LexToken;
import com.norvilix.ualib.parser.LexTokenManager;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.parser.PredefinedToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 프로모션같은 복잡한 Configuration Parsing을 위한 Parser
 * 기본 형태를 {} 가 되며 멤버정보를 [name] = [value]로 표현한다.
 * {} 에서 , , . 등이 허용되지 않는다.
 * 예를 들어, 프로모션은 
 * <pre>
 * {
 *     promoName = 자동결합할인
 *     promoType = disc
 *     ageCode = none
 *     targetType = own
 * 	   prepaid = 0
 * 	   vat = 0
 *     minUseCount 1 maxUseCount = 12 discMethod = 9 discAmt = 4
 *     {
 *         targetType = own
 *         minUseCount = 1
 *         maxUseCount = 12
 *         assignFreePack = true
 *         baseTime = 5
 *     }
 * }
 * </pre>
 */
public class ComplexConfigParser extends AbstractParser {

	/**
	 * One token manager is shared by every parser instance.
	 */
	public static LexTokenManager<ComplexConfigTokenType, ?> tokenManager = new LexTokenManager<>(ComplexConfigTokenType.class);

	public ComplexConfigParser(InputStream in) {
		super(tokenManager, in);
		enableCStyleComment();
		enableCPPStyleComment();
	}
	
	public ComplexConfigParser(StringReader in, int lineNo) {
		super(tokenManager, in, lineNo);
		enableCStyleComment();
		enableCPPStyleComment();
	}

	/* (non-Javadoc)
	 * @see com.norvilix.ualib.parser.AbstractParser#getNextToken()
	 */
	@Override
	protected LexToken getNextToken() throws IOException {
		LexToken token = super.getNextToken();
		
		return token;
	}

	public ArrayList<ComplexConfigEntry> parse() throws IOException, ParseException {
		ArrayList<ComplexConfigEntry> ret = new ArrayList<ComplexConfigEntry>();
		ComplexConfigEntry entry;
		// Parsing stops at the first null entry: end of input, or a name whose value reaches end
		// of input.
		while((entry = entry()) != null) {
			ret.add(entry);
		}
		
		return ret;
	}

	private ComplexConfigEntry entry() throws IOException, ParseException {
		ComplexConfigEntry entry = new ComplexConfigEntry();
		LexToken token;
		
		if((token = getNextToken()) == null) return null;

		if(token.getToken() == PredefinedToken.IDENTIFIER) {
			entry.name = token.getValue();
		}
		else if(token.getToken() == ComplexConfigTokenType.LBRACE) {
			// unnamed block: { ... }
			entry.childs = new ArrayList<ComplexConfigEntry>();
			// Children of an unnamed block are read until '}' shows up as the next token. The '}'
			// itself is consumed afterwards.
			while(true) {
				if(getLexer().lookAheadToken() == null) throw new ParseException("unexpected EOF. '}' expected");
				if(getLexer().lookAheadToken().getToken() == ComplexConfigTokenType.RBRACE) break;
				ComplexConfigEntry child = entry();
				if(child == null) break;
				entry.childs.add(child);
			}
			getTokenExpect(ComplexConfigTokenType.RBRACE);
			return entry;
		}
		else {
			throw new ParseException("identifer or {", token.getValue(), token.getLineNo());
		}

		getTokenExpect(ComplexConfigTokenType.EQUAL);
		
		// The raw next character, not a token, picks the value form: '{' begins a nested block, a
		// quote begins multi-line text, anything else is read to end of line.
		if(getLexer().lookAheadChar() == ComplexConfigTokenType.LBRACE.getSymbol(0)) {
			token = getNextToken();
			entry.childs = new ArrayList<ComplexConfigEntry>();
			while(true) {
				// End of input inside a named block is an error, not an empty block.
				if(getLexer().lookAheadToken() == null) throw new ParseException("unexpected EOF. '}' expected");
				if(getLexer().lookAheadToken().getToken() == ComplexConfigTokenType.RBRACE) break;
				
				ComplexConfigEntry child = entry();
				if(child == null) break;
				entry.childs.add(child);
			}
			getTokenExpect(ComplexConfigTokenType.RBRACE);
		}
		else if(getLexer().lookAheadChar() == ComplexConfigTokenType.QUOT.getSymbol(0)) {
			// quoted text: leading tabs up to one past the indent level of the quote are removed
			// from each line, as ComplexConfigEntry.toString writes the lines one tab deeper
			token = getNextToken();
			String content = getLexer().getStringUntilQuot();
			
			// Each line keeps only the leading tabs beyond the quote token's indent level plus one.
			// With indent 1, "\t\t\tfoo" becomes "\tfoo".
			int removeTabCount = token.getIndentLevel() + 1;
			StringBuffer buf = new StringBuffer();
			boolean lineStart = true;
			int count = 0;
			for(int i=0; i < content.length(); i++) {
				if(content.charAt(i) == '\t') {
					if(lineStart) {
						count++;
						if(count > removeTabCount) {
							buf.append(content.charAt(i));
						}
					}
					else {
						// Tabs after the first non-tab character on a line are kept as is.
						buf.append(content.charAt(i));
					}
				}
				else if(content.charAt(i) == '\n') {
					lineStart = true;
					count = 0;
					buf.append(content.charAt(i));
				}
				else {
					lineStart = false;
					buf.append(content.charAt(i));
				}
			}
			
			// trim drops the newlines that follow the opening quote and precede the closing one.
			entry.value = buf.toString().trim();
			getTokenExpect(ComplexConfigTokenType.QUOT);
		}
		else {
			String value = getLexer().getStringUntilNewLine();
			if(value != null) value = value.trim();
			entry.value = value;
			// A null value means end of input, so no entry is returned and parse() ends.
			if(value == null) {
				entry = null;
			}
		}
		
		return entry;
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		String file = "c:/workspace/promotion.ppromo";
		ComplexConfigParser parser = new ComplexConfigParser(new FileInputStream(file));
		ArrayList<ComplexConfigEntry> entries = parser.parse();
		for(ComplexConfigEntry entry:entries) {
			System.out.println(entry.toString());
		}
	
	}
}
