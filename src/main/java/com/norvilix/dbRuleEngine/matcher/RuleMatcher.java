/*
 * Loads every rule match flow definition from the database and runs them by flow id. Static
 * helpers create, drop or print the four tables the matcher uses. The database identifier serves
 * as this runtime object's unique name.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBKind;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.runtimeobject.AbstractRuntimeObject;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class RuleMatcher extends AbstractRuntimeObject implements UniqueRuntimeObjectByName
{
	String dbIdentifier;
	HashMap<String, RuleMatchFlow> flow_def = new HashMap<String, RuleMatchFlow>();
	
	public static void createTables(DBInterface dbif) throws SQLException {
		TableRuleMatchFlowDef.table.createTable(dbif);
		TableRuleMatchFlow.table.createTable(dbif);
		TableRuleMatch.table.createTable(dbif);
		FactorGenerator.table.createTable(dbif);
	}

	public static void dropTables(DBInterface dbif) throws SQLException {
		TableRuleMatchFlowDef.table.dropTable(dbif);
		TableRuleMatchFlow.table.dropTable(dbif);
		TableRuleMatch.table.dropTable(dbif);
		FactorGenerator.table.dropTable(dbif);
	}

	public static void printTableSchema() {
		System.out.println(FactorGenerator.table.toString());
		System.out.println(TableRuleMatchFlowDef.table.toString());
		System.out.println(TableRuleMatchFlow.table.toString());
		System.out.println(TableRuleMatch.table.toString());
	}

	public static void printTableSQL(DBKind dbKind) {
		System.out.println(FactorGenerator.table.toSQLs(dbKind));
		System.out.println(TableRuleMatchFlowDef.table.toSQLs(dbKind));
		System.out.println(TableRuleMatchFlow.table.toSQLs(dbKind));
		System.out.println(TableRuleMatch.table.toSQLs(dbKind));
	}

	public RuleMatcher(DBInterface dbif) throws SQLException, IOException, ParseException {
		dbIdentifier = dbif.getDBIdentifier();
		// Each definition row builds a RuleMatchFlow, which loads its own items from the same
		// database before it is stored.
		ResultSet rs = TableRuleMatchFlowDef.table.selectFrom(dbif);
		try {
			while (rs.next()) {
				String id = rs.getString(TableRuleMatchFlowDef.id.name());
				RuleMatchFlow flow = new RuleMatchFlow(id);
				flow.setFromResultSet(rs);
				flow.loadFlows(dbif);
				// The key comes from getFlowId, so a later row with the same id replaces the
				// earlier flow.
				this.flow_def.put(flow.getFlowId(), flow);
			}
		} finally {
			// The result set is closed even when loading a flow throws.
			rs.close();
		}
	}
	/**
	 * An unknown flow id returns null without running anything; otherwise the flow's own result is
	 * returned.
	 */
	public Object execute(JavaScriptContext context, DBRuleEngine ruleEngine, String flow_id, RuleMatchListener listener) throws InvalidParameterException {
		RuleMatchFlow flow = flow_def.get(flow_id);
		if (flow != null) {
			return flow.execute(context, ruleEngine, listener);
		}
		return null;
	}

	@Override
	public String getRuntimeObjectName() {
		return dbIdentifier;
	}
}
