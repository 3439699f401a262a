package com.norvilix.dbif;

import com.norvilix.ualib.syslib.uaLog;

public class SQLTimeoutConf {

	private static SQLTimeoutConf singleton = new SQLTimeoutConf();

	public static SQLTimeoutConf instance() {
		return singleton;
	}
	
	/**
	 * Zero means the default of 1000; negative values are stored as given.
	 */
	private long timeout = 1000;
	//debug log를 기록할지. 기록할 경우:true, 기록하지 않을 경우:false (기본 값은 기록하지 않음)
	private boolean logFlag = false;
	//DebugLog call에 쓰이는 log ID
	private int logId = 0;
	
	private SQLTimeoutConf() {
		
	}
	
	
	//SQL Time out Debug log가 기록될 log file의 설정 정보를 가져오는 곳으로 
	//log_file.xml에 해당 로그의 경로와 이름이 기록되어 있어야 하며 log 생성시
	//해당 이름을 인자로 넘겨주어야 한다.
	public void logOpen(String name) {
		this.logId = uaLog.LOG_open(name);
		//함수의 결과가 음수인 경우 기본 로그(0)로 사용한다.
		if ( this.logId < 0 ) {
			this.logId = 0;
		}
	}
	public long getTimeout() {
		// A zero timeout is reset to 1000 on read as well.
		if ( timeout == 0 ) {
			timeout = 1000;
		}
		return timeout;
	}
	public void setTimeout(long timeout) {
		if ( timeout == 0 ) {
			this.timeout = 1000;
		} else {
			this.timeout = timeout;
		}
	}
	public boolean getLogFlag() {
		return this.logFlag;
	}
	public void setLogFlag(boolean flag) {
		this.logFlag = flag;
	}
	public int getLogId() {
		return this.logId;
	}
	
}
