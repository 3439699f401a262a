/*
 * Exposes logging to scripts run by the Rhino engine: init registers a global LOG_open function,
 * defines the jsLog class and stores one instance in the scope as "uaLog", so scripts call
 * uaLog.info, uaLog.major and the like. Each level method first parses its arguments with
 * getLogArgument. A numeric log id sends the message to uaLog; without one it goes to Trace, with
 * srcGen supplying the script file and line at the moment of the call. A Throwable passed in the
 * format position is printed as a stack trace instead, and a WrappedException also has its inner
 * exception printed.
 */
package com.norvilix.javascript;

import com.norvilix.trace.Trace;
import com.norvilix.ualib.syslib.SourceInfoGenerator;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.syslib.uaLogLevel;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GuraContext;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

public class jsLog extends ScriptableObject implements Serializable 
{
	private static final long serialVersionUID = -1532079961660533453L;
	/**
	 * Parsed call arguments; logId keeps -1 when no id was given, and formatStr stays null only
	 * for an empty argument list.
	 */
	static class logArgument
	{
		int logId=-1;
		Object formatStr=null;
		Object[] arr=null;
	};
	
	/**
	 * Shared by every Trace call below and evaluated on each call, so the reported position is
	 * that of the script line doing the logging; it returns "file:line".
	 */
	static SourceInfoGenerator srcGen=new SourceInfoGenerator()
	{
		@Override
		public String getSourceInfo() 
		{
			// the first stack frame that is not a Java file is taken as the script position
			RuntimeException e = new RuntimeException();
			// A fresh exception's stack trace captures the current Java call chain; frames with no
			// file name are skipped.
			StackTraceElement[] stack = e.getStackTrace();
			for(int i=0;i<stack.length;++i)
			{
				if(stack[i]!=null && stack[i].getFileName()!=null && 
						stack[i].getFileName().endsWith("java")==false)
					return StringUtil.sprintf("%s:%s",stack[i].getFileName(),stack[i].getLineNumber());
			}
			// Reached only when every frame is a .java file; GuraContext writes the line number
			// into lineno[0] and returns the source name.
			int[] lineno=new int[1];
			String source=GuraContext.getSourcePositionFromStack(lineno);
			return StringUtil.sprintf("%s:%s",source,lineno[0]);
		}
	};
	
	/**
	 * defineClass needs a public no-argument constructor to build the prototype instance.
	 */
	public jsLog()
	{

	}
	
	public void jsConstructor()
	{
		
	}

	/**
	 * Must match the name used by newObject in init, or the lookup of the constructor fails.
	 */
	@Override  
	public String getClassName()  
	{  
		return "jsLog";  
	}
	
	/**
	 * Needs a Context already entered on this thread, because it fetches the current Context to
	 * create the uaLog instance.
	 */
	public static void init(ScriptableObject scope)
    throws
            IllegalAccessException,
            InstantiationException,
            InvocationTargetException
	{
		// LOG_open becomes a global function on the scope rather than a method of uaLog; DONTENUM
		// keeps it out of for-in loops.
		String[] functions = {"LOG_open"};
		scope.defineFunctionProperties(functions, jsLog.class,ScriptableObject.DONTENUM);
		// The jsFunction_ methods become prototype methods without the prefix, so scripts call
		// uaLog.info, uaLog.crt, uaLog.setLogLevel and so on.
		ScriptableObject.defineClass(scope,jsLog.class);
		Context cx = Context.getCurrentContext();
		Object obj=cx.newObject(scope,"jsLog");
		ScriptableObject.putProperty(scope,"uaLog",obj);
	}
	
	/**
	 * Same frame search as srcGen, as a static method returning "file:line".
	 */
	public static String getSourceInfo()
	{
		RuntimeException e = new RuntimeException();
		StackTraceElement[] stack = e.getStackTrace();
		for(int i=0;i<stack.length;++i)
		{
			if(stack[i]!=null && stack[i].getFileName()!=null && 
					stack[i].getFileName().endsWith("java")==false)
				return StringUtil.sprintf("%s:%s",stack[i].getFileName(),stack[i].getLineNumber());
		}
		int[] lineno=new int[1];
		String source=GuraContext.getSourcePositionFromStack(lineno);
		return StringUtil.sprintf("%s:%s",source,lineno[0]);
	}
	
