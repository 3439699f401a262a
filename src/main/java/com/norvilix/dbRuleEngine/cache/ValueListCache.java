/*
 * Holds named sets of string values keyed by ref_name. They are filled in bulk through setValues
 * or one name at a time from the ValueList table through loadValues. Lookups read the map directly
 * and never load, so an unknown ref_name gives false from has and null from getValues.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbif.DBInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

public class ValueListCache {
    HashMap<String, HashSet<String>>valueList;

    public ValueListCache(){
        valueList = new HashMap<String, HashSet<String>>();
    }

    public String[] getValueNames(){
        return valueList.keySet().toArray(new String[0]);
    }

    public HashMap<String, HashSet<String>>getValueList(){
        // Returns the map itself, so changes made by the caller change this cache.
        return valueList;
    }

    public boolean has(String ref_name, String value){
        if (valueList.containsKey(ref_name))
            return valueList.get(ref_name).contains(value);

        return false;
    }

    public HashSet<String> getValues(String ref_name){
        return valueList.get(ref_name);
    }

    public synchronized void setValues(String ref_name, HashSet<String>values){
        // Replaces any set already stored under ref_name.
        valueList.put(ref_name, values);
    }

    public synchronized void loadValues(DBInterface intf, String name) throws SQLException{
        // Any name already present is skipped, including one stored with an empty set, so a name
        // with no rows is queried only once.
        if(valueList.containsKey(name))
            return;

        Statement stmt = intf.getStatement();
        HashSet<String>list = new HashSet<String>();
        try {
            PreparedStatement pstmt = stmt.getConnection().prepareStatement("select * from ValueList where ref_name = ?");
            try {
                pstmt.setString(1, name);
                ResultSet rs = pstmt.executeQuery();
                try {
                    while(rs.next()){
                       String value = rs.getString("value");
                       list.add(value);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        } finally {
            stmt.close();
        }
        valueList.put(name, list);
    }
}
