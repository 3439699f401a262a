package com.norvilix.trace;

import com.norvilix.ualib.syslib.uaLogLevel;

/**
 * 요청받은 트레이스 항목 하나를 표현하는 클래스
 * @see TraceDataManager
 */
public class TraceData {
	String trace_info = "";
    String key;
	int logId = 0;
    long expireTime;
    String traceFile;
    boolean on = false;
    uaLogLevel logLevel;
    
    /**
     * @param info 트레이스 정보
     */
    public TraceData(String info) {
    	// key, expireTime, traceFile and logLevel stay at their defaults with this constructor.
    	this.trace_info = info;
	}
    
    /**
     * @param key 키 파라미터
     * @param duration 트레이스 유효기간을 의미함. 따라서 만료후 자동으로 트레이스가 삭제됨.
     */
    public TraceData(String key, int duration) {
        this.key = key;        
		// duration is in milliseconds here, so expireTime is an absolute epoch time.
		this.expireTime = System.currentTimeMillis() + duration;

    }
    
    /**
     * @param key 키 파라미터
     * @param fileName 트레이스 로그가 기록될 파일명.
     * @param duration 트레이스 유효기간을 의미함. 따라서 만료후 자동으로 트레이스가 삭제됨.
     * @param logLevel uaLog에서 사용되는 로그레벨
     */
    public TraceData(String key,  String fileName, int duration, uaLogLevel logLevel) {
        this.key = key;        
		// duration is in milliseconds. Example: 60000 expires one minute after construction.
		this.expireTime = System.currentTimeMillis() + duration;
		this.traceFile = fileName;
		this.logLevel = logLevel;
    }

    /**
     * @return traceid
     */
    public String getKey() {
    	return key;
    }
    
    public void setKey(String key) {
    	this.key = key;
    }
    
    /**
     * @return 만료시간 timestamp 값
     */
    public long getExpireTime() {
    	return expireTime;
    }
    
    /**
     * @param expireTime 만료시간 설정
     */
    public void setExpireTime(long expireTime) {
    	this.expireTime = expireTime;
    }
    
    /**
     * @return 이 트레이스가 설정된 로그 파일명
     */
    public String getTraceFile() {
    	return traceFile;
    }

    /**
     * @return uaLog 로그레벨
     */
    public uaLogLevel getLogLevel() {
    	return logLevel;
    }
    
    /**
     * @param logLevel uaLog 로그레벨 설정
     */
    public void setLogLevel(uaLogLevel logLevel) {
    	this.logLevel = logLevel;
    }
    
}
