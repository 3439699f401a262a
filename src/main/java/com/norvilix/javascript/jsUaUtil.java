/*
 * Registers the uaUtil class and stores one instance in the scope under "uaUtil". It also defines
 * six bit-manipulation functions directly on the scope as non-enumerable globals. Each function
 * converts its arguments to long with getLongValue and works on 64-bit values, unlike JavaScript's
 * own bitwise operators, which work on 32 bits.
 */
package com.norvilix.javascript;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class jsUaUtil extends ScriptableObject implements Serializable{
	private static final long serialVersionUID = -5160053639653735361L;

	public String getClassName() {
		return "uaUtil";
	}

	public void jsConstructor() {
	}

	public static void init(ScriptableObject scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		ScriptableObject.defineClass(scope, com.norvilix.javascript.jsUaUtil.class);
		// Requires a Context already entered on this thread, since newObject runs the script
		// constructor.
		Context cx = Context.getCurrentContext();
		Object obj = cx.newObject(scope, "uaUtil");
		ScriptableObject.putProperty(scope,"uaUtil",obj);
		// These names must match the public static methods below, because defineFunctionProperties
		// looks them up by name.
		String functions[] = {
				"uautil_checkBitMask",
				"uautil_addBitMask",
				"uautil_removeBitMask",
				"uautil_LongBitOp_NOT",
				"uautil_LongBitOp_AND",
				"uautil_LongBitOp_OR"
		};
		scope.defineFunctionProperties(functions, com.norvilix.javascript.jsUaUtil.class, ScriptableObject.DONTENUM);
	}

	/**
	 * A Double is truncated toward zero, so 3.9 becomes 3; strings, null and other types give 0.
	 */
	private static long getLongValue(Object args) {
		if (args instanceof Double)
			return (long) ((double)(Double)args);
		else if (args instanceof Long)
			return (Long)args;
		else if (args instanceof Integer) {
			return (long) (int)(Integer)args;
		}
		else return 0;
	}

	public static boolean uautil_checkBitMask(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		long val = getLongValue(args[0]);
		long shift = getLongValue(args[1]);
		// Java uses only the low 6 bits of the shift, so shift 64 acts as 0. Example: val 5 with
		// shift 2 gives 5 & 4 = 4, which is true.
		long ret = val & (1L<<shift);
		if(ret != 0l)
			return true;
		else
			return false;
	}

	public static long uautil_addBitMask(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		long val = getLongValue(args[0]);
		long shift = getLongValue(args[1]);
		// Example: 5 with shift 1 gives 5 | 2 = 7. A missing argument throws
		// ArrayIndexOutOfBoundsException.
		val |= (1L<<shift);
		return val;
	}

	public static long uautil_removeBitMask(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		long val = getLongValue(args[0]);
		long shift = getLongValue(args[1]);
		// Example: 7 with shift 1 gives 7 & ~2 = 5.
		val &= ~(1L<<shift);
		return val;
	}
	public static long uautil_LongBitOp_NOT(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		long operand = getLongValue(args[0]);
		// Example: NOT 0 gives -1. The long result returns to the script as a Number, which holds
		// integers exactly only up to 2^53.
		return ~operand;
	}
	public static long uautil_LongBitOp_AND(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		long operand1 = getLongValue(args[0]);
		long operand2 = getLongValue(args[1]);
		// Example: 6 AND 3 gives 2.
		return operand1 & operand2;
	}
	public static long uautil_LongBitOp_OR(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		long operand1 = getLongValue(args[0]);
		long operand2 = getLongValue(args[1]);
		// Example: 6 OR 3 gives 7.
		return operand1 | operand2;
	}


}
