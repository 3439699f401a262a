package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.ualib.parser.AbstractParser;
import com.norvilix.ualib.parser.LexToken;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.parser.PredefinedToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for ruleSetList
 *
 */
public class RuleMatchConditionParser extends AbstractParser
{
	/**
	 * Constructor of RuleMatchConditionParser.
	 * @param in reader for condition text
	 */
	public RuleMatchConditionParser(StringReader in) {
		super(RuleMatchConditionSymbol.class, in, 0);
    }
	/**
	 * parse rulseSetList.
	 * The grammar for rulesetList is following. :
	 * <pre>
	 * rulesetList = ruleset { , ruleset }*
	 * </pre>
	 * @return parsed rule set
	 * @throws IOException
	 * @throws ParseException
	 * @see RuleMatchConditionRuleSet
	 */
	public RuleMatchConditionRuleSet[] rulesetList() throws IOException, ParseException {
		// Between rulesets a comma is required, unless input has ended. A token that is not an
		// identifier where a ruleset should start ends the list.
		List<RuleMatchConditionRuleSet> ret = new ArrayList<RuleMatchConditionRuleSet>();
		LexToken token;
		while(true) {
			token = lookAheadToken();
			if(token != null && token.getToken() == PredefinedToken.IDENTIFIER) {
				ret.add(ruleset());
				token = lookAheadToken();
				if(token == null) break;
				token = getTokenExpect(RuleMatchConditionSymbol.COMMA);
			}
			else break;
		}
		return ret.toArray(new RuleMatchConditionRuleSet[0]);
	}
	
	/**
	 * parse ruleset.
	 * The grammar for ruleset is following. :
	 * <pre>
	 * ruleset = <b>IDENTIFIER</b> | <b>IDENTIFIER</b> <b>LPAREN</b> IDENTIFIER { , IDENTIFIER }* <b>RPAREN</b>
	 * </pre>
	 *
	 * @return parsed ruleset
	 * @throws IOException
	 * @throws ParseException
	 */
	public RuleMatchConditionRuleSet ruleset() throws IOException, ParseException {
		LexToken token;
		token = getTokenExpect(PredefinedToken.IDENTIFIER);
		RuleMatchConditionRuleSet ret = new RuleMatchConditionRuleSet(token.getValue());
		// A name at end of input is a ruleset with no key factors.
		if(lookAheadToken() == null) return ret;
		// A following token that is not '(' is left unconsumed, so the list loop sees the comma.
		if(lookAheadToken().getToken() == RuleMatchConditionSymbol.LPAREN) {
			token = getTokenExpect(RuleMatchConditionSymbol.LPAREN);
			if(lookAheadToken() != null && lookAheadToken().getToken() == RuleMatchConditionSymbol.RPAREN) {
				getNextToken();
				return ret;
			}
			while(true) {
				// Each factor slot consumes one token, and only identifiers are added. The next
				// token must be ')' or ','; anything else is a parse error reporting a missing
				// comma.
				token = getNextToken();
				if(token.getToken() == PredefinedToken.IDENTIFIER) {
					ret.addKeyFactor(token.getValue());
				}
				token = getNextToken();
				if(token.getToken() == RuleMatchConditionSymbol.RPAREN) break;
				else if(token.getToken() == RuleMatchConditionSymbol.COMMA) continue;
				else {
					throw newParseException(RuleMatchConditionSymbol.COMMA, token);
				}
			}
		}
		return ret;
	}

	/**
	 * This parses a sample list of two rulesets, one with a key factor, and discards the result.
	 */
	public static void main(String[] args) throws IOException, ParseException {
		RuleMatchConditionParser parser = new RuleMatchConditionParser(new StringReader("usage_bonus_condition,usage_bonus_grant(promotionId)"));
		parser.rulesetList();
	}

}
