/*
 * Turns a match expression into a chain of rulesets with optional flags, a boolean guard and an
 * after-match script, then matches that chain against a DBRuleEngine. getRuleSetMatchCondition
 * parses the text. A slash-wrapped form carries flags and scripts, a bare name list is parsed
 * directly, and other input yields null. matchRule walks the rulesets in order and puts each
 * matched rule into the JavaScriptContext. checkBooleanCondition and executeAfterMatchScript
 * evaluate their compiled scripts in whatever context they are given. getLastRuleName returns the
 * variable name under which the final match was stored.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.javascript.JavaScript;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.javascript.jsMatchedRule;
import com.norvilix.javascript.jsRuleDB;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container for rulset match condition. <br/>
 * RuleMatchCondition support following syntax. <br/>
 * <pre>
 * ruleset
 * ruleset(key-factor)
 * ruleset1, ruleset2
 * ruleset1(f1, f2, f3), ruleset2(key-factor)
 * </pre>
 *
 */
public class RuleMatchCondition {
	/**
	 * Rulesets in the order they are matched, built by RuleMatchConditionParser in the
	 * constructor; only the last entry can yield several rules.
	 */
	RuleMatchConditionRuleSet[] rulesetList;
	/**
	 * Set from the 's', 'r' and 'g' characters after the closing slash; if any of the three is
	 * true, matchRule takes the multi-match branch.
	 */
	boolean sortFlag;
	boolean reverseFlag;
	boolean globalFlag;
	/**
	 * Source text after "&&" and its compiled form; both stay null when the expression has no "&&"
	 * part.
	 */
	String booleanCond = null;
	JavaScript compiledBooleanCond = null;
	
	/**
	 * Source text inside the braces and its compiled form; both stay null when no brace block is
	 * present.
	 */
	String afterMatchScript = null;
	JavaScript compiledAfterMatchScript = null;
	
	/**
	 * Parses a comma-separated ruleset list such as "a, b(k1, k2)", leaving every flag false and
	 * both scripts null.
	 */
	private RuleMatchCondition(String rulesetName) throws IOException, ParseException {
		RuleMatchConditionParser parser = new RuleMatchConditionParser(new StringReader(rulesetName));
		rulesetList = parser.rulesetList();
	}
	
	/**
	 * Group 1 is the ruleset list between slashes, group 2 the flags, group 3 the guard after "&&"
	 * (no braces allowed) and group 4 the brace body. DOTALL lets the body span lines. For
	 * "/a,b(k)/s && x>1 {y=2}", group 1 is "a,b(k)", group 2 is "s", group 3 is " x>1 " and group
	 * 4 is "y=2".
	 */
	private static Pattern rulePattern    = Pattern.compile("/([^/]*)/([srg]*)[\\s]*(?:&&([^\\{\\}]*))?[\\s]*(?:\\{(.*)\\})?", Pattern.DOTALL);
	
	public static RuleMatchCondition getRuleSetMatchCondition(String scriptName, String expression) throws IOException, ParseException {
		// Boolean literals are never treated as rulesets, so the caller gets null.
		if(expression.equals("true") || expression.equals("false")) return null;
		Matcher matches = rulePattern.matcher(expression);
		if(matches.matches()) {
			uaLog.info("expression = %s determined as ruleset", expression);
			// Only the text between the slashes reaches the ruleset parser; flags and scripts are
			// handled separately below.
			RuleMatchCondition cond = new RuleMatchCondition(matches.group(1));
			if(matches.groupCount() > 1) {
				String flag = matches.group(2);
				if(flag != null) {
					// Characters other than s, r and g cannot occur here, because the pattern only
					// admits [srg]*.
					for(int i = 0; i < flag.length(); i++) {
						if(flag.charAt(i) == 's') cond.sortFlag = true;
						else if(flag.charAt(i) == 'r') cond.reverseFlag = true;
						else if(flag.charAt(i) == 'g') cond.globalFlag = true;
					}
				}
			}
			if(matches.groupCount() > 2) {
				cond.booleanCond = matches.group(3);
				if(cond.booleanCond != null) {
					// Both scripts are compiled once here and labelled with scriptName, so a
					// compile problem surfaces when parsing, not when matching.
					cond.compiledBooleanCond = ScriptFramework.compileScript(cond.booleanCond, scriptName, 1);
				}
			}
			if(matches.groupCount() > 3) {
				cond.afterMatchScript = matches.group(4);
				if(cond.afterMatchScript != null) {
					cond.compiledAfterMatchScript = ScriptFramework.compileScript(cond.afterMatchScript, scriptName, 1);
				}
			}
			return cond;
		}
		else if(expression.indexOf(' ') >= 0 || expression.indexOf('(') >= 0 || expression.indexOf('.') >= 0 || expression.indexOf('=') >= 0) return null;
		else {
			// Reached only for text without a space, '(', '.' or '='. "a,b" becomes a two-ruleset
			// chain, but "a(k)" returns null unless it is wrapped in slashes.
			RuleMatchCondition cond = new RuleMatchCondition(expression);
			return cond;
		}
	}
	
