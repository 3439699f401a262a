/*
 * Two static List helpers: an index setter that grows the list with null padding, and an
 * order-insensitive content comparison.
 */
package com.norvilix.ualib.util;

import java.util.Iterator;
import java.util.List;

public class ListUtil
{
	public static <T> void set(List<T> list, int idx, T value)
	{
		// idx 3 on a list of size 1 adds nulls at 1 and 2, then the value at 3.
		if (idx > list.size())
		{
			while (idx > list.size()) list.add(null);
			list.add(value);
		}
		else if (idx == list.size())
			list.add(value);
		else
			list.set(idx, value);
	}

	public static <T> boolean isSameSet(List<T> a, List<T> b)
	{
		if (a == null)
		{
			if (b != null) return false;
			
			return true;
		}
		else if (a != null && b == null)
		{
			return false;
		}
		
		// Equal sizes plus mutual containment ignore counts: [a, a, b] and [a, b, b] match.
		if (a.size() != b.size()) return false;
		
		Iterator<T> itr = a.iterator();
		while (itr.hasNext())
			if (!b.contains(itr.next()))
				return false;
		
		itr = b.iterator();
		while (itr.hasNext())
			if (!a.contains(itr.next()))
				return false;
		
		return true;
	}
}
