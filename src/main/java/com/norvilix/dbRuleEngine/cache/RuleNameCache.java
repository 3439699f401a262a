/*
 * Caches, per rule set name, the set of rule names that DBRuleManager.getRuleList reports, and
 * loads each set the first time it is needed. has and getRuleNames both fill a missing set through
 * loadRuleNames. On a name it has not seen, has also asks the database about that single name and
 * adds it when found. Database errors are logged and come back as false or null instead of being
 * thrown.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleInfo;
import com.norvilix.dbRuleEngine.DBRuleManager;
import com.norvilix.ualib.syslib.uaLog;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class RuleNameCache {
    HashMap<String, HashSet<String>>ruleNameCache = new HashMap<String, HashSet<String>>();
    DBRuleManager dbm;
    public RuleNameCache(DBRuleManager dbm){
        this.dbm = dbm;
    }

    public void loadRuleNames(String ruleSetName) throws SQLException{
        HashSet<String>arr = new HashSet<String>();
        DBRuleInfo info[] = dbm.getRuleList(ruleSetName);
        for(int i=0;i<info.length;i++){
            arr.add(info[i].getRuleName());
        }
        // This replaces any earlier set for this rule set name, so calling it again refreshes the
        // cache; repeated names from the database collapse into one entry.
        ruleNameCache.put(ruleSetName, arr);
    }

    public boolean has(String ruleSetName, String ruleName){
        HashSet<String>set = ruleNameCache.get(ruleSetName);
        if(set == null){
            try {
                loadRuleNames(ruleSetName);
                set = ruleNameCache.get(ruleSetName);
            } catch (SQLException e) {
                uaLog.printStackTrace(e);
            }
        }

        if(set == null)
            return false;

        if (set.contains(ruleName))
            return true;

        // A name found in neither the cache nor the database is not remembered, so it is queried
        // again on every call.
        try {
            DBRuleInfo rules[] = dbm.getRuleList(ruleSetName, ruleName);
            if(rules.length <= 0)
                return false;

            set.add(ruleName);
            return true;
        } catch (SQLException e) {
            uaLog.printStackTrace(e);
        }

        return false;
    }

    public Collection<String> getRuleNames(String ruleSetName){
        HashSet<String>set = ruleNameCache.get(ruleSetName);
        if(set == null){
            try {
                loadRuleNames(ruleSetName);
                set = ruleNameCache.get(ruleSetName);
            } catch (SQLException e) {
                uaLog.printStackTrace(e);
            }
        }

        if(set == null)
            return null;

        // Returns the cached set itself, so names that has adds later show up in it.
        return set;
    }
}
