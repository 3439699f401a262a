/*
 * Adds a case-insensitive search to a string ArrayList.
 */
package com.norvilix.ualib.util;

import java.util.ArrayList;

/**
 * 특정 문자열이 있는지 검색하는 api를 추가
 *
 */
public class StringArrayList extends ArrayList<String>
{
	private static final long	serialVersionUID	= 4090173212530263218L;
	
	public boolean containsIgnoreCase(String object)
	{
		// A null argument never matches, while a null element throws.
		for (int i=0;i<size();i++)
			if (get(i).equalsIgnoreCase(object)) return true;
		
		return false;
	}
}
