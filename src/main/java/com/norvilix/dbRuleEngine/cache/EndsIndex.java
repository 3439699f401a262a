/*
 * Indexes rules by key suffix. Each key is reversed, so a suffix becomes a prefix, and its rules
 * go into a DBRulesGroup stored in a TreeMap sorted in descending order. A lookup reverses its
 * input and walks tailMap, which holds entries not greater than the reversed input. Longer
 * matching suffixes are tried before shorter ones, and each matching group checks the remaining
 * factors. When an entry is not a prefix of the current key, the key is cut back to their common
 * prefix and the walk starts again there; it ends once nothing is shared.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.javascript.JavaScriptContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class EndsIndex extends AbstractDBRuleIndex {
	/**
	 * Reverse comparator: tailMap(k) yields the keys that sort at or below k in natural order,
	 * largest first, which is where the prefixes of k lie.
	 */
	TreeMap<String, DBRulesGroup> ends = new TreeMap<String, DBRulesGroup>(new Comparator<String>() {

		@Override
		public int compare(String o1, String o2) {
			return -o1.compareTo(o2);
		}
	});
	/**
	 * The factors handed to each new suffix group; its first factor is the next field indexed.
	 */
	RuleFactor[] factors;

	/**
	 * Counts walk passes across all instances.
	 */
	public static int search_count = 0;

	public EndsIndex(List<RuleFactor> list) {
		this.factors = list.toArray(new RuleFactor[0]);
	}

	@Override
	public MatchedRule matchOne(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		// keyv must be non-null; e.g. input abc becomes cba.
		String key = new StringBuffer(keyv.toString()).reverse().toString();

		MatchedRule ret = null;

		// With groups for reversed keys cb, c and a, input abc gives cba. cb is a prefix, so its
		// group is tried and key narrows to cb; then c is tried with key c; then a shares nothing
		// with c and null is returned.
		for (; key.length() > 0; key = key.substring(0, key.length() - 1)) {
			search_count++;

			SortedMap<String, DBRulesGroup> matches = this.ends.tailMap(key);
			if (matches.isEmpty()) {
				continue;
			}
			for (DBRulesGroup rules : matches.values()) {
				if (!key.startsWith(rules.getKey().toString())) {
					key = getCommonString(key, rules.getKey().toString());
					if (key.length() == 0) {
						return null;
					}
					// The extra character is removed again by the loop's update step, so the next
					// pass starts tailMap at exactly the common prefix; e.g. key cz against cb
					// gives c0, then c.
					key = key + "0";
					break;
				} else {
					// Narrowing key to the matched entry makes later entries in this same tail be
					// tested against that shorter suffix.
					key = rules.getKey().toString();
				}
				ret = rules.match(context, valueCache, conditionMap);
				if (ret != null) {
					return ret;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the shared leading characters, e.g. cba and cz give c; an empty result means nothing
	 * is shared.
	 */
	public static String getCommonString(String str1, String str2) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < str1.length() && i < str2.length(); i++) {
			if (str1.charAt(i) != str2.charAt(i)) {
				break;
			}
			buf.append(str1.charAt(i));
		}

		return buf.toString();
	}

	/**
	 * Tries every group in descending reversed-key order without any key filter and returns the
	 * first hit.
	 */
	public MatchedRule matchFromAll(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {

		MatchedRule ret = null;
		search_count++;

		for (DBRulesGroup rules : this.ends.values()) {
			ret = rules.match(context, valueCache, conditionMap);
			if (ret != null) {
				return ret;
			}
		}

		return null;
	}

	@Override
	public void addRule(Object key, RuleSupplementsCache valueCache, DBRuleCache rule) {
		super.addRule(key, valueCache, rule);

		String keyv = new StringBuffer(key.toString()).reverse().toString();
		if (!this.ends.containsKey(keyv)) {
			// new ends key add
			DBRulesGroup rules = new DBRulesGroup(keyv, Arrays.asList(factors));
			this.ends.put(keyv, rules);
		}

		DBRulesGroup rules = this.ends.get(keyv);
		rules.addRule(valueCache, rule);
	}

	@Override
	public void removeRule(Object key, RuleSupplementsCache valueCache, DBRuleCache rule) {
		super.removeRule(key, valueCache, rule);

		String keyv = new StringBuffer(key.toString()).reverse().toString();
		DBRulesGroup rules = this.ends.get(keyv);
		if (rules != null) {
			rules.removeRule(valueCache, rule);
			// Empty groups are dropped so that walks no longer stop at them or compare against
			// them.
			if (rules.size() == 0) {
				this.ends.remove(keyv);
			}
		}
	}

	@Override
	public void search(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		// A null key means no condition value, so every group runs its own search and judges its
		// rules.
		if (keyv != null) {
			String key = new StringBuffer(keyv.toString()).reverse().toString();

			loop1 : for (; key.length() > 0; key = key.substring(0, key.length() - 1)) {
				search_count++;

				SortedMap<String, DBRulesGroup> matches = this.ends.tailMap(key);
				if (matches.size() > 0) {
					for (DBRulesGroup rules : matches.values()) {
						if (!key.startsWith(rules.getKey().toString())) {
							key = getCommonString(key, rules.getKey().toString());
							if (key.length() == 0) {
								// No shared prefix is left, so no shorter key can match either.
								break loop1;
							}
							key = key + "0";
							break;
						} else {
							key = rules.getKey().toString();
						}

						rules.search(context, valueCache, conditionMap, ret);
					}
				}
			}
		} else {
			search_count++;

			for (DBRulesGroup rules : this.ends.values()) {
				rules.search(context, valueCache, conditionMap, ret);
			}
		}
	}

	@Override
	public void match(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		// With a null key nothing is added.
		if (keyv != null) {
			String key = new StringBuffer(keyv.toString()).reverse().toString();

			loop1 : for (; key.length() > 0; key = key.substring(0, key.length() - 1)) {
				search_count++;

				SortedMap<String, DBRulesGroup> matches = this.ends.tailMap(key);
				if (matches.size() > 0) {
					for (DBRulesGroup rules : matches.values()) {
						if (!key.startsWith(rules.getKey().toString())) {
							key = getCommonString(key, rules.getKey().toString());
							if (key.length() == 0) {
								break loop1;
							}
							key = key + "0";
							break;
						} else {
							key = rules.getKey().toString();
						}

						rules.matchRules(context, valueCache, conditionMap, ret);
					}
				}
			}
		}
	}

	@Override
	public MatchedRule searchOne(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		// Same walk as matchOne, but each group runs searchOne, and the first hit ends it.
		if (keyv != null) {
			String key = new StringBuffer(keyv.toString()).reverse().toString();

			for (; key.length() > 0; key = key.substring(0, key.length() - 1)) {
				search_count++;

				SortedMap<String, DBRulesGroup> matches = this.ends.tailMap(key);
				if (matches.size() > 0) {
					for (DBRulesGroup rules : matches.values()) {
						if (!key.startsWith(rules.getKey().toString())) {
							key = getCommonString(key, rules.getKey().toString());
							if (key.length() == 0) {
								return null;
							}
							key = key + "0";
							break;
						} else {
							key = rules.getKey().toString();
						}

						MatchedRule rule = rules.searchOne(context, valueCache, conditionMap);
						if (rule != null)
							return rule;
					}
				}
			}
			return null;
		} else {
			search_count++;

			List<DBRulesGroup> searched = new ArrayList<DBRulesGroup>();
			for (DBRulesGroup rules : this.ends.values()) {
				MatchedRule rule = rules.searchOne(context, valueCache, conditionMap);
				if (rule != null)
					return rule;
			}
		}

		return null;
	}
}
