package com.norvilix.runtimeobject;

/**
 * RuntimeObject 생성시 사용할 클래스.
 * <br/>
 * Unique Id만 기본제공
 */
public class AbstractRuntimeObject implements RuntimeObject {

	long uniqueId;
	
	public AbstractRuntimeObject() {
		uniqueId = RuntimeObjectUniqueIdGenerator.generateUniqueId();
	}
	
	@Override
	public long getUniqueId() {
		return uniqueId;
	}
}
