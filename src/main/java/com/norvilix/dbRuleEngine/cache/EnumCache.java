/*
 * Loads one RuleEnumTable per enum factor name from a DBRuleManager and keeps them in a map keyed
 * by that name for later lookup by field name. The database identifier read while loading also
 * serves as this object's runtime name, so getRuntimeObjectName returns null until loadEnums has
 * run.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleManager;
import com.norvilix.dbRuleEngine.RuleEnumTable;
import com.norvilix.runtimeobject.AbstractRuntimeObject;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;

import java.sql.SQLException;
import java.util.HashMap;

public class EnumCache extends AbstractRuntimeObject implements UniqueRuntimeObjectByName {
	HashMap<String,RuleEnumTable> cache;
	String dbIdentifer;
	public EnumCache() {
		this.cache = new HashMap<String,RuleEnumTable>();
	}
	
	
	public void loadEnums(DBRuleManager dbm) throws SQLException {
		this.dbIdentifer = dbm.getDBInterface().getDBIdentifier();
		String[] enumNames = dbm.getEnumFactorNames();
		for(int i=0;i<enumNames.length;i++) {
			RuleEnumTable item = new RuleEnumTable(this.dbIdentifer,enumNames[i],dbm.getEnumList(enumNames[i]));
			// A repeated name replaces the table stored earlier under it.
			cache.put(enumNames[i], item);
		}
	}
	
	public RuleEnumTable getFactorEnumCache(String fieldName) {
		return cache.get(fieldName);
	}
	@Override
	public String getRuntimeObjectName() {
		return this.dbIdentifer;
	}
}
