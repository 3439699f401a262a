package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbif.DBInterface;
import com.norvilix.javascript.JavaScript;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * definition class of ruleMatchFlow. <br/>
 * This class responsible load rule-match information from database and
 * execute matching at hand. <br/>
 * 
 * Before using RuleMatch, ruleflow information from database have to be loaded. <br/>
 * 
 */
public class RuleMatchFlow {
	String flow_id;
	JavaScript setup;
	JavaScript flow_return;
	ArrayList<RuleMatchFlowMatchItem> flows = new ArrayList<RuleMatchFlowMatchItem>();

	public RuleMatchFlow(String flowId) {
		this.flow_id = flowId;
	}
	
	/**
	 * define setup from script.
	 * @param setUp
	 */
	public void setSetup(String setUp) {
		// A null script leaves any earlier compiled setup unchanged. It compiles under the name
		// "<flowId>.setup".
		if(setUp != null) setup = ScriptFramework.compileScript(setUp, flow_id + "." + TableRuleMatchFlowDef.setup.name(), 1);
	}
	/**
	 * define flow_return from script.
	 * @param flowReturn
	 */
	public void setFlowReturn(String flowReturn) {
		if(flowReturn != null) flow_return = ScriptFramework.compileScript(flowReturn, flow_id + "." + TableRuleMatchFlowDef.flow_return.name(), 1);
	}
	/**
	 * load ruleMatchFlow list from database.
	 * @param dbif
	 * @throws SQLException
	 * @throws IOException
	 * @throws ParseException
	 */
	public void loadFlows(DBInterface dbif) throws SQLException, IOException, ParseException {
		// This joins the flow table to the match table on the match-name column and filters on the
		// flow id column. Each row therefore carries both the match definition and the item
		// settings.
		String sql = StringUtil.sprintf("select * from %1$s,%2$s where %1$s.%3$s = %2$s.%3$s and %4$s = ?", 
				TableRuleMatchFlow.table.getTableName(), 
				TableRuleMatch.table.getTableName(), 
				TableRuleMatch.match_name.getColumnName(),
				TableRuleMatchFlowDef.id.name());
		ResultSet rs = dbif.executeQuery(sql, flow_id);
		try {
			while(rs.next()) {
				String name = rs.getString(TableRuleMatchFlow.name.getColumnName());
				String match_name = rs.getString(TableRuleMatch.match_name.getColumnName());
				int pri = rs.getInt(TableRuleMatchFlow.priority.getColumnName());
				RuleMatch match = new RuleMatch(match_name);
				match.setFromResultSet(rs);
				RuleMatchFlowMatchItem item = new RuleMatchFlowMatchItem(flow_id, name, pri, match);
				item.setFromResultSet(rs);
				flows.add(item);
			}
			// Items are kept in their natural order. A second call appends rows again and
			// re-sorts, so items become duplicated.
			Collections.sort(flows);
		}
		finally {
			// The result set is closed even if reading a row throws.
			rs.close();
		}
	}
	public String getFlowId() {
		return flow_id;
	}
	/**
	 * Execute rule-match flow.
	 * @param context
	 * @param ruleEngine
	 * @param listener flow step change listener
	 * @return flow execution result
	 * @throws InvalidParameterException
	 */
	public Object execute(JavaScriptContext context, DBRuleEngine ruleEngine, RuleMatchListener listener) throws InvalidParameterException {
		// Order: setup, then items in sorted order, then flow_return. One state object is shared
		// across items, so an earlier item's execution can make a later one exclusive and skipped.
		// The result is null when there is no flow_return script.
		Object ret = null;
		RuleMatchFlowState state = new RuleMatchFlowState(this);
		if(setup != null) {
			ScriptFramework.evaluateScript(context, setup);
		}
		for(int i = 0; i < flows.size(); i++) {
			RuleMatchFlowMatchItem match = flows.get(i);
			if(match.isExclusive(state)) continue;
			match.execute(context, ruleEngine, state, listener);
		}
		if(flow_return != null) {
			ret = ScriptFramework.evaluateScript(context, flow_return);
		}
		return ret;
	}
	
	/**
	 * A null column leaves the matching compiled script as it was.
	 */
	public void setFromResultSet(ResultSet rs) throws SQLException {
		setSetup(rs.getString(TableRuleMatchFlowDef.setup.name()));
		setFlowReturn(rs.getString(TableRuleMatchFlowDef.flow_return.name()));
	}
}
