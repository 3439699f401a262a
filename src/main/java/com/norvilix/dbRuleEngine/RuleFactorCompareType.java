/*
 * Defines the comparison operators a rule condition can use and evaluates a factor value against a
 * RuleFactorCondition for each of them. Nine operators carry an index slot number. The static
 * block maps every ordinal back to its constant and sizes the index array from the highest slot,
 * and createIndexes builds one DBRuleIndex per slot from the registered factors. match accepts a
 * single value, a Collection or an Object[] and passes each element to matchWithSingleValue, which
 * chooses numeric or string comparison from the condition's field type and uses
 * RuleSupplementsCache for list, table and rule-set references. The predicate methods sort
 * operators into negated-list, range, reference and null kinds.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.BetweenIndex;
import com.norvilix.dbRuleEngine.cache.DBRuleIndex;
import com.norvilix.dbRuleEngine.cache.EndsIndex;
import com.norvilix.dbRuleEngine.cache.EqualIndex;
import com.norvilix.dbRuleEngine.cache.GreaterEqualIndex;
import com.norvilix.dbRuleEngine.cache.GreaterThanIndex;
import com.norvilix.dbRuleEngine.cache.LesserEqualIndex;
import com.norvilix.dbRuleEngine.cache.LesserThanIndex;
import com.norvilix.dbRuleEngine.cache.MatchIndex;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbRuleEngine.cache.StartsIndex;
import com.norvilix.utms.uTMS_Util.DoubleUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 조회 조건에서 쓰이는 비교조건 타입
 */
public enum RuleFactorCompareType implements Serializable{
	/**
	 * Constants given a number are indexable, and the number is their slot in the array from
	 * createIndexes; slots 0 to 8 are each used once, and the other constants get no slot.
	 */
	EQUAL(0), RANGE(6), NOT_IN, STARTS(2), IN_LIST, NOT_STARTS,
	GREATER_THAN(4), LESSER_THAN(7), MATCH(1),
	GREATER_EQUAL(5), LESSER_EQUAL(8), NOT_BETWEEN,
	ENDS(3), NOT_ENDS, IN_TABLE, IN_RULESET, IS_NULL,
	IS_NOT_NULL;

