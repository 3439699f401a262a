/*
 * Routes log calls to one of 100 static slots, each of which either appends to a plain file or
 * forwards to a log4j logger. Slot 0 is the main log: the methods without an id use it, and so do
 * stdout lines captured by MyOutputStream. Each public call first checks the level with
 * isLogEnabled. It then reaches logWithFileLineInfo, which builds a header with makeLogHeader and
 * hands header plus message to the LogInfo method for that level. While the target slot is empty,
 * output goes to System.out, filtered by default_logLevel and formatted with default_logMode. The
 * static initializer loads log4j.properties from the data directory when that file exists.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

/**
 * All state is static, so every caller in the process shares the same slots, defaults and ignore
 * list.
 */
public class uaLog {

	/**
	 * The flags occupy separate bits, so they can be added or ORed into one mode, and
	 * makeLogHeader tests each with a bitwise AND. When both are set, DATE wins over DATE_YEAR and
	 * TIME wins over TIME_MSEC.
	 */
	public static final int LOG_FORMAT_DATE		   		= 0x0100;	// 0822 type
	public static final int LOG_FORMAT_DATE_YEAR		= 0x0200;	// 20030822 type    
	public static final int LOG_FORMAT_TIME		   		= 0x0400;	// 08:17:01 type
	public static final int LOG_FORMAT_TIME_MSEC	   	= 0x0800;	// 08:17:01:43 type 
	public static final int LOG_FORMAT_SRCFILE			= 0x1000;	// file name and line No
	public static final int LOG_FORMAT_SRCFILEONLY		= 0x2000;	// file name without path and line No
	public static final int LOG_FORMAT_CATEGORY	   		= 0x4000;	// Category
	public static final int LOG_FORMAT_THREAD_NAME	   	= 0x8000;	// Thread name
	/**
	 * Not read by makeLogHeader; LogInfo uses it to write to a dated file that changes when the
	 * day changes.
	 */
	public static final int LOG_FORMAT_DAY_FILE			= 0x10000;	// time based file name (day unit)
	
	/**
	 * Size of the slot table, so valid ids are 0 to 99.
	 */
	private static final int MAX_LOG_FILE_PER_PROC = 100;
	
	/**
	 * One slot. With isLog4jLog true it forwards to a log4j Logger, and filtering follows the
	 * log4j configuration. Otherwise it owns a PrintWriter and filters by its own logLevel.
	 */
	static class LogInfo {
		boolean isLog4jLog;
		Logger logger;
		int mode;
		File logFile;
		PrintWriter writer = null;
		uaLogLevel logLevel;
		/**
		 * Base path given at open. Day files are always derived from this path rather than from
		 * logFile, so date suffixes never accumulate.
		 */
		String logPath;
		/**
		 * Starts empty, so the first remakeDayPrintWriter call always opens a file.
		 */
		String oldDate = "";
		
		/**
		 * logLevel stays null here; every method that reads it does so only in the file branch.
		 */
		LogInfo(Logger logger, int mode) {
			this.logger = logger;
			this.mode = mode;
			this.isLog4jLog = true;
		}
		
		/**
		 * Starts at L_DBG whatever default_logLevel is, and appends to an existing file.
		 * remakeDayPrintWriter catches its own FileNotFoundException and leaves writer null, so
		 * day mode checks for null here and rethrows.
		 */
		LogInfo(File file, int mode) throws FileNotFoundException {
			this.logPath =file.getAbsolutePath();
			this.logFile = file;
			this.mode = mode;
			this.isLog4jLog = false;
			this.logLevel = uaLogLevel.L_DBG;
			
			if ((mode & LOG_FORMAT_DAY_FILE) != 0) {
				remakeDayPrintWriter();
				if (writer == null) throw new FileNotFoundException(logFile.toString());
			} else {
				this.writer = new PrintWriter(new FileOutputStream(file, true));
			}
		}
		
