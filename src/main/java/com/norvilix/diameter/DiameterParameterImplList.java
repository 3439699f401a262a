/*
 * Keeps a list of raw DiameterData values and wraps one in a new DiameterParameterImpl only when
 * it is read, using the shared factory and paraInfo given to the constructor. Adding a parameter
 * keeps only its getData() result, so get, remove and the iterator hand back new wrappers rather
 * than the objects passed in. Encoding, both text forms and the property tree pass each stored
 * value, in index order, to the static DiameterParameter helpers with the same paraInfo. Search
 * and view operations of List throw UnsupportedOperationException.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.util.PropertyTree;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DiameterParameterImplList implements DiameterParameterList{
	/**
	 * Holds only data objects; every index-based accessor below reads from this list.
	 */
	ArrayList<DiameterData> list=new ArrayList<DiameterData>();
	DiameterParameterFactory generator;
	DiameterParameterInfo paraInfo;

	public DiameterParameterImplList (DiameterParameterFactory generator,DiameterParameterInfo paraInfo){
		this.generator=generator;
		this.paraInfo=paraInfo;
	}

	@Override
	public boolean add(DiameterParameter e) {
		// Only the data of e is kept; the wrapper e is dropped, so a later get returns a different
		// object.
		list.add(e.getData());
		return true;
	}

	@Override
	public void add(int index, DiameterParameter element) {
		list.add(index, element.getData());
	}

	@Override
	public boolean addAll(Collection<? extends DiameterParameter> c) {
		for (DiameterParameter o : c)
			add(o);
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends DiameterParameter> c) {
		for (DiameterParameter o : c)
			add(index++,o);
		return true;
	}
	
	
	
	@Override
	public void clear() {
		list.clear();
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
	public DiameterParameter get(int index) {
		// An index at or past the size gives null instead of throwing; a negative index still
		// reaches ArrayList.get and throws.
		if (index < list.size())
			return new DiameterParameterImpl(generator,paraInfo,list.get(index));
		return null;
	}

	@Override
	public int indexOf(Object o) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<DiameterParameter> iterator() {
		return new Iterator<DiameterParameter>(){
			// Position of the next element; next returns the element at index and then moves it
			// forward.
			int index=0;
			@Override
			public boolean hasNext() {
				if (index < size())
					return true;
				return false;
			}

			@Override
			public DiameterParameter next() {
				// Past the end this returns null through get rather than throwing
				// NoSuchElementException.
				return DiameterParameterImplList.this.get(index++); 
			}

			@Override
			public void remove() {
				// Steps back to the element next last returned and removes it, so the element that
				// shifts into its slot is returned next; after next returns index 2 the cursor is
				// 3, and remove deletes 2 and leaves the cursor at 2.
				index--;
				DiameterParameterImplList.this.remove(index);
			}
		};
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public ListIterator<DiameterParameter> listIterator() {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public ListIterator<DiameterParameter> listIterator(int index) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public DiameterParameter remove(int index) {
		// Same bounds rule as get; the removed data comes back wrapped in a new parameter.
		if (index < list.size())
			return new DiameterParameterImpl(generator,paraInfo,list.remove(index));
		return null;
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
	public DiameterParameter set(int index, DiameterParameter element) {
		// The old value is read first; for an index at or past the size get gives null, but
		// list.set then throws IndexOutOfBoundsException.
		DiameterParameter ret=get(index);
		list.set(index, element.getData());
		return ret;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<DiameterParameter> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public Object[] toArray() {
		int size=size();
		Object ret[]=new Object[size];
		for(int i=0; i < size;i++)
			ret[i]=get(i);
		return ret;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		int size=size();
		// A new array of exactly size elements with the component type of a is always created; a
		// itself is not filled or returned.
		Object[] ret=(Object[]) Array.newInstance(a.getClass().getComponentType(), size);
		for(int i=0; i < size;i++)
			ret[i]=get(i);
		return (T[]) ret;
	}
	
	@Override
	public void addDiameterData(DiameterData data) {
		list.add(data);
	}

	@Override
	public DiameterData getDiameterData(int index) {
		if ( index < list.size())
			return list.get(index);
		return null;
	}

	public void encode(int appId, DiameterDictionary dictionary, ByteBuffer buf) {
		// Elements are written to buf one after another in list order.
		for(int i=0; i < size() ;i++)
			DiameterParameter.encode(appId, dictionary, paraInfo, buf, getDiameterData(i));
	}

	@Override
	public String toStringStrict(int appId, DiameterDictionary dictionary) {
		StringBuffer buf=new StringBuffer();
		for(int i=0; i < size();i++){
			buf.append(DiameterParameter.toStringStrict(appId, dictionary, paraInfo, getDiameterData(i)));
			// A newline separates entries, with none after the last one.
			if (i != size()-1)
				buf.append("\n");
		}
		return buf.toString();
	}

	@Override
	public String toStringRough(int appId, DiameterDictionary dictionary) {
		StringBuffer buf=new StringBuffer();
		for(int i=0; i < size();i++){
			buf.append(DiameterParameter.toStringRough(appId, dictionary, paraInfo, getDiameterData(i)));
			if (i != size()-1)
				buf.append("\n");

		}
		return buf.toString();
	}
	
	public void toProperty(DiameterDictionary dictionary, String paraName, PropertyTree<String, String> tree){
		// Each element gets its own new subtree named paraName.
		for(int i=0; i < size();i++)
			DiameterParameter.toProperty(dictionary, paraInfo, getDiameterData(i), tree.newPropertyTree(paraName));
	}

	@Override
	public void setDiameterData(int idx, DiameterData data)
			throws InvalidParameterException {
		list.set(idx, data);
	}
}
