/*
 * Defines the rule_match table schema, one row per match keyed by match_name, with category,
 * target rule, rule and return text columns. The fields are package visible so that the manager
 * builds its queries and entries from them.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbif.Column;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;

public class TableRuleMatch {
	static Column match_name = new Column("match_name", DBType.CHAR, 64);
	static Column category = new Column("match_category", DBType.CHAR, 64);
	static Column targetRule = new Column("targetRule", DBType.VARCHAR, 1023);
	static Column rule = new Column("rule", DBType.VARCHAR, 1023);
	static Column rule_return = new Column("match_return", DBType.VARCHAR, 1023);
	static DBTableSchema table = new DBTableSchema("rule_match").addColumn(match_name).addColumn(category).addColumn(targetRule).addColumn(rule).addColumn(rule_return).setPrimaryKey(match_name.name());	
}