		/**
		 * Builds the file name from logPath, ".", and the dashed form of today's date. If the date
		 * string matches the last one used, it returns at once. On a new day it closes the current
		 * writer and opens the new file in append mode.
		 */
		private void remakeDayPrintWriter() {
			long now = System.currentTimeMillis();
			String newDate = StringUtil.getDateStr(new Date(now));
			if (oldDate.compareTo(newDate) == 0) {
				return;
			}
			
			oldDate = newDate;
			
			logFile.getAbsolutePath();
			
			String dateStr = StringUtil.getDateStrDash(new Date(now));
			
			String newPath = StringUtil.sprintf("%s.%s", logPath, dateStr);
			logFile = new File(newPath);
			
			try {
				if (writer != null) writer.close();
				writer = new PrintWriter(new FileOutputStream(logFile, true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		/**
		 * In the file branch, output happens only when logLevel is exactly L_DBG. There is no
		 * flush, so debug lines can stay buffered until a later info, warn, error or fatal call
		 * flushes, or until close.
		 */
		public synchronized void debug(Object obj) {
			if (isLog4jLog) {
				logger.debug(obj);
			}
			else {
				if (writer == null || logLevel != uaLogLevel.L_DBG) return;
				if ((mode & LOG_FORMAT_DAY_FILE) != 0) {
					remakeDayPrintWriter();
				}				
				writer.println(obj.toString());
			}
		}
		/**
		 * In day mode this returns the dated path, which is why getLogId also compares logPath.
		 */
		public String getName() {
			if (isLog4jLog) {
				return logger.getName();
			}
			
			return logFile.toString();
		}
		/**
		 * Passes when logLevel allows L_INFO; each line is flushed.
		 */
		public synchronized void info(Object obj) {
			if (isLog4jLog) {
				logger.info(obj);
			} else {
				if (writer == null || !logLevel.isAllow(uaLogLevel.L_INFO)) return;
				if ((mode & LOG_FORMAT_DAY_FILE) != 0) {
					remakeDayPrintWriter();
				}				
				writer.println(obj.toString());
				writer.flush();
			}
		}
		/**
		 * Gated by the L_MAJ threshold.
		 */
		public synchronized void error(Object msg) {
			if (isLog4jLog) {
				logger.error(msg);
			} else {
				if (writer == null || !logLevel.isAllow(uaLogLevel.L_MAJ)) return;
				if ((mode & LOG_FORMAT_DAY_FILE) != 0) {
					remakeDayPrintWriter();
				}
				
				writer.println(msg.toString());
				writer.flush();
			}
		}
		/**
		 * In the file branch, a line is written whenever the writer is open; no level check
		 * applies.
		 */
		public synchronized void fatal(Object msg) {
			if (isLog4jLog) {
				logger.fatal(msg);
			} else {
				if (writer == null) return;
				if ((mode & LOG_FORMAT_DAY_FILE) != 0) {
					remakeDayPrintWriter();
				}				
				writer.println(msg.toString());
				writer.flush();
			}
		}
		/**
		 * Exact equality with L_DBG, not isAllow.
		 */
		public boolean isDebugEnabled() {
			if (isLog4jLog) {
				return logger.isDebugEnabled();
			}
			else {
				if (logLevel != uaLogLevel.L_DBG) return false;
				return true;
			}
		}

		/**
		 * logWithFileLineInfo sends both L_WARN and L_MIN here, so file logs apply the L_MIN
		 * threshold to both.
		 */
		public synchronized void warn(Object msg) {
			if (isLog4jLog) {
				logger.warn(msg);
			}
			else {
				if (writer == null || !logLevel.isAllow(uaLogLevel.L_MIN)) return;
				if ((mode & LOG_FORMAT_DAY_FILE) != 0) {
					remakeDayPrintWriter();
				}				
				writer.println(msg.toString());
				writer.flush();
			}
		}
		public boolean isInfoEnabled() {
			if (isLog4jLog) {
				return logger.isInfoEnabled();
			} else {
				if (logLevel.isAllow(uaLogLevel.L_INFO)) return true;
				return false;
			}
		}
		/**
		 * In log4j mode, L_TRC checks the INFO threshold.
		 */
		public boolean isLogEnabled(uaLogLevel level) {
			if (isLog4jLog) {
				switch (level) {
				  case L_DBG:   return logger.isEnabledFor(Priority.DEBUG);
				  case L_INFO:  return logger.isEnabledFor(Priority.INFO);
				  case L_TRC:   return logger.isEnabledFor(Priority.INFO);
				  case L_WARN:  return logger.isEnabledFor(Priority.WARN);
				  case L_MIN:   return logger.isEnabledFor(Priority.WARN);	
				  case L_MAJ:   return logger.isEnabledFor(Priority.ERROR);	
				  case L_CRT:   return logger.isEnabledFor(Priority.FATAL);
				}
				return false;
			}
			else {
				return logLevel.isAllow(level);
			}
		}
		/**
		 * log4j loggers are left alone. A null writer turns later file writes into no-ops, because
		 * each writing branch checks it first.
		 */
		public synchronized void close() {
			if (isLog4jLog==false && writer != null) {
				writer.close();
				writer = null;
			}
		}
	} 
	
	/**
	 * LOG_open(File) fills free slots from 0, so the first file opened that way becomes the main
	 * log; LOG_openNotMainLog starts at 1.
	 */
	private static LogInfo[] logInfo = new LogInfo[MAX_LOG_FILE_PER_PROC];
	/**
	 * SimpleDateFormat is not thread-safe, so makeLogHeader formats with all four formatters while
	 * holding this one's lock.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd");
	private static final SimpleDateFormat dateFormatYear = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * A single "S" prints milliseconds with no padding, so 43 ms appears as 43 and 5 ms as 5.
	 */
	private static final SimpleDateFormat timeFormatMsec = new SimpleDateFormat("HH:mm:ss:S");

	private static final int MAX_IGNORE_CLASS_LIST = 5;
	/**
	 * Class names skipped when finding the caller's file and line. The scan stops at the first
	 * null, so entries must stay contiguous from index 0.
	 */
	private static String[] ignoreClassList = new String[MAX_IGNORE_CLASS_LIST]; 
	
	/**
	 * Used while the target slot is empty. setLogMode and setLogLevel change these only for id 0
	 * when slot 0 is empty.
	 */
	private static uaLogLevel default_logLevel = uaLogLevel.L_DBG;
	private static int default_logMode = LOG_FORMAT_TIME_MSEC
											+ LOG_FORMAT_CATEGORY
											+ LOG_FORMAT_SRCFILEONLY
											+ LOG_FORMAT_DATE;
	private static boolean defaultStdoutChanged;
	
	static {
		ignoreClassList[0] = uaLog.class.getName();
		for (int i=1; i<MAX_IGNORE_CLASS_LIST; i++) {
			ignoreClassList[i] = null;
		}
		defaultStdoutChanged = false;
		
		// Directories named by the config's "...File" entries are created before log4j loads the
		// file, which it then re-checks every 5000 ms. Catching Throwable keeps any failure from
		// stopping class initialisation; it is only printed.
		try {
			String logConf = Environment.dataDir() + "/" + "log4j.properties";
			File logConfFile = new File(logConf);
			if (logConfFile.exists()) {
				mkdirFilePath(logConfFile);
				PropertyConfigurator.configureAndWatch(logConf, 5000);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Printed as "Name.java:42" by toString.
	 */
	static class FileLineInfo {
		String fileName;
		int lineNumber;

		private FileLineInfo(String fileName, int line) {
			this.fileName = fileName;
			this.lineNumber = line;
		}

		public String toString() {
			return fileName + ":" + lineNumber;
		}

		static FileLineInfo getFileLineInfo() {
			Throwable e = new Throwable();

			StackTraceElement[] stack = e.getStackTrace();

			for (int i = 1; i < stack.length; i++) {
				
				boolean ignoreClass = false;
				for (int j=0; j<ignoreClassList.length && ignoreClassList[j] != null; j++) {
					if (stack[i].getClassName().equals(ignoreClassList[j]) == true) {
						ignoreClass = true;
						break;
					}
				}
				if (ignoreClass == false) {
					return new FileLineInfo(stack[i].getFileName(), stack[i].getLineNumber());
				}
			}

			return new FileLineInfo(
				stack[stack.length - 1].getFileName(),
				stack[stack.length - 1].getLineNumber()
			);
		}
	};

	// copies each stdout line into the main log and to the original stdout
	static class MyOutputStream extends OutputStream 
	{
		/**
		 * Holds the characters of the current, unfinished line.
		 */
		StringBuffer buf = new StringBuffer();
		/**
		 * Captures System.out at construction, before any replacement. If that was already a
		 * MyPrintStream, echoing is skipped, so a line is not logged twice.
		 */
		PrintStream savedOut = System.out;
		
		public void write(int b) throws IOException 
		{
			// On newline, the buffered text goes to slot 0 as a debug entry prefixed "STDOUT> ",
			// with no header because LogInfo.debug is called directly. The echo on the saved
			// stream uses println.
			if (b == '\n') {
				if (logInfo[0] != null) logInfo[0].debug("STDOUT> " + buf.toString());
				if (savedOut instanceof MyPrintStream == false) savedOut.println(buf.toString());
				buf.delete(0, buf.length());
			} else {
				buf.append((char)b);
			}
		}
		
		/**
		 * A flush ends the pending partial line: it is logged as its own debug entry and printed
		 * without a newline.
		 */
		public void flush() throws IOException 
		{
			if (logInfo[0] != null) logInfo[0].debug("STDOUT> " + buf.toString());
			if (savedOut instanceof MyPrintStream == false) {
				savedOut.print(buf.toString());
				savedOut.flush();
			}
			buf.delete(0, buf.length());
		}
	}
	
	/**
	 * The instanceof checks in MyOutputStream recognise this type.
	 */
	static class MyPrintStream extends PrintStream
	{
		public MyPrintStream()
		{
			super(new MyOutputStream());
		}
	}
	
	// creates the directories of every "...File" entry in the log4j configuration
	private static void mkdirFilePath(File logConfFile) throws FileNotFoundException
	{
		// Values are expanded by Environment.expandJavaProperty, and entries that come back null
		// are skipped. A read failure propagates to the static block, which catches it.
		ConfigReader reader = new ConfigReader(logConfFile);
		Properties prop = reader.readProperties();
		Enumeration enu = prop.keys();
		while (enu.hasMoreElements()) {
			String key = (String)enu.nextElement();
			if (key.endsWith("File")) {
				String filePath = prop.getProperty(key);
				filePath = Environment.expandJavaProperty(filePath);
				if (filePath != null) {
					PathString path = new PathString(filePath);
					path.makeDirs();
				}
			}
		}
	}

	/**
	 * Returns -1 for an id out of range or an empty slot, and 0 on success. Unlike setLogMode, it
	 * never touches default_logMode.
	 */
	public static int LOG_setLogMode(int index, int vmode) 
	{
		if((index >= MAX_LOG_FILE_PER_PROC) || (index < 0)){
			return -1;
		}
		if (logInfo[index] == null){
			return -1;
		}
		logInfo[index].mode = vmode;
		
		return 0;
	}
	
	public static int LOG_open(File file) 
	{
		// The mode is 0x4000 + 0x2000 + 0x0800 + 0x0100 = 0x6900. That gives headers like "[level]
		// MMdd| HH:mm:ss:S| Foo.java:42| ".
		return LOG_open(file, LOG_FORMAT_CATEGORY + LOG_FORMAT_SRCFILEONLY + LOG_FORMAT_TIME_MSEC + LOG_FORMAT_DATE);
	}
	
	public static int LOG_openNotMainLog(File file) 
	{
		return LOG_openNotMainLog(file, LOG_FORMAT_CATEGORY + LOG_FORMAT_SRCFILEONLY + LOG_FORMAT_TIME_MSEC + LOG_FORMAT_DATE);
	}

	public static int LOG_open(int index, File file) 
	{
		return LOG_open(index, file, LOG_FORMAT_CATEGORY + LOG_FORMAT_SRCFILEONLY + LOG_FORMAT_TIME_MSEC + LOG_FORMAT_DATE);
	}
	
	/**
	 * Creates missing parent directories and closes whatever the slot held before. It returns the
	 * index, or -1 after logging the failure through major, which goes to slot 0 or to stdout. It
	 * does not check whether another slot already has this file.
	 */
	public static synchronized int LOG_open(int index, File file, int mode) 
	{
		if((index >= MAX_LOG_FILE_PER_PROC) || (index < 0)){
			return -1;
		}
		
		PathString path = new PathString(file.toString());
		if (!path.isParentDirExist()) {
			if (!path.makeDirs()) {
				major("can't create dir = " +file.toString());
				return -1;
			}
		}

		try {
			if (logInfo[index] != null) logInfo[index].close();
			logInfo[index] = new LogInfo(file, mode);
		} catch(FileNotFoundException e) {
			major("can't open file = " + file.toString());
			printStackTrace(e);
			logInfo[index] = null;
			return -1;
		}
		
		return index;
	}
	
	/**
	 * An already-open slot with the same name or absolute path is returned unchanged, even if mode
	 * differs. Otherwise the first free slot is used, and -1 means all 100 are taken.
	 */
	public static synchronized int LOG_open(File file, int mode) 
	{
		int index = getLogId(file.toString());
		if (index != -1) return index;
		for (int i = 0; i < MAX_LOG_FILE_PER_PROC; i++) {
			if (logInfo[i] == null) {
				return LOG_open(i, file, mode);
			}
		}

		return -1;
	}
	
	/**
	 * Same as LOG_open(File, int), but slot 0 is never chosen.
	 */
	public static synchronized int LOG_openNotMainLog(File file, int mode) 
	{
		int index = getLogId(file.toString());
		if (index != -1) return index;
		for (int i = 1; i < MAX_LOG_FILE_PER_PROC; i++) {
			if (logInfo[i] == null) {
				return LOG_open(i, file, mode);
			}
		}

		return -1;
	}
	
	public static int LOG_open(String blockName) 
	{
		// The mode is 0x4000 + 0x2000 = 0x6000: category and file name only, no date or time.
		return LOG_open(blockName, LOG_FORMAT_CATEGORY + LOG_FORMAT_SRCFILEONLY);
	}

	/**
	 * LogManager.exists returns null for a logger not already defined by the configuration; that
	 * case prints a notice and returns -1. Parent directories of each FileAppender's file are
	 * created before the slot is filled.
	 */
	public static synchronized int LOG_open(String blockName, int mode) 
	{
		int id = getLogId(blockName);
		if (id != -1) return id;
		
		for (int i = 0; i < MAX_LOG_FILE_PER_PROC; i++) {
			if (logInfo[i] == null) {
				Logger log = LogManager.exists(blockName);
				if (log == null) {
					System.out.println("blockName.. not exists: " + blockName);
					return -1;
				}
				
				Enumeration enu = log.getAllAppenders();
				while (enu.hasMoreElements()) {
					Object elem = enu.nextElement();
					
					if (elem instanceof FileAppender) {
						FileAppender l4jFileAppender = (FileAppender)elem;
						String l4jFileName = l4jFileAppender.getFile();
						if (l4jFileName != null) {	
							PathString path = new PathString(l4jFileName);
							path.makeDirs();
						}
					}
				}
				
				logInfo[i] = new LogInfo(log, mode);
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * id must be in 0..99, or the array access throws. Closing slot 0 sends id-less output back to
	 * stdout.
	 */
	public static  void LOG_close(int id) 
	{
		if (logInfo[id] != null) {
			logInfo[id].close();
		}
		logInfo[id] = null;
	}
	
	/**
	 * Matches the name, or for file slots the absolute base path. So a relative path and its
	 * absolute form find the same slot, and a day-mode slot is found by its base path.
	 */
	public static int getLogId(String name)
	{
		for (int i = 0; i < MAX_LOG_FILE_PER_PROC; i++) {
			if (logInfo[i] == null) continue;
			if (logInfo[i].getName().equals(name)
					|| (!logInfo[i].isLog4jLog && logInfo[i].logPath.equals(new File(name).getAbsolutePath()))) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Fields appear in this order: category, date, time, thread, source. Source info is added only
	 * when debugEnabled is true or the level is CRT, MAJ or MIN, so INFO and WARN lines omit it
	 * unless debug is on. SRCFILE wins over SRCFILEONLY. SRCFILEONLY cuts everything up to the
	 * last '/', so "src/x/b.c:10" becomes "b.c:10". A slash at position 0 is kept because the test
	 * is > 0.
	 */
	private static String makeLogHeader(uaLogLevel level, String fileLineInfo, int mode, boolean debugEnabled) {
		StringBuilder buf = new StringBuilder();
		Date now = new Date();
		if ((mode & LOG_FORMAT_CATEGORY) != 0) {
			buf.append("[").append(level).append("] ");
		}

		synchronized (dateFormat) {
			if ((mode & LOG_FORMAT_DATE) != 0) {
				buf.append(dateFormat.format(now)).append("| ");
			} else if ((mode & LOG_FORMAT_DATE_YEAR) != 0) {
				buf.append(dateFormatYear.format(now)).append("| ");
			}

			if ((mode & LOG_FORMAT_TIME) != 0) {
				buf.append(timeFormat.format(now)).append("| ");
			} else if ((mode & LOG_FORMAT_TIME_MSEC) != 0) {
				buf.append(timeFormatMsec.format(now)).append("| ");
			}
		}

		if ((mode & LOG_FORMAT_THREAD_NAME) != 0) {
			buf.append(Thread.currentThread().getName()).append("| ");
		}

		if (debugEnabled || level == uaLogLevel.L_CRT || level == uaLogLevel.L_MAJ || level == uaLogLevel.L_MIN) {
			if ((mode & LOG_FORMAT_SRCFILE) != 0) {
				if (fileLineInfo != null) {
					buf.append(fileLineInfo).append("| ");
				} else {
					FileLineInfo lineInfo = FileLineInfo.getFileLineInfo();
					buf.append(lineInfo.toString()).append("| ");
				}
			} else if ((mode & LOG_FORMAT_SRCFILEONLY) != 0) {
				if (fileLineInfo != null) {
					int last_slash = fileLineInfo.lastIndexOf('/');

					if (last_slash > 0) {
						fileLineInfo = fileLineInfo.substring(last_slash + 1);
					}
					buf.append(fileLineInfo).append("| ");
				} else {
					FileLineInfo lineInfo = FileLineInfo.getFileLineInfo();
					fileLineInfo = lineInfo.toString();
					int last_slash = fileLineInfo.lastIndexOf('/');

					if (last_slash > 0) {
						fileLineInfo = fileLineInfo.substring(last_slash + 1);
					}
					buf.append(fileLineInfo).append("| ");
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Out-of-range ids are ignored. For id 0 with no open log, only the default mode used for
	 * stdout output changes.
	 */
	public static void setLogMode(int logId, int mode) {
		if(logId<0 || logId>=logInfo.length) return;
		LogInfo log = logInfo[logId];
		if(logId==0 && log==null) {
			//set default log info
			default_logMode = mode;
		}
		
		if (log==null) return;
		log.mode = mode;
	}

	public static void setLogLevel(int logId, uaLogLevel logLevel) {
		if(logId<0 || logId>=logInfo.length) return;
		LogInfo log = logInfo[logId];
		if(logId==0 && log==null) {
			//set default log info
			default_logLevel = logLevel;
		}
		
		if (log==null) return;
		log.logLevel = logLevel;
	}
	
	/**
	 * Any empty slot, not just slot 0, falls back to default_logLevel. DBG and INFO use their
	 * dedicated checks, so a file slot allows DBG only at exactly L_DBG; other levels go through
	 * LogInfo.isLogEnabled.
	 */
	public static boolean isLogEnabled(int logId, uaLogLevel logLevel) {
		if(logId<0 || logId>=logInfo.length) return false;
		
		LogInfo log = logInfo[logId];
		if (log==null) return default_logLevel.isAllow(logLevel);
		
		if (logLevel == uaLogLevel.L_DBG) {
			return log.isDebugEnabled();
		} else if (logLevel == uaLogLevel.L_INFO) {
			return log.isInfoEnabled();
		}
			
		return log.isLogEnabled(logLevel);
	}

	public static void log(uaLogLevel logLevel, String msg, Object ... args){
		if(isLogEnabled(0, logLevel) == false) return;
		logWithFileLineInfo(0, logLevel, null, StringUtil.sprintf(msg, args)); 
	}

	/**
	 * Converts the integer level with uaLogLevel.getLogLevel and passes a ready "file:line"
	 * string, so no stack walk happens.
	 */
	public static void logForC(int logLevelEnum, String file, int line, String msg){ 
		uaLogLevel logLevel = uaLogLevel.getLogLevel(logLevelEnum);
		if(isLogEnabled(0, logLevel) == false) return;
		logWithFileLineInfo(0, logLevel, StringUtil.sprintf("%s:%d", file, line), msg); 
	}
	
	public static void logWithLogId(int logId, uaLogLevel logLevel, String msg, Object ... args){
		if(isLogEnabled(logId, logLevel) == false) return;
		logWithFileLineInfo(logId, logLevel, null, StringUtil.sprintf(msg, args)); 
	}

	public static void logWithFileLineInfof(int logId, uaLogLevel logLevel, String fileLineInfo, String format, Object ... args) 
	{
		if(isLogEnabled(logId, logLevel)==false) return;
		logWithFileLineInfo(logId, logLevel, fileLineInfo, StringUtil.sprintf(format, args));
	}
	
	/**
	 * Single write path for every public method. Levels outside the branches below produce no
	 * output.
	 */
	public static void logWithFileLineInfo(int logId, uaLogLevel logLevel, String fileLineInfo, String msg) 
	{
		if(logId<0 || logId>=logInfo.length) return;
		LogInfo log = logInfo[logId];
		
		if (log == null) {
			// no log opened yet: print to stdout with the default mode
			String header = makeLogHeader(logLevel, fileLineInfo, default_logMode, true);
			// The level check and both prints happen under the System.out lock, so another
			// thread's output cannot fall between header and message.
			synchronized (System.out) {
				if (default_logLevel.isAllow(logLevel) == false) return;
				System.out.print(header);
				System.out.println(msg);
			}
			return;
		}
		
		// TRC always carries source info and is written through info, so file slots filter it with
		// the L_INFO threshold.
		if(logLevel == uaLogLevel.L_TRC){
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, true);
			log.info(header + msg);
		}else if(logLevel == uaLogLevel.L_DBG) {
			// DBG and INFO are rechecked here, because callers of this public method may skip
			// isLogEnabled.
			if (!log.isDebugEnabled()) return;
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, log.isDebugEnabled());
			log.debug(header + msg);
		} else if(logLevel == uaLogLevel.L_INFO) {
			if (!log.isInfoEnabled()) return;
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, log.isDebugEnabled());
			log.info(header + msg);
		} else if(logLevel == uaLogLevel.L_WARN) {
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, log.isDebugEnabled());
			log.warn(header + msg);
		} else if(logLevel == uaLogLevel.L_MIN) {
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, log.isDebugEnabled());
			log.warn(header + msg);
		} else if(logLevel == uaLogLevel.L_MAJ) {
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, log.isDebugEnabled());
			log.error(header + msg);
		} else if(logLevel == uaLogLevel.L_CRT) {
			String header = makeLogHeader(logLevel, fileLineInfo, log.mode, log.isDebugEnabled());
			log.fatal(header + msg);
		}
	}
	
	/**
	 * Main log only; an empty slot 0 falls back to default_logLevel.
	 */
	public static boolean isDebugEnabled() 
	{
		LogInfo log = logInfo[0];
		if (log == null) return default_logLevel.isAllow(uaLogLevel.L_DBG);
		
		return log.isDebugEnabled();
	}
	
	public static boolean isInfoEnabled() 
	{
		LogInfo log = logInfo[0];
		if (log == null) return default_logLevel.isAllow(uaLogLevel.L_INFO);
		
		return log.isInfoEnabled();
	}
	
	/**
	 * object must be non-null, since toString is called on it.
	 */
	public static void debug(Object object) {
		if(isLogEnabled(0, uaLogLevel.L_DBG)) {
			logWithFileLineInfo(0, uaLogLevel.L_DBG, null, object.toString()); 
		}
	}

	public static void debug(String msg, Object ... args){
		debug(0, msg, args);
	}

	public static void debug(int logId, String msg, Object ... args){
		if(isLogEnabled(logId, uaLogLevel.L_DBG)) {
			logWithFileLineInfo(logId, uaLogLevel.L_DBG, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	public static void info(Object object) {
		if(isLogEnabled(0, uaLogLevel.L_INFO)) {
			logWithFileLineInfo(0, uaLogLevel.L_INFO, null, object.toString()); 
		}
	}
	
	public static void info(String format, Object ... args) {
		// info(0, ...) repeats the same slot-0 check.
		if(isInfoEnabled()) {
			info(0, format, args);
		}
	}
	
	public static void info(int logId, String msg, Object ... args){
		if(isLogEnabled(logId, uaLogLevel.L_INFO)) {
			logWithFileLineInfo(logId, uaLogLevel.L_INFO, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	public static void warn(Object object) {
		if(isLogEnabled(0, uaLogLevel.L_WARN)) {
			logWithFileLineInfo(0, uaLogLevel.L_WARN, null, object.toString());
		}
	}

	public static void warn(String format, Object ... args) {
		if(isLogEnabled(0, uaLogLevel.L_WARN)) {
			warn(0, format, args);
		}
	}

	public static void warn(int logId, String msg, Object ... args){
		if(isLogEnabled(logId, uaLogLevel.L_WARN)) {
			logWithFileLineInfo(logId, uaLogLevel.L_WARN, null, StringUtil.sprintf(msg, args)); 
		}
	}

	public static void minor(Object object) {
		if(isLogEnabled(0, uaLogLevel.L_MIN)) {
			logWithFileLineInfo(0, uaLogLevel.L_MIN, null, object.toString());
		}
	}

	public static void minor(String format, Object ... args) {
		if(isLogEnabled(0, uaLogLevel.L_MIN)) {
			minor(0, format, args);
		}
	}

	public static void minor(int logId, String msg, Object ... args){
		if(isLogEnabled(logId, uaLogLevel.L_MIN)) {
			logWithFileLineInfo(logId, uaLogLevel.L_MIN, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	public static void crt(Object object) {
		if(isLogEnabled(0, uaLogLevel.L_CRT)) {
			logWithFileLineInfo(0, uaLogLevel.L_CRT, null, object.toString());
		}
	}

	public static void crt(String msg, Object ... args){ 
		if(isLogEnabled(0, uaLogLevel.L_CRT)) {
			crt(0, msg, args);
		}
	}
	
	public static void crt(int logId, String msg, Object ... args){ 
		if(isLogEnabled(logId, uaLogLevel.L_CRT)) {
			logWithFileLineInfo(logId, uaLogLevel.L_CRT, null, StringUtil.sprintf(msg, args)); 
		}
	}

	public static void major(Object object) {
		if(isLogEnabled(0, uaLogLevel.L_MAJ)) {
			logWithFileLineInfo(0, uaLogLevel.L_MAJ, null, object.toString());
		}
	}

	public static void major(String msg, Object ... args){ 		
		if(isLogEnabled(0, uaLogLevel.L_MAJ)) {
			logWithFileLineInfo(0, uaLogLevel.L_MAJ, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	public static void majorWithLogId(int logId, String msg, Object ... args){ 		
		if(isLogEnabled(logId, uaLogLevel.L_MAJ)) {
			logWithFileLineInfo(logId, uaLogLevel.L_MAJ, null, StringUtil.sprintf(msg, args)); 
		}
	}

	public static void minorWithLogId(int logId, String msg, Object ... args){ 		
		if(isLogEnabled(logId, uaLogLevel.L_MIN)) {
			logWithFileLineInfo(logId, uaLogLevel.L_MIN, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	public static void warnWithLogId(int logId, String msg, Object ... args){ 		
		if(isLogEnabled(logId, uaLogLevel.L_WARN)) {
			logWithFileLineInfo(logId, uaLogLevel.L_WARN, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	public static void debugWithLogId(int logId, String msg, Object ... args){ 		
		if(isLogEnabled(logId, uaLogLevel.L_DBG)) {
			logWithFileLineInfo(logId, uaLogLevel.L_DBG, null, StringUtil.sprintf(msg, args)); 
		}
	}
	
	/**
	 * Logs one MAJ entry per throwable in the cause chain, outermost first, always through the
	 * main log.
	 */
	public static void printStackTrace(Throwable e) 
	{
		StackTraceElement[] traceElement = e.getStackTrace();
		StringBuffer buf = new StringBuffer();
		buf.append(e.toString()).append("\n");
		for (int i = 0; i < traceElement.length; i++) {
			buf.append(traceElement[i].toString()).append("\n");
		}
		
		major(buf.toString());
		
		Throwable cause = e.getCause();
		if (cause != null) printStackTrace(cause);
	}
	
	/**
	 * Logs only the given throwable, not its causes, to the given slot.
	 */
	public static void printStackTrace(int logId, Throwable e) 
	{
		StackTraceElement[] traceElement = e.getStackTrace();
		StringBuffer buf = new StringBuffer();
		buf.append(e.toString()).append("\n");
		for (int i = 0; i < traceElement.length; i++) {
			buf.append(traceElement[i].toString()).append("\n");
		}
		
		majorWithLogId(logId, buf.toString());
	}
	
	/**
	 * Fills the first free entry and does nothing when all 5 are used. Duplicates are not checked,
	 * so adding a class twice takes two entries.
	 */
	public static void ignoreSourceInfo(Class clazz)
	{
		for (int i=0; i<ignoreClassList.length; i++) {
			if (ignoreClassList[i] == null) {
				ignoreClassList[i] = clazz.getName();
				return;
			}
		}
	}
}
