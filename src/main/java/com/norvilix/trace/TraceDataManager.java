/*
 * Keeps the registered trace keys, each with an expiry, log file and log level, and writes them to
 * a list file under the trace home whenever the set changes. Incoming values are matched against
 * the keys by prefix (check, checkSessionTrace) or by substring (checkMatch). The first match
 * opens a trace through openTrace, which reuses or creates an OpenedTrace and makes it current
 * through replaceTrace, closing the previous one. Expired keys are purged lazily by handleTimeout,
 * which the add, delete and check paths call first. Sampling runs alongside: each newTraceSession
 * call is counted, and every samplingRate-th one opens the shared sampling trace until the
 * sampling window ends.
 */
package com.norvilix.trace;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.syslib.uaLogLevel;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 입력된 트레이스 요청항목을 관리하는 클래스
 */
public class TraceDataManager {
    /**
     * Registered entries; within this class they are changed only while holding this object's
     * lock.
     */
    ArrayList<TraceData> datas = new ArrayList<TraceData>();
    String traceHome;
    /**
     * Zero makes the first handleTimeout call purge at once.
     */
    long lastTimeoutCheckTime = 0;

	/**
	 * Single listener; addTraceEventListner replaces it rather than adding another.
	 */
	TraceEventListner listner = null;

    /**
     * Traces currently open, matched by key plus file; every access here is synchronized on this
     * list.
     */
    ArrayList<OpenedTrace> openedTrace = new ArrayList<OpenedTrace>(); 
 
    boolean doSampling = false;
    int samplingRate = 10000;
	long samplingExpire;
	AtomicLong samplingCounter = new AtomicLong();
    
    /**
     * @param traceHome 트레이스 동작에 필요한 파일이 저장될 home 디렉토리의 절대경로
     */
    public TraceDataManager(String traceHome) {
        this.traceHome = traceHome;
    }
    
	/**
	 * duration is in seconds, so 30 puts samplingExpire 30000 ms ahead; resetting the counter
	 * makes the samplingRate-th following session the first one sampled.
	 */
	public void doSampling(int samplingRate, int duration) {
		samplingCounter.set(0);
		this.samplingRate = samplingRate;
		doSampling = true;
		samplingExpire = System.currentTimeMillis() + duration*1000;		
		uaLog.minor("sampling start rate = %d , duration = %d", samplingRate, duration);
	}
	
	public void stopSampling() {
		doSampling = false;
		// Uses the same key and file that checkSampling opens, so the shared sampling trace is
		// found.
		closeOpenedTrace("sampling", traceHome + "/sampling.log");
		uaLog.minor("sampling stop");
	}
	
	public boolean isDoSampling() {
		return doSampling;
	}

	public long getSamplingExpire() {
		return samplingExpire;
	}
	public int getSamplingRate() {
		return samplingRate;
	}
	
	public void checkSampling() {
		if(doSampling) {
			if(System.currentTimeMillis() > samplingExpire) {
				stopSampling();
			} else {
				long count = samplingCounter.incrementAndGet();
				uaLog.debug("Call Sampling check count [%d]", count);
				// With samplingRate 100, counts 100, 200 and so on open the sampling trace; a rate
				// of zero makes this modulo throw ArithmeticException.
				if(count%samplingRate == 0) {
					openTrace("sampling", StringUtil.sprintf("count = %d", count), traceHome + "/sampling.log", uaLogLevel.L_DBG);
				}
			}
		}
	}
	
