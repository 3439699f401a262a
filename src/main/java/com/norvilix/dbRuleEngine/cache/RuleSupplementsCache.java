/*
 * Holds the supplementary lookups that rules use: value lists from the ValueList table, enum
 * tables, rule name sets and column value lists, all built from one DBRuleManager. Each getter
 * builds its cache on the first call. The value list and enum caches are built in full into a new
 * object and only then published. A failed load therefore leaves the field as it was, and the
 * getter returns null while the field is still unset. The rule name and table caches start empty
 * and fill themselves one name at a time when asked.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleManager;
import com.norvilix.dbRuleEngine.RuleEnumTable;
import com.norvilix.dbif.DBInterface;
import com.norvilix.ualib.syslib.uaLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

public class RuleSupplementsCache {
    EnumCache enumCache;
    ValueListCache valueCache;
    DBRuleManager dbm;
    RuleNameCache ruleNameCache;
    TableListCache tableCache;

    public RuleSupplementsCache(DBRuleManager dbm){
        this.dbm = dbm;
    }

    public ValueListCache getValueList(){
        if(valueCache == null){
            try {
                loadValueList();
            } catch (SQLException e) {
                uaLog.printStackTrace(e);
            }
        }
        return valueCache;
    }

    /**
     * Creates the shared RuleNameCache if needed before loading, so later getRuleNameCache calls
     * see the names loaded here.
     */
    public void loadRuleNames(String ruleSetName) throws SQLException{
        if(ruleNameCache == null){
            ruleNameCache = new RuleNameCache(dbm);
        }
        ruleNameCache.loadRuleNames(ruleSetName);
    }

    public void loadValueList() throws SQLException{
        DBInterface dbif = dbm.getDBInterface();
        ValueListCache newCache = new ValueListCache();
        Statement stmt = dbif.getStatement();
        try{
            HashSet<String>list = new HashSet<String>();
            // The ordering matters because rows are grouped by runs of equal ref_name and
            // setValues replaces. A name split across two runs would keep only its last run. Rows
            // (a,1),(a,2),(b,3) give a={1,2} and b={3}.
            ResultSet rs = stmt.executeQuery("select * from ValueList order by ref_name");
            try{
                String curr_ref_name = null;
                while(rs.next()){
                    String ref_name = rs.getString("ref_name");
                    String value = rs.getString("value");
                    if(curr_ref_name == null){
                        curr_ref_name = ref_name;
                    }
                    else{
                        if(!curr_ref_name.equals(ref_name)){
                            newCache.setValues(curr_ref_name, list);
                            list = new HashSet<String>();
                            curr_ref_name = ref_name;
                        }
                    }

                    list.add(value);
                }

                // Stores the final run. With no rows at all nothing is stored and the cache stays
                // empty.
                if(curr_ref_name != null){
                    newCache.setValues(curr_ref_name, list);
                }
            }
            finally{
                rs.close();
            }
        }
        finally{
            stmt.close();
        }

        valueCache = newCache;
    }

    public void loadEnums() throws SQLException{
        EnumCache newCache = new EnumCache();
        newCache.loadEnums(dbm);
        this.enumCache = newCache;
    }

    public RuleEnumTable getEnumList(String fieldName){
        if(enumCache == null){
            try {
                loadEnums();
            } catch (SQLException e) {
                uaLog.printStackTrace(e);
            }
        }

        // This is still null only when loadEnums threw; the failure was logged above, and the next
        // call tries to load again.
        if(enumCache == null){
            return null;
        }
        return enumCache.getFactorEnumCache(fieldName);
    }

    public RuleNameCache getRuleNameCache(){
        if(ruleNameCache == null){
            ruleNameCache = new RuleNameCache(dbm);
        }

        return ruleNameCache;
    }

    public TableListCache getTableValueList() {
        if(tableCache == null){
            tableCache = new TableListCache(dbm.getDBInterface());
        }
        return tableCache;
    }

}
