/*
 * Creates factor pools: either a pool backed by a plain map, or a pool whose values live in a
 * script context, which is newly created or is one the caller supplies and keeps sharing.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.ualib.exceptions.InitializeFailed;

public class FactorValuePoolFactory {
	public static FactorValuePool createHashMapFactorPool() {
		return new HashMapFactorValuePool();
	}
	
	public static JavaContextFactorValuePool createJavaScriptContextFactorPool() throws InitializeFailed {
		return new JavaContextFactorValuePoolImpl(ScriptFramework.newJavaScriptContext());
	}
	public static JavaContextFactorValuePool createJavaScriptContextFactorPool(JavaScriptContext context) {
		return new JavaContextFactorValuePoolImpl(context);
	}
}
