/*
 * Defines rule_match_flow_def, one row per flow keyed by flow_id with setup and return text; its
 * id column also keys steps in rule_match_flow.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbif.Column;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;

public class TableRuleMatchFlowDef {
	static Column id = new Column("flow_id", DBType.CHAR, 64);
	static Column setup = new Column("setup", DBType.VARCHAR, 1023);
	static Column flow_return = new Column("flow_return", DBType.VARCHAR, 1023);
	static DBTableSchema table = new DBTableSchema("rule_match_flow_def").addColumn(id).addColumn(setup).addColumn(flow_return).setPrimaryKey(id.name());
}
