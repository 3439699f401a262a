/*
 * Callback that takes a scope object and returns the prepared global object.
 */
package com.norvilix.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * Initializes a global object.
 */

public interface JSGlobalObjectInitiator {
	public ScriptableObject initGlobalObject(ScriptableObject scope);
}
