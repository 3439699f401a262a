/*
 * A runtime object whose name, together with its class name, keys it in RuntimeObjectPool.
 */
package com.norvilix.runtimeobject;

public interface UniqueRuntimeObjectByName extends RuntimeObject {
	public String getRuntimeObjectName();
}
