/*
 * Indexes rules for longest-prefix lookup: each rule key is cut at its first '?' and filed under
 * that prefix in a descending TreeMap of DBRulesGroup buckets, one per prefix, dropped when empty.
 * A keyed lookup walks the stored prefixes of the query from longest to shortest, using tailMap to
 * reach the greatest stored key not above the probe and getCommonString to skip stored keys that
 * are not prefixes. matchOne and searchOne stop at the first non-null result, while search and
 * match gather from every prefix bucket reached. With a null key, search and searchOne scan all
 * buckets and match does nothing.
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

/*
 * 此类目前非线程安全
 * */

public class MatchIndex extends AbstractDBRuleIndex{
	public static int search_count = 0;
	RuleFactor[] factors;
	/**
	 * Reversed comparator: tailMap(k) returns the stored keys that sort at or below k in natural
	 * order, greatest first, so prefixes of k come out longest first.
	 */
	TreeMap<String, DBRulesGroup> starts = new TreeMap<String, DBRulesGroup>(new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			
			return -o1.compareTo(o2);
		}
	} );
	
	
	
	public MatchIndex(List<RuleFactor> list) {

		factors = list.toArray(new RuleFactor[0]);
	}
	@Override
	public void addRule(Object key ,RuleSupplementsCache valueCache, DBRuleCache rule){ 
		super.addRule(key, valueCache, rule);
		String keyv = key.toString();
		int quePos = keyv.indexOf('?');
		String prefix = keyv;
		// A '?' at position 0 does not cut the key, so a key such as "?x" is stored whole, as is
		// any key without a '?'.
		if (quePos > 0){
			prefix = keyv.substring(0, quePos);
		}
		if (!starts.containsKey(prefix)){
			starts.put(prefix, new DBRulesGroup(prefix, Arrays.asList(factors)));
		}
		starts.get(prefix).addRule(valueCache, rule);	
	}

	public void removeRule(Object key, RuleSupplementsCache valueCache, DBRuleCache rule){
		super.removeRule(key, valueCache, rule);
		String keyv = key.toString();
		int quePos = keyv.indexOf('?');
		String prefix = keyv;
		if (quePos > 0){
			prefix = keyv.substring(0, quePos);
		}
		
		DBRulesGroup group = starts.get(prefix);
		if (group != null){
			group.removeRule(valueCache, rule);
			if (group.size() == 0){
				starts.remove(prefix);
			}
		}
		
	}
	/**
	 * Returns the longest common leading part of the two strings, e.g. "abcd" and "abx" give "ab";
	 * the result is empty when the first characters differ or either string is empty.
	 */
	public static String getCommonString(String str1,String str2){
		StringBuilder buf = new StringBuilder();
		for(int i = 0 ; i < str1.length() && i < str2.length(); i ++){
			if (str1.charAt(i) == str2.charAt(i)){
				buf.append(str1.charAt(i));
			}
			else{
				break;
			}
		}
		return buf.toString();
	}
	
	@Override
	public MatchedRule matchOne(JavaScriptContext context,Object keyv, RuleSupplementsCache valueCache,HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		// Each pass probes with key, and the loop update drops its last character. Trace with
		// buckets "abx" and "ab" and query "abz": tailMap gives "abx" first, which is not a
		// prefix, so key becomes "ab" plus "0"; the break and the loop update trim it back to
		// "ab", the next tailMap yields "ab", and its rules are tried.
		for (String key = keyv.toString(); key.length() > 0; key = key.substring(0,key.length() - 1)){
			search_count ++;
			SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
			if (matches.size() > 0){
				for(DBRulesGroup rules : matches.values()){
					// When this bucket's key is not a prefix of the probe, the probe is shortened
					// to the part they share and the descending walk restarts from there.
					if (!key.startsWith(rules.getKey().toString())){
						key = getCommonString(key, rules.getKey().toString());
						if (key.length() == 0){
							return null;
						}
						// The appended "0" is removed again by the loop update's one-character
						// trim, so the next probe is exactly the common prefix.
						key = key + "0";
						break;
					}
					key = rules.getKey().toString();
					ret = rules.match(context, valueCache, conditionMap);
					if (ret != null){
						return ret;
					}
				}
			}
		}
		return null;		
	}
	
	public MatchedRule matchFromAll(JavaScriptContext context,RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		search_count ++;
		for(DBRulesGroup rules : starts.values()){		
			ret = rules.match(context, valueCache, conditionMap);
			if (ret != null){
				return ret;
			}
		}
		return null;		
	}

	@Override
	public void search(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache,HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		if (keyv != null){
			// Same walk as matchOne, but every bucket reached adds to ret instead of stopping at
			// the first result.
			for (String key = keyv.toString(); key.length() > 0; key = key.substring(0,key.length() - 1)){				
				search_count ++;
				SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
				if (matches.size() > 0){
					for(DBRulesGroup rules : matches.values()){
						if (!key.startsWith(rules.getKey().toString())){
							key = getCommonString(key, rules.getKey().toString());
							if (key.length() == 0){
								return;
							}
							key = key + "0";
							break;
						}
						key = rules.getKey().toString();
						rules.search(context, valueCache, conditionMap, ret);				
					}
				}
			}
		}
		else{
			search_count ++;
			for(DBRulesGroup ruleGroup : starts.values()){
				ruleGroup.search(context, valueCache, conditionMap, ret);
			}
		}
	}
	
	@Override
	public void match(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		if (keyv != null){
			for (String key = keyv.toString(); key.length() > 0; key = key.substring(0,key.length() - 1)){			
				search_count ++;
				SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
				if (matches.size() > 0){
					for(DBRulesGroup rules : matches.values()){
						if (!key.startsWith(rules.getKey().toString())){
							key = getCommonString(key, rules.getKey().toString());
							if (key.length() == 0){
								return;
							}
							key = key + "0";
							break;
						}
						key = rules.getKey().toString();
						rules.matchRules(context, valueCache, conditionMap, ret);				
					}
				}
			}
		}
	}
	
	@Override
	public MatchedRule searchOne(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule rule;
		if (keyv != null){
			for (String key = keyv.toString(); key.length() > 0; key = key.substring(0,key.length() - 1)){	
				search_count ++;
				SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
				if (matches.size() > 0){
					for(DBRulesGroup rules : matches.values()){
						if (!key.startsWith(rules.getKey().toString())){
							key = getCommonString(key, rules.getKey().toString());
							if (key.length() == 0){
								return null;
							}
							key = key + "0";
							break;
						}
						key = rules.getKey().toString();
						rule = rules.searchOne(context, valueCache, conditionMap);
						if (rule != null){
							return rule;
						}
						
					}
				}
			}
			return null;
		}
		else{
			search_count ++;
			List<MatchedRule> ruleList = new ArrayList<MatchedRule>();
			for(DBRulesGroup ruleGroup : starts.values()){
				rule = ruleGroup.searchOne(context, valueCache, conditionMap);
				if (rule != null){
					return rule;
				}
			}
			return null;
		}
	}
}
