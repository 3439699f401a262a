package com.norvilix.dbif;

import com.norvilix.ualib.syslib.uaLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps per-SQL execution counts and times in memory and, while turned on, writes them to SQL_STAT
 * once an hour.
 */
public class DBSqlStat extends TimerTask {
	
	class StatItem { // 하나의 SQL에 대한 통계 정보를 메모리에 저장한다
		protected int execCount=0; // 실행한 회수
		
		protected long execAccTime=0; // 실행한 시간의 누적
		protected long execMaxTime=0;
	}
	
	private Timer timer=null; // 1시간마다 통계정보를 덤프하기 위한 Timer
	
	static public String hostName = null;
	
	private boolean turnOn=false; // 통계수집을 활성화할 것인지
	private String processName=null; // 이 프로세스 이름을 로그에 남긴다
	
	static private DBSqlStat singleton=new DBSqlStat();
	
	private Map<String,StatItem> statMap=new ConcurrentHashMap<String,StatItem>(); // 각각의 SQL마다 하나의 StatItem을 가진다
	
	private boolean started=false;	

	public static DBSqlStat getInstance() {
		return singleton;
	}
	
	static {
		try {
			hostName = getHostName();
		} catch (Exception ex) {
			uaLog.printStackTrace(ex);
		}
	}	
	
	public void setProcessName(String proc) {
		processName = proc;
	}
	
	public void setTurnOn(boolean value) {
		if(turnOn == false && value == true) {
			uaLog.major("SQL STAT ON...");
		} else if(turnOn == true && value == false) {
			uaLog.major("SQL STAT OFF...");
		}	
		turnOn = value;
	}
	
	public boolean isTurnOn() {
		return turnOn;
	}
	
	public void start() { // 매시간마다 통계정보 덤프
		// 같은 프로세스에서 2번 start()하면 아무런 조치도 취하지 않음
		if(started == true) {
			return;
		}
		
		timer = new Timer("SQL-Stat-Timer");
		long nowTime=System.currentTimeMillis(); 
		Date now = new Date(nowTime);
		int minutes = now.getMinutes(); // 분 
		long seconds = now.getSeconds(); // 초
		
		// Example: started at 10:15:20.300, the delay is 45*60000 + 40*1000 - 300 = 2,739,700 ms,
		// so the first run is at 11:01:00.000 and then hourly.
		timer.scheduleAtFixedRate(this, (60-minutes)*1000*60 + (60-seconds)*1000 - (nowTime%1000),1000*60*60);	
		started = true;
	}
	
	public void run() {
		try {
			// When off, the current map is neither swapped nor written.
			if(turnOn == false) {
				return;
			}
			uaLog.major("Store sql stat to db...");
			// Swapping in a fresh map lets addStat keep recording while the previous hour's map is
			// written.
			Map<String, StatItem> oldStat; // 기존 통계 정보
			synchronized(this) {
				oldStat = this.statMap;
				this.statMap = new ConcurrentHashMap<String,StatItem>(); //통계정보를 처리하기 위해 새로운 map을 생성한다.
			}
			storeToDB(oldStat); // 기존 통계 정보를 DB에 저장
		} catch(Exception e) {
			uaLog.printStackTrace(e);
		}
	}
	
	public void storeToDB(Map<String,StatItem> statMap) {	
		try {		
			// The swapped-out map is dropped without writing if either name is null.
			if(processName == null || hostName == null) { // 프로세스 명이 없거나, 호스트 명이 없으면			
				return;	// 아무 일도 안 함
			}
			long now=System.currentTimeMillis();
			
			// Rows are stamped with the hour before the run, e.g. a run at 11:01 stores hour 10.
			Date statTime=new Date(now-60*60*1000); // 1시간 전 시간으로 만든다.
			
			SimpleDateFormat fmt=new SimpleDateFormat("yyyyMMddHH"); // 문자열로 날짜 포맷을 만들기 위해
			String strStatTime = fmt.format(statTime); // 문자열로 날짜가 적용된 값을 얻는다.
			Date nowDate = new Date(now);
			Set<String> sqlSet = statMap.keySet(); // Map의 키값 즉, 실행된 Query문을 얻는다.
			
			for(Iterator<String> it= sqlSet.iterator() ; it.hasNext(); ) {		
				// 1개의 SQL당 1개의 row를 table에 넣는다
				String sql = it.next(); 
				StatItem item = statMap.get(sql);
				DBInterface dbif = DBInterface.DBInterfaceFromSysConf("MYSQL_DB");
				String query = " INSERT INTO SQL_STAT(SYSTEM_ID,PROCESS,STAT_TIME,QUERY,EXEC_COUNT,EXEC_ACC_TIME,EXEC_MAX_TIME, EXEC_AVG_TIME,CREATE_TIME) VALUES(?,?,?,?,?, ?,?,?,?)";
				// Average is integer division and is 0 when the count is 0.
				dbif.executeUpdate(query, hostName, processName, strStatTime, sql, item.execCount, item.execAccTime, item.execMaxTime, item.execCount == 0 ? 0 : item.execAccTime/item.execCount, nowDate);			
			}
		} catch(Exception e) {
			uaLog.printStackTrace(e);
		}		
	}
	
	public synchronized void addStat(String sql,long execTime) {
		if(turnOn == false) {
			return;	
		}
		// One StatItem per distinct SQL text; only identical text shares a row.
		StatItem item = statMap.get(sql);
		if(item == null) {
			item = new StatItem();
			statMap.put(sql,item);
		}
		item.execCount++;
		item.execAccTime+=execTime;
		if(item.execMaxTime < execTime) {
			item.execMaxTime = execTime;
		}
	}
	
	private static String getHostName() {
		String hostName = "";
		try {			
			int inp;
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec("hostname");
			
			while((inp = proc.getInputStream().read()) != -1) {
				hostName += (char)inp;
			}
			proc.waitFor();
		} catch(Exception e) {
			uaLog.printStackTrace(e);
		}
		// trim removes the trailing line break; on failure the text read so far is returned,
		// possibly empty.
		return hostName.trim();
	}	
}
