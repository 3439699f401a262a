/*
 * A factor pool whose values are variables of an exposed script context.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.javascript.JavaScriptContext;

public interface JavaContextFactorValuePool  extends FactorValuePool {
	JavaScriptContext getJavaScriptContext();
}
