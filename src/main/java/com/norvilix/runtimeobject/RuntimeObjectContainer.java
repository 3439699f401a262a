/*
 * A runtime object that looks up the dependant objects it holds by object type and unique id.
 */
package com.norvilix.runtimeobject;

public interface RuntimeObjectContainer extends RuntimeObject {

	public DependantRuntimeObject getRuntimeObject(String objectType, long uniqueId);
}