	/**
	 * Return ruleset list in hierachical order.
	 * @return ruleset list
	 */
	public RuleMatchConditionRuleSet[] getRuleSetList() {
		return rulesetList;
	}
	/**
	 * returns "sort" flag(s) flag which indicate sorting of dDRule list at last rule.
	 * @return sortFlag
	 */
	public boolean isSortFlag() {
		return sortFlag;
	}
	public void setSortFlag(boolean sortFlag) {
		this.sortFlag = sortFlag;
	}
	/**
	 * returns "reverse" flag which indicate reverse sorting of dDRule list at last rule.
	 * @return reverseFlag
	 */
	public boolean isReverseFlag() {
		return reverseFlag;
	}
	public void setReverseFlag(boolean reverseFlag) {
		this.reverseFlag = reverseFlag;
	}
	/**
	 * returns "global" flag which indicate global search at last rule.
	 * @return globalFlag
	 */
	public boolean isGlobalFlag() {
		return globalFlag;
	}
	public void setGlobalFlag(boolean globalFlag) {
		this.globalFlag = globalFlag;
	}

	public JavaScript getAfterMatchScript() {
		return compiledAfterMatchScript;
	}
	public JavaScript getBooleanCondition() {
		return compiledBooleanCond;
	}
	
	/**
	 * Match dBRule with ruleset list.
	 * @param ruleDb dBRuleDatabase
	 * @param context JavaScript context
	 * @param variableName variable name for support rule
	 * @param arrayName array name for global search
	 * @return true if match.
	 * @throws InvalidParameterException
	 */
	public boolean matchRule(DBRuleEngine ruleDb, JavaScriptContext context, String variableName, String arrayName) throws InvalidParameterException {
		return matchRule(ruleDb, context, variableName, arrayName, null);
	}
	/**
	 * Match dBRule with ruleset list.
	 * @param ruleDb dBRuleDatabase
	 * @param context JavaScript context
	 * @param variableName variable name for support rule
	 * @param arrayName array name for global search
	 * @param parameterized {formalKeys, actualKeys}
	 * @return true if match.
	 * @throws InvalidParameterException
	 */
	public boolean matchRule(DBRuleEngine ruleDb, JavaScriptContext context, String variableName, String arrayName, HashMap<String, String> parameterized) throws InvalidParameterException{
		// Every ruleset before the last must match exactly one rule, or the whole match fails. The
		// last ruleset yields one rule in the plain branch and an array in the flagged branch.
		jsMatchedRule rule = null;
		if(!isSortFlag() && !isReverseFlag() && !isGlobalFlag()) {
			// The loop stops before the last entry. With variableName "r" and rulesets a,b,c, the
			// rule from a is stored as r1, the rule from b as r2, and the rule from c only as r
			// and c.
			for(int i = 0, s = rulesetList.length-1; i < s; i++) {
				String rulesetName = rulesetList[i].rulesetName;
				// parameterized maps a formal ruleset name to an actual one. The actual name is
				// used both for the lookup and as the variable name.
				if(parameterized != null && parameterized.size() > 0 && parameterized.containsKey(rulesetName))
					rulesetName = parameterized.get(rulesetName);
				rule = null;
				// A ruleset without key factors uses jsRuleDB.matchRule; one with key factors
				// searches with those factor names.
				if(rulesetList[i].keyFactorList == null) rule = jsRuleDB.matchRule(ruleDb, context.getScope(), rulesetName);
				else rule = jsRuleDB.searchOneRuleBy(ruleDb, context.getScope(), rulesetName, rulesetList[i].getKeyArray());
				if(rule == null) return false;
				else {
					context.put_var(StringUtil.sprintf("%s%d", variableName,i+1), rule);
					context.put_var(variableName, rule);
					context.put_var(rulesetName, rule);
				}
			}
			String rulesetName = rulesetList[rulesetList.length-1].rulesetName;
			if(parameterized != null && parameterized.size() > 0 && parameterized.containsKey(rulesetName))
				rulesetName = parameterized.get(rulesetName);
			rule = null;
			if(rulesetList[rulesetList.length-1].keyFactorList == null) rule = jsRuleDB.matchRule(ruleDb, context.getScope(), rulesetName);
			else rule = jsRuleDB.searchOneRuleBy(ruleDb, context.getScope(), rulesetName, rulesetList[rulesetList.length-1].getKeyArray());
			if(rule != null) {
				context.put_var(variableName, rule);
				context.put_var(rulesetName, rule);
				// Clears any array left by an earlier flagged match under arrayName.
				context.setContextSpecificData(arrayName, null);
				return true;
			}
			else return false;
		}
		else {
			jsMatchedRule[] matchedRuleList = null;
			// Same chaining as the plain branch; only the handling of the last ruleset differs.
			for(int i = 0, s = rulesetList.length-1; i < s; i++) {
				String rulesetName = rulesetList[i].rulesetName;
				if(parameterized != null && parameterized.size() > 0 && parameterized.containsKey(rulesetName))
					rulesetName = parameterized.get(rulesetName);
				rule = null;
				if(rulesetList[i].keyFactorList == null) rule = jsRuleDB.matchRule(ruleDb, context.getScope(), rulesetName);
				else rule = jsRuleDB.searchOneRuleBy(ruleDb, context.getScope(), rulesetName, rulesetList[i].getKeyArray());
				if(rule == null) return false;
				else {
					context.put_var(StringUtil.sprintf("%s%d", variableName,i+1), rule);
					context.put_var(variableName, rule);
					context.put_var(rulesetName, rule);
				}
			}
			String rulesetName = rulesetList[rulesetList.length-1].rulesetName;
			if(parameterized != null && parameterized.size() > 0 && parameterized.containsKey(rulesetName))
				rulesetName = parameterized.get(rulesetName);
			matchedRuleList = null;
			// Fetches every matching rule for the last ruleset rather than just one.
			if(rulesetList[rulesetList.length-1].keyFactorList == null) matchedRuleList = jsRuleDB.matchRules(ruleDb, context.getScope(), rulesetName);
			else matchedRuleList = jsRuleDB.searchRuleBy(ruleDb, context.getScope(), rulesetName, rulesetList[rulesetList.length-1].getKeyArray());
			if(matchedRuleList != null && matchedRuleList.length > 0) {
				// Sorting happens for any flag. 'r' orders by negated compareTo, and 's' or 'g'
				// alone sorts in natural order.
				if(isReverseFlag()) Arrays.sort(matchedRuleList, new Comparator<jsMatchedRule>(){
					public int compare(jsMatchedRule o1, jsMatchedRule o2) {
						return -o1.compareTo(o2);
					}});
				else Arrays.sort(matchedRuleList);
				// The first rule after sorting becomes the single value, while the whole sorted
				// array is kept under arrayName for later iteration.
				context.put_var(variableName, matchedRuleList[0]);
				context.put_var(rulesetName, matchedRuleList[0]);
				context.setContextSpecificData(arrayName, matchedRuleList);
				return true;
			}
			else return false;
		}
	}
	/**
	 * Evaluate  booleanCondition and returns result.
	 * @param context JavaScript context
	 * @return booleanCondition evaluation result
	 */
	public boolean checkBooleanCondition(JavaScriptContext context) {
		// With no guard compiled, the condition counts as satisfied.
		if(compiledBooleanCond != null) {
			Object ret = ScriptFramework.evaluateScript(context, compiledBooleanCond);
			// A Number is tested after truncation with intValue, so 0.5 gives false and 2 gives
			// true. A String passes only if it is exactly "true", and any other result gives
			// false.
			if(ret instanceof Boolean) return ((Boolean)ret).booleanValue();
			else if(ret instanceof Number) return ((Number)ret).intValue() == 0 ? false : true;
			else if(ret instanceof String) return ret.equals("true") ? true : false;
			return false;
		}
		else return true;
	}
	public void executeAfterMatchScript(JavaScriptContext context) {
		// Does nothing when the expression had no brace block; the script's result is discarded.
		if(compiledAfterMatchScript != null) ScriptFramework.evaluateScript(context, compiledAfterMatchScript);
	}
	/**
	 * @return last ruleset name
	 */
	public String getLastRuleName(HashMap<String, String> parameterized) {
		// Applies the same parameterized substitution as matchRule, so it returns the name under
		// which the last match was put into the context.
		String rulesetName = rulesetList[rulesetList.length-1].rulesetName;
		if(parameterized != null && parameterized.size() > 0 && parameterized.containsKey(rulesetName))
			rulesetName = parameterized.get(rulesetName);
		return rulesetName;
	}
}
