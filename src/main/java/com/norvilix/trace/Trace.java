/*
 * Routes log calls through a per-thread trace context. Each thread may attach an OpenedTrace.
 * Every level method then writes the message, prefixed with "[label] ", to that trace's own log
 * file when the file is open and its level allows it, and also to the main log with id 0. The text
 * is formatted once and reused for both writes. trace, debug and info exit early when the thread
 * has no trace and the level is disabled globally, and drop the main-log copy when the level is
 * disabled and the attached trace is off; warn, minor, major and crt always reach the main log.
 */
package com.norvilix.trace;

import com.norvilix.ualib.syslib.SourceInfoGenerator;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.syslib.uaLogLevel;
import com.norvilix.utms.uTMS_Util.StringUtil;

public class Trace {
    
    /**
     * One OpenedTrace per thread, set through setTraceInstance; null means plain logging with no
     * label and no extra file.
     */
    private static ThreadLocal<OpenedTrace> traceData = new ThreadLocal<>();
    
    
    static {
    	// Done once at class load, so the registration is in place before any method here logs.
    	uaLog.ignoreSourceInfo(Trace.class);
    }
	
	public Trace() {
	}
	
	/**
	 * The trace file is checked against L_TRC, but both writes use level L_INFO, with source info
	 * supplied by srcGen.
	 */
	public static void trace(SourceInfoGenerator srcGen, String format, Object... args) {
	    OpenedTrace data = traceData.get();
	
	    // With no thread trace and info disabled, neither target would take the message, so
	    // formatting is skipped entirely.
	    if (data == null && !uaLog.isInfoEnabled()) {
	    	return;
	    }

		String log = null;
	    // logId becomes non-zero only through openTraceFile, which needs the constructor that also
	    // sets logLevel, so logLevel is set by the time it is read here.
	    if (data != null && data.logId != 0) {
	    	if (data.logLevel.isAllow(uaLogLevel.L_TRC)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				// With label S1 and message "x=3", the trace file receives "[S1] x=3".
				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_INFO, srcGen.getSourceInfo(), log);
	    	}
	    }
	    
	    // do not print at all in case of both uaLog.isInfoEnabled() && data.on is set as false.
	    if (!uaLog.isInfoEnabled() && data !=null  && !data.on) {
	    	// Example: info disabled globally and a trace attached but off, so the message stops
	    	// here; if the trace is on, it still reaches the main log even with info disabled.
	    	return;
	    }

