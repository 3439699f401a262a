/*
 * Keeps map values as serialized bytes inside one direct ByteBuffer that a MemoryManager divides
 * into slots, while an on-heap HashMap holds only key to MemoryPointer. put frees any old slot,
 * asks the manager to store the new value and records the returned pointer; every read goes back
 * through the pointer and the serializer. The heap index and the buffer have to change together:
 * clear resets both and remove frees the slot it unmaps. Read failures are logged and give null or
 * skip the value, while store failures throw RuntimeException.
 */
package com.norvilix.memory;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NativeMemoryHashMap<K,V extends Serializable> implements Map<K, V> {

	/**
	 * Heap-side index from key to the slot holding its bytes; size, isEmpty, containsKey and
	 * keySet answer from here without touching native memory.
	 */
	HashMap<K, MemoryPointer> map = new HashMap<K, MemoryPointer>();
	
	MemoryManager memory;
	/**
	 * Off-heap buffer of exactly memorySize bytes; every stored value lives inside it, handed out
	 * by memory.
	 */
	ByteBuffer buf;
	Serializer serializer;
	public NativeMemoryHashMap(int memorySize,Serializer s) throws InvalidParameterException{
		uaLog.info("malloc %d",memorySize);
		buf = ByteBuffer.allocateDirect(memorySize);
		memory = new MemoryManager(buf);
		// The manager is reset before any put, so it starts with the whole buffer free.
		memory.clear();
		serializer = s;
	}
	/**
	 * Same setup as the other constructor, except that serializer is not assigned here.
	 */
	public NativeMemoryHashMap(int memorySize) throws InvalidParameterException{
		uaLog.info("malloc %d",memorySize);
		buf = ByteBuffer.allocateDirect(memorySize);
		memory = new MemoryManager(buf);
		memory.clear();
	}
	@Override
	public void clear() {
		// Manager and index are reset together; clearing only one would leave pointers to freed
		// slots, or slots that no key reaches.
		memory.clear();
		map.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Each stored value is decoded in turn; one that throws while decoding is logged and
		// treated as no match.
		for(MemoryPointer ptr:map.values()){
			Object obj;
			try {
				obj = ptr.getObject(serializer);
				if(obj == value || obj.equals(value) ){
					return true;
				}
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			} catch (ClassNotFoundException e) {
				uaLog.printStackTrace(e);
			}
			
		}
		return false;
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// A separate set of key → decoded value, as values() decodes them.
		HashMap<K, V> ret = new HashMap<K, V>();
		// Goes through get, so a value that fails to decode appears here as null.
		for(K key:map.keySet())
			ret.put(key, get(key));
		return ret.entrySet();
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		// Null comes back both for an absent key and for a value whose decode throws; the cast is
		// unchecked, so a wrong type only fails where the caller uses it.
		MemoryPointer ptr =map.get(key);
		if(ptr != null){
			Object ret;
			try {
				ret = ptr.getObject(serializer);
				return (V)ret;
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			} catch (ClassNotFoundException e) {
				uaLog.printStackTrace(e);
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		// Hands out the index's own key view, not a copy.
		return map.keySet();
	}

	@Override
	public V put(K key, V value){
		// Returns the previous value, decoded before its slot is freed, or null when the key was
		// new or the old value would not decode.
		try { 
			MemoryPointer ptr = null;
			ptr = map.get(key);
			Object ret = null;
			if(ptr != null){
				try {
					ret = ptr.getObject(serializer);
				} catch (ClassNotFoundException e) {
					uaLog.printStackTrace(e);
				}
				
				// The old slot is freed and the key unmapped before allocating, so its space can
				// be reused by the new value; if storing then fails, the key stays absent.
				memory.deallocSlot(ptr);
				map.remove(key);
			}
			ptr = memory.putObject(serializer, value);
			// A null pointer means the serialized value could not be placed. This surfaces as an
			// unchecked exception, as do I/O failures.
			if(ptr == null){
				throw new RuntimeException("native memory hash map : value size is too large");
			}else{
				map.put(key, ptr);
			}
			return (V)ret;
		} catch (IOException e) {
			uaLog.printStackTrace(e);
			throw new RuntimeException("native memory hash map : value not stored", e);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
			throw new RuntimeException("native memory hash map : value not stored", e);
		}		
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Each entry goes through put separately, so a failure throws midway and leaves the
		// entries before it stored.
		for(K k:m.keySet()){
			put(k, m.get(k));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {

		// The key leaves the index first; the slot is freed even when decoding fails, in which
		// case null is returned.
		MemoryPointer ptr =map.remove(key);
		if(ptr!= null){
			Object ret = null;
			try {
				ret = ptr.getObject(serializer);
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			} catch (ClassNotFoundException e) {
				uaLog.printStackTrace(e);
			}
			memory.deallocSlot(ptr);			
			return (V)ret;
		}else{
			return null;
		}
	}

	@Override
	public int size() {
		return map.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<V> values() {
		// A new list; values that fail to decode are left out, so it can hold fewer elements than
		// size().
		ArrayList<V> ret = new ArrayList<V>();
		for(MemoryPointer ptr:map.values()){
			try {
				ret.add((V)ptr.getObject(serializer));
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			} catch (ClassNotFoundException e) {
				uaLog.printStackTrace(e);
			}
		}
		return ret;
	}

	/**
	 * Demo: stores 16000 copies of one long string in a 10 MiB map, logs the manager's status,
	 * removes every key and logs again; a failed store is caught and logged.
	 */
	public static void main(String[] args) throws InvalidParameterException {
		try{
			NativeMemoryHashMap<Integer, String> map = new NativeMemoryHashMap<Integer, String>(10 * 1024 * 1024); // 10 Mbyte
			int num_itr = 16000;
			for(int i=0;i<num_itr;i++){
				map.put(i, "hello world lsjfas l lksjf laksdf laksdjf alkdj faldjf alfj aljf lskf alskdjf alskdjf lskfj sldkfj lsad flas dfjaslfja ;sdfj a;lkdf jalkdjf alkdfj al fjalskdjf alkdfj alksdfj alksdjf lskfj sldkfj slf jalsf jalsdkjf lsjf lasdkf laksf a;lsf al fjal fjlak fjlaksfj laskfj alsdkfj alskjf alskfj;alksf ladf jlasdjf alsdfj alsdkjfaiejflaskdjfaldf;asfjaskdfjal sfjlas fja;lsdfj alsfj aldjf aldjf laskjfowjflsf jalsjfajeflasdkf jalskdfj laskfjalijf laskjf aliefj alsfja sldfj alsfjlasdkjf alsfj alsdfjsldf alskfj lasd fja;ldjfelwejlskdjflasxcv.malkdfj wliej flsijflasdfj a;iejf;alkfjsipqejlaskdjf lasdjfalsfjalsdfjaldkfjas");

			}
			uaLog.info("map status = %s ",map.getMemoryInfoStr());

			for(int i=0;i<num_itr;i++){
				map.remove(i);

			}
			uaLog.info("map status = %s ",map.getMemoryInfoStr());
		}catch(RuntimeException e){
			uaLog.printStackTrace(e);
		}
	}
	
	public String getMemoryInfoStr(){
		// Report text comes straight from the memory manager.
		return memory.getMemoryInfoStr();
	}

}