	// a leading number is taken as the log id, the next argument as the format
	public static logArgument getLogArgument(Object[] args)
	{	
		// No arguments give an empty result with no format. A lone number is the format, not an
		// id, so info(5) traces "5". info(5, "n=%s", x) logs to id 5 with arr [x]. Otherwise logId
		// stays -1, which callers read as "use Trace".
		logArgument ret=new logArgument();
		if(args.length==0)
			return ret;
		// The id form needs at least two arguments, so info(5) falls to the else branch.
		if(args.length>1 && args[0] instanceof Number)
		{
			ret.logId=((Number)args[0]).intValue();
			ret.formatStr=args[1];
			// For info(5, "x") this is an empty array, giving a message with no parameters.
			ret.arr=new Object[args.length-2];
			for(int i=2;i<args.length;++i)
			{
				// Java objects are unwrapped so the formatter gets the object itself; script
				// objects are turned into strings by ScriptFramework.objectToString.
				if(args[i] instanceof Wrapper)
					ret.arr[i-2]=((Wrapper)args[i]).unwrap();
				else
					ret.arr[i-2]=args[i];
				if(ret.arr[i-2] instanceof Scriptable)
					ret.arr[i-2]=ScriptFramework.objectToString((Scriptable)ret.arr[i-2]);
			}
		}
		else
		{
			ret.arr=new Object[args.length-1];
			for(int i=1;i<args.length;++i)
			{
				if(args[i] instanceof Wrapper)
					ret.arr[i-1]=((Wrapper)args[i]).unwrap();
				else
					ret.arr[i-1]=args[i];
				if(ret.arr[i-1] instanceof Scriptable)
					ret.arr[i-1]=ScriptFramework.objectToString((Scriptable)ret.arr[i-1]);
			}
			ret.formatStr=args[0];
		}
		// Unwrapping the format too lets a Java exception passed from a script reach the Throwable
		// checks in major, minor, debug and crt.
		if(ret.formatStr instanceof Wrapper)
			ret.formatStr=((Wrapper)ret.formatStr).unwrap();
		if(ret.formatStr instanceof Scriptable)
			ret.formatStr=ScriptFramework.objectToString((Scriptable)ret.formatStr);
		return ret;			
	}
	
	public static void jsFunction_info(Context cx, Scriptable thisObj,  
            Object[] args, Function funObj)  
	{
		// An empty call leaves formatStr null and logId -1, so nothing is logged.
		logArgument arg=getLogArgument(args);
		if(arg.logId!=-1)
			uaLog.info(arg.logId,arg.formatStr.toString(),arg.arr);
		else
		{
			if(arg.formatStr!=null)
				Trace.info(srcGen,arg.formatStr.toString(),arg.arr);

		}
	}
	
	/**
	 * With a log id, trace messages are written through uaLog.info, since uaLog is given no trace
	 * level here.
	 */
	public static void jsFunction_trace(Context cx, Scriptable thisObj,
			         Object[] args, Function funObj)  
	{
		logArgument arg=getLogArgument(args);
		if(arg.logId!=-1)
			uaLog.info(arg.logId,arg.formatStr.toString(),arg.arr);
		else
		{
			if(arg.formatStr!=null)
				Trace.trace(srcGen,arg.formatStr.toString(),arg.arr);

		}
	}
	
	/**
	 * Throwable and plain messages take separate paths; minor, debug and crt follow the same
	 * layout with their own level calls.
	 */
	public static void jsFunction_major(Context cx, Scriptable thisObj,  
            Object[] args, Function funObj)  
	{
		logArgument arg=getLogArgument(args);
		if(arg.logId!=-1)
		{
			if(arg.formatStr instanceof Throwable)
			{
				uaLog.printStackTrace(arg.logId, (Throwable)arg.formatStr);
				if(arg.formatStr instanceof WrappedException)
				{
					// The inner exception is printed through the call without a log id.
					uaLog.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
				}					
			}
			else
				uaLog.majorWithLogId(arg.logId,arg.formatStr.toString(),arg.arr);
		}
		else
		{
			if(arg.formatStr!=null)
			{
				if(arg.formatStr instanceof Throwable)
				{
					Trace.printStackTrace((Throwable)arg.formatStr);
					if(arg.formatStr instanceof WrappedException)
					{
						Trace.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
					}					
				}						
				else
					Trace.major(srcGen,arg.formatStr.toString(),arg.arr);
			}
		}
	}
	
	public static void jsFunction_minor(Context cx, Scriptable thisObj,   
            Object[] args, Function funObj)  
	{
		logArgument arg=getLogArgument(args);
		if(arg.logId!=-1)
		{
			if(arg.formatStr instanceof Throwable)
			{
				uaLog.printStackTrace(arg.logId, (Throwable)arg.formatStr);
				if(arg.formatStr instanceof WrappedException)
				{
					uaLog.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
				}					
			}
			else
				uaLog.minorWithLogId(arg.logId,arg.formatStr.toString(),arg.arr);
		}
		else
		{
			if(arg.formatStr!=null)
			{
				if(arg.formatStr instanceof Throwable)
				{
					Trace.printStackTrace((Throwable)arg.formatStr);
					if(arg.formatStr instanceof WrappedException)
					{
						Trace.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
					}					
				}						
				else
					Trace.minor(srcGen,arg.formatStr.toString(),arg.arr);
			}
		}
	}
	
