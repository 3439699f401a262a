package com.norvilix.runtimeobject;

/**
 * RecoverableRuntimeObject에 대한 기본 구현.
 * <br/>
 * uniqueId만 기본제공 함.
 */
public abstract class AbstractRecoverableRuntimeObject implements RecoverableRuntimeObject {

	long uniqueId;
	
	public AbstractRecoverableRuntimeObject() {
		uniqueId = RuntimeObjectUniqueIdGenerator.generateUniqueId();
	}
	
	@Override
	public long getUniqueId() {
		return uniqueId;
	}
}
