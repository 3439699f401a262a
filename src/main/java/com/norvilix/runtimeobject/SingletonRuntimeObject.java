package com.norvilix.runtimeobject;

/**
 * 싱글톤으로 동작할 객체를 위한 Interface. 
 * 
 */
public interface SingletonRuntimeObject extends RuntimeObject {

}
