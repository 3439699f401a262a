package com.norvilix.runtimeobject;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RuntimeObject들이 사용할 Unique Id 생성을 위한 클래스.
 * 
 */
public class RuntimeObjectUniqueIdGenerator {

	// Unique Id 생성을 위한 AtomicLong. 
	static AtomicLong uniqueIdGenerator = new AtomicLong(new Random().nextLong());
	
	/**
	 * 고유값을 발생시키기 위하여 uniqueIdGenerator의 값을 1씩 증가시켜서 반환.
	 */
	public static long generateUniqueId()
	{
		return uniqueIdGenerator.incrementAndGet();
	}
}
