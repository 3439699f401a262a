/*
 * Holds a prepared statement together with usage data: each getStmt call adds one to the use count
 * and stamps the current time. The count therefore starts at zero, and construction sets only the
 * time.
 */
package com.norvilix.dbif;

import java.sql.PreparedStatement;

class PreparedStmtInfo {
	PreparedStatement stmt;
	long lastTimeUsed;	//getStmt가 호출됬을 때의 시간을 갖고 있다.
	int countUsed; 	//getStmt가 호출됬을 때마다 증가한다.

	public PreparedStmtInfo(PreparedStatement stmt) {
		this.stmt = stmt;
		this.lastTimeUsed = System.currentTimeMillis();
		this.countUsed = 0;
	}
	public long getLastTimeUsed() {
		return lastTimeUsed;
	}
	public void setLastTimeUsed(long lastTimeUsed) {
		this.lastTimeUsed = lastTimeUsed;
	}
	public PreparedStatement getStmt() {
		this.countUsed++;
		lastTimeUsed = System.currentTimeMillis();
		return stmt;
	}
	public int getCountUsed() {
		return countUsed;
	}
}
