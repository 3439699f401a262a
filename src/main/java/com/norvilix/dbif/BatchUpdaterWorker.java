/*
 * Worker thread that owns one PreparedStatement for the SQL given at init and applies
 * BatchUpdater's calls to it. When SQL is given, auto-commit is turned off, so executeBatch and
 * both executeUpdate methods commit after running.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.thread.WorkerThread;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class BatchUpdaterWorker extends WorkerThread {
	DBInterface dbif;
	String sql;
	PreparedStatement pstmt;
	int addBachCount=0;
	boolean autoCommit=true;
	
	@Override
	protected void init(Object... arg) throws Exception {
		super.init(arg);
		dbif=(DBInterface) arg[0];
		// Only a two-argument init prepares the statement; otherwise pstmt stays null and
		// autoCommit stays true.
		if(arg.length==2) {
			sql=(String) arg[1];
			pstmt=dbif.getPreparedStatement(sql);
			dbif.setAutoCommit(false);
			autoCommit=false;
		}
	}

	@Override
	protected boolean usePublicQueue() {
		return false;
	}

	@Override
	protected void work(Object... args) {
		
	}

	public int[] executeBatch() throws SQLException {
		int[] ret=pstmt.executeBatch();
		if(!autoCommit) {
			dbif.commit();
		}
		// Resets the count of rows added since the last flush.
		addBachCount=0;
		pstmt.clearBatch();
		return ret;
	}
	
	public void addBatch(ArrayList<Object> objects) throws SQLException {
		// Starts at 1 to match JDBC's 1-based parameters, skipping slot 0 of the list that
		// BatchUpdater.setObject fills.
		for(int i=1;i<objects.size();i++) {
			if(objects.get(i)==null) {
				pstmt.setNull(i, Types.NULL);	
			}else {
				pstmt.setObject(i, objects.get(i));
			}
		}
		pstmt.addBatch();
		++addBachCount;
	}
	
	public void close() {
		if(pstmt!=null) {
			try {
				pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public int executeUpdate(String sql,Object[] args) throws SQLException {
		// Runs through dbif rather than pstmt, so any SQL can be sent, yet it follows the same
		// commit rule.
		int ret=dbif.executeUpdate(sql,args);
		if(!autoCommit) {
			dbif.commit();
		}
		return ret;
	}
	
	public int executeUpdate(ArrayList<Object> objects) throws SQLException {
		for(int i=1;i<objects.size();i++) {
			if(objects.get(i)==null) {
				pstmt.setNull(i, Types.NULL);	
			}else {
				pstmt.setObject(i, objects.get(i));
			}
		}
		int ret= pstmt.executeUpdate();
		if(!autoCommit) {
			dbif.commit();
		}
		return ret;
	}
}
