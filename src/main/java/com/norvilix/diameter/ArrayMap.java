/*
 * Implements Map with two parallel arrays that are scanned linearly, where keys[i] pairs with
 * values[i] for each i below length. It also adds Diameter-specific methods that merge repeated
 * parameter names: a name already present has the new data folded into its entry, and a single
 * value becomes a DiameterParameterList on its second occurrence. A name not yet present is
 * appended with addLast. The arrays start with one slot and double when full. A successful
 * containsKey reorders entries and removal moves the last entry into the gap, so iteration order
 * is not insertion order.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ArrayMap<K,V> implements Map<K, V> {
	/**
	 * Number of live entries; slots at or past this index are unused and may be null.
	 */
	int length;
	Object[] keys;
	Object [] values;
	
	@Override
	public void clear() {
		// With the arrays dropped, the next put or addLast allocates fresh one-slot arrays.
		keys = null;
		values = null;
		length = 0;
	}

	@Override
	public boolean containsKey(Object key) {
		if (keys != null) {
			for (int i = 0; i<length; i++) {
				if (keys[i].equals(key)) {
					if (i!=0) {
						//swap 0th position for quicker access
                        Object temp;
                        temp = keys[0];
						keys[0] = keys[i];
						keys[i] = temp;
                        
						// Values are swapped as well, so keys[i] and values[i] stay paired; for
						// example, finding a key at index 3 exchanges entries 0 and 3.
						temp = values[0];
						values[0] = values[i];
						values[i] = temp;
					}
					
					return true;
				}
			}
			return false;
		} 
		else 
		{
			return false;
		}
	}

	@Override
	public boolean containsValue(Object value) {
		if (values != null) {
			for (int i = 0; i<length; i++) {
				if (values[i].equals(value))
					return true;
			}
			return false;
		} 
		else 
		{
			return false;
		}		
	}
	
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// Each entry reads the arrays captured here, so setValue writes into the map's storage
		// until a later growth replaces those arrays. The anonymous entries keep Object identity
		// equality, so none of them collapse in the set.
		HashSet <Map.Entry<K, V>> list = new HashSet <Map.Entry<K, V>>();
		final Object [] finalKeys = keys;
		final Object [] finalValues = values;
		
		if (finalKeys == null || finalValues == null) {
			return list;
		}
		
		for (int i = 0; i < length; i++) {
			final int idx = i; 
			list.add(new Map.Entry<K, V>(){

				@SuppressWarnings("unchecked")
				@Override
				public K getKey() {
					return (K) finalKeys[idx];
				}
	
				@SuppressWarnings("unchecked")
				@Override
				public V getValue() {
					return (V) finalValues[idx];
				}
	
				@SuppressWarnings("unchecked")
				@Override
				public V setValue(V value) {
					V old = (V) finalValues[idx];
					finalValues[idx] = value;
					return old;
				}
				
			});
		}
		
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		if (keys != null) {
			for (int i = 0; i<length; i++) {
				if (keys[i].equals(key))
					return (V)values[i];
			}
			return null;
		} 
		else 
		{
			return null;
		}
	}

	@Override
	public boolean isEmpty() {
		if (length == 0)
			return true;
		
		return false;
	}

	@Override
	public Set<K> keySet() {
		// The returned set is a snapshot of the keys array and length. Only size, isEmpty,
		// iterator and the toArray forms work; every other Set operation throws
		// UnsupportedOperationException.
		if (length == 0) 
			return Collections.<K>emptySet();
		
		final Object [] finalKeys = keys;
		final int finalLength = length;
		
		return new Set<K>() {

			@Override
			public boolean add(K e) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean addAll(Collection<? extends K> c) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public void clear() {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean contains(Object o) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean containsAll(Collection<?> c) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean isEmpty() {
				return finalLength == 0;
			}

			@Override
			public Iterator<K> iterator() {
				return new Iterator<K>() {
					int idx = 0;
					
					@Override
					public boolean hasNext() {
						if (idx < finalLength)
							return true;
						
						return false;
					}

					@Override
					public K next() {
						return (K)finalKeys[idx++];
					}

					@Override
					public void remove() {
						idx--;
						finalKeys[idx] = finalKeys[finalKeys.length-1];					
					}
					
				};
			}

			@Override
			public boolean remove(Object o) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean retainAll(Collection<?> c) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public int size() {
				return finalLength;
			}

			@Override
			public Object[] toArray() {
				return Arrays.copyOf(finalKeys, finalLength);
			}

			@Override
			@SuppressWarnings("unchecked")
			public <T> T[] toArray(T[] array) {
				return Arrays.asList(finalKeys).subList(0, finalLength).toArray(array);
			}
			
		};
	}
	
	/**
	 * Appends without looking for an existing key, so callers must already have searched; if a key
	 * is duplicated, get finds the first copy.
	 */
	public void addLast(Object key, Object value) {
		if (keys == null) {
			keys = new Object [1];
		}
		if (values == null) {
			values = new Object [1];
		}
			
		// Both arrays grow together so their lengths stay equal; for example, at length 2 with two
		// slots, both become four slots and the third entry goes to index 2.
		if (keys.length == length) {
			keys = doubleArray(keys);
			values = doubleArray(values);
		}
		keys[length] = key;
		values[length++] = value;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		if (keys == null) {
			keys = new Object [1];
		}
		if (values == null) {
			values = new Object [1];
		}
		
		// An existing key keeps its slot, gets the new value and returns the old one; only a new
		// key reaches the append path below, which returns null.
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(key)) {
				V ret = (V)values[i];
				keys[i] = key;
				values[i] = value;
				return ret;
			}
		}
		
		if (keys.length == length) {
			keys = doubleArray(keys);
			values = doubleArray(values);
		}
		keys[length] = key;
		values[length++] = value;
		return null;
	}

	private Object [] doubleArray(Object [] arr) {
		Object [] ret = new Object[arr.length*2];
		
		// The cases fall through, so each one copies its own top indices and then the lower ones.
		// For an 8-slot array, case 8 copies 7 to 4, case 4 copies 3 and 2, case 2 copies 1 and
		// case 1 copies 0; other sizes use System.arraycopy.
		switch(arr.length) {
		case 8:
			ret[7] = arr[7];
			ret[6] = arr[6];
			ret[5] = arr[5];
			ret[4] = arr[4];
		case 4:
			ret[3] = arr[3];
			ret[2] = arr[2];
		case 2:
			ret[1] = arr[1];
		case 1:
			ret[0] = arr[0];
			break;
		default:
			System.arraycopy(arr, 0, ret, 0, arr.length);
			break;
		}
		
		return ret;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		if (keys == null) {
			return null;
		} 
		
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(key)) {
				V ret = (V) removeIdx(i);
				
				return ret;
			}
		}
		
		return null;
	}

	private V removeIdx(int idx) {
		if (idx == length-1) {
			@SuppressWarnings("unchecked")
			V ret = (V) values[idx];
			keys[idx] = null;
			values[idx] = null;
			length--;
			
			return ret;
		}
		else if (idx < length-1) {
			@SuppressWarnings("unchecked")
			V ret = (V) values[idx];
			// Filling the gap with the last entry keeps the live range contiguous in constant
			// time; for example, removing index 1 of 4 moves entry 3 to index 1 and clears slot 3.
			keys[idx] = keys[length-1];
			values[idx] = values[length-1];
			keys[length-1] = null;
			values[length-1] = null;
			length--;
			return ret;
		} 
		else 
		{
			// An index at or past length changes nothing.
			return null;
		}		
	}

	@Override
	public int size() {
		return length;
	}

	@Override
	public Collection<V> values() {
		if (values == null) 
			return Collections.emptyList();
		
		// A view, not a copy, over the first length slots of the current values array.
		return Arrays.asList((V[])values).subList(0, length);
	}

	/**
	 * Returns false after overwriting an existing entry's data in place and true after appending a
	 * new entry. The data to overwrite depends on the stored form: a list's first element, a
	 * parameter's own data, or the primitive data itself.
	 */
	public boolean addOrReplace(int appId, DiameterParameterFactory generator, String paraName, Object rawData) throws InvalidParameterException {
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(paraName)) {
				if (values[i] instanceof DiameterParameterImplList) {
					DiameterParameter.setValue(generator.getDictionary(), generator.getDictionary().getParameter(appId, paraName), (DiameterPrimitiveData)((DiameterParameterImplList)values[i]).getDiameterData(0), rawData);
				} 
				else if (values[i] instanceof DiameterParameter) {
					DiameterParameter.setValue(generator.getDictionary(), ((DiameterParameter)values[i]).paraInfo, ((DiameterParameter)values[i]).getData(), rawData);	
				}
				else if (values[i] instanceof DiameterParameterUserClassList) {
					DiameterParameter.setValue(generator.getDictionary(), ((DiameterParameter)((DiameterParameterUserClassList)values[i]).get(0)).paraInfo, ((DiameterParameterUserClassList)values[i]).get(0).getData(), rawData);						
				} 
				else if (values[i] instanceof DiameterPrimitiveData) {
					DiameterParameter.setValue(generator.getDictionary(), generator.getDictionary().getParameter(appId, paraName), (DiameterPrimitiveData)values[i], rawData);										
				} 
				
				return false;
			}
		}

		// A new name needs a dictionary entry; an unknown name throws InvalidParameterException
		// before anything is appended.
		DiameterDictionary dictionary = generator.getDictionary();
		DiameterParameterInfo paraInfo = dictionary.getParameter(appId, paraName);
		if (paraInfo == null) {
			throw new InvalidParameterException("unknown diameter parameter = " + paraName);
		}
		// The new data is built from the parameter's type, filled from rawData, and stored bare
		// rather than wrapped in a parameter object.
		DiameterData data = paraInfo.getType().newDiameterData();		
		DiameterParameter.setValue(dictionary, paraInfo, data, rawData);
		
		addLast(paraName, data);
		return true;
		
	}
	
	/**
	 * Returns the list stored under paraName and creates it when needed. An existing single value
	 * is wrapped into a new list that takes its slot, and an absent name gets a new empty list
	 * appended. Factory failures are logged, not thrown, and null comes back when even the fresh
	 * list cannot be made.
	 */
	public List<DiameterParameter> addListOrConvertToList(int appId, DiameterParameterFactory generator, String paraName) {
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(paraName)) {
				if (values[i] instanceof DiameterParameterList) {
					return (List<DiameterParameter>)values[i];
				} 
				else 
				{
					try {
						DiameterParameterList list = generator.newDiameterParameterList(appId, paraName, null);
						if (values[i] instanceof DiameterData) {
							list.addDiameterData((DiameterData)values[i]);
						} 
						else if (values[i] instanceof DiameterParameter) {
							list.add((DiameterParameter)values[i]);
						}
						
						values[i] = list;
						
						return (List<DiameterParameter>)list;
					} catch (InvalidParameterException e) {
						// After a logged failure the scan goes on, and control then reaches the
						// fresh-list path below.
						uaLog.printStackTrace(e);
					}
				}
			}
		}
		try {
			DiameterParameterList list = generator.newDiameterParameterList(appId, paraName, null);
						
			addLast(paraName, list);
			
			return (List<DiameterParameter>)list;
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
	
		return null;
	}
	
	/**
	 * Returns true when the name is new and the raw data is appended, and false when the data is
	 * merged into the existing entry.
	 */
	public boolean addOrAddList(int appId, DiameterParameterFactory generator, String paraName, DiameterData data, HashMap<String, Class> expectedSubClasses ) throws InvalidParameterException {
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(paraName)) {
				if (values[i] instanceof DiameterParameterList) {
					// User-class lists hold parameter objects, so the data is wrapped in a new
					// parameter and finished with decodeCompleted; other lists take the raw data.
					if (values[i] instanceof DiameterParameterUserClassList) {
						DiameterParameter param = generator.newDiameterParameter(paraName, expectedSubClasses);
						param.setData(data);
						try {
							param.decodeCompleted();
						} catch (RuntimeException e) {
							// The RuntimeException is logged with the parameter name and rethrown,
							// and the list does not get the new member.
							uaLog.major("while decodeCompleted para ", paraName);
							throw e;
						} 
						((DiameterParameterList)values[i]).add(param);
					} 
					else 
					{
						((DiameterParameterList)values[i]).addDiameterData(data);
					}
				} 
				else 
				{
					// Promotion keeps arrival order: the new list holds the stored value at index
					// 0 and this data at index 1.
					DiameterParameterList list = generator.newDiameterParameterList(appId, paraName, expectedSubClasses);
					
					if (values[i] instanceof DiameterData) {
						list.addDiameterData((DiameterData)values[i]);
					} 
					else 
					{
						list.add((DiameterParameter)values[i]);
					}
					
					if (list instanceof DiameterParameterUserClassList) {
						DiameterParameter param = generator.newDiameterParameter(appId, paraName, expectedSubClasses);
						param.setData(data);
						try {
							param.decodeCompleted();
						}
						catch(RuntimeException e) {
							uaLog.major("while decodeCompleted para ", paraName);
							throw e;
						}
						list.add(param);
					} 
					else
					{
						list.addDiameterData(data);
					}	
					
					values[i] = list;
				}
				
				return false;
			}
		}
		
		addLast(paraName, data);
		return true;
		
	}

	/**
	 * Follows the same merge rules, except that the member is already a parameter object; it goes
	 * into lists as is, and its name and dictionary entry come from the member itself.
	 */
	public boolean addOrAddList(DiameterParameterFactory generator, DiameterParameter member) throws InvalidParameterException {
		String paraName = member.getParaName();
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(paraName)) {
				if (values[i] instanceof DiameterParameterList) {
					((DiameterParameterList)values[i]).add(member);
				} 
				else 
				{
					DiameterParameterList list = generator.newDiameterParameterList(member.getParameterInfo(), null);
					if (values[i] instanceof DiameterData) {
						list.addDiameterData((DiameterData)values[i]);
					} 
					else 
					{
						list.add((DiameterParameter)values[i]);
					}				
					list.add(member);
					
					values[i] = list;
				}
				
				return false;
			}
		}
		
		addLast(paraName, member);
		return true;

	}

	/**
	 * Works like the appId variant, but the name and the factory calls come from the given
	 * paraInfo instead of a lookup by name.
	 */
	public boolean addOrAddList(DiameterParameterFactory generator, DiameterParameterInfo paraInfo, DiameterData data,
			HashMap<String, Class> expectedSubClasses) throws InvalidParameterException {
		String paraName = paraInfo.getParaName();
		for (int i = 0; i < length; i++) {
			if (keys[i].equals(paraName)) {
				if (values[i] instanceof DiameterParameterList) {
					if (values[i] instanceof DiameterParameterUserClassList) {
						DiameterParameter param = generator.newDiameterParameter(paraInfo, expectedSubClasses);
						param.setData(data);
						try {
							param.decodeCompleted();
						} catch (RuntimeException e) {
							uaLog.major("while decodeCompleted para ", paraInfo.getParaName());
							throw e;
						} 
						((DiameterParameterList)values[i]).add(param);
					} 
					else 
					{
						((DiameterParameterList)values[i]).addDiameterData(data);
					}
				} 
				else 
				{
					DiameterParameterList list = generator.newDiameterParameterList(paraInfo, expectedSubClasses);
					
					if (values[i] instanceof DiameterData) {
						list.addDiameterData((DiameterData)values[i]);
					} 
					else 
					{
						list.add((DiameterParameter)values[i]);
					}
					
					if (list instanceof DiameterParameterUserClassList) {
						DiameterParameter param = generator.newDiameterParameter(paraInfo, expectedSubClasses);
						param.setData(data);
						try {
							param.decodeCompleted();
						}
						catch(RuntimeException e) {
							uaLog.major("while decodeCompleted para ", paraInfo.getParaName());
							throw e;
						}
						list.add(param);
					} 
					else
					{
						list.addDiameterData(data);
					}	
					
					values[i] = list;
				}
				
				return false;
			}
		}
		
		addLast(paraName, data);
		return true;		
	}

}
