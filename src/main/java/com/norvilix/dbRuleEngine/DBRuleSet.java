/*
 * Holds one named rule set within a database. It keeps its ordered factors, an optional value
 * domain for rule names, a flag saying whether the rule name is the result, and an optional super
 * rule set name. Factors are stored twice: in a list for ordered access and in a map keyed by
 * field name for lookup. The constructors and addFactor fill both together. When present, the
 * domain is built as a STRING-typed FactorValueDomain named after the rule set, and it drives
 * rule-name checks, finite-value queries and the reference scans, which also walk every factor.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.DBRuleCache;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DBRuleSet {
	
	String dbIdentifer;
	String rulesetName;
	boolean rulename_isResult = true;
	/**
	 * Stays null when no domain type is given; the null checks below then report VALID, no
	 * expression, no type and no finite domain.
	 */
	FactorValueDomain domain;
	List<RuleFactor> factors = new ArrayList<RuleFactor>();
	/**
	 * Keyed by field name; with duplicate names the list keeps every entry while the map keeps
	 * only the last one added, so getFactors and getFactor can disagree.
	 */
	HashMap<String, RuleFactor> factorsMap = new HashMap<String, RuleFactor>();

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	String superRulesetName = null;
	
	public DBRuleSet(String dbIdentifier, String rulesetName) {
		this.dbIdentifer = dbIdentifier;
		this.rulesetName = rulesetName;
	}

	public DBRuleSet(String dbIdentifier, String rulesetName, String domainType, String domainExpression) throws IOException, ParseException {
		this.dbIdentifer = dbIdentifier;
		this.rulesetName = rulesetName;
		// A null domain type leaves the rule name unconstrained; the domain gets no value cache
		// and the rule set name as its field name.
		if(domainType != null)
			domain = new FactorValueDomain(null, rulesetName, RuleFieldType.STRING, domainType, domainExpression);
	}

	public DBRuleSet(String dbIdentifier, String rulesetName, RuleFactor[] factors) {
		this.dbIdentifer = dbIdentifier;
		this.rulesetName = rulesetName;
		
		factorsMap = new HashMap<String, RuleFactor>();
		for(int i=0; i<factors.length; i++) {
			this.factors.add(factors[i]);
			factorsMap.put(factors[i].getFieldName(), factors[i]);
		}
	}

	public DBRuleSet(String dbIdentifier, String rulesetName, boolean rulename_isResult, String domainType, String domainExpression, RuleFactor[] factors) throws IOException, ParseException {
		this.dbIdentifer = dbIdentifier;
		this.rulesetName = rulesetName;
		this.rulename_isResult = rulename_isResult;
		if(domainType != null)
			domain = new FactorValueDomain(null, rulesetName, RuleFieldType.STRING, domainType, domainExpression);
		
		factorsMap = new HashMap<String, RuleFactor>();
		for(int i=0; i<factors.length; i++) {
			this.factors.add(factors[i]);
			factorsMap.put(factors[i].getFieldName(), factors[i]);
		}
	}
	
	public String getRuleSetName() {
		return rulesetName;
	}
	
	public FactorValueDomainCheckResult checkDomain(RuleSupplementsCache valueList, Object val) throws InvalidParameterException {
		// Rule names are always tested with EQUAL; with no domain every value passes.
		if(domain != null)
			return domain.checkDomain(valueList, RuleFactorCompareType.EQUAL, val);
		return FactorValueDomainCheckResult.VALID;
	}

	public String getRuleNameDomainExpression() {
		if(domain == null) return null;
		return domain.getDomainExpression();
	}
	
	public String getRuleNameDomainType() {
		if(domain == null) return null;
		return domain.getDomainType();
	}
	
	public void setRuleNameDomain(String domainType, String domainExpression) throws IOException, ParseException {
		// A null type keeps whatever domain was set before rather than clearing it.
		if(domainType != null)
			domain = new FactorValueDomain(null, rulesetName, RuleFieldType.STRING, domainType, domainExpression);
	}
	
	public boolean hasRuleNameFiniteDomain() {
		if(domain != null)
			return domain.isFinite();
		return false;
	}

	public Object[] getExpectableRuleNames(RuleSupplementsCache ruleSupp) {
		return domain.getExpectableInputValues(ruleSupp);
	}
	
	public RuleFactor[] getFactors() {
		if(factors != null)
			return factors.toArray(new RuleFactor[]{});
		return null;
	}
	
	public RuleFactor getFactor(String factorName) {
		if(factorsMap != null)
			return factorsMap.get(factorName);
		return null;
	}

	public void addFactor(RuleFactor factor) {
		factors.add(factor);
		factorsMap.put(factor.getFieldName(), factor);
	}
	
	public boolean hasRulesetReference() {
		// Uses the same two sources as getRulesetReference but returns at the first hit: an
		// IN_RULESET condition on the value field of a domain rule, or any factor naming a
		// referenced rule set.
		if(domain != null && domain.getDomainEnumType() == FactorValueDomainType.RULE) {
			for(Iterator<DBRuleCache> itr = domain.getRulesIterator();itr.hasNext();) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				if(cond != null && cond.getOp() == RuleFactorCompareType.IN_RULESET)
					return true;
			}
		}
		
		for(RuleFactor ruleFactor : factorsMap.values()) {
			if(ruleFactor.getReferenceRulesetNames().length > 0)
				return true;
		}
		
		return false;
	}
	
	public String[] getRulesetReference() {
		// A set drops names that several domain rules or factors share, so each name appears once
		// in the returned array, in no fixed order.
		HashSet<String> ret = new HashSet<String>();
		
		if(domain != null && domain.getDomainEnumType() == FactorValueDomainType.RULE) {
			for(Iterator<DBRuleCache> itr = domain.getRulesIterator();itr.hasNext();) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				if(cond != null && cond.getOp() == RuleFactorCompareType.IN_RULESET)
					ret.add(cond.getString());
			}
		}
		
		for(RuleFactor ruleFactor : factorsMap.values()) {
			ret.addAll(Arrays.asList(ruleFactor.getReferenceRulesetNames()));
		}

		return ret.toArray(new String[]{});
	}
	
	/**
	 * From the rule-name domain and the factors' rule domains, only "value" conditions using
	 * IN_TABLE are collected.
	 */
	public String[] getTableReference() {
		HashSet<String> ret = new HashSet<String>();
		
		if(domain != null && domain.getDomainEnumType() == FactorValueDomainType.RULE) {
			for(Iterator<DBRuleCache> itr = domain.getRulesIterator();itr.hasNext();) {
				DBRuleCache rule = itr.next();
				RuleFactorCondition cond = rule.getCondition("value");
				if(cond != null && cond.getOp() == RuleFactorCompareType.IN_TABLE)
					ret.add(cond.getString());
			}
		}
		
		for(RuleFactor ruleFactor : factorsMap.values()) {
			// Unlike the ruleset scan, factors are inspected through their own rule domains rather
			// than through getReferenceRulesetNames.
			if(ruleFactor.domain != null && ruleFactor.domain.getDomainEnumType() == FactorValueDomainType.RULE) {
				for(Iterator<DBRuleCache> itr = ruleFactor.domain.getRulesIterator();itr.hasNext();) {
					RuleFactorCondition cond = itr.next().getCondition("value");
					if(cond != null && cond.getOp() == RuleFactorCompareType.IN_TABLE)
						ret.add(cond.getString());
				}
			}
		}
		
		return ret.toArray(new String[]{});
	}
	
	public boolean isRuleNameResult() {
		return rulename_isResult;
	}
	
	public String getRuleNameDefinition() {
		// With the name as result and no domain there is nothing to declare, so null is returned.
		if(rulename_isResult && domain == null) return null;
		
		// For example, a condition-style rule set with domain type T and expression E yields
		// "@rule_name , condition , T : E"; with the result flag set and no expression it yields
		// "@rule_name , T".
		StringBuffer buf = new StringBuffer();
		buf.append("@rule_name");
		if(!rulename_isResult) buf.append(" , condition");
		if(domain != null) {
			buf.append(" , ").append(domain.getDomainType());
			if(domain.getDomainExpression() != null) {
				buf.append(" : ").append(domain.getDomainExpression());
			}
		}
		return buf.toString();
	}
	
	public void setRuleNameResult(boolean isResult) {
		rulename_isResult = isResult;
	}
	
	public String getSuperRulesetName() {
		return superRulesetName;
	}
	
	public void setSuperRulesetName(String rulesetName) {
		this.superRulesetName = rulesetName; 
	}
	
	public String getDBIdentifier() {
		return dbIdentifer;
	}
	
}
