/*
 * Defines the rule_match_flow table, one row per step of a flow. It reuses flow_id from the
 * definition table and match_name from rule_match, and adds priority, which orders dumped steps,
 * plus setup, branch and parameter columns.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbif.Column;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;

public class TableRuleMatchFlow {
	static Column name = new Column("name", DBType.CHAR, 64);
	static Column priority = new Column("priority", DBType.INT);
	static Column match_group = new Column("match_group", DBType.CHAR, 64);
	static Column exclusive_type = new Column("exclusive_type", DBType.CHAR, 32);
	/**
	 * Stored in a column named "setup", the same column name the definition table uses.
	 */
	static Column column_setup = new Column("setup", DBType.VARCHAR, 1023);
	static Column if_matched = new Column("if_matched", DBType.VARCHAR, 1023);
	static Column if_not_matched = new Column("if_not_matched", DBType.VARCHAR, 1023);
	static Column parameterized = new Column("parameterized", DBType.VARCHAR, 512);
	/**
	 * Keying by flow id plus step name lets the same step name appear in different flows.
	 */
	static DBTableSchema table = new DBTableSchema("rule_match_flow").addColumn(TableRuleMatchFlowDef.id).addColumn(name).addColumn(TableRuleMatch.match_name).addColumn(priority)
			.addColumn(match_group).addColumn(exclusive_type)
			.addColumn(column_setup).addColumn(if_matched).addColumn(if_not_matched)
			.addColumn(parameterized)
			.setPrimaryKey(TableRuleMatchFlowDef.id.getColumnName(), name.getColumnName());	
}
