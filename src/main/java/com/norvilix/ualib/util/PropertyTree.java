/*
 * Keeps a tree in which each node may hold a value and any number of children per key, held in
 * insertion order in one list per key. newPropertyTree and set both append children rather than
 * replace them, get and iterator look children up by key and position, and toString renders the
 * tree recursively with tab indentation.
 */
package com.norvilix.ualib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 각 노드가 value를 가질 수 있고, 같은 key로 여러 개의 하위 PropertyTree를 가질 수 있는 트리
 */

public class PropertyTree<K,V>
{
	K key;
	V value;
	/**
	 * A key only appears together with its first child, so no list here is empty.
	 */
	Map<K, List<PropertyTree<K, V>>> map = new HashMap<>();
	
	private PropertyTree(K key)
	{
		this.key = key;
	}
	
	public PropertyTree()
	{
		
	}
	
	public PropertyTree<K, V> newPropertyTree(K key)
	{
		PropertyTree<K, V> tree = new PropertyTree<>(key);
		List<PropertyTree<K, V>> list;
		if (map.containsKey(key))
			list = map.get(key);
		else
		{
			list = newList();
			map.put(key, list);
		}
		list.add(tree);
		return tree;
	}
	
	/**
	 * keySet, values and entrySet return live views of the map itself, so changes made through
	 * them alter this tree.
	 */
	public Set<K> keySet()
	{
		return map.keySet();
	}
	
	public Collection<List<PropertyTree<K, V>>> values()
	{
		return map.values();
	}
	public Set<Map.Entry<K, List<PropertyTree<K, V>>>> entrySet()
	{
		return map.entrySet();
	}

	/**
	 * Counts distinct keys, not children; size(k) counts the children under one key.
	 */
	public int size()
	{
		return map.size();
	}
	
	public int size(K k)
	{
		if (map.containsKey(k))
			return map.get(k).size();
		return 0;
	}
	
	public Iterator<PropertyTree<K, V>> iterator(K k)
	{
		if (map.containsKey(k))
			return map.get(k).iterator();
		else
			return new Iterator<PropertyTree<K,V>>() {
				@Override public boolean hasNext() {return false;}
				// For a missing key the iterator is empty, and next() returns null instead of
				// throwing.
				@Override public PropertyTree<K, V> next() {return null;}
				@Override public void remove() {throw new UnsupportedOperationException("not implemented"); }
			};
	}
	
	public PropertyTree<K, V> get(K k)
	{
		return get(k, 0);
	}
	
	public PropertyTree<K,V> get(K k, int index)
	{
		if (map.containsKey(k))
		{
			List<PropertyTree<K, V>> list = map.get(k);
			// Returns null for a missing key or an index past the end; a negative index makes
			// list.get throw.
			if (list.size() > index)
				return list.get(index);
		}
		return null;
	}
	
	public V getValue()
	{
		return value;
	}
	
	public PropertyTree<K,V> setValue(V v)
	{
		this.value = v;
		return this;
	}
	
	/**
	 * Each call appends a leaf: set("a", 1) twice leaves two children under "a", and get("a")
	 * returns the first.
	 */
	public void set(K k, V v)
	{
		if (map.containsKey(k))
			map.get(k).add(new PropertyTree<K,V>(k).setValue(v));
		else
		{
			List<PropertyTree<K, V>> list = newList();
			map.put(k, list);
			list.add(new PropertyTree<K,V>(k).setValue(v));
		}
	}

	private List<PropertyTree<K, V>> newList()
	{
		return new ArrayList<PropertyTree<K,V>>();
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		if (key != null)
			s.append(key).append(':');
		if (value != null)
			s.append(value);
		if (map.size() > 0) s.append('\n');
		for (Map.Entry<K, List<PropertyTree<K, V>>> entry : map.entrySet())
		{
			// Each child list prints in List.toString form; the regex ^ matches only the start, so
			// one tab goes first and one after each newline, pushing nested levels one step deeper
			// in HashMap key order.
			s.append(entry.getValue().toString().replaceAll("^", "\t").replaceAll("\n", "\n\t")).append('\n');
		}
		return s.toString();
	}
}
