/*
 * Indexes rule groups by string prefix, so a lookup key reaches every stored key that is a prefix
 * of it, longest first. Each stored key owns one DBRulesGroup built from the shared factor list.
 * addRule and removeRule keep one group per exact key and drop a group once it is empty. The
 * lookup methods share one walk over the descending TreeMap and call into each prefix group; the
 * single-result methods stop at the first non-null result. A null key makes search and searchOne
 * scan every group, and makes match add nothing.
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
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Index of rule groups keyed by prefix; a lookup key is matched against
 * every stored key it starts with.
 */
public class StartsIndex extends AbstractDBRuleIndex {
	RuleFactor factors[];
	/**
	 * Counts probes across all instances: each tailMap call in a prefix walk and each full scan
	 * adds one.
	 */
	public static int search_count = 0;

	public StartsIndex(List<RuleFactor>list){
		this.factors = list.toArray(new RuleFactor[0]);
	}

	// Keys are sorted in descending order so tailMap(key) yields the key itself and smaller keys, longest prefixes first
	TreeMap<String, DBRulesGroup>starts = new TreeMap<String, DBRulesGroup>(new Comparator<String>(){
		@Override
		public int compare(String o1, String o2) {
			return -o1.compareTo(o2);
		}

	});

	/**
	 * Returns the longest shared leading part: "1260" and "1250" give "12", and strings whose
	 * first characters differ give an empty string.
	 */
	public static String getCommonString(String str1, String str2){
		StringBuilder buf = new StringBuilder();
		for(int i=0;i<str1.length() && i<str2.length();i++){
			if(str1.charAt(i) != str2.charAt(i))
				break;
			buf.append(str1.charAt(i));
		}
		return buf.toString();
	}

