/*
 * Holds one rule set's rules in memory, loaded from database tables or expanded from LCNF rules,
 * and answers match and search queries through a DBRulesGroup index built over the indexing
 * factors. setFactors derives factor names, enum factors and indexing factors, and it must run
 * before rules are added, because the index is created from indexingFactors. loadRuleFromResultSet
 * turns each table row into one DBRuleCache, and addRule registers it in the sorted set, the index
 * and the two lookup maps. Four of the query methods copy "@ruleName" to "@rule_name" and jump to
 * name lookups when there are no indexing factors. The query methods then convert enum values to
 * codes and, when caching is on, use per-thread result caches. Deletion finds rules through the
 * maps and removes them from both the set and the index.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleSet;
import com.norvilix.dbRuleEngine.LCNFRule;
import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface;
import com.norvilix.dbRuleEngine.MemoryLoadedRuleManager;
import com.norvilix.dbRuleEngine.RuleConjunction;
import com.norvilix.dbRuleEngine.RuleEnum;
import com.norvilix.dbRuleEngine.RuleEnumTable;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCompareType;
import com.norvilix.dbRuleEngine.RuleFactorCondition;
import com.norvilix.dbRuleEngine.RuleFieldType;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.util.CompoundKey;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class DBRuleSetCache {
    /**
     * Ordered by getRID(). A TreeSet treats two caches whose getRID values are equal as one
     * element, so adding a second such cache leaves the set unchanged.
     */
    TreeSet<DBRuleCache> rules = new TreeSet<DBRuleCache>(new Comparator<DBRuleCache>(){
        @Override
        public int compare(DBRuleCache o1, DBRuleCache o2) {
            return o1.getRID() - o2.getRID();
        }});
    DBRuleSet ruleset;
    /**
     * All factors of the rule set, in the order given to setFactors; factorNames is built parallel
     * to it and handed to every DBRuleCache created here.
     */
    RuleFactor []factors;
    String []factorNames;
    /**
     * Factors the index is built over: a synthetic STRING factor named after the rule set (only
     * when the rule name is not the result), followed by the chosen factors from the list.
     */
    RuleFactor []indexingFactors;
    RuleFactor [] conditionFactorsIncludeSuper;
    /**
     * The ENUM-typed factors, whose query values convertEnum rewrites to integer codes before the
     * index sees them.
     */
    RuleFactor [] enumFactors;
    /**
     * Created lazily by addRule, reset by loadAndIndexingRules and swapped whole by reIndexing.
     */
    DBRulesGroup ruleIndex;
    /**
     * Key (ruleName, rule_id) maps to every cache carrying that pair. One LCNF rule expands into
     * several caches under one key, and loaded rows with the same name and id also collect under
     * one key.
     */
    HashMap<CompoundKey, ArrayList<DBRuleCache>> rule_id_map = new HashMap<CompoundKey, ArrayList<DBRuleCache>>();
    /**
     * Rule name maps to every (ruleName, rule_id) key seen under it, so name lookups and
     * deleteRules can reach all ids of a name.
     */
    HashMap<String, HashSet<CompoundKey>> rule_name_map = new HashMap<String, HashSet<CompoundKey>>();
    
    /**
     * Caching is allowed only with at most 4 indexing factors and at most 200 rules. For example,
     * the synthetic factor plus four non-result factors gives 5 and disables caching. These are
     * mutable statics, so a change affects only checks made afterwards, for every instance.
     */
    public static int RULE_CACHING_NUM_FACTOR_THRESHOLD = 4;
    public static int RULE_CACHING_NUM_RULE_THRESHOLD = 200;
    
    /**
     * Set by loadAndIndexingRules; it controls both the choice of indexing factors and the flag
     * passed to addCondition for loaded rows.
     */
    boolean includeResultFactor = false;
    /**
     * Highest rule_id seen so far; addRule(LCNFRule) pre-increments it so the expanded rule gets
     * an id above every loaded or earlier one.
     */
    private int maxRuleId = 0;
    /**
     * Source of the first DBRuleCache constructor argument for every cache built here, generated
     * or loaded; it only grows, so reloaded rows get new values.
     */
    int ridGenerator = 0;
    
    /**
     * One result cache per thread and per query kind (match, matchRules, searchOne, search), so a
     * single-rule answer from one kind is never returned for another. initialValue reads ruleset
     * on each thread's first get, which both constructors set beforehand.
     */
    ThreadLocal<MatchResultCache> matchCache = new ThreadLocal<MatchResultCache>(){
        @Override protected MatchResultCache initialValue(){
            return new MatchResultCache(ruleset.getRuleSetName());
        }
    };
    
    ThreadLocal<MatchResultCache> matchRulesCache = new ThreadLocal<MatchResultCache>(){
        @Override protected MatchResultCache initialValue(){
            return new MatchResultCache(ruleset.getRuleSetName());
        }
    };
    
    ThreadLocal<MatchResultCache> searchOneCache = new ThreadLocal<MatchResultCache>(){
        @Override protected MatchResultCache initialValue(){
            return new MatchResultCache(ruleset.getRuleSetName());
        }
    };
    
    ThreadLocal<MatchResultCache> searchRulesCache = new ThreadLocal<MatchResultCache>(){
        @Override protected MatchResultCache initialValue(){
            return new MatchResultCache(ruleset.getRuleSetName());
        }
    };
    
    /**
     * Off by default; turned on only through loadAndIndexingRules or enableCache, and both apply
     * the thresholds.
     */
    private boolean useRuleSetCache = false;
    
    /**
     * Takes the factors from the rule set and leaves result factors out of indexing.
     */
    DBRuleSetCache(DBRuleSet ruleset) {
        this.ruleset = ruleset;
        setFactors(ruleset.getFactors(), false);
    }
    
    /**
     * Builds its own DBRuleSet from the name and factors, passing null as its first argument.
     */
    DBRuleSetCache(String rulesetName, RuleFactor []factorList) {
        ruleset = new DBRuleSet(null, rulesetName, factorList);
        setFactors(factorList, false);
    }
    
    /**
     * Rebuilds factorNames, enumFactors and indexingFactors from the list. Existing rules and the
     * current index are untouched, so a change of factors after rules exist needs reIndexing to
     * reach the index.
     */
    void setFactors(RuleFactor []factorList, boolean includeResultFactor) {
    	ArrayList<RuleFactor> enums = new ArrayList<RuleFactor>();
        this.factors = factorList;
        factorNames = new String[factorList.length];
        for (int i=0; i< factorList.length; i++) {
        	factorNames[i] = factorList[i].getFieldName();
        	if (factorList[i].getFieldType() == RuleFieldType.ENUM) {
        		enums.add(factorList[i]);
        	}
        }
        enumFactors = enums.toArray(new RuleFactor[0]);
        indexingFactors = selectIndexingFactors(factorList, includeResultFactor);
    }
    
    /**
     * Example: rule set "R" with factors a, b and the result factor c, where the rule name is not
     * the result, gives [R, a, b]. With includeResultFactor true it gives [R, a, b, c]. The R
     * entry pairs with the rule-name condition that loadRuleFromResultSet adds to each row.
     */
    private RuleFactor[] selectIndexingFactors(RuleFactor[] factorList, boolean includeResultFactor) {
        ArrayList<RuleFactor> ret = new ArrayList<RuleFactor>();
        if (!ruleset.isRuleNameResult()) {
            ret.add(new RuleFactor(ruleset.getRuleSetName(), RuleFieldType.STRING));
        }
        for (int i=0; i<factorList.length; i++) {
            if (includeResultFactor == true || factorList[i].isResult() == false) 
                ret.add(factorList[i]);
        }
        return ret.toArray(new RuleFactor[0]);
    }
    
    /**
     * Results already held in the per-thread caches stay in place but are no longer consulted.
     */
    public void disableCache() {
        uaLog.info("ruleset %s disable cache", ruleset.getRuleSetName());
        useRuleSetCache = false;
    }
    
    /**
     * Does nothing, with no log, when either threshold is exceeded. It counts the rules present
     * now, so calling it before loading can enable caching for a set that later grows past the
     * limit.
     */
    public void enableCache() {
        if (indexingFactors.length <= RULE_CACHING_NUM_FACTOR_THRESHOLD 
                && rules.size() <= RULE_CACHING_NUM_RULE_THRESHOLD) {
            uaLog.info("ruleset %s enable cache", ruleset.getRuleSetName());
            useRuleSetCache = true;
        }
    }
    
    /**
     * Reads the column through condType's conversion. An Integer under an ENUM factor is wrapped
     * as a RuleEnum holding the code and the value the factor's enum list gives for it; any other
     * value is returned as converted.
     */
    Object getValueFromDB(MemoryLoadedRuleManageInterface engine, RuleFactor factor, RuleFieldType condType, String name, ResultSet rs) throws SQLException {
        Object value = condType.convertObject(rs.getObject(name));
        if (value instanceof Integer && factor.getFieldType() == RuleFieldType.ENUM) {
            return new RuleEnum((Integer)value, engine.getRuleSupplements().getEnumList(factor.getEnumName()).getValue((Integer)value));
        }
        return value;
    }
    
    /**
     * Not-list values live in a separate table per factor, whose rows are selected by factor id,
     * rule set name, rule name and rule id. Each row's "value" column is converted like an
     * ordinary condition value. The result set is closed in finally even if a conversion throws.
     */
    void setNotList(MemoryLoadedRuleManageInterface engine, RuleFactor factor, DBInterface dbif, DBRuleCache rule, RuleFactorCondition condition) throws SQLException {
        ResultSet rs = dbif.executeQuery(StringUtil.sprintf("select * from %s where %s_fid = ? and ruleSetName = ? and ruleName = ? and rule_id = ?", 
                engine.getDBRuleManager().getFactorNotTableName(condition.getName()), condition.getName()), condition.getFactorID(), rule.getRuleSetName(), rule.getRuleName(), rule.getRule_id());
        try {
            while (rs.next()) {
                Object value = getValueFromDB(engine, factor, condition.getCondType(), "value", rs);
                condition.addNotList(value);
            }
        } finally {
            rs.close();
        }
    }
    
    /**
     * Linear scan with case-sensitive equals on field names; returns null when no factor matches.
     */
    public RuleFactor getRuleFactor(String factorName) {
        for (int i =0; i< factors.length; i++) {
            if (factors[i].getFieldName().equals(factorName))
                return factors[i];
        }
        return null;
    }

    // Expands the conjunctions from conjuntionIndex onward into one rule cache per combination of conditions.
    private ArrayList<DBRuleCache> generateRuleCaches(int rule_id, LCNFRule rule, int conjuntionIndex) {
        
        // Past the last conjunction the recursion returns null, which makes the caller emit
        // single-condition caches.
        RuleConjunction[] conjunctions = rule.getConjunctions();
        if (conjuntionIndex >= conjunctions.length) {
            return null;
        }
        RuleConjunction conjunction = conjunctions[conjuntionIndex];
        RuleFactorCondition [] conditions = conjunction.getConditions();

        ArrayList<DBRuleCache>  ret = new ArrayList<DBRuleCache>();
        // Each condition here is combined with every cache built from the remaining conjunctions,
        // so counts multiply. For example, conjunctions of 2 and 3 conditions give 6 caches, each
        // holding one condition from each conjunction. The recursive call repeats for every
        // condition, so intermediate caches also consume ridGenerator values.
        for (int j=0; j<conditions.length; j++) {
            RuleFactorCondition condition = conditions[j];
            RuleFactor factorDef = this.getRuleFactor(condition.getName());
            // A condition whose name matches no factor keeps whatever definition and type it
            // already had.
            if (factorDef != null) {
                condition.setFactorDef(factorDef);
                condition.setCondType(factorDef.getFieldType());
            }
        
            ArrayList<DBRuleCache> subRules = generateRuleCaches(rule_id, rule, conjuntionIndex + 1);
            if (subRules != null) {
                for (int i=0; i<subRules.size(); i++) {
                    // Generated caches get a null second argument, where loaded rows get the
                    // database identifier.
                    DBRuleCache ruleCache = new DBRuleCache(ridGenerator++, null, ruleset.getRuleSetName(), rule.getRuleName(), rule_id, factorNames);
                    ruleCache.addCondition(condition);
                    Collection<RuleFactorCondition> ruleConditions = subRules.get(i).getConditions();
                    for (RuleFactorCondition ruleCond: ruleConditions) {
                        ruleCache.addCondition(ruleCond);
                    }
                    ret.add(ruleCache);
                }
            } else {
                DBRuleCache ruleCache = new DBRuleCache(ridGenerator++, null, ruleset.getRuleSetName(), rule.getRuleName(), rule_id, factorNames);
                ruleCache.addCondition(condition);
                ret.add(ruleCache);
            }
        }
        return ret;
    }
    
    private DBRuleCache[] convertLCNFRuleToRuleCaches(int rule_id, LCNFRule rule) {
        ArrayList<DBRuleCache>  ret = generateRuleCaches(rule_id, rule, 0);
        return ret.toArray(new DBRuleCache[0]);
    }
    
    public void addRule(RuleSupplementsCache ruleSupp, LCNFRule rule) {
        // All caches from one LCNF rule share the same fresh rule_id, so they land under one
        // rule_id_map key and can be found or deleted together.
        DBRuleCache [] rules = convertLCNFRuleToRuleCaches(++maxRuleId, rule);
        for (int i=0; i<rules.length; i++) {
            addRule(ruleSupp, rules[i]);
        }
    }

    public void addRule(RuleSupplementsCache ruleSupp, DBRuleCache rule) {
        // Built from the indexingFactors current at the first add, so setFactors must come first.
        if (ruleIndex == null) {
            ruleIndex = new DBRulesGroup(Arrays.asList(indexingFactors));
        }
        if (rule.getRule_id() > maxRuleId) {
            maxRuleId = rule.getRule_id();
        }
        // Registration order: sorted set, index, id map, then name map; deleteRule later undoes
        // the first two.
        rules.add(rule);
        ruleIndex.addRule(ruleSupp, rule);
        
        CompoundKey key = new CompoundKey(rule.getRuleName(), rule.getRule_id());
        ArrayList<DBRuleCache> same_rule_list = null;
        
        same_rule_list = rule_id_map.get(key);
        if (same_rule_list == null) {
        	same_rule_list = new ArrayList<DBRuleCache>();
        	rule_id_map.put(key, same_rule_list);
        } 
        
        same_rule_list.add(rule);
        
        HashSet<CompoundKey> same_rule_name_list = null;
        
        same_rule_name_list = rule_name_map.get(rule.getRuleName());
        if (same_rule_name_list == null) {
        	same_rule_name_list = new HashSet<CompoundKey>();
        	rule_name_map.put(rule.getRuleName(), same_rule_name_list);
        }
        
        same_rule_name_list.add(key);
    }
    
    /**
     * Adds every rule, in getRID order, to a fresh index built from the current indexingFactors
     * and only then replaces the reference. Queries therefore use the old index until the single
     * assignment.
     */
    public void reIndexing(RuleSupplementsCache valueCache) {
        DBRulesGroup newIndex = new DBRulesGroup(Arrays.asList(indexingFactors));
        Iterator<DBRuleCache> itr = rules.iterator();
        while (itr.hasNext()) {
            newIndex.addRule(valueCache, itr.next());
        }
        ruleIndex = newIndex;
    }
    
    /**
     * Order matters: flags are set, factors are reloaded from the rule manager, the factor
     * threshold is checked, the index is reset and every row is loaded. The rule threshold can
     * only be checked after loading. Example: useCache true, 3 indexing factors and 250 rows turns
     * caching off at the end, with a log entry.
     */
    public void loadAndIndexingRules(MemoryLoadedRuleManageInterface engine, boolean includeResultFactor, boolean useCache) throws SQLException {
        this.includeResultFactor = includeResultFactor;
        this.useRuleSetCache = useCache;
        setFactors(engine.getDBRuleManager().getRuleSetFactors(ruleset.getRuleSetName()), includeResultFactor);
        
        if (useRuleSetCache == true && indexingFactors.length > RULE_CACHING_NUM_FACTOR_THRESHOLD) {
            uaLog.minor("rule set %s, num indexing factor %d over %d, do not cache", ruleset.getRuleSetName(), 
                    indexingFactors.length, RULE_CACHING_NUM_FACTOR_THRESHOLD);
            useRuleSetCache = false;
        }
        
        ruleIndex = new DBRulesGroup(Arrays.asList(indexingFactors));
        DBInterface dbif = engine.getDBRuleManager().getDBInterface();
        Statement stmt = dbif.getStatement();
        try {
            // The table carries the rule set's name, quoted through DBTableSchema.getIdentifier,
            // and each row is one rule.
            ResultSet rs = stmt.executeQuery("select * from " + DBTableSchema.getIdentifier(dbif, ruleset.getRuleSetName()));
            try {
                while (rs.next()) {
                    loadRuleFromResultSet(engine, rs);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        if (useRuleSetCache == true && rules.size() > RULE_CACHING_NUM_RULE_THRESHOLD) {
            useRuleSetCache = false;
            uaLog.minor("rule set %s, num rules %d over %d, do not cache", ruleset.getRuleSetName(), 
                    rules.size(), RULE_CACHING_NUM_RULE_THRESHOLD);
        }
    }
    
    /**
     * Built on the first call and reused afterwards, so the table identifier comes from the
     * DBInterface seen at that first call.
     */
    private String loadRuleSql = null;
    public void loadRule(MemoryLoadedRuleManageInterface engine, String ruleName, int ruleId) throws SQLException {
        // Existing caches for (ruleName, ruleId) are removed from the set and index first, so a
        // rule whose rows are gone simply disappears.
        deleteRule(engine.getRuleSupplements(), ruleName, ruleId);
        DBInterface dbif = engine.getDBRuleManager().getDBInterface();
        if (loadRuleSql == null) {
            loadRuleSql = "select * from " + DBTableSchema.getIdentifier(dbif, ruleset.getRuleSetName()) + 
                    " where ruleName = ? and rule_id = ?";
        }
        ResultSet rs = dbif.executeQuery(loadRuleSql, ruleName, ruleId);
        try {
            while (rs.next()) {
                loadRuleFromResultSet(engine, rs);
            }
        } finally {
            rs.close();
        }
    }
    private String loadRulesSql = null;
    public void loadRules(MemoryLoadedRuleManager engine, String ruleName) throws SQLException {
        // Removes every id under the name before reading, so the loaded rows fully replace the
        // name's rules.
        deleteRules(engine.getRuleSupplements(), ruleName);
        DBInterface dbif = engine.getDBRuleManager().getDBInterface();
        if (loadRulesSql == null) {
            loadRulesSql = "select * from " + DBTableSchema.getIdentifier(dbif, ruleset.getRuleSetName()) + 
                " where ruleName = ?";
        }
        ResultSet rs = dbif.executeQuery(loadRulesSql, ruleName);
        try {
            while (rs.next()) {
                loadRuleFromResultSet(engine, rs);
            }
        } finally {
            rs.close();
        }
    }
    
    private void loadRuleFromResultSet(MemoryLoadedRuleManageInterface engine, ResultSet rs) throws SQLException {
        // Each row becomes exactly one cache, taking its name and id from the ruleName and rule_id
        // columns.
        DBRuleCache rule = new DBRuleCache(ridGenerator++, engine.getDBRuleManager().getDBInterface().getDBIdentifier(), ruleset.getRuleSetName(), rs.getString("ruleName"), rs.getInt("rule_id"), factorNames);
        // The added EQUAL condition on the synthetic rule-set factor lets the index select rules
        // by name; it uses the rule_id as its factor id.
        if (ruleset.isRuleNameResult() == false) {
            RuleFactorCondition condition = new RuleFactorCondition(new RuleFactor(ruleset.getRuleSetName(), RuleFieldType.STRING), rule.getRule_id());
            condition.setOp(RuleFactorCompareType.EQUAL);
            condition.setCondition(rule.getRuleName());
            rule.addCondition(condition);
        }
        for (RuleFactor factor: factors) {
            // getInt returns 0 for SQL NULL, so wasNull is what separates "no condition on this
            // factor" from a real operator code.
            int op = rs.getInt(StringUtil.sprintf("%s_op", factor.getFieldName()));
            if (rs.wasNull() == false) {
                RuleFactorCondition condition = new RuleFactorCondition(factor, rs.getInt(StringUtil.sprintf("%s_fid", factor.getFieldName())));
                RuleFactorCompareType compareOp = RuleFactorCompareType.getCompareType(op);
                condition.setOp(compareOp);
                // The operator decides which columns hold the value. For factor "age", a range
                // reads ageLower and ageUpper, a reference reads the string in age_ref, a not-list
                // reads the separate table, and any other operator reads the age column.
                if (compareOp.hasRange()) {
                    condition.setLowerCond(getValueFromDB(engine, factor, condition.getCondType(), condition.getName() + "Lower", rs));
                    condition.setUpperCond(getValueFromDB(engine, factor, condition.getCondType(), condition.getName() + "Upper", rs));
                } else if (compareOp.hasNotList()) {
                    setNotList(engine, factor, engine.getDBRuleManager().getDBInterface(), rule, condition);
                } else if (compareOp.hasReference()) {
                    String ref_name = rs.getString(condition.getName() + "_ref");
                    condition.setLowerCond(ref_name);
                } else {
                    condition.setLowerCond(getValueFromDB(engine, factor, condition.getCondType(), condition.getName(), rs));
                }
                rule.addCondition(condition, includeResultFactor);
            }
        }
        addRule(engine.getRuleSupplements(), rule);
    }
    
    /**
     * Collects the named factor's condition across every cache of (ruleName, rule_id). Caches
     * expanded from one rule can share a condition, so duplicates are dropped by factor id.
     * Returns an empty array for an unknown pair or factor.
     */
    public MatchedCondition[] getFactorConditions(String ruleName, int rule_id, String factorName) {
        HashSet<Integer> factorId = new HashSet<Integer>();
        ArrayList<MatchedCondition> ret = new ArrayList<MatchedCondition>();
        ArrayList<DBRuleCache> rule = rule_id_map.get(new CompoundKey(ruleName, rule_id));
        if (rule != null) {
        	for (DBRuleCache ruleCache : rule) {
        		RuleFactorCondition cond = ruleCache.factors.get(factorName);
        		if (cond != null && factorId.contains(cond.getFactorID()) == false) {
        			ret.add(new MatchedConditionImpl(ruleCache.dbIdentifier, ruleCache.getRuleSetName(), cond));
        			factorId.add(cond.getFactorID());
        		}
        	}
        }
        return ret.toArray(new MatchedCondition[0]);
    }
    
    public Collection<MatchedRule> search(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        // Writes into the caller's map: "@ruleName" is copied to "@rule_name", and convertEnum
        // later replaces enum values in place.
        Object ruleNameCond = conditionMap.get("@ruleName");
        if (ruleNameCond != null) {
            conditionMap.put("@rule_name", ruleNameCond);
        }
        // With no indexing factors, a rule name is answered straight from the name maps, with no
        // enum conversion or caching.
        if (indexingFactors.length == 0) {
            ruleNameCond = conditionMap.get("@rule_name");
            if (ruleNameCond != null) {
                return searchByRuleName(ruleNameCond.toString());
            }
        }
        convertEnum(context, valueCache, conditionMap);
        // The map is used as the cache key after enum conversion, so a label and its code produce
        // the same entry. A hit returns the collection stored by the earlier call.
        if (useRuleSetCache) {
            MatchResultCacheData cachedData = searchRulesCache.get().getCachedRules(conditionMap);
            if (cachedData != null) {
                return cachedData.getRules();
            }
            ArrayList<MatchedRule> ret = new ArrayList<MatchedRule>();
            ruleIndex.search(context, valueCache, conditionMap, ret);
            searchRulesCache.get().add(conditionMap, ret);
            return ret;
        } else {
            ArrayList<MatchedRule> ret = new ArrayList<MatchedRule>();
            ruleIndex.search(context, valueCache, conditionMap, ret);
            return ret;
        }
    }
    
    /**
     * Has no rule-name shortcut and no caching; results are merged through a
     * DistinctMatchResultMaker carrying the rule set's DB identifier.
     */
    public Collection<MatchedDistinctRule> searchDistinct(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        convertEnum(context, valueCache, conditionMap);
        DistinctMatchResultMaker ret = new DistinctMatchResultMaker(ruleset.getDBIdentifier());
        ruleIndex.search(context, valueCache, conditionMap, ret);
        return ret.getMatchedDistinctRules();
    }    
    
    /**
     * Returns matched() for every cache under every key of the name. Keys come from a HashSet, so
     * the order across rule ids is not fixed. Returns an empty list for an unknown name.
     */
    public Collection<MatchedRule> searchByRuleName(String ruleName) {
        ArrayList<MatchedRule> ret = new ArrayList<MatchedRule>();
        HashSet<CompoundKey> list = rule_name_map.get(ruleName);
        if (list != null) {
        	for (CompoundKey key : list) {
                ArrayList<DBRuleCache> rules = rule_id_map.get(key);
                if (rules != null) {
                	for (int i = 0; i < rules.size(); i++) ret.add(rules.get(i).matched());
                }
			}        	
        	return ret;
        } else return ret;
    }    
    
    /**
     * Returns the first cache of the first key, in HashSet order, whose list is non-empty. Lists
     * emptied by deleteRule are skipped, and null is returned when nothing remains.
     */
    private MatchedRule searchOneByRuleName(String ruleName) {
        HashSet<CompoundKey> list = rule_name_map.get(ruleName);
        if (list != null) {
        	for (CompoundKey key : list) {
                ArrayList<DBRuleCache> rules = rule_id_map.get(key);
                if (rules != null && rules.size() > 0)
                    return rules.get(0).matched();
            }        	
        	return null;
        } else return null;
    }
    
    /**
     * Follows the same steps as search but returns a single rule, with its own per-thread cache.
     */
    public MatchedRule match(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        Object ruleNameCond = conditionMap.get("@ruleName");
        if (ruleNameCond != null) {
            conditionMap.put("@rule_name", ruleNameCond);
        }
        if (indexingFactors.length == 0) {
            ruleNameCond = conditionMap.get("@rule_name");
            if (ruleNameCond != null) {
                return searchOneByRuleName(ruleNameCond.toString());
            }
        }
        
        convertEnum(context, valueCache, conditionMap);
        if (useRuleSetCache) {
            MatchResultCacheData cachedData = matchCache.get().getCachedRule(conditionMap);
            if (cachedData != null) {
                return cachedData.getRule();
            }
            MatchedRule ret = ruleIndex.match(context, valueCache, conditionMap);
            matchCache.get().add(conditionMap, ret);
            return ret;
        } else {
            MatchedRule ret = ruleIndex.match(context, valueCache, conditionMap);
            return ret;
        }
       
    }
    
    /**
     * A live iterator over the sorted set in getRID order. addRule or deleteRule during iteration
     * may make it throw ConcurrentModificationException.
     */
    public Iterator<DBRuleCache> getRulesIterator() {
        return rules.iterator();
    }
    
    /**
     * Prints static counters kept by the index and rule cache classes to standard output.
     */
    public static void printMatchCount() {
        System.out.printf("equal match count = %d\n", EqualIndex.search_count);
        System.out.printf("btree match count = %d\n", StartsIndex.search_count);
        System.out.printf("between match count = %d\n", BetweenIndex.search_count);
        System.out.printf("match count = %d\n", DBRuleCache.match_count);
    }

    public RuleFactor[] getRuleFactors() {
        return factors;
    }

    public RuleFactor[] getConditionFactors() {
        // Includes the synthetic rule-set factor when one was added.
        return indexingFactors;
    }
    
    /**
     * For each enum factor present in the map, numbers become Integer: Long 3 becomes 3, and
     * Double 2.7 becomes 2 through intValue truncation. Any other value is looked up by its
     * toString in the factor's enum table. An unknown label throws InvalidParameterException, and
     * a missing table leaves the value unchanged.
     */
    public void convertEnum(JavaScriptContext context, RuleSupplementsCache ruleSupp, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        for (int i=0; i<enumFactors.length; i++) {
            Object value = conditionMap.get(enumFactors[i].getFieldName());
            if (value != null) {
                if (value instanceof Number) {
                    if (value instanceof Integer == false) {
                        value = Integer.valueOf(((Number)value).intValue());
                        conditionMap.put(enumFactors[i].getFieldName(), value);
                    }
                } else {
                    String strValue = value.toString();
                    RuleEnumTable cache = ruleSupp.getEnumList(enumFactors[i].getEnumName());
                    if (cache != null) {
                        Integer code = cache.getCode(strValue);
                        if (code == null) {
                            throw new InvalidParameterException(StringUtil.sprintf("enum '%s' , value = '%s' not defined", enumFactors[i], value));
                        }
                        conditionMap.put(enumFactors[i].getFieldName(), code);
                    }
                }
            }
        }
    }
    
    /**
     * Follows the same steps as match but calls the index's searchOne and uses its own per-thread
     * cache.
     */
    public MatchedRule searchOne(JavaScriptContext context, RuleSupplementsCache valueList, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        Object ruleNameCond = conditionMap.get("@ruleName");
        if (ruleNameCond != null) {
            conditionMap.put("@rule_name", ruleNameCond);
        }
        if (indexingFactors.length == 0) {
            ruleNameCond = conditionMap.get("@rule_name");
            if (ruleNameCond != null) {
                return searchOneByRuleName(ruleNameCond.toString());
            }
        }
        convertEnum(context, valueList, conditionMap);
        if (useRuleSetCache) {
            MatchResultCacheData cachedData = searchOneCache.get().getCachedRule(conditionMap);
            if (cachedData != null) {
                return cachedData.getRule();
            }
            MatchedRule ret = ruleIndex.searchOne(context, valueList, conditionMap);
            searchOneCache.get().add(conditionMap, ret);
            return ret;
        } else {
            MatchedRule ret = ruleIndex.searchOne(context, valueList, conditionMap);
            return ret;
        }
    }
    
    /**
     * Follows the same steps as search but calls the index's matchRules and uses its own
     * per-thread cache.
     */
    public Collection<MatchedRule> matchRules(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        Object ruleNameCond = conditionMap.get("@ruleName");
        if (ruleNameCond != null) {
            conditionMap.put("@rule_name", ruleNameCond);
        }
        if (indexingFactors.length == 0) {
            ruleNameCond = conditionMap.get("@rule_name");
            if (ruleNameCond != null) {
                return searchByRuleName(ruleNameCond.toString());
            }
        }
        convertEnum(context, valueCache, conditionMap);
        if (useRuleSetCache) {
            MatchResultCacheData cachedData = matchRulesCache.get().getCachedRules(conditionMap);
            if (cachedData != null) {
                return cachedData.getRules();
            }
            ArrayList<MatchedRule> ret = new ArrayList<MatchedRule>();
            ruleIndex.matchRules(context, valueCache, conditionMap, ret);
            matchRulesCache.get().add(conditionMap, ret);
            return ret;
        } else {
            ArrayList<MatchedRule> ret = new ArrayList<MatchedRule>();
            ruleIndex.matchRules(context, valueCache, conditionMap, ret);
            return ret;
        }
    }
    
    /**
     * The matchRules counterpart of searchDistinct: there is no rule-name shortcut and no caching.
     */
    public Collection<MatchedDistinctRule> matchRulesDistinct(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) throws InvalidParameterException {
        convertEnum(context, valueCache, conditionMap);
        DistinctMatchResultMaker ret = new DistinctMatchResultMaker(ruleset.getDBIdentifier());
        ruleIndex.matchRules(context, valueCache, conditionMap, ret);
        return ret.getMatchedDistinctRules();
    }

    public DBRuleSet getRuleSet() {
        return ruleset;
    }
    
    /**
     * Removes each cache from the set and index while emptying the list through its iterator. The
     * key stays in rule_id_map with an empty list, and the name's entry in rule_name_map is kept.
     */
    public void deleteRule(RuleSupplementsCache cache, String ruleName, int ruleId) {
    	ArrayList<DBRuleCache> list = rule_id_map.get(new CompoundKey(ruleName, ruleId));
    	if (list != null) {
    		Iterator<DBRuleCache> itr = list.iterator();
    		while (itr.hasNext()) {
        		DBRuleCache rule = itr.next();
		    	deleteRule(cache, rule);
		    	itr.remove();
    		}
    	} else return;
    }

    public void deleteRules(RuleSupplementsCache cache, String ruleName) {
    	HashSet<CompoundKey> keyset = rule_name_map.get(ruleName);
    	if (keyset != null) {
    		Iterator<CompoundKey> itr = keyset.iterator();
    		while (itr.hasNext()) {
    			CompoundKey key = itr.next();
				// Decodes the key as (String, int) in the order addRule built it, (ruleName,
				// rule_id).
				deleteRule(cache, (String) key.getKeys()[0], (int) key.getKeys()[1]);
    			itr.remove();
    		}
    	}
    	// Drops the name entry after its keys are deleted, so later name lookups return nothing.
    	rule_name_map.remove(ruleName);
    }

    private void deleteRule(RuleSupplementsCache cache, DBRuleCache rule) {
        // The set removes by getRID comparison, so this only works on caches held under their
        // original values.
        rules.remove(rule);
        ruleIndex.removeRule(cache, rule);
    }

}