	/**
	 * Filled in the static block so getCompareType can turn a stored ordinal back into a constant;
	 * an ordinal outside 0 to 17 gives null.
	 */
	static HashMap<Integer, RuleFactorCompareType> ordinal_to_enum = new HashMap<Integer, RuleFactorCompareType>();
	/**
	 * Number of index slots: the highest indexOrder among indexable constants plus one, which here
	 * is 8 + 1 = 9.
	 */
	static int numIndex = 0;
	int indexOrder;
	boolean indexable = false;
	static {
		for (RuleFactorCompareType o : RuleFactorCompareType.values()) {
			ordinal_to_enum.put(o.ordinal(), o);
			if (o.indexable && o.indexOrder > numIndex)
				numIndex = o.indexOrder;
		}
		// Turns the highest slot number into a count, so an array of numIndex entries has room for
		// slot 8.
		numIndex++;
	}
	RuleFactorCompareType(int indexOrder) {
		this.indexOrder = indexOrder;
		indexable = true;
	}
	/**
	 * Non-indexable constants get a slot number far beyond the array; createIndexes checks the
	 * indexable flag first, so this number is never used as an array position.
	 */
	RuleFactorCompareType() {
		indexable = false;
		indexOrder = 99999;
	}
	/**
	 * 등록된 Rule에 대해 인덱스 가능한 비교조건별로 인덱스를 생성한다.
	 */
	public static DBRuleIndex[] createIndexes(List<RuleFactor> list) {
		// Every indexable constant writes its own slot, so all nine entries are filled, each built
		// from the same factor list.
		DBRuleIndex[] ret = new DBRuleIndex[numIndex];
		for (RuleFactorCompareType type : RuleFactorCompareType.values()) {
			if (type.indexable) {
				ret[type.indexOrder] = type.createIndex(list);
			}
		}
		return ret;
	}
	public int index() {
		return indexOrder;
	}
	public boolean indexable() {
		return indexable;
	}
	/**
	 * Returns null for constants without an index class; createIndexes only calls this for
	 * indexable ones.
	 */
	public DBRuleIndex createIndex(List<RuleFactor> list) {
		switch(this) {
		case EQUAL: return new EqualIndex<Object>(list);
		case RANGE: return new BetweenIndex(list);
		case STARTS: return new StartsIndex(list);
		case GREATER_THAN: return new GreaterThanIndex(list);
		case LESSER_THAN: return new LesserThanIndex(list);
		case MATCH: return new MatchIndex(list);
		case GREATER_EQUAL: return new GreaterEqualIndex(list);
		case LESSER_EQUAL: return new LesserEqualIndex(list);
		case ENDS: return new EndsIndex(list);
		default:
			break;
		}
		return null;
	}
	public String toString() {
		switch(this) {
		case EQUAL: return "=";
		case RANGE: return "between";
		case NOT_IN: return "not in";
		case STARTS: return "starts";
		case IN_LIST: return "in list";
		case NOT_STARTS: return "not starts";
		case GREATER_THAN: return ">";
		case LESSER_THAN: return "<";
		case MATCH: return "match";
		case GREATER_EQUAL: return ">=";
		case LESSER_EQUAL: return "<=";
		case NOT_BETWEEN: return "not between";
		case ENDS: return "ends";
		case NOT_ENDS: return "not ends";
		case IN_TABLE : return "in table";
		case IN_RULESET : return "in ruleset";
		case IS_NULL: return "is null";
		case IS_NOT_NULL: return "is not null";
		default: return "unknown";
		}
	}
	static public RuleFactorCompareType getCompareType(int ordinal) {
		return ordinal_to_enum.get(ordinal);
	}
	/**
	 * Negated operators whose values are kept in the condition's notList rather than in lowerCond;
	 * match requires every element of a multi-value factor to pass these.
	 */
	public boolean hasNotList() {
		switch(this) {
		case NOT_IN:
		case NOT_STARTS:
		case NOT_ENDS:
			return true;
		default: return false;
		}
	}
	public boolean hasOperand() {
		switch(this) {
		case IS_NULL:
		case IS_NOT_NULL:
			return false;
		default: return true;
		}
	}
	public boolean hasRange() {
		switch(this) {
		case RANGE:
		case NOT_BETWEEN:
			return true;
		default: return false;
		}
	}
	public boolean isNullOp() {
		switch(this) {
		case IS_NULL:
		case IS_NOT_NULL:
			return true;
		default: return false;
		}
	}
	/**
	 * Operators whose lowerCond names a list, table or rule set that is looked up through
	 * RuleSupplementsCache instead of being compared directly.
	 */
	public boolean hasReference() {
		switch(this) {
		case IN_LIST:
		case IN_TABLE:
		case IN_RULESET:
			return true;
		default: return false;
		}
	}
	/**
	 * True for each operator that uses only lowerCond, including IS_NULL and IS_NOT_NULL; false
	 * for negated lists, both range kinds and references.
	 */
	public boolean hasSingleCondition() {
		if (hasNotList() || hasRange() || hasReference()) return false;
		return true;
	}
	/**
	 * Compares one value. A null value is settled by compareWithNull before any conversion;
	 * otherwise the condition's field type selects the numeric or the string branch.
	 */
	public boolean matchWithSingleValue(Object factor, RuleFactorCondition condition, RuleSupplementsCache listCache) {
		if (factor == null) return compareWithNull();
		double doubleValue = 0.0;
		// Numeric branch: the value is converted once with DoubleUtil and compared with getDouble
		// and getUpperDouble, while the prefix, suffix, pattern and reference operators still work
		// on the value's text.
		if (condition.getCondType().isNumber()) {
			doubleValue = DoubleUtil.valueOf(factor);
			switch(this) {
			case EQUAL: if (condition.getDouble() == doubleValue) return true; else return false;
			// Both ends are inclusive: with bounds 10 and 20, the values 10 and 20 match and 20.5
			// does not.
			case RANGE: if (doubleValue >= condition.getDouble() && doubleValue <= condition.getUpperDouble())
				return true; else return false;
			// In this branch all three negated operators test equality between the type-converted
			// value and each notList entry; no prefix or suffix test is done.
			case NOT_IN:
			case NOT_STARTS:
			case NOT_ENDS:
				Object converted = condition.getCondType().convertObject(factor);
				for (Object notValue : condition.notList)
					if (notValue.equals(converted)) return false;
				return true;
			case STARTS:
				if (factor.toString().startsWith(condition.getLowerCond().toString())) return true;
				return false;
			case IN_LIST:
				return listCache.getValueList().has(condition.getLowerCond().toString(), factor.toString());
			case GREATER_THAN:
				if (doubleValue > condition.getDouble()) return true;
				return false;
			case LESSER_THAN:
				if (doubleValue < condition.getDouble()) return true;
				return false;
			// Only the text before the first '?' must match, plus the total length: pattern "AB??"
			// accepts "AB12" but not "AB123" or "AC12". A '?' in first position leaves the whole
			// pattern as prefix, so only identical text matches.
			case MATCH:
				String condStr = condition.getLowerCond().toString();
				String prefix = condStr;
				int quePos = condStr.indexOf('?');
				if (quePos > 0)
					prefix = condStr.substring(0, quePos);
				if (factor.toString().startsWith(prefix) && factor.toString().length() == condStr.length())
					return true;
				else return false;
			case GREATER_EQUAL:
				if (doubleValue >= condition.getDouble()) return true;
				return false;
			case LESSER_EQUAL:
				if (doubleValue <= condition.getDouble()) return true;
				return false;
			// True outside the range on either side; with bounds 10 and 20, the values 10 and 20
			// themselves fail.
			case NOT_BETWEEN:
				if (doubleValue < condition.getDouble() || doubleValue > condition.getUpperDouble())
					return true; else return false;
			case ENDS:
				if (factor.toString().endsWith(condition.getLowerCond().toString())) return true;
				return false;
			// The table lookup receives the factor object itself, while the list and rule-set
			// lookups receive its text.
			case IN_TABLE:
				return listCache.getTableValueList().has(condition.getLowerCond().toString(), factor);
			case IN_RULESET:
				return listCache.getRuleNameCache().has(condition.getLowerCond().toString(), factor.toString());
			// IS_NULL has no case here, so a non-null value fails it through default.
			case IS_NOT_NULL:
				return true;
			default: return false;
			}
		}
		else { // string case
			// String branch: ordering operators use String.compareTo, so "9" is greater than "10"
			// because comparison goes character by character.
			String strValue = factor.toString();
			switch(this) {
			case EQUAL: if (strValue.equals(condition.getLowerCond().toString())) return true; else return false;
			case RANGE:
				if (strValue.compareTo(condition.getLowerCond().toString()) >= 0 &&
				strValue.compareTo(condition.getUpperCond().toString()) <= 0)
					return true; else return false;
			case NOT_IN:
				// Uses equals against the value's text, so only String entries in notList can
				// exclude a value.
				if (condition.notList.contains(strValue)) return false;
				return true;
			case STARTS:
				if (strValue.startsWith(condition.getLowerCond().toString())) return true;
				return false;
			case IN_LIST:
				return listCache.getValueList().has(condition.getLowerCond().toString(), strValue);
			// Entries that are not Strings are ignored; any entry that is a prefix of the value
			// rejects it.
			case NOT_STARTS:
				for (Object str : condition.notList)
					if (str instanceof String)
						if (strValue.startsWith((String)str))
							return false;
				return true;
			case GREATER_THAN:
				if (strValue.compareTo(condition.getLowerCond().toString()) > 0) return true;
				return false;
			case LESSER_THAN:
				if (strValue.compareTo(condition.getLowerCond().toString()) < 0) return true;
				return false;
			case MATCH:
				String condStr = condition.getLowerCond().toString();
				String prefix = condStr;
				int quePos = prefix.indexOf('?');
				if (quePos > 0)
					prefix = prefix.substring(0, quePos);
				if (strValue.startsWith(prefix) && strValue.length() == condStr.length())
					return true;
				else return false;
			case GREATER_EQUAL:
				if (strValue.compareTo(condition.getLowerCond().toString()) >= 0) return true;
				return false;
			case LESSER_EQUAL:
				if (strValue.compareTo(condition.getLowerCond().toString()) <= 0) return true;
				return false;
			// Inverse of the inclusive RANGE test above, so the bounds themselves are rejected.
			case NOT_BETWEEN:
				if (strValue.compareTo(condition.getLowerCond().toString()) >= 0
				 && strValue.compareTo(condition.getUpperCond().toString()) <= 0) return false;
				return true;
			case ENDS:
				if (strValue.endsWith(condition.getLowerCond().toString())) return true;
				return false;
			case NOT_ENDS:
				for (Object str : condition.notList)
					if (str instanceof String)
						if (strValue.endsWith((String)str))
							return false;
				return true;
			case IN_TABLE:
				return listCache.getTableValueList().has(condition.getLowerCond().toString(), strValue);
			case IN_RULESET:
				return listCache.getRuleNameCache().has(condition.getLowerCond().toString(), strValue);
			case IS_NOT_NULL:
				return true;
			default: return false;
			}
		}
	}
	/**
	 * Result for a null value: true only for the negated operators and IS_NULL, so a missing value
	 * passes NOT_IN but fails EQUAL or any range test.
	 */
	public boolean compareWithNull() {
		switch(this) {
		case NOT_IN:
		case NOT_STARTS:
		case NOT_BETWEEN:
		case NOT_ENDS:
		case IS_NULL: return true;
		default: return false;
		}
	}
	/**
	 * For a Collection or Object[], non-negated operators succeed on the first matching element,
	 * while NOT_IN, NOT_STARTS and NOT_ENDS need every element to pass. With EQUAL 5, [1, 5]
	 * matches; with NOT_IN (5), [1, 5] fails. An empty group gives false for the former and true
	 * for the latter. NOT_BETWEEN is outside that group and uses the any-element rule.
	 */
	public boolean match(Object factor, RuleFactorCondition condition, RuleSupplementsCache listCache) {
		if (factor instanceof Collection) {
			boolean not_in_result = true;
			for (Object o : (Collection<Object>)factor) {
				boolean result = matchWithSingleValue(o, condition, listCache);
				if (result) {
					if (!hasNotList())
						return true;
				} else {
					if (hasNotList())
						not_in_result = false;
				}
			}
			if (hasNotList())
				return not_in_result;
			return false;
		} else if (factor instanceof Object[]) {
			boolean not_in_result = true;
			for (Object o : (Object[])factor) {
				boolean result = matchWithSingleValue(o, condition, listCache);
				if (result) {
					if (!hasNotList())
						return true;
				} else {
					if (hasNotList())
						not_in_result = false;
				}
			}
			if (hasNotList())
				return not_in_result;
			return false;
		}
		return matchWithSingleValue(factor, condition, listCache);
	}
	/**
	 * Array size needed by callers that store one entry per index() slot.
	 */
	public static int getIndexCount() {
		return numIndex;
	}
}
