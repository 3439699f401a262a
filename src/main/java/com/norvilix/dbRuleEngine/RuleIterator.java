/*
 * Walks the RuleList rows of one rule set in rule_id order, turning each row into a DBRuleInfo.
 * The constructor runs the query, hasNext advances the cursor and builds the current item, and
 * next only returns it, so hasNext must come before each next. Reaching the last row closes the
 * statement, but a caller that stops early must call close. remove deletes the current rule
 * through the manager.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class RuleIterator implements Iterator<DBRuleInfo>, AutoCloseable {	
	Statement stmt;
	ResultSet rs;
	DBRuleManager ruleManager;	
	String ruleSetName;
	DBRuleInfo ret;
	
	
	public RuleIterator(DBRuleManager dbRuleManager, String ruleSetName) throws SQLException {
		super();
		ruleManager = dbRuleManager;
		this.ruleSetName = ruleSetName;
		// escape single quotes so the name stays inside the SQL literal
		String escapedName = ruleSetName == null ? null : ruleSetName.replace("'", "''");
		String sql = StringUtil.sprintf("select * from %s where ruleSetName = '%s' order by rule_id", "RuleList", escapedName);
		stmt = ruleManager.dbif.getStatement();
		try {
			rs = stmt.executeQuery(sql);			
		} catch (SQLException e) {			
			stmt.close();
			stmt = null;
			throw e;
		}		
	}
	
	
	@Override
	public boolean hasNext() {
		try {
			// Each call moves the cursor, so calling hasNext twice in a row skips a row.
			if (rs.next()) {
				ret = new DBRuleInfo(ruleSetName, rs.getString("ruleName"), rs.getInt("rule_id"), rs.getString("rule_desc"));
				return true;
			} else {
				close();
			}		
		} catch (SQLException e) {
			// Closes both resources, ignoring close errors, then rethrows unchecked because
			// Iterator methods cannot throw SQLException.
			uaLog.printStackTrace(e);
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ignored) {
			} finally {
				rs = null;
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ignored) {
			} finally {
				stmt = null;
			}
			ret = null;
			throw new IllegalStateException(e);
		}
		ret = null;
		return false;
	}
	

	@Override
	public DBRuleInfo next() {		
		// Returns null if hasNext was not called or returned false; repeated calls return the same
		// row.
		return ret;
	}

	/**
	 * Closes the result set and statement, also when the caller stops before the rows run out.
	 */
	@Override
	public void close() throws SQLException {
		// Fields are nulled in finally blocks, so a second close does nothing.
		try {
			if (rs != null)
				rs.close();
		} finally {
			rs = null;
		}
		try {
			if (stmt != null)
				stmt.close();
		} finally {
			stmt = null;
		}
	}

	@Override
	public void remove() {
		try {
			// Does nothing after hasNext returned false or after an earlier remove; delete errors
			// are logged, not thrown.
			if (ret != null)
				ruleManager.deleteRule(ret);
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		} finally {
			ret = null;
		}		
	}

}
