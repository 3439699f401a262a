package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.ualib.util.CompoundKey;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Collects the MatchedRules of a search or match. The rows of one stored rule (one per view row
 * or OR combination) are merged into one MatchedDistinctRule per rule name and rule_id, in
 * first-seen order.
 */
public class DistinctMatchResultMaker extends AbstractCollection<MatchedRule> {
    String dbIdentifier;
    ArrayList<MatchedRule> rules = new ArrayList<MatchedRule>();
    LinkedHashMap<CompoundKey, MatchedDistinctRuleImpl> distinctRules = new LinkedHashMap<CompoundKey, MatchedDistinctRuleImpl>();

    public DistinctMatchResultMaker(String dbIdentifier) {
        this.dbIdentifier = dbIdentifier;
    }

    public boolean add(MatchedRule rule) {
        CompoundKey key = new CompoundKey(rule.getRuleName(), rule.getRule_id());
        MatchedDistinctRuleImpl distinct = distinctRules.get(key);
        if (distinct == null) {
            distinct = new MatchedDistinctRuleImpl(dbIdentifier, rule.getRuleSetName(), rule.getRuleName(), rule.getRule_id(), rule.getFactorList());
            distinctRules.put(key, distinct);
        }
        distinct.addRuleCondition(rule);
        return rules.add(rule);
    }

    public Iterator<MatchedRule> iterator() {
        return rules.iterator();
    }

    public int size() {
        return rules.size();
    }

    public Collection<MatchedDistinctRule> getMatchedDistinctRules() {
        return new ArrayList<MatchedDistinctRule>(distinctRules.values());
    }
}
