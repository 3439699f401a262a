package com.norvilix.runtimeobject;

/**
 * Container에 포함되는 객체를 위한 Interface
 * <br/>
 * 해당 객체가 가진 Unique Id외에도 포함되어 있는 Container의 UniqueId를 유지함.
 * 
 */
public interface DependantRuntimeObject {

	/**
	 * 현재 객체가 포함되어 있는 Container 객체의 UniqueId를 반환함.
	 */
	public long getContainerUniqueId();
	
	/**
	 * 객체 타입 구분을 위한 값.
	 */
	public String getObjectType();
	
	/**
	 * 현재 객체의 UniqueId를 반환함.
	 */
	public long getUniqueId();
}
