/*
 * Describes the set of values a rule factor may take, and checks a value and its comparison
 * operator against that set. The constructor stores the domain settings and calls
 * compileDomainExpression. That method maps the type text to a FactorValueDomainType and builds
 * either a compiled Pattern or a one-rule DBRuleSetCache over the factors "value" and "operator".
 * checkDomain dispatches on that enum and returns a FactorValueDomainCheckResult. The remaining
 * methods inspect the rules of a RULE domain, for instance to tell whether its values form a
 * finite set and to list those values.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.DBRuleCache;
import com.norvilix.dbRuleEngine.cache.DBRuleSetCache;
import com.norvilix.dbRuleEngine.cache.DBRuleSetCacheFactory;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FactorValueDomain implements Serializable
{
	private static final long serialVersionUID = 826514139266742312L;
	
	String domainType;
	String domainExpression;

	/**
	 * Null when the type text is null or unknown, or for a RULE domain without an expression;
	 * checkDomain accepts every value in those cases.
	 */
	FactorValueDomainType domain_type_enum;

	/**
	 * Supplements cache the domain rule was last indexed against; it is transient, and checkDomain
	 * replaces it whenever a different instance is passed.
	 */
	transient RuleSupplementsCache valueCache; 
	
	Pattern regexp;
	
	String domainName;
	RuleFieldType fieldType;

	/**
	 * One-rule set built only for RULE domains; being transient, it is null after deserialization
	 * until compileDomainExpression runs again, and checkDomain then accepts all values.
	 */
	transient DBRuleSetCache domainRule = null;
	
	public FactorValueDomain (RuleSupplementsCache valueList, String domainName, RuleFieldType type, 
							  String domainType, String domainExpression) throws IOException, ParseException
	{
		this.domainName = domainName;
		this.fieldType = type;
		this.domainType = domainType;
		this.domainExpression = domainExpression;
		this.valueCache = valueList; 
		this.compileDomainExpression(valueList);
	}

	public String getDomainType() {
		return domainType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FactorValueDomain)) return false;
		FactorValueDomain other = (FactorValueDomain) obj;
		return Objects.equals(domainType, other.domainType) && Objects.equals(domainExpression, other.domainExpression);
	}

	/**
	 * equals compares domainType and domainExpression, while the hash uses only domainType; equal
	 * objects share that field, so the two stay consistent.
	 */
	@Override
	public int hashCode() {
		return domainType == null ? 0 : domainType.hashCode();
	}
	public String getDomainExpression() {
		return domainExpression;
	}
	
	public void compileDomainExpression (RuleSupplementsCache valueList) throws IOException, ParseException
	{
		// A null type leaves domain_type_enum unset, so every later check passes.
		if (domainType == null) return;
		
		// Lookup is exact text against the lowercase names in FactorValueDomainType; unknown text
		// yields null.
		domain_type_enum = FactorValueDomainType.convertToEnum(domainType);
		if (domain_type_enum == FactorValueDomainType.REGEXP && domainExpression != null) {
			// 정규식을 정의한 경우
			if (domainExpression != null) {
				regexp = Pattern.compile(domainExpression);
			} else {
				domain_type_enum = null;
			}
		} 
		else if (domain_type_enum == FactorValueDomainType.RULE) {
			// 규칙을 지정한 경우, 규칙 집합 캐시를 생성해둔다.
			if (domainExpression != null) {
				// The rule set's factors are "value" then "operator", the same two keys
				// checkDomain puts in its lookup map.
				RuleFactor factor_value = new RuleFactor ("value", fieldType, 0);
				RuleFactor factor_op = new RuleFactor ("operator", fieldType, 0);
				domainRule = DBRuleSetCacheFactory.newRuleSetCache (domainName,
														new RuleFactor[] { factor_value, factor_op });
				LCNFRule rule;
				try {
					rule = NFRuleParser.newLCNFRule (domainName, domainExpression);
					// When the parsed rule constrains "operator", an IS_NULL condition is added to
					// that factor's existing conjunction; checkDomain leaves the operator key out
					// when op is null.
					if (rule.hasFactorCondition("operator") ) {
						rule.addFactorCondition("operator", RuleFactorCompareType.IS_NULL, null);
					}
					domainRule.addRule(valueList, rule);
				} catch (ParseException e) {
					uaLog.major ("parse error. rule = %s", domainExpression);
					// Rethrown after logging, so construction fails on a rule that does not parse.
					throw e;
				}
			}
			else {
				domain_type_enum = null;
			}
		}
	}

	// check시 다음을 주의하자.
	//  domainType이 null이었을 때 check결과가 valid => 단지 아무 체크도 안했음을 의미
	public FactorValueDomainCheckResult checkDomain (RuleSupplementsCache valueList, RuleFactorCompareType op, Object val)
																	throws InvalidParameterException
	{
		if (domain_type_enum == null) {
			return FactorValueDomainCheckResult.VALID;
		}

		switch (domain_type_enum) 
		{
		case DECSTR:
			if (!StringUtil.isDigitString(val.toString())) {
				return new FactorValueDomainCheckResult(domainName, op, val).invalidValue();
			} else {
				return FactorValueDomainCheckResult.VALID;
			}
		case REGEXP:
			if (regexp == null) {
				return FactorValueDomainCheckResult.VALID;
			}
			Matcher matcher = regexp.matcher(val.toString());
			if (!matcher.matches()) {
				return new FactorValueDomainCheckResult(domainName, op, val).invalidValue();
			} else {
				return FactorValueDomainCheckResult.VALID;
			}
		case RULE:
			if (domainRule == null) {
				return FactorValueDomainCheckResult.VALID;
			} else {
				// Compared by identity: a different supplements instance replaces the cached one
				// and forces reIndexing before matching.
				if (valueCache == null || valueCache != valueList) {
					valueCache = valueList;
					domainRule.reIndexing(valueList);
				}
				HashMap<String, Object> map = new HashMap<String, Object> ();
				map.put("value", val);
				if (op != null) {
					map.put("operator", op.toString());
				}
				// The first lookup uses value and operator together.
				MatchedRule rule_ok = domainRule.match (null, valueCache, map);
				if (rule_ok == null) {									// 체크 실패한다면, 어떤 조건이 실패했는지 검사해본다.
					FactorValueDomainCheckResult ret = new FactorValueDomainCheckResult(domainName, op, val);
					// Retry with the value alone; if no rule matches, the value itself is outside
					// the domain.
					map.remove("operator");
					rule_ok = domainRule.searchOne (null, valueCache, map);
					if (rule_ok == null) {
						ret.invalidValue();
					}
					if (ret.isValidValue() && op != null) {			// 값이 valid한 경우, operator에 대해서 체크해본다.
						map.remove("value");
						map.put("operator", op.toString());
						rule_ok = domainRule.searchOne (null, valueCache, map);
						if (rule_ok == null) {
							ret.invalidOperator();
						}
					}
					// If each factor passes alone but not together, ret carries neither flag, yet
					// isValid() is still false.
					return ret;
				}
				else {
					return FactorValueDomainCheckResult.VALID;
				}
			}
		case IP4_ADDRESS:
			if (StringUtil.isIp4Address(val.toString())) {
				return FactorValueDomainCheckResult.VALID;
			} else {
				return new FactorValueDomainCheckResult(domainName, op, val).invalidValue();
			}
		}

		// Every listed enum case returns above, so this is reached only by a type without a case
		// here.
		return FactorValueDomainCheckResult.VALID;
	}

	public FactorValueDomainType getDomainEnumType () {
		return domain_type_enum;
	}
	
	// domainType이 RULE일 때, 그 기준을 리턴함
	public RuleFactorCondition[] getDomainRuleConditions () {
		// Non-RULE domains give an empty array, and rules without a "value" condition are skipped.
		ArrayList<RuleFactorCondition> ret = new ArrayList<RuleFactorCondition> ();
		if (domain_type_enum == FactorValueDomainType.RULE) {
			Iterator<DBRuleCache> itr = domainRule.getRulesIterator();
			while (itr.hasNext()) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				if (cond != null) {
					ret.add(cond); 
				}
			}
		}
		return ret.toArray(new RuleFactorCondition[0]);
	}
	
	public boolean hasNullCheckCondition () {
		if (domain_type_enum == FactorValueDomainType.RULE) {
			// Returns true as soon as any rule's value condition tests for null or not-null.
			Iterator<DBRuleCache> itr = domainRule.getRulesIterator();
			while (itr.hasNext()) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				if (cond != null 
						&& (cond.getOp() == RuleFactorCompareType.IS_NULL
							|| cond.getOp() == RuleFactorCompareType.IS_NOT_NULL)) 
				{
					return true;
				}
			}
		}
		return false;
	}	
	
	public Iterator<DBRuleCache> getRulesIterator () {
		return domainRule.getRulesIterator();
	}
	
	// domainType이 RULE일 때, 그 값이 finite set을 이루는지 여부를 리턴함
	public boolean isFinite () {
		// Finite only if every rule's "value" condition enumerates values. A rule without a
		// "value" condition makes it infinite. A RULE domain with no rules counts as finite, and
		// non-RULE domains never do.
		boolean ret = true; 
		if (domain_type_enum == FactorValueDomainType.RULE) {
			Iterator<DBRuleCache> itr = domainRule.getRulesIterator();
			while (itr.hasNext()) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				if (cond == null) {
					ret = false;
					continue;
				}
				// These operators name either one explicit value or a named list, table or rule
				// set that getExpectableInputValues can expand.
				switch (cond.getOp()) {
				case EQUAL:
				case IN_LIST:
				case IN_TABLE:
				case IN_RULESET:
					break;
				default:
					ret = false;
				}
			}
		}
		else {
			ret = false;
		}
		
		return ret;
	}

	// finite set의 원소를 리턴함. isFinite()가 true를 리턴한 경우에만 의미가 있음
	public Object[] getExpectableInputValues (RuleSupplementsCache ruleSupp) {
		ArrayList<Object> ret = new ArrayList<Object>();
		if (domain_type_enum == FactorValueDomainType.RULE) {
			Iterator<DBRuleCache> itr = domainRule.getRulesIterator();
			while (itr.hasNext()) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				// EQUAL adds its single value, while IN_LIST, IN_TABLE and IN_RULESET add every
				// entry of the named list, table or rule set from ruleSupp. Other operators add
				// nothing, and duplicates are kept.
				if (cond.getOp() == RuleFactorCompareType.EQUAL) {
					ret.add(cond.getValue());
				}
				else if (cond.getOp() == RuleFactorCompareType.IN_LIST) {
					ret.addAll(ruleSupp.getValueList().getValues(cond.getString()));
				}
				else if (cond.getOp() == RuleFactorCompareType.IN_TABLE) {
					ret.addAll(ruleSupp.getTableValueList().getValueList(cond.getString()));
				}
				else if (cond.getOp() == RuleFactorCompareType.IN_RULESET) {
					ret.addAll(ruleSupp.getRuleNameCache().getRuleNames(cond.getString()));
				}
			}
		}
		// Empty for non-RULE domains.
		return ret.toArray();
	}
}
