/*
 * Builds a map key from an ordered list of arbitrary parts for both hash and sorted maps. equals
 * and hashCode work part by part, and compareTo orders by the first differing part, falling back
 * to compareMismatched when parts cannot be compared with each other. main puts sample keys into a
 * HashMap and a TreeMap.
 */
package com.norvilix.ualib.util;

import com.norvilix.ualib.syslib.uaLog;

import java.util.HashMap;
import java.util.TreeMap;

public class CompoundKey implements Comparable<CompoundKey>
{
	Object[] objects;
	/**
	 * 사용자가 정의된 object를 그대로 전해야 한다
	 */
	public CompoundKey(Object... objects)
	{
		// A varargs call given an existing Object[] stores that very array, so later changes to it
		// change this key's equality and hash.
		this.objects = objects;
	}
	
	public Object[] getKeys()
	{
		return objects;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A raw Object[] is compared part by part like another key; every part must be non-null,
		// since equals, hashCode and toString call methods on each.
		Object[] other;
		if (obj instanceof Object[])
			other = (Object[])obj;
		else if (obj instanceof CompoundKey)
			other = ((CompoundKey)obj).objects;
		else return false;	
		
		if (other.length != objects.length)	return false;
		
		for (int i=0;i<objects.length;i++)
			if (!objects[i].equals(other[i])) return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int hashCode = 0;
		
		// Summing makes the hash order-insensitive: ("a", 1) and (1, "a") hash alike but are not
		// equal.
		for (Object obj: objects)
			hashCode += obj.hashCode();
		
		return hashCode;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		for (Object obj: objects)
		{
			buf.append(obj.toString()).append(" ");
		}
		return buf.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(CompoundKey obj)
	{
		// Parts are compared in order. At the first non-Comparable or mismatched pair, the result
		// is the length difference when the lengths differ; otherwise unequal parts are ordered
		// by class name, hash code and text.
		Object[] other = obj.objects;
		
		// object 개수가 다를 경우에는 그냥 유일함을 보장하기 위해 개수차이를 이용하도록 한다
		
		for (int i=0;i<objects.length && i<other.length; i++)
			if (objects[i] instanceof Comparable && other[i] instanceof Comparable)
			{
				try
				{
					int compare = ((Comparable<Object>)objects[i]).compareTo(other[i]);
					if (compare == 0) continue;
					return compare;
				}
				catch(ClassCastException e)
				{
					int compare = compareMismatched(objects[i], other[i], objects.length - other.length);
					if (compare == 0) continue;
					return compare;
				}
			}
			else
			{
				int compare = compareMismatched(objects[i], other[i], objects.length - other.length);
				if (compare != 0) return compare;
			}
		
		return objects.length - other.length;
	}
	
	private static int compareMismatched(Object a, Object b, int lengthDiff)
	{
		// Any length difference wins outright; for equal lengths, unequal parts are ordered by
		// class name, then hash code, then text, then identity hash.
		if (lengthDiff != 0 || a.equals(b)) return lengthDiff;
		int c = a.getClass().getName().compareTo(b.getClass().getName());
		if (c != 0) return c;
		c = Integer.compare(a.hashCode(), b.hashCode());
		if (c != 0) return c;
		c = a.toString().compareTo(b.toString());
		return c != 0 ? c : Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
	}
	
	public static void main(String[] args)
	{
		// In the TreeMap, "abcd" against 1 throws ClassCastException and length difference 1 puts
		// key after key2; key3's 2 against "gura" also throws, giving -2 and -1, so key3 comes
		// first and key last.
		CompoundKey key = new CompoundKey("gura", "abcd", 2, 3);
		CompoundKey key2 = new CompoundKey("gura", 1, 3); 
		CompoundKey key3 = new CompoundKey(2, "hello"); 
		HashMap<CompoundKey, Object> map = new HashMap<CompoundKey, Object>();
		
		map.put(key, "genius");
		map.put(key2, 150);
		
		uaLog.info(map.get(key));
		TreeMap<CompoundKey, Object> tree = new TreeMap<CompoundKey, Object>();
		
		tree.put(key, "genius");
		tree.put(key2, 150);
		tree.put(key3, 123);
		
		uaLog.info("first key = " + tree.firstKey());
		uaLog.info("first key = " + tree.lastKey());
	}
}
