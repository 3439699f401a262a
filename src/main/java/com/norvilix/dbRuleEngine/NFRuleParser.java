/*
 * Parses a small rule language into LCNFRule objects and also rewrites short operator-and-value
 * text into full condition text. A rule is a sequence of terms separated by "and" or ",", where
 * each term is either a single factor condition or a parenthesized group of conditions separated
 * by "or", and each term becomes one RuleConjunction. The static factories wrap a string in a
 * Lexer and call LCNFRule or LCNFRuleCondition, which descend through conjunction, conditions and
 * value, all pulling tokens from the one shared Lexer. completeFactorCondition works in the other
 * direction, using parseOperator and parseCommaList to turn text such as "> 1, 5" into condition
 * text for a named factor.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

public class NFRuleParser {
	/**
	 * The single token source for every parsing method; each method consumes tokens from it, so
	 * the order of calls decides what each method sees.
	 */
	Lexer lex;
	/**
	 * Used only to label ParseExceptions; only newLCNFRule(rule, file, lineno) replaces the
	 * default.
	 */
	String fileName = "unknown";
	
	public NFRuleParser(InputStream in) {
		lex = new Lexer(in);
	}
	
	public NFRuleParser(StringReader in) {
		lex = new Lexer(in);
	}
	
	/**
	 * The starting line number is handed to the Lexer for rule text that sits at some position
	 * inside a larger file.
	 */
	public NFRuleParser(StringReader in, int lineno) {
		lex = new Lexer(in, lineno);
	}
	
	/**
	 * Reads one token and returns it only if it has the expected type; at end of input it reports
	 * "eof" with line -1, and otherwise it reports the actual token text and its line.
	 */
	Token getTokenExpect(TokenType expectToken) throws IOException, ParseException {
		Token tok = lex.getNextToken();
		if (tok == null) {
			throw new ParseException(expectToken.getName(), "eof", fileName, -1);
		}
		if (tok.token != expectToken) {
			throw new ParseException(expectToken.getName(), tok.val, fileName, tok.lineno);
		}

		return tok;
	}
	
	/**
	 * Parses a complete "name: condition" rule, setting fileName before parsing so any error names
	 * the source file.
	 */
	public static LCNFRule newLCNFRule(String rule, String file, int lineno) throws IOException, ParseException {
		NFRuleParser parser = new NFRuleParser(new StringReader(rule), lineno);
		parser.fileName = file;
		
		LCNFRule ret = parser.LCNFRule();
		return ret;
	}
	
	//ruleName과 Condition을 인자로 받아 rule을 생성한다.
	public static LCNFRule newLCNFRule(String ruleName, String condition) throws IOException, ParseException {
		// The condition text has no "name:" prefix, so parsing starts directly at the condition
		// and the name is attached afterwards.
		NFRuleParser parser = new NFRuleParser(new StringReader(condition));
		
		LCNFRule rule = parser.LCNFRuleCondition(null);
		rule.setRuleName(ruleName);
		return rule;
	}
	
	//ruleName과 ruleDesc, Condition을 인자로 받아 rule을 생성한다.
	public static LCNFRule newLCNFRule(String ruleName, String desc, String condition) throws IOException, ParseException {
		NFRuleParser parser = new NFRuleParser(new StringReader(condition));
		
		LCNFRule rule = parser.LCNFRuleCondition(null);
		rule.setRuleName(ruleName);
		rule.setRuleDesc(desc);
		return rule;
	}
	

	/**
	 * The name is taken as raw text up to the first ':' rather than as a token, and the colon must
	 * then arrive as a COLON token.
	 */
	public LCNFRule LCNFRule() throws IOException, ParseException {
		String ruleName = lex.getStringUntil(':').trim();
		LCNFRule rule = new LCNFRule();
		rule.setRuleName(ruleName);
		
		getTokenExpect(TokenType.COLON);

		return LCNFRuleCondition(rule);
	}
	
	//rule의 rule name만 parsing하는 함수, rule name을 리턴하고 COLON까지 읽은 상태를 만들어 놓는다
	public String ruleName() throws IOException, ParseException {
		String ruleName = lex.getStringUntil(':').trim();
		
		getTokenExpect(TokenType.COLON);
		return ruleName;
	}
	
	public boolean hasMoreToken() throws IOException {
		return lex.hasMoreToken();
	}
	
	/**
	 * Alternates between reading a term and reading a separator, so "a = 1 and (b = 2 or c > 3), d
	 * is null" yields three conjunctions: [a=1], [b=2, c>3] and [d is null]. End of input at
	 * either point ends the loop normally, so empty input gives a rule with no conjunctions.
	 */
	LCNFRule LCNFRuleCondition(LCNFRule rule) throws IOException, ParseException {
		
		if (rule == null) {
			rule = new LCNFRule();
		}
		Token tok;
		
		while(true) {
			tok = lex.getNextToken();
			
			//EOF
			if (tok == null) {
				break;
			}
			
			//check LPAREN for 괄호 그룹
			if (tok.token == TokenType.LPAREN) {
				RuleConjunction conjunction = conjunction();
				rule.addConjunction(conjunction);
			}
			else if (tok.token == TokenType.IDENTIFIER) {
				// The identifier has already been read, so it is passed in rather than read again;
				// a list form such as "a = (1, 2)" returns two conditions, and both go into this
				// one conjunction.
				RuleFactorCondition[] conditions = conditions(tok);
				RuleConjunction conjunction = new RuleConjunction();
				for (RuleFactorCondition condition : conditions) {
					conjunction.addCondition(condition);
				}
				rule.addConjunction(conjunction);
			}
			else {
				throw new ParseException("'(' or identifier", tok.val, fileName, tok.lineno);
			}
			
			//그냥 comma도 and로 파싱한다.
			tok = lex.getNextToken();
			if (tok == null) {
				break;
			}
			if (tok.token != TokenType.AND && tok.token != TokenType.COMMA) {
				throw new ParseException("'and' or ','", tok.val, fileName, tok.lineno);
			}
		}
		
		return rule;
	}
	
	/**
	 * Returns the raw text for a quoted string, a String for an identifier, and either an Integer
	 * or a String for a number.
	 */
	Object value() throws ParseException, IOException {
		Object val;
		Token tok = lex.getNextToken();
		
		if (tok == null) {
			throw new ParseException("number or string", "eof", fileName, -1);
		}
		// The text between the quotes is read raw, and the closing quote must then follow as a
		// QUOT token.
		if (tok.token == TokenType.QUOT) {
			val = lex.getStringUntilQuot();
			tok = getTokenExpect(TokenType.QUOT);
			
			return val;
		}
		else if (tok.token == TokenType.NUMBER) {
			// 앞이 0으로 시작하면 문자열로 처리한다
			// 9자리를 넘으면 문자열로 처리하도록 한다.
			if (tok.val.length() > 1 && tok.val.startsWith("0"))
				return tok.val;
			
			// A string of at most 9 digits always fits in an int (the limit 2147483647 has 10
			// digits), so parseInt cannot overflow. "123456789" becomes the Integer 123456789,
			// while "1234567890" and "007" stay Strings.
			if (tok.val.length() > 9)
				return tok.val;
			
			val = Integer.parseInt(tok.val);
			return val;
		}
		else if (tok.token == TokenType.IDENTIFIER) {
			val = tok.val;
			return val;
		}
		
		throw new ParseException("number or string", tok.val, fileName, tok.lineno);
	}
	
	/**
	 * Builds condition text for factorName from a value list with an optional leading operator. In
	 * the last branch, for an operator with none of the three flags, factor age and values 1,5
	 * give " ( age <op> 1 or age <op> 5 )", and a single value gives no parentheses.
	 */
	public static String completeFactorCondition(String factorName, String simpleConditionFormat) throws ParseException, IOException {
		NFRuleParser parser = new NFRuleParser(new StringReader(simpleConditionFormat));
		StringBuffer buf = new StringBuffer();
		
		RuleFactorCompareType op = parser.parseOperator();
		//op가 명시되어 있지 않은 경우에 기본적으로 equal로 처리한다.
		if (op == null) {
			op = RuleFactorCompareType.EQUAL;
			// parseOperator has already consumed the first token; when that token was a value
			// rather than an operator, a fresh parser is needed so the value list is read from the
			// start.
			parser = new NFRuleParser(new StringReader(simpleConditionFormat));
		}
		
		String valueList[] = parser.parseCommaList();
		
		// Single-value and not-list operators name the factor once and put several values, or any
		// not-list values, in a parenthesized list. For factor a and values 1,2 the result is
		// "a <op> ( 1 , 2 )".
		if (op.hasSingleCondition() || op.hasNotList()) {
			buf.append(factorName);
			buf.append(" ").append(op.toString()).append(" ");
			
			if (valueList.length > 1 || op.hasNotList()) {
				buf.append("( ");
			}
			boolean isFirst = true;
			for (int i=0; i<valueList.length; i++) {
				if (!isFirst) {
					buf.append(" , ");
				}
				buf.append(valueList[i]);
				isFirst = false;
			}
			if (valueList.length > 1 || op.hasNotList()) {
				buf.append(" )");
			}
		}
		else if (op.hasRange()) {
			// Range operators take values in pairs, one comparison per pair. For factor x and
			// values 1,5,10,20 the result is " ( x <op> 1,5 or x <op> 10,20 )", and an odd count
			// is rejected before anything else is appended.
			if (valueList.length > 2) {
				buf.append(" ( ");
			}
			
			boolean isFirst = true;
			if (valueList.length % 2 != 0)
				throw new ParseException("size of values is not even");
			
			for (int i = 0; i < valueList.length; i+=2) {
				if (!isFirst) {
					buf.append(" or ");
				}
				isFirst = false;
				buf.append(factorName).append(" ").append(op.toString()).append(" ").append(valueList[i]).append(",").append(valueList[i+1]);
			}
			if (valueList.length > 2) {
				buf.append(" )");
			}
		}
		else {
			// The remaining operators repeat the factor for every value and join the results with
			// "or".
			if (valueList.length > 1) {
				buf.append(" ( ");
			}
			
			boolean isFirst = true;
			for (int i=0; i<valueList.length; i++) {
				if (!isFirst) {
					buf.append(" or ");
				}
				isFirst = false;
				buf.append(factorName).append(" ").append(op.toString()).append(" ").append(valueList[i]);
			}
			if (valueList.length > 1) {
				buf.append(" )");
			}
		}
				
		return buf.toString();
	}
	
	/**
	 * Returns each value already in rule-file form. A leading '(' is detected by a one-character
	 * lookahead and then consumed; in that case ')' ends the list, and otherwise only end of input
	 * ends it. Any token other than ',' between values, including an unmatched ')', raises a
	 * ParseException.
	 */
	private String[] parseCommaList() throws IOException, ParseException {
		ArrayList<String> ret = new ArrayList<String>();
		Token tok = null;
		boolean endParen = false;
		
		if (lex.lookAheadChar() == '(') {
			endParen = true;
			tok = lex.getNextToken();
		}
		
		while(true) {
			Object value = value();
			
			//String의 경우에 Single quot를 붙여 rule file format에 맞추어 준다.
			ret.add(toRuleFileStringFormat(value.toString()));
			
			tok = lex.getNextToken();
			if (tok == null || (endParen && tok.token == TokenType.RPAREN)) {
				break;
			}
			
			if (tok.token != TokenType.COMMA)
				throw new ParseException(",", tok.val, tok.lineno);
		}
		
		return ret.toArray(new String[0]);
	}

	/**
	 * Returns true when any character is outside ASCII letters, digits and space, so accented
	 * letters and punctuation both force quoting.
	 */
	private boolean isRequireQuot(String value) {
		for (int i=0; i<value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch < 'a' || ch > 'z') && 
				(ch < 'A' || ch > 'Z') &&
				(ch < '0' || ch > '9') &&
				(ch != ' ')) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Quotes that value() stripped are added back only when needed, so the input 'a-b' comes out
	 * as 'a-b', while 'abc' comes out as abc.
	 */
	private String toRuleFileStringFormat(String string) {
		if (isRequireQuot(string)) {
			return new StringBuilder("'").append(string).append("'").toString();
		} else {
			return string;
		}
	}
	
	/**
	 * Maps the leading token or tokens to an operator. Two-word forms such as "not in" and "in
	 * table" consume a second token, and "is not null" consumes three. For any other token it
	 * returns null, but that token has still been consumed.
	 */
	private RuleFactorCompareType parseOperator() throws IOException, ParseException {
		Token tok = lex.getNextToken();
		if (tok == null) {
			throw new ParseException("operator or value", "eof", fileName, -1);
		}
		
		switch(tok.token) {
		case EQUAL		: return RuleFactorCompareType.EQUAL; 
		case GT			: return RuleFactorCompareType.GREATER_THAN;
		case GE			: return RuleFactorCompareType.GREATER_EQUAL;
		case LT			: return RuleFactorCompareType.LESSER_THAN;
		case LE			: return RuleFactorCompareType.LESSER_EQUAL;
		case STARTS		: return RuleFactorCompareType.STARTS;
		case ENDS		: return RuleFactorCompareType.ENDS;
		case MATCH		: return RuleFactorCompareType.MATCH;
		case BETWEEN	: return RuleFactorCompareType.RANGE;
		
		case NOT:
			tok = lex.getNextToken();
			switch(tok.token) {
			case IN		: return RuleFactorCompareType.NOT_IN;
			case STARTS	: return RuleFactorCompareType.NOT_STARTS;
			case ENDS	: return RuleFactorCompareType.NOT_ENDS;
			case BETWEEN: return RuleFactorCompareType.NOT_BETWEEN;
			}
			throw new ParseException("'in' or 'starts' or 'ends' or 'between'", tok.val, tok.lineno);
			
		case IN:
			tok = lex.getNextToken();
			switch(tok.token) {
			case LIST		: return RuleFactorCompareType.IN_LIST;
			case TABLE		: return RuleFactorCompareType.IN_TABLE;
			case RULESET	: return RuleFactorCompareType.IN_RULESET;
			}
			throw new ParseException("'list' or 'table' or 'ruleset'", tok.val, tok.lineno);
			
		case IS:
			tok = lex.getNextToken();
			if (tok.token == TokenType.NOT) {
				tok = getTokenExpect(TokenType.NULL);
				return RuleFactorCompareType.IS_NOT_NULL;
			}
			else if (tok.token == TokenType.NULL) {
				return RuleFactorCompareType.IS_NULL;
			}
			throw new ParseException("'not' or 'null'", tok.val, tok.lineno);
			
		default :
			return null;
		}
		
	}

	//condition ::= <ID> <Condition>
	//name이 null이면 식별자 토큰을 직접 읽는다
	public RuleFactorCondition[] conditions(Token name) throws ParseException, IOException {
		
		String condName = null;
		if (name != null) condName = name.val;
		else {
			Token tok;
			tok = getTokenExpect(TokenType.IDENTIFIER);
			condName = tok.val;
		}

		// This token selects the operator branch; a name with nothing after it is an error.
		Token tok = lex.getNextToken();
		if (tok == null)
			throw new ParseException("unexpected eof");
		
		RuleFactorCondition condition = new RuleFactorCondition(condName);

		// When a '(' follows the operator, each listed value becomes its own condition with the
		// same name and operator, so "a = (1, 2)" gives two EQUAL conditions. The condition
		// created above is not used on that path.
		if (tok.token == TokenType.EQUAL || tok.token == TokenType.STARTS || tok.token == TokenType.MATCH || tok.token == TokenType.ENDS) {
			Token op = tok;
			
			if (lex.lookAheadChar() == '(') {
				ArrayList<RuleFactorCondition> list = new ArrayList<RuleFactorCondition>();

				tok = getTokenExpect(TokenType.LPAREN);
				while (true) {
					Object val = value();
					condition = new RuleFactorCondition(condName);
					condition.setCondition(val);
					if (op.token == TokenType.STARTS) condition.setOp(RuleFactorCompareType.STARTS);
					else  if (op.token == TokenType.ENDS) condition.setOp(RuleFactorCompareType.ENDS);
					else  if (op.token == TokenType.MATCH) condition.setOp(RuleFactorCompareType.MATCH);
					else condition.setOp(RuleFactorCompareType.EQUAL);

					list.add(condition);
					tok = lex.getNextToken();
					if (tok == null) {
						throw new ParseException("')' or ','", "eof", fileName, -1);
					}
					if (tok.token == TokenType.RPAREN)
						break;

					if (tok.token != TokenType.COMMA) {
						throw new ParseException("')' or ','", tok.val, fileName, tok.lineno);
					}
				}
				RuleFactorCondition[] ret = new RuleFactorCondition[list.size()];
				return list.toArray(ret);
			}
			else {
				Object val = value();
				condition.setCondition(val);
				if (op.token == TokenType.STARTS) condition.setOp(RuleFactorCompareType.STARTS);
				else  if (op.token == TokenType.ENDS) condition.setOp(RuleFactorCompareType.ENDS);
				else  if (op.token == TokenType.MATCH) condition.setOp(RuleFactorCompareType.MATCH);
				else condition.setOp(RuleFactorCompareType.EQUAL);
				
				return new RuleFactorCondition[] {condition};
			}
		}
		else if(tok.token == TokenType.BETWEEN)
		{
			Object val1 = value();
			tok = getTokenExpect(TokenType.COMMA);
			Object val2 = value();
			condition.setCondition(val1,val2);
			
			return new RuleFactorCondition[] {condition};
		}
		else if (tok.token == TokenType.GT) {
			Object val;
			val = value();
			condition.setCondition(val);
			condition.setOp(RuleFactorCompareType.GREATER_THAN);
			
			return new RuleFactorCondition[] {condition};
		}
		else if (tok.token == TokenType.LT) {
			Object val;
			val = value();
			condition.setCondition(val);
			condition.setOp(RuleFactorCompareType.LESSER_THAN);
			
			return new RuleFactorCondition[] {condition};
		}
		else if (tok.token == TokenType.GE) {
			Object val;
			val = value();
			condition.setCondition(val);
			condition.setOp(RuleFactorCompareType.GREATER_EQUAL);
			
			return new RuleFactorCondition[] {condition};
		}
		else if (tok.token == TokenType.LE) {
			Object val;
			val = value();
			condition.setCondition(val);
			condition.setOp(RuleFactorCompareType.LESSER_EQUAL);
			
			return new RuleFactorCondition[] {condition};
		}
		else if (tok.token == TokenType.IS) {
			tok = lex.getNextToken();
			if (tok.token == TokenType.NOT) {
				tok = getTokenExpect(TokenType.NULL);
				condition.setOp(RuleFactorCompareType.IS_NOT_NULL);
				return new RuleFactorCondition[] {condition};
			}
			else if (tok.token == TokenType.NULL) {
				condition.setOp(RuleFactorCompareType.IS_NULL);
				return new RuleFactorCondition[] {condition};
			}
			else
				throw new ParseException("'not' or 'null'", tok.val, fileName, tok.lineno);
		}
		else if (tok.token == TokenType.NOT) {
			RuleFactorCompareType op = null;

			tok = lex.getNextToken();
			if (tok.token == TokenType.STARTS) {
				op = RuleFactorCompareType.NOT_STARTS;
			}
			else if (tok.token == TokenType.ENDS) {
				op = RuleFactorCompareType.NOT_ENDS;
			}
			else if (tok.token == TokenType.IN) {
				op = RuleFactorCompareType.NOT_IN;
			}
			else if (tok.token == TokenType.BETWEEN) {
				op = RuleFactorCompareType.NOT_BETWEEN;
				Object val1 = value();
				tok = getTokenExpect(TokenType.COMMA);
				Object val2 = value();
				condition.setCondition(val1, val2);
				condition.setOp(op);
				return new RuleFactorCondition[] { condition };
			}
			else {
				throw new ParseException("'starts' or 'ends' or 'in' ,", tok.val, fileName, tok.lineno);
			}

			tok = getTokenExpect(TokenType.LPAREN);
			while(true) {
				Object val = value();
				condition.addNotList(val);
				tok = lex.getNextToken();
				if (tok == null) {
					throw new ParseException("')' or ','", "eof", fileName, -1);
				}
				if (tok.token == TokenType.RPAREN) {
					break;
				}
				else if (tok.token != TokenType.COMMA)
					throw new ParseException("')' or ','", tok.val, fileName, tok.lineno);
			}
			
			condition.setOp(op);
			
			return new RuleFactorCondition[] {condition};
		}
		else if (tok.token == TokenType.IN) {
			if (lex.lookAheadChar() == '(') {
				ArrayList<RuleFactorCondition> list = new ArrayList<RuleFactorCondition>();
				tok = getTokenExpect(TokenType.LPAREN);
				while (true) {
					Object val = value();
					condition = new RuleFactorCondition(condName);
					condition.setCondition(val);
					condition.setOp(RuleFactorCompareType.EQUAL);
					list.add(condition);
					tok = lex.getNextToken();
					if (tok == null) {
						throw new ParseException("')' or ','", "eof", fileName, -1);
					}
					if (tok.token == TokenType.RPAREN) {
						RuleFactorCondition[] ret = new RuleFactorCondition[list.size()];
						return list.toArray(ret);
					}

					if (tok.token != TokenType.COMMA) {
						throw new ParseException("')' or ','", tok.val, fileName, tok.lineno);
					}
				}
			}
			else {
				tok = lex.getNextToken();

				if (tok.token == TokenType.LIST) {
					Object val;
					val = value();
					condition.setCondition(val);
					condition.setOp(RuleFactorCompareType.IN_LIST);

					return new RuleFactorCondition[] { condition };
				} else if (tok.token == TokenType.TABLE) {
					Object val;
					val = value();
					condition.setCondition(val);
					condition.setOp(RuleFactorCompareType.IN_TABLE);

					return new RuleFactorCondition[]{condition};
				} else if (tok.token == TokenType.RULESET) {
					Object val;
					val = value();
					condition.setCondition(val);
					condition.setOp(RuleFactorCompareType.IN_RULESET);

					return new RuleFactorCondition[]{condition};
				} else
					throw new ParseException("'list' or 'table' or 'ruleset'", tok.val, fileName, tok.lineno);
			}
		}
		
		// Reached for any operator token that no branch above accepts.
		throw new ParseException("'=' or 'between'", tok.val, fileName, tok.lineno);
		
	}	

	/**
	 * Starts after the '(' and reads conditions separated by "or" until ')'. All of them,
	 * including every condition from a list form, go into one RuleConjunction, and end of input
	 * before ')' is an error.
	 */
	private RuleConjunction conjunction() throws ParseException, IOException {
		RuleConjunction conjunction = new RuleConjunction();
				
		Token tok;
		
		while(true) {
			RuleFactorCondition[] conditions = conditions(null);
			for (RuleFactorCondition condition : conditions) {
				conjunction.addCondition(condition);
			}
			
			tok = lex.getNextToken();
			if (tok == null) {
				throw new ParseException("') or 'or'", "eof", fileName, -1);
			}
			if (tok.token == TokenType.RPAREN) {
				break;
			}
			
			if (tok.token != TokenType.OR) {
				throw new ParseException("or", tok.val, fileName, tok.lineno);
			}
		}
		
		return conjunction;
	}
	
	/**
	 * Consumes one separator token and accepts only "and" or ",".
	 */
	public void and() throws IOException, ParseException {
		Token token = lex.getNextToken();
		if (!(token.token == TokenType.AND || token.token == TokenType.COMMA))
			throw new ParseException(",", token.val, fileName, token.lineno);		
	}
		
}
