package com.norvilix.dbif;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * ThreadLocal을 확장하여 각각의 Thread가 소유한 instance 리스트를 보유하여 반복
 * 할 수 있는 ThreadLocal을 만든다.
 */
class IterableThreadLocal<T> extends ThreadLocal<T> implements Iterable<T>
{
	/**
	 * Entries are removed only when a thread sets null, so each thread's last non-null value stays
	 * reachable through this map.
	 */
	private final ConcurrentMap<Thread, T> map=new ConcurrentHashMap<Thread, T>();

	public IterableThreadLocal() { }

	@Override
	public T get()
	{
		T val=super.get();
		// A null value, e.g. from a default initialValue, is not listed.
		if(val!=null)
		{
			map.put(Thread.currentThread(), val);
		}
		return val;
	}
	
	@Override
	public void set(T value)
	{
		if(value==null)
		{
			map.remove(Thread.currentThread());
		}
		else
		{
			map.put(Thread.currentThread(), value);
		}
		super.set(value);
	}
	
	@Override
	public Iterator<T> iterator()
	{
		return map.values().iterator();
	}
}
