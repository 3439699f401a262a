/*
 * Keeps a set of rules and routes lookups through a chain of indexes, one condition field per
 * level. The first factor's field becomes indexKeyField, and each rule is filed by its operator on
 * that field into a per-operator index slot. List, rule-set and table operators are expanded into
 * EQUAL keys, and a rule with any other operator is passed to otherIndex, a nested group built
 * from the remaining factors. match and searchOne return the first hit, while search and
 * matchRules add every hit to the caller's collection. Lookups try the index slots in slot order
 * and then otherIndex, and a group with no factors tests its rules one by one.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCompareType;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DBRulesGroup {
	/**
	 * Ordered by RID, so every linear scan below tries rules in ascending RID order and the first
	 * match is the lowest RID. Two rules with equal RID count as one element, so a second add is
	 * ignored.
	 */
	TreeSet<DBRuleCache> rules = new TreeSet<DBRuleCache>(new Comparator<DBRuleCache>() {
		@Override
		public int compare(DBRuleCache o1, DBRuleCache o2) {
			return o1.getRID() - o2.getRID();
		}

	});
	/**
	 * One slot per compare type, at that type's index() value, created on first use; null slots
	 * are skipped by every lookup.
	 */
	DBRuleIndex[] index;
	
	/**
	 * Set only through the two-argument constructor; EndsIndex stores a reversed suffix here and
	 * compares lookup keys against it.
	 */
	Object key;
	String indexKeyField;
	RuleFactor[] factors;
	/**
	 * The factors after the first; they seed both the per-operator indexes and otherIndex, so each
	 * level indexes the next field.
	 */
	List<RuleFactor> notMyFactors;
	
	/**
	 * Counts addRule calls across all groups, including the recursive calls made through
	 * otherIndex and nested indexes, so one rule can count more than once.
	 */
	public static int addRuleCount = 0;
	
	/**
	 * The key is assigned after the delegated constructor, which sets it to null, so the given key
	 * is kept.
	 */
	public DBRulesGroup(Object key, List<RuleFactor> list) {
		this(list);
		this.key = key;
	}
	
	public DBRulesGroup(List<RuleFactor> list) {
		// With no factors, indexKeyField, factors and index stay null, and every method then
		// treats the group as a plain list tested rule by rule.
		if (list.size() <= 0)
			return;
		
		this.factors = list.toArray(new RuleFactor[0]);
		this.indexKeyField = this.factors[0].getFieldName();
		this.key = null;
		
		// subList is a view of the caller's list. For a one-factor list it is empty, and a nested
		// group built from it has no factors.
		list = list.subList(1, list.size());		// 앞의 첫번째것으로는 indexKeyField를 만들어놓았으니 삭제한다.
		this.notMyFactors = list;
		
		this.index = new DBRuleIndex[RuleFactorCompareType.getIndexCount()];
		this.otherIndex = null;
	}
	
	private static String toString(Object someThing) {
		if (someThing == null)
			return null;

		return someThing.toString();
	}

	/**
	 * Numbers are cut by intValue, so 3.9 becomes 3; other non-string values go through their
	 * string form to IntUtil.parseInt.
	 */
	public static Integer toInteger(Object keyValue) {
		if (keyValue == null)
			return null;

		if (keyValue instanceof Number)
			return ((Number)keyValue).intValue();

		if (keyValue instanceof String)
			return(IntUtil.parseInt((String)keyValue));

		return IntUtil.parseInt(keyValue.toString());
	}


	
	/**
	 * Every rule joins rules before any indexing, so size counts rules that are filed only under
	 * otherIndex as well.
	 */
	public void addRule(RuleSupplementsCache valueCache, DBRuleCache rule) {
		addRuleCount++;
		
		// add rule
		rules.add(rule);
		
		if (indexKeyField == null)
			return;
		
		// add index
		if (rule.getOp(indexKeyField) != null && rule.getOp(indexKeyField).indexable()) {
			// add normal index. EQUAL, NOT_EQUAL, LESS_THEN, ...
			if (index[rule.getOp(indexKeyField).index()] == null) {
				// The operator builds its own index over the remaining factors, so later fields
				// are matched inside that index.
				index[rule.getOp(indexKeyField).index()] = rule.getOp(indexKeyField).createIndex(notMyFactors);
			}
			
			// The stored key goes through the same convertToKeyType as the lookup keys in
			// matchIndex and searchIndex, so a key stored here and a lookup value compare in the
			// same form.
			index[rule.getOp(indexKeyField).index()].addRule(factors[0].getFieldType().convertToKeyType(rule.getValue(indexKeyField)), valueCache, rule);
		} else if (rule.getOp(indexKeyField) == RuleFactorCompareType.IN_LIST) {
			// special index. add contents of list 여기에서 들어가는 rule들은 notMyFactor도 설정된다.
			
			if (index[RuleFactorCompareType.EQUAL.index()] == null)
				index[RuleFactorCompareType.EQUAL.index()] = RuleFactorCompareType.EQUAL.createIndex(notMyFactors);
			
			// Each member of the named list becomes an EQUAL key for this rule, converted like the
			// lookup keys. If the cache or the list is missing, nothing returns early
			// and the rule stays only in rules. It is then reachable only by the all-null scans of
			// search and searchOne.
			if (valueCache != null && valueCache.getValueList().getValues(rule.getStrValue(indexKeyField)) != null) {
				for (String value : valueCache.getValueList().getValues(rule.getStrValue(indexKeyField))) {
					index[RuleFactorCompareType.EQUAL.index()].addRule(factors[0].getFieldType().convertToKeyType(value), valueCache, rule);
				}
				
				return;
			}
		} else if (rule.getOp(indexKeyField) == RuleFactorCompareType.IN_RULESET) {
			// special index. add contents of ruleset 
			if (index[RuleFactorCompareType.EQUAL.index()] == null)
				index[RuleFactorCompareType.EQUAL.index()] = RuleFactorCompareType.EQUAL.createIndex(notMyFactors);
			
			if (valueCache != null && valueCache.getRuleNameCache().getRuleNames(rule.getStrValue(indexKeyField)) != null) {
				for (String value : valueCache.getRuleNameCache().getRuleNames(rule.getStrValue(indexKeyField))) {
					// Rule names are stored as read, without convertToKeyType, unlike list
					// members.
					index[RuleFactorCompareType.EQUAL.index()].addRule(value, valueCache, rule);
				}
				
				return;
			}
		} else if (rule.getOp(indexKeyField) == RuleFactorCompareType.IN_TABLE) {
			// special index. add contents of table 
			if (index[RuleFactorCompareType.EQUAL.index()] == null)
				index[RuleFactorCompareType.EQUAL.index()] = RuleFactorCompareType.EQUAL.createIndex(notMyFactors);
			
			if (valueCache != null && valueCache.getTableValueList().getValueList(rule.getStrValue(indexKeyField)) != null) {
				for (Object value : valueCache.getTableValueList().getValueList(rule.getStrValue(indexKeyField))) {
					// Table values are stored as the objects the cache returns, also without key
					// conversion.
					index[RuleFactorCompareType.EQUAL.index()].addRule(value, valueCache, rule);
				}
				
				return;
			}
		} else {
			// notMyFactors is set whenever indexKeyField is, so this rule always moves down one
			// field; if no factors remain, the nested group only keeps it in its rules.
			if (this.notMyFactors != null) {
				if (otherIndex == null) {
					otherIndex = new DBRulesGroup(notMyFactors);
				}
				
				otherIndex.addRule(valueCache, rule);
			}
			
			return;
		}
	}
	
	DBRulesGroup otherIndex;
	
	
	/**
	 * With a condition value, each member of a collection or array is tried in its own order
	 * through all index slots. otherIndex is consulted only after all of them fail, and directly
	 * when the value is missing.
	 */
	public MatchedRule match(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		if (indexKeyField == null) {
			// all rules include. it is ~~~ condition 
			for (DBRuleCache rule : rules) {
				if (rule.matchNotIndexedFactors(context, valueCache, conditionMap)) {
					// The first rule in RID order that passes wins.
					return rule.matched();
				}
			}
			
			return null;
		}
		
		this.factors[0].isResult();
		if (conditionMap.get(indexKeyField) != null) {
			Object keyObject = conditionMap.get(indexKeyField);
			if (keyObject instanceof Collection<?>) {
				for (Object key : (Collection<?>)keyObject) {
					ret = matchIndex(context, valueCache, conditionMap, key);
					if (ret != null)
						return ret;
				}
			} else if (keyObject instanceof Object[]) {
				for (Object key : (Object[])keyObject) {
					ret = matchIndex(context, valueCache, conditionMap, key);
					if (ret != null)
						return ret;
				}
			} else {
				ret = matchIndex(context, valueCache, conditionMap, keyObject);
				if (ret != null)
					return ret;
			}
		}

		if (otherIndex != null) {
			return otherIndex.match(context, valueCache, conditionMap);
		}
		
		return null;
	}
	
	/**
	 * Slots are tried in array order, so for the same key a hit in a lower slot wins over one in a
	 * higher slot.
	 */
	private MatchedRule matchIndex(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Object keyValue) {
		MatchedRule ret = null;
		
		Object key = factors[0].getFieldType().convertToKeyType(keyValue);
		
		for (int i = 0; i < index.length; i++) {
			if (index[i] != null && index[i].size() > 0) {
				ret = index[i].matchOne(context, key, valueCache, conditionMap);
				if (ret != null)
					return ret;
			}
		}
		
		return null;
	}

	public Object getKey() {
		return key;
	}

	
	/**
	 * Called by search when the indexed field has no condition value.
	 */
	public void searchFromAll(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {

		// 모든 조건들의 조건값이 null 이면 모든 rule 을 append 한다. 맨 처음 조건 하나만 null 일 때만 append 할 수는 없다.
		boolean hasNotNullFactor = false;
		// factors includes the indexed field, whose value is null here, so this really asks
		// whether any later field has a value; e.g. conditions a=null, b=null with factors a and b
		// lead to the full scan.
		for (RuleFactor factor : factors) {
			if (conditionMap.get(factor.getFieldName()) != null) {
				hasNotNullFactor = true;
				break;
			}
		}
		
		if (hasNotNullFactor == false) {
			for (DBRuleCache rule : rules) {
				if (rule.matchNotIndexedFactorsAndNotNullCondition(context, valueCache, conditionMap)) {
					ret.add(rule.matched());
				}
			}
			return;
		}
		
		for (int i = 0; i < index.length; i++) {
			if (index[i] != null && index[i].size() > 0) {
				// A null key asks each index to judge all of its entries instead of looking one
				// up.
				index[i].search(context, null, valueCache, conditionMap, ret);
			}
		}
		
		if (otherIndex != null) {
			otherIndex.search(context, valueCache, conditionMap, ret);
		}
	}

	/**
	 * Adds every hit to ret without clearing it. For a non-null value otherIndex is searched too,
	 * because rules filed there are absent from the index slots.
	 */
	public void search(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		if (indexKeyField == null) {
			// all rules include. it is ~~~ condition or rule set name field
			for (DBRuleCache rule : rules) {
				if (rule.matchNotIndexedFactorsAndNotNullCondition(context, valueCache, conditionMap)) {
					ret.add(rule.matched());
				}
			}
			return;
		}
		Object keyValue = conditionMap.get(indexKeyField);
		
		// KeyValue 가 null 일 수도 있다. 조건값이 없는경우가 그러하다. 이때는 Index 를 타지 말고 다 검색해서 하나씩 다 판정해야 한다.
		// 검색조건에는 검색하는 항목 전체가 들어가지는 않으며, 3개와 같은 간단한 항목들만 줄지도 모르기 때문이다.
		if (keyValue == null) {
			// The index cannot be used without a value, so the decision passes to searchFromAll.
			searchFromAll(context, valueCache, conditionMap, ret);
		} else if (keyValue != null){
			Object keyObject = keyValue;
			if (keyObject instanceof Collection<?>) {
				for (Object key : (Collection<?>)keyObject) {
					this.searchIndex(context, valueCache, conditionMap, key, ret);
				}
			} else if (keyObject instanceof Object[]) {
				for (Object key : (Object[])keyObject) {
					this.searchIndex(context, valueCache, conditionMap, key, ret);
				}
			} else {
				this.searchIndex(context, valueCache, conditionMap, keyObject, ret);
			}
			
			if (otherIndex != null) {
				otherIndex.search(context, valueCache, conditionMap, ret);
			}
		}
	}

	private void searchIndex(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Object keyObject, Collection<MatchedRule> ret) {
		// Converted the same way as the keys in addRule, so lookups and stored keys compare alike.
		Object key = factors[0].getFieldType().convertToKeyType(keyObject);
		
		for (int i = 0; i < index.length; i++) {
			if (index[i] != null && index[i].size() > 0) {
				index[i].search(context, key, valueCache, conditionMap, ret);
			}
		}
	}

	/**
	 * Like searchIndex, but calls each index's match, so the collected rules are the ones that
	 * match.
	 */
	private void matchRulesIndex(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Object keyObject, Collection<MatchedRule> ret) {
		Object key = factors[0].getFieldType().convertToKeyType(keyObject);
		
		for (int i = 0; i < index.length; i++) {
			if (index[i] != null && index[i].size() > 0) {
				index[i].match(context, key, valueCache, conditionMap, ret);
			}
		}
	}

	/**
	 * Returns the first hit. With no indexed value and no other field set, the full scan runs
	 * first; if it finds nothing, the index slots with a null key and then otherIndex are still
	 * tried.
	 */
	public MatchedRule searchOne(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		if (indexKeyField == null) {
			// all rules include. it is ~~~ condition or rule set name field
			for (DBRuleCache rule : rules) {
				if (rule.matchNotIndexedFactors(context, valueCache, conditionMap)) {
					return rule.matched();
				}
			}
			return ret;
		}
		Object keyValue = conditionMap.get(indexKeyField);
		
		// KeyValue 가 null 일 수도 있다. 조건값이 없는경우가 그러하다. 이때는 Index 를 타지 말고 다 검색해서 하나씩 다 판정해야 한다.
		// 검색조건에는 검색하는 항목 전체가 들어가지는 않으며, 3개와 같은 간단한 항목들만 줄지도 모르기 때문이다.
		if (keyValue == null) {
			// 모든 조건들의 조건값이 null 이면 모든 rule 을 append 한다. 맨 처음 조건 하나만 null 일 때만 append 할 수는 없다.
			boolean hasNotNullFactor = false;
			for (RuleFactor factor : factors) {
				if (conditionMap.get(factor.getFieldName()) != null) {
					hasNotNullFactor = true;
					break;
				}
			}
			
			if (hasNotNullFactor == false) {
				for (DBRuleCache rule : rules) {
					if (rule.matchNotIndexedFactorsAndNotNullCondition(context, valueCache, conditionMap)) {
						return rule.matched();
					}
				}
			}

			// Also reached when the full scan above found nothing, or when some other field has a
			// value.
			for (int i = 0; i < index.length; i++) {
				if (index[i] != null) {
					MatchedRule rule = index[i].searchOne(context, null, valueCache, conditionMap);
					if (rule != null)
						return rule;
				}
			}
			
			if (otherIndex != null) {
				MatchedRule rule = otherIndex.searchOne(context, valueCache, conditionMap);
				if (rule != null)
					return rule;
			}
		} else if (keyValue != null){
			Object keyObject = keyValue;
			if (keyObject instanceof Collection<?>) {
				for (Object key : (Collection<?>)keyObject) {
					ret = this.searchOneIndex(context, valueCache, conditionMap, key);
					if (ret != null)
						return ret;
				}
			} else if (keyObject instanceof Object[]) {
				for (Object key : (Object[])keyObject) {
					ret = this.searchOneIndex(context, valueCache, conditionMap, key);
					if (ret != null)
						return ret;
				}
			} else {
				MatchedRule rule = this.searchOneIndex(context, valueCache, conditionMap, keyObject);
				if (rule != null)
					return rule;
			}
			
			if (otherIndex != null) {
				MatchedRule rule = otherIndex.searchOne(context, valueCache, conditionMap);
				if (rule != null)
					return rule;
			}
		}
		// ret is still null on every path that gets here.
		return ret;
	}

	private MatchedRule searchOneIndex(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Object keyObject) {
		Object key = factors[0].getFieldType().convertToKeyType(keyObject);
		
		for (int i = 0; i < index.length; i++) {
			if (index[i] != null && index[i].size() > 0) {
				MatchedRule rule = index[i].searchOne(context, key, valueCache, conditionMap);
				if (rule != null)
					return rule;
			}
		}
		return null;
	}

	
	/**
	 * Unlike search, a missing condition value skips the index slots entirely, and only otherIndex
	 * is consulted.
	 */
	public void matchRules(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {

		if (indexKeyField == null) {
			// all rules include. it is ~~~ condition or rule set name field
			for (DBRuleCache rule : rules) {
				if (rule.matchNotIndexedFactors(context, valueCache, conditionMap)) {
					ret.add(rule.matched());
				}
			}
			return;
		}
		
		Object keyValue = conditionMap.get(indexKeyField);
		if (keyValue != null) {
			Object keyObject = keyValue;
			if (keyObject instanceof Collection<?>) {
				for (Object key : (Collection<?>)keyObject) {
					this.matchRulesIndex(context, valueCache, conditionMap, key, ret);
				}
			} else if (keyObject instanceof Object[]) {
				for (Object key : (Object[])keyObject) {
					this.matchRulesIndex(context, valueCache, conditionMap, key, ret);
				}
			} else {
				this.matchRulesIndex(context, valueCache, conditionMap, keyObject, ret);
			}
		}
		if (otherIndex != null) {
			otherIndex.matchRules(context, valueCache, conditionMap, ret);
		}
	}

	
	/**
	 * Mirrors addRule: the rule leaves rules, then the same operator branch removes the keys that
	 * addRule filed.
	 */
	public void removeRule(RuleSupplementsCache valueCache, DBRuleCache rule) {
		rules.remove(rule);
		if (indexKeyField == null)
			return;
		
		// remove index
		if (rule.getOp(indexKeyField) != null && rule.getOp(indexKeyField).indexable()) {
			// The slot exists when this rule was added through addRule with the same operator.
			index[rule.getOp(indexKeyField).index()].removeRule(factors[0].getFieldType().convertToKeyType(rule.getValue(indexKeyField)), valueCache, rule);
		} else if (rule.getOp(indexKeyField) == RuleFactorCompareType.IN_LIST) {
			if(valueCache != null && valueCache.getValueList().getValues(rule.getStrValue(indexKeyField)) != null) {
				// Keys are read from the cache at removal time, so they equal the added keys only
				// while the named list is unchanged.
				for (String value : valueCache.getValueList().getValues(rule.getStrValue(indexKeyField))) {
					index[RuleFactorCompareType.EQUAL.index()].removeRule(factors[0].getFieldType().convertToKeyType(value), valueCache, rule);
				}
				
				return;
			}
		} else if (rule.getOp(indexKeyField) == RuleFactorCompareType.IN_RULESET) {
			if(valueCache != null && valueCache.getRuleNameCache().getRuleNames(rule.getStrValue(indexKeyField)) != null) {
				for (String value : valueCache.getRuleNameCache().getRuleNames(rule.getStrValue(indexKeyField))) {
					index[RuleFactorCompareType.EQUAL.index()].removeRule(value, valueCache, rule);
				}
				
				return;
			}
		} else if (rule.getOp(indexKeyField) == RuleFactorCompareType.IN_TABLE) {
			// special index. remove contents of table 
			if (valueCache != null && valueCache.getTableValueList().getValueList(rule.getStrValue(indexKeyField)) != null) {
				for (Object value : valueCache.getTableValueList().getValueList(rule.getStrValue(indexKeyField))) {
					index[RuleFactorCompareType.EQUAL.index()].removeRule(value, valueCache, rule);
				}
				
				return;
			}
		} else {
			if (this.notMyFactors != null) {
				if (otherIndex == null) {
					// An empty otherIndex is created when missing so that the removal can be
					// handed down.
					otherIndex = new DBRulesGroup(notMyFactors);
				}
				
				otherIndex.removeRule(valueCache, rule);
			}
			return;
		}
	}

	/**
	 * Counts only this group's own rules, which hold every rule added here; EndsIndex drops a
	 * group once this reaches zero.
	 */
	public int size() {
		return rules.size();
	}
}