    @Override
    public MatchedRule matchOne(JavaScriptContext context, Object keyv,	RuleSupplementsCache valueCache, HashMap<String, Object>conditionMap) {
        MatchedRule ret = null;

        String key = keyv.toString();

        // Take stored keys 12, 123 and 13 and lookup 1234. tailMap yields 123 and then 12, because
        // 13 sorts above 1234; both are prefixes and are tried in that order. The next step probes
        // 1, finds nothing at or below it, and the empty key ends the loop.
        for(;key.length()>0;key = key.substring(0, key.length()-1)){
            search_count++;
            SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
            if(matches.isEmpty()){
                continue;
            }

            // Entries arrive from the probe key downward. A stored key that sorts below the lookup
            // but is not its prefix shares only a common part with it, and any shorter stored
            // prefix further down must also be a prefix of that common part. Jumping there
            // therefore skips nothing. With stored 12 and 1250 and lookup 1260, the walk meets
            // 1250, jumps to 12 and then matches 12.
            for(DBRulesGroup rules:matches.values()){
                // After a match, key becomes the stored key, so later entries are compared against
                // it; any remaining prefix of the lookup is also a prefix of that stored key.
                if(key.startsWith(rules.getKey().toString())){
                    key = rules.getKey().toString();
                    ret = rules.match(context, valueCache, conditionMap);
                    if(ret != null)
                        return ret;
                }
                else {
                    // Jump to the common prefix; the trailing "0" is stripped by the loop step
                    key = getCommonString(key, rules.getKey().toString());
                    // An empty common part means no stored key can be a prefix of the lookup, so
                    // the walk ends.
                    if(key.length() == 0)
                        return null;
                    key = key + "0";
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Ignores keys and tries every group in descending key order, returning the first non-null
     * match.
     */
    public MatchedRule matchFromAll(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object>conditionMap) {
        MatchedRule ret = null;
        search_count++;
        for(DBRulesGroup ruleGroup:starts.values()){
            ret = ruleGroup.match(context, valueCache, conditionMap);
            if(ret != null)
                return ret;
        }
        return null;
    }


	@Override
	public void addRule(Object key, RuleSupplementsCache valueCache,
			DBRuleCache rule) {
		super.addRule(key, valueCache, rule);

		String keyv = key.toString();
		if(!starts.containsKey(keyv)){
			// Groups are keyed by the exact stored string; prefix relations are worked out only at
			// lookup time.
			starts.put(keyv, new DBRulesGroup(keyv,  Arrays.asList(factors)));
		}
		starts.get(keyv).addRule(valueCache, rule);
	}

	@Override
    public void removeRule(Object key, RuleSupplementsCache valueCache, DBRuleCache rule) {
        super.removeRule(key, valueCache, rule);

        String keyv = key.toString();
        DBRulesGroup group = starts.get(keyv);
        if(group != null){
            group.removeRule(valueCache, rule);
            // Removing empty groups keeps later prefix walks from stepping over them.
            if(group.size() == 0){
                starts.remove(keyv);
            }
        }
    }

	@Override
	public void search(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object>conditionMap, Collection<MatchedRule>ret) {
		// A null key searches every group, while match adds nothing for a null key.
		if(keyv == null){
			search_count++;
			for(DBRulesGroup ruleGroup:starts.values()){
				ruleGroup.search(context, valueCache, conditionMap, ret);
			}
			return;
		}

		String key = keyv.toString();

		// This is the same prefix walk as matchOne, except that every prefix group adds its
		// results to ret instead of the walk stopping at the first.
		for(;key.length()>0;key = key.substring(0, key.length()-1)){
			search_count++;
            SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
            if(matches.size() <= 0)
                continue;

            for(DBRulesGroup rules:matches.values()){
                if(key.startsWith(rules.getKey().toString())){
                    key = rules.getKey().toString();
                    rules.search(context, valueCache, conditionMap, ret);
                }
                else {
                    key = getCommonString(key, rules.getKey().toString());
                    if(key.length() == 0)
                        return;
                    key = key + "0";
                    break;
                }
            }
		}

		return;
	}



	@Override
	public void match(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object>conditionMap,Collection<MatchedRule>ret) {
		// With no key there is no prefix to match, so nothing is added to ret.
		if(keyv == null){
			return;
		}

		String key = keyv.toString();

        for(;key.length()>0;key = key.substring(0, key.length()-1)){
            search_count++;
            SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
            if(matches.size() <= 0)
                continue;

            for(DBRulesGroup rules:matches.values()){
                if(key.startsWith(rules.getKey().toString())){
                    key = rules.getKey().toString();
                    // Every prefix group adds its results through matchRules, the longest prefix
                    // first.
                    rules.matchRules(context, valueCache, conditionMap, ret);
                }
                else {
                    key = getCommonString(key, rules.getKey().toString());
                    if(key.length() == 0)
                        return;
                    key = key + "0";
                    break;
                }
            }
        }
        return;
    }

    @Override
    public MatchedRule searchOne(JavaScriptContext context, Object keyv, RuleSupplementsCache valueCache, HashMap<String, Object>conditionMap) {
        // A null key tries every group and returns the first non-null searchOne result.
        if(keyv == null){
            search_count++;
            ArrayList<MatchedRule>ret = new ArrayList<MatchedRule>();
            for(DBRulesGroup ruleGroup:starts.values()){
                MatchedRule rule = ruleGroup.searchOne(context, valueCache, conditionMap);
                if (rule != null)
                    return rule;
            }

            return null;
        }

        String key = keyv.toString();

        // This is the same walk as matchOne, returning the first non-null result from a prefix
        // group.
        for(;key.length()>0;key = key.substring(0, key.length()-1)){
            search_count++;
            SortedMap<String, DBRulesGroup> matches = starts.tailMap(key);
            if(matches.size() <= 0)
                continue;

            for(DBRulesGroup rules:matches.values()){
                if(key.startsWith(rules.getKey().toString())){
                    key = rules.getKey().toString();
                    MatchedRule rule = rules.searchOne(context, valueCache, conditionMap);
                    if(rule != null)
                        return rule;
                }
                else {
                    key = getCommonString(key, rules.getKey().toString());
                    if(key.length() == 0)
                        return null;
                    key = key + "0";
                    break;
                }
            }
        }

        return null;
    }


}