		// log is still null when the trace file was skipped, so it is formatted here; with no
		// thread trace it carries no label.
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}
	
	    // Id 0 selects the main log.
	    uaLog.logWithFileLineInfo(0, uaLogLevel.L_INFO, srcGen.getSourceInfo(), log);
	}

	/**
	 * Same flow as the srcGen variant, but uses uaLog.info with and without a log id and passes no
	 * source info.
	 */
	public static void trace(String format, Object... args) {
		OpenedTrace data = traceData.get();
		
		if (data == null && !uaLog.isInfoEnabled()) {
			return;
		}

		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_TRC)) {
				if (data != null)
					log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args)); 
				else
					log = StringUtil.sprintf(format, args);

				uaLog.info(data.logId, "%s", log); 
			}
		}
 
		// do not print at all in case of both uaLog.isInfoEnabled() && data.on is set as
		// false.
		if (!uaLog.isInfoEnabled() && data != null && !data.on) {
			return;
		}

		if (log == null) {
			if (data != null)
				log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else
				log = StringUtil.sprintf(format, args);
		}

		uaLog.info("%s", log);
	}
	
	/**
	 * Same flow as trace, with L_DBG used both for the file check and the written level, and
	 * isDebugEnabled governing the early exit and the main-log copy.
	 */
	public static void debug(SourceInfoGenerator srcGen, String format, Object... args) {
		OpenedTrace data = traceData.get();
		
		if (data == null && !uaLog.isDebugEnabled()) {
			return;
		}

		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_DBG)) {
				if (data != null)
					log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args)); 
				else
					log = StringUtil.sprintf(format, args);
				
				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_DBG, srcGen.getSourceInfo(), log);
			}
		}

		// do not print at all in case of both uaLog.isDebugEnabled() && data.on is set as
		// false.
		if (!uaLog.isDebugEnabled() && data != null && !data.on) {
			return;
		}

		if (log == null) {
			if (data != null)
				log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else
				log = StringUtil.sprintf(format, args);
		}
		
		uaLog.logWithFileLineInfo(0, uaLogLevel.L_DBG, srcGen.getSourceInfo(), log);
	}

	/**
	 * Same flow as the srcGen variant, writing through uaLog.debug.
	 */
	public static void debug(String format, Object... args) {
		OpenedTrace data = traceData.get();
	
	    if (data == null && !uaLog.isDebugEnabled()) {
	    	return;
	    }
	    
	    
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_DBG)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.debug(data.logId, "%s", log);
			}
	    }
	    
	    // do not print at all in case of both uaLog.isDebugEnabled() && data.on is set as false.
	    if (!uaLog.isDebugEnabled() && data !=null  && !data.on) {
	    	return;
	    }
	    
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}
	    
		uaLog.debug("%s", log);
	}

	/**
	 * No early exit and no check of the trace's on flag: the warning always goes to the main log,
	 * and also to the trace file when it is open and allows L_WARN.
	 */
	public static void warn(SourceInfoGenerator srcGen, String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_WARN)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_WARN, srcGen.getSourceInfo(), log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}

		uaLog.logWithFileLineInfo(0, uaLogLevel.L_WARN, srcGen.getSourceInfo(), log);
	}

	/**
	 * Same flow as the srcGen variant, using warnWithLogId for the trace file and warn for the
	 * main log.
	 */
	public static void warn(String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_WARN)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.warnWithLogId(data.logId, "%s", log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}
		
		uaLog.warn("%s", log);
	}

	/**
	 * Same flow as warn, at L_MIN.
	 */
	public static void minor(SourceInfoGenerator srcGen, String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_MIN)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_MIN, srcGen.getSourceInfo(), log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}

		uaLog.logWithFileLineInfo(0, uaLogLevel.L_MIN, srcGen.getSourceInfo(), log);
	}

	/**
	 * Same flow as the srcGen variant, using minorWithLogId for the trace file.
	 */
	public static void minor(String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_MIN)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.minorWithLogId(data.logId, "%s", log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}
		
		uaLog.minor("%s", log);
	}

	/**
	 * Same flow as warn, at L_MAJ.
	 */
	public static void major(SourceInfoGenerator srcGen, String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_MAJ)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_MAJ, srcGen.getSourceInfo(), log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}

		uaLog.logWithFileLineInfo(0, uaLogLevel.L_MAJ, srcGen.getSourceInfo(), log);
	}

	/**
	 * Same flow as the srcGen variant, using majorWithLogId for the trace file.
	 */
	public static void major(String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_MAJ)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.majorWithLogId(data.logId, "%s", log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}
		
		uaLog.major("%s", log);
	}

	/**
	 * Same flow as warn, at L_CRT.
	 */
	public static void crt(SourceInfoGenerator srcGen, String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_CRT)) {
				if ( data != null )
					log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
				else 
					log = StringUtil.sprintf( format, args );
					
				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_CRT, srcGen.getSourceInfo(), log);
			}
	    }
		
		if ( log == null ) {
			if ( data != null )
				log = StringUtil.sprintf( "[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else 
				log = StringUtil.sprintf( format, args );
		}

		uaLog.logWithFileLineInfo(0, uaLogLevel.L_CRT, srcGen.getSourceInfo(), log);
	}

	/**
	 * Formats before any check because the main log needs the text in every case; the trace file
	 * gets the same text only when it is open and allows L_CRT.
	 */
	public static void crt(String format, Object... args) {
		OpenedTrace data = traceData.get();
		String log;
		if (data != null)
            log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
		else 
			log = StringUtil.sprintf(format, args);
		if ( data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_CRT))
				uaLog.crt(data.logId, "%s", log);
		}
		uaLog.crt("%s", log);
	}

	/**
	 * Same flow as trace, but the trace file is tested against L_INFO instead of L_TRC.
	 */
	public static void info(SourceInfoGenerator srcGen, String format, Object... args) {
		OpenedTrace data = traceData.get();

		if (data == null && !uaLog.isInfoEnabled()) {
			return;
		}

		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_INFO)) {
				if (data != null)
					log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args)); // to file
				else
					log = StringUtil.sprintf(format, args);

				uaLog.logWithFileLineInfo(data.logId, uaLogLevel.L_INFO, srcGen.getSourceInfo(), log);
			}
		}

		// do not print at all in case of both uaLog.isInfoEnabled() && data.on is set as
		// false.
		if (!uaLog.isInfoEnabled() && data != null && !data.on) {
			return;
		}

		if (log == null) {
			if (data != null)
				log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else
				log = StringUtil.sprintf(format, args);
		}

		uaLog.logWithFileLineInfo(0, uaLogLevel.L_INFO, srcGen.getSourceInfo(), log);
	}

	/**
	 * Same flow as the srcGen variant, writing through uaLog.info with and without the log id.
	 */
	public static void info(String format, Object... args) {
		OpenedTrace data = traceData.get();

		if (data == null && !uaLog.isInfoEnabled()) {
			return;
		}

		String log = null;
		if (data != null && data.logId != 0) {
			if (data.logLevel.isAllow(uaLogLevel.L_INFO)) {
				if (data != null)
					log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args)); // to file
				else
					log = StringUtil.sprintf(format, args);

				uaLog.info(data.logId, "%s", log);
			}
		}

		// do not print at all in case of both uaLog.isInfoEnabled() && data.on is set as
		// false.
		if (!uaLog.isInfoEnabled() && data != null && !data.on) {
			return;
		}

		if (log == null) {
			if (data != null)
				log = StringUtil.sprintf("[%s] %s", data.trace_info, StringUtil.sprintf(format, args));
			else
				log = StringUtil.sprintf(format, args);
		}

		uaLog.info("%s", log);
	}

	/**
	 * No level is checked: the stack trace goes to the thread's trace file when one is open, then
	 * always to the main log.
	 */
	public static void printStackTrace(java.lang.Throwable e) {
		OpenedTrace data = traceData.get();
		if (data != null && data.logId != 0) {
			uaLog.printStackTrace(data.logId, e);
		}
		uaLog.printStackTrace(e);
	}

    /**
     * Set the {@linkplain OpenedTrace} of the current thread in a thread local variable.
     * @param trace_instance  instance of {@linkplain OpenedTrace}, or null to detach
     * 
     */
    public static void setTraceInstance(OpenedTrace trace_instance) {
        // The value stays attached to this thread until replaced or set to null, so every later
        // Trace call on the thread uses it.
        traceData.set(trace_instance);
    }
    
    /**
     * Get the {@linkplain OpenedTrace} of the current thread from the thread local variable.
     * @return instance of {@linkplain OpenedTrace}, or null if none is set
     * 
     */
    public static OpenedTrace getTraceInstance() {
        return traceData.get();
    }
    
    /**
     * True whenever a trace is attached to this thread, even if its file was never opened or is
     * already closed.
     */
    public static boolean isTraceEnabled() {
        if(traceData.get() !=null) {
            return true;
        }
        return false;
    }

}