	public static void jsFunction_debug(Context cx, Scriptable thisObj,  
            Object[] args, Function funObj)  
	{
		logArgument arg=getLogArgument(args);
		if(arg.logId!=-1)
		{
			if(arg.formatStr instanceof Throwable)
			{
				uaLog.printStackTrace(arg.logId, (Throwable)arg.formatStr);
				if(arg.formatStr instanceof WrappedException)
				{
					uaLog.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
				}					
			}
			else
				uaLog.debugWithLogId(arg.logId,arg.formatStr.toString(),arg.arr);
		}
		else
		{
			if(arg.formatStr!=null)
			{
				if(arg.formatStr instanceof Throwable)
				{
					Trace.printStackTrace((Throwable)arg.formatStr);
					if(arg.formatStr instanceof WrappedException)
					{
						Trace.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
					}					
				}						
				else
					Trace.debug(srcGen,arg.formatStr.toString(),arg.arr);
			}
		}
	}
	
	/**
	 * Two numbers mean (id, mode); one number is a mode for log 0; any other shape returns without
	 * change. setLogFormat(3, 1) calls setLogMode(3, 1); setLogFormat(1) calls setLogMode(0, 1).
	 */
	public static void jsFunction_setLogFormat(Context cx, Scriptable thisObj,   
            Object[] args, Function funObj)
	{
		int logId=0;       
		int logMode=-1;
		if(args.length>=2 && args[0] instanceof Number && args[1] instanceof Number) 
		{  	
			logId=((Number)args[0]).intValue();
			logMode=((Number)args[1]).intValue();
		}
		else if(args.length==1 && args[0] instanceof Number)
			logMode=((Number)args[0]).intValue();
		else
			return;
		uaLog.setLogMode(logId, logMode);
	}
	
	
	
	/**
	 * A first argument that is not a number with more arguments following returns without change;
	 * a single argument of any type is taken as the level text for log 0.
	 */
	public static void jsFunction_setLogLevel(Context cx, Scriptable thisObj,   
            Object[] args, Function funObj)
	{
		int logId=0;
		String logLevel=null;
		if(args.length>1 && args[0] instanceof Number) 
		{  	
			logId=((Number)args[0]).intValue();
			logLevel=args[1].toString();
		}
		else if(args.length==1)
		{
			logLevel=args[0].toString();
		}
		else
			return;
		
		// The text is tried against debug, info, minor and major in that order; text matching none
		// of them sets the critical level.
		if(uaLogLevel.L_DBG.isSameLogLevel(logLevel))
			uaLog.setLogLevel(logId, uaLogLevel.L_DBG);
		else if(uaLogLevel.L_INFO.isSameLogLevel(logLevel))
			uaLog.setLogLevel(logId, uaLogLevel.L_INFO);
		else if(uaLogLevel.L_MIN.isSameLogLevel(logLevel))
			uaLog.setLogLevel(logId, uaLogLevel.L_MIN);
		else if(uaLogLevel.L_MAJ.isSameLogLevel(logLevel))
			uaLog.setLogLevel(logId, uaLogLevel.L_MAJ);
		else 
			uaLog.setLogLevel(logId, uaLogLevel.L_CRT);
			
	}
	
	public static void jsFunction_crt(Context cx, Scriptable thisObj,   
            Object[] args, Function funObj)  
	{	
		logArgument arg=getLogArgument(args);
		if(arg.logId!=-1)
		{
			if(arg.formatStr instanceof Throwable)
			{
				uaLog.printStackTrace(arg.logId, (Throwable)arg.formatStr);
				if(arg.formatStr instanceof WrappedException)
				{
					uaLog.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
				}					
			}
			else
				uaLog.crt(arg.logId,arg.formatStr.toString(),arg.arr);
		}
		else
		{
			if(arg.formatStr!=null)
			{
				if(arg.formatStr instanceof Throwable)
				{
					Trace.printStackTrace((Throwable)arg.formatStr);
					if(arg.formatStr instanceof WrappedException)
					{
						Trace.printStackTrace(((WrappedException)arg.formatStr).getWrappedException());
					}					
				}						
				else
					Trace.crt(srcGen,arg.formatStr.toString(),arg.arr);
			}
		}
	}
	
	/**
	 * Chooses the uaLog.LOG_open overload by argument count and types: (id, path, number), (id,
	 * path), (path string, number) or (path); any other shape returns -1 without opening anything.
	 */
	public static int LOG_open(Context cx, Scriptable thisObj,  
            Object[] args, Function funObj)  
	{
		if(args.length==3)
		{
			if(args[0] instanceof Number && args[2] instanceof Number)
			{
				return uaLog.LOG_open(((Number)args[0]).intValue(), new File(args[1].toString()), ((Number)args[2]).intValue());
			}			
		}
		else if(args.length==2)
		{
			if(args[0] instanceof Number)
			{
				return uaLog.LOG_open(((Number)args[0]).intValue(), new File(args[1].toString()));
			}
			else if(args[0] instanceof String && args[1] instanceof Number)
			{
				return uaLog.LOG_open(new File(args[0].toString()), ((Number)args[1]).intValue());
			}
		}
		else if(args.length==1)
		{
			return uaLog.LOG_open(new File(args[0].toString()));
		}
		
		return -1;
	}
	
}