	/**
	 * Stops a finished window without counting a session, unlike checkSampling.
	 */
	public void checkExpireSampling() {
		if(doSampling) {
			if(System.currentTimeMillis() > samplingExpire) {
				stopSampling();
			}
		}
		
	}


    
    /**
     * 해당 키가 이미 존재하는 경우 true를 반환
     * @param key 찾을 key 값
     * @return 존재여부
     */
    private boolean isExist(String key) {
    	Iterator<TraceData> itr = datas.iterator();
    	while(itr.hasNext()) {
    		TraceData data = itr.next();

    		if(data.key.equals(key)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * @param key 트레이스 삽입 키 패턴
     * @param duration 삽입할 TraceData의 토글된 상태를 유지할 시간(초)
     * @return boolean
     */
    public synchronized boolean addTrace(String key, int duration) {
        // Entries added here log at debug level.
        return addTrace(key,duration, uaLogLevel.L_DBG);
    }
    
    /**
     * @param key trace 대상 파라미터
     * @param duration 초 단위 유효시간
     * @param logLevel log level
     * @return result
     */
    public synchronized boolean addTrace(String key,  int duration, uaLogLevel logLevel) {
    	return addTrace(key, duration, logLevel, getTraceFileName(traceHome, key));
	}

    public synchronized boolean addTrace(String key,  int duration, uaLogLevel logLevel, String filename) {
        // When the 5-second check is due, purging first lets a key whose entry has already expired
        // be added again instead of being refused as a duplicate.
        handleTimeout();
        // Seconds to ms: duration 60 expires 60000 ms from now.
        TraceData data = new TraceData(key,  filename, duration*1000, logLevel);
        
		if(isExist(key)) {
			// A duplicate key changes nothing: no list file write and no listener call.
			return false;
		}

		datas.add(data);
        makeListFile(traceHome,getTraceList());

        if(listner != null) listner.traceAdded(data);
		return true;        
    }

    public void addTraceEventListner(TraceEventListner listner) {
    	this.listner = listner;
    }

    /**
     * @return 현재 설정되어 있는 모든 TraceData를 반환
     */
    public TraceData[] getTraceList() {
        // Snapshot copy, so callers can scan it without holding the lock.
        return datas.toArray(new TraceData[0]);
    }

    /**
     * @return ArrayList[TraceData]
     */
    public ArrayList<TraceData> getTraceDatas() {
        // Returns the live list, not a copy; changes made through it skip the list file and the
        // listener.
        return datas;
    }

    /**
     * @param key 삭제할 TraceData의 key 값
     * @return 삭제여부
     */
    public synchronized boolean delTrace(String key) {
        handleTimeout();
        Iterator<TraceData> itr = datas.iterator();
        // An absent key returns false before the list file is rewritten.
        if(!isExist(key)) return false;

        while(itr.hasNext()) {
        	TraceData data = itr.next();
        	if(data.key.equals(key)) {
        		// The listener sees each entry before it is removed.
        		if(listner != null) listner.traceDeleted(data);
        		itr.remove();
        	}
        }
        makeListFile(traceHome, getTraceList());
        return true;
    }

    /**
     * @param session_id 전달받은 세션 key를 사용하여 세션을 생성함
     */
    public void newTraceSession(String session_id) {
    	// The session trace becomes current but is never entered in openedTrace.
    	OpenedTrace trace_instance = new OpenedTrace(session_id);
    	replaceTrace(trace_instance);
    	// A sampled session replaces the session trace just set.
    	checkSampling();
    }
    
    /**
     * key가 TraceData의 key로 시작하면 해당 트레이스를 연다.
     * @param label 파라미터 이름
     * @param key check할 값
     */
    public void check(String label, String key) {
    	handleTimeout();
        TraceData[] list;
        synchronized (this) {
            // Copy taken under the lock; matching and file opening below run without it.
            list = getTraceList();
        }
        for (int i = 0; i < list.length; i++) {
            TraceData data = list[i];
            // The first prefix match in list order wins: value 01012345 matches key 0101, and
            // later entries are not tried.
            if (key.startsWith(data.key)) {
            	boolean new_start = openTrace(data.key, StringUtil.sprintf("%s = %s", label, key), data.traceFile, data.logLevel);
                // traceStarted fires only when openTrace created a new OpenedTrace, not when it
                // reused one.
                if(new_start && listner != null)  listner.traceStarted(data); 
                return;
            }
        }    
    }
    
    /**
     * key가 TraceData의 key로 시작하면 해당 트레이스를 연다.
     * @param label 파라미터 이름
     * @param key check할 값
     * @return 열린 트레이스, 일치하는 TraceData가 없으면 null
     */
    public OpenedTrace checkSessionTrace(String label, String key) {
    	handleTimeout();
        TraceData[] list;
        synchronized (this) {
            list = getTraceList();
        }
        for (int i = 0; i < list.length; i++) {
            TraceData data = list[i];
            if (key.startsWith(data.key)) {
            	boolean new_start = openTrace(data.key, StringUtil.sprintf("%s = %s", label, key), data.traceFile, data.logLevel);
                if(new_start && listner != null)  listner.traceStarted(data); 
                // replaceTrace inside openTrace has just made the opened trace current, so this
                // returns it.
                return Trace.getTraceInstance();
            }
        }
        return null;
    }

    public boolean openTrace(String key, String label, String traceFile, uaLogLevel logLevel) {
    	synchronized (openedTrace) {
    		for(int j=0; j<openedTrace.size(); j++) {
    			// Same key and file reuse the existing trace; its trace_info keeps the label from
    			// when it was created.
    			if(openedTrace.get(j).getKey().equals(key) && openedTrace.get(j).getTraceFile().equals(traceFile)) {
    				openedTrace.get(j).openTraceFile();
    				openedTrace.get(j).setLogLevel(logLevel);
    				replaceTrace(openedTrace.get(j));
    				return false;
    			}
    		}
			// New traces carry the caller's label, such as "id = 0101".
			OpenedTrace trace_instance = new OpenedTrace(key, traceFile, logLevel);
			trace_instance.openTraceFile();
			trace_instance.trace_info = label;
			openedTrace.add(trace_instance);
			replaceTrace(trace_instance);
			return true;
		}
	}

    /**
     * key에 TraceData의 key가 포함되어 있으면(strstr) 해당 트레이스를 연다.
     * @param label 파라미터 이름
     * @param key 부분 check할 값
     */
    public void checkMatch(String label, String key) {
    	
    	handleTimeout();
        TraceData[] list;
        synchronized (this) {
            list = getTraceList();
        }
        for (int i = 0; i < list.length; i++) {
            TraceData data = list[i];
            // Substring match: value 99010188 matches key 0101.
            if (key.indexOf(data.key) >= 0) {
            	boolean new_start = openTrace(data.key, StringUtil.sprintf("%s = %s", label, key), data.traceFile, data.logLevel);
                if(new_start && listner != null)  listner.traceStarted(data); 
                return;
            }
        }

    	
    }

    public void replaceTrace(OpenedTrace trace) {
    	OpenedTrace before = Trace.getTraceInstance();
		// Reopening the current trace passes the same object, which must not be closed.
		if(before != null  && before != trace) closeOpenedTrace(before);
		Trace.setTraceInstance(trace);
    }
    
    public void closeOpenedTrace(OpenedTrace item) {
    	closeOpenedTrace(item.getKey(), item.getTraceFile());
    }
    
    public void closeOpenedTrace(String key, String fileName) {
    	synchronized (openedTrace) {
    		for(int i=0; i<openedTrace.size(); i++) {
    			if(openedTrace.get(i).getKey().equals(key) &&  openedTrace.get(i).getTraceFile().equals(fileName)) {
    				openedTrace.get(i).closeLogFile();
    				
    				// The trace stays listed while traceOpenCount is still above zero after
    				// closeLogFile; only the first match is handled.
    				if(openedTrace.get(i).traceOpenCount <= 0) openedTrace.remove(i);
    				return;
    			}
    		}
		}
	}

	public void traceReset() {
		// Closes the current trace, if any, and leaves none current.
		replaceTrace(null);
	}


    public void handleTimeout() {
    	// The unlocked check skips the lock on most calls; the repeat inside the lock keeps two
    	// threads from purging in the same 5-second window.
    	if(lastTimeoutCheckTime + 5000 < System.currentTimeMillis()) {
	    	synchronized(this) {

	        	if(lastTimeoutCheckTime + 5000 < System.currentTimeMillis()) {

                    Iterator<TraceData> itr = datas.iterator();
	    			long currentTime = System.currentTimeMillis();
	    			lastTimeoutCheckTime = currentTime;
	                while(itr.hasNext()) {
	                    TraceData data = itr.next();
	                    
	                    // Expired entries are removed without calling traceDeleted, and the list
	                    // file is rewritten even when none expired.
	                    if(currentTime > data.getExpireTime()) {
	                        itr.remove();
	                    }
	                }
	                makeListFile(traceHome,getTraceList()); 
	        	}

	    	}
        	
    	}
    }
    
    public void makeListFile(String traceHome, TraceData[] traceList) {
        try {
			writeListFile(traceHome, traceList);
		} catch (IOException e) {
			// A failed write is only logged, so adding and deleting still succeed.
			uaLog.printStackTrace(e);
		}
    }
    
    private void writeListFile(String traceHome, TraceData[] traceList) throws IOException {
        File file = new File(traceHome);
        
        // Only the home directory is created here, not the dated directories that trace files use.
        if(!file.exists()) file.mkdirs();
        // Overwrites traceHome/list with one "key file" line per entry; an empty list leaves an
        // empty file.
        PrintWriter w = new PrintWriter(new File(traceHome + "/list"));
        try {
            for(TraceData traceData: traceList) {
                w.printf("%s %s\n",traceData.getKey(), traceData.getTraceFile());
            }
        }finally{
            w.close();
        }
    }

    private String getTraceFileName(String traceHome, String key){
        StringBuilder ret = new StringBuilder(traceHome);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("/MM/dd/");
        // traceHome /trc and key abc give /trc/MM/dd/trclog_abc, with the current month and day.
        return  ret.append(dateFormat.format(date)).append("trclog_").append(key).toString();
    }

}
